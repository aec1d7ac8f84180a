package net.dortalia.android.funciones;

/**
 * Result of Cestas.getCalculoCantidad for one basket line: the unit price, the discount that
 * applies to the quantity, the price list used and the cash conditions.
 */
public class ObtenerxCantidad {

	public double Precio = 0;
	public double Descuento = 0;
	public String TipoPrecio = "";
	public boolean SoloContado = false;
	// Stays false unless the order is known to be cash.
	public boolean PedidoEsContado = false;

}
