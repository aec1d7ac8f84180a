package net.dortalia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Robolectric's receiver shadow (robolectric.properties), with the context Android hands onReceive:
 * the one the receiver was registered with (e.g. the screen that registered it; Escenario gives
 * those their screen), where Robolectric hands it the sender's.
 */
@Implements(BroadcastReceiver.class)
public class ReceptorConSuContexto extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver receptor;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        for (ShadowApplication.Wrapper r : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (r.broadcastReceiver == receptor) {
                context = r.context;
                break;
            }
        super.onReceive(context, intent, abort);
    }
}
