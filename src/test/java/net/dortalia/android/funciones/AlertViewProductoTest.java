/*
 * Tests the product dialog of Funciones.AlertViewProducto on an account database built by
 * DialogosPrueba, with CalcularInventario on, at most 2 lines per order and sales by unit allowed.
 * setUp seeds client 3 on list precio1 and product 1: a box of 12 priced 10 with 5 in stock in
 * warehouse 0, and a loose unit priced 1. agregar opens the dialog for order S1, types a quantity
 * and presses the positive button. A refusal shows a message dialog in f.dialog, read with
 * DialogosPrueba.mensaje, while lineas and stock read back what was written.
 */
package net.dortalia.android.funciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import net.dortalia.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The product dialog's quantity checks and the basket lines it writes. */
@RunWith(RobolectricTestRunner.class)
public class AlertViewProductoTest {
    /**
     * Set again in each setUp against a new account database.
     */
    private Activity activity;
    private Funciones f;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        activity = DialogosPrueba.actividad();
        // Options are name, value pairs written as status rows.
        DialogosPrueba.cuenta(activity, "CalcularInventario", "1", "MaximoProductosxPedido", "2", "VentaxUnidad", "1");
        f = new Funciones(activity);
        db = DialogosPrueba.db(activity, f);
        db.execSQL("insert into empaques (idempaque, empaque) values (1, 'CAJA')");
        db.execSQL("insert into empresas (idempresa, nombre, comercial, precio, descuento_global) values (3, 'Cliente', 'Cliente', 'precio1', '')");
        // A box of 12 at 10, sold from 1 box; 5 boxes in stock; a loose unit at 1.
        db.execSQL("insert into productos (idproducto, codigoproducto, nombre, precio1, unidades, cantidad, stock, tasa, idempaque) values (1, 'P1', 'Producto', 10, 12, 1, 5, 'exento', 1)");
        // The warehouse stock the dialog checks and lowers, from 5 down to 2 after 3 boxes are
        // added.
        db.execSQL("insert into productos_stock (idproducto, idalmacen, stock) values (1, 0, 5)");
        // The loose-unit price, used when the packing is 9999.
        db.execSQL("insert into productos_unidadprecio (idproducto, precio1) values (1, 1)");
    }

    /** Opens the dialog for product 1 in order S1, types the quantity and presses its button. */
    private AlertDialog agregar(String cantidad, int idempaque, boolean modificar, Cestas cesta) {
        f.AlertViewProducto(activity, "S1", new Empresas(activity, f, f.Cuenta, 3), new Productos(activity, f, f.Cuenta, 1L), cesta, modificar,
                null, new View(activity), null, -1, null, "", "USD", 1, 0, idempaque, 0, "");
        // f.dialog holds the most recent dialog; it is kept here before the click because a
        // refusal puts the message dialog there.
        AlertDialog producto = f.dialog;
        // With a null text the first EditText matches, which is the quantity field.
        DialogosPrueba.vista(producto, EditText.class, null).setText(cantidad);
        producto.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return producto;
    }

    private long lineas() {
        // Counts lines of any order, so it includes the lines that tests insert themselves.
        return DatabaseUtils.queryNumEntries(db, "cestas");
    }

    private double stock() {
        // longForQuery truncates, which is exact here because stock stays whole.
        return DatabaseUtils.longForQuery(db, "select stock from productos_stock where idproducto=1", null);
    }

    @Test
    public void aQuantityOverTheStockIsRefusedAndReplacedByTheStock() {
        AlertDialog producto = agregar("7", 1, false, null);
        // The limit replaces the 9999999 placeholder: asking 7 against 5 in stock shows 5, resets
        // the field to 5, keeps the dialog open and writes nothing.
        assertEquals(activity.getString(R.string.ErrorCantidadMaxima).replace("9999999", "5"), DialogosPrueba.mensaje(f.dialog));
        assertEquals("5", DialogosPrueba.vista(producto, EditText.class, null).getText().toString());
        assertTrue(producto.isShowing());
        assertEquals(0, lineas());
    }

    @Test
    public void anOrderWithTheMaximumOfLinesTakesNoOtherProduct() {
        // Two lines already on S1 reach MaximoProductosxPedido of 2, so a third product is refused
        // and the count stays at 2.
        db.execSQL("insert into cestas (idsession, idempresa, idproducto, cantidad, precio) values ('S1', 3, 8, 1, 1), ('S1', 3, 9, 1, 1)");
        agregar("1", 1, false, null);
        assertEquals(activity.getString(R.string.NumeroMaximoProductoPedidosAlcanzado), DialogosPrueba.mensaje(f.dialog));
        assertEquals(2, lineas());
    }

    @Test
    public void looseUnitsAreWholeNumbers() {
        // 9999 is the loose-unit packing, and 2.5 units is refused as a decimal.
        agregar("2.5", 9999, false, null);
        assertEquals(activity.getString(R.string.CaracterUnidadDecimalNoValido), DialogosPrueba.mensaje(f.dialog));
        assertEquals(0, lineas());
    }

    @Test
    public void addingWritesTheLineAndTakesItFromTheStock() {
        // 3 boxes write one line at the box price 10 on the client's list precio1, in USD,
        // warehouse 0 and packing 1, and stock falls 5 − 3 = 2.
        AlertDialog producto = agregar("3", 1, false, null);
        assertFalse(producto.isShowing());
        try (Cursor linea = db.rawQuery("select idsession, idempresa, idproducto, cantidad, precio, moneda, tipocambio, idalmacen, idempaque, descuento, tipoprecio from cestas", null)) {
            assertEquals(1, linea.getCount());
            linea.moveToFirst();
            assertEquals("S1", linea.getString(0));
            assertEquals(3, linea.getLong(1));
            assertEquals(1, linea.getLong(2));
            assertEquals(3, linea.getDouble(3), 0);
            assertEquals(10, linea.getDouble(4), 0);
            assertEquals("USD", linea.getString(5));
            assertEquals(1, linea.getDouble(6), 0);
            assertEquals(0, linea.getInt(7));
            assertEquals(1, linea.getInt(8));
            assertEquals(0, linea.getDouble(9), 0);
            assertEquals("precio1", linea.getString(10));
        }
        assertEquals(2, stock(), 0);
    }

    @Test
    public void unitsMakingWholeBoxesGoToTwoLines() {
        // 27 units packed by 12: 2 boxes at the box price and 3 units at the unit price.
        agregar("27", 9999, false, null);
        // Ordering by packing puts the box line (1) before the unit line (9999).
        try (Cursor lineas = db.rawQuery("select idempaque, cantidad, precio from cestas order by idempaque", null)) {
            assertEquals(2, lineas.getCount());
            lineas.moveToFirst();
            assertEquals(1, lineas.getInt(0));
            assertEquals(2, lineas.getDouble(1), 0);
            assertEquals(10, lineas.getDouble(2), 0);
            lineas.moveToNext();
            assertEquals(9999, lineas.getInt(0));
            assertEquals(3, lineas.getDouble(1), 0);
            assertEquals(1, lineas.getDouble(2), 0);
        }
    }

    @Test
    public void modifyingALineCountsItsOwnQuantityAsStock() {
        // The first add leaves 2 boxes in stock.
        agregar("3", 1, false, null);
        // 2 boxes left plus the 3 of the line: 5 can be asked, 6 cannot.
        Cestas linea = new Cestas(activity, f, f.Cuenta, "S1", 1, 0, 1);
        agregar("6", 1, true, linea);
        assertEquals(activity.getString(R.string.ErrorCantidadMaxima).replace("9999999", "5"), DialogosPrueba.mensaje(f.dialog));
        agregar("5", 1, true, linea);
        assertEquals(1, lineas());
        // Modifying replaces the quantity of the same line, so there is one line of 5 and stock
        // falls from 2 + 3 to 0.
        assertEquals(5, DatabaseUtils.longForQuery(db, "select cantidad from cestas", null));
        assertEquals(0, stock(), 0);
    }
}
