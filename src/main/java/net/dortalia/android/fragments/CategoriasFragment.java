/*
 * Shows a vertical list of categories for one company, filtered by the brand and manufacturer ids
 * taken from the fragment arguments. onCreateView copies those arguments into fields, builds an
 * AdapterCategorias with them, shows the progress bar and starts a worker thread. The worker reads
 * the categories from BaseDatos and posts each one as a message to HandlerCategorias, then sends a
 * final message flagged "fin". The handler is bound to the main thread's looper, so it appends
 * each category to the adapter and hides the progress bar when the flag arrives.
 */
package net.dortalia.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.dortalia.android.App;
import net.dortalia.android.R;
import net.dortalia.android.adapters.AdapterCategorias;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Categoria;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;

public class CategoriasFragment extends Fragment {
    private Funciones        funciones;
    private Cuentas          cuenta;
    private Context          context;
    private HandlerCategorias handlerCategorias;
    /**
     * Passed unchanged to both getCategorias and the adapter; these stay null when the fragment
     * has no arguments.
     */
    private ArrayList<String> idmarcas;
    private ArrayList<String> idfabricantes;
    private boolean           tomarpedido     = false;
    private long              idempresa       = 0;
    private int               seleccion       = 0;
    private String            idsession       = "";
    private String            currency        = "";
    private String            observaciones   = "";
    private double            rate            = 1.0;
    @Override
    public View     onCreateView       (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Bundle    bundle    = getArguments();

        // Without arguments the field defaults stay (company 0, rate 1.0). With arguments, a
        // missing key still overrides the default: getDouble gives 0.0 for rate and getString
        // gives null.
        if(bundle!=null){
            idempresa     = bundle.getLong("idempresa");
            idmarcas      = bundle.getStringArrayList("idmarcas");
            idfabricantes = bundle.getStringArrayList("idfabricantes");
            seleccion     = bundle.getInt("seleccion");
            tomarpedido   = bundle.getBoolean("tomarpedido");
            idsession     = bundle.getString("idsession");
            currency      = bundle.getString("currency");
            observaciones = bundle.getString("observaciones");
            rate          = bundle.getDouble("rate");
        }

        View v =  inflater.inflate(R.layout.categorias_fragment, container, false);

        // The context falls back from the activity to the view's context, and finally to
        // App.GlobalContext when both are null.
        if(getActivity()!=null){
            context       = getActivity();
        }else{
            context       = v.getContext();
        }if(context==null){
            context       = App.GlobalContext.get();
        }

        funciones         = new Funciones(context);
        cuenta            = funciones.Cuenta;

        ProgressBar progressBar       = (ProgressBar )v.findViewById(R.id.progressBar);
        RecyclerView recyclerView     = v.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        AdapterCategorias adapterCategorias = new AdapterCategorias(getActivity(),seleccion,idempresa,idmarcas,idfabricantes,idsession,currency,rate,tomarpedido,observaciones,funciones,cuenta);
        recyclerView.setAdapter(adapterCategorias);
        // Built here on the main thread, so the handler delivers messages on the UI thread that
        // owns the adapter and progress bar.
        handlerCategorias = new HandlerCategorias(adapterCategorias,progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // The database query runs off the UI thread; only the handler touches views.
        new Thread(() -> {
            Looper.prepare();

            BaseDatos db         = new BaseDatos(context,funciones,cuenta);
            for(Categoria c : db.getCategorias(idempresa,idmarcas,idfabricantes)) {
                Message msj = handlerCategorias.obtainMessage();
                msj.obj = c;
                handlerCategorias.sendMessage(msj);
            }

            // Sent last from the same thread, so it is handled after every category; it carries no
            // obj, only the fin flag.
            Message msj  = handlerCategorias.obtainMessage();
            Bundle paras = new Bundle();
            paras.putBoolean("fin", true);
            msj.setData(paras);
            handlerCategorias.sendMessage(msj);

            Looper l = Looper.myLooper();
            if(l!=null){
                l.quit();
            }
        }).start();

        return v;
    }

    @Override
    public void    onCreate   (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    /**
     * Static and holding only the adapter and progress bar, so it keeps no reference to the
     * fragment itself.
     */
    private static class HandlerCategorias extends Handler {
        final AdapterCategorias adapter;
        final ProgressBar       progressBar;

        private HandlerCategorias(AdapterCategorias adapter, ProgressBar progressBar) {
            this.adapter     = adapter;
            this.progressBar = progressBar;
        }

        @Override
        public void handleMessage(Message msj){
            super.handleMessage(msj);
            // Category messages have no fin key, so getBoolean returns false for them; only the
            // closing message hides the progress bar.
            if(msj.getData()!=null && msj.getData().getBoolean("fin")){
                progressBar.setVisibility(View.GONE);
            }
            if(msj.obj!=null){
                adapter.add((Categoria) msj.obj);
            }
        }
    }
}
