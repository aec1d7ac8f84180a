/*
 * Walks collections end to end in Robolectric. A test syncs the account, opens the pending tab on
 * Pedidos and picks a client's documents. It then builds payments in CobrarDocumentosSeleccionados
 * with the numeric keypad and the payment dialogs, and saves. Afterwards it checks the local
 * tables, the fake server after a sync and the receipt PDF. Steps find their target by visible
 * text, so porCobrar, documentos and cobrar run in that order, and fila, escribir and mensaje act
 * on the dialog in front; db opens the first account's database directly to read what saving
 * wrote.
 */
package net.dortalia.android;

import static net.dortalia.android.PasosClientes.alrededor;
import static net.dortalia.android.PasosClientes.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Funciones;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Collections, from the pending summary through the payment to its receipt and its upload. */
@RunWith(RobolectricTestRunner.class)
public class CobrosTest {
    /**
     * The client whose documents most tests collect; its name is also the text waited for on the
     * pending tab.
     */
    private static final String CLIENTE = "Abastos La Esquina C.A.";

    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void elResumenPorCobrarDaCadaClienteConSusDocumentosYSuDeuda() {
        escenario.cuentaSincronizada();
        porCobrar();

        // Five pending documents across the account's clients.
        assertEquals("5 Documentos por cobrar", texto(escenario.pantalla().getWindow().getDecorView(), R.id.txtTotalCobrarMensaje));
        View tarjeta = tarjeta(CLIENTE);
        // 250.00 + 120.50 - 20.00 paid - 15.00 of the credit note tied to the second invoice.
        assertEquals("USD 335.50", texto(tarjeta, R.id.txtCobroSumaDebe));
        // The card counts two invoices for this client.
        assertEquals("2", texto(tarjeta, R.id.txtCobroFacturas));
        // Each card keeps its client's currency, here VES with a thousands comma.
        assertEquals("VES 9,125.00", texto(tarjeta("Supermercado El Sol S.A."), R.id.txtCobroSumaDebe));
        // The card's parent is the cards' RecyclerView, which holds four clients.
        assertEquals(4, ((RecyclerView) tarjeta.getParent()).getAdapter().getItemCount());

        tarjeta.findViewById(R.id.btnCobrarVerFacturas).performClick();
        // The form opens with its title naming this client.
        PedidosxCobrarForm form = escenario.seguir();
        assertEquals("Por cobrar " + CLIENTE, form.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void losDocumentosElegidosUnoAUnoOTodosLleganTodosAlCobro() {
        escenario.cuentaSincronizada();
        porCobrar();
        documentos();

        // Tapping an amount opens the document's detail dialog; the checks cover its start and
        // end: number, date, amount, credit days and overdue.
        escenario.pulsar("USD 250.00");
        String detalle = mensaje();
        assertTrue(detalle, detalle.startsWith("Documentos: FAC 00001234\n\nFecha: 02/05/2025\n\nMonto: USD 250.00\n\nCrédito: 30"));
        assertTrue(detalle, detalle.endsWith("Vencido: Sí"));
        // Seleccionar in the detail ticks only that document, 250.00.
        escenario.pulsar("Seleccionar");
        assertNotNull(escenario.vista("Total a cobrar USD 250.00"));
        escenario.pulsar("Documentos");
        // Documentos selects everything, 335.50; unticking FAC 00001234 leaves 335.50 - 250.00 =
        // 85.50, and the next tap ticks it again.
        assertNotNull(escenario.vista("Total a cobrar USD 335.50"));
        fila("FAC 00001234").performClick();
        assertNotNull(escenario.vista("Total a cobrar USD 85.50"));
        fila("FAC 00001234").performClick();

        ((ViewGroup) fila("FAC 00001240").getParent()).getChildAt(3).performClick();
        Intent factura = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, factura.getAction());
        assertEquals("https://demo.cuentas-app.example/home.aspx?option=viewrequest&idf=5002", factura.getDataString());

        // Collecting carries both documents and the full 335.50 to the next screen.
        CobrarDocumentosSeleccionados cobro = escenario.pulsar("Cobrar");
        assertNotNull(escenario.vista("FAC 00001234"));
        assertNotNull(escenario.vista("FAC 00001240"));
        assertNotNull(escenario.vista("Total a cobrar: USD 335.50"));
        assertEquals("Cobrar " + CLIENTE, cobro.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void unPagoParcialDeDosDocumentosSeGuardaBajaSusDeudasRegistraLaVisitaYSeSube() throws Exception {
        cobrar("FAC 00001234", "FAC 00001240");
        formaDePago("Efectivo");
        teclear("335.50", "300");
        // Paying 300 in cash against 335.50 leaves 35.50 owed.
        escenario.pulsar("Agregar");
        assertNotNull(escenario.vista("Debe: USD 35.50"));
        escenario.pulsar("Generar recibo");
        escenario.pulsar("Guardar");
        // Saving less than the total over several documents shows the partial-payment message, and
        // accepting returns to Pedidos.
        assertEquals(app().getString(R.string.PagoParcialMultiDocumentos), mensaje());
        assertTrue(escenario.pulsar("Aceptar") instanceof Pedidos);

        // The cash fills the first invoice, the rest goes to the second and its credit note is applied.
        SQLiteDatabase db = db();
        // Four payment rows in id order: 250.0 and 50.0 add up to the 300 paid, and the -15.0 and
        // 15.0 pair records the credit note.
        assertEquals("250.0 50.0 -15.0 15.0", DatabaseUtils.stringForQuery(db,
                "select group_concat(monto, ' ') from (select monto from pedidosabonados order by idpedidoabono)", null));
        // Saving also logs a visit for client 101 with reason Cobrar.
        assertEquals("Cobrar", DatabaseUtils.stringForQuery(db, "select motivo from controlvisitas where idempresa=101", null));
        porCobrar();
        // The pending card shows the lower debt before any sync.
        assertEquals("USD 35.50", texto(tarjeta(CLIENTE), R.id.txtCobroSumaDebe));

        escenario.sincronizarCuenta(Escenario.EMAIL);
        // Each of the four local payment rows reaches the server's _cobros, the visit is uploaded
        // too, and the local payments table is empty afterwards.
        assertEquals(4, escenario.servidor().filas(Escenario.SUBDOMINIO, "_cobros").size());
        assertEquals("Cobrar", escenario.servidor().filas(Escenario.SUBDOMINIO, "_visitas").get(0).get("motivo"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "pedidosabonados"));
        porCobrar();
        // The debt still reads 35.50 after the sync, on the card and in the document list.
        assertEquals("USD 35.50", texto(tarjeta(CLIENTE), R.id.txtCobroSumaDebe));
        documentos();
        assertNotNull(escenario.vista("USD 35.50"));
    }

    @Test
    public void elSaldoDisponibleMasUnaTransferenciaDeMasDejanSaldoAFavorQueSeSube() throws Exception {
        // 85.50 owed: the client's 50.00 available balance, then a transfer of 50.00 leaves 14.50 in its favour.
        cobrar("FAC 00001240");
        // The available balance is offered as its own payment form, with its amount in the label.
        formaDePago("Saldo disponible: USD 50.00");
        escenario.pulsar("Agregar");
        assertNotNull(escenario.vista("Debe: USD 35.50"));
        formaDePago("Transferencia");
        teclear("35.50", "50");
        escenario.pulsar("Agregar");
        // A transfer needs its bank fields; the first try only shows the error.
        assertEquals(app().getString(R.string.ErrorNombreBanco), mensaje());
        escenario.pulsar("Aceptar");
        escribir("Banco", "Banco Uno");
        escribir("Número", "T-991");
        escenario.pulsar("Agregar");
        assertNotNull(escenario.vista("A favor: USD 14.50"));
        escenario.pulsar("Generar recibo");
        escenario.pulsar("Guardar");
        // Saving with money in the client's favour warns first, then reports the 14.50 kept, and
        // only then returns to Pedidos.
        assertEquals(app().getString(R.string.SaldoAFavor), mensaje());
        escenario.pulsar("Aceptar");
        assertTrue(mensaje(), mensaje().contains("USD 14.50"));
        assertTrue(escenario.pulsar("Aceptar") instanceof Pedidos);

        // Two new balance rows are written, one with 50.0 used and one with 14.5 credited, each
        // flagged nuevo=1.
        assertEquals("50.0 0.0 1|0.0 14.5 1", DatabaseUtils.stringForQuery(db(), "select group_concat(saldo_usado || ' ' || saldo_abono || ' ' || nuevo, '|') "
                + "from (select * from empresas_saldos where idempresa=101 and nuevo=1 order by idempresasaldo)", null));
        escenario.sincronizarCuenta(Escenario.EMAIL);
        // The sync uploads them, leaving three rows on the server.
        assertEquals(3, escenario.servidor().filas(Escenario.SUBDOMINIO, "empresas_saldos").size());
        porCobrar();
        documentos();
        fila("FAC 00001234").performClick();
        escenario.pulsar("Cobrar");
        escenario.pulsar("Agregar pago");
        // The next collection for the same client offers the 14.50 as available balance.
        assertNotNull(escenario.vista("Saldo disponible: USD 14.50"));
    }

    @Test
    public void deshacerRestableceLosMontosYQuitaLosPagosYSalirSinGuardarPreguntaYDescarta() throws Exception {
        cobrar("FAC 00001234", "FAC 00001240");
        // Lowering the first invoice from 250.00 to 100 gives 100 + 85.50 = 185.50 to collect.
        teclear("250.00", "100");
        assertNotNull(escenario.vista("Total a cobrar: USD 185.50"));
        formaDePago("Efectivo");
        escenario.pulsar("Agregar");
        // Cash for the whole 185.50 completes the payment.
        assertNotNull(escenario.vista(app().getString(R.string.AbonoCompletado)));

        ((ViewGroup) escenario.vista("100.00").getParent()).getChildAt(2).performClick();
        escenario.pulsar("Aceptar");
        assertNotNull(escenario.vista("250.00"));
        assertNotNull(escenario.vista("Debe: USD 335.50"));
        assertNull(escenario.vista("USD 185.50"));

        formaDePago("Efectivo");
        escenario.pulsar("Agregar");
        // Leaving with an unsaved payment asks first; No discards it and returns to the documents
        // form, with neither payments nor a visit stored.
        escenario.pulsar("Cancelar");
        assertEquals(app().getString(R.string.CambiosRealizadosDetectados), mensaje());
        assertTrue(escenario.pulsar("No") instanceof PedidosxCobrarForm);
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "pedidosabonados"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "controlvisitas"));
    }

    @Test
    public void conPayPalSeCompartenLosDocumentosYElEnlaceDePago() {
        // Two status switches set before the sync turn off EsMultiple and turn on the card payment
        // form chosen below.
        escenario.servidor().setValor(Escenario.SUBDOMINIO, "status", "nombre", "EsMultiple", "observaciones", "0");
        escenario.servidor().setValor(Escenario.SUBDOMINIO, "status", "nombre", "PayPalActivo", "observaciones", "1");
        cobrar("FAC 00001234", "FAC 00001240");
        formaDePago("Tarjeta de crédito / PayPal");
        assertEquals(app().getString(R.string.AyudaTarjetCredito), mensaje());
        ((AlertDialog) escenario.dialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        escenario.esperar();
        Intent elegir = shadowOf(app()).getNextStartedActivity();
        String invitacion = ((Intent) elegir.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(invitacion, invitacion.startsWith("Hola " + CLIENTE + ",\n\n"));
        // The text lists each document with its date and amount to pay, then the total.
        assertTrue(invitacion, invitacion.contains("Documentos a pagar:\n\nFAC 00001234 - 2025-05-02\n Pagar: USD 250.00\n\nFAC 00001240 - 2025-05-12\n Pagar: USD 85.50"));
        assertTrue(invitacion, invitacion.contains("\nTotal: $ 335.50\n"));
        // The expected ds parameter is the Base64 of a fixed document string, then URL encoded.
        String ds = Base64.encodeToString("1→FAC⧟2→FAC⧟".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        assertTrue(invitacion, invitacion.contains("https://demo.cuentas-app.example/home.aspx?option=pay&ds=" + URLEncoder.encode(ds, StandardCharsets.UTF_8)));
        // The screen then marks the payment as pending until the money arrives.
        assertNotNull(escenario.vista("Se procesara al recibir el pago"));
    }

    @Test
    public void elProntoPagoAgregaLaNotaDeCreditoPPQueSeCobraYSeSube() throws Exception {
        // Dating invoice 1 three days back and allowing partial early payment makes the discount
        // available.
        escenario.servidor().setValor(Escenario.SUBDOMINIO, "pedidosxcobrar", "idpedido", "1", "fecha", LocalDate.now().minusDays(3) + " 10:00:00");
        escenario.opcion("PermiteProntoPagoParcial", "1");
        cobrar("FAC 00001234");
        teclear("250.00", "250");
        // Early payment adds a credit note of 5% of 250.00, -12.50, leaving 237.50; its button
        // disappears and the screen's intent records that it was applied.
        CobrarDocumentosSeleccionados bloqueado = escenario.pulsar("Aplicar pronto pago");
        TextView nota = fila("NC PP-");
        assertTrue(nota.getText().toString(), nota.getText().toString().endsWith("-5.0%-00001234"));
        assertNotNull(escenario.vista("-12.50"));
        assertNotNull(escenario.vista("Total a cobrar: USD 237.50"));
        assertNull(escenario.vista("Aplicar pronto pago"));
        assertTrue(bloqueado.getIntent().getBooleanExtra("prontopagoaplicado", false));

        formaDePago("Efectivo");
        escenario.pulsar("Agregar");
        escenario.pulsar("Generar recibo");
        // Paid in full, saving goes straight back to Pedidos with no partial warning.
        assertTrue(escenario.pulsar("Guardar") instanceof Pedidos);
        escenario.sincronizarCuenta(Escenario.EMAIL);
        Map<String, String> pp = null;
        // Keeps the last server row whose number starts with PP-; it arrives as a credit note of
        // -12.5.
        for (Map<String, String> d : escenario.servidor().filas(Escenario.SUBDOMINIO, "pedidosxcobrar"))
            if (d.get("numero").startsWith("PP-"))
                pp = d;
        assertEquals("NC -12.5", pp.get("documento") + " " + pp.get("monto"));
        porCobrar();
        // Only the second invoice's 85.50 is still owed.
        assertEquals("USD 85.50", texto(tarjeta(CLIENTE), R.id.txtCobroSumaDebe));
    }

    @Test
    public void elReciboEsUnPdfConLosPagosElMontoEnLetrasYElQrQueSeOfreceAlVisor() throws Exception {
        cobrar("FAC 00001240");
        formaDePago("Efectivo");
        // 50 in cash of 85.50; the cheque then covers the remaining 35.50 without an amount being
        // typed.
        teclear("85.50", "50");
        escenario.pulsar("Agregar");
        formaDePago("Cheque");
        escribir("Banco", "Banco Uno");
        escribir("Número", "CH-77");
        escenario.pulsar("Agregar");
        // Saving without Generar recibo asks about the receipt, and its positive button produces
        // it.
        escenario.pulsar("Guardar");
        assertEquals(app().getString(R.string.GenerarReciboMensaje), mensaje());
        ((AlertDialog) escenario.dialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        List<Intent> iniciadas = new ArrayList<>();
        // Started activities are drained from the shadow until two have come: Pedidos first, then
        // the PDF viewer.
        escenario.esperar(() -> {
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
                iniciadas.add(i);
            return iniciadas.size() == 2;
        });
        assertEquals(Pedidos.class.getName(), iniciadas.get(0).getComponent().getClassName());
        Intent visor = iniciadas.get(1);
        Uri uri = visor.getData();
        assertEquals("application/pdf", visor.getType());
        // The viewer gets read permission on a content URI from the app's provider rather than a
        // file path.
        assertTrue((visor.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("net.dortalia.android.funciones.Provider", uri.getAuthority());
        // provider_paths.xml names the app's documents folder "documents".
        assertTrue(uri.getPath(), uri.getPath().startsWith("/documents/Recibos/Recibo de pago abastos la esquina c.a. "));
        // Stripping /documents/ maps the URI back to the file under the external documents folder.
        File recibo = new File(app().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), uri.getPath().substring("/documents/".length()));
        PdfReader lector = new PdfReader(recibo.getPath());
        // iText extracts the text of page 1 for the checks.
        String texto = PdfTextExtractor.getTextFromPage(lector, 1);
        lector.close();
        String hoy = LocalDate.now().toString();
        // The amount is spelled out, the cheque number shows without its hyphen, and the total is
        // 50.00 + 35.50 = 85.50.
        for (String s : new String[]{"RECIBO DE PAGO", "HEMOS RECIBIDO DE: " + CLIENTE + " - J-30123456-7",
                "LA CANTIDAD DE: OCHENTA Y CINCO CON 50/100", "FAC 00001240, NC NC-000045", "CORRESPONDIENTE A:", "Código de",
                "PAGADO CON:", "Efectivo - " + hoy + " USD 50.00", "Cheque Banco Uno " + hoy + " CH77 USD 35.50",
                "TOTAL PAGADO: USD 85.50", "RECIBIDO POR: ANA PÉREZ"})
            assertTrue(s + " in\n" + texto, texto.contains(s));
    }

    // ---------------------------------------------------------------------------------------------

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SQLiteDatabase db() throws Exception {
        // Opens the database of the first account in the stored list.
        Funciones f = new Funciones(app());
        return BaseDatos.GetOpenConexion(app(), BaseDatos.getCuentas(app(), f).get(0)).getReadableDatabase();
    }

    /** Pedidos (from the main menu unless it shows), its "Por cobrar" tab with the clients' cards. */
    private void porCobrar() {
        // Goes through the main menu only when Pedidos is not already in front, so it also works
        // right after saving.
        if (!(escenario.pantalla() instanceof Pedidos))
            escenario.pulsar(R.id.layoutPedidos);
        escenario.pulsar("Por cobrar");
        // Waits until the client cards have loaded.
        escenario.esperar(() -> escenario.vista(CLIENTE) != null);
    }

    /** The client's card tapped: its documents on PedidosxCobrarForm. */
    private void documentos() {
        escenario.pulsar(CLIENTE);
        // Waits for the form's Cobrar button.
        escenario.esperar(() -> escenario.vista("Cobrar") != null);
    }

    /** From the app's start: the client's documents that start with these texts checked, then Cobrar. */
    private void cobrar(String... documentos) {
        escenario.cuentaSincronizada();
        porCobrar();
        documentos();
        for (String d : documentos)
            fila(d).performClick();
        escenario.pulsar("Cobrar");
    }

    /** "Agregar pago", the kind of payment chosen and accepted: its own dialog is in front. */
    private void formaDePago(String forma) {
        escenario.pulsar("Agregar pago");
        escenario.pulsar(forma);
        // Some forms then open their own dialog, which the caller must fill.
        escenario.pulsar("Aceptar");
    }

    /** Taps the amount shown and types monto on the numeric keypad it opens. */
    private void teclear(String mostrado, String monto) {
        escenario.pulsar(mostrado);
        // Each character is tapped as a keypad key, so 300 presses 3, 0, 0.
        for (char c : monto.toCharArray())
            escenario.pulsar(String.valueOf(c));
        escenario.pulsar("Aceptar");
    }

    /** Types into the field of the dialog in front that shows this hint. */
    private void escribir(String pista, String texto) {
        List<TextView> vistas = new ArrayList<>();
        textos(escenario.dialogo().getWindow().getDecorView(), vistas);
        for (TextView v : vistas)
            if (v instanceof EditText && pista.equals(String.valueOf(v.getHint())))
                v.setText(texto);
    }

    private String mensaje() {
        return ((TextView) escenario.dialogo().findViewById(android.R.id.message)).getText().toString();
    }

    /** The shown text (in the dialog in front, else on the screen) that starts with inicio. */
    private TextView fila(String inicio) {
        AlertDialog d = escenario.dialogo();
        List<TextView> vistas = new ArrayList<>();
        // A dialog in front takes precedence, so rows behind it are never matched.
        textos((d != null ? d.getWindow() : escenario.pantalla().getWindow()).getDecorView(), vistas);
        for (TextView v : vistas)
            if (v.getText().toString().startsWith(inicio))
                return v;
        throw new AssertionError("Not shown: " + inicio);
    }

    private static void textos(View v, List<TextView> vistas) {
        // A hidden view and its whole subtree are skipped, so only visible text is matched.
        if (!v.isShown())
            return;
        if (v instanceof TextView)
            vistas.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                textos(((ViewGroup) v).getChildAt(i), vistas);
    }

    /** The client's card on the "Por cobrar" tab. */
    private View tarjeta(String cliente) {
        // Climbs from the client's name to its card.
        return alrededor(escenario.vista(cliente), R.id.cardView);
    }
}
