/*
 * Defines a WorkManager worker that synchronizes every account stored in BaseDatos in the
 * background. getLaunchRequest schedules it as one unique daily job that waits for a network
 * connection and for battery and storage not to be low. Each run of doWork shows a "preparing"
 * notification, calls SynchAll and then moves the worker to the foreground. The foreground step
 * reuses the same notification id.
 */
package net.dortalia.android.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import net.dortalia.android.Main;
import net.dortalia.android.R;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.NotificationHelp;

public class SynchWork extends Worker {
    public static final String TAG = "SynchWork";
    private final Funciones f;
    private NotificationHelp notificationHelp;
    private final int idnotification;


    public SynchWork(Context context, WorkerParameters parameter) {
        super(context, parameter);
        this.f = new Funciones(context);
        // Each worker instance gets its own id, shared by the progress notification and the
        // foreground info, so both refer to one notification.
        this.idnotification = Funciones.GenerarID();
    }

    public static void getLaunchRequest(Context context, String tag){
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .setRequiresStorageNotLow(true)
                .build();
        // Once a day; KEEP leaves an already enqueued schedule as it is at each start of the app.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SynchWork.class, 1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .addTag(tag)
                .build();
        // The tag also serves as the unique work name, so calls with different tags create
        // separate schedules.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, request);
    }


    @NonNull
    @Override
    public Result doWork() {

        // The periodic request built above sets no input data, so runs started from it read an id
        // of 0.
        Cuentas cuentas = new Cuentas(getApplicationContext(), f, getInputData().getInt("id", 0));
        notificationHelp = new NotificationHelp(getApplicationContext(), cuentas, 2, idnotification, Main.class);

         notificationHelp.Update(android.R.drawable.stat_notify_sync,getApplicationContext().getString(R.string.Sincronizacion_Programada),getApplicationContext().getString(R.string.SincronizarNotificacionPreparando),  "", 100);

        f.SynchAll(getApplicationContext(), BaseDatos.getCuentas(getApplicationContext(), f),null);
        // createForegroundInfo reads notificationHelp, so this call must stay after that field is
        // assigned earlier in doWork.
        setForegroundAsync(createForegroundInfo());

        return Result.success();
    }
    @NonNull
    private ForegroundInfo createForegroundInfo() {
        return new ForegroundInfo(idnotification, notificationHelp.notificationBuilder.build());
    }

}
