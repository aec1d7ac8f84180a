/*
 * The first test adds and syncs an account, fills each local table that the seller's screens write
 * with one row, and presses the card's sync button. It then checks each upload in the server's
 * tables with enServidor, and checks what the download leaves locally. The second test holds the
 * f=catalogo request, runs the sync with a callback that records every notification text, and taps
 * the stop action once the image check shows. After releasing the request and waiting for the sync
 * threads, it checks that no photo was stored and that only the completion notification remains.
 */
package net.dortalia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import net.dortalia.android.Escenario;
import net.dortalia.android.R;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What one sync sends and brings, and its notifications with their stop action. */
@RunWith(RobolectricTestRunner.class)
public class SincronizacionTest {
    /**
     * Every inserted row uses this date. SESION ties the basket lines to their order header.
     */
    private static final String FECHA = "2025-06-02 10:00:00";
    private static final String SESION = "12M-20250602100000APPAAA";

    @Rule
    public final Escenario escenario = new Escenario();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unaSincronizacionSubeCadaTipoDeDatoDelVendedorYDescargaLaCuenta() throws Exception {
        escenario.abrir();
        escenario.agregarCuenta(Escenario.EMAIL, Escenario.PASS, Escenario.SUBDOMINIO, false);
        escenario.sincronizar();
        // The first account is the one just added.
        Cuentas cuenta = BaseDatos.getCuentas(app, new Funciones(app)).get(0);
        SQLiteDatabase db = BaseDatos.GetOpenConexion(app, cuenta).getWritableDatabase();
        // What the seller's screens leave for the next sync, one of each kind.
        db.execSQL("insert into empresas (idempresa, idvendedor, codigoempresa, rif, nombre, comercial, telefono, direccion, contacto, precio, map_latlong, map_zoom, direcciondespacho, email, esnuevo, contribuyente, bloqueo, idzona, ultimavisita, idsegmento, diascredito, montocredito, descuento_global, dias_semana, frecuencia) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{900, 12, "", "J-40000000-1", "Cliente Nuevo App", "Nuevo", "02121111111", "Calle 1", "Eva", "precio1", "10.5,-66.9",
                        16, "Calle 1", "eva@nuevo.example", 1, 1, 1, 1, "", 1, 0, 0, "", "1", 1});
        db.execSQL("insert into empresas_saldos (idempresa, fecha, saldo_abono, moneda, observaciones, nuevo) values (?,?,?,?,?,?)",
                new Object[]{101, FECHA, 10, "USD", "Abono app", 1});
        db.execSQL("insert into empresas_contactos (idempresa, nombre, apellido, telefono, email1, cargo, sexo, accion) values (?,?,?,?,?,?,?,?)",
                new Object[]{101, "Contacto", "App", "02120000000", "c@app.example", "Compras", 1, "1"});
        // A row in a _del table asks for a deletion: contact 2 must be gone from the server.
        db.execSQL("insert into empresas_contactos_del (idcontacto, idempresa) values (?,?)", new Object[]{2, 101});
        db.execSQL("insert into empresas_sucursales (idempresa, direccion, contacto, map_latlong, map_zoom, nombre_sucursal, accion) values (?,?,?,?,?,?,?)",
                new Object[]{101, "Calle App 1", "Luis", "10.5,-66.9", "16", "Sucursal App", "1"});
        // Likewise, branch 1 must be removed from the server.
        db.execSQL("insert into empresas_sucursales_del (idempresasucursal, idempresa) values (?,?)", new Object[]{1, 101});
        // Two units of product 4 at 18 each make the order's 36.
        db.execSQL("insert into cestas (idsession, idempresa, idusuario, idproducto, cantidad, fecha, precio, moneda, tipocambio, idalmacen, idempaque, tipoprecio) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{SESION, 101, 12, 4, 2, FECHA, 18, "USD", 1, 1, 2, "precio1"});
        db.execSQL("insert into pedidosenviados (idsession, fecha, observaciones, formapago, diascredito, tipoenvio, idempresa, idusuario, total, moneda, tipocambio, idalmacen) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{SESION, FECHA, "", "Contado", 0, "vendedor", 101, 12, 36, "USD", 1, 1});
        // eliminado=1 on product 3 must remove that row from the server.
        db.execSQL("update llegaronproductos set eliminado=? where idproducto=?", new Object[]{1, 3});
        db.execSQL("insert into productos_agotados_solicitados (idproducto, idempresa, idusuario, cantidad, idsession, fecha, moneda, tipocambio, idalmacen, idempaque) values (?,?,?,?,?,?,?,?,?,?)",
                new Object[]{5, 101, 12, 3, "12M-20250602100000AGOTAD", FECHA, "USD", 1, 1, 2});
        // A new credit note for −5, marked nuevanota=1.
        db.execSQL("insert into pedidosxcobrar (idpedidofacturado, idempresa, documento, numero, fecha, monto, abono, formapago, diascredito, moneda, tipocambio, nuevanota, usado, idsession) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{5001, 101, "NC", "NC-APP-1", FECHA, -5, 0, "Contado", 0, "USD", 1, 1, 1, "12W-SRV0001"});
        db.execSQL("insert into pedidosabonados (idpedidofacturado, idempresa, idusuario, documento, transaccion, fecha, monto, idtransaccion, moneda, tipocambio, moneda_pago, tipocambio_pago) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{5002, 101, 12, "FAC", "Efectivo", FECHA, 20, "T-APP-1", "USD", 1, "USD", 1});
        db.execSQL("insert into controlvisitas (idempresa, idusuario, motivo, observacion, fecha) values (?,?,?,?,?)",
                new Object[]{101, 12, "Cobranza", "Visita App", FECHA});
        db.execSQL("insert into locations (idusuario, idempresa, fecha, observaciones, location) values (?,?,?,?,?)",
                new Object[]{12, 101, FECHA, "Visita App", "10.5,-66.9"});

        escenario.esperar();
        // Finds the account's card by its email and presses its sync button.
        escenario.tarjeta(Escenario.EMAIL).findViewById(R.id.btnCuentaSincronizar).performClick();
        escenario.sincronizar();

        assertTrue(enServidor("empresas", "nombre", "Cliente Nuevo App"));
        assertTrue(enServidor("empresas_saldos", "observaciones", "Abono app"));
        assertTrue(enServidor("empresas_contactos", "nombre", "Contacto"));
        assertFalse(enServidor("empresas_contactos", "idcontacto", "2"));
        assertTrue(enServidor("empresas_sucursales", "nombre_sucursal", "Sucursal App"));
        assertFalse(enServidor("empresas_sucursales", "idempresasucursal", "1"));
        assertTrue(enServidor("_pedidos_lineas", "idsession", SESION));
        assertTrue(enServidor("_pedidos", "idsession", SESION));
        assertFalse(enServidor("llegaronproductos", "idproducto", "3"));
        assertTrue(enServidor("_solicitados", "idsession", "12M-20250602100000AGOTAD"));
        assertTrue(enServidor("pedidosxcobrar", "numero", "NC-APP-1"));
        assertTrue(enServidor("_cobros", "idtransaccion", "T-APP-1"));
        assertTrue(enServidor("_visitas", "observacion", "Visita App"));
        assertTrue(enServidor("_locations", "location", "10.5,-66.9"));
        // The download brings the account back as the server has it.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "empresas", "esnuevo=1", null));
        assertEquals("Cliente Nuevo App", DatabaseUtils.stringForQuery(db, "select nombre from empresas where idempresa>?", new String[]{"104"}));
        // Baskets and payments are emptied once they are uploaded.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "cestas") + DatabaseUtils.queryNumEntries(db, "pedidosabonados"));
    }

    @Test
    public void lasNotificacionesMuestranElProgresoYSuAccionDetenerParaLasImagenes() {
        NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        escenario.abrir();
        // The f=catalogo request is held from here until soltar below, so the image stage lasts
        // long enough for the callback to see it.
        escenario.servidor().retener("f=catalogo");
        escenario.agregarCuenta(Escenario.EMAIL, Escenario.PASS, Escenario.SUBDOMINIO, true);
        List<String> textos = new ArrayList<>();
        // An array, so the lambda can set the flag.
        boolean[] detenida = {false};
        escenario.sincronizar(() -> {
            for (Notification n : shadowOf(avisos).getAllNotifications()) {
                String texto = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
                // Each text is kept once, in the order first seen.
                if (!textos.contains(texto))
                    textos.add(texto);
                // Acts only on the first notification with actions whose text begins with the
                // image-checking message.
                if (!detenida[0] && n.actions != null && texto.startsWith(app.getString(R.string.SincronizarNotificacionVerificandoImagenes))) {
                    assertEquals(app.getString(R.string.DetenerDescarga), n.actions[0].title.toString());
                    // Sends the action's saved intent to the service, as tapping the button would.
                    escenario.alServicio(shadowOf(n.actions[0].actionIntent).getSavedIntent());
                    detenida[0] = true;
                }
            }
        });
        escenario.servidor().soltar();
        escenario.esperarHilosDeSincronizacion();

        assertTrue(detenida[0]);
        assertTrue(textos.contains(app.getString(R.string.SincronizarNotificacionPreparando)));
        assertTrue(textos.contains(app.getString(R.string.SincronizarNotificacionObtenerImagenes)));
        // No photo in the setup database has a version above 0, so no image was saved after
        // stopping.
        assertEquals(0, DatabaseUtils.queryNumEntries(BaseDatos.GetSetupConexion(app).getReadableDatabase(), "productos_fotos", "version>0", null));
        // The progress notification is gone; the result is left, under the account's id.
        assertEquals(1, shadowOf(avisos).getAllNotifications().size());
        // The remaining notification is posted under the account's id.
        Cuentas cuenta = BaseDatos.getCuentas(app, new Funciones(app)).get(0);
        assertEquals(app.getString(R.string.SincronizacionCompleta),
                shadowOf(avisos).getNotification(cuenta.getId()).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * True when any of the table's rows has the value in that column; a row with no such value
     * never matches.
     */
    private boolean enServidor(String tabla, String columna, String valor) {
        return escenario.servidor().filas(Escenario.SUBDOMINIO, tabla).stream().anyMatch(f -> valor.equals(f.get(columna)));
    }
}
