/*
 * Covers the client wizard: a new client goes through the form, then contacts, then addresses, and
 * a client edited from its profile passes through the same screens. Local results are read with
 * consulta on the account database, and server results from escenario.servidor() after
 * sincronizarCuenta. Each test starts from cuentaSincronizada, so it depends on the seeded
 * clients. On the server the seeded rows sit in id order, so index 2 is client 103, and a new
 * upload lands at index 5 once the back office's row 105 is added.
 */
package net.dortalia.android;

import static net.dortalia.android.PasosClientes.clientes;
import static net.dortalia.android.PasosClientes.consulta;
import static net.dortalia.android.PasosClientes.mostrado;
import static net.dortalia.android.PasosClientes.perfil;
import static net.dortalia.android.PasosClientes.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** A new client through the wizard (form, contacts, addresses), and an edited one. */
@RunWith(RobolectricTestRunner.class)
public class FormularioClientesTest {
    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void elFormularioAvisaUnaVezElCampoQueFaltaYUnRifUsadoOfreceAlClienteQueLoTiene() {
        escenario.cuentaSincronizada();
        nuevoCliente();
        escribir(R.id.edtInputRIF, "J-40111222-3");
        escribir(R.id.edtInputRazon, "Bodega Nueva C.A.");
        escribir(R.id.edtInputDireccionFiscal, "Calle 5, Centro");
        // The dialog count is taken before saving, so the next assertion proves the missing field
        // produced exactly one new dialog.
        int dialogos = ShadowDialog.getShownDialogs().size();
        escenario.pulsar(R.id.btnClienteGuardar);
        assertEquals(dialogos + 1, ShadowDialog.getShownDialogs().size());
        // RIF, name and fiscal address are filled and only the phone is empty, so the phone error
        // is the one expected.
        assertNotNull(escenario.vista(texto(R.string.ErrorFormularioClienteTelefono)));
        escenario.pulsar(texto(R.string.Aceptar));
        // While the form is refused, no row for the new name may exist.
        assertEquals(0, consulta("select * from empresas where nombre='Bodega Nueva C.A.'").size());

        // Written with spaces instead of dashes, this RIF still matches seeded client 101.
        escribir(R.id.edtInputRIF, "J 30123456 7");
        // The RIF check runs when focus leaves the field, so the test moves focus to the name
        // field to trigger the offer dialog.
        escenario.pantalla().findViewById(R.id.edtInputRazon).requestFocus();
        AlertDialog oferta = escenario.dialogo();
        assertNotNull(escenario.vista(texto(R.string.ErrorClienteExisteMensaje)));
        // Accepting the offer opens a new FormularioClientes for the existing client, with
        // idempresa 101 in its intent and its name loaded.
        oferta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FormularioClientes existente = escenario.seguir();
        assertEquals(101, existente.getIntent().getLongExtra("idempresa", 0));
        assertEquals("Abastos La Esquina C.A.", ((TextView) existente.findViewById(R.id.edtInputRazon)).getText().toString());
    }

