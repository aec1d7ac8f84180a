/*
 * Drives the client profile screen in Robolectric. Each test syncs an account through the
 * Escenario rule and opens a client's profile with PasosClientes.perfil. It then taps, swipes or
 * answers dialogs, and checks the views, the intents handed out and the rows the fake server holds
 * after a sync. The helpers abrir and deslizar act on whatever dialog or page is in front, so they
 * must follow the step that shows it.
 */
package net.dortalia.android;

import static net.dortalia.android.PasosClientes.alrededor;
import static net.dortalia.android.PasosClientes.consulta;
import static net.dortalia.android.PasosClientes.descargar;
import static net.dortalia.android.PasosClientes.elegido;
import static net.dortalia.android.PasosClientes.externo;
import static net.dortalia.android.PasosClientes.perfil;
import static net.dortalia.android.PasosClientes.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.dortalia.android.fragments.PedidosEnAlmacenFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A client's profile (ClientesPerfil) and what it offers. */
@RunWith(RobolectricTestRunner.class)
public class ClientesPerfilTest {
    /**
     * JUnit builds a new test instance for every test, and with it a new Escenario; the tests and
     * helpers reach the app only through it.
     */
    @Rule
    public final Escenario escenario = new Escenario();

    /**
     * These client names are also the texts looked up on screen, so they must match the synced
     * data exactly.
     */
    private static final String ESQUINA = "Abastos La Esquina C.A.";
    private static final String SOL = "Supermercado El Sol S.A.";
    /**
     * Second account added in the manager test; entrar and sincronizarCuenta are called with it.
     */
    private static final String GERENTE = "gerente@demo.example";

    @Test
    public void elPerfilMuestraAlClienteYUnGestoPasaAlSiguienteOAlAnterior() {
        escenario.cuentaSincronizada();
        ClientesPerfil perfil = perfil(escenario, ESQUINA);
        // The pager reads page 1 of 3, so the profile starts on the opened client and pages
        // through three.
        assertNotNull(escenario.vista(texto(R.string.Pagina) + " 1 " + texto(R.string.de) + " 3"));
        assertNotNull(escenario.vista(texto(R.string.FormularioClienteRif) + ": J-30123456-7"));
        assertNotNull(escenario.vista("USD 50.00"));

        // A swipe from x 300 to x 40 moves left and shows the next client on page 2; the reverse
        // swipe from 40 to 300 goes back to the first.
        deslizar(perfil, 300, 40);
        assertNotNull(escenario.vista(SOL));
        assertNotNull(escenario.vista(texto(R.string.Pagina) + " 2 " + texto(R.string.de) + " 3"));
        deslizar(perfil, 40, 300);
        assertNotNull(escenario.vista(ESQUINA));
    }

