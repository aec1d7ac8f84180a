/*
 * Enum with three values: Abonos, Usados and Nuevos.
 */
package net.dortalia.android.funciones;

public enum Show
{
	Abonos,
	Usados,
	Nuevos
}
