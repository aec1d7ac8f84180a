package net.dortalia.android.funciones;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import net.dortalia.android.adapters.AdapterCatalogo;

/**
 * Editor-action listener that keeps every value the product dialog needs. descuento is held as an
 * int here, while ProductoRangosListener keeps a double.
 */
public final class ProductoCantidadListener implements TextView.OnEditorActionListener {
    private final long id;
    private final Cestas cestas;
    private final Object objeto;
    private final EditText editText;
    private final TextView textView;
    private final String[] opciones;
    private final String cadena;
    private final String texto1;
    private final String texto2;
    private final InputMethodManager inputMethodManager;
    private final Activity activity;
    private final Funciones funciones;
    private final double precio;
    private final AlertDialog dialog;
    private final int posicion;
    private final Empresas empresas;
    private final Productos productos;
    private final AdapterCatalogo adapterCatalogo;
    private final int cantidad;
    private final int descuento;
    private final boolean flag;

    public ProductoCantidadListener(Funciones funciones, InputMethodManager inputMethodManager, EditText editText, Activity activity, AlertDialog dialog, String cadena, Empresas empresas, Productos productos, Cestas cestas, boolean flag, TextView textView, Object objeto, AdapterCatalogo adapterCatalogo, int posicion, String texto1, String texto2, double precio, int cantidad, int descuento, long id, String[] opciones) {
        this.funciones = funciones;
        this.inputMethodManager = inputMethodManager;
        this.editText = editText;
        this.activity = activity;
        this.dialog = dialog;
        this.cadena = cadena;
        this.empresas = empresas;
        this.productos = productos;
        this.cestas = cestas;
        this.flag = flag;
        this.textView = textView;
        this.objeto = objeto;
        this.adapterCatalogo = adapterCatalogo;
        this.posicion = posicion;
        this.texto1 = texto1;
        this.texto2 = texto2;
        this.precio = precio;
        this.cantidad = cantidad;
        this.descuento = descuento;
        this.id = id;
        this.opciones = opciones;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return funciones.ProductoGuardarConTeclado(inputMethodManager, editText, activity, dialog, cadena, empresas, productos, cestas, flag, textView, objeto, adapterCatalogo, posicion, texto1, texto2, precio, cantidad, descuento, id, opciones, v, actionId, event);
    }
}
