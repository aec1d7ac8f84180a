/*
 * Tests the account cards on Main: editing, deleting, closing every session, confirming exit,
 * syncing all accounts, and reordering cards by dragging. sincronizada leaves one synced account
 * with its product photos, and dosCuentas leaves two unsynced accounts on the same subdomain. The
 * account and its files are read back through BaseDatos and Funciones, and the setup database
 * holds cuentas and productos_fotos. tarjeta waits before each lookup, so cards are found after
 * the list has bound them.
 */
package net.dortalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The accounts on Main's cards. */
@RunWith(RobolectricTestRunner.class)
public class MainCuentasTest {
    /**
     * Serves as the new email when editing and as the second account in dosCuentas.
     */
    private static final String GERENTE = "gerente@demo.example";

    @Rule
    public final Escenario escenario = new Escenario();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void editarLaCuentaGuardaLosDatosNuevosYSeSincronizaConEllosSinBajarFotos() {
        sincronizada();
        // The first sync must have downloaded the photo, or its removal could not be checked.
        assertTrue(foto().exists());
        tarjeta(Escenario.EMAIL).findViewById(R.id.btnCuentaEditar).performClick();
        escenario.esperar();
        TextView correo = escenario.dialogo().findViewById(R.id.edtEmail);
        assertEquals(Escenario.EMAIL, correo.getText().toString());
        correo.setText(GERENTE);
        ((TextView) escenario.dialogo().findViewById(R.id.edtPass)).setText("gerente1234");
        ((CheckBox) escenario.dialogo().findViewById(R.id.checkBoxImageOnline)).setChecked(false);
        // Aceptar closes the form and Modificar confirms, so the sync below runs with the new
        // email and password.
        escenario.pulsar(app.getString(R.string.Aceptar));
        escenario.pulsar(app.getString(R.string.Modificar));
        escenario.sincronizar();

        Cuentas cuenta = cuenta();
        assertEquals(GERENTE, cuenta.getEmail());
        // The perfil value "gerente" comes back from the sync under the new credentials.
        assertEquals("gerente", cuenta.getPerfil());
        assertEquals("Distribuidora Demo C.A.", texto(tarjeta(GERENTE), R.id.txtCuentaEmpresa));
        // With online images unchecked, no productos_fotos row keeps a version above 0 and the
        // photo file is gone.
        assertEquals(0, DatabaseUtils.queryNumEntries(setup(), "productos_fotos", "version>0", null));
        assertFalse(foto().exists());
    }

    @Test
    public void eliminarLaCuentaSeLlevaSuBaseDeDatosSusFotosYSuTarjeta() {
        sincronizada();
        Cuentas cuenta = cuenta();
        // The account's database file is named subdomain plus account id plus ".db".
        File base = app.getDatabasePath(cuenta.getSubDominio() + cuenta.getId() + ".db");
        File foto = foto();
        assertTrue(base.exists() && foto.exists());

        tarjeta(Escenario.EMAIL).findViewById(R.id.btnCuentaDelete).performClick();
        escenario.esperar();
        // The delete dialog shows the email but disables it, so it only confirms.
        assertFalse(escenario.dialogo().findViewById(R.id.edtEmail).isEnabled());
        Main main = escenario.pulsar(app.getString(R.string.Eliminar));

        // Deleting removes the database and photo files, the cuentas row and the card, leaving
        // Main's empty layout.
        assertFalse(base.exists() || foto.exists());
        assertEquals(0, DatabaseUtils.queryNumEntries(setup(), "cuentas"));
        assertTrue(main.findViewById(R.id.layoutEmpty).isShown());
    }

    @Test
    public void cerrarLasSesionesCierraLaAppYLaCuentaPideSuClaveParaEntrar() {
        sincronizada();
        escenario.menu(R.id.menucerrarsalir);
        escenario.pulsar(app.getString(R.string.Si));
        // Confirming with Si finishes the app, so no screen remains, and the account is marked as
        // not started.
        assertNull(escenario.pantalla());
        assertFalse(cuenta().getIniciada());

        escenario.abrir();
        entrarCon("otra");
        // A wrong password keeps Main and shows ErrorUsuarioPassword.
        assertEquals(app.getString(R.string.ErrorUsuarioPassword), ShadowToast.getTextOfLatestToast());
        assertTrue(escenario.pantalla() instanceof Main);
        entrarCon(Escenario.PASS);
        assertTrue(escenario.pantalla() instanceof MenuPrincipal);
        assertTrue(cuenta().getIniciada());
    }

    @Test
    public void salirPideConfirmacionConElBotonYConAtras() {
        escenario.abrir();
        escenario.agregarCuenta(Escenario.EMAIL, Escenario.PASS, Escenario.SUBDOMINIO, false);
        escenario.pulsar(R.id.btnSalir);
        escenario.pulsar(app.getString(R.string.No));
        assertTrue(escenario.pantalla() instanceof Main);

        // A BACK key-down alone triggers the same exit confirmation as the button.
        escenario.pantalla().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        escenario.pulsar(app.getString(R.string.Si));
        assertNull(escenario.pantalla());
    }

