/*
 * Loads one segmentos row by id while the object is built, taking the first column as the id and
 * the second as the name. If nothing matches, the id stays 0 and the name stays empty.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Segmentos
{
	private String nombre;
	private int idsegmento;
	private final Context context;
	private final Funciones f;
	private final Cuentas cuenta;

	Segmentos(Context context, Funciones funciones, Cuentas cuentas, int idsegmento)
	{
		this.context = context;
		this.f = funciones;
		this.cuenta = cuentas;
		this.nombre = "";
		this.idsegmento = 0;
		this.Datos("Select * from segmentos where idsegmento=?", String.valueOf(idsegmento));
	}

	public int getIdSegmento()
	{
		return idsegmento;
	}

	public String getNombre()
	{
		return nombre;
	}

	/**
	 * For example, id 3 with name X gives "3 - X".
	 */
	public String getIdSegmentoNombre()
	{
		return idsegmento + " - " + this.nombre;
	}

	private void Datos(String SQL, String... params)
	{
		Cursor c = null;
		try
		{
			SQLiteDatabase db = BaseDatos.GetOpenConexion(context, this.cuenta).getReadableDatabase();
			c = db.rawQuery(SQL, params);

			// Depends on the column order of select *: column 0 must be the id and column 1 the
			// name.
			if(c.moveToFirst())
			{
				this.idsegmento = c.getInt(0);
				this.nombre = c.getString(1);
			}
		}
		catch (Exception ex)
		{
			// Errors are mailed and logged, not thrown, so the object keeps its default values.
			this.f.SendMail(this.cuenta, ex);
			Funciones.CrashlyticsLogException(ex);
		}
		finally
		{
			if(c != null) c.close();
		}
	}
}
