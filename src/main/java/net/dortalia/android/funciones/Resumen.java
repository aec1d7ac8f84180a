/*
 * Public fields for one company's summary: id, name, currency, formaPago, sumDebe, rate and
 * numerosDocumentos.
 */
package net.dortalia.android.funciones;

public class Resumen
{
    public long idEmpresa;
    public String nombreEmpresa;
    public String currency;
    public String formaPago;
    public double sumDebe;
    public double rate;
    public int numerosDocumentos;
}
