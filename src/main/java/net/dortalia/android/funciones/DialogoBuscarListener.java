package net.dortalia.android.funciones;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;

/**
 * Button listener for the search dialog. Its constructor takes texto1 before precio, the reverse
 * of DialogoBuscarTeclaListener.
 */
public final class DialogoBuscarListener implements DialogInterface.OnClickListener {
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

    public DialogoBuscarListener(Funciones funciones, AutoCompleteTextView autoCompleteTextView, RadioButton radioButton1, RadioButton radioButton2, Activity activity, String cadena, long id, String texto, long id1, boolean flag, String texto1, double precio) {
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
        this.texto1 = texto1;
        this.precio = precio;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        funciones.BuscarDesdeDialogo(autoCompleteTextView, radioButton1, radioButton2, activity, cadena, id, texto, id1, flag, texto1, precio, dialogInterface, i);
    }
}
