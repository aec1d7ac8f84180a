// Stand-in for Play Core's InstallState: the install status an InstallStateUpdatedListener is told.
// The stand-in manager never installs anything; a test can build one to drive a listener.
package com.google.android.play.core.install;

public class InstallState {
    private final int installStatus;

    public InstallState(int installStatus) {
        this.installStatus = installStatus;
    }

    /** One of the InstallStatus constants. */
    public int installStatus() {
        return installStatus;
    }
}
