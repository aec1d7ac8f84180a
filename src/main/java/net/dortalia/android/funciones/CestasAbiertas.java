/*
 * Holds an open basket's session id, currency and exchange rate.
 */
package net.dortalia.android.funciones;

public class CestasAbiertas {
	public String IdSession = "";
	public String Currency = "";
	public double Rate = 0;
}
