package net.dortalia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Funciones;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Steps through the client screens that their tests share, and what they read from them. */
final class PasosClientes {
    private PasosClientes() {
    }

    static String texto(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A button of MenuPrincipal that opens Clientes; returns the list of its Listado tab once loaded. */
    static RecyclerView clientes(Escenario e, int boton) {
        e.pulsar(boton);
        RecyclerView lista = lista(e, 0);
        esperarLista(e, lista);
        return lista;
    }

    /** The list of the Clientes tab at position pagina (0 Listado, 1 Visitas). */
    static RecyclerView lista(Escenario e, int pagina) {
        FragmentActivity a = e.pantalla();
        e.esperar(() -> a.getSupportFragmentManager().findFragmentByTag("f" + pagina) != null);
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("f" + pagina);
        return f.requireView().findViewById(R.id.recyclerView);
    }

    /** Waits until the list has rows and its page is in (the progress bar beside it hidden). */
    static void esperarLista(Escenario e, RecyclerView lista) {
        View progreso = ((View) lista.getParent()).findViewById(R.id.progressBar);
        e.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 0 && !progreso.isShown());
    }

    /** The client names of a list, scrolling through it as a person would (which loads further pages). */
    static List<String> nombres(Escenario e, RecyclerView lista) {
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++)
            nombres.add(texto(fila(e, lista, i), R.id.txtClienteRazonSocial));
        return nombres;
    }

    /** The row at position i, scrolled into view. */
    static View fila(Escenario e, RecyclerView lista, int i) {
        lista.scrollToPosition(i);
        e.esperar();
        return lista.findViewHolderForAdapterPosition(i).itemView;
    }

    /** The row of the client with that name. */
    static View fila(Escenario e, RecyclerView lista, String nombre) {
        int i = nombres(e, lista).indexOf(nombre);
        if (i < 0)
            throw new AssertionError("No client row " + nombre);
        return fila(e, lista, i);
    }

    /** From MenuPrincipal: the client list, then the client's card → its profile, shown. */
    static ClientesPerfil perfil(Escenario e, String nombre) {
        RecyclerView lista = clientes(e, R.id.layoutClientes);
        fila(e, lista, nombre).performClick();
        ClientesPerfil perfil = e.seguir();
        mostrado(e, nombre);
        return perfil;
    }

    /** The Up arrow of the action bar tapped on the screen in front; returns the screen in front afterwards. */
    static <T extends Activity> T atras(Escenario e) {
        shadowOf((Activity) e.pantalla()).clickMenuItem(android.R.id.home);
        return e.seguir();
    }

    /** The last intent the app started for another app (dialer, browser, chooser...), taken off the list. */
    static Intent externo() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (i == null || i.getComponent() != null)
            throw new AssertionError("No intent for another app: " + i);
        return i;
    }

    /** The intent a chooser offers. */
    static Intent elegido(Intent chooser) {
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The TextView that reads texto, once the screen in front (or its dialog) shows it. */
    static TextView mostrado(Escenario e, String texto) {
        e.esperar(() -> e.vista(texto) != null);
        return e.vista(texto);
    }

    /** The view around v (v itself, or a parent) with that id. */
    static View alrededor(View v, int id) {
        while (v.getId() != id)
            v = (View) v.getParent();
        return v;
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** What a viewer opening the url would read (bytes as ISO-8859-1 text). */
    static String descargar(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Types into the contact form in front (null leaves a field as it is: name, phone, mobile,
     * e-mail, job title) and saves it.
     */
    static void llenarContacto(Escenario e, String... valores) {
        AlertDialog dialogo = e.dialogo();
        List<EditText> campos = campos(dialogo.getWindow().getDecorView());
        for (int i = 0; i < valores.length; i++)
            if (valores[i] != null)
                campos.get(i).setText(valores[i]);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        e.esperar();
    }

    /** The text fields inside v, in order. */
    static List<EditText> campos(View v) {
        List<EditText> campos = new ArrayList<>();
        campos(v, campos);
        return campos;
    }

    private static void campos(View v, List<EditText> campos) {
        if (v instanceof EditText)
            campos.add((EditText) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            campos(((ViewGroup) v).getChildAt(i), campos);
    }

    /** Rows of a query of the account's database, as the app has it, as column/value maps. */
    static List<Map<String, String>> consulta(String sql, String... args) {
        SQLiteDatabase db;
        try {
            db = BaseDatos.GetOpenConexion(RuntimeEnvironment.getApplication(), new Funciones(RuntimeEnvironment.getApplication()).Cuenta)
                    .getReadableDatabase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        List<Map<String, String>> filas = new ArrayList<>();
        Cursor c = db.rawQuery(sql, args);
        while (c.moveToNext()) {
            Map<String, String> fila = new LinkedHashMap<>();
            for (int i = 0; i < c.getColumnCount(); i++)
                fila.put(c.getColumnName(i), c.getString(i));
            filas.add(fila);
        }
        c.close();
        return filas;
    }
}
