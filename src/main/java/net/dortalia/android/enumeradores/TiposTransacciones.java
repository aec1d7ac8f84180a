/*
 * Eleven single-letter constants, with ordinals 0 to 10 in declaration order.
 */
package net.dortalia.android.enumeradores;

public enum TiposTransacciones {
    o,e,t,d,x,c,i,v,r,n,s
}
