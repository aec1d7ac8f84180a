/*
 * Two constants, Catalogo and Foto, with ordinals in declaration order.
 */
package net.dortalia.android.enumeradores;

public enum FotoSize{
    Catalogo,
    Foto
}
