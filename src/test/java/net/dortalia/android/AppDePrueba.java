package net.dortalia.android;

import android.content.ComponentName;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

/**
 * The app as Robolectric starts it (robolectric.properties), plus what Android does before
 * Application.onCreate and Robolectric leaves out: it creates the manifest's content providers,
 * here androidx.startup's InitializationProvider, which initializes WorkManager (App schedules
 * SynchWork). Each test's app is a new process for them: the instances the previous test's app
 * left in their static fields are dropped (and its WorkManager threads stopped) first.
 */
public class AppDePrueba extends App {
    @Override
    public void onCreate() {
        try {
            WorkManagerImpl anterior = (WorkManagerImpl) poner(WorkManagerImpl.class, "sDefaultInstance");
            poner(WorkManagerImpl.class, "sDelegatedInstance");
            poner(AppInitializer.class, "sInstance");
            if (anterior != null) {
                ((ExecutorService) anterior.getConfiguration().getExecutor()).shutdown();
                ((ExecutorService) anterior.getConfiguration().getTaskExecutor()).shutdown();
            }
            new InitializationProvider().attachInfo(this,
                    getPackageManager().getProviderInfo(new ComponentName(this, InitializationProvider.class), 0));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** Empties a static field; returns what it held. */
    private static Object poner(Class<?> clase, String campo) throws ReflectiveOperationException {
        Field f = clase.getDeclaredField(campo);
        f.setAccessible(true);
        Object valor = f.get(null);
        f.set(null, null);
        return valor;
    }
}
