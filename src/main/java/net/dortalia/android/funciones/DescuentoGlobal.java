/*
 * Plain holder for a numeric discount value and a percentage kept as text.
 */
package net.dortalia.android.funciones;

public class DescuentoGlobal {
    public double Unico;
    public String Porcentaje;
}
