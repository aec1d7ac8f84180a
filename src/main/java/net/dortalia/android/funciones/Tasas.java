/*
 * Holds a Moneda and the Normal, Reducida1 and Reducida2 values, which start empty or zero.
 */
package net.dortalia.android.funciones;

public class Tasas
{
	public String Moneda;
	public double Normal;
	public double Reducida1;
	public double Reducida2;

	public Tasas()
	{
		this.Moneda = "";
		this.Normal = 0;
		this.Reducida1 = 0;
		this.Reducida2 = 0;
	}
}
