/*
 * Tests the account home, MenuPrincipal, on the seed account once synced through
 * Escenario.cuentaSincronizada. Each tile, notice and menu item is pressed through the scenario,
 * and the test checks the activity opened, the intent extras or the stored data. Several tests
 * re-enter the account after changing the server or the setup database, to see what the home does
 * at entry. The static helpers at the end read dialog titles, action-bar titles and view texts,
 * and mensajes gathers the messages of the dialogs still showing.
 */
package net.dortalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.dortalia.android.funciones.BaseDatos;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The account home (MenuPrincipal): its tiles, notices and menu, from the seed account synced. */
@RunWith(RobolectricTestRunner.class)
public class MenuPrincipalTest {
    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void elCatalogoPideLaMonedaYAbreLasCategoriasEnLaElegida() {
        // cuentaSincronizada leaves the account entered and returns its MenuPrincipal.
        escenario.cuentaSincronizada();
        General general = escenario.pulsar(R.id.layoutCatalogo);

        // The currency picker lists USD and the exchange rate to four decimals.
        assertNotNull(escenario.vista("USD"));
        assertNotNull(escenario.vista("36.5000"));
        // Choosing VES passes the currency and its rate 36.5 to Categorias and finishes the
        // picker's General screen.
        Categorias categorias = escenario.pulsar("VES");
        assertEquals("VES", categorias.getIntent().getStringExtra("currency"));
        assertEquals(36.5, categorias.getIntent().getDoubleExtra("rate", 0), 0);
        assertTrue(general.isFinishing());
    }

    @Test
    public void tomarPedidoAbreLosClientesEnModoPedido() {
        escenario.cuentaSincronizada();
        Clientes clientes = escenario.pulsar(R.id.layoutAcciones);

        // Order mode shows up in the title and in the client's order option.
        assertEquals(clientes.getString(R.string.Accion), titulo(clientes));
        escenario.pulsar("Abastos La Esquina C.A.");
        assertNotNull(escenario.vista("Tomar pedido (USD)"));
    }

    @Test
    public void pedidosAbreElModuloYLaInsigniaCuentaLosDocumentosPorCobrar() {
        MenuPrincipal menu = escenario.cuentaSincronizada();

        // The badge shows the seed data's 5 documents.
        assertEquals("5", texto(menu, R.id.txtPedidoNotificacion));
        assertTrue(escenario.pulsar(R.id.layoutPedidos) instanceof Pedidos);
    }

    @Test
    public void clientesAbreLaCarteraFueraDelModoPedido() {
        escenario.cuentaSincronizada();
        Clientes clientes = escenario.pulsar(R.id.layoutClientes);

        assertEquals(clientes.getString(R.string.Clientes), titulo(clientes));
        // The list loads after the screen opens; the client that only order mode shows is absent
        // here.
        escenario.esperar(() -> escenario.vista("Supermercado El Sol S.A.") != null);
        assertNull(escenario.vista("Bodega Los Andes"));
    }

    @Test
    public void sincronizarAbreLaPantallaDeSincronizacion() {
        escenario.cuentaSincronizada();
        Prefs prefs = escenario.pulsar(R.id.btnSincronizacion);

        assertEquals(prefs.getString(R.string.ConectarServidor), texto(prefs, R.id.cmdConectar));
    }

    @Test
    public void elUsuarioAbreLaOficinaWebConSusCredenciales() {
        MenuPrincipal menu = escenario.cuentaSincronizada();
        escenario.pulsar(R.id.layoutUsuario);

        Intent web = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The web office link carries the account's email, with its @ percent-encoded, and its
        // password in the query.
        assertEquals("https://demo.cuentas-app.example/home.aspx?em=vendedor%40demo.example&pa=demo1234", web.getDataString());
    }

    @Test
    public void laMercanciaLlegadaCreaElPedidoDelClienteInteresado() {
        escenario.cuentaSincronizada();

        // Entering with an arrived product pending raises the availability notice first.
        assertEquals(escenario.pantalla().getString(R.string.AvisoDeDisponiblidad), titulo(escenario.dialogo()));
        assertNotNull(escenario.vista("Jugo de naranja 1 L"));
        escenario.pulsar("Clientes interesados");
        escenario.pulsar("Crear pedido");
        // Choosing USD opens the order for client 101 flagged to be created.
        PedidoActual pedido = escenario.pulsar("USD");

        assertEquals(101, pedido.getIntent().getLongExtra("idempresa", 0));
        assertTrue(pedido.getIntent().getBooleanExtra("crearpedido", false));
    }

    @Test
    public void laMercanciaDescartadaSeSubeYElServidorRetiraElAviso() {
        escenario.cuentaSincronizada();
        escenario.pulsar("Clientes interesados");
        // The row's third child is the discard control, confirmed with the positive button; the
        // two Cerrar presses close the notice dialogs.
        ViewGroup fila = (ViewGroup) escenario.vista("Abastos La Esquina C.A.").getParent();
        fila.getChildAt(2).performClick();
        escenario.pulsarBoton(DialogInterface.BUTTON_POSITIVE);
        escenario.pulsar("Cerrar");
        escenario.pulsar("Cerrar");

        // The discard reaches the server on the next sync, which empties the arrivals table.
        escenario.pulsar(R.id.btnSincronizacion);
        escenario.pulsar(R.id.cmdConectar);
        escenario.sincronizar();
        assertTrue(escenario.servidor().filas(Escenario.SUBDOMINIO, "llegaronproductos").isEmpty());
        escenario.abrir();
        MenuPrincipal menu = escenario.entrar(Escenario.EMAIL);
        escenario.esperar();
        // Re-entered, the home shows neither the notice nor its dialog.
        assertFalse(menu.findViewById(R.id.AvisoDisponibilidad).isShown());
        assertNull(escenario.dialogo());
    }

