/*
 * Two constants, Crear and Editar, with ordinals 0 and 1.
 */
package net.dortalia.android.enumeradores;

public enum formAction {
    Crear,Editar
}
