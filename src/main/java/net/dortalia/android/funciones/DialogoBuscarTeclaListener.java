/*
 * Key listener of the search dialog, set by AlertSearchDialog. BuscarConEnter returns false for
 * any key but Enter, so the dialog handles other keys as usual. It runs the same search as the
 * Accept button only on Enter's ACTION_DOWN, yet consumes both the down and up events, so one
 * press searches once.
 */
package net.dortalia.android.funciones;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;

/**
 * Key listener for the search dialog. It keeps the same values as
 * DialogoBuscarListener, but its constructor takes rate before currency.
 */
public final class DialogoBuscarTeclaListener implements DialogInterface.OnKeyListener {
    private final long idempresasucursal;
    private final long idempresa;
    private final String idsession;
    private final String observaciones;
    private final String currency;
    private final Funciones funciones;
    private final boolean tomarpedido;
    private final Activity activity;
    private final RadioButton rdbClientes;
    private final RadioButton rdbProductos;
    /**
     * Its text is read when the key arrives, not when the listener is built.
     */
    private final AutoCompleteTextView edtBuscar;
    private final double rate;

    /**
     * Only currency and rate may be swapped without compiling silently, since they differ in type;
     * the long and String pairs before them still match by position only.
     */
    public DialogoBuscarTeclaListener(Funciones funciones, AutoCompleteTextView edtBuscar, RadioButton rdbClientes, RadioButton rdbProductos, Activity activity, String idsession, long idempresa, String observaciones, long idempresasucursal, boolean tomarpedido, double rate, String currency) {
        this.funciones = funciones;
        this.edtBuscar = edtBuscar;
        this.rdbClientes = rdbClientes;
        this.rdbProductos = rdbProductos;
        this.activity = activity;
        this.idsession = idsession;
        this.idempresa = idempresa;
        this.observaciones = observaciones;
        this.idempresasucursal = idempresasucursal;
        this.tomarpedido = tomarpedido;
        this.rate = rate;
        this.currency = currency;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // True tells the dialog that Enter was consumed and must not be handled further.
        return funciones.BuscarConEnter(edtBuscar, rdbClientes, rdbProductos, activity, idsession, idempresa, observaciones, idempresasucursal, tomarpedido, rate, currency, dialogInterface, keyCode, event);
    }
}
