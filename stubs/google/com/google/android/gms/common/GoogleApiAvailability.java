// Stand-in for Google Play services' GoogleApiAvailability: a single instance that reports the
// services as available (see GoogleApiAvailabilityLight) and can show a plain error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability instancia = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instancia;
    }

    /**
     * Shows a dialog naming the error code; closing it (back key or its button) cancels it and
     * calls cancelListener. requestCode is kept for the caller's onActivityResult, which the
     * stand-in never triggers. Returns whether a dialog was shown.
     */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return false;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Servicios no disponibles (código " + errorCode + ")")
                .setPositiveButton(android.R.string.ok, (d, which) -> d.cancel())
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
        return true;
    }
}
