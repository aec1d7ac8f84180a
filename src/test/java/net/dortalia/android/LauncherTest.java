/*
 * Checks that the package's launch intent targets Main, and that Main, started with that intent
 * and no accounts, shows the empty layout, hides the list and shows both add buttons.
 */
package net.dortalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensMainWithItsEmptyAccountList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Main.class.getName(), launcher.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so the visibilities read
        // below are the ones a user would see.
        Activity main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutEmpty).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.recyclerView).getVisibility());
        assertTrue(main.findViewById(R.id.btnAgregar).isShown());
        assertTrue(main.findViewById(R.id.btnAgregarCuenta).isShown());
    }
}
