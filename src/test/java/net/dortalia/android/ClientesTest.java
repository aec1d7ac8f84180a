/*
 * Exercises the client list screen in Robolectric. Each test seeds or changes rows on the fake
 * server, syncs the account and opens the list with PasosClientes.clientes, from either the
 * clients or the actions entry. The tests cover paging, a stored sort choice, the call permission,
 * navigation intents, order-mode extras and the visit-plan tabs. visitas opens and closes one
 * visit list at a time. tocarDia, buscar and campo walk the view tree and read framework fields by
 * reflection so a day in the calendar can be tapped.
 */
package net.dortalia.android;

import static net.dortalia.android.PasosClientes.clientes;
import static net.dortalia.android.PasosClientes.elegido;
import static net.dortalia.android.PasosClientes.externo;
import static net.dortalia.android.PasosClientes.fila;
import static net.dortalia.android.PasosClientes.lista;
import static net.dortalia.android.PasosClientes.nombres;
import static net.dortalia.android.PasosClientes.texto;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** The client list (Clientes): browsing, calling, directions, order mode and visit plans. */
@RunWith(RobolectricTestRunner.class)
public class ClientesTest {
    @Rule
    public final Escenario escenario = new Escenario();

    private static final String ESQUINA = "Abastos La Esquina C.A.";
    private static final String SOL = "Supermercado El Sol S.A.";
    private static final String SALUD = "Farmacia Salud";

    @Test
    public void elListadoVienePorPaginasYGuardaElOrden() {
        // Thirty extra clients for seller 12, named Cliente 01 to 30, with last visits on days 1
        // to 30 of one month; the ternary pads days below 10, so 9 becomes 09 and the date strings
        // stay well formed.
        for (int i = 1; i <= 30; i++)
            escenario.servidor().agregar(Escenario.SUBDOMINIO, "empresas", Map.of("idempresa", String.valueOf(200 + i),
                    "idvendedor", "12", "nombre", String.format("Cliente %02d", i), "ultimavisita", "2025-01-" + (i < 10 ? "0" : "") + i));
        escenario.cuentaSincronizada();
        RecyclerView lista = clientes(escenario, R.id.layoutClientes);

        // The title counts all 33 clients, the 30 added plus three synced, while the adapter
        // starts with a first page of 25.
        assertEquals(texto(R.string.Clientes) + ": 33", ((TextView) escenario.pantalla().findViewById(R.id.txtClienteTitulo)).getText().toString());
        assertEquals(25, lista.getAdapter().getItemCount());
        // Names are read from the first page, before the rest loads; the synced three still come
        // ahead of Cliente 30.
        List<String> nombres = nombres(escenario, lista);
        PasosClientes.esperarLista(escenario, lista);
        assertEquals(33, lista.getAdapter().getItemCount());
        assertEquals(List.of(ESQUINA, SOL, SALUD, "Cliente 30"), nombres.subList(0, 4));

        ((Spinner) escenario.pantalla().findViewById(R.id.orderby)).setSelection(3);
        escenario.esperar();
        PasosClientes.esperarLista(escenario, lista);
        PasosClientes.atras(escenario);
        lista = clientes(escenario, R.id.layoutClientes);

        assertEquals(3, ((Spinner) escenario.pantalla().findViewById(R.id.orderby)).getSelectedItemPosition());
        assertEquals(List.of(ESQUINA, "Cliente 01", "Cliente 02"), nombres(escenario, lista).subList(0, 3));
    }

    @Test
    public void llamarPidePrimeroElPermisoYLuegoMarca() {
        escenario.cuentaSincronizada();
        RecyclerView lista = clientes(escenario, R.id.layoutClientes);
        // Denying CALL_PHONE first forces the request path.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);

        fila(escenario, lista, ESQUINA).findViewById(R.id.btnClienteTelefono).performClick();
        ((AlertDialog) escenario.dialogo()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        escenario.esperar();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf((Activity) escenario.pantalla()).getLastRequestedPermission().requestedPermissions);
        // The permission request shows up as the next started intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, externo().getAction());

        // Once the permission is granted, the same tap dials straight away with no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        fila(escenario, lista, ESQUINA).findViewById(R.id.btnClienteTelefono).performClick();
        Intent llamada = externo();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:02121234567", llamada.getDataString());
    }

