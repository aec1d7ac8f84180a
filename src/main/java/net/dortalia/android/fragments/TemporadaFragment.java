/*
 * Shows the seasons (Temporadas) for a set of brand and manufacturer ids, read from the local
 * BaseDatos on a background thread and added one by one to a RecyclerView. Fragment arguments
 * supply the company, brand and manufacturer ids, selection, session, currency, rate, notes and
 * order-taking flag, and all of them go to AdapterTemporadas. The worker posts each Temporadas and
 * then a "fin" message to HandlerTemporadas, which runs on the UI thread, appends rows and hides
 * the progress bar.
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
import java.util.List;

import net.dortalia.android.App;
import net.dortalia.android.R;
import net.dortalia.android.adapters.AdapterTemporadas;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.Temporadas;

public class TemporadaFragment extends Fragment
{
    private Funciones funciones;
    private Cuentas cuenta;
    private HandlerTemporadas handlerTemporadas;
    /**
     * These defaults apply only when no arguments bundle is attached.
     */
    private long idempresa = 0;

    /**
     * Both lists stay null without arguments and are passed as they are to both the query and the
     * adapter.
     */
    private ArrayList<String> idmarcas;
    private ArrayList<String> idfabricantes;
    private int seleccion = 0;
    private boolean tomarpedido = false;
    private String idsession = "";
    private String currency = "";
    private double rate;
    private String observaciones = "";
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {

        Bundle args = getArguments();
        if(args != null)
        {
            // Missing keys fall back to Bundle defaults: 0 for numbers, false for booleans and
            // null for lists and strings. An incomplete bundle therefore replaces the empty-string
            // defaults with null.
            idempresa = args.getLong("idempresa");
            idmarcas = args.getStringArrayList("idmarcas");
            idfabricantes = args.getStringArrayList("idfabricantes");
            seleccion = args.getInt("seleccion");
            tomarpedido = args.getBoolean("tomarpedido");
            idsession = args.getString("idsession");
            currency = args.getString("currency");
            rate = args.getDouble("rate");
            observaciones = args.getString("observaciones");
        }

        View view = inflater.inflate(R.layout.temporada_fragment, container, false);


        if(getActivity() != null)
            context = getActivity();
        else
            context = view.  getContext();

        if(context == null)
            context= App.GlobalContext.get();

        funciones = new Funciones(context);
        cuenta = funciones.Cuenta;

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        // The adapter receives every argument value so that each row can use them, and it starts
        // empty.
        AdapterTemporadas adapter = new AdapterTemporadas(seleccion, idempresa, idmarcas, idfabricantes, idsession, observaciones, currency, rate, tomarpedido, funciones);
        recyclerView.setAdapter(adapter);

        // Created on the UI thread, so handleMessage runs on the main looper.
        handlerTemporadas = new HandlerTemporadas(adapter, progressBar);

        // There is no empty check here, so the bar stays visible until the worker's "fin" message,
        // even when no seasons are found.
        progressBar.setVisibility(View.VISIBLE);

        new Thread(() -> {
            Looper.prepare();

            // The query runs off the UI thread and is filtered by the brand and manufacturer id
            // lists.
            List<Temporadas> array = new BaseDatos(context, funciones, cuenta).getTemporadas(idmarcas, idfabricantes);

            for(Temporadas regs: array)
            {

                Message message = handlerTemporadas.obtainMessage();
                message.obj = regs;
                handlerTemporadas.sendMessage(message);
            }


            // Sent after every season message from the same thread, so it is handled last.
            Message message = handlerTemporadas.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean("fin", true);
            message.setData(bundle);
            handlerTemporadas.sendMessage(message);

            // Releases the looper that was prepared when the worker started.
            Looper looper = Looper.myLooper();
            if (looper != null)
                looper.quit();

        }).start();

        return view;
    }

    private static class HandlerTemporadas extends Handler
    {

        final ProgressBar progressBar;
        final  AdapterTemporadas adapter;

        private HandlerTemporadas( AdapterTemporadas adapter, ProgressBar progressBar)
        {
            this.adapter = adapter;
            this.progressBar = progressBar;
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

           // Row messages get an empty Bundle from getData, so only the final message hides the
           // bar.
           if(msg.getData() != null)
            {
                Bundle bundle = msg.getData();

                if (bundle.getBoolean("fin"))
                    progressBar.setVisibility(View.GONE);
            }

           // The final message carries no obj, so only seasons are added.
           if(msg.obj != null)
               adapter.add( (Temporadas) msg.obj);
        }

    }

}
