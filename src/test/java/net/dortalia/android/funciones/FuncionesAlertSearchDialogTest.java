/*
 * Each test opens Funciones.AlertSearchDialog in a bare Robolectric activity with fixed order
 * data, types a search text, confirms it, and reads the Intent the activity started. abrirDialogo
 * and buscado both idle the main looper, so that the dialog's showing and the click handlers have
 * run before the latest dialog or the next started activity is read. Together the tests check four
 * things: the full set of extras and their values, that the chosen radio button becomes "opcion",
 * that Enter acts as accept, and that blank text starts nothing and leaves the dialog up.
 */
package net.dortalia.android.funciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.dortalia.android.R;
import net.dortalia.android.Search;

/** The search dialog opened through Funciones hands Search the extras Search reads. */
@RunWith(RobolectricTestRunner.class)
public class FuncionesAlertSearchDialogTest {

    private Activity activity;
    private Funciones f;

    /**
     * Runs before every test, so each test gets a new activity and a finished activity never
     * carries over.
     */
    @Before
    public void abrirPantalla() {
        // setup() drives the activity through create, start and resume, so it is in a state to
        // show dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        f = new Funciones(activity);
    }

    /** Opens the dialog as PedidoActual does while taking an order, and types the text. */
    private AlertDialog abrirDialogo(boolean clientes, boolean productos, String texto) {
        // These fixed values come back as extras: true as tomarpedido, 7 as idempresa, 3 as
        // idempresasucursal, 36.5 as rate and "EUR" as currency, which the first test checks one
        // by one.
        f.AlertSearchDialog(activity, clientes, productos, true, "12M-20240131153045K3F9QZ", 7L, "entregar en la tarde", "EUR", 36.5, 3L);
        // Without idling, the work posted by show() may not have run, and getLatestDialog could
        // miss this dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((AutoCompleteTextView) dialogo.findViewById(R.id.edtDialogoBuscar)).setText(texto);
        return dialogo;
    }

    /**
     * Returns null when nothing was started, which the blank-text test relies on.
     */
    private Intent buscado() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aceptarAbreSearchConTodosLosExtrasQueLee() {
        // Only the products option is enabled, so the expected opcion is OPCION_PRODUCTOS.
        AlertDialog dialogo = abrirDialogo(false, true, "tornillo");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent intent = buscado();
        assertEquals(Search.class.getName(), intent.getComponent().getClassName());
        Bundle b = intent.getExtras();
        // Comparing the whole key set makes the test fail if an extra is added or dropped, not
        // only if one is wrong.
        assertEquals(new HashSet<>(Arrays.asList("activityname", "buscar", "opcion", "soloStock", "idsession", "idempresa",
                "tomarpedido", "observaciones", "idempresasucursal", "rate", "currency")), b.keySet());
        // The host is a plain Activity, so the expected name is "Activity".
        assertEquals("Activity", b.getString("activityname"));
        assertEquals("tornillo", b.getString("buscar"));
        assertEquals(Search.OPCION_PRODUCTOS, b.getString("opcion"));
        // The default of true means a missing extra would fail here; only a stored false passes.
        assertFalse(b.getBoolean("soloStock", true));
        assertEquals("12M-20240131153045K3F9QZ", b.getString("idsession"));
        // Search reads these with getLong/getDouble, which give 0 for an extra of another type.
        assertEquals(7L, b.getLong("idempresa"));
        assertEquals(3L, b.getLong("idempresasucursal"));
        // A delta of 0 demands the exact value.
        assertEquals(36.5, b.getDouble("rate"), 0);
        assertTrue(b.getBoolean("tomarpedido"));
        assertEquals("entregar en la tarde", b.getString("observaciones"));
        assertEquals("EUR", b.getString("currency"));
        // Accepting both closes the dialog and finishes the calling activity.
        assertFalse(dialogo.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void elBotonElegidoAlAceptarDecideLaOpcion() {
        AlertDialog dialogo = abrirDialogo(true, true, "acme");
        ((RadioButton) dialogo.findViewById(R.id.rdbDialogoBuscarCliente)).performClick();
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(Search.OPCION_EMPRESAS, buscado().getStringExtra("opcion"));
    }

    @Test
    public void enterBuscaComoAceptar() {
        AlertDialog dialogo = abrirDialogo(false, true, "tornillo");
        // A single ACTION_DOWN for Enter is enough to start the search.
        dialogo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        Intent intent = buscado();
        assertEquals(Search.class.getName(), intent.getComponent().getClassName());
        assertEquals("tornillo", intent.getStringExtra("buscar"));
        assertEquals("EUR", intent.getStringExtra("currency"));
        assertEquals(36.5, intent.getDoubleExtra("rate", 0), 0);
    }

    @Test
    public void sinTextoNoBuscaYElDialogoSigueAbierto() {
        // Text made only of spaces counts as empty.
        AlertDialog dialogo = abrirDialogo(false, true, "  ");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertNull(buscado());
        assertTrue(dialogo.isShowing());
        assertFalse(activity.isFinishing());
    }
}
