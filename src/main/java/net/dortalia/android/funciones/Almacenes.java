/*
 * Loads warehouse records from the account's local SQLite database and lists the warehouses a user
 * may pick. Listado chooses a query by user role, optionally keeping only warehouses with positive
 * stock, and builds one Almacenes per returned id through the loading constructor. That
 * constructor calls get to fill IdAlmacen, Codigo and Nombre, and getListadoSpinner turns the list
 * into display labels. Errors are reported rather than thrown, so callers see an empty or partial
 * list, or default field values.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class Almacenes {
	/**
	 * These defaults (0 and empty strings) remain when get finds no row or its query fails.
	 */
	public int IdAlmacen = 0;
	public String Codigo = "";
	public String Nombre = "";

	private final Context context;
	private final Cuentas cuenta;
	private final Funciones f;

	/**
	 * Fields stay at their defaults; call get to load a row.
	 */
	public Almacenes(Context contexto, Funciones funciones, Cuentas cuentas) {
		context = contexto;
		cuenta = cuentas;
		f = funciones;
	}

	public Almacenes(Context contexto, Funciones funciones, Cuentas cuentas, int idalmacen) {
		context = contexto;
		cuenta = cuentas;
		f = funciones;
		get(idalmacen);
	}

	public List<String> getListadoSpinner(long idusuario, String usuario, boolean conStock) {
		List<String> list = new ArrayList<>();
		for (Almacenes objeto : Listado(idusuario, usuario, conStock)) {
			// The id comes first, then a right-pointing triangle and the name, so id 3 named
			// "Central" gives "3 ▸ Central".
			list.add(objeto.IdAlmacen + " " + '\u25B8' + " " + objeto.Nombre);
		}
		return list;
	}

	public List<Almacenes> Listado(long idusuario, String usuario, boolean conStock) {
		List<Almacenes> listado = new ArrayList<>();
		SQLParam qry = new SQLParam();

		// usuario must not be null. Roles vendedor, supervisor and cliente, in any letter case,
		// see only warehouses linked to their own idusuario; any other role gets every row of
		// usuarios_almacenes and binds no parameters.
		if (usuario.equalsIgnoreCase("vendedor") || usuario.equalsIgnoreCase("supervisor") || usuario.equalsIgnoreCase("cliente")) {
			qry.SQL = "Select idalmacen from usuarios_almacenes where idusuario=? order by prioridad desc, idalmacen";
			if (conStock)
				qry.SQL = "Select idalmacen from usuarios_almacenes u where idusuario=? and (u.idalmacen in (select idalmacen from productos_stock where stock>0 group by idalmacen) or u.idalmacen in (select idalmacen from productos_unidadstock where stock>0 group by idalmacen)) order by prioridad desc, idalmacen";
			qry.Params = new String[]{String.valueOf(idusuario)};
		} else {
			qry.SQL = "Select idalmacen from usuarios_almacenes order by prioridad desc, idalmacen";
			if (conStock)
				qry.SQL = "Select idalmacen from usuarios_almacenes u where u.idalmacen in (select idalmacen from productos_stock where stock>0 group by idalmacen) or u.idalmacen in (select idalmacen from productos_unidadstock where stock>0 group by idalmacen) order by prioridad desc, idalmacen";
		}

		Cursor cursor = null;
		try {
			Conexion conexion = BaseDatos.GetOpenConexion(context, cuenta);
			cursor = conexion.getReadableDatabase().rawQuery(qry.SQL, qry.Params);
			// Each row runs another query through the constructor, so n warehouses cost n+1
			// queries.
			if (cursor.moveToFirst()) {
				do {
					Almacenes almacen = new Almacenes(context, f, cuenta, cursor.getInt(0));
					listado.add(almacen);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			// The exception is mailed and logged, and whatever was collected before the failure is
			// still returned.
			f.SendMail(cuenta, e);
			Funciones.CrashlyticsLogException(e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return listado;
	}

	public void get(int idalmacen) {
		SQLParam qry = new SQLParam();
		qry.SQL = "Select * from almacenes where idalmacen=?";
		qry.Params = new String[]{String.valueOf(idalmacen)};
		Cursor cursor = null;
		try {
			Conexion conexion = BaseDatos.GetOpenConexion(context, cuenta);
			cursor = conexion.getReadableDatabase().rawQuery(qry.SQL, qry.Params);
			if (cursor.moveToFirst()) {
				// Columns are read by position (0 id, 1 code, 2 name), so this depends on the
				// almacenes table's column order.
				IdAlmacen = cursor.getInt(0);
				Codigo = cursor.getString(1);
				Nombre = cursor.getString(2);
			}

		} catch (Exception e) {
			// Unlike Listado, a failure here is shown to the user as a short message instead of
			// being mailed.
			f.MensajeCorto(context, e.getMessage());
			Funciones.CrashlyticsLogException(e);
		} finally {
			if (cursor != null) cursor.close();
		}
	}

}
