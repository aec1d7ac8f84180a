/*
 * Checks what a GPS reading produces: the service's location broadcast, the service being stopped,
 * and its receiver going away. It also checks that modifying a sent order removes the point stored
 * for its session. The first test reads the application's recorded broadcasts, and the second
 * places a USD order and matches the stored point by its order number.
 */
package net.dortalia.android;

import static net.dortalia.android.PasosClientes.consulta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import net.dortalia.android.services.GpsServices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The location service (GpsServices) and its receiver (GpsReceiver), and the points they store. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void elServicioDaUnaUbicacionYElMenuLaRecibeYLoDetiene() {
        Application app = RuntimeEnvironment.getApplication();
        escenario.cuentaSincronizada();
        // One reading at these coordinates is all the first test supplies.
        escenario.gps(10.4881, -66.8792);

        List<Intent> enviados = shadowOf(app).getBroadcastIntents();
        // Other broadcasts can be recorded before it, so only the last one sent is taken as the
        // location notice.
        Intent aviso = enviados.get(enviados.size() - 1);
        assertEquals(GpsServices.GPS_LOCATION, aviso.getAction());
        Location fijo = aviso.getParcelableExtra("location");
        // Doubles and the float are compared as boxed values in a list, so the accuracy must be
        // 5f, not 5.
        assertEquals(List.of(10.4881, -66.8792, 5f), List.of(fijo.getLatitude(), fijo.getLongitude(), aviso.getFloatExtra("accuracy", 0)));
        // complete true marks this broadcast as a finished reading.
        assertTrue(aviso.getBooleanExtra("complete", false));
        // After delivering the location the service was stopped and no receiver for GPS_LOCATION
        // remains registered.
        Intent parada = shadowOf(app).getNextStoppedService();
        assertEquals(GpsServices.class.getName(), parada.getComponent().getClassName());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(GpsServices.GPS_LOCATION)));
    }

    @Test
    public void modificarUnPedidoEnviadoBorraLaUbicacionDeSuSesion() {
        escenario.cuentaSincronizada();
        // From the actions menu the test picks a client, orders in USD from Bebidas, adds a
        // product, then finishes and saves the order.
        escenario.pulsar(R.id.layoutAcciones);
        escenario.pulsar("Abastos La Esquina C.A.");
        escenario.pulsar("Tomar pedido (USD)");
        escenario.pulsar("Bebidas");
        escenario.pulsar(R.id.btnCatalogoProductoAgregar);
        escenario.pulsar("Ver pedido");
        escenario.pulsar(R.id.btnPedidoActualFinalizar);
        escenario.pulsar(R.id.btnPedidoActualGuardar);
        escenario.gps(10.4881, -66.8792);
        // The order number shown on screen, without its "Pedido #" prefix, is the session id that
        // the point's observaciones contain, matched with LIKE.
        String idsession = ((TextView) escenario.pantalla().findViewById(R.id.txtPedidoActualNumero)).getText().toString().replace("Pedido #", "");
        assertEquals(1, consulta("select * from locations where location='10.4881,-66.8792' and observaciones like ?", "%" + idsession + "%").size());

        // Choosing Seguir to modify the sent order deletes that session's point, leaving locations
        // empty.
        escenario.pulsar(R.id.btnPedidoActualSeguir);
        assertTrue(consulta("select * from locations").isEmpty());
    }
}
