// Stand-in for Play Core's InstallStatus constants (progress of an in-app update install).
package com.google.android.play.core.install.model;

public final class InstallStatus {
    public static final int DOWNLOADED = 1;
    public static final int INSTALLED = 2;

    private InstallStatus() {
    }
}
