/*
 * Receives broadcasts reporting an account's synchronization progress, copies their extras into a
 * freshly loaded Cuentas object's Synch state, and asks the list adapter to redraw that account's
 * row. Broadcasts that lack extras, a target package or an action, or that target another package,
 * are ignored.
 */
package net.dortalia.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import net.dortalia.android.adapters.AdapterCuentas;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;

public class SynchReceiver extends BroadcastReceiver {

    final Funciones f;
    final AdapterCuentas adapter;

    @SuppressWarnings("unused")
    @Override
    public IBinder peekService(Context myContext, Intent service) {
        return super.peekService(myContext, service);
    }

    public SynchReceiver(AdapterCuentas adapter, Funciones f) {
        this.f = f;
        this.adapter = adapter;
    }

    @SuppressWarnings("unused")
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();

        if(intent.getPackage()==null ||extras==null){
            return;
        }
        // Only intents explicitly addressed to this app's own package pass; the package comparison
        // ignores case.
        if (intent.getAction()==null || !intent.getPackage().equalsIgnoreCase(context.getPackageName())){
            return;
        }

        // Bundle.getInt returns 0 when "id" is absent.
        Cuentas cuentas = new Cuentas(context, f, extras.getInt("id"));

        int position = cuentas.getPosition();

        cuentas.Synch.Activo = extras.getBoolean("activo");
        cuentas.Synch.Error = extras.getBoolean("error");
        cuentas.Synch.Progress = extras.getInt("progress");
        cuentas.Synch.Text = extras.getString("TEXT");
        cuentas.Synch.Reintentar = extras.getBoolean("reintentar");


        // With no adapter there is no list to refresh.
        if(adapter !=null && cuentas.getId()>0) {
            adapter.Refresh(position, cuentas);
        }
    }
}
