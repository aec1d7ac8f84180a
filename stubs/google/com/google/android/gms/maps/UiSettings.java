// Stand-in for Google Play services' maps UiSettings: remembers the settings of the stand-in
// GoogleMap (no controls are drawn).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = false;

    UiSettings() {
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
