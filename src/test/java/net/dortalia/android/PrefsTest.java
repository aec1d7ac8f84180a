package net.dortalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.TextView;

import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Funciones;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The account's sync screen (Prefs), reached from MenuPrincipal, and its help page. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    @Rule
    public final Escenario escenario = new Escenario();
    /**
     * Expected texts come from this context's resources, so they follow the app's strings rather
     * than literals.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sincronizarConImagenesForzadasLasVuelveABajarYAceptarVuelveAlMenu() {
        escenario.cuentaSincronizada();
        Funciones f = new Funciones(app);
        // Setting each image's modification time to 1000 ms makes it older than any new write, so
        // the check after the sync that lastModified exceeds 1000 shows each file was downloaded
        // again.
        File[] archivos = new File(f.PathIMG).listFiles();
        for (File a : archivos)
            assertTrue(a.setLastModified(1000));
        Prefs prefs = escenario.pulsar(R.id.btnSincronizacion);
        // Forcing images asks for confirmation, which the "Si" button gives.
        escenario.pulsar(R.id.chkForzarImagenes);
        escenario.pulsar(app.getString(R.string.Si));
        List<String> estados = new ArrayList<>();
        escenario.pulsar(R.id.cmdConectar);
        // The callback samples txtStatus while the sync runs and keeps each new value once, so a
        // passing status such as Preparando is caught even though the final status differs.
        escenario.sincronizar(() -> {
            String estado = texto(prefs, R.id.txtStatus);
            if (!estados.contains(estado))
                estados.add(estado);
        });

        assertTrue(estados.contains(app.getString(R.string.SincronizarStatusPreparando)));
        for (File a : archivos)
            assertTrue(a.getName(), a.lastModified() > 1000);
        assertEquals(app.getString(R.string.SincronizacionCompleta), texto(prefs, R.id.txtStatus));
        // After a completed sync the connect button reads Aceptar and leads back to MenuPrincipal.
        escenario.pulsar(app.getString(R.string.Aceptar));
        assertTrue(escenario.pantalla() instanceof MenuPrincipal);
    }

    @Test
    public void unErrorDeProductoAgotadoSeReparaYVolverAIntentarloTerminaBien() {
        escenario.cuentaSincronizada();
        // pedido returns the number of the order it takes, which the expected error text contains.
        String pedido = escenario.pedido(R.id.btnTeclado1, true);
        // Zero stock on the server for the order's products makes the sync remove the order as
        // sold out.
        escenario.servidor().setStock(Escenario.SUBDOMINIO, 1, 1, 0);
        escenario.servidor().setStock(Escenario.SUBDOMINIO, 1, 2, 0);
        Prefs prefs = sincronizarEnPrefs();

        assertEquals(app.getString(R.string.ProcesoTerminadoconError), texto(prefs, R.id.txtStatus));
        // The message resource holds a {idsession} placeholder and markup; the screen shows the
        // rendered text, so the number is put in and tags like <b> are stripped before comparing.
        assertEquals(app.getString(R.string.PedidoEliminadoSincronizar).replace("{idsession}", pedido).replaceAll("<[^>]+>", ""),
                texto(prefs, R.id.txtError));
        // Retrying after the order was removed completes, and the connect button becomes Aceptar.
        escenario.pulsar(app.getString(R.string.VolverIntentarlo));
        escenario.sincronizar();
        assertEquals(app.getString(R.string.SincronizacionCompleta), texto(prefs, R.id.txtStatus));
        assertEquals(app.getString(R.string.Aceptar), texto(prefs, R.id.cmdConectar));
    }

    @Test
    public void unPedidoRechazadoPorElServidorSeAbreDesdeElError() {
        escenario.cuentaSincronizada();
        String pedido = escenario.pedido(R.id.btnTeclado1, true);
        // Setting bloqueo to "1" for company 101 on the server makes it reject the order, and the
        // error names it as "#N rechazado".
        escenario.servidor().setValor(Escenario.SUBDOMINIO, "empresas", "idempresa", "101", "bloqueo", "1");
        Prefs prefs = sincronizarEnPrefs();

        assertTrue(texto(prefs, R.id.txtError).contains("#" + pedido + " rechazado"));
        // RevisarPedido opens the rejected order on its own screen.
        PedidoActual abierto = escenario.pulsar(app.getString(R.string.RevisarPedido));
        assertEquals("Pedido #" + pedido, texto(abierto, R.id.txtPedidoActualNumero));
    }

    @Test
    public void conUnaCestaAbiertaElBotonLlevaACerrarLosPedidos() {
        escenario.cuentaSincronizada();
        // false leaves the basket open, the case the sync screen refuses.
        escenario.pedido(R.id.btnTeclado1, false);
        // Reopening and logging in again makes the main menu and sync screen see the basket just
        // left open.
        escenario.abrir();
        escenario.entrar(Escenario.EMAIL);
        Prefs prefs = escenario.pulsar(R.id.btnSincronizacion);

        // With an unclosed basket the screen shows the error and disables forcing images.
        assertEquals(app.getString(R.string.ErrorHayPedidosSinCerrar), texto(prefs, R.id.txtError));
        assertFalse(prefs.findViewById(R.id.chkForzarImagenes).isEnabled());
        Pedidos pedidos = escenario.pulsar(app.getString(R.string.IraPedidos));
        // The "seleccion" extra defaults to 0 when absent, so reading 1 shows the hub was opened
        // on its second tab.
        assertEquals(1, pedidos.getIntent().getIntExtra("seleccion", 0));
    }

    @Test
    public void elMenuVuelveAlPrincipalYCierraLaSesionDeLaCuenta() {
        escenario.cuentaSincronizada();
        escenario.pulsar(R.id.btnSincronizacion);
        // The menu's main entry returns to MenuPrincipal.
        assertTrue(escenario.menu(R.id.menuprincipal) instanceof MenuPrincipal);

        escenario.pulsar(R.id.btnSincronizacion);
        escenario.menu(R.id.menucerrarsalir);
        escenario.pulsar(app.getString(R.string.Si));
        // Confirming logout clears the started flag of the first stored account, the one this test
        // uses.
        assertFalse(BaseDatos.getCuentas(app, new Funciones(app)).get(0).getIniciada());
    }

    @Test
    public void laAyudaAbreSuPaginaYSinRedDiceQueNoEstaDisponible() {
        escenario.cuentaSincronizada();
        escenario.pulsar(R.id.btnSincronizacion);
        // menu opens the app's own WebView screen; its inner android.webkit.WebView is cast by
        // full name because the names clash.
        WebView ayuda = escenario.menu(R.id.menuayuda);
        assertEquals("https://www.apphelp.example/mobile/help.aspx?q=Prefs",
                shadowOf((android.webkit.WebView) ayuda.findViewById(R.id.webView)).getLastLoadedUrl());
        // The back key on the help screen returns to Prefs.
        ayuda.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(escenario.seguir() instanceof Prefs);

        ConnectivityManager red = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the help page is not loaded from its address; AyudaNoDisponible
        // is loaded as data, so getLastLoadData is read instead of the URL.
        shadowOf(red).setActiveNetworkInfo(null);
        ayuda = escenario.menu(R.id.menuayuda);
        assertEquals(app.getString(R.string.AyudaNoDisponible),
                shadowOf((android.webkit.WebView) ayuda.findViewById(R.id.webView)).getLastLoadData().data);
    }

    /** From the order's screen: Main, the account, its sync screen, and a sync from it. */
    private Prefs sincronizarEnPrefs() {
        escenario.abrir();
        escenario.entrar(Escenario.EMAIL);
        Prefs prefs = escenario.pulsar(R.id.btnSincronizacion);
        escenario.pulsar(app.getString(R.string.ConectarServidor));
        escenario.sincronizar();
        return prefs;
    }

    /**
     * Reads a TextView of a whole screen by id, as opposed to the card-level texto used on views.
     */
    private static String texto(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
