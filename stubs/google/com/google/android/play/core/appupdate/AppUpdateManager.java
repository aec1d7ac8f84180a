// Stand-in for Play Core's AppUpdateManager. There is no Play Store on these machines: the stand-in
// always answers that no update is available, so no update flow starts and nothing installs.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    private static final String TAG = "AppUpdateManager";

    AppUpdateManager() {
    }

    /** Succeeds, on the main looper, with updateAvailability() == UPDATE_NOT_AVAILABLE. */
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Task.completada(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE));
    }

    /**
     * Starts no flow, since the stand-in never has an update; returns whether a flow started.
     * The exception is declared because callers catch it.
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        Log.i(TAG, "startUpdateFlowForResult: sin actualización disponible");
        return false;
    }

    /** Nothing is ever downloaded, so there is nothing to install. */
    public void completeUpdate() {
        Log.i(TAG, "completeUpdate: nada descargado");
    }

    /** No install ever happens with the stand-in, so a listener is never called and none is kept. */
    public void registerListener(InstallStateUpdatedListener listener) {
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
    }
}
