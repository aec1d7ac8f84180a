/*
 * Plain holder of warehouse and stock figures for packages and units, all starting at zero.
 */
package net.dortalia.android.funciones;

public class Posiciones {
    public int AlmacenEmpaque = 0,
               AlmacenUnidad = 0;

    public double StockEmpaque = 0,
                  StockUnidad = 0;

    public Posiciones() {

    }
}
