/*
 * Draws 1000 session ids and checks that each has only word characters and dashes, that the
 * sync-error pattern extracts it whole from a message, and that none repeats. Baskets are then
 * stored under two ids, and a sold-out error naming one id is passed to
 * Cuentas.ErrorPedidoProductosAgotados. The test checks that only that basket loses the product
 * and that the progress text names it.
 */
package net.dortalia.android.funciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Basket and order ids, as the server's messages name them back. */
@RunWith(RobolectricTestRunner.class)
public class FuncionesIdSessionTest {

    @Test
    public void idsAreNewEachTimeAndFoundWholeInTheServersMessages() throws Exception {
        Activity activity = DialogosPrueba.actividad();
        DialogosPrueba.cuenta(activity);
        Funciones f = new Funciones(activity);

        // Prefs.java takes the order of a sync error with this pattern.
        Pattern prefs = Pattern.compile("(\\d+[M|W]-[\\w]{9,})");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 1000; i++) {
            String id = f.getIdSession();
            // The id is printed as the failure message, so a failing id is visible.
            assertTrue(id, id.matches("[\\w\\-]+"));
            Matcher m = prefs.matcher("Error: Pedido #" + id + " rechazado.");
            assertTrue(id, m.find());
            // The group must equal the whole id, so a match cut short inside the id fails.
            assertEquals(id, m.group(1));
            // add returns false for a duplicate, which fails the test.
            assertTrue(id, ids.add(id));
        }

        // Cuentas reads "#id " in the same message to drop a sold-out product from that basket only.
        String pedido = f.getIdSession(), otro = f.getIdSession();
        SQLiteDatabase db = DialogosPrueba.db(activity, f);
        db.execSQL("insert into productos (idproducto, codigoproducto, nombre) values (1, 'P1', 'Uno'), (2, 'P2', 'Dos')");
        // The basket pedido holds products 1 and 2; the basket otro holds product 2.
        db.execSQL("insert into cestas (idsession, idempresa, idproducto, cantidad, precio) values (?, 3, 1, 1, 1), (?, 3, 2, 1, 1), (?, 3, 2, 1, 1)",
                new String[]{pedido, pedido, otro});
        TextView progreso = new TextView(activity);
        // The message names product code P2 in basket pedido.
        Cuentas.ErrorPedidoProductosAgotados(activity, f, f.Cuenta, "Error: Pedido #" + pedido + " el producto (P2) está agotado.", progreso);
        // Product 2 is gone from pedido, leaving product 1.
        assertEquals(1, DatabaseUtils.longForQuery(db, "select count(*) from cestas where idsession=?", new String[]{pedido}));
        // The other basket keeps its product 2.
        assertEquals(1, DatabaseUtils.longForQuery(db, "select count(*) from cestas where idsession=? and idproducto=2", new String[]{otro}));
        assertTrue(progreso.getText().toString(), progreso.getText().toString().contains(pedido));
    }
}
