// Stand-in for Play Core's AppUpdateInfo: what the stand-in AppUpdateManager knows about an update
// (always that none is available).
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    /** One of the UpdateAvailability constants. */
    public int updateAvailability() {
        return updateAvailability;
    }
}
