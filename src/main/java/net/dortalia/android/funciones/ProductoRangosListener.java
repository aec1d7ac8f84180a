package net.dortalia.android.funciones;

import android.view.View;

/**
 * Keeps one product's price, discount, index, quantity and options, and forwards them on every
 * click. The opciones array is held by reference, so later changes to its elements reach
 * VerRangosPrecio.
 */
public final class ProductoRangosListener implements View.OnClickListener {
    private final int indice;
    private final int cantidad;
    private final Empresas empresas;
    private final Funciones funciones;
    private final String texto;
    private final Productos productos;
    private final String[] opciones;
    private final double precio;
    private final double descuento;

    public ProductoRangosListener(Funciones funciones, Empresas empresas, Productos productos, String texto, double precio, double descuento, int indice, int cantidad, String[] opciones) {
        this.funciones = funciones;
        this.empresas = empresas;
        this.productos = productos;
        this.texto = texto;
        this.precio = precio;
        this.descuento = descuento;
        this.indice = indice;
        this.cantidad = cantidad;
        this.opciones = opciones;
    }

    @Override
    public void onClick(View v) {
        funciones.VerRangosPrecio(empresas, productos, texto, precio, descuento, indice, cantidad, opciones, v);
    }
}
