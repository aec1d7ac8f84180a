package net.dortalia.android.funciones;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dortalia.android.App;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * Shared set-up of the dialog tests: a plain activity, an account selected through setup.db and
 * App.setID with its own database, and finding the views of a shown dialog.
 */
final class DialogosPrueba {
    private DialogosPrueba() {
    }

    static Activity actividad() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Adds an account to setup.db, creates its database with the app's schema, selects it and
     * writes the options as status rows (name, value pairs).
     */
    static void cuenta(Context c, String... opciones) throws Exception {
        // Each test has new files; the connections kept by BaseDatos belong to the previous one.
        BaseDatos.Conn = null;
        Field setup = BaseDatos.class.getDeclaredField("ConnSetup");
        setup.setAccessible(true);
        setup.set(null, null);

        SQLiteDatabase cuentas = BaseDatos.GetSetupConexion(c).getWritableDatabase();
        cuentas.execSQL("insert into cuentas (idcuenta, subdominio, url, email, pass, perfil, nombre, apellido) values (7, 'prueba', 'https://prueba.cuentas-app.example', 'v@prueba.example', 'x', 'vendedor', 'Ana', 'Vera')");
        int id = (int) android.database.DatabaseUtils.longForQuery(cuentas, "select max(id) from cuentas", null);

        Conexion conexion = new Conexion(c, "prueba" + id + ".db");
        SQLiteDatabase db = conexion.getWritableDatabase();
        for (int i = 0; i + 1 < opciones.length; i += 2)
            db.execSQL("insert into status (nombre, observaciones) values (?, ?)", new String[]{opciones[i], opciones[i + 1]});
        conexion.close();
        App.setID(id);
    }

    static SQLiteDatabase db(Context c, Funciones f) throws Exception {
        return BaseDatos.GetOpenConexion(c, f.Cuenta).getWritableDatabase();
    }

    /** The first view of the dialog of that class whose text is texto; null when none. */
    static <T extends TextView> T vista(AlertDialog dialogo, Class<T> clase, String texto) {
        return buscar(dialogo.getWindow().getDecorView(), clase, texto);
    }

    private static <T extends TextView> T buscar(View v, Class<T> clase, String texto) {
        if (clase.isInstance(v) && (texto == null || texto.equals(((TextView) v).getText().toString())))
            return clase.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = buscar(((ViewGroup) v).getChildAt(i), clase, texto);
                if (t != null)
                    return t;
            }
        return null;
    }

    static void pulsar(AlertDialog dialogo, String... teclas) {
        for (String tecla : teclas)
            vista(dialogo, android.widget.Button.class, tecla).performClick();
    }

    static String mensaje(AlertDialog dialogo) {
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }
}
