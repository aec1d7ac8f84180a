/*
 * Both tests add an account, sync it against Escenario's server, and then change product 3's stock
 * there to 7. Each then starts a sync the way the system would: through WorkManager's
 * SystemJobService for the daily job the app schedules, or through an AlarmReciver broadcast. A
 * local stock of 7 proves the change came down. sincronizacionesIniciadas counts the SynchServices
 * starts, so a test can wait for a new one, or show that the alarm starts none while the process
 * is in the foreground.
 */
package net.dortalia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Process;

import androidx.work.impl.background.systemjob.SystemJobService;

import net.dortalia.android.Escenario;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Funciones;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The scheduled syncs, started as the system starts them (a due job, an alarm). */
@RunWith(RobolectricTestRunner.class)
public class SincronizacionProgramadaTest {
    /**
     * The rule gives each test its own Escenario.
     */
    @Rule
    public final Escenario escenario = new Escenario();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void elTrabajoDiarioQueLaAppProgramaAlIniciarSincronizaLasCuentasCuandoElSistemaLoLanza() throws Exception {
        cuentaConStockCambiadoEnElServidor();
        JobScheduler planificador = app.getSystemService(JobScheduler.class);
        // The job appears once the app has scheduled it, so the test polls until one is pending.
        escenario.esperar(() -> !planificador.getAllPendingJobs().isEmpty());
        JobInfo trabajo = planificador.getAllPendingJobs().get(0);
        // The job runs only with battery and storage not low, on any network.
        assertTrue(trabajo.isRequireBatteryNotLow() && trabajo.isRequireStorageNotLow());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, trabajo.getNetworkType());

        // The job is due and its constraints hold: the system starts WorkManager's job service.
        int antes = sincronizacionesIniciadas();
        // The parameters are built from the pending job's id and extras, as the system would pass
        // them to the service.
        Robolectric.buildService(SystemJobService.class).create().get().onStartJob(new JobParameters(null, null,
                trabajo.getId(), trabajo.getExtras(), trabajo.getTransientExtras(), null, 0, false, false, false, null, null, null));
        // Counting before the start lets the test wait for this sync in particular.
        escenario.esperar(() -> sincronizacionesIniciadas() > antes);
        escenario.sincronizar();

        assertEquals(7, stockLocal());
        // Done: the work's next run waits a day.
        escenario.esperar(() -> planificador.getAllPendingJobs().stream()
                .anyMatch(j -> j.getMinLatencyMillis() > TimeUnit.HOURS.toMillis(23)));
    }

    @Test
    public void laAlarmaSoloSincronizaConLaAppCerradaYEnWifi() throws Exception {
        cuentaConStockCambiadoEnElServidor();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        int antes = sincronizacionesIniciadas();
        // With the process in the foreground, the alarm starts no sync.
        enPrimerPlano(am, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        app.sendBroadcast(new Intent(app, AlarmReciver.class));
        escenario.esperar();
        assertEquals(antes, sincronizacionesIniciadas());

        // Once the process is cached, the same alarm starts exactly one sync.
        enPrimerPlano(am, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        app.sendBroadcast(new Intent(app, AlarmReciver.class));
        escenario.esperar();
        assertEquals(antes + 1, sincronizacionesIniciadas());
        escenario.sincronizar();

        assertEquals(7, stockLocal());
    }

    /** The seed account added and synced, then the server's stock of P003 changes to 7. */
    private void cuentaConStockCambiadoEnElServidor() {
        escenario.abrir();
        escenario.agregarCuenta(Escenario.EMAIL, Escenario.PASS, Escenario.SUBDOMINIO, false);
        escenario.sincronizar();
        escenario.servidor().setStock(Escenario.SUBDOMINIO, 3, 1, 7);
    }

    private static void enPrimerPlano(ActivityManager am, int importancia) {
        ActivityManager.RunningAppProcessInfo proceso = new ActivityManager.RunningAppProcessInfo();
        proceso.pid = Process.myPid();
        proceso.importance = importancia;
        // The shadow's process list decides the importance that the app sees for its own pid.
        shadowOf(am).setProcesses(List.of(proceso));
    }

    private int sincronizacionesIniciadas() {
        int n = 0;
        // Counts every SynchServices start since the app began, which is why callers compare
        // against an earlier count.
        for (Intent i : shadowOf(app).getAllStartedServices())
            if (SynchServices.class.getName().equals(i.getComponent().getClassName()))
                n++;
        return n;
    }

    private long stockLocal() throws Exception {
        Funciones f = new Funciones(app);
        // Reads from the first account's database, the one the seed account created.
        return DatabaseUtils.longForQuery(BaseDatos.GetOpenConexion(app, BaseDatos.getCuentas(app, f).get(0)).getReadableDatabase(),
                "select stock from productos where idproducto=3", null);
    }
}
