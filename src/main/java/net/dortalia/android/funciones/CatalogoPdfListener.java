/*
 * Built by AlertDialogCatalogoPdf as the Accept button's listener of the catalogue PDF dialog, it
 * holds references to the dialog's controls rather than their values. On click, every control is
 * handed to AbrirCatalogoPdf along with the dialog and button id. That method reads the spinners'
 * selections and check states as they are at that moment, builds the catalogue URL, dismisses the
 * dialog and opens a PDF viewer chooser.
 */
package net.dortalia.android.funciones;

import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Dialog-button listener that keeps thirteen CheckBoxes and six spinners for the PDF catalogue
 * options, plus empresas, idempresa and currency.
 */
public final class CatalogoPdfListener implements DialogInterface.OnClickListener {
    /**
     * Sent as the "ide" query parameter; 0 means no client.
     */
    private final long idempresa;
    /**
     * Fallback currency, used only when spnMoneda yields an empty value; AlertDialogCatalogoPdf
     * passes it already resolved to currency or MonedaBase.
     */
    private final String currency;
    /**
     * The client; when spnPrecio's value is empty (the client's own list entry), AbrirCatalogoPdf
     * takes this client's price type, then TipoPrecioDefault.
     */
    private final Empresas empresas;
    private final Funciones funciones;
    private final CheckBox chkFoto;
    private final CheckBox chkCodigo;
    private final CheckBox chkCodigoBarra;
    private final CheckBox chkModelo;
    private final CheckBox chkFabricante;
    private final CheckBox chkMarca;
    private final CheckBox chkExistencia;
    private final CheckBox chkEmpaques;
    private final CheckBox chkImpuesto;
    private final CheckBox chkDescuentos;
    private final CheckBox chkSoloExistencia;
    private final CheckBox chkSoloPromocion;
    /**
     * Becomes monedabase=1 or 0 in the URL.
     */
    private final CheckBox chkMonedaBase;
    /**
     * Filled by LlenarSpinner, whose tag keeps the Valores list that ValorSpinner reads; replacing
     * the tag makes the value "".
     */
    private final AppCompatSpinner spnPrecio;
    private final AppCompatSpinner spnMoneda;
    private final AppCompatSpinner spnCategoria;
    private final AppCompatSpinner spnFabricante;
    private final AppCompatSpinner spnMarca;
    /**
     * The selected position itself is sent as the "orden" code.
     */
    private final AppCompatSpinner spnOrden;

    /**
     * The parameter order is irregular: spnMoneda, chkMonedaBase and currency come after empresas
     * and idempresa. It must match AbrirCatalogoPdf one for one. Because many parameters share a
     * type, a misplaced CheckBox or spinner compiles and reads the wrong control.
     */
    public CatalogoPdfListener(Funciones funciones, AppCompatSpinner spnPrecio, CheckBox chkFoto, CheckBox chkCodigo, CheckBox chkCodigoBarra, CheckBox chkModelo, CheckBox chkFabricante, CheckBox chkMarca, CheckBox chkExistencia, CheckBox chkEmpaques, CheckBox chkImpuesto, CheckBox chkDescuentos, CheckBox chkSoloExistencia, CheckBox chkSoloPromocion, Empresas empresas, long idempresa, AppCompatSpinner spnMoneda, CheckBox chkMonedaBase, String currency, AppCompatSpinner spnCategoria, AppCompatSpinner spnFabricante, AppCompatSpinner spnMarca, AppCompatSpinner spnOrden) {
        this.funciones = funciones;
        this.spnPrecio = spnPrecio;
        this.chkFoto = chkFoto;
        this.chkCodigo = chkCodigo;
        this.chkCodigoBarra = chkCodigoBarra;
        this.chkModelo = chkModelo;
        this.chkFabricante = chkFabricante;
        this.chkMarca = chkMarca;
        this.chkExistencia = chkExistencia;
        this.chkEmpaques = chkEmpaques;
        this.chkImpuesto = chkImpuesto;
        this.chkDescuentos = chkDescuentos;
        this.chkSoloExistencia = chkSoloExistencia;
        this.chkSoloPromocion = chkSoloPromocion;
        this.empresas = empresas;
        this.idempresa = idempresa;
        this.spnMoneda = spnMoneda;
        this.chkMonedaBase = chkMonedaBase;
        this.currency = currency;
        this.spnCategoria = spnCategoria;
        this.spnFabricante = spnFabricante;
        this.spnMarca = spnMarca;
        this.spnOrden = spnOrden;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The button id i passes straight through; if no PDF viewer exists, AbrirCatalogoPdf shows
        // a message instead of throwing.
        funciones.AbrirCatalogoPdf(spnPrecio, chkFoto, chkCodigo, chkCodigoBarra, chkModelo, chkFabricante, chkMarca, chkExistencia, chkEmpaques, chkImpuesto, chkDescuentos, chkSoloExistencia, chkSoloPromocion, empresas, idempresa, spnMoneda, chkMonedaBase, currency, spnCategoria, spnFabricante, spnMarca, spnOrden, dialogInterface, i);
    }
}