    @Test
    public void comoLlegarAbreLaNavegacionOPreguntaPorCualDireccion() {
        // Adds a branch with its own address and coordinates for client 101.
        escenario.servidor().agregar(Escenario.SUBDOMINIO, "empresas_sucursales", Map.of("idempresasucursal", "3",
                "idempresa", "101", "direccion", "Calle 9, local 2", "map_latlong", "10.4800,-66.8600", "nombre_sucursal", "La Esquina Sur"));
        escenario.cuentaSincronizada();
        RecyclerView lista = clientes(escenario, R.id.layoutClientes);

        fila(escenario, lista, SOL).findViewById(R.id.txtClienteComoLlegar).performClick();
        // A client with one location goes straight to a chooser: its main intent is a navigation
        // URI built from the stored coordinates, and the chooser's initial intents offer a second
        // navigation URI for the same point.
        Intent chooser = externo();
        assertEquals("google.navigation:q=10.5000,-66.8400", elegido(chooser).getDataString());
        Parcelable[] otras = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals("waze://?ll=10.5000,-66.8400&navigate=yes", ((Intent) otras[0]).getDataString());

        fila(escenario, lista, ESQUINA).findViewById(R.id.txtClienteComoLlegar).performClick();
        // Client 101 gets a list of two locations instead; each item is the branch name and
        // address on two lines.
        AlertDialog dialogo = escenario.dialogo();
        assertEquals(2, dialogo.getListView().getCount());
        assertEquals("La Esquina Sur\nCalle 9, local 2", dialogo.getListView().getItemAtPosition(1));
        // Picking item 1 navigates to that branch's coordinates, 10.4800,-66.8600.
        dialogo.getListView().performItemClick(null, 1, 1);
        assertEquals("google.navigation:q=10.4800,-66.8600", elegido(externo()).getDataString());
    }

    @Test
    public void enModoPedidoElClienteOfreceLosMotivosDeVisitaYTomarPedidoPorMoneda() {
        escenario.cuentaSincronizada();
        // Opened from the actions entry, the list is in order mode and titled Accion.
        RecyclerView lista = clientes(escenario, R.id.layoutAcciones);
        assertEquals(texto(R.string.Accion), escenario.pantalla().getTitle().toString());

        fila(escenario, lista, SOL).performClick();
        // All four visit reasons must be offered.
        for (int motivo : new int[]{R.string.MotivoRutina, R.string.MotivoCobranza, R.string.MotivoDevolucion, R.string.MotivoQuejasyReclamos})
            assertTrue(escenario.vista(texto(motivo)) != null);
        // The take-order button names its currency in parentheses; the VES one sends rate 36.5
        // along with it.
        Categorias categorias = escenario.pulsar(texto(R.string.TomarPedido) + " (VES)");

        assertEquals(102, categorias.getIntent().getLongExtra("idempresa", 0));
        assertEquals("VES", categorias.getIntent().getStringExtra("currency"));
        assertEquals(36.5, categorias.getIntent().getDoubleExtra("rate", 0), 1e-9);
        assertTrue(categorias.getIntent().getBooleanExtra("tomarpedido", false));
    }

