package net.dortalia.android;

import android.content.ComponentName;
import android.content.ContentProvider;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

/**
 * The app as Robolectric starts it (robolectric.properties), plus what Android does before
 * Application.onCreate and Robolectric leaves out: it creates the manifest's content providers
 * that start something, androidx.startup's InitializationProvider (which initializes WorkManager:
 * App schedules SynchWork) and PicassoProvider (which gives Picasso.get() its context). Each
 * test's app is a new process for them: the instances the previous test's app left in their
 * static fields are dropped first (and WorkManager's threads stopped).
 */
public class AppDePrueba extends App {
    @Override
    public void onCreate() {
        try {
            WorkManagerImpl trabajos = (WorkManagerImpl) vaciar(WorkManagerImpl.class, "sDefaultInstance");
            vaciar(WorkManagerImpl.class, "sDelegatedInstance");
            vaciar(AppInitializer.class, "sInstance");
            vaciar(Picasso.class, "singleton");
            if (trabajos != null) {
                ((ExecutorService) trabajos.getConfiguration().getExecutor()).shutdown();
                ((ExecutorService) trabajos.getConfiguration().getTaskExecutor()).shutdown();
            }
            for (ContentProvider proveedor : new ContentProvider[]{new InitializationProvider(), new PicassoProvider()})
                proveedor.attachInfo(this, getPackageManager().getProviderInfo(new ComponentName(this, proveedor.getClass()), 0));
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** Empties a static field; returns what it held. */
    private static Object vaciar(Class<?> clase, String campo) throws ReflectiveOperationException {
        Field f = clase.getDeclaredField(campo);
        f.setAccessible(true);
        Object valor = f.get(null);
        f.set(null, null);
        return valor;
    }
}
