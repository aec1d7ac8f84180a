/*
 * Public mutable Progress and Text, plus Error, Activo and Reintentar flags.
 */
package net.dortalia.android.funciones;

public class Synchronization
{
	public int Progress = 0;
	public String Text = "";
	public boolean Error = false;
	public boolean Activo = false;
	public boolean Reintentar = false;
}
