/*
 * Loads, lists, inserts, edits and deletes branch rows of the empresas_sucursales table in one
 * account's SQLite database, with one instance per row. Constructing an instance runs get, which
 * hands a query to Datos; Datos copies the row's columns into the public fields and turns the
 * Latlong text into Coordenada. add and update write the row, mark it with accion 1 or 2 and
 * reload it; getList returns the rows that still carry those marks, and UpdateNuevaSucursal clears
 * the mark while moving a row to a new id. delete copies the row's ids into
 * empresas_sucursales_del, which getListEliminadas reads back. Failures in database calls are
 * reported and swallowed; only the input checks in add and update throw.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.R;

public class EmpresasSucursales {
    private final Funciones f;
    private final Context context;
    /**
     * Row id; 0 means no row is loaded, and update refuses to run while it is 0.
     */
    public long idsucursal;
    public long idempresa;
    public String Nombre = "";
    public String Direccion = "";
    public String Contacto = "";
    /**
     * Raw "(lat,lng)" text from map_latlong, which Datos parses into Coordenada.
     */
    public String Latlong = "";
    public int Zoom = 0;
    public String Observaciones = "";
    /**
     * Row state flag: add writes 1, update writes 2 and UpdateNuevaSucursal writes 0; getList
     * selects only 1 and 2.
     */
    public int Accion = 1;
    /**
     * Stays null until Datos runs; after that it is (0,0) when Latlong is empty.
     */
    public LatLng Coordenada = null;

    /**
     * Loads the row at once, so building an instance always queries the database; an id with no
     * matching row leaves the field defaults in place.
     */
    public EmpresasSucursales(Context vcontext, Funciones vfunciones, long idSucursal) {
        context = vcontext;
        f = vfunciones;
        idsucursal = idSucursal;
        get(idSucursal);
    }

    /**
     * Returns one bare instance per entry in empresas_sucursales_del, with only the two ids
     * filled. Each is built with id 0, so the constructor's lookup runs first and the cursor
     * values then overwrite its ids. On error the items read so far are returned.
     */
    public static List<EmpresasSucursales> getListEliminadas(Context vcontext, Funciones vfunciones) {
        List<EmpresasSucursales> lista = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(vcontext, vfunciones.Cuenta).getReadableDatabase();
            cursor = db.rawQuery("select idempresasucursal, idempresa from empresas_sucursales_del", null);
            if (cursor.moveToFirst()) {
                do {
                    EmpresasSucursales item = new EmpresasSucursales(vcontext, vfunciones, 0);
                    item.idsucursal = cursor.getLong(0);
                    item.idempresa = cursor.getLong(1);
                    lista.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lista;
    }

    /**
     * Builds a fully loaded instance for each row whose accion is 1 or 2, which costs one more
     * query per row through the constructor.
     */
    public static List<EmpresasSucursales> getList(Context vcontext, Funciones vfunciones) {
        List<EmpresasSucursales> lista = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(vcontext, vfunciones.Cuenta).getReadableDatabase();
            cursor = db.rawQuery("select idempresasucursal from empresas_sucursales where accion='1' or accion='2'", null);
            if (cursor.moveToFirst()) {
                do {
                    lista.add(new EmpresasSucursales(vcontext, vfunciones, cursor.getLong(0)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lista;
    }

    /**
     * Moves a branch from its old id to a new one and clears its accion flag. When the new id is
     * free, the row and any pedidosenviados rows that point at the old id are renamed; when it
     * already exists, only the old row's flag is reset and both rows remain. If either id is not
     * positive, nothing happens. Example: 12 to 340 with 340 absent renames row 12 to 340 with
     * accion 0.
     */
    public static void UpdateNuevaSucursal(Context context, Funciones f, long idSucursalAnterior, long idSucursalNueva) {
        try {
            Conexion con = BaseDatos.GetOpenConexion(context, f.Cuenta);
            SQLiteDatabase db = con.getWritableDatabase();
            if (idSucursalAnterior > 0 && idSucursalNueva > 0) {
                // The new id goes first and the old id second, to match the SET and WHERE
                // placeholders in both statements.
                String[] params = con.setParams(String.valueOf(idSucursalNueva), String.valueOf(idSucursalAnterior));
                if (!getExiste(context, f, idSucursalNueva)) {
                    db.execSQL("update empresas_sucursales set idempresasucursal=?, accion=0 where idempresasucursal=?", params);
                    db.execSQL("update pedidosenviados set idempresasucursal=? where idempresasucursal=?", params);
                } else
                    db.execSQL("update empresas_sucursales set accion=0 where idempresasucursal=?", con.setParams(String.valueOf(idSucursalAnterior)));
            }
        } catch (Exception e) {
            f.SendMail(f.Cuenta, e);
            Funciones.CrashlyticsLogException(e);
        }
    }

    /**
     * Returns true when at least one row has the given id; an error is reported and leaves the
     * result false.
     */
    public static boolean getExiste(Context vcontext, Funciones f, long idSucursal) {
        boolean res = false;
        SQLParam sqlParam = new SQLParam();
        ArrayList<String> lista = new ArrayList<>();
        sqlParam.SQL = "Select * from empresas_sucursales where idempresasucursal=?";
        lista.add(String.valueOf(idSucursal));
        sqlParam.Params = lista.toArray(new String[0]);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(vcontext, f.Cuenta).getReadableDatabase();
            cursor = db.rawQuery(sqlParam.SQL, sqlParam.Params);
            if (cursor.moveToFirst()) {
                do {
                    res = true;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            f.SendMail(f.Cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Replaces the fields with the row for the given id through Datos.
     */
    public void get(long idsucursal) {
        SQLParam p = new SQLParam();
        p.SQL = "select * from empresas_sucursales where idempresasucursal=?";
        p.Params = new String[]{String.valueOf(idsucursal)};
        Datos(p);
    }

    /**
     * Rejects an unloaded instance or a blank address, writes the trimmed values with accion 2,
     * then reloads the fields from the table. A null text argument fails on trim before anything
     * is written. A failed write is reported but not thrown, and the reload then shows the
     * unchanged row.
     */
    public void update(String nombre, String direccion, String contacto, String latlong, int zoom, String observaciones) throws Exception {
        if (idsucursal == 0)
            throw new Exception(context.getString(R.string.ErrorIdEmpresaSucursal));
        if (f.EsVacio(direccion.trim()))
            throw new Exception(context.getString(R.string.ErrorSucursalDireccion));
        SQLParam p = new SQLParam();
        p.SQL = "update empresas_sucursales set nombre_sucursal=?, direccion=?, contacto=?, map_latlong=?, map_zoom=?, observaciones=?, accion=2 where idempresasucursal=?";
        p.Params = new String[]{
                nombre.trim(),
                direccion.trim(),
                contacto.trim(),
                latlong.trim(),
                String.valueOf(zoom),
                observaciones.trim(),
                String.valueOf(idsucursal)
        };
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(context, f.Cuenta).getWritableDatabase();
            db.execSQL(p.SQL, p.Params);
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            f.SendMail(f.Cuenta, e);
        }
        get(idsucursal);
    }

    /**
     * Inserts a new branch for idempresa with accion 1, takes the generated id from
     * last_insert_rowid, then loads the fields from the new row. If the insert fails, the error is
     * reported, idsucursal keeps its previous value and get reloads that row.
     */
    public void add(long idempresa, String nombre, String direccion, String contacto, String latlong, int zoom, String observaciones) throws Exception {
        if (idempresa == 0)
            throw new Exception(context.getString(R.string.ErrorIdEmpresaSucursal));
        if (f.EsVacio(direccion.trim()))
            throw new Exception(context.getString(R.string.ErrorSucursalDireccion));
        SQLParam p = new SQLParam();
        p.SQL = "INSERT INTO empresas_sucursales (idempresa, nombre_sucursal, direccion, contacto, map_latlong, map_zoom, observaciones, accion) VALUES (?,?,?,?,?,?,?,?)";
        p.Params = new String[]{
                String.valueOf(idempresa),
                nombre.trim(),
                direccion.trim(),
                contacto.trim(),
                latlong.trim(),
                String.valueOf(zoom),
                observaciones.trim(),
                "1"
        };

        Cursor cursor = null;
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(context, f.Cuenta).getWritableDatabase();
            db.execSQL(p.SQL, p.Params);
            // last_insert_rowid is tracked per connection, so it has to run on the same db right
            // after the insert.
            p.SQL = "select last_insert_rowid()";
            cursor = db.rawQuery(p.SQL, null);
            if (cursor.moveToFirst()) {
                do {
                    idsucursal = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            f.SendMail(f.Cuenta, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        get(idsucursal);
    }

    /**
     * Copies columns by position from a select * row, so the indices follow the table's column
     * order, with 2 as the address, 7 as the name and 8 as accion. Fields change only when a row
     * matches; with no match they keep their previous values. The Latlong text loses its
     * parentheses and is split at the comma: "(40.41,-3.70)" gives latitude 40.41 and longitude
     * -3.70.
     */
    private void Datos(SQLParam p) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(context, f.Cuenta).getReadableDatabase();
            cursor = db.rawQuery(p.SQL, p.Params);
            if (cursor.moveToFirst()) {
                do {
                    idsucursal = cursor.getLong(0);
                    idempresa = cursor.getLong(1);
                    Direccion = cursor.getString(2);
                    Contacto = cursor.getString(3);
                    Latlong = cursor.getString(4);
                    Zoom = cursor.getInt(5);
                    Observaciones = cursor.getString(6);
                    Nombre = cursor.getString(7);
                    Accion = cursor.getInt(8);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            f.SendMail(f.Cuenta, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (!f.EsVacio(this.Latlong)) {
            String ll = Latlong.replace("(", "").replace(")", "");
            String[] ll2 = ll.split(",");
            double latitud = Double.parseDouble(ll2[0]);
            double longitud = Double.parseDouble(ll2[1]);
            this.Coordenada = new LatLng(latitud, longitud);
        } else
            this.Coordenada = new LatLng(0, 0);
    }

    /**
     * Deletes the row and records its ids in empresas_sucursales_del so that getListEliminadas can
     * report them. It then calls get(0), which changes the fields only if a row with id 0 exists.
     */
    public void delete() {
        SQLParam p = new SQLParam();
        p.SQL = "delete from empresas_sucursales where idempresasucursal=?";
        p.Params = new String[]{String.valueOf(this.idsucursal)};
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(context, f.Cuenta).getWritableDatabase();
            db.execSQL(p.SQL, p.Params);
            // Uses the ids still held in the fields, which the delete above leaves untouched.
            p.SQL = "insert into empresas_sucursales_del (idempresasucursal, idempresa) values (?, ?)";
            p.Params = new String[]{String.valueOf(idsucursal), String.valueOf(idempresa)};
            db.execSQL(p.SQL, p.Params);
            get(0);
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            f.SendMail(f.Cuenta, e);
        }
    }
}
