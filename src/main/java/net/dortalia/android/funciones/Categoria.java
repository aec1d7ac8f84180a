/*
 * Describes a product category by name, id, promotion flag and product count. The first
 * constructor reads them from the database: getDatos builds a count subquery filtered by optional
 * brand and manufacturer id lists, and Datos runs it. The other two constructors build
 * pseudo-categories without reading categorias: id -1 for arrived goods, counted from a company's
 * requested products, and id 0 for all products, counted through BaseDatos.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.R;

public class Categoria {
	/**
	 * Set only by Datos, so both pseudo-category constructors leave it false.
	 */
	public boolean EsPromocion = false;
	private String nombre = "";
	private int idcategoria = 0;
	private int total = 0;

	private final Context context;
	private final Funciones f;
	private final Cuentas cuenta;

	public Categoria(Context contexto, Funciones funciones, Cuentas cuentas, int idcat, ArrayList<String> marcas, ArrayList<String> fabricantes) {
		context = contexto;
		f = funciones;
		cuenta = cuentas;
		getDatos(idcat, marcas, fabricantes);
	}

	public Categoria(Context contexto, Funciones funciones, Cuentas cuentas, Empresas empresa) {
		f = funciones;
		cuenta = cuentas;
		context = contexto;
		nombre = context.getString(R.string.LlegoMercancia).toUpperCase();
		// The id -1 marks this pseudo-category, and its total is the size of the company's
		// requested-product list.
		idcategoria = -1;
		total = empresa.getProductosSolicitados().size();
	}

	public Categoria(Context contexto, Funciones funciones, Cuentas cuentas, boolean todos, ArrayList<String> marcas, ArrayList<String> fabricantes) {
		f = funciones;
		cuenta = cuentas;
		context = contexto;
		if (todos)
			nombre = context.getString(R.string.Todos);
		idcategoria = 0;
		total = new BaseDatos(context, f, cuenta).getTotalProducto(marcas, fabricantes);
	}

	public String getNombre() {
		return nombre;
	}

	public int getIdCategoria() {
		return idcategoria;
	}

	public int getTotal() {
		return total;
	}

	public void getDatos(int idcat, ArrayList<String> marcas, ArrayList<String> fabricantes) {
		SQLParam qry = new SQLParam();
		// The {marcas} and {fabricantes} placeholders are replaced below with filter clauses, or
		// with empty strings when a list is null or empty.
		qry.SQL = "select c.*,(select count(p.idproducto) as total from productos p where p.idcategoria=c.idcategoria{marcas}{fabricantes}) as total from categorias c where c.idcategoria=?";
		qry.Params = null;

		// Bind values are collected in the order their ? marks appear: brands, then manufacturers,
		// then the category id last.
		List<String> listado = new ArrayList<>();

		String sqlMarcas = "";
		if (marcas != null && marcas.size() > 0) {
			StringBuilder filtroMarcas = new StringBuilder();
			for (String key : marcas) {
				filtroMarcas.append("p.idmarca=? or ");
				listado.add(key);
			}
			// Drops the trailing " or " (4 characters), so brands A and B give " and (p.idmarca=?
			// or p.idmarca=?)" with params A, B.
			sqlMarcas = filtroMarcas.substring(0, filtroMarcas.length() - 4);
			sqlMarcas = " and (" + sqlMarcas + ")";
		}

		String sqlFabricantes = "";
		// The brand and manufacturer clauses are joined with AND, so when both lists are given a
		// product must match one entry from each.
		if (fabricantes != null && fabricantes.size() > 0) {
			StringBuilder filtroFabricantes = new StringBuilder();
			for (String key : fabricantes) {
				filtroFabricantes.append("p.idfabricante=? or ");
				listado.add(key);
			}
			sqlFabricantes = filtroFabricantes.substring(0, filtroFabricantes.length() - 4);
			sqlFabricantes = " and (" + sqlFabricantes + ")";
		}

		qry.SQL = qry.SQL.replace("{marcas}", sqlMarcas).replace("{fabricantes}", sqlFabricantes);
		listado.add(String.valueOf(idcat));
		qry.Params = listado.toArray(new String[0]);

		Datos(qry.SQL, qry.Params);
	}

	private void Datos(String qry, String... parametros) {
		Cursor cursor = null;
		try {
			Conexion conexion = BaseDatos.GetOpenConexion(context, cuenta);
			cursor = conexion.getReadableDatabase().rawQuery(qry, parametros);
			if (cursor.moveToFirst()) {
				// Positions: 0 id, 1 name, 3 promotion flag (1 means true), 4 the computed total;
				// total follows c.*, so index 4 holds it only while categorias has four columns.
				idcategoria = cursor.getInt(0);
				nombre = cursor.getString(1);
				EsPromocion = cursor.getInt(3) == 1;
				total = cursor.getInt(4);
			}

		} catch (Exception e) {
			// The fields keep their earlier values when the query fails or finds no row.
			f.SendMail(cuenta, e);
			Funciones.CrashlyticsLogException(e);
		} finally {
			if (cursor != null) cursor.close();
		}
	}
}
