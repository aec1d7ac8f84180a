/*
 * Builds a visit menu for accounts whose profile is not "cliente". Each button sets a filter on
 * ultimavisita, and a calendar date picks companies by visit date; either choice replaces the menu
 * with a paged RecyclerView of clients. Pages are read on a worker thread and sent one row per
 * message to HandlerVisitasClientes on the main thread, which adds them to the adapter and ends
 * the load on a "fin" message. PAGE_CURRENT, filtro, text and handlerVisitasClientes are set by
 * the listing builders and read by LoadEmpresas. Each listing's back link calls Botones to rebuild
 * the menu.
 */
package net.dortalia.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.dortalia.android.App;
import net.dortalia.android.R;
import net.dortalia.android.adapters.AdapterClientes;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.Funciones;

public class VistasFragment extends Fragment {
    private Context context;
    private Funciones f;
    /**
     * Shared top, right and bottom margins for section titles and back links; the left margin is
     * always passed as 0.
     */
    private final int margin_top = 10, margin_right = 10, margin_bottom = 10;
    /**
     * SQL fragment starting with " and ", set by the last menu button pressed; LoadEmpresas reads
     * this field, not a parameter, for text-filtered pages.
     */
    private String filtro;
    /**
     * String resource of the last listing title, passed to each new AdapterClientes together with
     * filtro.
     */
    private int text;
    private Cuentas cuenta;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Replaced each time a listing is built, so it always belongs to the adapter currently shown.
     */
    private HandlerVisitasClientes handlerVisitasClientes;
    /**
     * Rows per page, and also the least item count the list must hold before a scroll asks for
     * another page.
     */
    private final int PAGE_SIZE = 25;
    /**
     * Static, so it is shared by every instance of this fragment. LoadEmpresas sets it, and
     * only the "fin" message clears it. While it is true, the scroll listeners request no further
     * pages.
     */
    private static boolean isLoading = false;
    /**
     * Offset of the last requested page. Every button and date change resets it to 0 before
     * building a listing, so a new listing starts at its first row.
     */
    private int PAGE_CURRENT = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vistas_fragment, container, false);

        // Falls back from the activity to the view's context and then to the app-wide context, so
        // Funciones always gets a context.
        if (getActivity() != null) context = getActivity();
        else context = view.getContext();
        if (context == null) context = App.GlobalContext.get();

        f = new Funciones(context);
        cuenta = f.Cuenta;

        // For a "cliente" profile the list views are never looked up and no menu is built, so the
        // inflated layout is returned as it is.
        if (!cuenta.getPerfil().equals("cliente")) {
            recyclerView = view.findViewById(R.id.recyclerView);
            progressBar = view.findViewById(R.id.progressBar);
            LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
            Botones(linearLayout);
        }

        return view;
    }

    private void Botones(LinearLayout linearLayout) {
        // 5 dip converted to pixels once and used for the padding of every menu button.
        int padding_left = f.getDipDensity(5.0F);
        int padding_top = f.getDipDensity(5.0F);
        int padding_right = f.getDipDensity(5.0F);
        int padding_bottom = f.getDipDensity(5.0F);

        // Called both for the first menu and from each listing's back link, so it clears any
        // listing first and hides the list and progress bar.
        linearLayout.removeAllViews();
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(f.paramsOriginal(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(f.params());

        TextView label = new TextView(context, null, R.attr.Titulo);
        label.setText(getString(R.string.SinVisitar));
        layout.addView(label, f.params(0, margin_top, margin_right, margin_bottom));

        // The date picker is shown only when FrecuenciaVisitaActivada is set; the text buttons are
        // always built.
        if (f.FrecuenciaVisitaActivada) {
            try {
                // The minimum date is one millisecond before now, so past days cannot be selected.
                long fecha_minima = new Date().getTime() - 1;

                CalendarView fecha = new CalendarView(context);
                fecha.setLayoutParams(f.params());
                fecha.setFirstDayOfWeek(Calendar.MONDAY);
                fecha.setMinDate(fecha_minima);

                // Calendar.getInstance then set keeps the current time of day; CalendarView's
                // month is zero-based, as Calendar expects.
                fecha.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, month, dayOfMonth);
                    PAGE_CURRENT = 0;
                    GenerarListadoByVisita(linearLayout, calendar.getTime());
                });
                layout.addView(fecha, f.params());
            } catch (Exception e) {
                Funciones.CrashlyticsLogException(e);
                f.SendMail(cuenta, e);
            }
        }

        Button btn = new Button(context, null, R.attr.Link);
        btn.setText(getString(R.string.SinVisitas30dias));
        btn.setPadding(padding_left, padding_top, padding_right, padding_bottom);
        btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        btn.setOnClickListener(v -> {
            PAGE_CURRENT = 0;
            // Last visit on or before the date 30 days back, as returned by FechaMoverDias(-30).
            filtro = " and ultimavisita<='" + f.FechaMoverDias(-30) + "'";
            text = R.string.SinVisitas30dias;
            GenerarListado(linearLayout, filtro, text);
        });
        layout.addView(btn, f.params(10, 10, 10, 10));

        btn = new Button(context, null, R.attr.Link);
        btn.setText(getString(R.string.SinVisitas15dias));
        btn.setPadding(padding_left, padding_top, padding_right, padding_bottom);
        btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        btn.setOnClickListener(v -> {
            PAGE_CURRENT = 0;
            // Last visit between 30 and 15 days back, both ends inclusive; a visit exactly 30 days
            // back therefore also matches the previous button.
            filtro = " and ultimavisita>='" + f.FechaMoverDias(-30) + "' and ultimavisita<='" + f.FechaMoverDias(-15) + "'";
            text = R.string.SinVisitas15dias;
            GenerarListado(linearLayout, filtro, text);
        });
        layout.addView(btn, f.params(10, 10, 10, 10));

        btn = new Button(context, null, R.attr.Link);
        btn.setText(getString(R.string.SinVisitas7dias));
        btn.setPadding(padding_left, padding_top, padding_right, padding_bottom);
        btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        btn.setOnClickListener(v -> {
            PAGE_CURRENT = 0;
            // Between 15 and 7 days back, inclusive; the 15-day boundary is shared with the
            // previous button.
            filtro = " and ultimavisita>='" + f.FechaMoverDias(-15) + "' and ultimavisita<='" + f.FechaMoverDias(-7) + "'";
            text = R.string.SinVisitas7dias;
            GenerarListado(linearLayout, filtro, text);
        });
        layout.addView(btn, f.params(10, 10, 10, 10));

        label = new TextView(context, null, R.attr.Titulo);
        label.setText(getString(R.string.Visitados));
        layout.addView(label, f.params(0, margin_top, margin_right, margin_bottom));

        btn = new Button(context, null, R.attr.Link);
        btn.setText(getString(R.string.VisitadosHoy));
        btn.setPadding(padding_left, padding_top, padding_right, padding_bottom);
        btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        btn.setOnClickListener(v -> {
            PAGE_CURRENT = 0;
            // Only clients whose last visit equals today's date.
            filtro = " and ultimavisita='" + f.FechaMoverDias(0) + "'";
            text = R.string.VisitadosHoy;
            GenerarListado(linearLayout, filtro, text);
        });
        layout.addView(btn, f.params(10, 10, 10, 10));

        btn = new Button(context, null, R.attr.Link);
        btn.setText(getString(R.string.VisitadosEstaSemana));
        btn.setPadding(padding_left, padding_top, padding_right, padding_bottom);
        btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        btn.setOnClickListener(v -> {
            PAGE_CURRENT = 0;
            // From 7 days back onward, today included.
            filtro = " and ultimavisita>='" + f.FechaMoverDias(-7) + "'";
            text = R.string.VisitadosEstaSemana;
            GenerarListado(linearLayout, filtro, text);
        });
        layout.addView(btn, f.params(10, 10, 10, 10));

        scrollView.addView(layout);
        linearLayout.addView(scrollView);
    }

    /**
     * The full list for the date is read here only to count it; LoadEmpresas reads it again and
     * slices out each page.
     */
    private void GenerarListadoByVisita(LinearLayout layout, Date fecha) {
        layout.removeAllViews();

        TextView btn = new TextView(context, null, R.attr.Link);
        btn.setText(f.FormatFecha(fecha, "EEE, dd MMM yyyy"));
        btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.navigation_previous_item_blue, 0, 0, 0);
        // The date line doubles as a back link that rebuilds the menu in the same container.
        btn.setOnClickListener(view -> Botones(layout));
        layout.addView(btn, f.params(0, margin_top, margin_right, margin_bottom));

        BaseDatos baseDatos = new BaseDatos(context, f, cuenta);
        List<Empresas> empresas = baseDatos.getEmpresasByVisita(fecha);

        long totalEmpresas = empresas.size();

        if (totalEmpresas > 0) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            recyclerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);

            AdapterClientes adapter = new AdapterClientes(getActivity(), f, cuenta, true, filtro, text);
            // The second argument removes and recycles the old adapter's views, so no stale rows
            // from a previous listing stay on screen.
            recyclerView.swapAdapter(adapter, true);

            // Built on the main thread, so the Handler binds to its looper and handleMessage runs
            // where the adapter may be changed. Each load captures this field, so its rows go to
            // the adapter it was started for.
            handlerVisitasClientes = new HandlerVisitasClientes(adapter, progressBar);

            RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (!isLoading) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                        // Example: 25 rows loaded, 8 visible from position 17; 17 + 8 >= 25 and 25
                        // >= PAGE_SIZE, so the offset becomes 25 and the next page loads. If the
                        // first page held fewer than 25 rows, no further page is asked for.
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= PAGE_SIZE && PAGE_CURRENT < totalEmpresas) {
                            PAGE_CURRENT = PAGE_CURRENT + PAGE_SIZE;
                            LoadEmpresas(PAGE_CURRENT, true, fecha);
                        }
                    }
                }
            };
            // Removes the listener of any earlier listing, so only this listing's total and date
            // drive paging.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(onScrollListener);

            // First page at offset 0, since the caller has already reset PAGE_CURRENT.
            LoadEmpresas(PAGE_CURRENT, true, fecha);
        } else {
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            // With no matching companies the list stays hidden and only the back link and a
            // no-data label are shown.
            layout.addView(f.ControlLabel(R.string.NoHayDatos));
        }
    }

    /**
     * Same flow as GenerarListadoByVisita, but the total comes from a count query with the given
     * filter instead of a full read.
     */
    private void GenerarListado(LinearLayout layout, String filtro, int titulo) {
        layout.removeAllViews();

        TextView btn = new TextView(context, null, R.attr.Link);
        btn.setText(getString(titulo));
        btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.navigation_previous_item_blue, 0, 0, 0);
        btn.setOnClickListener(view -> {
            Botones(layout);
        });

        layout.addView(btn, f.params(0, margin_top, margin_right, margin_bottom));

        BaseDatos baseDatos = new BaseDatos(context, f, cuenta);
        long totalEmpresas = baseDatos.getTotalEmpresas(filtro, false);

        if (totalEmpresas > 0) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            recyclerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);

            AdapterClientes adapter = new AdapterClientes(getActivity(), f, cuenta, true, filtro, titulo);
            recyclerView.swapAdapter(adapter, true);

            handlerVisitasClientes = new HandlerVisitasClientes(adapter, progressBar);

            RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (!isLoading) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                        // Same end-of-list test as the date listing, compared with this listing's
                        // count.
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= PAGE_SIZE && PAGE_CURRENT < totalEmpresas) {
                            PAGE_CURRENT = PAGE_CURRENT + PAGE_SIZE;
                            LoadEmpresas(PAGE_CURRENT, false, null);
                        }
                    }
                }
            };
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(onScrollListener);

            // Loads the first page; the worker reads filtro from the field the clicked button has
            // just set.
            LoadEmpresas(PAGE_CURRENT, false, null);
        } else {
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            layout.addView(f.ControlLabel(R.string.NoHayDatos));
        }

    }

    /**
     * Shows the progress bar and reads one page on a new thread. When byVisita is true, fecha
     * selects the companies by visit date; otherwise the filtro field is used and fecha is
     * ignored.
     */
    private void LoadEmpresas(int offset, boolean byVisita, Date fecha) {
        progressBar.setVisibility(View.VISIBLE);
        // Set before the thread starts so a scroll during the query cannot start a second load.
        isLoading = true;
        final HandlerVisitasClientes handler = handlerVisitasClientes;

        new Thread(() -> {
            Looper.prepare();
            BaseDatos baseDatos;
            List<Empresas> empresas;
            if (byVisita) {
                baseDatos = new BaseDatos(context, f, cuenta);
                empresas = baseDatos.getEmpresasByVisita(fecha);
                // Slices one page from the full list, clamped to its size. Example: 60 companies
                // and offset 50 give rows 50 to 59; offset 75 gives an empty page, so only the
                // "fin" message is sent.
                empresas = empresas.subList(Math.min(offset, empresas.size()), Math.min(offset + PAGE_SIZE, empresas.size()));
            } else {
                baseDatos = new BaseDatos(context, f, cuenta);
                empresas = baseDatos.getEmpresas(filtro, false, 0, offset);
            }
            // One message per company, so rows are added to the adapter one at a time on the main
            // thread.
            for (Empresas empresa : empresas) {
                Message message = handler.obtainMessage();
                message.obj = empresa;
                handler.sendMessage(message);
            }

            // The end marker is sent after every row message through the same handler, so it
            // arrives after them and clears isLoading last.
            Message message = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean("fin", true);
            message.setData(bundle);
            handler.sendMessage(message);

            Looper myLooper = Looper.myLooper();
            if (myLooper != null) myLooper.quit();
        }).start();
    }

    /**
     * Static, so it holds no reference to the fragment; it reaches only the adapter and progress
     * bar passed at construction.
     */
    private static class HandlerVisitasClientes extends Handler {
        final ProgressBar progressBar;
        final AdapterClientes adapter;

        HandlerVisitasClientes(AdapterClientes adapter, ProgressBar progressBar) {
            this.adapter = adapter;
            this.progressBar = progressBar;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // An adapter replaced by a newer listing no longer has observers; its messages are ignored.
            if (!adapter.hasObservers()) return;
            // Only the "fin" message sets this flag; for a row message getBoolean finds no key and
            // returns false.
            if (msg.getData() != null) {
                boolean fin = msg.getData().getBoolean("fin");
                if (fin) {
                    isLoading = false;
                    progressBar.setVisibility(View.GONE);
                }
            }
            if (msg.obj != null) {
                // Each row keeps the flag set, so scrolling cannot start another page until "fin"
                // has been handled.
                isLoading = true;
                Empresas empresas = (Empresas) msg.obj;
                adapter.add(empresas);
            }
        }
    }
}
