/*
 * Builds orders through Escenario against a synced test account and checks the figures the order
 * screen draws: line price, tier and volume discounts, a one-part or multi-part global discount,
 * IVA, and totals in VES and USD. Other tests follow the order back to the catalogue through
 * Seguir comprando and into the Pedidos screen after deletion. They also cover reopening and
 * re-saving a completed order, reading the row the sync uploads, and sharing that order as text.
 * The private helpers read a view's text from the screen in front and build the saved one-box
 * order that two tests start from.
 */
package net.dortalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The current order, from the seller's catalogue or from products that arrived. */
@RunWith(RobolectricTestRunner.class)
public class PedidoActualTest {
    private static final String CLIENTE = "Abastos La Esquina C.A.";

    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void unaLineaSeRevisaSeModificaCambiaDeListaYSeQuita() {
        escenario.cuentaSincronizada();
        escenario.tomarPedido(CLIENTE, "VES", "Bebidas");
        // One box of water at 6.00 USD, 36.5 VES each: 219.00, 5% global discount, 16% IVA.
        assertEquals("PRECIO1 - DETAL", texto(R.id.txtPedidoActualTipoPrecio));
        // Worked: 6.00 × 36.5 = 219.00 VES, and the price with 16% IVA is 219.00 × 1.16 = 254.04.
        assertEquals("VES 254.04\nIVA incluido", texto(R.id.txtPedidoActualPrecio));
        // 5% of 219.00 is 10.95.
        assertEquals("Descuento global 5%: VES 10.95", texto(R.id.txtPedidoActualDescuentoGlobal));
        // IVA is taken after the global discount: (219.00 − 10.95) × 0.16 = 33.288, shown as
        // 33.29.
        assertEquals("IVA: VES 33.29", texto(R.id.txtPedidoActualIVA));
        // 208.05 + 33.29 = 241.34, and 241.34 / 36.5 = 6.61 for the USD line below.
        assertEquals("Total: VES 241.34", texto(R.id.txtPedidoActualTotal));
        assertEquals("USD 6.61", texto(R.id.txtPedidoActualTotalBase));
        // The packaging summary counts the single box as 1.0 CAJA.
        assertTrue(resumen().contains("1.0 CAJA"));

        escenario.pulsar("Agua mineral 600 ml");
        escenario.escribir("10");
        escenario.pulsar("Modificar");
        escenario.pedidoDibujado();
        // From 10 boxes: 5% of the price list's tier plus 3% of the drinks' volume discount.
        assertEquals("Cantidad: 10", texto(R.id.txtPedidoActualCantidad));
        assertEquals("Descuento aplicado: 8%", texto(R.id.txtPedidoActualDescuentoAplicado));
        assertTrue(resumen().contains("Descuento por volumen aplicado"));
        // 8% of ten boxes at 219.00 (2,190.00) is 175.20; 2,014.80 less the 5% global discount is
        // 1,914.06, and adding 16% IVA (306.25) gives 2,220.31.
        assertEquals("Descuento: VES 175.20", texto(R.id.txtPedidoActualDescuento));
        assertEquals("Total: VES 2,220.31", texto(R.id.txtPedidoActualTotal));

        // The list is chosen by its label rather than a fixed position; selecting it redraws the
        // order with that list's prices.
        Spinner listas = escenario.pantalla().findViewById(R.id.spinnerTipoPrecio);
        for (int i = 0; i < listas.getCount(); i++)
            if (listas.getItemAtPosition(i).equals("PRECIO2 - MAYOR"))
                listas.setSelection(i);
        escenario.pedidoDibujado();
        // The wholesale list has no tiers for water: only the volume discount stays.
        assertEquals("PRECIO2 - MAYOR", texto(R.id.txtPedidoActualTipoPrecio));
        assertEquals("Descuento aplicado: 3%", texto(R.id.txtPedidoActualDescuentoAplicado));
        // 1,971.00 is ten boxes at 197.10 VES each.
        assertEquals("Subtotal: VES 1,971.00", texto(R.id.txtPedidoActualSubTotal));

        // Deleting the only line empties the order, so the empty message appears and the totals
        // are hidden.
        escenario.pulsar(R.id.imgPedidoActualEliminar);
        escenario.pulsar("Sí");
        escenario.pedidoDibujado();
        assertNotNull(escenario.vista("No hay productos en el pedido."));
        assertFalse(escenario.pantalla().findViewById(R.id.txtPedidoActualTotal).isShown());
    }

