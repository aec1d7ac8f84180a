/*
 * Checks that the app Robolectric starts is an App and that it has created its three notification
 * channels, each with the expected name and importance.
 */
package net.dortalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsAndCreatesItsNotificationChannels() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Only the running-sync channel is high importance; the completed-sync and location
        // channels are low.
        assertChannel(nm, App.CHANNEL_RUN, app.getString(R.string.Sincronizar), NotificationManager.IMPORTANCE_HIGH);
        assertChannel(nm, App.CHANNEL_STOP, app.getString(R.string.SincronizacionCompleta), NotificationManager.IMPORTANCE_LOW);
        assertChannel(nm, App.GPSCHANNEL_RUN, app.getString(R.string.Localizacion), NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Passing the id as the assertion message names the missing channel. getName returns a
     * CharSequence, so it is turned into a String before comparing.
     */
    private static void assertChannel(NotificationManager nm, String id, String name, int importance) {
        NotificationChannel channel = nm.getNotificationChannel(id);
        assertNotNull(id, channel);
        assertEquals(name, channel.getName().toString());
        assertEquals(importance, channel.getImportance());
    }
}
