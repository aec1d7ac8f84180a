package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.R;

public class Temporadas
{
	private String nombre;
	private int idtemporada;
	private int total;
	private final Funciones f;
	private final Cuentas cuenta;
	private final Context context;

	public Temporadas(Context context, Funciones funciones, Cuentas cuentas, int idtemporada, ArrayList<String> selectedMarcas, ArrayList<String> selectedFabricantes)
	{
		this.nombre = "";
		this.idtemporada = 0;
		this.total = 0;
		this.f = funciones;
		this.cuenta = cuentas;
		this.context = context;
		this.getDatos(idtemporada, selectedMarcas, selectedFabricantes);
	}

	public Temporadas(Context context, Funciones funciones, Cuentas cuentas, boolean todo, ArrayList<String> selectedMarcas, ArrayList<String> selectedFabricantes)
	{
		this.nombre = "";
		this.idtemporada = 0;
		this.total = 0;
		this.f = funciones;
		this.cuenta = cuentas;
		this.context = context;
		if(todo) this.nombre = context.getString(R.string.Todos);
		this.idtemporada = 0;
		BaseDatos baseDatos = new BaseDatos(context, funciones, cuentas);
		this.total = baseDatos.getTotalProducto(selectedMarcas, selectedFabricantes);
	}

	public String getNombre()
	{
		return this.nombre;
	}

	public int getIdTemporada()
	{
		return this.idtemporada;
	}

	public int getTotal()
	{
		return this.total;
	}

	public void getDatos(int idtemporada, ArrayList<String> selectedMarcas, ArrayList<String> selectedFabricantes)
	{
		String marcas, fabricantes;
		SQLParam q = new SQLParam();

		List<String> items = new ArrayList<>();
		// The {marcas} and {fabricantes} placeholders sit inside the subquery, before the outer
		// temporada id.
		q.SQL = "select t.*,(select count(p.idproducto) as total from productos p where p.idtemporada=t.idtemporada{marcas}{fabricantes}) as total from temporadas t where t.idtemporada=?";
		q.Params = null;

		marcas = "";
		if(selectedMarcas != null && selectedMarcas.size() > 0)
		{
			StringBuilder w= new StringBuilder();
			for(String m : selectedMarcas)
			{
				w.append("p.idmarca=? or ");
				items.add(m);
			}
			// Dropping the last four characters removes the trailing " or ". With two marcas this
			// gives " and (p.idmarca=? or p.idmarca=?)".
			marcas = " and (" + w.substring(0, w.length() - 4) + ")";
		}

		fabricantes = "";
		if(selectedFabricantes != null && selectedFabricantes.size() > 0)
		{
			StringBuilder w= new StringBuilder();
			for(String m : selectedFabricantes)
			{
				w.append("p.idfabricante=? or ");
				items.add(m);
			}
			fabricantes = " and (" + w.substring(0, w.length() - 4) + ")";
		}

		q.SQL = q.SQL.replace("{marcas}", marcas).replace("{fabricantes}", fabricantes);
		// The temporada id is added last because its ? comes after every marca and fabricante
		// placeholder, and the parameters bind in list order.
		items.add(String.valueOf(idtemporada));
		q.Params = items.toArray(new String[0]);

		this.Datos(q.SQL, q.Params);
	}

	private void Datos(String SQL, String... params)
	{
		Cursor c = null;
		try
		{
			SQLiteDatabase db = BaseDatos.GetOpenConexion(context, this.cuenta).getReadableDatabase();
			c = db.rawQuery(SQL, params);

			// Reads columns 0, 1 and 2 as id, name and total, which ties this code to the column
			// order of t.* followed by the computed total.
			if(db.isOpen() && c.moveToFirst())
			{
				this.idtemporada = c.getInt(0);
				this.nombre = c.getString(1);
				this.total = c.getInt(2);
			}
		}
		catch (Exception ex)
		{
			this.f.SendMail(this.cuenta, ex);
			Funciones.CrashlyticsLogException(ex);
		}
		finally
		{
			if(c != null) c.close();
		}
	}
}
