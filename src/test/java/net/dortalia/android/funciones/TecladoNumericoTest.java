/*
 * Each test opens Funciones.TecladoNumerico on a TextView carrying the MontoConvertido, MontoBase
 * and Cambiar tags, built by monto(). Keys are pressed by their labels with DialogosPrueba.pulsar,
 * and aceptar clicks the positive button of f.dialog, the keypad last opened. The tests then read
 * back the amount view's text and tags, and the rate, debt and total views where given. They cover
 * the editing rules, conversion with a rate, the cap when a larger amount is not allowed, and the
 * totals of a document list.
 */
package net.dortalia.android.funciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dortalia.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/** The keypad's arithmetic, its currency conversion and the totals of the document list. */
@RunWith(RobolectricTestRunner.class)
public class TecladoNumericoTest {
    private Activity activity;
    private Funciones f;

    @Before
    public void setUp() {
        activity = DialogosPrueba.actividad();
        f = new Funciones(activity);
    }

    /**
     * Both amount tags start equal. Cambiar starts at "0"; accepting a new amount sets it to "1",
     * while accepting the same 50 in the third test leaves it at "0".
     */
    private TextView monto(String convertido) {
        TextView monto = new TextView(activity);
        monto.setTag(R.string.MontoConvertido, new BigDecimal(convertido));
        monto.setTag(R.string.MontoBase, new BigDecimal(convertido));
        monto.setTag(R.string.Cambiar, "0");
        return monto;
    }

    private void aceptar() {
        f.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void keysReplaceTheAmountThenBuildItWithOnePointAndTwoDecimals() {
        TextView monto = monto("100");
        // USD with no rate or debt views, and true allows an amount above the first one.
        f.TecladoNumerico("USD", monto, null, null, true);
        AlertDialog teclado = f.dialog;
        EditText valor = DialogosPrueba.vista(teclado, EditText.class, null);
        // The keypad opens showing the current amount with two decimals.
        assertEquals("100.00", valor.getText().toString());

        // The first key replaces "100.00" with 2, then 5 gives 25; the second point is ignored, 5
        // and 0 give 25.50, and the 7 beyond two decimals is dropped.
        DialogosPrueba.pulsar(teclado, "2", "5", ".", ".", "5", "0", "7");
        assertEquals("25.50", valor.getText().toString());
        // Five backspaces clear "25.50", and the amount is built again as 125.
        DialogosPrueba.pulsar(teclado, "⌫", "⌫", "⌫", "⌫", "⌫", "1", "2", "5");
        assertEquals("125", valor.getText().toString());

        aceptar();
        assertFalse(teclado.isShowing());
        // The view shows two decimals while the tags hold scale 5.
        assertEquals("125.00", monto.getText().toString());
        assertEquals(new BigDecimal("125.00000"), monto.getTag(R.string.MontoConvertido));
        assertEquals(new BigDecimal("125.00000"), monto.getTag(R.string.MontoBase));
        assertEquals("1", monto.getTag(R.string.Cambiar));
    }

    @Test
    public void theBaseAmountIsTheAmountDividedByTheRateAndTheDebtShowsTheRest() {
        // 100 USD owed at 36.5 are 3650 VES; paying 730 VES leaves 2920 VES.
        TextView monto = monto("3650");
        TextView tipoCambio = new TextView(activity);
        // The rate is read from the view's text.
        tipoCambio.setText("36.50000");
        TextView debe = new TextView(activity);
        // The debt view's MontoConvertido holds what is owed, in VES.
        debe.setTag(R.string.MontoConvertido, new BigDecimal("3650.00000"));
        f.TecladoNumerico("VES", monto, tipoCambio, debe, true);
        AlertDialog teclado = f.dialog;

        // 730 VES / 36.5 = 20 USD, shown in the dialog as "USD 20.00".
        DialogosPrueba.pulsar(teclado, "7", "3", "0");
        assertEquals("USD 20.00", DialogosPrueba.vista(teclado, TextView.class, "USD 20.00").getText().toString());
        aceptar();

        assertEquals(new BigDecimal("730.00000"), monto.getTag(R.string.MontoConvertido));
        assertEquals(new BigDecimal("20.00000"), monto.getTag(R.string.MontoBase));
        // 3650 − 730 = 2920 VES still owed.
        assertEquals("Debe: VES 2,920.00", debe.getText().toString());
    }

    @Test
    public void withoutPermitirMayorTheAmountStaysUnderTheFirstOne() {
        TextView monto = monto("50");
        f.TecladoNumerico("USD", monto, null, null, false);
        AlertDialog teclado = f.dialog;

        // 6 is accepted, but 60 would exceed 50, so that 0 is refused and the field keeps "6".
        DialogosPrueba.pulsar(teclado, "6", "0");
        assertEquals("6", DialogosPrueba.vista(teclado, EditText.class, null).getText().toString());
        // Backspace, 5 and 0 give 50, equal to the cap, so it is accepted and nothing changes.
        DialogosPrueba.pulsar(teclado, "⌫", "5", "0");
        aceptar();
        assertEquals(new BigDecimal("50.00000"), monto.getTag(R.string.MontoBase));
        assertEquals("0", monto.getTag(R.string.Cambiar));
    }

    @Test
    public void theDocumentListTotalsAreTheSumOfItsRows() {
        // The payment screen's rows: view id = document id, plain tag = amount to pay.
        LinearLayout listado = new LinearLayout(activity);
        // The list's tag names each row as its id, an arrow, and its document type, ending with ⧟.
        listado.setTag("12→FAC⧟15→NC⧟");
        TextView fila12 = monto("100");
        fila12.setId(12);
        fila12.setTag(new BigDecimal("100.00000"));
        TextView fila15 = monto("50");
        fila15.setId(15);
        fila15.setTag(new BigDecimal("50.00000"));
        listado.addView(fila12);
        listado.addView(fila15);
        TextView lblDebe = new TextView(activity);
        TextView lblTotal = new TextView(activity);

        // The base currency needs no rate, so the amounts are added as they are.
        f.TecladoNumerico(f.MonedaBase, fila12, null, null, lblDebe, lblTotal, listado, false);
        DialogosPrueba.pulsar(f.dialog, "4", "0");
        aceptar();

        // Row 12's amount to pay becomes 40, and the total is 40 + 50 = 90.
        assertEquals(new BigDecimal("40.00000"), fila12.getTag());
        assertEquals("Total a cobrar: USD 90.00", lblTotal.getText().toString());
        assertEquals(new BigDecimal("90.00000"), lblTotal.getTag());
        // The debt label shows the same 90, with the value also kept in its tag.
        assertEquals("Debe: USD 90.00", lblDebe.getText().toString());
        assertEquals(new BigDecimal("90.00000"), lblDebe.getTag());
    }
}
