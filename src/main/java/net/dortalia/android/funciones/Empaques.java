/*
 * Reads package records from the local database for the account given at construction. The
 * four-argument constructor loads one package by id into idempaque and nombre through Datos, while
 * the three-argument one leaves them at 0 and empty. getIdEmpaque looks up a package by name among
 * one product's packages, and getListadoSpinner offers the loaded name beside a fixed unit entry.
 * Database errors are mailed and logged, never thrown.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.R;

public class Empaques {
    private final Context context;
    private final Funciones f;
    private final Cuentas cuenta;
    private String nombre = "";
    private int idempaque = 0;

    public Empaques(Context context, Funciones f, Cuentas cuenta) {
        this.f = f;
        this.context = context;
        this.cuenta = cuenta;
    }

    Empaques(Context context, Funciones f, Cuentas cuenta, int idEmpaque) {
        this.context = context;
        this.f = f;
        this.cuenta = cuenta;

        Datos("Select * from empaques where idempaque=?", String.valueOf(idEmpaque));
    }

    /**
     * Joins empaques to productos_empaques. If several rows match, the loop keeps the last one's
     * id, and no match or a failure returns 0.
     */
    public int getIdEmpaque(long idProducto, String empaque) {
        int id = 0;
        Cursor cursor=null;

        try {
            Conexion conexion = BaseDatos.GetOpenConexion(this.context, this.cuenta);
            cursor =conexion.getReadableDatabase().rawQuery("select e.idempaque from empaques e, productos_empaques pe where e.idempaque=pe.idempaque and e.empaque=? and pe.idproducto=?", conexion.setParams(empaque,String.valueOf(idProducto)));

            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.SendMail(this.cuenta, e);
            Funciones.CrashlyticsLogException(e);
            } finally {
            if (cursor !=null){cursor.close();}
        }

        return id;
    }

    public int getIdEmpaque() {
        return this.idempaque;
    }

    public String getNombre() {
        return nombre;
    }

    /**
     * Throws when multi-package selling is on. Otherwise it returns two entries, e.g. ["CAJA",
     * "UNIDAD"] for a package loaded as CAJA, or ["", "UNIDAD"] when nothing was loaded.
     */
    public List<String> getListadoSpinner() throws Exception {
        if (f.VentaMultiEmpaque) {
            throw new Exception(context.getString(R.string.ErrorPrecioMultiEmpaque));
        } else {
            List<String> empaque = new ArrayList<>();
            empaque.add(nombre);
            empaque.add("UNIDAD");
            return empaque;
        }
    }

    /**
     * Takes only the first row and reads columns 0 and 1 as id and name, so it depends on the
     * column order of select *. With no row, the fields keep their prior values.
     */
    private void Datos(String query, String... params) {
        Cursor cursor=null;

        try {
            cursor =BaseDatos.GetOpenConexion(this.context, this.cuenta).getReadableDatabase().rawQuery(query,params);

            if (cursor.moveToFirst()) {
                        this.idempaque = cursor.getInt(0);
                        this.nombre = cursor.getString(1);
            }
        } catch (Exception e) {
            f.SendMail(this.cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor !=null){cursor.close();}
        }
    }
}
