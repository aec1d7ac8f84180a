package net.dortalia.android.funciones;

import android.view.View;
import android.widget.TextView;

import java.math.BigDecimal;

/**
 * Keeps the arguments given at construction and on each click passes them, with the clicked view,
 * to TecladoDigito. BigDecimal is immutable, so maximo never changes.
 */
public final class TecladoDigitoListener implements View.OnClickListener {
    private final BigDecimal maximo;
    private final TextView txtValor;
    private final Funciones funciones;
    private final TextView lblBase;
    private final boolean permitirMayor;

    public TecladoDigitoListener(Funciones funciones, TextView txtValor, boolean permitirMayor, TextView lblBase, BigDecimal maximo) {
        this.funciones = funciones;
        this.txtValor = txtValor;
        this.permitirMayor = permitirMayor;
        this.lblBase = lblBase;
        this.maximo = maximo;
    }

    @Override
    public void onClick(View v) {
        funciones.TecladoDigito(txtValor, permitirMayor, lblBase, maximo, v);
    }
}
