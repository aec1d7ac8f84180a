// Stand-in for Google Play services' GoogleApiAvailabilityLight. The machines have no Play services
// app, so this stand-in always answers that the services are available and up to date.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailabilityLight {
    /** Version of the stand-in services; any number works, nothing compares it. */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 1;

    GoogleApiAvailabilityLight() {
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Every code other than SUCCESS is treated as one the user can fix from the error dialog. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    /** The stand-in never posts an availability notification, so there is nothing to cancel. */
    public void cancelAvailabilityErrorNotifications(Context context) {
    }

    /** The stand-in services are never being updated. */
    public boolean isPlayServicesPossiblyUpdating(Context context, int versionCode) {
        return false;
    }
}
