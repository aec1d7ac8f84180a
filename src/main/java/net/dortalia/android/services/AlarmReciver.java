/*
 * Runs on each alarm broadcast. It logs the device state, and when every sync condition holds it
 * loads the stored accounts from the database and passes them to SynchAll.
 */
package net.dortalia.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;

public class AlarmReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Funciones f = new Funciones(context);

        Log.d("AlarmReciver", "Alarm onReceive: " + f.FechaHoraHoy());

        //Se comprueba nuevo para enviar la sincronizacion
        Log.d("AlarmReciver", "Alarm execute." +
                "\nService no is running?: " + f.NoEsServiceRunning() +
                "\nNetwork is available?: " + f.isNetworkAvailable(context) +
                "\nApp is running?: " + f.AppRunning() +
                "\nRoaming is connected?: " + f.isRoaming() +
                "\nWifi connected?: " + f.isWifi());

        // All five checks must pass: a network is available, NoEsServiceRunning is true, the app
        // is not running, the link is Wi-Fi and it is not roaming. If any one fails, this
        // broadcast does nothing beyond the log lines above.
        if (f.isNetworkAvailable(context) && f.NoEsServiceRunning() && !f.AppRunning() && f.isWifi() && !f.isRoaming()) {
            List<Cuentas> listcuentas = BaseDatos.getCuentas(context, f);
            Log.d("AlarmReceiver", "Alarm Execute Synch: " + f.FechaHoraHoy());
            f.SynchAll(context, listcuentas, null);
        }
    }
}
