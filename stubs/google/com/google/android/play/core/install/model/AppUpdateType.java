// Stand-in for Play Core's AppUpdateType constants (the kind of in-app update flow asked for).
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
