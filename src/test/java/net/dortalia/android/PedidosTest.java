/*
 * Robolectric tests that drive the orders hub through the shared Escenario rule, which seeds a
 * synced account and moves between screens by pressing views, menu items and texts. Each test
 * starts from cuentaSincronizada. One test checks the hub's tabs and menu, one takes an order and
 * reopens its basket from the list of baskets waiting to sync, and one requests a sold-out product
 * and finds it under "Solicitados". The tarjeta helper links the last two: it waits for an order
 * number to appear and climbs to the card that holds it, so the card's fields can be read and the
 * card clicked.
 */
package net.dortalia.android;

import static net.dortalia.android.PasosClientes.alrededor;
import static net.dortalia.android.PasosClientes.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The orders hub, its baskets waiting to sync and its requested sold-out products. */
@RunWith(RobolectricTestRunner.class)
public class PedidosTest {
    /**
     * The client name as the seed writes it; it is both picked from the client list and compared
     * with card text, so it must match the seed exactly.
     */
    private static final String CLIENTE = "Abastos La Esquina C.A.";

    /**
     * JUnit builds a new rule for each test, so each test sets up its own account with
     * cuentaSincronizada before navigating.
     */
    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void elCentroDePedidosMuestraLasPestanasDeLaCuentaYTomaPedidos() {
        escenario.cuentaSincronizada();
        // pulsar on a view id returns the screen that opens, typed by the variable it is assigned
        // to.
        Pedidos pedidos = escenario.pulsar(R.id.layoutPedidos);
        // The seed's seller collects, asks for sold-out products and sees the warehouse.
        List<String> pestanas = new ArrayList<>();
        TabLayout tabs = pedidos.findViewById(R.id.layoutTabPedidos);
        for (int i = 0; i < tabs.getTabCount(); i++)
            pestanas.add(String.valueOf(tabs.getTabAt(i).getText()));
        // Tab order matters as well as the labels, since tabs are also reached by position.
        assertEquals(List.of("Por cobrar", "Por sincronizar", "Solicitados", "En almacén"), pestanas);
        // The hub opens on the first tab, the collections one.
        assertEquals("Por cobrar", pestanas.get(tabs.getSelectedTabPosition()));
        assertNotNull(escenario.vista("USD 335.50"));

        Menu menu = shadowOf((Activity) pedidos).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menutomarpedido).isVisible());
        assertFalse(menu.findItem(R.id.menupedidos).isVisible());
        // The take-order button leads to the client list.
        assertTrue(escenario.pulsar(R.id.btnTomarPedido) instanceof Clientes);
        // The client list loads in the background.
        escenario.esperar(() -> escenario.vista(CLIENTE) != null);
    }

    @Test
    public void unaCestaPorSincronizarMuestraSuEstadoYSeAbre() {
        escenario.cuentaSincronizada();
        // The order screen's label reads "Pedido #N"; removing the prefix leaves N, the text the
        // hub's card shows and tarjeta searches for.
        String numero = escenario.tomarPedido(CLIENTE, "USD", "Bebidas").txtPedidoActualNumero.getText().toString().replace("Pedido #", "");
        shadowOf((Activity) escenario.pantalla()).clickMenuItem(R.id.menupedidos);
        escenario.seguir();

        View cesta = tarjeta(numero);
        assertEquals(CLIENTE, texto(cesta, R.id.txtPedidoCliente));
        assertEquals("Abierto", texto(cesta, R.id.txtPedidoStatus));
        assertEquals("Total del pedido USD 6.61", texto(cesta, R.id.txtPedidoMonto));
        // The share button exists on the card but is not shown for this basket.
        assertFalse(cesta.findViewById(R.id.btnShare).isShown());
        cesta.performClick();
        // seguir returns the screen just started, so the same number must round-trip from the card
        // to the opened order.
        PedidoActual pedido = escenario.seguir();
        assertEquals("Pedido #" + numero, pedido.txtPedidoActualNumero.getText().toString());
    }

    @Test
    public void unProductoAgotadoSolicitadoSeListaYAbreSuPedido() {
        escenario.cuentaSincronizada();
        escenario.catalogo(CLIENTE, "USD", "Alimentos");
        escenario.pulsar(R.id.btnCatalogoSiguiente);
        assertNotNull(escenario.vista("Agotado"));
        // Ticking the availability notice asks for a quantity; 4 is typed and requested, and the
        // order is then opened from the confirmation.
        escenario.pulsar(R.id.chkCatalogoProductoAvisarDisponibilidad);
        escenario.escribir("4");
        escenario.pulsar("Solicitar");
        escenario.pulsar("Ver pedido");
        String numero = escenario.pedidoDibujado().txtPedidoActualNumero.getText().toString().replace("Pedido #", "");
        assertNotNull(escenario.vista("Productos agotados solicitados"));
        shadowOf((Activity) escenario.pantalla()).clickMenuItem(R.id.menupedidos);
        escenario.seguir();
        escenario.pulsar("Solicitados");

        View solicitado = tarjeta(numero);
        assertEquals(CLIENTE, texto(solicitado, R.id.txtPedidoCliente));
        // The requested quantity is shown with two decimals, so 4 appears as "4.00".
        assertEquals("4.00", texto(solicitado, R.id.txtPedidoCantidad));
        solicitado.performClick();
        escenario.seguir();
        // The order screen draws its lines after it starts, so it is awaited before the product
        // and quantity are looked up.
        escenario.pedidoDibujado();
        assertNotNull(escenario.vista("Harina de maíz 1 kg"));
        assertNotNull(escenario.vista("Cantidad: 4"));
    }

    /** The card of the list in front that shows that order number. */
    private View tarjeta(String numero) {
        // The list fills in the background, so the number is awaited before alrededor climbs from
        // its view to the enclosing cardView.
        escenario.esperar(() -> escenario.vista(numero) != null);
        return alrededor(escenario.vista(numero), R.id.cardView);
    }
}
