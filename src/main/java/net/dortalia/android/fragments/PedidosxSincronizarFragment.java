/*
 * Lists the baskets (Cestas) stored in the local BaseDatos for the current account. onCreateView
 * first checks on the UI thread whether any baskets exist. If some do, a worker thread reloads
 * them and sends one message per basket, then a "fin" message, to HandlerPedidos, which appends
 * rows and hides the progress bar. The message view shows an HTML notice when VenderBloqueado is
 * set, and it is also shown when there are no baskets.
 */
package net.dortalia.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dortalia.android.App;
import net.dortalia.android.R;
import net.dortalia.android.adapters.AdapterPedidosxSincronizar;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cestas;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;

public class PedidosxSincronizarFragment extends Fragment
{
    private Funciones funciones;
    private Cuentas cuenta;
    private HandlerPedidos handlerPedidos;
    /**
     * Kept as a field so the worker lambda can build its own BaseDatos with the same context.
     */
    private Context context;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.pedidos_xsincronizar_fragment, container, false);

        if(getActivity() != null)
            context = getActivity();
        else
            context = view.  getContext();

        if(context == null)
            context= App.GlobalContext.get();

        funciones = new Funciones(context);
        cuenta = funciones.Cuenta;

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        TextView txtMensaje = view.findViewById(R.id.txtPedidoMensaje);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);

        // The context is cast to Activity, so a view or global context that is not an activity
        // throws ClassCastException here.
        AdapterPedidosxSincronizar adapter = new AdapterPedidosxSincronizar((Activity) context,funciones, cuenta);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);


        // Built on the UI thread, so its messages are handled on the main looper.
        handlerPedidos = new HandlerPedidos(adapter, progressBar);

        boolean pedidos;

        BaseDatos bd = new BaseDatos(context, funciones, cuenta);
        // This first query only decides between loading and the empty state, and the worker
        // repeats it to get the actual rows.
        pedidos = bd.getCestas().size() > 0;


        if(funciones.VenderBloqueado)
        {
            txtMensaje.setVisibility(View.VISIBLE);
            // The resource is parsed as HTML, so markup in the string renders as formatting.
            txtMensaje.setText(HtmlCompat.fromHtml(context.getString(R.string.xSincronizarBloqueado), HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
        else
            txtMensaje.setVisibility(View.GONE);

        if(pedidos)
        {
            progressBar.setVisibility(View.VISIBLE);

            new Thread(() -> {
                Looper.prepare();

                // The worker uses a new BaseDatos instance instead of reusing bd.
                BaseDatos baseDatos = new BaseDatos(context, funciones, cuenta);

                List<Cestas> lista = baseDatos.getCestas();

                for(Cestas regs: lista)
                {
                    Message message = handlerPedidos.obtainMessage();
                    message.obj = regs;
                    handlerPedidos.sendMessage(message);
                }

                // Sent after every basket message from the same thread, so it arrives last and the
                // bar hides once the list is complete.
                Message message = handlerPedidos.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putBoolean("fin", true);
                message.setData(bundle);
                handlerPedidos.sendMessage(message);

                Looper looper = Looper.myLooper();
                if (looper != null)
                    looper.quit();
            }).start();
        }
        else
        {
            // With no baskets the message view is shown even when selling is not blocked, and in
            // that case it keeps its layout text.
            progressBar.setVisibility(View.GONE);
            txtMensaje.setVisibility(View.VISIBLE);
        }

        return view;

    }


    private static class HandlerPedidos extends Handler
    {


        private final AdapterPedidosxSincronizar adapter;
        final ProgressBar progressBar;

        HandlerPedidos (AdapterPedidosxSincronizar adapter, ProgressBar progressBar)
        {
            this.adapter = adapter;
            this.progressBar = progressBar;
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);


            // getData returns an empty Bundle for row messages, so "fin" is false there.
            if(msg.getData() != null)
            {
                Bundle bundle = msg.getData();

                if (bundle.getBoolean("fin"))
                    progressBar.setVisibility(View.GONE);

            }

            // Only row messages carry obj, so the final message just hides the bar.
            if(msg.obj != null)
                adapter.add((Cestas)msg.obj);

        }
    }
}
