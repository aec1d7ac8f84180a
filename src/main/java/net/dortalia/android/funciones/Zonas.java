/*
 * Loads one zone row by id when constructed and exposes its id and name. The constructor runs
 * Datos, which opens the account's database, reads the first matching row and copies its first two
 * columns. A missing row yields id 0 and an empty name.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

@SuppressWarnings("unused")
public class Zonas {

    private final Context context;
    private final Funciones f;
    private final Cuentas cuenta;

    private int idzona = 0;
    private String nombre;

    // Carga la zona indicada desde la base de datos
    Zonas(Context context, Funciones f, Cuentas cuenta, int idZona) {
        this.context = context;
        this.f = f;
        this.cuenta = cuenta;
        // Because of Select *, the id and name are read by position, so they depend on the table's
        // column order.
        this.Datos("Select * from zonas where idzona=?", String.valueOf(idZona));
    }

    public int getIdZona() {
        return this.idzona;
    }

    public String getNombre() {
        return this.nombre;
    }

    public String getIdZonaNombre() {
        return this.idzona + " - " + this.nombre;
    }

    private void Datos(String dataBaseQuery, String... args) {

        Cursor cursor = null;
        try {

            final SQLiteDatabase db = BaseDatos.GetOpenConexion(context, cuenta)
                    .getReadableDatabase();

            cursor = db.rawQuery(dataBaseQuery, args);

            if (cursor.moveToFirst()) {
                this.idzona = cursor.getInt(0);
                this.nombre = cursor.getString(1);
            } else {
                this.idzona = 0;
                this.nombre = "";
            }

        } catch (Exception e) {
            // On any failure the error is mailed and logged, and the fields keep their starting
            // values: id 0 and a null name.
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            //noinspection ConstantConditions
            if (cursor != null)
                cursor.close();
        }

    }

}
