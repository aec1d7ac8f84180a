/*
 * Lists client companies page by page in the order chosen in a sort spinner, or shows an
 * empty-state layout when the filtered count is zero. onCreateView counts the matches, sets the
 * title and selects the saved sort position. That selection fires the spinner listener, which
 * saves the choice and calls CargarListadoClientes. That method installs a fresh adapter and
 * handler; LoadEmpresas then reads one page on a worker thread and posts its rows to the handler,
 * which appends them on the main thread. The static isLoading flag is raised while a page arrives
 * and cleared by its closing message, which keeps the scroll listener from requesting pages twice.
 */
package net.dortalia.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.dortalia.android.App;
import net.dortalia.android.R;
import net.dortalia.android.adapters.AdapterClientes;
import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.Funciones;

public class ClientesFragment extends Fragment {
    private Funciones        funciones;
    private Cuentas          cuenta;
    private Context          context;
    private HandlerClientes  handlerClientes;
    private boolean          acciontomarpedido;
    private int              showfiltro;
    private RecyclerView     recyclerView;
    private LinearLayout     layoutEmpty;
    private ProgressBar      progressBar;
    private String           filtro;
    /**
     * Static, so it is shared by every instance of this fragment; while it is true, scrolling to
     * the end starts no new page load.
     */
    private static boolean   isLoading;
    private final int        PAGE_SIZE = 25;
    /**
     * Offset handed to getEmpresas. It starts at 0, grows by PAGE_SIZE on each scroll-triggered
     * load (0, 25, 50…) and returns to 0 on a sort change.
     */
    private int              PAGE_CURRENT = 0;
    private int              orderby = 0;
    @Override
    public View     onCreateView       (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View    v              =  inflater.inflate(R.layout.clientes_fragment, container, false);
        TextView txtTitulo     = v.findViewById(R.id.txtClienteTitulo);
        recyclerView           = v.findViewById(R.id.recyclerView);
        progressBar            = v.findViewById(R.id.progressBar);
        layoutEmpty            = v.findViewById(R.id.layoutEmpty);
        Spinner ordenar        = v.findViewById(R.id.orderby);

        if(getActivity()!=null){
            context            = getActivity();
        }else{
            context            = v.getContext();
        }if(context==null){
            context            = App.GlobalContext.get();
        }

        funciones      = new Funciones(context);
        cuenta         = funciones.Cuenta;

        Bundle bundle = getArguments();
        // Without arguments, showfiltro stays 0, filtro null and acciontomarpedido false, which
        // gives the plain count title.
        if(bundle!=null){
            showfiltro        = bundle.getInt("showfiltro");
            filtro            = bundle.getString("filtro");
            acciontomarpedido = bundle.getBoolean("acciontomarpedido");
        }

        // Counted once, synchronously on the UI thread; every later sort change reuses this value
        // to choose between the list and the empty layout.
        final long countClientes = new BaseDatos(context,funciones,cuenta).getTotalEmpresas(filtro,false);

        // showfiltro is used as a string resource id. Nonzero turns the title into a link-styled
        // label with a back arrow; zero shows the Clientes string followed by the count, for
        // example ": 12" for 12 matches.
        if(showfiltro!=0){
            txtTitulo.setText(getString(showfiltro));
            txtTitulo.setTextAppearance(context, R.style.Link_Default);
            txtTitulo.setGravity(Gravity.CENTER_VERTICAL);
            txtTitulo.setCompoundDrawablePadding(5);
            txtTitulo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.navigation_previous_item,0,0,0);
        }else{
            txtTitulo.setText(getString(R.string.Clientes)+": "+countClientes);
            if(funciones.ModoOscuroActivado()){
                txtTitulo.setTextAppearance(context, R.style.FontWhite);
            }else {
                txtTitulo.setTextAppearance(context,R.style.FontNormal);
            }
            txtTitulo.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }

