/*
 * Tests Mapa, where a client's branch is placed on a map, saved, reopened for editing and
 * uploaded. Geocoder lookups go through GeocoderDelDispositivo, which answers only for points a
 * test put in its static map. That map is cleared after each test because it outlives the test
 * instance. The main test walks the whole path: open the client's profile, press add branch, feed
 * a GPS fix, move the marker by long-press and by drag, save, check the stored row, edit it and
 * sync to check the server's copy.
 */
package net.dortalia.android;

import static net.dortalia.android.PasosClientes.alrededor;
import static net.dortalia.android.PasosClientes.consulta;
import static net.dortalia.android.PasosClientes.elegido;
import static net.dortalia.android.PasosClientes.externo;
import static net.dortalia.android.PasosClientes.mostrado;
import static net.dortalia.android.PasosClientes.perfil;
import static net.dortalia.android.PasosClientes.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A client's delivery addresses placed on the map (Mapa). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapaTest.GeocoderDelDispositivo.class)
public class MapaTest {
    @Rule
    public final Escenario escenario = new Escenario();

    /**
     * The seed client whose profile opens the map and to which Omitir returns.
     */
    private static final String ESQUINA = "Abastos La Esquina C.A.";

    /**
     * The address table is static, so it is emptied after every test.
     */
    @After
    public void olvidarDirecciones() {
        GeocoderDelDispositivo.direcciones.clear();
    }

