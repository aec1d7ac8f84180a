/*
 * Hands a click on the contact form to Funciones.GuardarContacto, passing the fifteen values
 * captured at construction and then the clicked view.
 */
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
    private final long idempresa;
    private final Funciones funciones;
    private final EditText txtNombre;
    private final EditText txtTelefono;
    private final EditText txtMovil;
    private final EditText txtEmail;
    private final EditText txtCargo;
    private final TextView contador;
    private final AlertDialog dialog;
    private final AppCompatSpinner spinnerSexo;
    private final boolean nuevo;
    private final int posicion;
    private final RecyclerView lista;
    private final EmpresasContactos contactos;
    private final AdapterContactos adapter;

    /**
     * The parameters after funciones are in the order GuardarContacto expects, and onClick passes
     * them on in that order; the five EditTexts share a type, so swapping two of them would still
     * compile.
     */
    public ContactoGuardarListener(Funciones funciones, AppCompatSpinner spinnerSexo, EmpresasContactos contactos, boolean nuevo, AdapterContactos adapter, int posicion, EditText txtNombre, EditText txtTelefono, EditText txtMovil, EditText txtEmail, EditText txtCargo, long idempresa, TextView contador, RecyclerView lista, AlertDialog dialog) {
        this.funciones = funciones;
        this.spinnerSexo = spinnerSexo;
        this.contactos = contactos;
        this.nuevo = nuevo;
        this.adapter = adapter;
        this.posicion = posicion;
        this.txtNombre = txtNombre;
        this.txtTelefono = txtTelefono;
        this.txtMovil = txtMovil;
        this.txtEmail = txtEmail;
        this.txtCargo = txtCargo;
        this.idempresa = idempresa;
        this.contador = contador;
        this.lista = lista;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // No state changes here, so every click makes a separate GuardarContacto call with the
        // same arguments.
        funciones.GuardarContacto(spinnerSexo, contactos, nuevo, adapter, posicion, txtNombre, txtTelefono, txtMovil, txtEmail, txtCargo, idempresa, contador, lista, dialog, v);
    }
}
