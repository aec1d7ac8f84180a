/*
 * Keeps company contacts in the local database and tracks which ones changed. Each instance
 * mirrors one empresas_contactos row: the constructor and get load it through Datos, and add,
 * update and delete write first and then reload. add stores accion 1, update stores 2, and getList
 * returns rows with either value. delete copies the ids into empresas_contactos_del, which
 * getListEliminadas reads back. Validation failures throw with a localized message, while database
 * errors are logged and, outside the list methods, mailed.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.R;

public class EmpresasContactos {
    public String Nombre = "";
    public String Apellido = "";
    public String Telefono = "";
    public String Movil = "";
    public String Email = "";
    public String Cargo = "";
    public int Sexo = 0;
    /**
     * Copied from column 11; add writes 1 and update writes 2.
     */
    public int Accion = 0;
    public long idcontacto;
    public long idempresa;
    private final Context context;
    private final Funciones f;

    public EmpresasContactos(Context context, Funciones f, long idcontacto) {
        this.context = context;
        this.f = f;
        this.idcontacto = idcontacto;
        get(idcontacto);
    }

    /**
     * Each entry is built with id 0, so its constructor first runs a lookup for id 0. Its two ids
     * are then overwritten from empresas_contactos_del, and the other fields stay as that lookup
     * left them. Errors are only logged, and the list read so far is returned.
     */
    public static List<EmpresasContactos> getListEliminadas(Context context, Funciones f) {
        List<EmpresasContactos> contactos = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = BaseDatos.GetOpenConexion(context, f.Cuenta).getReadableDatabase().rawQuery("select idcontacto, idempresa from empresas_contactos_del", null);
            if (cursor.moveToFirst()) {
                do {
                    EmpresasContactos contacto = new EmpresasContactos(context, f,0L);
                    contacto.idcontacto = cursor.getLong(0);
                    contacto.idempresa = cursor.getLong(1);
                    contactos.add(contacto);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        }   finally {
            if (cursor !=null){cursor.close();}
        }

        return contactos;
    }

    /**
     * Builds each entry through the constructor, so every listed contact costs one more query by
     * id. Errors are only logged, and rows read before a failure are kept.
     */
    public static List<EmpresasContactos> getList(Context context, Funciones f) {
        List<EmpresasContactos> contactos = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = BaseDatos.GetOpenConexion(context, f.Cuenta).getReadableDatabase().rawQuery("select idcontacto from empresas_contactos where accion='1' or accion='2'", null);
            if (cursor.moveToFirst()) {
                do {
                    contactos.add(new EmpresasContactos(context, f, cursor.getLong(0)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        }   finally {
            if (cursor !=null){cursor.close();}
        }

        return contactos;
    }

    /**
     * Empties empresas_contactos entirely without recording anything in empresas_contactos_del.
     */
    public static void delete(Context context, Funciones funciones) {
        try {
            BaseDatos.GetOpenConexion(context, funciones.Cuenta).getWritableDatabase().execSQL("delete from empresas_contactos");
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            funciones.SendMail(funciones.Cuenta, e);
        }
    }

    /**
     * Joins with one space even when a part is empty: Nombre "Ana" and Apellido "" give "Ana ".
     */
    public String NombreCompleto() {
        return String.join(" ", Nombre, Apellido);
    }

    /**
     * With no matching row, Datos assigns nothing, so the fields keep their previous values.
     */
    public void get(long id) {
        SQLParam param = new SQLParam();
        param.SQL = "select * from empresas_contactos where idcontacto=?";
        param.Params = new String[]{String.valueOf(id)};
        Datos(param);
    }

    /**
     * Checks run in order and the first failure throws: contact id, trimmed name, trimmed cargo,
     * then email format only when an email is given. apellido, telefono and movil are not checked.
     * A database error is reported but not thrown, and get then reloads whatever the row holds.
     */
    public void update(String nombre, String apellido, String telefono, String movil, String email, String cargo, boolean sexo) throws Exception {
        if (idcontacto == 0) {
            throw new Exception(context.getString(R.string.ErrorIdEmpresa));
        } else if (f.EsVacio(nombre.trim())) {
            throw new Exception(context.getString(R.string.ErrorNombreApellidoContacto));
        } else if (f.EsVacio(cargo.trim())) {
            throw new Exception(context.getString(R.string.ErrorCargo));
        } else if (!f.EsVacio(email.trim())) {
            if (f.NoEsEmail(email)) {
                throw new Exception(context.getString(R.string.ErrorFormularioNoEsCorreo));
            }
        }
        SQLParam param = new SQLParam();
        param.SQL = "update empresas_contactos set nombre=?, apellido=?, telefono=?, celular=?, email1=?, cargo=?, sexo=?, accion=2 where idcontacto=?";
        // Every text value is trimmed. sexo goes through FixBoolean, and idcontacto fills the last
        // placeholder.
        param.Params = new String[]{nombre.trim(), apellido.trim(), telefono.trim(), movil.trim(), email.trim(), cargo.trim(), String.valueOf(f.FixBoolean(sexo)), String.valueOf(idcontacto)};
        try {
            BaseDatos.GetOpenConexion(context, f.Cuenta).getWritableDatabase().execSQL(param.SQL, param.Params);
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            f.SendMail(f.Cuenta, e);
        }
        get(idcontacto);
    }

    /**
     * Validates like update, except that the company id must be non-zero instead of the contact
     * id.
     */
    public void add(long idempresa, String nombre, String apellido, String telefono, String movil, String email, String cargo, boolean sexo) throws Exception {
        if (idempresa == 0) {
            throw new Exception(context.getString(R.string.ErrorIdEmpresa));
        } else if (f.EsVacio(nombre.trim())) {
            throw new Exception(context.getString(R.string.ErrorNombreApellidoContacto));
        } else if (f.EsVacio(cargo.trim())) {
            throw new Exception(context.getString(R.string.ErrorCargo));
        } else if (!f.EsVacio(email.trim())) {
            if (f.NoEsEmail(email)) {
                throw new Exception(context.getString(R.string.ErrorFormularioNoEsCorreo));
            }
        }
        SQLParam param = new SQLParam();
        param.SQL = "INSERT INTO empresas_contactos (idempresa, nombre, apellido, telefono, celular, email1, cargo, sexo, accion) VALUES (?,?,?,?,?,?,?,?,?)";
        // The trailing "1" fills the accion column for a new row.
        param.Params = new String[]{String.valueOf(idempresa), nombre.trim(), apellido.trim(), telefono.trim(), movil.trim(), email.trim(), cargo.trim(), String.valueOf(f.FixBoolean(sexo)), "1"};

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = BaseDatos.GetOpenConexion(context, f.Cuenta).getWritableDatabase();
            db.execSQL(param.SQL, param.Params);
            // last_insert_rowid is read on the same database handle as the insert, which is where
            // SQLite tracks it. If the insert throws, this step is skipped and idcontacto keeps
            // its old value.
            param.SQL = "select last_insert_rowid()";
            cursor = db.rawQuery(param.SQL, null);
            if (cursor.moveToFirst()) {
                do {
                    idcontacto = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            f.SendMail(f.Cuenta, e);
        }   finally {
            if (cursor !=null){cursor.close();}
        }
        get(idcontacto);
    }

    /**
     * Reads columns by position and skips 7 and 8, so it depends on the table's column order. If
     * several rows matched, the last one's values remain.
     */
    private void Datos(SQLParam param) {
        Cursor cursor = null;

        try {
            cursor = BaseDatos.GetOpenConexion(context, f.Cuenta).getReadableDatabase().rawQuery(param.SQL, param.Params);

            if (cursor.moveToFirst()) {
                do {
                    idcontacto = cursor.getLong(0);
                    idempresa = cursor.getLong(1);
                    Nombre = cursor.getString(2);
                    Apellido = cursor.getString(3);
                    Telefono = cursor.getString(4);
                    Movil = cursor.getString(5);
                    Email = cursor.getString(6);
                    Cargo = cursor.getString(9);
                    Sexo = cursor.getInt(10);
                    Accion = cursor.getInt(11);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            f.SendMail(f.Cuenta, e);
        }   finally {
            if (cursor !=null){cursor.close();}
        }
    }

    /**
     * Deletes the row, then records its idcontacto and idempresa in empresas_contactos_del for
     * getListEliminadas. The insert runs only when the delete did not throw. The later get(0)
     * leaves the fields unchanged unless a contact with id 0 exists.
     */
    public void delete() {
        SQLParam param = new SQLParam();
        param.SQL = "delete from empresas_contactos where idcontacto=?";
        param.Params = new String[]{String.valueOf(idcontacto)};

        SQLiteDatabase db;
        try {
            db = BaseDatos.GetOpenConexion(context, f.Cuenta).getWritableDatabase();
            db.execSQL(param.SQL, param.Params);
            param.SQL = "insert into empresas_contactos_del (idcontacto, idempresa) values (?, ?)";
            param.Params = new String[]{String.valueOf(idcontacto), String.valueOf(idempresa)};
            db.execSQL(param.SQL, param.Params);
            get(0);
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            f.SendMail(f.Cuenta, e);
        }
    }
}
