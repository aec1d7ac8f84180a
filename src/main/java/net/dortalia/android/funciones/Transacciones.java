/*
 * Reads a payment string made of bracketed transaction records into Transacciones objects, and
 * also writes such records. A record is a type letter followed by six bracketed fields: bank,
 * date, number, amount, currency and rate. formatTransaccion writes the same bracket order that
 * get reads back. get scans the text with one regex, converts the date and numbers through the
 * Funciones helper, and maps the letter to a localized label and a deposit flag.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dortalia.android.R;
import net.dortalia.android.enumeradores.TiposTransacciones;

public class Transacciones {

    private static final String TAG = "TRANSACCIONES";

    public String Transaccion;
    public String Banco;
    /**
     * Stays null when the date text fails to parse.
     */
    public Date Fecha;
    public String Numero;
    public BigDecimal Monto;
    public String Currency;
    public BigDecimal Rate;
    public String Tipo;
    /**
     * Set true only for codes d and x.
     */
    public boolean EsDeposito;

    /**
     * Fields are joined in the exact bracket order that get's pattern expects; the amount and rate
     * print as Java doubles, such as 10.5 and 1.0, which fit the numeric groups.
     */
    public static String formatTransaccion(TiposTransacciones transaccion, String banco, String fecha, String numero,
                                           double monto, String currency, double rate) {

        return transaccion.toString() +
                "[" + banco + "]" +
                "[" + fecha + "]" +
                "[" + numero + "]" +
                "[" + monto + "]" +
                "[" + currency + "]" +
                "[" + rate + "]";
    }

    public static List<Transacciones> get(Context context,
                                          Funciones f,
                                          String pago) {

        // Group 1 is one code letter. Groups 2, 4 and 6 are free text of letters, accented Latin
        // characters, spaces and the listed symbols; they may be empty but cannot hold '[' or ']'.
        // Group 3 is a date of two to four digits, two digits, and two to four digits, split by
        // '/', '|' or '-'. Group 5 needs at least one digit, '-' or '.', while group 7, the rate,
        // may be empty.
        final String patternEspaniol = "([scedxtrivn])\\[([À-ÖØ-öø-ÿ\\w\\?\\s\\.\\-\\+\\/\\\\(\\)\\{\\}_´'\\\"·=~,!@#$%^&*:;\\>\\<¿€฿¢₫₣£₧¥₪#元৳¤₲¬ºª¨" + '\uFFFD' + "]*)]\\[(\\d{2,4}[/|\\-]\\d{2}[/|\\-]\\d{2,4})]\\[([À-ÖØ-öø-ÿ\\w\\?\\s\\.\\-\\+\\/\\\\(\\)\\{\\}_´'\\\"·=~,!@#$%^&*:;\\>\\<¿€฿¢₫₣£₧¥₪#元৳¤₲¬ºª¨" + '\uFFFD' + "]*)]\\[([\\-\\d.]+)]\\[([À-ÖØ-öø-ÿ\\w\\?\\s\\.\\-\\+\\/\\\\(\\)\\{\\}_´'\\\"·=~,!@#$%^&*:;\\>\\<¿€฿¢₫₣£₧¥₪#元৳¤₲¬ºª¨" + '\uFFFD' + "]*)]\\[([\\-\\d.]*)]";

        Pattern transacciones = Pattern.compile(patternEspaniol, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

        List<Transacciones> list = new ArrayList<>();
        Matcher m = transacciones.matcher(pago);
        // Each find resumes after the previous match, so text between records is skipped and a
        // record that does not fit the pattern is left out of the list; empty input gives an empty
        // list.
        while (m.find()) {
            Transacciones t = new Transacciones();
            t.Transaccion = m.group(1);
            t.Banco = m.group(2);
            try {
                // A parse error is printed and the loop continues with Fecha left null.
                t.Fecha = f.getConvertirFecha(m.group(3), f.FormatoFechaCorta);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            t.Numero = m.group(4);
            t.Monto = f.FixBigDecimal(m.group(5), true, 5);
            // Outside multi-currency mode, the record's currency text is discarded in favour of
            // the base currency.
            t.Currency = (f.EsMultiple ? m.group(6) : f.MonedaBase);
            t.Rate = f.FixBigDecimal(m.group(7), true, 5);
            // Each code letter picks a localized label; only d and x mark the record as a deposit.
            if (t.Transaccion != null)
                switch (t.Transaccion) {
                    case "c":
                        t.Tipo = context.getString(R.string.TransaccionCheque);
                        t.EsDeposito = false;
                        break;
                    case "d":
                        t.Tipo = context.getString(R.string.TransaccionDepositoEfectivo);
                        t.EsDeposito = true;
                        break;
                    case "e":
                        t.Tipo = context.getString(R.string.TransaccionEfectivo);
                        t.EsDeposito = false;
                        break;
                    case "x":
                        t.Tipo = context.getString(R.string.TransaccionDepositoCheque);
                        t.EsDeposito = true;
                        break;
                    case "t":
                        t.Tipo = context.getString(R.string.TransaccionTransferencia);
                        t.EsDeposito = false;
                        break;
                    case "r":
                        t.Tipo = context.getString(R.string.TransaccionRetencion);
                        t.EsDeposito = false;
                        break;
                    case "i":
                        t.Tipo = context.getString(R.string.TransaccionRetencionISRL);
                        t.EsDeposito = false;
                        break;
                    case "v":
                        t.Tipo = context.getString(R.string.TransaccionRetencionIVA);
                        t.EsDeposito = false;
                        break;
                    case "n":
                        t.Tipo = context.getString(R.string.TransaccionNotaCrédito);
                        t.EsDeposito = false;
                        break;
                    case "s":
                        t.Tipo = context.getString(R.string.TransaccionSaldoCuenta);
                        t.EsDeposito = false;
                        break;
                    default:
                        t.Tipo = context.getString(R.string.TransaccionOtros);
                        t.EsDeposito = false;
                        break;
                }

            // TODO Falta agregar los datos del depósito
            if (t.EsDeposito) {
                // Deposit records are only logged here; they are still added to the list without
                // any extra deposit data.
                if (t.Transaccion != null)
                    if (t.Transaccion.equals("d"))
                        Log.d(TAG, "get: Falta agregar los datos del depósito en efectivo");
                    else
                        Log.d(TAG, "get: Falta agregar los datos del depósito en cheque");
            }
            list.add(t);
        }
        return list;
    }

}
