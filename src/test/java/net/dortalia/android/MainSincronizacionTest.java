/*
 * Tests syncing an account from its card on Main and what the card, the local databases, the
 * server and the notification show afterwards. The helpers build on each other. entrada opens
 * Main, adds the seed account, syncs it and enters it. pedidoEnMain and cestaAbiertaEnMain then
 * place an order and return its idsession, and sincronizarDesdeLaTarjeta presses the card's sync
 * button and waits for the run. The server lets a test hold back requests, set stock and read back
 * its rows per subdomain and table.
 */
package net.dortalia.android;

import static net.dortalia.android.PasosClientes.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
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

import java.util.List;
import java.util.Map;

/** Syncing an account from its card on Main, and what the card shows afterwards. */
@RunWith(RobolectricTestRunner.class)
public class MainSincronizacionTest {
    /**
     * A new scenario per test method, so the databases and server state start fresh.
     */
    @Rule
    public final Escenario escenario = new Escenario();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void laTarjetaDetieneLaSincronizacionEnLasImagenesYLuegoLaCompleta() throws Exception {
        escenario.abrir();
        // Catalog requests are held until soltar, so the first sync stalls long enough for the
        // card to be caught mid-run.
        escenario.servidor().retener("f=catalogo");
        escenario.agregarCuenta(Escenario.EMAIL, Escenario.PASS, Escenario.SUBDOMINIO, true);
        // A one-element array lets the lambda record the press, since captured locals must be
        // effectively final.
        boolean[] detenida = {false};
        // The callback runs while the sync is awaited; it presses the card's button once, when the
        // card shows the image-check status with the button visible, which stops the run.
        escenario.sincronizar(() -> {
            View t = escenario.tarjeta(Escenario.EMAIL);
            if (!detenida[0] && t != null && mensaje(t).startsWith(app.getString(R.string.SincronizarStatusVerificandoImagenes))
                    && t.findViewById(R.id.btnCuentaSincronizar).isShown()) {
                t.findViewById(R.id.btnCuentaSincronizar).performClick();
                detenida[0] = true;
            }
        });
        // Held requests are released and every sync thread is joined, so nothing from the stopped
        // run is still writing when the asserts read.
        escenario.servidor().soltar();
        escenario.esperarHilosDeSincronizacion();

        assertTrue(detenida[0]);
        // Stopped before images, no photo row has a version above 0.
        assertEquals(0, fotos());
        View tarjeta = tarjeta();
        assertFalse(tarjeta.findViewById(R.id.progressCuenta).isShown());
        // A second press runs the sync to the end: 9 photos stored and the company name on the
        // card.
        tarjeta.findViewById(R.id.btnCuentaSincronizar).performClick();
        escenario.sincronizar();
        assertEquals(9, fotos());
        assertEquals("Distribuidora Demo C.A.", texto(tarjeta(), R.id.txtCuentaEmpresa));
    }

    @Test
    public void unaCestaAbiertaFrenaLaSincronizacionHastaFinalizarlaYEntoncesSeEnvia() {
        // Leaves the open-order dialog raised over Main.
        String cesta = cestaAbiertaEnMain();
        // Finishing the order from the dialog turns the card's message into the plain sync prompt.
        escenario.pulsar(app.getString(R.string.FinalizarCompra));
        assertEquals(app.getString(R.string.SincronizarCuenta), mensaje(tarjeta()));

        // The basket, now closed, goes up with this sync.
        sincronizarDesdeLaTarjeta();
        // The client's 5 % global discount counts once, as when the order is finished on its screen.
        assertEquals(6.61, Double.parseDouble(enviado(cesta).get("total")), 0.005);
    }

