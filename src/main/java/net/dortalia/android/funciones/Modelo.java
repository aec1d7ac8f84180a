/*
 * Carries discount values only: basket ids, discount id, range, quantity and percentage; no logic.
 */
package net.dortalia.android.funciones;

import java.util.List;

class Modelo {
  @SuppressWarnings({"FieldCanBeLocal", "unused"})
  public List<Long> IdCestas;
  public int IdDescuento;
  public String[] Rango;
  public double Cantidad;
  public double Porcentaje;
}
