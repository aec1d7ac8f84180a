package net.dortalia.android.interfaces;

import com.google.android.gms.maps.model.LatLng;

/**
 * Callback that receives a LatLng along with the caller's manual flag.
 */
public interface MyLatLng {

    void onCallBackLatLng(LatLng LatLng, boolean manual);

}
