/*
 * Stops SynchServices on any broadcast it gets, sending a STOP extra.
 */
package net.dortalia.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SynchStopReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent stopIntent = new Intent(context, SynchServices.class);

        Bundle bundle = new Bundle();
        bundle.putString("STOP", "net.dortalia.andoid.STOP_SYNCH");
        stopIntent.putExtras(bundle);

        // stopService picks the service by its class alone; the extras do not choose it.
        context.stopService(stopIntent);
    }
}