    @Test
    public void siLaCuentaLoExigeHayQueActualizarLosDatosAntesDeTomarElPedido() {
        // Turning on the forced update and blanking client 103's phone makes that client's data
        // incomplete, and the profile flags it before any order.
        escenario.servidor().setValor(Escenario.SUBDOMINIO, "status", "nombre", "ForzarActualizarDatos", "observaciones", "1");
        escenario.servidor().setValor(Escenario.SUBDOMINIO, "empresas", "idempresa", "103", "telefono", "");
        escenario.cuentaSincronizada();
        perfil(escenario, "Farmacia Salud");
        assertNotNull(escenario.vista(texto(R.string.ActualizacionClienteRequerida)));

        // The floating action menu has to be opened first to reach the take-order button.
        escenario.pulsar(R.id.fabAccion);
        escenario.pulsar(R.id.fabTomarPedido);
        AlertDialog dialogo = escenario.dialogo();
        // The dialog shows no negative button, so the only way on is the positive button to the
        // client form.
        assertFalse(dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FormularioClientes formulario = escenario.seguir();
        // The form opens for the same client, 103; a 0 here would mean the extra was missing.
        assertEquals(103, formulario.getIntent().getLongExtra("idempresa", 0));
    }

    @Test
    public void elHistoricoDeSaldosMuestraAbonosYUsados() {
        escenario.cuentaSincronizada();
        perfil(escenario, ESQUINA);
        // The balance history opens on credits; switching to the used tab shows the empty-list
        // message, and the credit text is gone.
        escenario.pulsar(texto(R.string.HistoricoSaldo));
        assertNotNull(escenario.vista("Anticipo recibido"));
        escenario.pulsar(texto(R.string.SaldoUsados));
        assertNotNull(escenario.vista(texto(R.string.SaldoSinMovimientos)));
        assertNull(escenario.vista("Anticipo recibido"));
    }

    @Test
    public void tocarUnTelefonoDelPerfilLlamaAEseNumero() {
        escenario.cuentaSincronizada();
        perfil(escenario, ESQUINA);
        // The formatted number loses its spaces and parentheses: (0414) 123 4567 is dialled as
        // tel:04141234567 with ACTION_CALL.
        escenario.vista("(0414) 123 4567").performClick();
        Intent llamada = externo();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:04141234567", llamada.getDataString());
    }

    @Test
    public void unContactoNuevoSeEditaSeLlamaSeEscribeYSeSube() {
        escenario.cuentaSincronizada();
        perfil(escenario, ESQUINA);
        escenario.pulsar(texto(R.string.AgregarContacto));
        PasosClientes.llenarContacto(escenario, "Ana Ruiz", "02125550000", "", "ana@esquina.example", "Ventas");
        // The counter reads 3 and the card is numbered 3, so the new contact comes after the two
        // synced ones.
        assertNotNull(escenario.vista(texto(R.string.Contactos) + ": 3"));
        View tarjeta = alrededor(escenario.vista("3.- Ana Ruiz"), R.id.cardViewContacto);
        // An ordinary account gets no delete button on the card; the manager test below uses it.
        assertFalse(tarjeta.findViewById(R.id.imgBtnContactoDelete).isShown());

        tarjeta.findViewById(R.id.imgBtnContactoEdit).performClick();
        // On edit only the cargo is passed a value, and the card is looked up again before it is
        // checked.
        PasosClientes.llenarContacto(escenario, null, null, null, null, "Compras");
        tarjeta = alrededor(escenario.vista("3.- Ana Ruiz"), R.id.cardViewContacto);
        assertEquals("Compras", PasosClientes.texto(tarjeta, R.id.txtContactoCargo));
        tarjeta.findViewById(R.id.btnContactoLlamar).performClick();
        assertEquals("tel:02125550000", externo().getDataString());
        tarjeta.findViewById(R.id.btnContactoEmail).performClick();
        // The email intent carries an empty subject and body in its mailto query.
        assertEquals("mailto:ana@esquina.example?subject=&body=", externo().getDataString());

        escenario.sincronizarCuenta(Escenario.EMAIL);
        // After the upload the new contact is the server's fourth row, index 3, and the typed full
        // name arrives split into nombre and apellido.
        Map<String, String> subido = escenario.servidor().filas(Escenario.SUBDOMINIO, "empresas_contactos").get(3);
        assertEquals(List.of("101", "Ana", "Ruiz", "02125550000", "ana@esquina.example", "Compras"), List.of(subido.get("idempresa"),
                subido.get("nombre"), subido.get("apellido"), subido.get("telefono"), subido.get("email1"), subido.get("cargo")));
        // Exactly one local row matches the contact after the sync.
        assertEquals(1, consulta("select * from empresas_contactos where nombre='Ana' and idempresa=101").size());
    }

    @Test
    public void unGerenteBorraUnContactoYUnaDireccionYElServidorLosQuita() {
        escenario.abrir();
        // This account is added with the true flag, and with it the cards show delete buttons.
        escenario.agregarCuenta(GERENTE, "gerente1234", Escenario.SUBDOMINIO, true);
        escenario.sincronizar();
        escenario.entrar(GERENTE);
        perfil(escenario, ESQUINA);

        // The contact's deletion is confirmed with Si, the branch's with the dialog's positive
        // button through abrir.
        alrededor(escenario.vista("1.- María López"), R.id.cardViewContacto).findViewById(R.id.imgBtnContactoDelete).performClick();
        escenario.pulsar(texto(R.string.Si));
        assertNull(escenario.vista("1.- María López"));
        alrededor(escenario.vista("1 - La Esquina Norte"), R.id.cardViewSucursal).findViewById(R.id.imgBtnSucursalDelete).performClick();
        abrir();
        assertNull(escenario.vista("1 - La Esquina Norte"));

        escenario.sincronizarCuenta(GERENTE);
        // After the manager's sync the server keeps contacts 2 and 3 and branch 2, so both
        // deletions reached it.
        assertEquals(List.of("2", "3"), columna(escenario.servidor().filas(Escenario.SUBDOMINIO, "empresas_contactos"), "idcontacto"));
        assertEquals(List.of("2"), columna(escenario.servidor().filas(Escenario.SUBDOMINIO, "empresas_sucursales"), "idempresasucursal"));
    }

    @Test
    public void elCatalogoPersonalizadoYElEstadoDeCuentaSeAbrenComoPdfDelServidor() throws Exception {
        escenario.cuentaSincronizada();
        perfil(escenario, ESQUINA);
        escenario.pulsar(texto(R.string.CatalogoPersonalizado));
        // The catalog first needs a confirming dialog; elegido then takes the intent wrapped in
        // the chooser.
        abrir();
        Intent catalogo = elegido(externo());
        assertEquals("application/pdf", catalogo.getType());
        String pdf = descargar(catalogo.getDataString());
        // descargar fetches the URI's content as text; a PDF begins with %PDF, and the client name
        // and a price show it was built for this client.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Abastos La Esquina") && pdf.contains("6.00 USD"));

        escenario.pulsar(texto(R.string.EstadodeCuenta));
        abrir();
        Intent estado = elegido(externo());
        // The statement URL carries client id 101 and asks for inline viewing.
        assertTrue(estado.getDataString().endsWith("/estado-cuenta.pdf?view=inline&ide=101"));
        pdf = descargar(estado.getDataString());
        // The statement must list invoice 00001234 with its balance and leave out 00001251.
        assertTrue(pdf.contains("FAC 00001234") && pdf.contains("saldo 250.00 USD") && !pdf.contains("00001251"));
    }

    @Test
    public void losPedidosEnAlmacenSonLosDelCliente() {
        escenario.cuentaSincronizada();
        perfil(escenario, ESQUINA);
        Pedidos pedidos = escenario.pulsar(texto(R.string.PedidosEnAlmacen));
        RecyclerView lista = null;
        // Pedidos hosts several fragments; the loop keeps the in-warehouse one's recycler, and
        // lista stays null if that fragment is absent.
        for (Fragment f : pedidos.getSupportFragmentManager().getFragments())
            if (f instanceof PedidosEnAlmacenFragment)
                lista = f.requireView().findViewById(R.id.recyclerView);
        // A second variable is needed because the lambda below may only capture effectively final
        // locals, and lista is assigned in the loop.
        RecyclerView enAlmacen = lista;
        // The list fills asynchronously, so the wait polls until an item and the seeded order code
        // are both shown.
        escenario.esperar(() -> enAlmacen.getAdapter().getItemCount() > 0 && escenario.vista("12W-SEED00001") != null);
        assertEquals(1, enAlmacen.getAdapter().getItemCount());
    }

    @Test
    public void productosLlegadosCobrosPendientesYCestasPorSincronizar() {
        escenario.cuentaSincronizada();
        perfil(escenario, ESQUINA);
        assertNotNull(escenario.vista(texto(R.string.AvisoDeDisponiblidad)));
        View producto = (View) escenario.vista("Jugo de naranja 1 L").getParent();
        assertNotNull(escenario.vista(texto(R.string.PedidosxCobrar)));
        // No unsynced baskets exist yet, so that section starts hidden.
        assertNull(escenario.vista(texto(R.string.xSincronizar)));

        producto.findViewById(R.id.btnCatalogoMasInformacion).performClick();
        escenario.pulsar(texto(R.string.CrearPedido));
        // Choosing USD opens PedidoActual, whose intent carries the new basket's session id.
        PedidoActual pedido = escenario.pulsar("USD");
        String idsession = pedido.getIntent().getStringExtra("idsession");
        // Tapping the company name leaves the basket; the profile then lists it under unsynced
        // baskets, shown by its session id in capitals.
        escenario.pulsar(R.id.txtPedidoActualEmpresaNombre);
        escenario.esperar(() -> escenario.vista(texto(R.string.xSincronizar)) != null);
        assertNotNull(escenario.vista(idsession.toUpperCase()));

        PedidosxCobrarForm cobro = escenario.pulsar(R.id.btnCobrarVerFacturas);
        // The collect button opens the pending documents of this client, 101.
        assertEquals(101, cobro.getIntent().getLongExtra("idempresa", 0));
    }

    /**
     * Gathers one column's values in row order; a row without that key adds null.
     */
    private static List<String> columna(List<Map<String, String>> filas, String columna) {
        List<String> valores = new ArrayList<>();
        for (Map<String, String> f : filas)
            valores.add(f.get(columna));
        return valores;
    }

    /** The positive button (Abrir, Eliminar...) of the dialog in front. */
    private void abrir() {
        ((AlertDialog) escenario.dialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits so the button's effects settle before the caller checks the screen.
        escenario.esperar();
    }

    /** A quick horizontal swipe across the profile, from x desde to x hasta. */
    private void deslizar(ClientesPerfil perfil, float desde, float hasta) {
        // Touches go to the flipper's current, visible page; y stays at 200 so only x changes.
        View vista = ((ViewFlipper) perfil.findViewById(R.id.viewflipperClientesPerfil)).getCurrentView();
        long t = SystemClock.uptimeMillis();
        // Down, a move at the midpoint and up, 20 ms apart: for 300 to 40 the move is at 170 and
        // the whole gesture takes 40 ms, quick enough to count as a swipe.
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, desde, 200, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (desde + hasta) / 2, 200, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, hasta, 200, 0));
        escenario.esperar();
    }
}
