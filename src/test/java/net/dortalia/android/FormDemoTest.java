/*
 * Drives the demo sign-up end to end, starting from Main with no accounts: the test opens
 * FormDemo, fills every field except the name, and expects the first press of Registrar to be
 * refused with the name-and-surname error. It then types the name and registers again. After it
 * accepts the first-sync message and runs the sync, the new card on Main must show the company
 * typed in the form.
 */
package net.dortalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Trying the demo from Main's empty list; the stand-in makes the account, the app adds and syncs it. */
@RunWith(RobolectricTestRunner.class)
public class FormDemoTest {
    @Rule
    public final Escenario escenario = new Escenario();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void laDemoPideLosDatosYLuegoSeCreaSeAgregaYSeSincroniza() {
        escenario.abrir();
        escenario.pulsar(R.id.btnProbar);
        FormDemo form = escenario.pulsar(app.getString(R.string.Registrate));
        Spinner pais = form.findViewById(R.id.spinnerPais);
        // The country spinner fills after the form opens, so the test waits for a selection past
        // position 0 before checking that the default entry starts with "VE - ".
        escenario.esperar(() -> pais.getSelectedItemPosition() > 0);
        assertTrue(pais.getSelectedItem().toString().startsWith("VE - "));
        // These values only need to reach the account; the email is also the key used later to
        // find its card on Main.
        escribir(form, R.id.edtEmail, "ana@correo.example");
        escribir(form, R.id.edtPass, "clave123");
        ((Spinner) form.findViewById(R.id.spinnerSexo)).setSelection(2);
        escribir(form, R.id.edtEmpresa, "Comercial Ana");
        escribir(form, R.id.edtCargo, "Gerente");
        escribir(form, R.id.edtTelefono, "4141234567");
        ((CheckBox) form.findViewById(R.id.chkAceptoCondiciones)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.chkAceptoPoliticas)).setChecked(true);
        // The name is still empty, so this press must be refused, and the refusal is read from the
        // dialog's message view.
        escenario.pulsar(R.id.btnRegistrar);
        assertEquals(app.getString(R.string.ErrorNombreApellido),
                ((TextView) escenario.dialogo().findViewById(android.R.id.message)).getText().toString());
        // Dismissing the error keeps FormDemo open with every value typed so far, so only the name
        // is added below.
        escenario.pulsar(app.getString(R.string.Aceptar));

        escribir(form, R.id.edtName, "Ana Ruiz");
        escenario.pulsar(R.id.btnRegistrar);
        // Registration does not finish inside the click, so the test waits for the first-sync
        // message before it taps Aceptar.
        escenario.esperar(() -> escenario.vista(app.getString(R.string.PrimeraSincronizacionMensaje)) != null);
        // Accepting the message lands on Main, which is kept so the account list can be checked
        // after the sync.
        Main main = escenario.pulsar(app.getString(R.string.Aceptar));
        escenario.sincronizar();

        escenario.esperar();
        // The card is looked up by the typed email, and its company text must equal the form's
        // edtEmpresa value after the sync.
        TextView empresa = escenario.tarjeta("ana@correo.example").findViewById(R.id.txtCuentaEmpresa);
        assertEquals("Comercial Ana", empresa.getText().toString());
        assertTrue(main.findViewById(R.id.recyclerView).isShown());
    }

    /**
     * setText fills the view directly and never takes focus, so no focus-change handler runs
     * before Registrar.
     */
    private static void escribir(FormDemo form, int id, String texto) {
        ((TextView) form.findViewById(id)).setText(texto);
    }
}
