/*
 * Handles the editor action of the product dialog's quantity field. It hands every stored value,
 * plus the event's view, action id and key event, to Funciones.ProductoGuardarConTeclado. All
 * twenty-one fields are final and set once in the constructor, so each action passes the same
 * references. The objects those references point to can still change between calls, such as the
 * text typed into txtCantidad.
 */
package net.dortalia.android.funciones;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import net.dortalia.android.adapters.AdapterCatalogo;

/**
 * Editor-action listener that keeps every value the product dialog needs and forwards them to
 * ProductoGuardarConTeclado.
 */
public final class ProductoCantidadListener implements TextView.OnEditorActionListener {
    private final long idempresasucursal;
    private final Cestas cestas;
    /**
     * Typed as Object and passed through unchanged. Its use is decided by
     * ProductoGuardarConTeclado.
     */
    private final Object vista;
    private final EditText txtCantidad;
    private final TextView tvActualizar;
    /**
     * The array is held by reference, so later changes to its elements reach the next call.
     */
    private final String[] opciones;
    private final String idsession;
    private final String observaciones;
    private final String currency;
    private final InputMethodManager inputMethodManager;
    private final Activity activity;
    private final Funciones funciones;
    private final double rate;
    private final AlertDialog dialog;
    private final int posicion;
    private final Empresas empresas;
    private final Productos productos;
    private final AdapterCatalogo adapterCatalogo;
    private final int idalmacen;
    private final int idempaque;
    private final boolean modificar;

    /**
     * The parameters after funciones come in the same order as the arguments of
     * ProductoGuardarConTeclado, so adding one means changing both lists at the same position.
     * Several share a type (int posicion, idalmacen and idempaque; String idsession, observaciones
     * and currency), so a swap would still compile.
     */
    public ProductoCantidadListener(Funciones funciones, InputMethodManager inputMethodManager, EditText txtCantidad, Activity activity, AlertDialog dialog, String idsession, Empresas empresas, Productos productos, Cestas cestas, boolean modificar, TextView tvActualizar, Object vista, AdapterCatalogo adapterCatalogo, int posicion, String observaciones, String currency, double rate, int idalmacen, int idempaque, long idempresasucursal, String[] opciones) {
        this.funciones = funciones;
        this.inputMethodManager = inputMethodManager;
        this.txtCantidad = txtCantidad;
        this.activity = activity;
        this.dialog = dialog;
        this.idsession = idsession;
        this.empresas = empresas;
        this.productos = productos;
        this.cestas = cestas;
        this.modificar = modificar;
        this.tvActualizar = tvActualizar;
        this.vista = vista;
        this.adapterCatalogo = adapterCatalogo;
        this.posicion = posicion;
        this.observaciones = observaciones;
        this.currency = currency;
        this.rate = rate;
        this.idalmacen = idalmacen;
        this.idempaque = idempaque;
        this.idempresasucursal = idempresasucursal;
        this.opciones = opciones;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The boolean is returned unchanged. For an OnEditorActionListener, true tells Android the
        // action was consumed, so the field's default handling of the action is skipped.
        return funciones.ProductoGuardarConTeclado(inputMethodManager, txtCantidad, activity, dialog, idsession, empresas, productos, cestas, modificar, tvActualizar, vista, adapterCatalogo, posicion, observaciones, currency, rate, idalmacen, idempaque, idempresasucursal, opciones, v, actionId, event);
    }
}