    @Test
    public void unClienteNuevoConSuContactoYSuDireccionSeSubeYTomaElIdDelServidor() {
        escenario.cuentaSincronizada();
        nuevoCliente();
        escribir(R.id.edtInputRIF, "J-40111222-3");
        escribir(R.id.edtInputRazon, "Bodega Nueva C.A.");
        // The server later stores this number as "02125551234//", so the upload appends two
        // separators after the typed phone.
        escribir(R.id.edtLayoutTelefono, "02125551234");
        escribir(R.id.edtInputDireccionFiscal, "Calle 5, Centro");
        ((Spinner) escenario.pantalla().findViewById(R.id.spinnerTipoCliente)).setSelection(3);
        escenario.esperar();
        escenario.pulsar(R.id.btnClienteGuardar);

        escenario.pulsar(R.id.btnAgregar);
        // Only a name and a role are given, and the server's contact row later carries first name
        // "Rosa", taken from "Rosa Mora".
        PasosClientes.llenarContacto(escenario, "Rosa Mora", null, null, null, "Dueña");
        // The contact list labels its entries as position, ".- " and name.
        mostrado(escenario, "1.- Rosa Mora");
        escenario.pulsar(R.id.btnSiguiente);

        // Adding an address opens Mapa, and the GPS reading that follows supplies the point later
        // uploaded as "10.45,-66.85".
        Mapa mapa = escenario.pulsar(R.id.btnAgregar);
        escenario.gps(10.45, -66.85);
        ((EditText) ((ViewGroup) mapa.findViewById(R.id.layoutPerfil)).getChildAt(0)).setText("Principal");
        ((EditText) ((ViewGroup) mapa.findViewById(R.id.layoutPerfil)).getChildAt(1)).setText("Calle 5, Centro");
        // Saving the address returns to FormClientesSucursal, whose list labels entries as number,
        // " - " and address name.
        FormClientesSucursal sucursales = escenario.pulsar(texto(R.string.Guardar));
        mostrado(escenario, "1 - Principal");
        escenario.pulsar(R.id.btnSiguiente);
        mostrado(escenario, "Bodega Nueva C.A.");
        // Before any upload the client already has local id 105, flagged esnuevo=1 and priced with
        // precio2.
        assertEquals(List.of(Map.of("idempresa", "105", "esnuevo", "1", "precio", "precio2")),
                consulta("select idempresa, esnuevo, precio from empresas where nombre='Bodega Nueva C.A.'"));

        // Meanwhile the back office registered another client, so the server gives the next id.
        escenario.servidor().agregar(Escenario.SUBDOMINIO, "empresas", Map.of("idempresa", "105", "idvendedor", "13", "nombre", "Otro cliente"));
        // Because the server already holds a 105, the client uploads as 106, and its contact, its
        // address and the local row all follow that id.
        escenario.sincronizarCuenta(Escenario.EMAIL);
        Map<String, String> empresa = escenario.servidor().filas(Escenario.SUBDOMINIO, "empresas").get(5);
        // The uploaded row gets idvendedor 12, while the back office's row used 13.
        assertEquals(List.of("106", "12", "J-40111222-3", "Bodega Nueva C.A.", "02125551234//", "precio2"), List.of(empresa.get("idempresa"),
                empresa.get("idvendedor"), empresa.get("rif"), empresa.get("nombre"), empresa.get("telefono"), empresa.get("precio")));
        // The new contact is the fourth server row in empresas_contactos and points at 106, not at
        // the local 105.
        assertEquals("106", escenario.servidor().filas(Escenario.SUBDOMINIO, "empresas_contactos").get(3).get("idempresa"));
        assertEquals("Rosa", escenario.servidor().filas(Escenario.SUBDOMINIO, "empresas_contactos").get(3).get("nombre"));
        Map<String, String> sucursal = escenario.servidor().filas(Escenario.SUBDOMINIO, "empresas_sucursales").get(2);
        assertEquals(List.of("106", "Principal", "10.45,-66.85"), List.of(sucursal.get("idempresa"), sucursal.get("nombre_sucursal"), sucursal.get("map_latlong")));
        // Locally the code is rebuilt from the new id: 106 gives C0106, just as 103 gives C0103 in
        // the edit test.
        assertEquals(List.of(Map.of("idempresa", "106", "codigoempresa", "C0106")),
                consulta("select idempresa, codigoempresa from empresas where nombre='Bodega Nueva C.A.'"));
    }

    @Test
    public void editarElClienteDesdeSuPerfilPasaPorContactosYDireccionesYSeSube() {
        escenario.cuentaSincronizada();
        // The profile's action button expands to show fabEdit, which opens the form filled with
        // the client's data, here RIF V-12345678-9.
        perfil(escenario, "Farmacia Salud");
        escenario.pulsar(R.id.fabAccion);
        escenario.pulsar(R.id.fabEdit);
        assertEquals("V-12345678-9", ((TextView) escenario.pantalla().findViewById(R.id.edtInputRIF)).getText().toString());
        // The server keeps nombre "Farmacia Salud" and puts this text in comercial, so this field
        // maps to the commercial name.
        escribir(R.id.edtLayoutName, "Farmacia Salud Plus");
        escenario.pulsar(R.id.btnClienteGuardar);
        // Two Siguiente presses pass the contact and address steps without changes and end on the
        // profile.
        escenario.pulsar(R.id.btnSiguiente);
        escenario.pulsar(R.id.btnSiguiente);
        mostrado(escenario, "Farmacia Salud Plus");

        escenario.sincronizarCuenta(Escenario.EMAIL);
        Map<String, String> empresa = escenario.servidor().filas(Escenario.SUBDOMINIO, "empresas").get(2);
        // Editing keeps id 103 and code C0103; only comercial changes.
        assertEquals(List.of("103", "Farmacia Salud", "Farmacia Salud Plus", "C0103"),
                List.of(empresa.get("idempresa"), empresa.get("nombre"), empresa.get("comercial"), empresa.get("codigoempresa")));
        // After the sync no row remains flagged as new.
        assertTrue(consulta("select * from empresas where esnuevo=1").isEmpty());
    }

    /** From MenuPrincipal: the client list, its Nuevo tab. */
    private void nuevoCliente() {
        clientes(escenario, R.id.layoutClientes);
        escenario.pulsar(texto(R.string.Nuevo));
        // The method returns only after the AddCliente text appears, so callers can look up the
        // form's fields.
        escenario.esperar(() -> escenario.vista(texto(R.string.AddCliente)) != null);
    }

    private void escribir(int id, String texto) {
        EditText campo = escenario.pantalla().findViewById(id);
        // Focus comes first so that leaving the field later runs its focus-change checks, such as
        // the RIF lookup, as it would for a user.
        campo.requestFocus();
        campo.setText(texto);
    }
}
