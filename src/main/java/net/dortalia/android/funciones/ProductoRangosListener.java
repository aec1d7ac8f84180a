package net.dortalia.android.funciones;

import android.view.View;

/**
 * Keeps one product's moneda, impuesto, rate, idalmacen, idempaque and options, and forwards them
 * on every click. The opciones array is held by reference, so later changes to its elements reach
 * VerRangosPrecio.
 */
public final class ProductoRangosListener implements View.OnClickListener {
    private final int idalmacen;
    private final int idempaque;
    private final Empresas empresas;
    private final Funciones funciones;
    private final String moneda;
    private final Productos productos;
    private final String[] opciones;
    private final double impuesto;
    private final double rate;

    public ProductoRangosListener(Funciones funciones, Empresas empresas, Productos productos, String moneda, double impuesto, double rate, int idalmacen, int idempaque, String[] opciones) {
        this.funciones = funciones;
        this.empresas = empresas;
        this.productos = productos;
        this.moneda = moneda;
        this.impuesto = impuesto;
        this.rate = rate;
        this.idalmacen = idalmacen;
        this.idempaque = idempaque;
        this.opciones = opciones;
    }

    @Override
    public void onClick(View v) {
        funciones.VerRangosPrecio(empresas, productos, moneda, impuesto, rate, idalmacen, idempaque, opciones, v);
    }
}
