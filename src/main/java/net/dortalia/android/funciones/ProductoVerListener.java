package net.dortalia.android.funciones;

import android.view.View;

public final class ProductoVerListener implements View.OnClickListener {
    private final long id;
    private final String texto;
    private final String texto1;
    private final String texto2;
    private final Empresas empresas;
    private final Funciones funciones;
    private final Productos productos;
    private final double precio;

    public ProductoVerListener(Funciones funciones, Empresas empresas, String texto, Productos productos, String texto1, long id, String texto2, double precio) {
        this.funciones = funciones;
        this.empresas = empresas;
        this.texto = texto;
        this.productos = productos;
        this.texto1 = texto1;
        this.id = id;
        this.texto2 = texto2;
        this.precio = precio;
    }

    @Override
    public void onClick(View v) {
        // The arguments follow VerProductoEnCatalogo's order, not the constructor's. texto, texto1
        // and texto2 are all Strings, so swapping any two would still compile.
        funciones.VerProductoEnCatalogo(empresas, texto, productos, texto1, id, texto2, precio, v);
    }
}
