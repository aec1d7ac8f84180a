// Stand-in for Google Play services' SupportMapFragment: an androidx Fragment whose content is a
// plain coloured View (no map is rendered) and whose getMapAsync hands the callback, on the main
// looper, the fragment's stand-in GoogleMap (always the same one for a fragment).
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap googleMap;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vista = new View(inflater.getContext());
        vista.setBackgroundColor(Color.rgb(0xE3, 0xEA, 0xD9));
        return vista;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (googleMap == null) {
            googleMap = new GoogleMap();
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(googleMap));
    }
}
