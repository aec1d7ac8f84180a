/*
 * Computes an early-payment discount from the configuracion_prontopago option, a list of
 * percentage;days pairs separated by "|".
 */
package net.dortalia.android.funciones;

public class ProntoPago
{
	public double Monto;
	public double Porcentaje;
	public long Dias;

	public ProntoPago(Funciones funciones, PedidosxCobrar pedidosxCobrar, double monto, long dias)
	{
		String opcionprontopago = funciones.Opcion.getValor("configuracion_prontopago");
		double montominimo = funciones.FixDouble(funciones.Opcion.getValor("configuracion_prontopagomonto"));
		double montocalculo = monto;

		if(funciones.EsMultiple && !pedidosxCobrar.getCurrency().equalsIgnoreCase(funciones.MonedaBase))
			montocalculo = montocalculo / pedidosxCobrar.getRate();

		String[] datos = opcionprontopago.split("\\|");
		for(String valor : datos)
		{
			String[] d = valor.split(";");
			// Pairs are tried in order only if montocalculo reaches the configured minimum. The
			// first pair whose day limit is at least dias sets Monto; otherwise Monto stays 0.
			// With "5;10|2;30", monto 200 and dias 20, the first pair fails (20 > 10) and the
			// second gives Monto -4.
			if(d.length == 2 && montocalculo >= montominimo)
			{
				this.Porcentaje = funciones.FixDouble(d[0]);
				this.Dias = funciones.FixLong(d[1]);

				if(dias <= this.Dias)
				{
					this.Monto = ((this.Porcentaje * monto) / 100) * -1;
					break;
				}
			}
		}
	}
}