    @Test
    public void unaDireccionNuevaSeUbicaEnElMapaSeGuardaSeAbreSeEditaYSeSube() {
        // The two points that resolve to an address; any other point finds none.
        GeocoderDelDispositivo.direcciones.put(new LatLng(10.49, -66.87), "Av. Principal 10");
        GeocoderDelDispositivo.direcciones.put(new LatLng(10.5, -66.9), "Calle Real 5");
        escenario.cuentaSincronizada();
        perfil(escenario, ESQUINA);
        // pulsar returns the activity the pressed button opened.
        Mapa mapa = escenario.pulsar(texto(R.string.AgregarSucursal));
        GoogleMap mapaGoogle = mapaDe(mapa);

        // The GPS fix places one marker with a 5 m circle, zooms to 18 and fills the address field
        // as street, locality and country.
        escenario.gps(10.49, -66.87);
        assertEquals(new LatLng(10.49, -66.87), unicoMarcador(mapaGoogle).getPosition());
        assertEquals(5.0, mapaGoogle.getCirculos().get(0).getRadius(), 1e-9);
        assertEquals(18f, mapaGoogle.getCameraPosition().zoom, 1e-6);
        assertEquals("Av. Principal 10, Caracas, Venezuela", campo(mapa, 1).getText().toString());

        // A long-press moves the single marker and refills the address from the new point.
        mapaGoogle.getOnMapLongClickListener().onMapLongClick(new LatLng(10.5, -66.9));
        assertEquals(new LatLng(10.5, -66.9), unicoMarcador(mapaGoogle).getPosition());
        assertEquals("Calle Real 5, Caracas, Venezuela", campo(mapa, 1).getText().toString());
        Marker marcador = unicoMarcador(mapaGoogle);
        // The drag ends on a point with no address, so the field keeps the long-press address, as
        // the saved row shows below.
        mapaGoogle.getOnMarkerDragListener().onMarkerDragStart(marcador);
        marcador.setPosition(new LatLng(10.51, -66.91));
        mapaGoogle.getOnMarkerDragListener().onMarkerDragEnd(marcador);
        assertEquals(new LatLng(10.51, -66.91), unicoMarcador(mapaGoogle).getPosition());

        // The second button in the layout toggles between hybrid and normal map types.
        View satelite = ((ViewGroup) mapa.findViewById(R.id.layoutBotones)).getChildAt(1);
        satelite.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapaGoogle.getMapType());
        satelite.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapaGoogle.getMapType());

        campo(mapa, 0).setText("Depósito");
        campo(mapa, 2).setText("Luis Mora");
        escenario.pulsar(texto(R.string.Guardar));
        // The row stores the address, the position as "lat,long" joined by a comma, and the zoom
        // as "18".
        assertEquals(List.of(Map.of("direccion", "Calle Real 5, Caracas, Venezuela", "map_latlong", "10.51,-66.91", "map_zoom", "18")),
                consulta("select direccion, map_latlong, map_zoom from empresas_sucursales where nombre_sucursal='Depósito' and idempresa=101"));

        // The client already has one branch, so the new card is numbered 2.
        View tarjeta = alrededor(mostrado(escenario, "2 - Depósito"), R.id.cardViewSucursal);
        tarjeta.findViewById(R.id.txtSucursalUbicacion).performClick();
        // The location link starts navigation to the saved coordinates.
        assertEquals("google.navigation:q=10.51,-66.91", elegido(externo()).getDataString());
        tarjeta.findViewById(R.id.imgBtnSucursalEdit).performClick();
        // Editing reopens Mapa with the marker at the saved position.
        mapa = escenario.seguir();
        mapaGoogle = mapaDe(mapa);
        assertEquals(new LatLng(10.51, -66.91), unicoMarcador(mapaGoogle).getPosition());
        campo(mapa, 0).setText("Depósito Norte");
        escenario.pulsar(texto(R.string.Guardar));
        mostrado(escenario, "2 - Depósito Norte");

        escenario.sincronizarCuenta(Escenario.EMAIL);
        // get(2) is the third server row, the one uploaded for the new branch.
        Map<String, String> subida = escenario.servidor().filas(Escenario.SUBDOMINIO, "empresas_sucursales").get(2);
        assertEquals(List.of("3", "101", "Depósito Norte", "10.51,-66.91", "Luis Mora"), List.of(subida.get("idempresasucursal"),
                subida.get("idempresa"), subida.get("nombre_sucursal"), subida.get("map_latlong"), subida.get("contacto")));
        // After the upload the local row's accion is 0.
        assertEquals(1, consulta("select * from empresas_sucursales where idempresasucursal=3 and accion=0").size());
    }

    @Test
    public void omitirVuelveAlPerfilSinGuardarNada() {
        escenario.cuentaSincronizada();
        perfil(escenario, ESQUINA);
        Mapa mapa = escenario.pulsar(texto(R.string.AgregarSucursal));
        escenario.gps(10.49, -66.87);
        // The typed address is never stored, because Omitir leaves without saving.
        campo(mapa, 1).setText("Calle 1");

        escenario.pulsar(texto(R.string.Omitir));
        assertEquals(ClientesPerfil.class, escenario.pantalla().getClass());
        mostrado(escenario, ESQUINA);
        // No card numbered 2 appears, and the client keeps its single branch.
        assertNull(escenario.vista("2 - "+ texto(R.string.SinNombre)));
        assertEquals(1, consulta("select * from empresas_sucursales where idempresa=101").size());
    }

    /** The map the screen's map fragment handed it. */
    private GoogleMap mapaDe(Mapa mapa) {
        // getMapAsync delivers the map through a callback; the array holds it, and esperar lets
        // the callback run first.
        GoogleMap[] mapaGoogle = new GoogleMap[1];
        ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.fragmentMapa)).getMapAsync(m -> mapaGoogle[0] = m);
        escenario.esperar();
        return mapaGoogle[0];
    }

    private static Marker unicoMarcador(GoogleMap mapa) {
        // Every move replaces the marker and circle instead of adding more, so exactly one of each
        // must be on the map.
        assertEquals(1, mapa.getMarcadores().size());
        assertEquals(1, mapa.getCirculos().size());
        return mapa.getMarcadores().get(0);
    }

    /** The form's fields in order: 0 name, 1 address, 2 contact, 3 notes. */
    private static EditText campo(Mapa mapa, int i) {
        // Index i picks the field by its place in the layout.
        return (EditText) ((ViewGroup) mapa.findViewById(R.id.layoutPerfil)).getChildAt(i);
    }

    /**
     * The device's geocoder (its location provider's reverse lookup): the address of the points a
     * test names, in Caracas; none elsewhere.
     */
    @Implements(Geocoder.class)
    public static class GeocoderDelDispositivo {
        /**
         * Keyed by LatLng equality, so a lookup matches only the exact coordinates a test put.
         */
        static final Map<LatLng, String> direcciones = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocation(double latitud, double longitud, int maximo) {
            // The requested maximum is ignored; a point not in the table yields an empty list.
            String calle = direcciones.get(new LatLng(latitud, longitud));
            if (calle == null)
                return List.of();
            Address direccion = new Address(Locale.getDefault());
            // The address line, locality and country make up the text Mapa writes into its address
            // field.
            direccion.setAddressLine(0, calle);
            direccion.setLocality("Caracas");
            direccion.setCountryName("Venezuela");
            return List.of(direccion);
        }
    }
}
