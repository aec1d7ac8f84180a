// Stand-in for Google Play services' CameraUpdate: a change of camera target and/or zoom that the
// stand-in GoogleMap applies to its camera position. Made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    /** null keeps the current target. */
    private final LatLng destino;
    /** null keeps the current zoom. */
    private final Float zoom;

    CameraUpdate(LatLng destino, Float zoom) {
        this.destino = destino;
        this.zoom = zoom;
    }

    CameraPosition aplicar(CameraPosition actual) {
        return new CameraPosition(destino != null ? destino : actual.target, zoom != null ? zoom : actual.zoom);
    }
}
