/*
 * Tests visits registered from a client's profile through its more-actions menu: the reason, the
 * observation that collection visits require, the GPS point written after saving, the upload, and
 * a routine visit that schedules the next one as a calendar insert. A third test picks a currency
 * before taking an order. motivo opens the visit form for a client and reason, and campos returns
 * that form's text fields in layout order. Local rows are checked in locations and controlvisitas,
 * and server rows in _visitas and _locations.
 */
package net.dortalia.android;

import static net.dortalia.android.PasosClientes.atras;
import static net.dortalia.android.PasosClientes.clientes;
import static net.dortalia.android.PasosClientes.consulta;
import static net.dortalia.android.PasosClientes.esperarLista;
import static net.dortalia.android.PasosClientes.externo;
import static net.dortalia.android.PasosClientes.lista;
import static net.dortalia.android.PasosClientes.mostrado;
import static net.dortalia.android.PasosClientes.nombres;
import static net.dortalia.android.PasosClientes.perfil;
import static net.dortalia.android.PasosClientes.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A visit registered with its reason and GPS point (General), and the currency of an order. */
@RunWith(RobolectricTestRunner.class)
public class GeneralTest {
    @Rule
    public final Escenario escenario = new Escenario();

    private static final String ESQUINA = "Abastos La Esquina C.A.";
    private static final String SOL = "Supermercado El Sol S.A.";

    @Test
    public void unaVisitaDeCobranzaPideLaObservacionYCadaVisitaSeGuardaConSuUbicacionSeSubeYQuedaDeHoy() {
        escenario.cuentaSincronizada();
        // A collection visit saved with an empty observation must show ErrorObservacion instead of
        // leaving the form.
        motivo(ESQUINA, R.string.MotivoCobranza);
        escenario.pulsar(texto(R.string.Guardar));
        assertNotNull(escenario.vista(texto(R.string.ErrorObservacion)));
        escenario.pulsar(texto(R.string.Aceptar));
        // Index 0 of campos() is the observation field.
        campos().get(0).setText("Pagará el viernes");

        // Saving returns to Clientes with acciontomarpedido true and a toast of the reason and
        // Guardado on two lines.
        Clientes clientes = escenario.pulsar(texto(R.string.Guardar));
        assertEquals(texto(R.string.MotivoCobranza) + "\n" + texto(R.string.Guardado), ShadowToast.getTextOfLatestToast());
        assertTrue(clientes.getIntent().getBooleanExtra("acciontomarpedido", false));
        // The location row comes from the GPS reading given after saving: "lat,long", with a note
        // made of the reason, the code label and the client code, here C0101.
        escenario.gps(10.4881, -66.8792);
        String nota = texto(R.string.MotivoCobranza) + " " + texto(R.string.FormularioClienteCodigo) + ": C0101";
        assertEquals(List.of(Map.of("idempresa", "101", "location", "10.4881,-66.8792", "observaciones", nota)),
                consulta("select idempresa, location, observaciones from locations"));
        assertEquals(List.of(Map.of("motivo", texto(R.string.MotivoCobranza), "observacion", "Pagará el viernes")),
                consulta("select motivo, observacion from controlvisitas where idempresa=101"));


        // A second visit, to another client: one more point, its own, at the next fix.
        atras(escenario);
        // A routine visit saves with no observation.
        motivo(SOL, R.string.MotivoRutina);
        escenario.pulsar(texto(R.string.Guardar));
        escenario.gps(10.4961, -66.8501);
        String notaSol = texto(R.string.MotivoRutina) + " " + texto(R.string.FormularioClienteCodigo) + ": C0102";
        // Ordered by idlocation, the first visit's point stays first and unchanged, and the second
        // visit adds its own row with its own reading.
        assertEquals(List.of(Map.of("idempresa", "101", "location", "10.4881,-66.8792", "observaciones", nota),
                        Map.of("idempresa", "102", "location", "10.4961,-66.8501", "observaciones", notaSol)),
                consulta("select idempresa, location, observaciones from locations order by idlocation"));

        escenario.sincronizarCuenta(Escenario.EMAIL);
        // The first uploaded visit is client 101's, carrying its observation.
        Map<String, String> visita = escenario.servidor().filas(Escenario.SUBDOMINIO, "_visitas").get(0);
        assertEquals(List.of("101", "Pagará el viernes"), List.of(visita.get("idempresa"), visita.get("observacion")));
        List<Map<String, String>> puntos = escenario.servidor().filas(Escenario.SUBDOMINIO, "_locations");
        // Both points are uploaded, one per visit.
        assertEquals(2, puntos.size());
        Map<String, String> punto = puntos.get(0);
        assertEquals(List.of("101", "10.4881,-66.8792", nota), List.of(punto.get("idempresa"), punto.get("location"), punto.get("observaciones")));

        // The server moved both clients' last visit to today, and the download brought it.
        clientes(escenario, R.id.layoutClientes);
        // The Visita tab with the VisitadosHoy filter lists clients whose last visit is today.
        escenario.pulsar(texto(R.string.Visita));
        escenario.pulsar(texto(R.string.VisitadosHoy));
        RecyclerView hoy = lista(escenario, 1);
        esperarLista(escenario, hoy);
        // The names are compared as sets, so the order the list shows them in does not matter.
        assertEquals(Set.of(ESQUINA, SOL), Set.copyOf(nombres(escenario, hoy)));
    }

