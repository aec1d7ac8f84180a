/*
 * Forwards each click, with the clicked view, to HistoricoSaldoCambiarPestana, together with the
 * references and ids captured at construction.
 */
package net.dortalia.android.funciones;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicReference;

public final class HistoricoSaldoPestanaListener implements View.OnClickListener {
    private final long idempresa;
    private final Button btnAbonos;
    private final Button btnUsados;
    private final Class clase;
    private final Bundle extras;
    private final Funciones funciones;
    private final LinearLayout listado;
    /**
     * The raw AtomicReference is shared with whoever created the listener, so a value set through
     * it by either side is seen by the other.
     */
    private final AtomicReference referencia;

    /**
     * btnAbonos and btnUsados are both Buttons, so passing them in swapped order would still
     * compile.
     */
    public HistoricoSaldoPestanaListener(Funciones funciones, AtomicReference referencia, Class clase, Bundle extras, long idempresa, Button btnAbonos, Button btnUsados, LinearLayout listado) {
        this.funciones = funciones;
        this.referencia = referencia;
        this.clase = clase;
        this.extras = extras;
        this.idempresa = idempresa;
        this.btnAbonos = btnAbonos;
        this.btnUsados = btnUsados;
        this.listado = listado;
    }

    @Override
    public void onClick(View v) {
        funciones.HistoricoSaldoCambiarPestana(referencia, clase, extras, idempresa, btnAbonos, btnUsados, listado, v);
    }
}