    @Test
    public void losPlanesDeVisitaListanLosClientesPorUltimaVisitaYPorElDiaElegido() throws Exception {
        LocalDate hoy = LocalDate.now();
        // Tuesdays: El Sol (visits on Wednesdays) is then never due on a Monday.
        LocalDate hace20 = hoy.minusDays(16).with(TemporalAdjusters.previousOrSame(DayOfWeek.TUESDAY));
        LocalDate hace40 = hoy.minusDays(31).with(TemporalAdjusters.previousOrSame(DayOfWeek.TUESDAY));
        // minusDays(16) and then back to a Tuesday subtracts 0 to 6 more days, so client 101 was
        // last visited 16 to 22 days ago; client 102 likewise falls 31 to 37 days back, and 103
        // was visited today.
        String[][] visitas = {{"101", hace20.toString()}, {"102", hace40.toString()}, {"103", hoy.toString()}};
        for (String[] v : visitas)
            escenario.servidor().setValor(Escenario.SUBDOMINIO, "empresas", "idempresa", v[0], "ultimavisita", v[1]);
        escenario.cuentaSincronizada();
        clientes(escenario, R.id.layoutClientes);
        escenario.pulsar(texto(R.string.Visita));

        // Each band lists only its own client: over 30 days 102, over 15 days 101, nobody in the
        // 7-day band, and 103 today.
        assertEquals(List.of(SOL), visitas(R.string.SinVisitas30dias));
        assertEquals(List.of(ESQUINA), visitas(R.string.SinVisitas15dias));
        assertEquals(List.of(), visitas(R.string.SinVisitas7dias));
        assertEquals(List.of(SALUD), visitas(R.string.VisitadosHoy));

        // La Esquina is visited on Mondays, weekly: due on the next one.
        tocarDia(hoy.with(TemporalAdjusters.next(DayOfWeek.MONDAY)));
        // next(MONDAY) is strictly after today, so even on a Monday the tap lands on the following
        // week's Monday.
        RecyclerView lista = lista(escenario, 1);
        PasosClientes.esperarLista(escenario, lista);
        List<String> lunes = nombres(escenario, lista);
        assertTrue(lunes.toString(), lunes.contains(ESQUINA) && !lunes.contains(SOL));
    }

    /** The visits tab's list for one of its buttons, then back to the buttons. */
    private List<String> visitas(int boton) {
        // The first press opens that band's list and the second closes it, so the next call starts
        // from the buttons again.
        escenario.pulsar(texto(boton));
        List<String> nombres = new ArrayList<>();
        // An empty band shows the no-data text and has no list to wait on, so the result stays
        // empty.
        if (escenario.vista(texto(R.string.NoHayDatos)) == null) {
            RecyclerView lista = lista(escenario, 1);
            PasosClientes.esperarLista(escenario, lista);
            nombres = nombres(escenario, lista);
        }
        escenario.pulsar(texto(boton));
        return nombres;
    }

    /** A tap on that day of the visits tab's calendar (shown at its month first). */
    private void tocarDia(LocalDate dia) throws Exception {
        // Takes the first shown CalendarView in the window.
        CalendarView calendario = buscar(escenario.pantalla().getWindow().getDecorView(), CalendarView.class, v -> v.isShown());
        // Noon rather than midnight leaves room for daylight-saving shifts without moving the
        // instant to the neighbouring day.
        calendario.setDate(dia.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        escenario.esperar();
        // The month page is found by the framework's internal class name and its private fields;
        // mMonth counts from 0, so a day in March needs mMonth 2.
        View mes = buscar(calendario, View.class, v -> v.getClass().getSimpleName().equals("SimpleMonthView") && v.isShown()
                && (int) campo(v, "mMonth") == dia.getMonthValue() - 1 && (int) campo(v, "mYear") == dia.getYear());
        Rect celda = new Rect();
        // getBoundsForDay is called by reflection to fill celda with the day's cell, whose centre
        // gets the tap.
        mes.getClass().getMethod("getBoundsForDay", int.class, Rect.class).invoke(mes, dia.getDayOfMonth(), celda);
        long t = SystemClock.uptimeMillis();
        // A down and an up 100 ms apart at the same point read as a tap, not a drag.
        mes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, celda.centerX(), celda.centerY(), 0));
        mes.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, celda.centerX(), celda.centerY(), 0));
        escenario.esperar();
    }

    private static Object campo(Object o, String nombre) {
        try {
            // getDeclaredField searches only the object's own class, not its superclasses.
            Field f = o.getClass().getDeclaredField(nombre);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an unchecked exception, so callers inside lambdas need no
            // try.
            throw new IllegalStateException(e);
        }
    }

    private static <T extends View> T buscar(View v, Class<T> clase, Predicate<T> cumple) {
        // Searches depth first, each view before its children: the first view of that class that
        // passes the test is returned, or null when none does.
        if (clase.isInstance(v) && cumple.test(clase.cast(v)))
            return clase.cast(v);
        // The loop condition also ends at once for a view that is not a group.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = buscar(((ViewGroup) v).getChildAt(i), clase, cumple);
            if (t != null)
                return t;
        }
        return null;
    }
}