    @Test
    public void unaVisitaDeRutinaSinObservacionAgendaLaProximaYUnSabadoPasaAlLunes() {
        escenario.cuentaSincronizada();
        motivo(ESQUINA, R.string.MotivoRutina);
        // TemporalAdjusters.next is strictly after today, so on a Wednesday this is three days
        // ahead and on a Saturday it is a week ahead.
        LocalDate sabado = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SATURDAY));
        ((CheckBox) escenario.vista(texto(R.string.ProgramarVisita))).setChecked(true);
        // Index 1 is the days-to-next-visit field, set so that the raw date falls on that
        // Saturday.
        campos().get(1).setText(String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), sabado)));

        escenario.vista(texto(R.string.Guardar)).performClick();
        // externo yields the intent sent outside the app: an ACTION_INSERT on the calendar's
        // events.
        Intent cita = externo();
        assertEquals(Intent.ACTION_INSERT, cita.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, cita.getData());
        assertEquals(texto(R.string.Visitar) + ": " + ESQUINA, cita.getStringExtra(CalendarContract.Events.TITLE));
        // The Saturday is moved two days to Monday: the begin time, read in the device zone, must
        // equal sabado plus 2.
        assertEquals(sabado.plusDays(2), Instant.ofEpochMilli(cita.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
                .atZone(ZoneId.systemDefault()).toLocalDate());
        // After the calendar intent the flow goes on to Clientes.
        assertEquals(Clientes.class, escenario.seguir().getClass());
        // With no observation typed, the stored text begins with the scheduling note, including
        // its leading space.
        assertTrue(consulta("select observacion from controlvisitas where idempresa=101").get(0).get("observacion")
                .startsWith(" Cita programada para: "));
    }

    @Test
    public void tomarElPedidoDesdeElPerfilPideLaMonedaYAbreElCatalogoEnElla() {
        escenario.cuentaSincronizada();
        perfil(escenario, ESQUINA);
        escenario.pulsar(R.id.fabAccion);
        // fabTomarPedido opens General as a currency picker titled SeleccionarMoneda, listing the
        // VES rate with four decimals, 36.5000.
        General monedas = escenario.pulsar(R.id.fabTomarPedido);
        assertEquals(texto(R.string.SeleccionarMoneda), monedas.getTitle().toString());
        assertNotNull(escenario.vista("36.5000"));

        // Picking VES opens Categorias for client 101, with the currency, its rate as a double,
        // and tomarpedido true.
        Categorias categorias = escenario.pulsar("VES");
        assertEquals(List.of(101L, "VES", 36.5, true), List.of(categorias.getIntent().getLongExtra("idempresa", 0),
                categorias.getIntent().getStringExtra("currency"), categorias.getIntent().getDoubleExtra("rate", 0),
                categorias.getIntent().getBooleanExtra("tomarpedido", false)));
    }

    /** From the client's profile: more actions, register a visit, the reason given. */
    private void motivo(String cliente, int motivo) {
        perfil(escenario, cliente);
        escenario.pulsar(R.id.fabAccion);
        escenario.pulsar(R.id.fabMasAcciones);
        escenario.pulsar(texto(motivo));
        // Waiting until the client's name is shown confirms the visit form opened for that client
        // before the caller works on it.
        mostrado(escenario, cliente);
    }

    /** The visit form's text fields: the observation, then (routine visits) the days to the next one. */
    private List<EditText> campos() {
        // The fields are searched only inside layoutGeneral, so their order there fixes what index
        // 0 and index 1 mean.
        return PasosClientes.campos(escenario.pantalla().findViewById(R.id.layoutGeneral));
    }
}
