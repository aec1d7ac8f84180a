/*
 * Under a Spanish default locale, checks that FixDouble, FixInt and FixBigDecimal read numbers
 * written with either separator, and give zero for anything else. It also checks that FormatNumber
 * and FormatNumberDB always write commas for grouping and a point for decimals, rounding half up.
 * setUp saves the locale and tearDown restores it, so other tests run with the original one.
 */
package net.dortalia.android.funciones;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.Locale;

/** Numbers typed or stored as text, and amounts shown to the user. */
@RunWith(RobolectricTestRunner.class)
public class FuncionesNumerosTest {
    private Funciones f;
    private Locale idioma;

    @Before
    public void setUp() {
        // A Spanish device: the numbers must not follow its separators.
        idioma = Locale.getDefault();
        Locale.setDefault(new Locale("es", "ES"));
        // Built after the locale change, so Funciones sees the Spanish default.
        f = new Funciones(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Locale.setDefault(idioma);
    }

    @Test
    public void textIsReadWithEitherSeparatorAndGarbageIsZero() {
        assertEquals(1234.56, f.FixDouble("1234.56"), 0);
        // A lone comma is read as the decimal separator.
        assertEquals(3.5, f.FixDouble(" 3,5 "), 0);
        // When both separators appear, the last one is the decimal: "1.234,56" gives 1234.56.
        assertEquals(1234.56, f.FixDouble("1.234,56"), 0);
        assertEquals(1234.56, f.FixDouble("1,234.56"), 0);
        // A repeated point can only be grouping, so "1.234.567" gives 1234567.
        assertEquals(1234567, f.FixDouble("1.234.567"), 0);
        assertEquals(-2.5, f.FixDouble("-2.5"), 0);
        // Rounded to 2 decimals half up: 2.345 gives 2.35.
        assertEquals(2.35, f.FixDouble("2.345", 2), 0);
        for (String basura : new String[]{null, "", "null", "abc", "12a", "1-2", "NaN", "--5"})
            assertEquals(basura, 0, f.FixDouble(basura), 0);
        assertEquals(12, f.FixInt("12,9"));
        // A value beyond int range gives 0 rather than an overflowed number.
        assertEquals(0, f.FixInt("99999999999"));
        assertEquals(BigDecimal.ZERO, f.FixBigDecimal("x"));
    }

    @Test
    public void amountsHaveGroupingAndTwoDecimalsRoundedHalfUp() {
        assertEquals("1,234,567.89", f.FormatNumber(1234567.891));
        assertEquals("-1,234.50", f.FormatNumber(-1234.5));
        // 1.005 shows as 1.01, half up on the third decimal.
        assertEquals("1.01", f.FormatNumber(1.005));
        assertEquals("0.00", f.FormatNumber((BigDecimal) null));
        assertEquals("1,234.568", f.FormatNumber(1234.5675, 3));
        assertEquals("36.50000", f.FormatNumber(36.5, 5, true));
        // With false, 2.5 is written with no decimals and rounds half up to 3; with true it comes
        // back as 2.5.
        assertEquals("3", f.FormatNumber(2.5, false));
        assertEquals("2.5", f.FormatNumber(2.5, true));
        // As a double, 0.1 + 0.2 is 0.30000000000000004, yet the stored text is "0.3".
        assertEquals("0.3", f.FormatNumberDB(0.1 + 0.2));
        // What is shown can be read back.
        assertEquals(1234567.89, f.FixDouble(f.FormatNumber(1234567.89)), 0);
    }
}
