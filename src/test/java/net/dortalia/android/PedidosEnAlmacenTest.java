/*
 * Opens the Pedidos screen on its En almacén tab against the orders seeded on the test server and
 * checks what the cards show and do. The tests cover a retry after a lost connection, a search by
 * client, opening a link and sharing it, and each card's action. That action cancels a waiting
 * order or marks a dispatched one delivered on a picked date. The helpers find a card by its order
 * number, press its action, pick a date in the delivery dialog and confirm, then read the server's
 * _pedidos row for the stored state. Each helper waits before returning, so the calls must follow
 * the order in which the dialogs appear.
 */
package net.dortalia.android;

import static net.dortalia.android.PasosClientes.alrededor;
import static net.dortalia.android.PasosClientes.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.dortalia.android.funciones.Funciones;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/** The orders the server holds (tab En almacén), opened, shared, cancelled or delivered. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class PedidosEnAlmacenTest {
    /**
     * Order numbers seeded on the test server: the first dispatched, the second in process.
     */
    private static final String DESPACHADO = "12W-SEED00001", EN_PROCESO = "12W-SEED00002";
    /**
     * The link the dispatched card opens and shares is the share page with that order number as
     * ids.
     */
    private static final String URL = "https://demo.cuentas-app.example/home.aspx?share=true&ids=" + DESPACHADO;

    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void losPedidosDelServidorSeReintentanSinConexionYSeBuscan() {
        escenario.cuentaSincronizada();
        escenario.pulsar(R.id.layoutPedidos);
        // The active network is kept so it can be restored; while it is null the tab shows the
        // no-connection message instead of loading.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        escenario.pulsar("En almacén");
        assertNotNull(escenario.vista("No hay conexión a internet."));

        shadowOf(cm).setActiveNetworkInfo(red);
        escenario.pulsar("Volver a intentarlo");
        // A dispatched card reads Despachado with its date and offers Entregado as its action.
        assertEquals("Despachado: 21/05/2025", texto(tarjeta(DESPACHADO), R.id.txtEnAlmacenEstatus));
        assertEquals("Entregado", texto(tarjeta(DESPACHADO), R.id.btnAccionPedido));
        assertEquals("En proceso: 22/05/2025", texto(tarjeta(EN_PROCESO), R.id.txtEnAlmacenEstatus));
        assertEquals("93.96 USD", texto(tarjeta(EN_PROCESO), R.id.txtEnAlmacenMonto));

        ((EditText) escenario.pantalla().findViewById(R.id.edtInputSearch)).setText("El Sol");
        escenario.pulsar(R.id.btnSearch);
        // Searching El Sol filters the list; waiting for the dispatched number to disappear makes
        // sure the filtered results are drawn before the remaining card is read.
        escenario.esperar(() -> escenario.vista(DESPACHADO) == null);
        assertEquals("Supermercado El Sol S.A.", texto(tarjeta(EN_PROCESO), R.id.txtEnAlmacenNombreCliente));
    }

    @Test
    public void unPedidoDelServidorSeAbreEnElNavegadorYSeComparte() {
        escenario.cuentaSincronizada();
        escenario.pulsar(R.id.layoutPedidos);
        escenario.pulsar("En almacén");
        View pedido = tarjeta(DESPACHADO);
        pedido.performClick();
        Intent navegador = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals(URL, navegador.getDataString());

        pedido.findViewById(R.id.btnShare).performClick();
        Intent envio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Empresa: Abastos La Esquina C.A.\nVendedor: Ana Pérez\nPedido #: " + DESPACHADO + "\nTotal: 139.20 USD\nFecha: 2025-05-20 09:30:00"
                + "\n\nMás información toca el enlace\n" + URL, envio.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anularOEntregarCambiaElEstadoEnElServidorYQuitaLaFila() {
        escenario.cuentaSincronizada();
        // The stripped number is the idsession under which the sync uploads this new order.
        String numero = escenario.tomarPedido("Abastos La Esquina C.A.", "USD", "Bebidas").txtPedidoActualNumero.getText().toString().replace("Pedido #", "");
        escenario.pulsar(R.id.btnPedidoActualFinalizar);
        escenario.pulsar(R.id.btnPedidoActualGuardar);
        escenario.sincronizarCuenta(Escenario.EMAIL);
        escenario.pulsar(R.id.layoutPedidos);
        escenario.pulsar("En almacén");

        // The uploaded order waits (state 1): it can be cancelled.
        accion(numero, "Anular pedido");
        escenario.pulsar("Anular");
        respuesta(numero, "anulado");
        assertEquals("3", pedido(numero).get("idestatus"));

        // The dispatched one (state 5) is delivered on the date picked.
        accion(DESPACHADO, "Entregado");
        // DatePickerDialog months count from zero, so (2025, 5, 1) is 1 June 2025, stored as
        // 2025-06-01 00:00:00.
        fecha(2025, 5, 1);
        escenario.pulsar("Entregado");
        respuesta(DESPACHADO, "entregado");
        assertEquals("6", pedido(DESPACHADO).get("idestatus"));
        assertEquals("2025-06-01 00:00:00", pedido(DESPACHADO).get("estatusfecha"));
        // The in-process order keeps its card after the other two are handled.
        assertNotNull(escenario.vista(EN_PROCESO));
    }

    @Test
    public void unaEntregaAnteriorAlDespachoSeRechazaSinEnviarse() {
        escenario.cuentaSincronizada();
        escenario.pulsar(R.id.layoutPedidos);
        escenario.pulsar("En almacén");
        accion(DESPACHADO, "Entregado");
        // Month 4 is May, so this picks 20/05/2025, before the dispatch on 21/05/2025; the date is
        // refused, nothing is sent, and state 5 and the card remain.
        fecha(2025, 4, 20);
        escenario.pulsar("Entregado");
        assertNotNull(escenario.vista("La fecha de entrega no es válida."));
        escenario.pulsar("Aceptar");
        assertEquals("5", pedido(DESPACHADO).get("idestatus"));
        assertNotNull(tarjeta(DESPACHADO));
    }

    /** Presses the action button of the order's card, which reads boton. */
    private void accion(String numero, String boton) {
        // Checking the label first makes sure the card offers that action before it is pressed.
        TextView accion = tarjeta(numero).findViewById(R.id.btnAccionPedido);
        assertEquals(boton, accion.getText().toString());
        accion.performClick();
        escenario.esperar();
    }

    /** In the delivery dialog, today's date tapped and another one picked. */
    private void fecha(int anio, int mes, int dia) {
        // The dialog shows today's date as text, and tapping it opens the date picker.
        escenario.pulsar(new Funciones(escenario.pantalla()).FechaHoy());
        DatePickerDialog calendario = escenario.dialogo();
        calendario.updateDate(anio, mes, dia);
        calendario.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        escenario.esperar();
    }

    /** Confirms the action, waits for the server's message, closes it and the card goes. */
    private void respuesta(String numero, String hecho) {
        escenario.pulsar("Confirmar");
        // The server's reply reads "Pedido #", the number and the past-tense verb; after Aceptar
        // the helper waits until the card has left the list.
        escenario.esperar(() -> escenario.vista("Pedido #" + numero + " " + hecho) != null);
        escenario.pulsar("Aceptar");
        escenario.esperar(() -> escenario.vista(numero) == null);
    }

    private Map<String, String> pedido(String numero) {
        // Compares idsession exactly and returns null when no row matches, which makes the
        // callers' get throw.
        for (Map<String, String> fila : escenario.servidor().filas(Escenario.SUBDOMINIO, "_pedidos"))
            if (fila.get("idsession").equals(numero))
                return fila;
        return null;
    }

    /** The card of the order number shown in the list. */
    private View tarjeta(String numero) {
        // Waits for the number to appear, then climbs from its text view to the enclosing card;
        // alrededor expects some parent to carry that id.
        escenario.esperar(() -> escenario.vista(numero) != null);
        return alrededor(escenario.vista(numero), R.id.cardView);
    }
}