    @Test
    public void unaCestaAbiertaEliminadaNoSeEnvia() throws Exception {
        String cesta = cestaAbiertaEnMain();
        // Deleting from the same dialog removes the basket row outright.
        escenario.pulsar(app.getString(R.string.Eliminar));
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "cestas"));

        sincronizarDesdeLaTarjeta();
        // Nothing was uploaded for that idsession and the card has no message to show.
        assertNull(enviado(cesta));
        assertFalse(tarjeta().findViewById(R.id.txtCuentaMensaje).isShown());
    }

    @Test
    public void unPedidoDeUnProductoAgotadoEnElServidorSeBorraYLaSiguienteSincronizacionPasa() throws Exception {
        // Keypad key 2 places the order, which is closed and sent back to Main.
        String pedido = pedidoEnMain(R.id.btnTeclado2);
        // Stock 0 on the server for both entries makes the order impossible to serve.
        escenario.servidor().setStock(Escenario.SUBDOMINIO, 1, 1, 0);
        escenario.servidor().setStock(Escenario.SUBDOMINIO, 1, 2, 0);
        sincronizarDesdeLaTarjeta();

        // The card shows plain text, so the expected message is the template with the idsession
        // filled in and its HTML tags removed.
        assertEquals(app.getString(R.string.PedidoEliminadoSincronizar).replace("{idsession}", pedido).replaceAll("<[^>]+>", ""), mensaje(tarjeta()));
        // The order is gone both from open baskets and from sent orders.
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "cestas") + DatabaseUtils.queryNumEntries(db(), "pedidosenviados"));
        // With the order dropped, the next sync uploads nothing for it and leaves no message.
        sincronizarDesdeLaTarjeta();
        assertNull(enviado(pedido));
        assertFalse(tarjeta().findViewById(R.id.txtCuentaMensaje).isShown());
    }

    @Test
    public void unPedidoQueSuperaElStockDelServidorSeAjustaALoQueHayYSeEnvia() throws Exception {
        // Keypad key 5 orders more than the server's stock of 2 for the first entry.
        String pedido = pedidoEnMain(R.id.btnTeclado5);
        escenario.servidor().setStock(Escenario.SUBDOMINIO, 1, 1, 2);
        escenario.servidor().setStock(Escenario.SUBDOMINIO, 1, 2, 0);
        sincronizarDesdeLaTarjeta();

        // The card names the adjusted product code and the order's idsession.
        assertEquals(app.getString(R.string.PedidoProductoModificadoSincronizar).replace("{codigoproducto}", "P001")
                .replace("{idsession}", pedido).replaceAll("<[^>]+>", ""), mensaje(tarjeta()));
        // The local line is cut down to the 2 units available.
        assertEquals(2, DatabaseUtils.longForQuery(db(), "select cantidad from cestas", null));
        sincronizarDesdeLaTarjeta();
        assertNotNull(enviado(pedido));
        // Each uploaded line of this order carries the adjusted quantity 2.
        for (Map<String, String> linea : escenario.servidor().filas(Escenario.SUBDOMINIO, "_pedidos_lineas"))
            if (linea.get("idsession").equals(pedido))
                assertEquals(2, Double.parseDouble(linea.get("cantidad")), 0);
    }

    @Test
    public void laNotificacionDeUnErrorAbreMainConElErrorEnLaTarjeta() throws Exception {
        escenario.abrir();
        // A wrong password makes the sync fail with a login error.
        escenario.agregarCuenta(Escenario.EMAIL, "otra", Escenario.SUBDOMINIO, false);
        escenario.sincronizar();
        // Reopening Main after the failed sync shows the card without the server's error text.
        escenario.abrir();
        assertFalse(mensaje(tarjeta()).contains("Usuario o clave incorrectos"));

        Notification aviso = notificacion();
        assertEquals(app.getString(R.string.ErrorSincronizar), aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the notification's pending intent opens Main, and seguir returns the activity it
        // started.
        aviso.contentIntent.send();
        assertTrue(escenario.seguir() instanceof Main);
        // Opened from the notification, the card carries the error, compared without surrounding
        // whitespace.
        assertEquals("Usuario o clave incorrectos", mensaje(tarjeta()).trim());
    }

    @Test
    public void laNotificacionDeUnaSincronizacionCompletaEntraALaCuenta() throws Exception {
        escenario.abrir();
        escenario.agregarCuenta(Escenario.EMAIL, Escenario.PASS, Escenario.SUBDOMINIO, false);
        escenario.sincronizar();

        Notification aviso = notificacion();
        assertEquals(app.getString(R.string.SincronizacionCompleta), aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        aviso.contentIntent.send();
        // A completed sync's notification enters the account instead of opening Main.
        assertTrue(escenario.seguir() instanceof MenuPrincipal);
    }

    /** The account synced and entered, an open basket made, then Main and the card's sync button: the dialog. */
    private String cestaAbiertaEnMain() {
        // false leaves the basket open; the returned value is its idsession.
        String cesta = entrada().pedido(R.id.btnTeclado1, false);
        escenario.abrir();
        // The card reports the unclosed order before any sync is tried.
        assertEquals(app.getString(R.string.HayPedidosSinCerrar), mensaje(tarjeta()));
        tarjeta().findViewById(R.id.btnCuentaSincronizar).performClick();
        escenario.esperar();
        // The dialog's message is the template with {numero} set to the one open basket.
        assertEquals(app.getString(R.string.ErrorHayPedidosSinCerrarMensajeSynch).replace("{numero}", "1"),
                ((TextView) escenario.dialogo().findViewById(android.R.id.message)).getText().toString());
        return cesta;
    }

    private String pedidoEnMain(int tecla) {
        // true closes the order, so it waits to be sent on the next sync.
        String pedido = entrada().pedido(tecla, true);
        escenario.abrir();
        return pedido;
    }

    /**
     * Shared start: Main, the seed account added and synced, then entered.
     */
    private Escenario entrada() {
        escenario.abrir();
        escenario.agregarCuenta(Escenario.EMAIL, Escenario.PASS, Escenario.SUBDOMINIO, false);
        escenario.sincronizar();
        escenario.entrar(Escenario.EMAIL);
        return escenario;
    }

    private void sincronizarDesdeLaTarjeta() {
        tarjeta().findViewById(R.id.btnCuentaSincronizar).performClick();
        escenario.sincronizar();
    }

    /**
     * Linear scan of the server's orders for the subdomain; null when no row has that idsession.
     */
    private Map<String, String> enviado(String idsession) {
        for (Map<String, String> p : escenario.servidor().filas(Escenario.SUBDOMINIO, "_pedidos"))
            if (p.get("idsession").equals(idsession))
                return p;
        return null;
    }

    /** The account's sync result notification (its id is the account's). */
    private Notification notificacion() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the account's id, so that id looks it up.
        return shadowOf(nm).getNotification(cuenta().getId());
    }

    private long fotos() {
        // Counts only downloaded photos, those whose version is above 0, in the setup database.
        return DatabaseUtils.queryNumEntries(BaseDatos.GetSetupConexion(app).getReadableDatabase(), "productos_fotos", "version>0", null);
    }

    private View tarjeta() {
        // Waits first so the card reflects any queued UI work.
        escenario.esperar();
        return escenario.tarjeta(Escenario.EMAIL);
    }

    private Cuentas cuenta() {
        List<Cuentas> cuentas = BaseDatos.getCuentas(app, new Funciones(app));
        // The seed account is the first one stored.
        return cuentas.get(0);
    }

    private android.database.sqlite.SQLiteDatabase db() throws Exception {
        // Each account has its own database, opened from its Cuentas record.
        return BaseDatos.GetOpenConexion(app, cuenta()).getReadableDatabase();
    }

    private static String mensaje(View tarjeta) {
        return texto(tarjeta, R.id.txtCuentaMensaje);
    }
}
