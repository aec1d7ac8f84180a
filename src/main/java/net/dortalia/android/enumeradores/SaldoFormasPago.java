/*
 * Three constants with ordinals 0, 1 and 2 in declaration order.
 */
package net.dortalia.android.enumeradores;

public enum SaldoFormasPago{
    Debe,AFavor,Completado
}
