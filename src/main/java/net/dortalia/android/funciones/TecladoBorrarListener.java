package net.dortalia.android.funciones;

import android.view.View;
import android.widget.TextView;

import java.math.BigDecimal;

/**
 * Keeps the arguments given at construction and on each click passes them, with the clicked view,
 * to TecladoBorrarUltimo. BigDecimal is immutable, so maximo never changes.
 */
public final class TecladoBorrarListener implements View.OnClickListener {
    private final BigDecimal maximo;
    private final TextView txtValor;
    private final Funciones funciones;
    private final TextView lblBase;
    private final boolean permitirMayor;

    public TecladoBorrarListener(Funciones funciones, TextView txtValor, boolean permitirMayor, TextView lblBase, BigDecimal maximo) {
        this.funciones = funciones;
        this.txtValor = txtValor;
        this.permitirMayor = permitirMayor;
        this.lblBase = lblBase;
        this.maximo = maximo;
    }

    @Override
    public void onClick(View v) {
        funciones.TecladoBorrarUltimo(txtValor, permitirMayor, lblBase, maximo, v);
    }
}
