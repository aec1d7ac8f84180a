/*
 * Accept listener of AlertSearchDialog's search dialog. It forwards everything to
 * BuscarDesdeDialogo, which reads the text and the checked radio button at click time, refuses
 * empty text with a toast, and otherwise starts Search with the other values as extras and
 * finishes the calling activity. AlertSearchDialog also calls onClick directly from the keyboard's
 * search action and from the button handler set after show, so empty text leaves the dialog open.
 */
package net.dortalia.android.funciones;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;

/**
 * Button listener for the search dialog. Its constructor takes currency before rate, the reverse
 * of DialogoBuscarTeclaListener.
 */
public final class DialogoBuscarListener implements DialogInterface.OnClickListener {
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
    private final AutoCompleteTextView edtBuscar;
    /**
     * Passed on unchanged as the "rate" extra of Search.
     */
    private final double rate;

    /**
     * idempresa and idempresasucursal are both long, and idsession and observaciones both String,
     * so swapping either pair compiles and sends wrong extras.
     */
    public DialogoBuscarListener(Funciones funciones, AutoCompleteTextView edtBuscar, RadioButton rdbClientes, RadioButton rdbProductos, Activity activity, String idsession, long idempresa, String observaciones, long idempresasucursal, boolean tomarpedido, String currency, double rate) {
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
        this.currency = currency;
        this.rate = rate;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        funciones.BuscarDesdeDialogo(edtBuscar, rdbClientes, rdbProductos, activity, idsession, idempresa, observaciones, idempresasucursal, tomarpedido, currency, rate, dialogInterface, i);
    }
}
