/*
 * Turns location broadcasts into map state. onReceive reads the "location", "accuracy", "complete"
 * and "error" extras, stores the position and accuracy in fields, and reports the position to the
 * MyLatLng callback. PosicionMapa reads those same fields, or a position passed in, to draw a
 * draggable marker and an accuracy circle, centre the camera, and fill an EditText with an
 * address. getAddress reverse-geocodes with the platform Geocoder. On an IOException it falls back
 * to getStringFromLocation, which queries the Google Geocoding web API over HTTPS. Nothing is
 * drawn until a broadcast or a caller has supplied a position.
 */
package net.dortalia.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import net.dortalia.android.R;
import net.dortalia.android.funciones.EmpresasSucursales;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.interfaces.MyLatLng;

import org.json.JSONArray;
import org.json.JSONObject;

public class GpsReceiver extends BroadcastReceiver {
    private final static String TAG = "GpsReceiver";
    /**
     * Context given at construction, not the one onReceive gets; it backs the Geocoder and the
     * marker title string.
     */
    final Context context;
    final Funciones f;
    /**
     * Last known position, null until a broadcast with a location arrives or PosicionMapa receives
     * a non-null one.
     */
    LatLng latLng;
    /**
     * Stays 0 until the first broadcast that carries a location.
     */
    float accuracy;
    Location location;
    /**
     * May be null, in which case onReceive only stores and logs.
     */
    private final MyLatLng mCallBack;

    public GpsReceiver(Context context, Funciones f, MyLatLng mCallBack) {
        this.context = context;
        this.f = f;
        this.mCallBack = mCallBack;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no extras, or with extras but no "location" parcel, is ignored and
        // latLng and accuracy keep their previous values.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            location = (Location) extras.getParcelable("location");
            if (location != null) {
                String address = extras.getString("address");
                // The fix's accuracy in meters becomes the circle radius in PosicionMapa.
                accuracy = extras.getFloat("accuracy");
                boolean complete = extras.getBoolean("complete");
                boolean error = extras.getBoolean("error");
                String text = extras.getString("text");
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
                Log.d(TAG, "*****************************************");
                Log.d(TAG, "Latitud: " + location.getLatitude());
                Log.d(TAG, "Longitud: " + location.getLongitude());
                Log.d(TAG, "Address: " + address);
                Log.d(TAG, "Complete: " + complete);
                Log.d(TAG, "Error: " + error);
                Log.d(TAG, "Text: " + text);
                Log.d(TAG, "*****************************************");
                // The flag is false only when complete is false and error is true. For example
                // complete=false, error=true gives false, while complete=true, error=true gives
                // true.
                if (mCallBack != null)
                    mCallBack.onCallBackLatLng(latLng, complete || !error);
            }
        }
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /**
     * A non-null latLng replaces the stored position and null reuses the last one. getAddress runs
     * inline, so this call waits for the Geocoder or the HTTPS fallback before it touches the map.
     */
    public void PosicionMapa(LatLng latLng, GoogleMap mMap, boolean showMarker, EmpresasSucursales empresasSucursales, EditText address) {
        String direccion;
        if (latLng != null)
            this.latLng = latLng;

        if (this.latLng != null) {
            Log.d(TAG, "PosicionMapa: latlng.latitude: " + this.latLng.latitude + ", latlng.longitude" + this.latLng.longitude);
            direccion = getAddress(this.latLng.latitude, this.latLng.longitude);
            // Clearing first removes the previous marker and circle, so repeated calls leave one
            // of each on the map.
            mMap.clear();
            // Creating an instance of MarkerOptions
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.draggable(true);
            // Setting the position for the marker
            markerOptions.position(this.latLng)
                    .title(context.getString(R.string.EstasAqui))
                    .snippet(direccion);
            // Placing a marker on the position
            Marker marker = mMap.addMarker(markerOptions);

            //Mostrar el Radio
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(this.latLng);
            circleOptions.radius(accuracy);
            circleOptions.strokeWidth(1.0f);
            circleOptions.strokeColor(Color.argb(255, 0, 0, 255));
            circleOptions.fillColor(Color.argb(10, 0, 0, 255));
            Circle circle = mMap.addCircle(circleOptions);
            circle.setCenter(this.latLng);
            circle.setRadius(accuracy);
            circle.setVisible(true);

            // Traslada la cámara a las nuevas coordenas
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.latLng, 18f));

            if (marker != null)
                marker.setPosition(this.latLng);

