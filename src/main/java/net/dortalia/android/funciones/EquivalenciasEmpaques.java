/*
 * Holds one packaging equivalence: name, factor, inverse and principal flags, and detail text.
 */
package net.dortalia.android.funciones;

public class EquivalenciasEmpaques {
    public String Nombre = "";
    public double Equivalencia = 0;
    public boolean Inversa = false;
    public boolean EsPrincipal = false;
    public String Detalle = "";

}
