/*
 * Wraps the map view in a frame that inspects every touch before passing it on: a press records
 * the time, and a release more than SCROLL_TIME later calls back the host activity, which the
 * constructor requires to implement UpdateMapAfterUserInterection.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

// Avisa a la actividad anfitriona cuando el usuario termina de interactuar con el mapa
public class TouchableWrapper extends FrameLayout {

    /**
     * Milliseconds a press must last before its release counts as a finished map interaction.
     */
    private static final long SCROLL_TIME = 200L;

    private long lastTouched = 0;
    private final UpdateMapAfterUserInterection updateMapAfterUserInterection;

    public TouchableWrapper(Context context) {
        super(context);
        // Force the host activity to implement the UpdateMapAfterUserInterection Interface
        try {
            // If the host lacks the interface, the cast throws; the error is recorded and
            // rethrown, so no wrapper is built without a listener.
            this.updateMapAfterUserInterection = (UpdateMapAfterUserInterection) context;
        } catch (ClassCastException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouched = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                // A press at 1000 ms and a release at 1250 ms give a gap of 250, above 200, so the
                // callback runs; a release at 1150 ms gives 150, and it does not.
                if (SystemClock.uptimeMillis() - lastTouched > SCROLL_TIME) {
                    updateMapAfterUserInterection.onUpdateMapAfterUserInterection();
                }
            default:
                break;
        }
        // Every event still reaches the children, so the map keeps its own gestures.
        return super.dispatchTouchEvent(event);
    }

    public interface UpdateMapAfterUserInterection {
        void onUpdateMapAfterUserInterection();
    }

}
