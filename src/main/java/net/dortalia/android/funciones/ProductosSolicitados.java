/*
 * Holds one row of the llegaronproductos table: product id, company id, quantity, warehouse id and
 * package id. The id-taking constructors load a Productos right away. Empaque and getAlmacen
 * instead build a new Empaques or Almacenes from the stored ids on every call. The static
 * MarcarEliminado sets eliminado=1 on rows for a company and product, and Eliminados reads the
 * flagged rows back as new instances. Database errors are reported through Funciones and
 * Crashlytics rather than thrown.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ProductosSolicitados
{
	private final Context context;
	private final Cuentas cuenta;
	private final Funciones f;
	public Productos Producto;
	public double Cantidad;
	private long idempresa;
	private long idproducto;
	private int idempaque;
	private int idalmacen;

	/**
	 * With this constructor the ids and Cantidad stay 0 and Producto stays null, so it is mainly a
	 * base for calling Eliminados.
	 */
	public ProductosSolicitados(Context context, Funciones funciones, Cuentas cuentas)
	{
		this.context = context;
		cuenta = cuentas;
		f = funciones;
	}

	public ProductosSolicitados(Context context, Funciones funciones, Cuentas cuentas, long idproducto, long idempresa, int idalmacen, int idempaque)
	{
		f = funciones;
		cuenta = cuentas;
		this.context = context;
		this.idempresa=idempresa;
		this.idproducto=idproducto;
		this.idalmacen=idalmacen;
		this.idempaque=idempaque;
		Producto = new Productos(context, funciones, cuentas, idproducto);
	}

	public ProductosSolicitados(Context context, Funciones funciones, Cuentas cuenta, long idproducto, long idempresa, double cantidad, int idalmacen, int idempaque)
	{
		this.context = context;
		f = funciones;
		this.cuenta = cuenta;
		this.idproducto = idproducto;
		this.idempresa = idempresa;
		this.idalmacen = idalmacen;
		this.idempaque = idempaque;
		Cantidad = cantidad;
		Producto = new Productos(context, funciones, cuenta, idproducto);
	}

	public Empaques Empaque()
	{
		return new Empaques(this.context, this.f, this.cuenta, this.idempaque);
	}

	public Almacenes getAlmacen()
	{
		return new Almacenes(this.context, this.f, this.cuenta, this.idalmacen);
	}

	public long getIdEmpresa()
    {
        return idempresa;
    }

	public long getIdProducto()
	{
		return idproducto;
	}

	public int getIdAlmacen()
	{
		return idalmacen;
	}

	public int getIdEmpaque()
	{
		return idempaque;
	}

	/**
	 * Flags every row that matches both ids, which are bound as string parameters through
	 * setParams. A failure shows a short message and is logged, and nothing tells the caller it
	 * happened.
	 */
	public static void MarcarEliminado(Context context, Funciones funciones, Cuentas cuentas, long idempresa, long idproducto)
	{
		try
		{
			Conexion conexion = BaseDatos.GetOpenConexion(context, cuentas);
			SQLiteDatabase sqLiteDatabase = conexion.getWritableDatabase();
			sqLiteDatabase.execSQL("update llegaronproductos set eliminado=1 where idempresa=? and idproducto=?", conexion.setParams(String.valueOf(idempresa), String.valueOf(idproducto)));
		}
		catch(Exception e)
		{
			funciones.MensajeCorto(context, e.getMessage());
			Funciones.CrashlyticsLogException(e);
		}
	}

	public List<ProductosSolicitados> Eliminados()
	{
		List<ProductosSolicitados> productosSolicitados = new ArrayList<>();

		SQLParam Parametros = new SQLParam();
		// Grouping by idproducto returns one row per product even when several rows for it are
		// flagged.
		Parametros.SQL = "Select idproducto, idempresa, cantidad, idalmacen, idempaque from llegaronproductos where eliminado=1 group by idproducto";

		Cursor c = null;
		try
		{
			Conexion c1 = BaseDatos.GetOpenConexion(context, cuenta);
			SQLiteDatabase sqLiteDatabase = c1.getReadableDatabase();
			c = sqLiteDatabase.rawQuery(Parametros.SQL, Parametros.Params);
			if (c.moveToFirst())
			{
				do
				{
					// The column order of the select fixes the argument order: idproducto,
					// idempresa, cantidad, idalmacen, idempaque.
					productosSolicitados.add(new ProductosSolicitados(context, f, cuenta, c.getLong(0), c.getLong(1), c.getDouble(2), c.getInt(3), c.getInt(4)));
				}
				while (c.moveToNext());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			f.SendMail(cuenta, ex);
			Funciones.CrashlyticsLogException(ex);
		}
		finally
		{
			// The finally block closes the cursor even when reading fails, and whatever was
			// collected before an exception is still returned.
			if (c != null) c.close();
		}
		return productosSolicitados;
	}
}
