package net.dortalia.android.funciones;

import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Dialog-button listener that keeps thirteen CheckBoxes and six spinners for the PDF catalogue
 * options, plus the empresa, id and texto.
 */
public final class CatalogoPdfListener implements DialogInterface.OnClickListener {
    private final long id;
    private final String texto;
    private final Empresas empresas;
    private final Funciones funciones;
    private final CheckBox checkBox1;
    private final CheckBox checkBox2;
    private final CheckBox checkBox3;
    private final CheckBox checkBox4;
    private final CheckBox checkBox5;
    private final CheckBox checkBox6;
    private final CheckBox checkBox7;
    private final CheckBox checkBox8;
    private final CheckBox checkBox9;
    private final CheckBox checkBox10;
    private final CheckBox checkBox11;
    private final CheckBox checkBox12;
    private final CheckBox checkBox13;
    private final AppCompatSpinner spinner;
    private final AppCompatSpinner spinner1;
    private final AppCompatSpinner spinner2;
    private final AppCompatSpinner spinner3;
    private final AppCompatSpinner spinner4;
    private final AppCompatSpinner spinner5;

    /**
     * The parameter order is irregular: spinner1, checkBox13 and texto come after empresas and id.
     * It must match AbrirCatalogoPdf one for one. Because many parameters share a type, a
     * misplaced CheckBox or spinner compiles and reads the wrong control.
     */
    public CatalogoPdfListener(Funciones funciones, AppCompatSpinner spinner, CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5, CheckBox checkBox6, CheckBox checkBox7, CheckBox checkBox8, CheckBox checkBox9, CheckBox checkBox10, CheckBox checkBox11, CheckBox checkBox12, Empresas empresas, long id, AppCompatSpinner spinner1, CheckBox checkBox13, String texto, AppCompatSpinner spinner2, AppCompatSpinner spinner3, AppCompatSpinner spinner4, AppCompatSpinner spinner5) {
        this.funciones = funciones;
        this.spinner = spinner;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.checkBox4 = checkBox4;
        this.checkBox5 = checkBox5;
        this.checkBox6 = checkBox6;
        this.checkBox7 = checkBox7;
        this.checkBox8 = checkBox8;
        this.checkBox9 = checkBox9;
        this.checkBox10 = checkBox10;
        this.checkBox11 = checkBox11;
        this.checkBox12 = checkBox12;
        this.empresas = empresas;
        this.id = id;
        this.spinner1 = spinner1;
        this.checkBox13 = checkBox13;
        this.texto = texto;
        this.spinner2 = spinner2;
        this.spinner3 = spinner3;
        this.spinner4 = spinner4;
        this.spinner5 = spinner5;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        funciones.AbrirCatalogoPdf(spinner, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, checkBox6, checkBox7, checkBox8, checkBox9, checkBox10, checkBox11, checkBox12, empresas, id, spinner1, checkBox13, texto, spinner2, spinner3, spinner4, spinner5, dialogInterface, i);
    }
}
