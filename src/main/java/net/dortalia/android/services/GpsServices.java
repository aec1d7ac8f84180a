/*
 * Foreground service that fetches one high-accuracy fix from the fused location provider and
 * broadcasts it with action GPS_LOCATION, using the extras GpsReceiver reads. Initialize is the
 * entry point from an activity. It checks location permission and GPS state, shows blocking
 * dialogs to the "vendedor" and "supervisor" profiles when location is forced, and otherwise
 * starts the service with a new notification id. onCreate starts a HandlerThread and its handler.
 * onStartCommand builds the notification, posts a message to the handler and goes foreground. The
 * handler then requests an update, and the listener passes each fix to updateBroadcast. ShowMapa
 * is a separate helper that opens turn-by-turn navigation.
 */
package net.dortalia.android.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.App;
import net.dortalia.android.Main;
import net.dortalia.android.MenuPrincipal;
import net.dortalia.android.R;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.NotificationHelp;

public class GpsServices extends Service {
    /**
     * Action of every location broadcast, sent from updateBroadcast.
     */
    public static final String GPS_LOCATION = "net.dortalia.android.UPDATE_GPS";
    /**
     * Handled in onStartCommand only when an intent with this action reaches it through
     * startService.
     */
    public static final String GPS_STOP = "net.dortalia.android.STOP_GPS";
    /**
     * Foreground notification id taken from the start extras; it stays 0 if none were given.
     */
    int idnotification = 0;
    Context context;
    Looper gpsServiceLooper;
    HandlerThread thread;
    GpsServiceHandler gpsServiceHandler;
    NotificationHelp notificationHelp;
    /**
     * Every fix is broadcast as complete, without error, with the Location's toString as text.
     */
    LocationListener locationListener = location -> updateBroadcast(location, true, false, location.toString());

