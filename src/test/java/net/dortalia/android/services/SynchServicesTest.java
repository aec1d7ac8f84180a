/*
 * Two tests drive the app through the Escenario rule, then read views by id through texto: one
 * syncs an account added with a different password and checks the error on its card, the other
 * saves an order, syncs, and checks its row in the in-warehouse list.
 */
package net.dortalia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import net.dortalia.android.Escenario;
import net.dortalia.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sync's exchanges with the account server stand-in, through the app as it joins them. */
@RunWith(RobolectricTestRunner.class)
public class SynchServicesTest {
    /**
     * A JUnit rule on an instance field, so each test method gets a fresh scenario and the two
     * tests share no state.
     */
    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void unaClaveErradaMuestraEnLaTarjetaElErrorDelServidor() {
        escenario.abrir();
        escenario.agregarCuenta(Escenario.EMAIL, "otra-clave", Escenario.SUBDOMINIO, true);
        escenario.sincronizar();

        View tarjeta = escenario.tarjeta(Escenario.EMAIL);
        assertTrue(tarjeta.findViewById(R.id.txtCuentaMensaje).isShown());
        assertEquals("Usuario o clave incorrectos", texto(tarjeta, R.id.txtCuentaMensaje).trim());
        assertEquals(Escenario.SUBDOMINIO, texto(tarjeta, R.id.txtCuentaEmpresa));
    }

    @Test
    public void unPedidoFinalizadoSeSubeEnLaSiguienteSincronizacionYElServidorLoLista() {
        escenario.cuentaSincronizada();
        escenario.tomarPedido("Abastos La Esquina C.A.", "USD", "Bebidas");
        escenario.pulsar(R.id.btnPedidoActualFinalizar);
        escenario.pulsar(R.id.btnPedidoActualGuardar);
        // Strips the "Pedido #" prefix to get the order number (e.g. "Pedido #12" gives "12"),
        // which later locates the order's row after the sync.
        String numero = texto(escenario.pantalla().getWindow().getDecorView(), R.id.txtPedidoActualNumero).replace("Pedido #", "");

        escenario.sincronizarCuenta(Escenario.EMAIL);
        escenario.pulsar(R.id.layoutPedidos);
        escenario.pulsar("En almacén");
        // Waits because the row may not exist yet right after the tap.
        escenario.esperar(() -> escenario.vista(numero) != null);

        View pedido = escenario.vista(numero);
        // Climbs to the enclosing card so the lookups below read this order's fields and not
        // another row's.
        while (pedido.getId() != R.id.cardView)
            pedido = (View) pedido.getParent();
        assertEquals("Abastos La Esquina C.A.", texto(pedido, R.id.txtEnAlmacenNombreCliente));
        assertTrue(texto(pedido, R.id.txtEnAlmacenEstatus).startsWith("Pendiente"));
        assertEquals("6.61 USD", texto(pedido, R.id.txtEnAlmacenMonto));
    }

    /**
     * An id that is not found throws NullPointerException, and an id naming a view that is not a
     * TextView throws ClassCastException.
     */
    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
