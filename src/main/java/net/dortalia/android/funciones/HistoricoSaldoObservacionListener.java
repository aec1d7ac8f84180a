package net.dortalia.android.funciones;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Keeps the target class and its Bundle. Every click passes the same Bundle instance, with
 * textView and contexto, to HistoricoSaldoAlternarObservacion.
 */
public final class HistoricoSaldoObservacionListener implements View.OnClickListener {
    private final Class clase;
    private final Funciones funciones;
    private final Bundle bundle;
    private final TextView textView;
    private final Context contexto;

    public HistoricoSaldoObservacionListener(Funciones funciones, TextView textView, Context contexto, Class clase, Bundle bundle) {
        this.funciones = funciones;
        this.textView = textView;
        this.contexto = contexto;
        this.clase = clase;
        this.bundle = bundle;
    }

    @Override
    public void onClick(View view) {
        funciones.HistoricoSaldoAlternarObservacion(textView, contexto, clase, bundle, view);
    }
}
