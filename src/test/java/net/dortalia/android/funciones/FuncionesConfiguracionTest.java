/*
 * One test creates an account whose status rows are given as name/value pairs, builds Funciones,
 * and checks the fields parsed from those rows. It then inserts more rows and calls
 * getCuentaSeleccionada to show that the configuration is read again. The inputs show the parsing
 * rules: "1" and " TRUE " are true, while "0" and "si" are false. An unparseable number gives 0,
 * an unknown enum text gives Normal, and an absent row keeps the default.
 */
package net.dortalia.android.funciones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.dortalia.android.enumeradores.TipoSumaDescuento;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account's configuration, read from its status rows. */
@RunWith(RobolectricTestRunner.class)
public class FuncionesConfiguracionTest {

    @Test
    public void statusRowsSetTheFieldsAndMissingRowsLeaveTheDefaults() throws Exception {
        Activity activity = DialogosPrueba.actividad();
        // Arguments after the activity alternate between a row's name and its value.
        DialogosPrueba.cuenta(activity,
                "CalcularInventario", "1", "MostrarCodigo", " TRUE ", "MostrarMarca", "0", "VentaxUnidad", "si",
                "MostrarFabricante", "1", "MostrarFabricante", "0",
                "MonedasCotizadas", "VES| EUR", "LineasCredito", "1000;15|5000;30",
                "MaximoProductosxPedido", "12", "DiasForzarSincronizacion", "siete",
                "SumarDescuentosVolumen", "sucesiva", "Moneda", "Bs", "TipoPrecioDefault", " ",
                "configuracion_prontopago", "5;10|2;20");
        // The constructor reads the rows, so every field below is already set.
        Funciones f = new Funciones(activity);

        assertTrue(f.CalcularInventario);
        // The value is trimmed and compared without case.
        assertTrue(f.MostrarCodigo);
        assertFalse(f.MostrarMarca);
        // "si" is not read as true.
        assertFalse(f.VentaxUnidad);
        // A repeated row: the last one wins.
        assertFalse(f.MostrarFabricante);
        // No EsMultiple row is given, so the default false stays.
        assertFalse(f.EsMultiple);
        // Split on "|" with each part trimmed: "VES| EUR" gives VES and EUR.
        assertArrayEquals(new String[]{"VES", "EUR"}, f.MonedasCotizadas);
        assertEquals(0, f.MonedaTasaNormal.length);
        // "limit;days" entries: 3000 falls in the 5000 line.
        assertEquals(30, new LimiteCredito().getDias(f, f.Cuenta, 3000));
        assertEquals(12, f.MaximoProductosxPedido);
        // "siete" is not a number, so the field falls to 0.
        assertEquals(0, f.DiasForzarSincronizacion);
        assertEquals(TipoSumaDescuento.Sucesiva, f.SumarDescuentosVolumen);
        assertEquals("Bs", f.Moneda);
        // With no MonedaBase row the base currency is USD.
        assertEquals("USD", f.MonedaBase);
        // A blank value is trimmed to "".
        assertEquals("", f.TipoPrecioDefault);
        assertEquals("dd/MM/yyyy", f.FormatoFechaCorta);
        assertEquals("5;10|2;20", f.Opcion.getValor("configuracion_prontopago"));
        // An option with no row reads as "".
        assertEquals("", f.Opcion.getValor("configuracion_prontopagomonto"));

        // A sync rewrites the rows; the next onResume reads them again.
        DialogosPrueba.db(activity, f).execSQL("insert into status (nombre, observaciones) values ('EsMultiple', 'true'), ('SumarDescuentosVolumen', 'otra')");
        // The second SumarDescuentosVolumen row now wins with "otra", which is unknown and gives
        // Normal, while CalcularInventario keeps its earlier row.
        f.getCuentaSeleccionada();
        assertTrue(f.EsMultiple);
        assertEquals(TipoSumaDescuento.Normal, f.SumarDescuentosVolumen);
        assertTrue(f.CalcularInventario);
    }
}
