// Stand-in for Google Play services' FusedLocationProviderClient. There is no fused provider on
// these machines: the stand-in reads the platform LocationManager's GPS provider (so Robolectric's
// ShadowLocationManager feeds it fixes). Callers check the location permission before calling.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    /**
     * Registrations are shared by every client, as they are by one location service: a listener
     * registered through one client is removed through any other, and registering it again
     * replaces its previous request.
     */
    private static final Map<LocationListener, android.location.LocationListener> registros = new HashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Answers at once with the GPS provider's last known fix (null when there is none). */
    @SuppressLint("MissingPermission")
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        return Task.completada(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    /**
     * Registers listener for GPS fixes at the request's interval, delivered on looper (the calling
     * thread's looper, or the main one, when null). After the request's maximum number of updates
     * the registration is removed.
     */
    @SuppressLint("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        removeLocationUpdates(listener);
        android.location.LocationListener plataforma = new android.location.LocationListener() {
            int recibidas = 0;

            @Override
            public void onLocationChanged(Location location) {
                synchronized (registros) {
                    if (registros.get(listener) != this) {
                        return;
                    }
                }
                recibidas++;
                if (recibidas >= request.getMaxUpdates()) {
                    removeLocationUpdates(listener);
                }
                listener.onLocationChanged(location);
            }
        };
        synchronized (registros) {
            registros.put(listener, plataforma);
        }
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0f, plataforma, looper);
        return Task.completada(null);
    }

    /** Unregisters listener from the LocationManager; a listener not registered is ignored. */
    public Task<Void> removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener plataforma;
        synchronized (registros) {
            plataforma = registros.remove(listener);
        }
        if (plataforma != null) {
            manager.removeUpdates(plataforma);
        }
        return Task.completada(null);
    }
}