    @Test
    public void aLos30DiasDeLaCuentaPideLaEvaluacionYLaPospone() {
        escenario.cuentaSincronizada();
        SQLiteDatabase setup = BaseDatos.GetSetupConexion(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // An account date 30 days back triggers the rating prompt, which postpones itself by
        // resetting the stored date to today; the test waits for that write.
        setup.execSQL("update cuentas set fechacuenta=?", new Object[]{LocalDate.now().minusDays(30).toString()});

        escenario.abrir();
        escenario.entrar(Escenario.EMAIL);
        escenario.esperar(() -> LocalDate.now().toString().equals(
                DatabaseUtils.stringForQuery(setup, "select fechacuenta from cuentas", null)));
    }

    @Test
    public void unaVersionMasNuevaMuestraElAvisoQueLlevaALaTienda() {
        escenario.cuentaSincronizada();
        // One above the installed code makes the server's version newer.
        escenario.servidor().setVersion(BuildConfig.VERSION_CODE + 1);
        escenario.abrir();
        MenuPrincipal menu = escenario.entrar(Escenario.EMAIL);
        View aviso = menu.findViewById(R.id.textViewUpdateMessage);
        escenario.esperar(aviso::isShown);

        escenario.pulsar(R.id.textViewUpdateMessage);
        Intent tienda = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        // The store link carries the installed code, not the server's.
        assertEquals("https://play.google.com/store/apps/details?id=net.dortalia.android&v=" + BuildConfig.VERSION_CODE, tienda.getDataString());
    }

    @Test
    public void conVentaYCobroBloqueadosLoAvisaAlEntrar() {
        // Both options are set before the sync, so entry brings the blocked notice.
        escenario.opcion("VenderBloqueado", "1");
        escenario.opcion("CobrarBloqueado", "1");
        MenuPrincipal menu = escenario.cuentaSincronizada();

        assertTrue(mensajes().contains(menu.getString(R.string.PermisoVenderyCobrarBloqueado)));
    }

    @Test
    public void suMenuMuestraAcercaDeLaFichaDeLaAppLaCuentaYCierraLaSesion() {
        MenuPrincipal menu = escenario.cuentaSincronizada();
        // Closes the arrival notice so the menu can be used.
        escenario.pulsar("Cerrar");

        escenario.menu(R.id.menuacercade);
        assertEquals(menu.getString(R.string.AcercaDe), titulo(escenario.dialogo()));
        escenario.pulsar("Aceptar");
        escenario.menu(R.id.menuinfoapp);
        assertEquals("package:net.dortalia.android", shadowOf(menu).getNextStartedActivity().getDataString());
        escenario.menu(R.id.menuconfiguracion);
        assertEquals(Escenario.EMAIL, ((TextView) escenario.dialogo().findViewById(R.id.edtEmail)).getText().toString());
        // Back closes the dialog; the second back from the home returns to Main.
        escenario.atras();
        escenario.menu(R.id.menusearch);
        assertEquals(menu.getString(R.string.Buscar), titulo(escenario.dialogo()));
        escenario.atras();
        assertTrue(escenario.atras() instanceof Main);
        escenario.entrar(Escenario.EMAIL);

        escenario.menu(R.id.menucerrarsalir);
        // Confirming exit marks the account not started (iniciada 0).
        Main main = escenario.pulsar("Sí");
        assertEquals(0, DatabaseUtils.longForQuery(BaseDatos.GetSetupConexion(main).getReadableDatabase(), "select iniciada from cuentas", null));
    }

    @Test
    public void lasGuiasSeVenDesdeLaAyudaYEnLaPrimeraVisitaYQuedanVistas() {
        escenario.cuentaSincronizada();
        escenario.pulsar("Cerrar");
        assertNull(escenario.guia());

        escenario.menu(R.id.menuayuda);
        // cerrarGuia returns how many steps the guide had: 6 on the home.
        assertEquals(6, escenario.cerrarGuia());
        escenario.pulsar(R.id.layoutCatalogo);
        // The catalog's currency picker has a one-step guide.
        assertEquals(1, escenario.cerrarGuia());
        escenario.pulsar("USD");
        // The tour starts with the first category's row, which a worker thread loads.
        escenario.esperar(() -> escenario.vista("Bebidas") != null);
        assertEquals(5, escenario.cerrarGuia());
        escenario.pulsar("Bebidas");
        assertTrue(escenario.cerrarGuia() > 1);

        // Guides once seen are not shown again on a later visit, while help still shows the
        // categories guide's 5 steps.
        escenario.menu(R.id.menuprincipal);
        assertNull(escenario.guia());
        escenario.pulsar(R.id.layoutCatalogo);
        escenario.pulsar("USD");
        assertNull(escenario.guia());
        escenario.menu(R.id.menuayuda);
        assertEquals(5, escenario.cerrarGuia());
    }

    /** The messages of the dialogs shown on the screen in front. */
    private List<String> mensajes() {
        List<String> lista = new ArrayList<>();
        // getShownDialogs also returns dialogs already closed, so only those still showing are
        // read.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView mensaje = d.isShowing() ? d.findViewById(android.R.id.message) : null;
            if (mensaje != null)
                lista.add(mensaje.getText().toString());
        }
        return lista;
    }

    static String titulo(Dialog d) {
        // The cast expects an AlertDialog.
        return shadowOf((AlertDialog) d).getTitle().toString();
    }

    static String titulo(AppCompatActivity a) {
        return a.getSupportActionBar().getTitle().toString();
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
