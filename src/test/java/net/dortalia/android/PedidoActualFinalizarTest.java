/*
 * Drives the order-finishing form through Escenario and checks what the form and the closed order
 * show. It then syncs the account and reads the uploaded row from the test server's _pedidos
 * table. The first test covers the branch, the notes and a credit term over the client's maximum.
 * The second sets a product's stock on the server before the account syncs, so a 300-unit line can
 * push the order past the client's credit limit and leave cash as the only payment.
 */
package net.dortalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Finishing the order (branch, notes, cash or credit and its limits), saved and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class PedidoActualFinalizarTest {
    private static final String CLIENTE = "Abastos La Esquina C.A.";

    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void elPedidoSeCierraConSucursalNotasYCreditoYSeSubeAsi() {
        escenario.cuentaSincronizada();
        // The order number is drawn as "Pedido #n"; stripping the prefix leaves the value the
        // server stores in idsession, which is matched below without regard to case.
        String numero = escenario.tomarPedido(CLIENTE, "USD", "Bebidas").txtPedidoActualNumero.getText().toString().replace("Pedido #", "");
        PedidoActualFinalizar finalizar = escenario.pulsar(R.id.btnPedidoActualFinalizar);
        Spinner sucursales = finalizar.findViewById(R.id.spinnerSucursales);
        // The client's first branch comes preselected, and credit is already the chosen payment
        // for this client.
        assertEquals("1 - La Esquina Norte: Av. Libertador 200", sucursales.getSelectedItem());
        assertTrue(finalizar.rdbPedidoActualCredito.isChecked());
        finalizar.edtPedidoActualObservaciones.setText("Entregar por la tarde");
        // The client's credit is 30 days; asking for 45 is offered the limit instead.
        finalizar.edtPedidoActualDiasCredito.setText("45");
        // Saving with 45 days stops at a dialog instead of closing the order; Aplicar only writes
        // the limit into the field, so a second save is needed to close it.
        escenario.pulsar(R.id.btnPedidoActualGuardar);
        assertNotNull(escenario.vista("El máximo de días de crédito es 30 y usted indicó 45. ¿Desea aplicar 30 días?"));
        escenario.pulsar("Aplicar");
        assertEquals("30", finalizar.edtPedidoActualDiasCredito.getText().toString());
        escenario.pulsar(R.id.btnPedidoActualGuardar);

        PedidoActual cerrado = escenario.pedidoDibujado();
        assertEquals("Completado", cerrado.btnPedidoActualFinalizar.getText().toString());
        // The closed order joins branch, note and payment into one text, with the term now the
        // applied 30 days.
        assertEquals("Direcciones de entrega: \nLa Esquina Norte Av. Libertador 200\n\nObservación: Entregar por la tarde\n\nForma de pago: Crédito 30 días",
                cerrado.txtPedidoActualObservaciones.getText().toString());

        escenario.sincronizarCuenta(Escenario.EMAIL);
        // Stays null if no uploaded row carries the number, so the assertions below then fail with
        // a NullPointerException rather than a plain assertion message.
        Map<String, String> subido = null;
        for (Map<String, String> fila : escenario.servidor().filas(Escenario.SUBDOMINIO, "_pedidos"))
            if (fila.get("idsession").equalsIgnoreCase(numero))
                subido = fila;
        assertEquals("Credito", subido.get("formapago"));
        assertEquals("30", subido.get("creditodias"));
        assertEquals("1", subido.get("idempresasucursal"));
        assertEquals("Entregar por la tarde", subido.get("observaciones"));
    }

    @Test
    public void sobreElLimiteDeCreditoSoloSePuedePagarDeContado() {
        // 300 bags of rice at 18.00 are 5,400.00, over what the client's 5,000.00 credit has left.
        escenario.servidor().setStock(Escenario.SUBDOMINIO, 4, 1, 400);
        escenario.cuentaSincronizada();
        escenario.tomarPedido(CLIENTE, "USD", "Alimentos");
        escenario.pulsar("Arroz blanco 1 kg");
        escenario.escribir("300");
        escenario.pulsar("Modificar");
        TextView aviso = escenario.dialogo().findViewById(android.R.id.message);
        // Only the start of the warning is checked, up to the 5,000.00 limit line; the message
        // itself is passed as the failure text.
        assertTrue(aviso.getText().toString(), aviso.getText().toString().startsWith("El pedido supera el límite de crédito del cliente.\nLímite: $ 5,000.00\n"));
        // Choosing Contado in the warning lets the same quantity go through on a second Modificar.
        escenario.pulsar("Contado");
        escenario.pulsar("Modificar");
        escenario.pedidoDibujado();
        assertEquals("Cantidad: 300", ((TextView) escenario.pantalla().findViewById(R.id.txtPedidoActualCantidad)).getText().toString());

        PedidoActualFinalizar finalizar = escenario.pulsar(R.id.btnPedidoActualFinalizar);
        RadioButton credito = finalizar.rdbPedidoActualCredito;
        assertTrue(finalizar.rdbPedidoActualContado.isChecked());
        // With the order over the limit, tapping credit brings a message and the selection stays
        // on cash.
        escenario.pulsar(R.id.rdbPedidoActualCredito);
        assertNotNull(escenario.vista("El pedido supera el límite de crédito disponible. Solo puede pagarse de contado."));
        assertFalse(credito.isChecked());
        assertTrue(finalizar.rdbPedidoActualContado.isChecked());
    }
}
