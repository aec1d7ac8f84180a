// Stand-in for Google Play services' CancellationToken, the type of the token argument of
// FusedLocationProviderClient.getCurrentLocation. The app passes null; the stand-in answers at once,
// so there is nothing to cancel.
package com.google.android.gms.tasks;

public abstract class CancellationToken {
}
