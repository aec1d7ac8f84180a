/*
 * Tests Cestas.getCalculoCantidad for a client buying on list precio2, with credit 1000 of which
 * 600 is in warehouse orders, and a product boxed by 12 with box prices per list, a loose-unit
 * price and discount tiers by quantity. calcular fixes order S1, the client and the product, and
 * varies the quantity, the packing, whether the credit limit is checked and the requested price
 * list. Results are read from the ObtenerxCantidad fields or, on refusal, from the exception's
 * message.
 */
package net.dortalia.android.funciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import net.dortalia.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The price, discount and credit check of a basket line (Cestas.getCalculoCantidad). */
@RunWith(RobolectricTestRunner.class)
public class CestasCalculoCantidadTest {
    private Activity activity;
    private Funciones f;
    private SQLiteDatabase db;
    /**
     * Built after the rows are seeded, against the selected account.
     */
    private Cestas cestas;
    private Empresas cliente;
    private Productos producto;

    @Before
    public void setUp() throws Exception {
        activity = DialogosPrueba.actividad();
        DialogosPrueba.cuenta(activity, "VentaxUnidad", "1");
        f = new Funciones(activity);
        db = DialogosPrueba.db(activity, f);
        db.execSQL("insert into empaques (idempaque, empaque) values (1, 'CAJA')");
        // The client buys on list precio2, with a credit of 1000 of which 600 are orders in the warehouse.
        db.execSQL("insert into empresas (idempresa, idvendedor, nombre, telefono, precio, ultimavisita, montocredito, descuento_global) values (3, 7, 'Cliente', '02121234567', 'precio2', '2025-05-02', 1000, '')");
        // Available credit is 1000 − 600 = 400.
        db.execSQL("insert into credito (idempresa, monto_pedidos) values (3, 600)");
        // A box of 12: 12 on precio1, 10 on precio2; a loose unit at 1.1 on precio2.
        db.execSQL("insert into productos (idproducto, codigoproducto, nombre, precio1, precio2, unidades, cantidad, idempaque, tasa) values (1, 'P1', 'Producto', 12, 10, 12, 1, 1, 'exento')");
        db.execSQL("insert into productos_unidadprecio (idproducto, precio1, precio2) values (1, 0, 1.1)");
        // Discount tiers of the box by list and quantity; the 10 tier is for cash orders only.
        db.execSQL("insert into descuentos_tipos (iddescuento, idproducto, idempaque, tipoprecio, cantidad, porcentaje, solocontado, tienevencimiento, vencimiento) values "
                + "(1, 1, 1, 'precio2', 0, 2, 0, 0, ''), (2, 1, 1, 'precio2', 10, 5, 1, 0, ''), (3, 1, 1, 'precio2', 50, 8, 0, 0, ''), (4, 1, 1, 'precio1', 10, 30, 0, 0, '')");
        cestas = new Cestas(activity, f, f.Cuenta);
        cliente = new Empresas(activity, f, f.Cuenta, 3);
        producto = new Productos(activity, f, f.Cuenta, 1L);
    }

    private ObtenerxCantidad calcular(double cantidad, int idempaque, boolean revisarLimite, String tipoPrecio) throws Exception {
        return cestas.getCalculoCantidad("S1", cliente, producto, cantidad, 0, idempaque, revisarLimite, tipoPrecio);
    }

    @Test
    public void theClientsListPricesTheLineAndTheQuantityPicksTheDiscountTier() throws Exception {
        // The default price type falls back to the client's list precio2 at 10; 25 boxes reach the
        // 10 tier but not 50, giving 5%, a cash-only tier even though this order is not cash.
        ObtenerxCantidad linea = calcular(25, 1, true, activity.getString(R.string.PrecioDefault));
        assertEquals(10, linea.Precio, 0);
        assertEquals("precio2", linea.TipoPrecio);
        assertEquals(5, linea.Descuento, 0);
        assertTrue(linea.SoloContado);
        assertFalse(linea.PedidoEsContado);

        // 5 boxes fall below 10, so the 0 tier's 2% applies; an empty type also uses the client's
        // list.
        assertEquals(2, calcular(5, 1, true, "").Descuento, 0);

        // Asking for precio1 prices at 12 and takes that list's 30% tier, which is not cash-only.
        linea = calcular(25, 1, true, "precio1");
        assertEquals(12, linea.Precio, 0);
        assertEquals("precio1", linea.TipoPrecio);
        assertEquals(30, linea.Descuento, 0);
        assertFalse(linea.SoloContado);

        // Loose units (9999) take the unit price and no box discount.
        linea = calcular(7, 9999, true, "");
        assertEquals(1.1, linea.Precio, 0);
        assertEquals(0, linea.Descuento, 0);
    }

    @Test
    public void aLineOverTheAvailableCreditIsRefusedUnlessUncheckedOrCash() throws Exception {
        // 50 boxes at 10 are 500; 400 are available.
        try {
            // Over the available 400 the line is refused; the message shows the limit, 600 used as
            // 600/1000 = 60.00%, and 400 available.
            calcular(50, 1, true, "");
            fail();
        } catch (Exception e) {
            assertEquals("El pedido supera el límite de crédito del cliente.\nLímite: $ 1,000.00\nUsado: $ 600.00 (60.00%)\n"
                    + "Disponible: $ 400.00\nPedidos en almacén: $ 600.00", e.getMessage());
        }
        // Exactly the 400 available pass.
        assertEquals(10, calcular(40, 1, true, "").Precio, 0);

        // Repricing a basket does not check the limit.
        ObtenerxCantidad linea = calcular(50, 1, false, "");
        assertEquals(10, linea.Precio, 0);
        assertEquals(8, linea.Descuento, 0);

        // A Contado payment form on S1 marks the order as cash, so the 50 boxes refused above are
        // priced without a credit refusal.
        db.execSQL("insert into cestas_credito (idsession, formapago) values ('S1', 'Contado')");
        linea = calcular(50, 1, true, "");
        assertTrue(linea.PedidoEsContado);
        assertEquals(10, linea.Precio, 0);
    }
}
