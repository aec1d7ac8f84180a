package net.dortalia.android.funciones;

import android.view.View;

public final class ProductoVerListener implements View.OnClickListener {
    private final long idempresasucursal;
    private final String idsession;
    private final String observaciones;
    private final String currency;
    private final Empresas empresas;
    private final Funciones funciones;
    private final Productos productos;
    private final double rate;

    public ProductoVerListener(Funciones funciones, Empresas empresas, String idsession, Productos productos, String observaciones, long idempresasucursal, String currency, double rate) {
        this.funciones = funciones;
        this.empresas = empresas;
        this.idsession = idsession;
        this.productos = productos;
        this.observaciones = observaciones;
        this.idempresasucursal = idempresasucursal;
        this.currency = currency;
        this.rate = rate;
    }

    @Override
    public void onClick(View v) {
        // The arguments follow VerProductoEnCatalogo's order, which is also the constructor's.
        // idsession, observaciones and currency are all Strings, so swapping any two would still
        // compile.
        funciones.VerProductoEnCatalogo(empresas, idsession, productos, observaciones, idempresasucursal, currency, rate, v);
    }
}
