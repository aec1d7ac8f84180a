package net.dortalia.android.funciones;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import net.dortalia.android.adapters.AdapterContactos;

/**
 * Holds references to the contact form's widgets, not their contents. Whatever is in the EditTexts
 * when the click happens is what GuardarContacto receives.
 */
public final class ContactoGuardarListener implements View.OnClickListener {
    private final long id;
    private final Funciones funciones;
    private final EditText campo1;
    private final EditText campo2;
    private final EditText campo3;
    private final EditText campo4;
    private final EditText campo5;
    private final TextView textView;
    private final AlertDialog dialog;
    private final AppCompatSpinner spinner;
    private final boolean flag;
    private final int posicion;
    private final RecyclerView recyclerView;
    private final EmpresasContactos contactos;
    private final AdapterContactos adapter;

    public ContactoGuardarListener(Funciones funciones, AppCompatSpinner spinner, EmpresasContactos contactos, boolean flag, AdapterContactos adapter, int posicion, EditText campo1, EditText campo2, EditText campo3, EditText campo4, EditText campo5, long id, TextView textView, RecyclerView recyclerView, AlertDialog dialog) {
        this.funciones = funciones;
        this.spinner = spinner;
        this.contactos = contactos;
        this.flag = flag;
        this.adapter = adapter;
        this.posicion = posicion;
        this.campo1 = campo1;
        this.campo2 = campo2;
        this.campo3 = campo3;
        this.campo4 = campo4;
        this.campo5 = campo5;
        this.id = id;
        this.textView = textView;
        this.recyclerView = recyclerView;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The five EditTexts are matched by position only. Swapping two of them compiles silently
        // and mixes up the form fields.
        funciones.GuardarContacto(spinner, contactos, flag, adapter, posicion, campo1, campo2, campo3, campo4, campo5, id, textView, recyclerView, dialog, v);
    }
}
