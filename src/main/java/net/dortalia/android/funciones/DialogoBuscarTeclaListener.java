package net.dortalia.android.funciones;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;

/**
 * Key listener for the search dialog. It keeps the same values as
 * DialogoBuscarListener, but its constructor takes precio before texto1.
 */
public final class DialogoBuscarTeclaListener implements DialogInterface.OnKeyListener {
    private final long id1;
    private final long id;
    private final String cadena;
    private final String texto;
    private final String texto1;
    private final Funciones funciones;
    private final boolean flag;
    private final Activity activity;
    private final RadioButton radioButton1;
    private final RadioButton radioButton2;
    private final AutoCompleteTextView autoCompleteTextView;
    private final double precio;

    public DialogoBuscarTeclaListener(Funciones funciones, AutoCompleteTextView autoCompleteTextView, RadioButton radioButton1, RadioButton radioButton2, Activity activity, String cadena, long id, String texto, long id1, boolean flag, double precio, String texto1) {
        this.funciones = funciones;
        this.autoCompleteTextView = autoCompleteTextView;
        this.radioButton1 = radioButton1;
        this.radioButton2 = radioButton2;
        this.activity = activity;
        this.cadena = cadena;
        this.id = id;
        this.texto = texto;
        this.id1 = id1;
        this.flag = flag;
        this.precio = precio;
        this.texto1 = texto1;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        return funciones.BuscarConEnter(autoCompleteTextView, radioButton1, radioButton2, activity, cadena, id, texto, id1, flag, precio, texto1, dialogInterface, keyCode, event);
    }
}
