package net.dortalia.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import net.dortalia.android.fragments.ClientesFragment;
import net.dortalia.android.fragments.VistasFragment;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.services.GpsServices;
import net.dortalia.android.services.SynchServices;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubserver.Server;

/**
 * The host's part around a job test: {@code @Rule public final Escenario escenario = new Escenario();}
 * starts the account server stand-in (seed stubs/server/seed.txt) on a fast Wi-Fi network with the
 * runtime permissions granted and the static state of the previous test cleared, and stops it after
 * the test. It opens the app from its launcher, follows the screens the app starts, adds accounts
 * through Main's form and runs the syncs the app starts, as Android would.
 */
public class Escenario extends ExternalResource {
    public static final String SUBDOMINIO = "demo";
    public static final String EMAIL = "vendedor@demo.example";
    public static final String PASS = "demo1234";
    private static final long ESPERA_MS = 120_000;

    private Server server;
    /** The app's screens, the one in front first. */
    private final Deque<ActivityController<? extends Activity>> pila = new ArrayDeque<>();
    private final Set<Intent> atendidos = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The receivers registered so far (see contextoDeLosReceptores). */
    private final Set<ShadowApplication.Wrapper> receptores = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The sync sincronizar runs now (null between syncs). */
    private ServiceController<SynchServices> enCurso;

    /** Threads alive before the test: the app's own start after these. */
    private Set<Thread> hilosPrevios = new HashSet<>();

