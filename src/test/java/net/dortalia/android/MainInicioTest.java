/*
 * Checks what Main does as it starts and answers a few of the user's actions, running it under
 * Robolectric through the Escenario rule. The rule opens the activity, fronts its dialogs, presses
 * buttons and menu items, waits for queued work and serves the server the app talks to. Each test
 * first sets one condition: a server version, a denied permission, a slow network or an incoming
 * link. It then reads back the dialog, started intent or view that Main produced.
 * mensajeDelDialogo reads the front dialog's text whether it was set as the message or as a custom
 * text view.
 */
package net.dortalia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What Main does as it starts (updates, Play services, permissions, network) and its help menus. */
@RunWith(RobolectricTestRunner.class)
public class MainInicioTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own scenario and starts
     * from a fresh app.
     */
    @Rule
    public final Escenario escenario = new Escenario();
    /**
     * Robolectric's application, used for string resources, shadows and the stored Configuracion
     * values.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unaVersionMasNuevaEnElServidorOfreceActualizarEnLaTienda() {
        // 168 is one above the installed version code, which the about dialog shows as 167, so the
        // server reports a newer build.
        escenario.servidor().setVersion(168);
        Main main = escenario.abrir();
        // The update prompt shows up after work Main runs off the click path, so the test waits
        // for its text before reaching for the dialog.
        escenario.esperar(() -> escenario.vista(app.getString(R.string.ActualizarApp)) != null);
        ((AlertDialog) escenario.dialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handler run before the started intent is read.
        escenario.esperar();

        // getNextStartedActivity hands back the oldest started intent not yet read.
        Intent tienda = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        // The store link carries the installed code (167), not the server's 168.
        assertEquals("https://play.google.com/store/apps/details?id=net.dortalia.android&v=167", tienda.getDataString());
        // Play Core's stand-in had no update: Main goes on.
        assertFalse(main.isFinishing());
    }

    @Test
    public void elProveedorSeguroInstaladoNoMuestraNadaYSuFalloSeAvisaUnaSolaVez() {
        Main main = escenario.abrir();
        // With nothing queued and no failure, start-up leaves no dialog open.
        escenario.esperar();
        assertNull(escenario.dialogo());

        // Error code 2 with no recovery intent drives Main's failure path directly.
        main.onProviderInstallFailed(2, null);
        // The first dialog is cancelled; the one that then fronts must carry the in-app update
        // error text.
        escenario.dialogo().cancel();
        assertEquals(app.getString(R.string.ErrorInAppUpdate), mensajeDelDialogo());
        // After the first failure the stored Play services flag reads "0"; the second failure at
        // the end of this test then opens no dialog.
        assertEquals("0", Configuracion.get(app, Config.check_googleplay_service));
        escenario.pulsar(app.getString(R.string.Aceptar));
        main.onProviderInstallFailed(2, null);
        assertNull(escenario.dialogo());
    }

    @Test
    public void losPermisosQueFaltanSePidenExplicandoElQueLoRequiere() {
        // CALL_PHONE is denied and its rationale flag set, so Main must explain the request in a
        // dialog before asking.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        Main main = escenario.abrir();

        assertEquals(app.getString(R.string.PermisoRequerido), shadowOf((AlertDialog) escenario.dialogo()).getTitle().toString());
        escenario.pulsar(app.getString(R.string.Aceptar));
        ShadowActivity.PermissionsRequest pedido = shadowOf(main).getLastRequestedPermission();
        // assertArrayEquals is order-sensitive: the request lists these six permissions in this
        // order, the denied one first.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.VIBRATE,
                Manifest.permission.FOREGROUND_SERVICE}, pedido.requestedPermissions);
    }

    @Test
    public void elAvisoDeConexionLentaSaleConUnaRedLentaYSeVaConUnaRapida() {
        ConnectivityManager red = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected EDGE mobile network is the slow case that shows the no-connection banner.
        shadowOf(red).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        Main main = escenario.abrir();
        assertTrue(main.findViewById(R.id.txtMensajeSinConexion).isShown());

        // Wi-Fi with subtype 0 is the fast case.
        shadowOf(red).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Changing the shadow's network info fires nothing by itself, so each registered callback
        // is told a network is available.
        for (ConnectivityManager.NetworkCallback aviso : shadowOf(red).getNetworkCallbacks())
            aviso.onAvailable(red.getActiveNetwork());
        // The banner is hidden after the callback's work runs, hence the wait.
        escenario.esperar(() -> !main.findViewById(R.id.txtMensajeSinConexion).isShown());
    }

    @Test
    public void laAyudaRecorreLaPantallaYElMenuMuestraLaAppYSusDatos() {
        Main main = escenario.abrir();
        // Mostrando is static: the Main tour starts on the first open.
        assertTrue(ShowCaseHelpView.Mostrando);
        // Two Siguiente presses and a Cerrar walk the tour to its end.
        escenario.pulsar(app.getString(R.string.Siguiente));
        escenario.pulsar(app.getString(R.string.Siguiente));
        escenario.pulsar(app.getString(R.string.Cerrar));
        assertFalse(ShowCaseHelpView.Mostrando);
        // The stored "1" marks the Main tour as seen; the help menu still shows it again.
        assertEquals("1", Configuracion.get(app, Config.showViewCase_Main));
        escenario.menu(R.id.menuayuda);
        assertTrue(ShowCaseHelpView.Mostrando);

        escenario.menu(R.id.menuacercade);
        // The about message starts with the app name on its own line and also holds version name
        // and code.
        assertTrue(mensajeDelDialogo().startsWith(app.getString(R.string.app_name) + "\n"));
        assertTrue(mensajeDelDialogo().contains("4.8.6.1 (167)"));
        escenario.pulsar(app.getString(R.string.Aceptar));
        shadowOf(main).clickMenuItem(R.id.menuinfoapp);
        Intent ajustes = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.getAction());
        assertEquals("package:net.dortalia.android", ajustes.getDataString());
    }

    /** The text of the dialog in front: its message, or its own text view. */
    @Test
    public void unEnlaceAlServidorDeCuentasAbreMainConLaBienvenidaAbiertaOCerrada() {
        // A link to the account server's app path on the test subdomain.
        String enlace = "https://" + Escenario.SUBDOMINIO + ".cuentas-app.example/app";
        Main main = escenario.abrir();
        assertNull(escenario.dialogo());
        // With Main open, enlace returns the same instance that takes the link.
        assertSame(main, escenario.enlace(enlace));
        assertEquals(app.getString(R.string.Bienvenido), mensajeDelDialogo());

        escenario.pulsar(app.getString(R.string.Aceptar));
        main.finish();
        // Once Main is finished the link builds a new instance, which shows the same welcome.
        assertNotSame(main, escenario.enlace(enlace));
        assertEquals(app.getString(R.string.Bienvenido), mensajeDelDialogo());
    }

    /**
     * Reads the front dialog's text for the assertions above.
     */
    private String mensajeDelDialogo() {
        AlertDialog dialogo = escenario.dialogo();
        CharSequence mensaje = shadowOf(dialogo).getMessage();
        // An empty or null message means the text sits in the dialog's custom view, which this
        // cast takes to be a TextView.
        return (mensaje != null && mensaje.length() > 0 ? mensaje : ((TextView) shadowOf(dialogo).getView()).getText()).toString();
    }
}
