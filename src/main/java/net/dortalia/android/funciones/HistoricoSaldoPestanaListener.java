package net.dortalia.android.funciones;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Every click receives the same AtomicReference. A value stored through it on one click is still
 * there on the next, and any other holder of that reference sees it too.
 */
public final class HistoricoSaldoPestanaListener implements View.OnClickListener {
    private final long id;
    private final Button boton1;
    private final Button boton2;
    private final Class clase;
    private final Bundle bundle;
    private final Funciones funciones;
    private final LinearLayout layout;
    private final AtomicReference referencia;

    public HistoricoSaldoPestanaListener(Funciones funciones, AtomicReference referencia, Class clase, Bundle bundle, long id, Button boton1, Button boton2, LinearLayout layout) {
        this.funciones = funciones;
        this.referencia = referencia;
        this.clase = clase;
        this.bundle = bundle;
        this.id = id;
        this.boton1 = boton1;
        this.boton2 = boton2;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        funciones.HistoricoSaldoCambiarPestana(referencia, clase, bundle, id, boton1, boton2, layout, v);
    }
}