    @Override
    protected void before() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        limpiarEstatico();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.VIBRATE,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.POST_NOTIFICATIONS);
        // A phone with GPS: the app's location services start only on one.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        httpsDeAndroid();
        server = Server.start(Paths.get("stubs/server/seed.txt"));
        hilosPrevios = new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /**
     * The app's HTTPS goes through Android's own HTTP stack (com.android.okhttp, in android-all),
     * as on a device, not through the JVM's, which differs: e.g. Android ignores a flush of a
     * request body that reading the response already closed, where the JVM throws "closed". The
     * factory is set once per JVM; each connection takes the stack of the sandbox that opens it.
     */
    private static void httpsDeAndroid() {
        try {
            URL.setURLStreamHandlerFactory(protocolo -> protocolo.equals("https") ? new HttpsDeAndroid() : null);
        } catch (Error yaPuesta) {
            // Set by an earlier test of this JVM.
        }
    }

    private static final class HttpsDeAndroid extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            try {
                URLStreamHandler android = (URLStreamHandler) Class.forName("com.android.okhttp.HttpsHandler", true,
                        Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
                return new URL(null, url.toString(), android).openConnection();
            } catch (ReflectiveOperationException e) {
                throw new IOException("HTTPS runs inside a Robolectric sandbox only", e);
            }
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }

    @Override
    protected void after() {
        try {
            esperarHilosDeLaApp();
            while (!pila.isEmpty())
                pila.pop().close();
        } finally {
            server.stop();
            limpiarEstatico();
        }
    }

    /**
     * The worker threads the app started in this test (plain "Thread-n", e.g. photo loading) end
     * here, within 10 s, and what they post to the main thread runs in this test, not in the next.
     */
    private void esperarHilosDeLaApp() {
        long fin = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < fin && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(h -> h.isAlive() && h.getName().startsWith("Thread-") && !hilosPrevios.contains(h))) {
            shadowOf(Looper.getMainLooper()).idle();
            dormir();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Static fields of the app that would carry one test's state into the next. */
    private static void limpiarEstatico() {
        if (BaseDatos.Conn != null)
            BaseDatos.Conn.close();
        BaseDatos.Conn = null;
        poner(BaseDatos.class, "ConnSetup", null);
        poner(SynchServices.class, "TEXT", "");
        SynchServices.ReIntento = 0;
        SynchServices.REINTENTAR = false;
        ShowCaseHelpView.Mostrando = false;
        ShowCaseHelpView.asistente = 0;
        poner(ClientesFragment.class, "isLoading", false);
        poner(VistasFragment.class, "isLoading", false);
        // FileProvider keeps each authority's roots, made from the files directories of the test
        // that first shared a file.
        poner(FileProvider.class, "sCache", new HashMap<>());
    }

    private static void poner(Class<?> clase, String campo, Object valor) {
        try {
            Field f = clase.getDeclaredField(campo);
            f.setAccessible(true);
            f.set(null, valor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Server servidor() {
        return server;
    }

    /** Sets an option of the seed account in the stand-in (a status row), sent at the next sync. */
    public void opcion(String nombre, String valor) {
        server.setValor(SUBDOMINIO, "status", "nombre", nombre, "observaciones", valor);
    }

    /** The screen in front (null once the app closed its last one). */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T pantalla() {
        return pila.isEmpty() ? null : (T) pila.peek().get();
    }

    /** Sends the launcher intent, as a tap on the app's icon: opens Main. */
    public Main abrir() {
        Context c = RuntimeEnvironment.getApplication();
        abrir(c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()));
        return seguir();
    }

    /**
     * Opens a link as Android would: resolved through the manifest's filters, and handed by
     * onNewIntent to the screen in front when that is the singleTop screen it resolves to.
     */
    public <T extends Activity> T enlace(String url) {
        Context c = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo destino = c.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (destino == null)
            throw new AssertionError("No screen of the app opens " + url);
        intent.setClassName(c, destino.activityInfo.name);
        if (!pila.isEmpty() && !pila.peek().get().isFinishing() && destino.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                && pila.peek().get().getClass().getName().equals(destino.activityInfo.name))
            pila.peek().newIntent(intent);
        else
            abrir(intent);
        return seguir();
    }

    /**
     * Follows the app the way Android would: opens every screen it asked for (startActivity), in
     * order, stopping the one it leaves; a screen that finished is destroyed and the one below it
     * comes back. Returns the screen in front.
     */
    public <T extends Activity> T seguir() {
        esperar();
        while (true) {
            // An intent for another app (a dialer, a browser, the permission prompt) ends the
            // following and stays for the test to look at.
            Intent siguiente = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (siguiente != null && siguiente.getComponent() != null
                    && siguiente.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                abrir(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            } else if (!pila.isEmpty() && pila.peek().get().isFinishing()) {
                pila.pop().close();
                while (!pila.isEmpty() && pila.peek().get().isFinishing())
                    pila.pop().close();
                if (!pila.isEmpty())
                    pila.peek().restart().resume();
            } else {
                return pantalla();
            }
            esperar();
        }
    }

    @SuppressWarnings("unchecked")
    private void abrir(Intent intent) {
        if (!pila.isEmpty()) {
            if (pila.peek().get().isFinishing())
                pila.pop().close();
            else
                pila.peek().pause().stop();
        }
        try {
            Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // As on Android, a screen that finishes while it is being created goes no further
            // (not started when it finished in onCreate, not resumed when it finished by onPostCreate).
            ActivityController<? extends Activity> pantalla = Robolectric.buildActivity(clase, intent).create();
            if (!pantalla.get().isFinishing())
                pantalla.start().postCreate(null);
            if (!pantalla.get().isFinishing())
                pantalla.resume().visible().topActivityResumed(true);
            pila.push(pantalla);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main thread (handlers, posted work, broadcasts, layout). */
    public void esperar() {
        contextoDeLosReceptores();
        ShadowLooper.idleMainLooper();
    }

    /**
     * As on Android, a receiver a screen registered gets that screen as the context of its
     * onReceive (ReceptorConSuContexto hands it this; Robolectric registers a ContextImpl, with
     * which e.g. startActivity fails).
     */
    private void contextoDeLosReceptores() {
        for (ShadowApplication.Wrapper r : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (receptores.add(r) && pantalla() != null && r.context.getClass().getName().equals("android.app.ContextImpl"))
                r.context = pantalla();
    }

    /**
     * Runs the main thread, as time goes by, until listo holds (e.g. a screen's background fetch
     * has shown its result); fails after two minutes.
     */
    public void esperar(BooleanSupplier listo) {
        if (!esperar(listo, ESPERA_MS))
            throw new AssertionError("Not reached in " + ESPERA_MS + " ms");
    }

    private static boolean esperar(BooleanSupplier listo, long ms) {
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        long limite = System.currentTimeMillis() + ms;
        while (true) {
            principal.idle();
            if (listo.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > limite)
                return false;
            dormir();
            principal.idleFor(Duration.ofMillis(10));
        }
    }

    /** The dialog in front of the screen in front: the last one it shows; null when none. */
    @SuppressWarnings("unchecked")
    public <T extends Dialog> T dialogo() {
        esperar();
        List<Dialog> dialogos = ShadowDialog.getShownDialogs();
        for (int i = dialogos.size() - 1; i >= 0; i--) {
            Context c = dialogos.get(i).getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity))
                c = ((ContextWrapper) c).getBaseContext();
            if (c == pantalla() && dialogos.get(i).isShowing())
                return (T) dialogos.get(i);
        }
        return null;
    }

    /**
     * Main's add button, then Setup's form filled in and its OK button pressed. Returns the screen
     * in front afterwards (a new Main when the account was added; the same Main with the form still
     * open when the form refused it).
     */
    public <T extends Activity> T agregarCuenta(String email, String pass, String subdominio, boolean imagenesOnline) {
        Main main = pantalla();
        View agregar = main.findViewById(R.id.btnAgregar);
        (agregar.isShown() ? agregar : main.findViewById(R.id.btnAgregarCuenta)).performClick();
        esperar();
        AlertDialog form = dialogo();
        ((TextView) form.findViewById(R.id.edtEmail)).setText(email);
        ((TextView) form.findViewById(R.id.edtPass)).setText(pass);
        ((TextView) form.findViewById(R.id.edtSubdomain)).setText(subdominio);
        ((CheckBox) form.findViewById(R.id.checkBoxImageOnline)).setChecked(imagenesOnline);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return seguir();
    }

    /** Clicks the shown view with that id on the screen in front and follows the screens it opens. */
    public <T extends Activity> T pulsar(int id) {
        View v = pantalla().findViewById(id);
        if (v == null || !v.isShown())
            throw new AssertionError("Not shown: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
        v.performClick();
        return seguir();
    }

    /** Picks the item with that id in the options menu of the screen in front and follows the screens it opens. */
    public <T extends Activity> T menu(int id) {
        Activity a = pantalla();
        shadowOf(a).clickMenuItem(id);
        return seguir();
    }

    /**
     * Clicks the shown view that reads texto, in the dialog in front when one shows, else on the
     * screen (waiting up to 10 s for it to show), and follows the screens it opens.
     */
    public <T extends Activity> T pulsar(String texto) {
        esperar(() -> vista(texto) != null, 10_000);
        View v = vista(texto);
        if (v == null)
            throw new AssertionError("Not shown: " + texto);
        // A tap on text that takes no clicks goes to the first clickable view around it.
        while (!v.isClickable() && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
        return seguir();
    }

    /** Presses that button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog in front and follows. */
    public <T extends Activity> T pulsarBoton(int boton) {
        ((AlertDialog) dialogo()).getButton(boton).performClick();
        return seguir();
    }

    /** The shown view that reads texto, in the dialog in front when one shows, else on the screen. */
    public TextView vista(String texto) {
        Dialog d = dialogo();
        return buscar(d != null ? d.getWindow().getDecorView() : pantalla().getWindow().getDecorView(), texto);
    }

    private static TextView buscar(View v, String texto) {
        if (!v.isShown())
            return null;
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = buscar(((ViewGroup) v).getChildAt(i), texto);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** {@link #sincronizar(Runnable)} with nothing to do between steps. */
    public void sincronizar() {
        sincronizar(null);
    }

    /**
     * Runs the syncs the app started (SynchServices) as Android would: the service is created and
     * started with the app's intent, reported running to ActivityManager, its broadcasts reach the
     * registered receivers, and once it stops itself (or the app stops it) it is destroyed. A sync
     * it starts when it ends (the next marked account) runs too. cadaPaso, when given, runs after
     * every task of the main thread meanwhile, e.g. to look at a card's progress or press stop.
     */
    public void sincronizar(Runnable cadaPaso) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication sombra = shadowOf(app);
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, SynchServices.class);
        Intent intent;
        int inicio = 0;
        while ((intent = siguienteSincronizacion(sombra)) != null) {
            shadowOf(am).setServices(new ArrayList<>(List.of(info)));
            ServiceController<SynchServices> servicio = Robolectric.buildService(SynchServices.class, intent).create()
                    .startCommand(0, ++inicio);
            enCurso = servicio;
            long limite = System.currentTimeMillis() + ESPERA_MS;
            while (!shadowOf(servicio.get()).isStoppedBySelf() && !detenidoPorLaApp(sombra)) {
                if (System.currentTimeMillis() > limite)
                    throw new AssertionError("SynchServices did not finish in " + ESPERA_MS + " ms");
                if (principal.isIdle()) {
                    dormir();
                    principal.idleFor(Duration.ofMillis(10));
                } else
                    principal.runOneTask();
                if (cadaPaso != null)
                    cadaPaso.run();
            }
            shadowOf(am).setServices(new ArrayList<>());
            enCurso = null;
            servicio.destroy();
            esperar();
            if (cadaPaso != null)
                cadaPaso.run();
        }
    }

    /**
     * Hands intent to the sync running now, as Android hands a start (e.g. from a notification's
     * action) to a service that already runs: for sincronizar's cadaPaso.
     */
    public void alServicio(Intent intent) {
        enCurso.withIntent(intent).startCommand(0, 100);
    }

    /**
     * Runs the main thread until the threads of the syncs have ended: a sync stopped by the app
     * goes on in its own thread (SynchRunService) to the end of the step it was in.
     */
    public void esperarHilosDeSincronizacion() {
        esperar(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(h -> h.getName().equals("SynchRunService")));
    }

    private Intent siguienteSincronizacion(ShadowApplication sombra) {
        for (Intent i : sombra.getAllStartedServices())
            if (SynchServices.class.getName().equals(i.getComponent().getClassName()) && atendidos.add(i))
                return i;
        return null;
    }

    private static boolean detenidoPorLaApp(ShadowApplication sombra) {
        Intent parar = sombra.getNextStoppedService();
        return parar != null && SynchServices.class.getName().equals(parar.getComponent().getClassName());
    }

    private static void dormir() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the location service the app started (GpsServices) as Android would: one instance,
     * started with the app's last start intent (earlier starts belonged to screens that stopped
     * it since), the GPS provider giving it the fix (lat, lng) until it has broadcast it to the
     * app's receivers; it is then destroyed.
     */
    public void gps(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        Intent ultimo = null;
        for (Intent intent : shadowOf(app).getAllStartedServices())
            if (GpsServices.class.getName().equals(intent.getComponent().getClassName()) && atendidos.add(intent))
                ultimo = intent;
        if (ultimo == null)
            throw new AssertionError("The app started no location service");
        registrosUnicos(app);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        int enviados = shadowOf(app).getBroadcastIntents().size();
        ServiceController<GpsServices> servicio = Robolectric.buildService(GpsServices.class, ultimo).create().startCommand(0, 1);
        // Until the service has broadcast a fix (other broadcasts, e.g. a sync's, may come between).
        esperar(() -> {
            shadowOf(lm).simulateLocation(fix);
            List<Intent> enviadas = shadowOf(app).getBroadcastIntents();
            for (int i = enviados; i < enviadas.size(); i++)
                if (GpsServices.GPS_LOCATION.equals(enviadas.get(i).getAction()))
                    return true;
            return false;
        });
        // The broadcast is listed before the service's thread has handed it to the receivers: that
        // thread goes idle first.
        try {
            Field hilo = GpsServices.class.getDeclaredField("gpsServiceLooper");
            hilo.setAccessible(true);
            shadowOf((Looper) hilo.get(servicio.get())).idle();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        servicio.destroy();
        esperar();
    }

    /**
     * Android keeps one registration of a receiver per filter (a screen registering the same
     * receiver again with an equal filter gets it once); Robolectric keeps each one and delivers
     * a broadcast to each. Duplicates are dropped here, as Android would not have them.
     */
    private static void registrosUnicos(Application app) {
        Map<BroadcastReceiver, List<ShadowApplication.Wrapper>> unicos = new IdentityHashMap<>();
        Set<BroadcastReceiver> repetidos = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            List<ShadowApplication.Wrapper> suyos = unicos.computeIfAbsent(w.broadcastReceiver, r -> new ArrayList<>());
            boolean igual = false;
            for (ShadowApplication.Wrapper otro : suyos)
                igual |= otro.context == w.context && IntentFilter.filterEquals(otro.intentFilter, w.intentFilter);
            if (igual)
                repetidos.add(w.broadcastReceiver);
            else
                suyos.add(w);
        }
        for (BroadcastReceiver r : repetidos) {
            app.unregisterReceiver(r);
            for (ShadowApplication.Wrapper w : unicos.get(r))
                w.context.registerReceiver(w.broadcastReceiver, w.intentFilter, w.broadcastPermission, w.scheduler);
        }
    }

    /** The card of the account with that email in Main's list (null when none). */
    public View tarjeta(String email) {
        RecyclerView lista = pantalla().findViewById(R.id.recyclerView);
        for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder fila = lista.findViewHolderForAdapterPosition(i);
            TextView correo = fila == null ? null : fila.itemView.findViewById(R.id.txtCuentaEmail);
            if (correo != null && email.equals(correo.getText().toString()))
                return fila.itemView;
        }
        return null;
    }

    /** Taps the account's card on Main and follows where it leads (MenuPrincipal when ready). */
    public <T extends Activity> T entrar(String email) {
        esperar();
        tarjeta(email).findViewById(R.id.cardViewCuenta).performClick();
        return seguir();
    }

    /** The back key, to the dialog in front when one shows, else to the screen; follows where it leads. */
    public <T extends Activity> T atras() {
        Dialog d = dialogo();
        Window.Callback destino = d != null ? d : pantalla();
        destino.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        destino.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return seguir();
    }

    /** The guided tour (ShowcaseView) showing over the screen in front; null when none. */
    public ShowcaseView guia() {
        esperar();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A tour the app has decided to show (Mostrando) may still be on its way from a worker thread.
        View pantalla = pantalla().getWindow().getDecorView();
        esperar(() -> guia(pantalla) != null || !ShowCaseHelpView.Mostrando, 2000);
        return guia(pantalla);
    }

    private static ShowcaseView guia(View v) {
        if (v instanceof ShowcaseView && ((ShowcaseView) v).isShowing())
            return (ShowcaseView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ShowcaseView guia = guia(((ViewGroup) v).getChildAt(i));
            if (guia != null)
                return guia;
        }
        return null;
    }

    /** Presses the button of the tour in front until it closes; returns how many steps it showed (0: no tour). */
    public int cerrarGuia() {
        int pasos = 0;
        for (ShowcaseView guia = guia(); guia != null; guia = guia(), pasos++) {
            if (pasos > 20)
                throw new AssertionError("The tour does not close");
            guia.findViewById(R.id.showcase_button).performClick();
        }
        return pasos;
    }

    /** From MenuPrincipal: Tomar pedido, the client, "Tomar pedido (moneda)", the category → Catalogo. */
    public Catalogo catalogo(String cliente, String moneda, String categoria) {
        pulsar(R.id.layoutAcciones);
        pulsar(cliente);
        pulsar("Tomar pedido (" + moneda + ")");
        return pulsar(categoria);
    }

    /**
     * From MenuPrincipal, an order as a seller takes it: the client's catalogue in that currency
     * and category, its first product added once, Ver pedido. Returns PedidoActual with its lines
     * drawn.
     */
    public PedidoActual tomarPedido(String cliente, String moneda, String categoria) {
        catalogo(cliente, moneda, categoria);
        pulsar(R.id.btnCatalogoProductoAgregar);
        pulsar("Ver pedido");
        return pedidoDibujado();
    }

    /** The order screen in front once its worker has drawn its lines and totals. */
    public PedidoActual pedidoDibujado() {
        esperar(() -> pantalla() instanceof PedidoActual && !pantalla().findViewById(R.id.progressBar).isShown());
        return pantalla();
    }

    /** Types texto into the first text field of the dialog in front. */
    public void escribir(String texto) {
        EditText campo = campo(dialogo().getWindow().getDecorView());
        if (campo == null)
            throw new AssertionError("No text field in the dialog");
        campo.setText(texto);
    }

    private static EditText campo(View v) {
        if (v instanceof EditText && v.isShown())
            return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = campo(((ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        return null;
    }

    /** Main from the launcher, the account card's sync button, the sync run, the card tapped → MenuPrincipal. */
    public MenuPrincipal sincronizarCuenta(String email) {
        abrir();
        tarjeta(email).findViewById(R.id.btnCuentaSincronizar).performClick();
        sincronizar();
        return entrar(email);
    }

    /**
     * From MenuPrincipal: an order for Abastos La Esquina C.A. of as many cases of the first drink
     * (P001) as the catalogue's keypad key tecla reads, closed (saved) when cerrar, else left as an
     * open basket. Returns its idsession; the order's screen stays in front.
     */
    public String pedido(int tecla, boolean cerrar) {
        catalogo("Abastos La Esquina C.A.", "USD", "Bebidas");
        pulsar(tecla);
        pulsar(R.id.btnCatalogoProductoAgregar);
        pulsar("Ver pedido");
        String numero = ((TextView) pantalla().findViewById(R.id.txtPedidoActualNumero)).getText().toString().replace("Pedido #", "");
        if (cerrar) {
            pulsar(R.id.btnPedidoActualFinalizar);
            pulsar(R.id.btnPedidoActualGuardar);
        }
        return numero;
    }

    /** The app opened, the seed's account added through Main's form (online images on), synced and entered. */
    public MenuPrincipal cuentaSincronizada() {
        abrir();
        agregarCuenta(EMAIL, PASS, SUBDOMINIO, true);
        sincronizar();
        return entrar(EMAIL);
    }
}