    @Test
    public void losProductosQueLlegaronCreanUnPedidoHastaLaExistencia() {
        escenario.cuentaSincronizada();
        escenario.pulsar("Clientes interesados");
        // Crear pedido on the interested client's entry, followed by the currency, opens an order
        // that already holds the arrived product.
        escenario.pulsar("Crear pedido");
        escenario.pulsar("USD");
        escenario.pedidoDibujado();
        // The client asked for 5 boxes of juice; 3 are in stock.
        assertEquals(CLIENTE, texto(R.id.txtPedidoActualEmpresaNombre));
        assertEquals("Jugo de naranja 1 L", texto(R.id.txtPedidoActualProducto));
        assertEquals("Cantidad: 3", texto(R.id.txtPedidoActualCantidad));
        assertEquals("Total: USD 46.17", texto(R.id.txtPedidoActualTotal));
    }

    @Test
    public void seguirComprandoVuelveAlCatalogoDelMismoPedido() {
        escenario.cuentaSincronizada();
        String numero = escenario.tomarPedido(CLIENTE, "USD", "Bebidas").txtPedidoActualNumero.getText().toString();
        // Seguir comprando goes back to the categories, where the running total of the same order,
        // USD 6.61, is still shown.
        escenario.pulsar(R.id.btnPedidoActualSeguir);
        assertTrue(escenario.pantalla() instanceof Categorias);
        assertNotNull(escenario.vista("USD 6.61"));

        escenario.pulsar("Alimentos");
        // A product added from another category joins the open order, so both lines appear under
        // the unchanged number.
        escenario.pulsar(R.id.btnCatalogoProductoAgregar);
        escenario.pulsar("Ver pedido");
        escenario.pedidoDibujado();
        assertEquals(numero, texto(R.id.txtPedidoActualNumero));
        assertNotNull(escenario.vista("Agua mineral 600 ml"));
        assertNotNull(escenario.vista("Arroz blanco 1 kg"));
    }

    @Test
    public void eliminarElPedidoLoQuitaDeLosPorSincronizar() {
        escenario.cuentaSincronizada();
        escenario.tomarPedido(CLIENTE, "USD", "Bebidas");
        escenario.pulsar(R.id.btnPedidoActualEliminar);
        assertNotNull(escenario.vista("¿Desea eliminar este pedido?"));
        escenario.pulsar("Sí");

        assertTrue(escenario.pantalla() instanceof Pedidos);
        // After deletion the Pedidos screen has no rows; it shows the Por sincronizar label and no
        // order marked Abierto.
        escenario.esperar(() -> escenario.vista("No hay datos para mostrar.") != null);
        assertNotNull(escenario.vista("Por sincronizar"));
        assertEquals(null, escenario.vista("Abierto"));
    }

    @Test
    public void unDescuentoGlobalDeVariasPartesLasAplicaUnaTrasOtra() {
        // The company value is changed on the server before cuentaSincronizada, so the synced
        // account carries the three-part discount.
        escenario.servidor().setValor(Escenario.SUBDOMINIO, "empresas", "idempresa", "101", "descuento_global", "10+10+10");
        escenario.cuentaSincronizada();
        escenario.tomarPedido(CLIENTE, "USD", "Bebidas");
        // 10%, then 10% of the rest and 10% of what is left: 27.1% of 6.00.
        assertEquals("Descuento global 10+10+10%: USD 1.63", texto(R.id.txtPedidoActualDescuentoGlobal));
    }

