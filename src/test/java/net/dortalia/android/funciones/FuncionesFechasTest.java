/*
 * Each test stores dates with SQLite's own date('now','localtime') and compares them with strings
 * from Funciones.FechaDB and FechaMoverDias, so the app's dates and SQLite's must agree as plain
 * text. The tests cover the visit-range counts of the lists, the clients due on a weekday in the
 * calendar, and a discount that expires at the end of its date.
 */
package net.dortalia.android.funciones;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

/** Dates as SQL compares them: the visit lists, the visit calendar and expiring discounts. */
@RunWith(RobolectricTestRunner.class)
public class FuncionesFechasTest {
    private Activity activity;
    private Funciones f;
    private SQLiteDatabase db;

    /**
     * Every test starts from a fresh account and database.
     */
    @Before
    public void setUp() throws Exception {
        activity = DialogosPrueba.actividad();
        DialogosPrueba.cuenta(activity);
        f = new Funciones(activity);
        db = DialogosPrueba.db(activity, f);
    }

    @Test
    public void theVisitListsCompareTheLastVisitWithDaysBeforeToday() {
        // The filters compare dates as strings, so FechaDB must produce exactly SQLite's text for
        // today.
        assertEquals(DatabaseUtils.stringForQuery(db, "select date('now', 'localtime')", null), f.FechaDB());
        // Clients last visited 40, 30, 20, 10, 3 and 0 days ago, dated by SQLite itself.
        int id = 1;
        for (int dias : new int[]{40, 30, 20, 10, 3, 0})
            db.execSQL("insert into empresas (idempresa, idvendedor, nombre, ultimavisita) values (?, 7, 'C', date('now', 'localtime', ?))",
                    new Object[]{id++, "-" + dias + " days"});
        BaseDatos datos = new BaseDatos(activity, f, f.Cuenta);

        // VistasFragment's filters.
        assertEquals(2, datos.getTotalEmpresas(" and ultimavisita<='" + f.FechaMoverDias(-30) + "'", false));
        // Both bounds are inclusive, so the client at 30 days counts here too, with the one at 20.
        assertEquals(2, datos.getTotalEmpresas(" and ultimavisita>='" + f.FechaMoverDias(-30) + "' and ultimavisita<='" + f.FechaMoverDias(-15) + "'", false));
        // Only the client at 10 days falls between 15 and 7 days ago.
        assertEquals(1, datos.getTotalEmpresas(" and ultimavisita>='" + f.FechaMoverDias(-15) + "' and ultimavisita<='" + f.FechaMoverDias(-7) + "'", false));
        assertEquals(1, datos.getTotalEmpresas(" and ultimavisita='" + f.FechaMoverDias(0) + "'", false));
        // The clients at 3 days and at 0 days are within the last week.
        assertEquals(2, datos.getTotalEmpresas(" and ultimavisita>='" + f.FechaMoverDias(-7) + "'", false));
    }

    @Test
    public void theVisitCalendarListsTheClientsDueThatDay() {
        // Weekly clients visited on today's weekday: a week ago (due today) and today (due next week).
        db.execSQL("insert into empresas (idempresa, idvendedor, nombre, ultimavisita, dias_semana, frecuencia) values "
                + "(1, 7, 'Debida', ?, strftime('%w', 'now', 'localtime'), 1), (2, 7, 'Visitada', ?, strftime('%w', 'now', 'localtime'), 1)",
                new String[]{f.FechaMoverDias(-7), f.FechaDB()});
        // Only client 1, last visited a week ago, is due; client 2 was visited today.
        List<Empresas> debidas = new BaseDatos(activity, f, f.Cuenta).getEmpresasByVisita(new Date());
        assertEquals(1, debidas.size());
        assertEquals(1, debidas.get(0).getIdEmpresa());
    }

    @Test
    public void aDiscountAppliesUntilTheEndOfItsDate() {
        // For product 1, packaging 1 and precio1: 5% from quantity 1, expiring today, and 9% from
        // quantity 2, expired yesterday.
        db.execSQL("insert into descuentos_tipos (iddescuento, idproducto, idempaque, tipoprecio, cantidad, porcentaje, solocontado, tienevencimiento, vencimiento) values "
                + "(1, 1, 1, 'precio1', 1, 5, 0, 1, date('now', 'localtime')), (2, 1, 1, 'precio1', 2, 9, 0, 1, date('now', 'localtime', '-1 day'))");
        // Quantity 10 meets both thresholds, yet 5% comes back: yesterday's row is excluded while
        // today's still applies.
        assertEquals(5, DescuentosTipos.get(activity, f, 1, 1, "precio1", 10).Porcentaje, 0);
        // The list also holds only the row that has not expired.
        assertEquals(1, DescuentosTipos.getList(activity, f, 1, 1, "precio1").size());
    }
}