    public static void Initialize(Activity activity, Funciones f) {
        String titulo;
        String label;
        String descripcion;
        String[] manifests;
        PackageManager packageManager = activity.getPackageManager();
        MensajeRequerido.Inicializar(activity.getApplicationContext(), f, packageManager);
        titulo = MensajeRequerido.Titulo;
        label = MensajeRequerido.Label;
        descripcion = MensajeRequerido.Descripcion;
        manifests = MensajeRequerido.Manifests;

        // Enters the dialog branch only when both fine and coarse location are denied. Users
        // without forced location, or with another profile, get no prompt and no service.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (f.ForzarUbicacion && (f.Cuenta.getPerfil().equalsIgnoreCase("vendedor") || f.Cuenta.getPerfil().equalsIgnoreCase("supervisor")))
                f.AlertDialogGo(titulo, label + descripcion, R.string.Aceptar,
                        0, 0, (dialog, whichButton) -> {
                            // Asks for the permissions, then relaunches Main and finishes the
                            // current activity, so the location flow starts again from Main.
                            ActivityCompat.requestPermissions(activity, manifests, 0);
                            activity.startActivity(new Intent(activity.getApplicationContext(), Main.class));
                            activity.finish();
                            dialog.dismiss();
                        }, null, null);
        } else {
            // Without a GPS feature the service is never started.
            if (packageManager
                    .hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
                final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                // Forced profiles with GPS off are sent to the location settings screen. From
                // MenuPrincipal the activity is first finished and Main relaunched. When GPS is
                // off and location is not forced, nothing happens.
                if (f.ForzarUbicacion && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && (f.Cuenta.getPerfil().equalsIgnoreCase("vendedor") || f.Cuenta.getPerfil().equalsIgnoreCase("supervisor")))
                    f.AlertDialogGo(titulo, activity.getString(R.string.GpsRequeridoMensaje), R.string.Aceptar, 0, 0,
                            (dialog, whichButton) -> {
                                if (activity.getLocalClassName().equalsIgnoreCase("menuprincipal")) {
                                    activity.finish();
                                    activity.startActivity(new Intent(activity.getApplicationContext(), Main.class));
                                }
                                Intent intent1;
                                intent1 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent1);
                                dialog.dismiss();

                            }, null, null);
                else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Intent gpsService = new Intent(activity, GpsServices.class);
                    Bundle bundle = new Bundle();
                    // The generated id becomes idnotification and is later passed to
                    // startForeground.
                    bundle.putInt("idnotification", Funciones.GenerarID());
                    gpsService.putExtras(bundle);
                    activity.getApplicationContext().startService(gpsService);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service uses the application-wide context rather than itself for strings, the
        // notification and location calls.
        context = App.GlobalContext.get();

        // The dedicated thread runs handler messages off the main thread. Its looper is also
        // passed to requestLocationUpdates, so fixes arrive there too.
        thread = new HandlerThread("GpsRunService", android.os.Process.THREAD_PRIORITY_FOREGROUND);
        thread.start();

        gpsServiceLooper = thread.getLooper();
        gpsServiceHandler = new GpsServiceHandler(context, gpsServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // GPS_STOP is the only action acted on. An intent with any other action does nothing.
        if (intent.getAction() != null) {
            if (intent.getAction().equalsIgnoreCase(GPS_STOP)) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putBoolean("stop", true);
                msg.setData(bundle);
                // The handler sees "stop" set to true, removes the listener and stops the service.
                gpsServiceHandler.sendMessage(msg);
            }
        } else {
            Bundle bundle = intent.getExtras();
            // notificationHelp is built only here. Without extras it is not built, and the
            // startForeground call below then throws; the catch logs the exception.
            if (bundle != null) {
                idnotification = bundle.getInt("idnotification");
                Cuentas cuentas = new Cuentas(context, new Funciones(context), App.getID());
                CharSequence NOTIFICATION_TITLE = context.getText(R.string.LocalizacionTitle);
                CharSequence NOTIFICATION_TEXT = context.getText(R.string.LocalizacionText);

                notificationHelp = new NotificationHelp(context, cuentas, 1, idnotification, NOTIFICATION_TITLE,
                        NOTIFICATION_TEXT, "GpsRunService", "location_sharing", true,
                        false, false, android.R.drawable.ic_menu_mylocation, MenuPrincipal.class);
            }

            try {
                // getData on this empty Message returns an empty Bundle, so the handler reads
                // "stop" as false and goes on to the permission check and the location request.
                Message msg = new Message();
                gpsServiceHandler.sendMessage(msg);
                // From API 29 the foreground start declares the location service type.
                if (Build.VERSION.SDK_INT >= 29)
                    startForeground(idnotification, notificationHelp.notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                else
                    startForeground(idnotification, notificationHelp.notification);
            } catch (Exception e) {
                Log.e("GPS SERVICES", Log.getStackTraceString(e));
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it, so a killed
        // request is simply lost.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Strips parentheses from lat_long, so "(-33.45,-70.66)" becomes "-33.45,-70.66". It then
     * opens a chooser whose target is a Google Maps navigation intent, with the Waze navigation
     * intent offered as an extra initial choice.
     */
    public static void ShowMapa(Context context, Funciones f, String lat_long) {

        String navParam = lat_long.replace("(", "").replace(")", "");

        try {

            if (!f.EsVacio(lat_long)) {
                String uri = "waze://?ll=" + navParam + "&navigate=yes";
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.setPackage("com.waze");


                uri = "google.navigation:q=" + navParam;
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.setPackage("com.google.android.apps.maps");

                Intent selector = Intent.createChooser(intent2, context.getString(R.string.DireccionEntrega));
                selector.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                selector.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent1});

                // Started from the application context, which is why the chooser and both intents
                // carry FLAG_ACTIVITY_NEW_TASK.
                App.GlobalContext.get().startActivity(selector);
            } else {
                f.AlertDialog(context.getString(R.string.ErrorNoUbicacion));
            }

        } catch (ActivityNotFoundException e) {
            Funciones.CrashlyticsLogException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is only created after a request has been made, hence the null check before
        // removing the listener.
        if (gpsServiceHandler != null && gpsServiceHandler.fusedLocationProviderClient != null)
            gpsServiceHandler.fusedLocationProviderClient.removeLocationUpdates(locationListener);
        gpsServiceLooper.quit();
        notificationHelp.Close();
        if (thread != null)
            thread.quit();
    }

    /**
     * stopService does not deliver this intent to onStartCommand, so shutdown goes through
     * onDestroy, which removes the location listener. The action set here has no effect on that
     * path.
     */
    public static void Stop(Context context) {
        Intent gpsService = new Intent(context, GpsServices.class);
        gpsService.setAction(GPS_STOP);
        context.stopService(gpsService);
    }

    /**
     * A null location is sent with accuracy 0, and GpsReceiver ignores broadcasts without a
     * location. A complete broadcast marks the notification as completed. An incomplete one with
     * an error appends text to it. An incomplete one without an error leaves the notification
     * unchanged.
     */
    public void updateBroadcast(Location location, boolean complete, boolean error, String text) {
        Intent intent = new Intent(GPS_LOCATION);
        Bundle bundle = new Bundle();
        bundle.putBoolean("error", error);
        bundle.putString("text", text);
        bundle.putBoolean("complete", complete);
        bundle.putParcelable("location", location);
        bundle.putFloat("accuracy", location != null ? location.getAccuracy() : 0);
        if (complete) {
            notificationHelp.Update(context.getString(R.string.Completado), context.getString(R.string.Localizacion) + (location != null ? (": " + location) : ""), 0);
            Log.d("GPS SERVICES", "COMPLETO");
        } else {
            if (error) {
                notificationHelp.Update(android.R.drawable.ic_menu_mylocation, context.getText(R.string.LocalizacionTitle), context.getString(R.string.LocalizacionText) + text, "", 0);
            }
        }
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    private final class GpsServiceHandler extends Handler {
        Context context;
        FusedLocationProviderClient fusedLocationProviderClient;

        GpsServiceHandler(Context context, Looper looper) {
            super(looper);
            this.context = context;
        }

        @SuppressLint("MissingPermission")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Every failure path below broadcasts a complete, location-less update and stops the
            // service, so listeners learn the request ended.
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
                try {
                    if (msg.getData() != null) {
                        Bundle bundle = msg.getData();
                        if (bundle.getBoolean("stop")) {
                            // When a stop arrives before any location request, the client is still
                            // null. The exception then reaches the catch below, which still
                            // broadcasts and stops.
                            fusedLocationProviderClient.removeLocationUpdates(locationListener);
                            stopSelf();
                        } else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            updateBroadcast(null, true, false, "");
                            stopSelf();
                        } else {
                            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
                            fusedLocationProviderClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null);
                            // At most one update at a 500 ms interval, delivered on
                            // gpsServiceLooper to locationListener. After that fix is broadcast
                            // the service keeps running until Stop or a GPS_STOP message ends it.
                            LocationRequest request = new LocationRequest.Builder(
                                    Priority.PRIORITY_HIGH_ACCURACY, 500).setMaxUpdates(1).build();
                            fusedLocationProviderClient.requestLocationUpdates(request, locationListener, gpsServiceLooper);

                        }
                    } else {
                        updateBroadcast(null, true, false, "");
                        stopSelf();
                    }
                } catch (Exception ex) {
                    // The stack trace string is built but not logged.
                    Log.getStackTraceString(ex);
                    updateBroadcast(null, true, false, "");
                    stopSelf();
                }
            } else {
                updateBroadcast(null, true, false, "");
                stopSelf();
            }
        }
    }

