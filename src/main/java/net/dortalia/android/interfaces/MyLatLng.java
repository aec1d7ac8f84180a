package net.dortalia.android.interfaces;

import com.google.android.gms.maps.model.LatLng;

/**
 * Callback that receives a LatLng along with the caller's completion flag.
 */
public interface MyLatLng {

    void onCallBackLatLng(LatLng latLng, boolean completo);

}