        ArrayAdapter<CharSequence> adapterOrdenar = ArrayAdapter.createFromResource(context, R.array.ordenar_cliente, R.layout.simple_spinner_item_right);
        adapterOrdenar.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        ordenar.setAdapter(adapterOrdenar);
        ordenar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PAGE_CURRENT = 0;
                orderby      = position;
                Configuracion.set(context, Config.clientes_orderby,String.valueOf(position));
                CargarListadoClientes(countClientes,orderby);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A stored order is used when present; otherwise position 2 is the default.
        if(!funciones.EsVacio(Configuracion.get(context,Config.clientes_orderby))) {
            orderby = funciones.FixInt(Configuracion.get(context, Config.clientes_orderby));
        }else{
            orderby = 2;
        }
        // Selecting the position makes the spinner call onItemSelected, which builds the first
        // listing, so no load is started directly here.
        ordenar.setSelection(orderby);
        return v;
    }
    private void    CargarListadoClientes(final long countClientes, final int orderby){
        // Each call replaces the adapter and handler. A load still running for the previous order
        // keeps posting to its own handler and its detached adapter.
        AdapterClientes adapter  = new AdapterClientes((Activity) context, funciones, cuenta,acciontomarpedido,filtro,showfiltro);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        handlerClientes   = new HandlerClientes(adapter, progressBar);
        if(countClientes>0) {
            layoutEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            // Removes the listener left by the previous listing, so one scroll does not trigger a
            // load for every earlier sort change.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if(!isLoading) {
                        int count              = layoutManager.getItemCount();
                        int lastItemPosition   = layoutManager.findLastVisibleItemPosition();
                        // Loads the next page only when the very last row is visible. With 25
                        // rows, position 24 equals --count, so PAGE_CURRENT goes from 0 to 25.
                        if(count > 0 && lastItemPosition!=-1 && lastItemPosition == --count) {
                            PAGE_CURRENT += PAGE_SIZE;
                            LoadEmpresas(orderby,PAGE_CURRENT);
                        }
                    }
                }
            });

            LoadEmpresas(orderby,PAGE_CURRENT);

        }else{
            // With zero matches, the empty layout is shown and no worker thread is started.
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.VISIBLE);
        }
    }
    private void    LoadEmpresas(int orderby,int PAGE_CURRENT){
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        // Captured now so this load's rows reach the handler of the listing that started it, even
        // if a sort change replaces handlerClientes in the meantime.
        final HandlerClientes handler = handlerClientes;
        new Thread(() -> {
            Looper.prepare();

            BaseDatos db         = new BaseDatos(context,funciones,cuenta);
            for(Empresas e : db.getEmpresas(filtro!=null ? filtro : "", false, orderby, PAGE_CURRENT)) {
                Message msj = handler.obtainMessage();
                msj.obj = e;
                handler.sendMessage(msj);
            }
            // The closing message has no obj, only the fin flag; posted last from this thread, it
            // is handled after all of the page's rows.
            Message msj  = handler.obtainMessage();
            Bundle paras = new Bundle();
            paras.putBoolean("fin", true);
            msj.setData(paras);
            handler.sendMessage(msj);
            Looper l = Looper.myLooper();
            if(l!=null){
                l.quit();
            }
        }).start();
    }
    /**
     * Created in CargarListadoClientes on the main thread, so handleMessage runs where the adapter
     * and progress bar may be changed.
     */
    private static class HandlerClientes extends Handler {
        final AdapterClientes adapter;
        final ProgressBar progressBar;

        HandlerClientes(AdapterClientes adapter, ProgressBar progressBar) {
            this.adapter     = adapter;
            this.progressBar = progressBar;
        }
        @Override
        public void handleMessage(Message msj){
            // An adapter replaced by a newer listing no longer has observers; its messages are ignored.
            if(!adapter.hasObservers()) return;
            // The closing message lowers isLoading, letting the next scroll to the end load
            // another page.
            if(msj.getData()!=null && msj.getData().getBoolean("fin")){
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }
            if(msj.obj!=null){
                isLoading = true;
                adapter.add((Empresas) msj.obj);
            }
        }
    }
}
