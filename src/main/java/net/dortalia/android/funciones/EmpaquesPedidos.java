/*
 * Pairs a package name with a quantity; defaults empty and zero.
 */
package net.dortalia.android.funciones;

public class EmpaquesPedidos {
    public String Nombre = "";
    public double Cantidad = 0D;
}
