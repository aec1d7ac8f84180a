package net.dortalia.android.funciones;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Keeps the target class and its Bundle. Every click passes the same Bundle instance, with
 * observacion and contexto, to HistoricoSaldoAlternarObservacion.
 */
public final class HistoricoSaldoObservacionListener implements View.OnClickListener {
    private final Class clase;
    private final Funciones funciones;
    private final Bundle extras;
    private final TextView observacion;
    private final Context contexto;

    public HistoricoSaldoObservacionListener(Funciones funciones, TextView observacion, Context contexto, Class clase, Bundle extras) {
        this.funciones = funciones;
        this.observacion = observacion;
        this.contexto = contexto;
        this.clase = clase;
        this.extras = extras;
    }

    @Override
    public void onClick(View view) {
        funciones.HistoricoSaldoAlternarObservacion(observacion, contexto, clase, extras, view);
    }
}
