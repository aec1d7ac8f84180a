/*
 * Three constants; Todas comes first, with ordinal 0.
 */
package net.dortalia.android.enumeradores;

public enum TipoPago{
    Todas,Contado,Credito
}
