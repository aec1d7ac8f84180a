/*
 * Reads the cantidad of one promociones row by idproductospromocion while the object is built.
 * Cantidad stays 0 when no row matches or the query fails; a failure shows a short message and is
 * logged.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Promociones
{
	public double Cantidad;

	private final Context context;
	private final Funciones f;
	private final Cuentas cuenta;

	Promociones(Context context, Funciones funciones, Cuentas cuentas, long idproductospromocion)
	{
		this.Cantidad = 0;
		this.context = context;
		this.f = funciones;
		this.cuenta = cuentas;
		Datos("select cantidad from promociones where idproductospromocion=?", String.valueOf(idproductospromocion));
	}

	private void Datos(String SQL, String... params)
	{
		Cursor c = null;
		try
		{
			SQLiteDatabase db = BaseDatos.GetOpenConexion(context, this.cuenta).getReadableDatabase();
			c = db.rawQuery(SQL, params);
			if(c.moveToFirst())
			{
				// Only the first matching row is read.
				this.Cantidad = c.getDouble(0);
			}
		}
		catch(Exception e)
		{
			this.f.MensajeCorto(this.context, e.getMessage());
			Funciones.CrashlyticsLogException(e);
		}
		finally
		{
			if(c != null) c.close();
		}
	}
}
