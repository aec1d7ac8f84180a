/*
 * Reads manufacturers from the fabricantes table of one account's database, each paired with a
 * count of its products. Listado builds a list that starts with an "all" entry with id 0, whose
 * total comes from BaseDatos.getTotalProductos. That entry is followed by each manufacturer with a
 * positive id that matches the search words, sorted by name. The second constructor loads a single
 * manufacturer through getDatos and Datos.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.R;

public class Fabricantes {
    public int IdFabricante = 0;
    public String Nombre = "";
    public long TotalProductos = 0;
    private final Funciones f;
    private final Context context;
    private final Cuentas cuenta;

    public Fabricantes(Context vcontext, Funciones vfunciones, Cuentas vcuenta) {
        this.context = vcontext;
        this.f = vfunciones;
        cuenta = vcuenta;
    }

    public Fabricantes(Context vcontext, Funciones vfunciones, Cuentas vcuenta, int idFabricante) {
        this.context = vcontext;
        this.f = vfunciones;
        cuenta = vcuenta;
        this.getDatos(idFabricante);
    }

    /**
     * Every word of busqueda, after FixSearch, must appear in the name: "acme food" adds two ANDed
     * conditions with the parameters "%acme%" and "%food%". Words that become empty are skipped,
     * and an empty search returns every positive-id manufacturer. On error the list keeps what was
     * read, which includes at least the "all" entry.
     */
    public List<Fabricantes> Listado(String busqueda) {
        List<Fabricantes> list = new ArrayList<>();

        Fabricantes fAll = new Fabricantes(this.context, this.f, this.cuenta);
        fAll.Nombre = context.getString(R.string.Todos);
        fAll.IdFabricante = 0;
        fAll.TotalProductos = new BaseDatos(this.context, this.f, this.cuenta).getTotalProductos("", false);
        list.add(fAll);

        // The correlated subquery counts each manufacturer's products, and idfabricante>0 ensures
        // that no real row shares id 0 with the leading entry.
        StringBuilder SQL = new StringBuilder("Select idfabricante, fabricante, (select count(idproducto) from productos where idfabricante=f.idfabricante) as total from fabricantes f where idfabricante>0 ");
        ArrayList<String> lista = new ArrayList<>();
        if (!this.f.EsVacio(busqueda)) {
            String[] filtro = busqueda.split(" ");
            for (String s : filtro) {
                s = this.f.FixSearch(s);
                if (!this.f.EsVacio(s)) {
                    SQL.append(" and fabricante like ?");
                    lista.add("%" + s + "%");
                }
            }
        }
        SQL.append("order by fabricante");
        Cursor cursor = null;
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(this.context, this.cuenta).getReadableDatabase();
            cursor = db.rawQuery(SQL.toString(), lista.toArray(new String[0]));
            if (cursor.moveToFirst()) {
                do {
                    Fabricantes fabricantes = new Fabricantes(this.context, this.f, this.cuenta);
                    fabricantes.IdFabricante = cursor.getInt(0);
                    fabricantes.Nombre = cursor.getString(1);
                    fabricantes.TotalProductos = cursor.getInt(2);
                    list.add(fabricantes);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.SendMail(this.cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Loads the manufacturer with the given id; if no row matches, the fields keep their current
     * values.
     */
    public void getDatos(int IdFabricante) {
        SQLParam p = new SQLParam();
        p.Params = new String[]{String.valueOf(IdFabricante)};
        p.SQL = "Select *, (select count(idproducto) from productos where idfabricante=f.idfabricante) as total from fabricantes f where f.idfabricante=?";
        this.Datos(p.SQL, p.Params);
    }


    /**
     * Copies only the first three columns of the first result row into the fields.
     */
    private void Datos(String SQL, String... Params) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(this.context, this.cuenta).getReadableDatabase();
            cursor = db.rawQuery(SQL, Params);
            if (cursor.moveToFirst()) {
                this.IdFabricante = cursor.getInt(0);
                this.Nombre = cursor.getString(1);
                this.TotalProductos = cursor.getInt(2);
            }
        } catch (Exception e) {
            f.SendMail(this.cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