    @Test
    public void unPedidoGuardadoSeReabreParaModificarloYSeCierraDeNuevoConElDescuentoGlobal() {
        // pedidoGuardado leaves the completed order in front, which labels its button Completado
        // and hides the order's delete button.
        String numero = pedidoGuardado().txtPedidoActualNumero.getText().toString().replace("Pedido #", "");
        assertEquals("Completado", texto(R.id.btnPedidoActualFinalizar));
        assertFalse(escenario.pantalla().findViewById(R.id.btnPedidoActualEliminar).isShown());

        // Modificar reopens the order: the buttons return to Finalizar pedido and Seguir
        // comprando, and both delete controls show again.
        escenario.pulsar("Modificar");
        escenario.pedidoDibujado();
        assertEquals("Finalizar pedido", texto(R.id.btnPedidoActualFinalizar));
        assertEquals("Seguir comprando", texto(R.id.btnPedidoActualSeguir));
        assertTrue(escenario.pantalla().findViewById(R.id.btnPedidoActualEliminar).isShown());
        assertTrue(escenario.pantalla().findViewById(R.id.imgPedidoActualEliminar).isShown());
        // 5% of 6.00 is 0.30, and (6.00 − 0.30) × 1.16 = 6.612, shown as 6.61.
        assertEquals("Descuento global 5%: USD 0.30", texto(R.id.txtPedidoActualDescuentoGlobal));
        assertEquals("Total: USD 6.61", texto(R.id.txtPedidoActualTotal));

        escenario.pulsar(R.id.btnPedidoActualFinalizar);
        escenario.pulsar(R.id.btnPedidoActualGuardar);
        escenario.pedidoDibujado();
        escenario.sincronizarCuenta(Escenario.EMAIL);
        // Returns at the first row whose idsession matches, with descuentounico holding the 5%
        // global discount; falling out of the loop means no such row was uploaded.
        for (Map<String, String> fila : escenario.servidor().filas(Escenario.SUBDOMINIO, "_pedidos"))
            if (fila.get("idsession").equalsIgnoreCase(numero)) {
                assertEquals(6.61, Double.parseDouble(fila.get("total")), 0.005);
                assertEquals(5, Double.parseDouble(fila.get("descuentounico")), 0);
                return;
            }
        throw new AssertionError("the order was not uploaded");
    }

    @Test
    public void unPedidoGuardadoSeComparteComoTexto() {
        PedidoActual pedido = pedidoGuardado();
        String numero = pedido.txtPedidoActualNumero.getText().toString().replace("Pedido #", "");
        pedido.findViewById(R.id.btnShare).performClick();

        Intent selector = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        String texto = envio.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(texto, texto.startsWith("Pedido: " + numero + "\nCliente: " + CLIENTE + "\n"));
        // The shared line shows 6.00 with IVA (6.96) before the global discount, while the closing
        // total is the discounted 6.61.
        assertTrue(texto, texto.contains("\n1 x Agua mineral 600 ml = USD 6.96\n"));
        assertTrue(texto, texto.endsWith("\nTotal: USD 6.61"));
    }

    /** An order of one box of water, finished and saved with the form's defaults. */
    private PedidoActual pedidoGuardado() {
        escenario.cuentaSincronizada();
        escenario.tomarPedido(CLIENTE, "USD", "Bebidas");
        escenario.pulsar(R.id.btnPedidoActualFinalizar);
        escenario.pulsar(R.id.btnPedidoActualGuardar);
        return escenario.pedidoDibujado();
    }

    /** The text of the first view with that id on the screen in front. */
    private String texto(int id) {
        // Casts to TextView, so the id must name a TextView or a subclass of it, such as the
        // buttons read this way.
        return ((TextView) escenario.pantalla().findViewById(id)).getText().toString();
    }

    /** The order's packaging summary, under its lines. */
    private String resumen() {
        // Casts the screen in front to PedidoActual, so it only works while the order screen is in
        // front.
        return ((PedidoActual) escenario.pantalla()).txtPedidoActualCantidadPedido.getText().toString();
    }
}