    @Test
    public void sincronizarTodasSincronizaUnaCuentaTrasOtra() {
        dosCuentas();
        // The first sync brings both accounts up to date, and btnSincronizacion then syncs them
        // all again while the callback watches the cards.
        escenario.sincronizar();
        List<String> conProgreso = new ArrayList<>();
        escenario.pulsar(R.id.btnSincronizacion);
        escenario.sincronizar(() -> {
            for (String correo : new String[]{Escenario.EMAIL, GERENTE}) {
                // Each card is checked on every callback, and an email is recorded the first time
                // its progress bar is visible.
                View t = tarjeta(correo);
                if (t != null && t.findViewById(R.id.progressCuenta).isShown() && !conProgreso.contains(correo))
                    conProgreso.add(correo);
            }
        });

        // Progress appears first on the first card and then on the second.
        assertEquals(List.of(Escenario.EMAIL, GERENTE), conProgreso);
        // Afterwards no account needs a sync or is still syncing.
        for (Cuentas c : BaseDatos.getCuentas(app, new Funciones(app)))
            assertFalse(c.getNecesitaSincronizar() || c.getSincronizando());
    }

    @Test
    public void arrastrarUnaTarjetaSobreOtraCambiaElOrdenYSeConserva() {
        dosCuentas();
        RecyclerView lista = escenario.pantalla().findViewById(R.id.recyclerView);
        View primera = lista.getChildAt(0);
        assertEquals(Escenario.EMAIL, texto(primera, R.id.txtCuentaEmail));
        float x = primera.getWidth() / 2f;
        // The gesture starts at the middle of the first card, in list coordinates.
        float desde = primera.getTop() + primera.getHeight() / 2f;
        long inicio = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(inicio, inicio, MotionEvent.ACTION_DOWN, x, desde, 0));
        // Held down: the long press starts the drag.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Ten moves of 0.15 height each total 1.5 heights; with height 100 and top 0 the finger
        // goes from 50 to 200, past the second card.
        for (int paso = 1; paso <= 10; paso++) {
            lista.dispatchTouchEvent(MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,
                    desde + paso * primera.getHeight() * 0.15f, 0));
            // Advancing the main looper 20 ms after each move lets the work posted for the drag
            // run.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        lista.dispatchTouchEvent(MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x,
                desde + primera.getHeight() * 1.5f, 0));
        escenario.esperar();

        // Reopening Main reads the order back from storage, so the swap must have been saved.
        escenario.abrir();
        escenario.esperar();
        RecyclerView nueva = escenario.pantalla().findViewById(R.id.recyclerView);
        assertEquals(GERENTE, texto(nueva.getChildAt(0), R.id.txtCuentaEmail));
        assertEquals(Escenario.EMAIL, texto(nueva.getChildAt(1), R.id.txtCuentaEmail));
    }

    private void sincronizada() {
        escenario.abrir();
        escenario.agregarCuenta(Escenario.EMAIL, Escenario.PASS, Escenario.SUBDOMINIO, true);
        // The true flag here and the photo assertions in the tests depend on this full first sync.
        escenario.sincronizar();
    }

    private void dosCuentas() {
        escenario.abrir();
        escenario.agregarCuenta(Escenario.EMAIL, Escenario.PASS, Escenario.SUBDOMINIO, false);
        escenario.agregarCuenta(GERENTE, "gerente1234", Escenario.SUBDOMINIO, false);
        // Waiting lets both cards bind before tests touch the list.
        escenario.esperar();
    }

    /** Taps the closed account's card and answers its password prompt. */
    private void entrarCon(String clave) {
        escenario.esperar();
        // Tapping a closed account's card asks for its password before entering.
        tarjeta(Escenario.EMAIL).findViewById(R.id.cardViewCuenta).performClick();
        escenario.esperar();
        ((TextView) escenario.dialogo().findViewById(R.id.edtPass)).setText(clave);
        escenario.pulsar(app.getString(R.string.Entrar));
    }

    private View tarjeta(String correo) {
        escenario.esperar();
        return escenario.tarjeta(correo);
    }

    /** The first product photo downloaded for the seed account. */
    private File foto() {
        // Built from Funciones.PathIMG, the subdomain and "_1.jpg".
        return new File(new Funciones(app).PathIMG + Escenario.SUBDOMINIO + "_1.jpg");
    }

    private Cuentas cuenta() {
        // Tests hold one account, so index 0 is it.
        return BaseDatos.getCuentas(app, new Funciones(app)).get(0);
    }

    private SQLiteDatabase setup() {
        return BaseDatos.GetSetupConexion(app).getReadableDatabase();
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