            // If showMarker is set and the geocode is non-empty, the geocoded text is used. If
            // showMarker is false, that text is used only when idsucursal is 0. A positive
            // idsucursal uses the branch's stored Direccion instead. Any other case leaves the
            // field as it was. empresasSucursales is dereferenced whenever the first test fails,
            // so it must be non-null then.
            if (showMarker && !f.EsVacio(direccion))
                address.setText(direccion);
            else if (!f.EsVacio(direccion) && empresasSucursales.idsucursal == 0)
                address.setText(direccion);
            else if (empresasSucursales.idsucursal > 0)
                address.setText(empresasSucursales.Direccion);
        }
    }

    /**
     * Returns "" when the Geocoder finds nothing or throws anything other than IOException.
     * Non-empty parts are joined with ", ". For example, a line "Calle 1", locality "Talca" and
     * country "Chile" give "Calle 1, Talca, Chile".
     */
    private String getAddress(double lat, double lng) {
        String texto = "";
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // Only the first match is requested and used.
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            if (null != addresses && addresses.size() > 0) {
                Address address = addresses.get(0);
                texto = "" +
                        (!f.EsVacio(address.getAddressLine(0)) ? (f.FixNullString(address.getAddressLine(0)) + ", ") : "") +
                        (!f.EsVacio(address.getLocality()) ? (f.FixNullString(address.getLocality()) + ", ") : "") +
                        (!f.EsVacio(address.getSubAdminArea()) ? (f.FixNullString(address.getSubAdminArea()) + ", ") : "") +
                        (!f.EsVacio(address.getPostalCode()) ? (f.FixNullString(address.getPostalCode()) + ", ") : "") +
                        (!f.EsVacio(address.getAdminArea()) ? (f.FixNullString(address.getAdminArea()) + ", ") : "") +
                        (!f.EsVacio(address.getCountryName()) ? f.FixNullString(address.getCountryName()) : "");
            }
        } catch (IOException e) {
            // An IOException from the platform Geocoder switches to the web API lookup, whose
            // result, possibly "", replaces texto.
            texto = getStringFromLocation(lat, lng);
            Funciones.CrashlyticsLogException(e);
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        }
        return texto;
    }

    /**
     * Returns "" on any failure. address is only assigned after the JSON has been parsed, and
     * every exception is caught and logged.
     */
    private String getStringFromLocation(double lat, double lng) {
        // Locale.ENGLISH keeps a dot decimal separator, so -33.45, -70.66 becomes
        // "latlng=-33.450000,-70.660000" even where the device uses commas. The language parameter
        // takes the device's language code.
        final String uri = String.format(Locale.ENGLISH,
                "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language=" +
                        Locale.getDefault().getLanguage(), lat, lng);
        InputStream inputStream = null;
        InputStreamReader in = null;
        HttpsURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;
        String address = "";
        try {
            URL url = new URL(uri);
            urlConnection = f.getUrlConnection(url);
            inputStream = urlConnection.getInputStream();

            in = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(in);

            // Lines are appended without separators. The JSON parser does not need the newlines.
            StringBuffer json = new StringBuffer();

            String line;
            while ((line = bufferedReader.readLine()) != null)
                json.append(line);

            JSONObject jsonObject = new JSONObject(json.toString());

            List<Address> addresses = new ArrayList<>();

            // Any other status, such as "ZERO_RESULTS", leaves the list empty, so the method
            // returns "".
            if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                JSONArray results = jsonObject.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    String indiStr = result.getString("formatted_address");
                    Address resultado = new Address(Locale.getDefault());
                    resultado.setAddressLine(0, indiStr);
                    addresses.add(resultado);
                }
            }

            if (addresses.size() > 0) {
                Address address1 = addresses.get(0);
                address = "" +
                        (!f.EsVacio(address1.getAddressLine(0)) ? (f.FixNullString(address1.getAddressLine(0)) + ", ") : "") +
                        (!f.EsVacio(address1.getLocality()) ? (f.FixNullString(address1.getLocality()) + ", ") : "") +
                        (!f.EsVacio(address1.getSubAdminArea()) ? (f.FixNullString(address1.getSubAdminArea()) + ", ") : "") +
                        (!f.EsVacio(address1.getPostalCode()) ? (f.FixNullString(address1.getPostalCode()) + ", ") : "") +
                        (!f.EsVacio(address1.getAdminArea()) ? (f.FixNullString(address1.getAdminArea()) + ", ") : "") +
                        (!f.EsVacio(address1.getCountryName()) ? f.FixNullString(address1.getCountryName()) : "");
                // Removes the ", " left behind when the country part is empty.
                if (address.endsWith(", "))
                    address = address.substring(0, address.length() - 2);
            }

        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        } finally {
            // Each resource is null-checked because the exception may have struck before it was
            // created.
            try {
                if (inputStream != null)
                    inputStream.close();
                if (in != null)
                    in.close();
                if (bufferedReader != null)
                    bufferedReader.close();
                if (urlConnection != null)
                    urlConnection.disconnect();
            } catch (Exception e) {
                Funciones.CrashlyticsLogException(e);
            }
        }
        return address;

    }
}