    /**
     * Static holder for the permission dialog text. Initialize fills it and reads it straight
     * back. Manifests is always fine followed by coarse location.
     */
    private static class MensajeRequerido {
        public static String Titulo;
        public static String Descripcion;
        public static String Label;
        public static String[] Manifests;

        public static void Inicializar(Context context, Funciones f, PackageManager packageManager) {
            String titulo = context.getString(R.string.PermisoRequerido);
            String descripcion = "";
            String cadena = "";
            List<String> manifest = new ArrayList<>();
            manifest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            manifest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            try {
                // The label and description come from the fine-location permission. If that
                // permission's info is not found, both stay "" and the dialog shows only the
                // title.
                PermissionInfo permisos = packageManager.getPermissionInfo(manifest.get(0), PackageManager.GET_META_DATA);
                String labelpermiso = f.Capitalizar(permisos.loadLabel(packageManager).toString(), false);
                // The capitalised label is followed by a blank line, because Initialize shows
                // label followed directly by descripcion.
                cadena = labelpermiso + "\n\n";
                descripcion = f.DescripcionPermiso(Manifest.permission.ACCESS_FINE_LOCATION);

            } catch (PackageManager.NameNotFoundException e) {
                cadena = "";
            }
            Titulo = titulo;
            Label = cadena;
            Descripcion = descripcion;
            Manifests = manifest.toArray(new String[0]);
        }
    }
}
