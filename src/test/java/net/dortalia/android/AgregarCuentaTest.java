/*
 * Drives Main's add-account form through the Escenario rule and checks two outcomes: a form
 * without an email is refused, and a valid account's first sync shows its progress and then fills
 * both the account card and the account's SQLite database. The sync test holds the server's
 * answers with retener, records the card's message while its progress bar is visible, and only
 * then releases them with soltar. This is what lets the in-progress state be observed before the
 * sync finishes.
 */
package net.dortalia.android;

import static net.dortalia.android.PasosClientes.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** An account added from Main's form, and its first sync against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AgregarCuentaTest {
    /**
     * JUnit builds a new test-class instance for each test method, so each test gets its own
     * Escenario.
     */
    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void laPrimeraSincronizacionLlenaLaCuentaYSuTarjetaMuestraElProgresoYLuegoElNombre() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        escenario.abrir();
        escenario.servidor().retener();
        escenario.agregarCuenta(Escenario.EMAIL, Escenario.PASS, Escenario.SUBDOMINIO, true);
        List<String> progreso = new ArrayList<>();
        // The callback records a message only while the card exists and its progress bar is shown.
        // It releases the held server right there, so the first recorded entry is the text from
        // before any answer arrived.
        escenario.sincronizar(() -> {
            View tarjeta = escenario.tarjeta(Escenario.EMAIL);
            if (tarjeta != null && tarjeta.findViewById(R.id.progressCuenta).isShown()) {
                progreso.add(texto(tarjeta, R.id.txtCuentaMensaje));
                escenario.servidor().soltar();
            }
        });

        // If the progress bar was never seen, progreso stays empty and get(0) throws, so this also
        // fails when no progress state ever showed.
        assertEquals(c.getString(R.string.SincronizarStatusPreparando), progreso.get(0));
        View tarjeta = escenario.tarjeta(Escenario.EMAIL);
        assertEquals("Distribuidora Demo C.A.", texto(tarjeta, R.id.txtCuentaEmpresa));
        assertFalse(tarjeta.findViewById(R.id.progressCuenta).isShown());
        assertFalse(tarjeta.findViewById(R.id.txtCuentaMensaje).isShown());

        Funciones f = new Funciones(c);
        Cuentas cuenta = BaseDatos.getCuentas(c, f).get(0);
        assertEquals(12, cuenta.getIdCuenta());
        SQLiteDatabase db = BaseDatos.GetOpenConexion(c, cuenta).getReadableDatabase();
        // For each table, the local row count must equal the rows the server holds for the
        // subdomain. A dropped or duplicated row fails with the table name as the message.
        for (String tabla : new String[]{"productos", "empresas", "status"})
            assertEquals(tabla, escenario.servidor().filas(Escenario.SUBDOMINIO, tabla).size(), DatabaseUtils.queryNumEntries(db, tabla));
        assertEquals("USD", DatabaseUtils.stringForQuery(db, "select observaciones from status where nombre='MonedaBase'", null));
    }

    @Test
    public void sinCorreoElFormularioLoRechaza() {
        // An empty email fails validation: an error toast appears, the dialog stays open, the
        // empty-list layout still shows, and Main is still the screen in front.
        Main main = escenario.abrir();
        escenario.agregarCuenta("", Escenario.PASS, Escenario.SUBDOMINIO, true);

        assertEquals(main.getString(R.string.ErrorFormularioNoEsCorreo), ShadowToast.getTextOfLatestToast());
        assertNotNull(escenario.dialogo());
        assertTrue(main.findViewById(R.id.layoutEmpty).isShown());
        assertEquals(main, escenario.pantalla());
    }
}
