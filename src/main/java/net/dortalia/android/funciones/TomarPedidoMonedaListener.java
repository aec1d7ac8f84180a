package net.dortalia.android.funciones;

import android.app.Activity;
import android.view.View;

/**
 * Binds one idempresa and one Monedas at construction. Every click forwards them and the clicked
 * view to TomarPedidoEnMoneda.
 */
public final class TomarPedidoMonedaListener implements View.OnClickListener {
    private final long idempresa;
    private final Activity activity;
    private final Funciones funciones;
    private final Monedas monedas;

    public TomarPedidoMonedaListener(Funciones funciones, Activity activity, long idempresa, Monedas monedas) {
        this.funciones = funciones;
        this.activity = activity;
        this.idempresa = idempresa;
        this.monedas = monedas;
    }

    @Override
    public void onClick(View v) {
        funciones.TomarPedidoEnMoneda(activity, idempresa, monedas, v);
    }
}
