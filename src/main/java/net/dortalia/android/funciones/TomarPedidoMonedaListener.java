package net.dortalia.android.funciones;

import android.app.Activity;
import android.view.View;

/**
 * Binds one id and one Monedas at construction. Every click forwards them and the clicked view to
 * TomarPedidoEnMoneda.
 */
public final class TomarPedidoMonedaListener implements View.OnClickListener {
    private final long id;
    private final Activity activity;
    private final Funciones funciones;
    private final Monedas monedas;

    public TomarPedidoMonedaListener(Funciones funciones, Activity activity, long id, Monedas monedas) {
        this.funciones = funciones;
        this.activity = activity;
        this.id = id;
        this.monedas = monedas;
    }

    @Override
    public void onClick(View v) {
        funciones.TomarPedidoEnMoneda(activity, id, monedas, v);
    }
}
