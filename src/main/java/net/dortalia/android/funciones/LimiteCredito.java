/*
 * Holds credit-limit figures in public fields and maps an amount to a day count from
 * funciones.LineasCredito.
 */
package net.dortalia.android.funciones;

public class LimiteCredito {

    public double Disponible;
    public double Usado;
    public double Monto;
    public double Porcentaje;
    public int Dias;

    public int getDias(Funciones funciones, Cuentas cuenta, double importe) {

        int ret = 0;

        try {

            // Each "limit;days" entry is read in order and ret takes its days. The loop stops at
            // the first limit ≥ importe: with "1000;15","5000;30" and importe 3000 it gives 30,
            // and with 9000 it gives the last entry's 30.
            for (final String values : funciones.LineasCredito) {
                final String[] array = values.split(";");
                if (array.length == 2) {
                    final double d = funciones.FixDouble(array[0]);
                    ret = funciones.FixInt(array[1]);
                    if (importe <= d) {
                        break;
                    }
                }
            }

        } catch (final Exception e) {
            funciones.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        }

        return ret;
    }

}
