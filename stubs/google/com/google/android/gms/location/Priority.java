// Stand-in for Google Play services' location Priority constants. The stand-in client always
// reads the GPS provider, whatever priority is asked.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 1;

    private Priority() {
    }
}
