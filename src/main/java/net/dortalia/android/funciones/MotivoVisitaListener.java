/*
 * Click listener that stores a position, a layout, an activity and a company id at construction.
 * On each click it passes them, with the clicked view, to Funciones.RegistrarVisitaMotivo. All
 * fields are final, so every click sends the same values.
 */
package net.dortalia.android.funciones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * posicion is fixed at construction. It does not follow any later reordering of the layout's
 * children.
 */
public final class MotivoVisitaListener implements View.OnClickListener {
    private final long idempresa;
    private final int posicion;
    private final Funciones funciones;
    private final Activity activity;
    private final LinearLayout layout;

    public MotivoVisitaListener(Funciones funciones, int posicion, LinearLayout layout, Activity activity, long idempresa) {
        this.funciones = funciones;
        this.posicion = posicion;
        this.layout = layout;
        this.activity = activity;
        this.idempresa = idempresa;
    }

    @Override
    public void onClick(View v) {
        // The clicked view goes last, and it is the only argument that can differ between clicks.
        funciones.RegistrarVisitaMotivo(posicion, layout, activity, idempresa, v);
    }
}
