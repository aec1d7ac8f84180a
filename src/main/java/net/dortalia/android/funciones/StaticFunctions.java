/*
 * Null-tolerant string helpers where the text "null", in any letter case, counts as empty.
 */
package net.dortalia.android.funciones;

public class StaticFunctions
{
	public static String FixNullString(String Texto)
	{
		return Texto == null || Texto.equalsIgnoreCase("null") ? "" : Texto;
	}

	public static boolean EsVacio(String Texto)
	{
		return FixNullString(Texto).trim().equals("");
	}
}
