package net.dortalia.android.funciones;

import android.view.View;
import android.widget.TextView;

import java.math.BigDecimal;

/**
 * Keeps the arguments given at construction and on each click passes them, with the clicked view,
 * to TecladoBorrarUltimo. BigDecimal is immutable, so valor never changes.
 */
public final class TecladoBorrarListener implements View.OnClickListener {
    private final BigDecimal valor;
    private final TextView textView;
    private final Funciones funciones;
    private final TextView otherTextView;
    private final boolean flag;

    public TecladoBorrarListener(Funciones funciones, TextView textView, boolean flag, TextView otherTextView, BigDecimal valor) {
        this.funciones = funciones;
        this.textView = textView;
        this.flag = flag;
        this.otherTextView = otherTextView;
        this.valor = valor;
    }

    @Override
    public void onClick(View v) {
        funciones.TecladoBorrarUltimo(textView, flag, otherTextView, valor, v);
    }
}
