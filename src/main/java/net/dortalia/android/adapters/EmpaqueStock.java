/*
 * Plain data holder with a public name and stock value; it has no behavior.
 */
package net.dortalia.android.adapters;

public class EmpaqueStock {

    public String Nombre;
    public double Stock;
}
