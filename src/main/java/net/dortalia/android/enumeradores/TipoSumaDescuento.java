/*
 * Four constants, with ordinals 0 to 3 running from SoloVolumen to Normal.
 */
package net.dortalia.android.enumeradores;

public enum TipoSumaDescuento {
    SoloVolumen,SoloProducto,Sucesiva,Normal
}
