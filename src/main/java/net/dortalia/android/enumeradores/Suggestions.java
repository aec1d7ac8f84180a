/*
 * Two constants, Clientes and Productos, in that ordinal order.
 */
package net.dortalia.android.enumeradores;

public enum Suggestions{
    Clientes,Productos
}
