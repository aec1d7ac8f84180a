// Stand-in for Google Play services' ConnectionResult (availability result codes). Only SUCCESS is
// used by the app; the stand-in services are always available.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
