/*
 * Lists the out-of-stock products recorded in the local database. onCreateView sets up the
 * RecyclerView and a main-thread Handler, then either shows an empty message or starts a worker
 * thread. That thread reads the stored items and posts each one to the handler, which adds it to
 * the adapter, followed by a "fin" message that hides the progress bar.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dortalia.android.App;
import net.dortalia.android.R;
import net.dortalia.android.adapters.AdapterPedidosProductosAgotados;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.ProductosAgotadosSolicitados;

public class PedidosProductosAgotadosFragment extends Fragment {

    private HandlerPedidosProductosAgotados handlerPedidosProductosAgotados;
    private Funciones funciones;
    private Cuentas cuenta;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.pedidos_productos_agotados_fragment, container, false);

        if (getActivity() != null) context = getActivity();
        else context = v.getContext();

        // Context falls back from the activity to the view's context and then to the
        // application-wide one.
        if (context == null) context = App.GlobalContext.get();

        funciones = new Funciones(context);
        cuenta = funciones.Cuenta;

        RecyclerView recyclerView = v.findViewById(R.id.recyclerView);
        TextView txtMensaje = v.findViewById(R.id.txtPedidoMensaje);
        ProgressBar progressBar = v.findViewById(R.id.progressBar);
        // The adapter needs an Activity, so this cast assumes the context came from getActivity.
        AdapterPedidosProductosAgotados adapter = new AdapterPedidosProductosAgotados((Activity) context, funciones);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Created here on the main thread, so the worker's messages are handled on the main
        // thread.
        handlerPedidosProductosAgotados = new HandlerPedidosProductosAgotados(adapter, progressBar);

        // A quick count decides which view to show; the worker thread reads the items again to
        // fill the list.
        boolean isList = new BaseDatos(context, funciones, cuenta).getProductosAgotadosSolicitados().size() > 0;

        if (isList) {
            progressBar.setVisibility(View.VISIBLE);
            txtMensaje.setVisibility(View.GONE);
            // Each item is sent as its own message, so rows appear in the order the database
            // returns them.
            new Thread(() -> {
                Looper.prepare();
                List<ProductosAgotadosSolicitados> items = new BaseDatos(context, funciones, cuenta).getProductosAgotadosSolicitados();
                for (ProductosAgotadosSolicitados item : items) {
                    Message message = handlerPedidosProductosAgotados.obtainMessage();
                    message.obj = item;
                    handlerPedidosProductosAgotados.sendMessage(message);
                }
                // The final "fin" message has no obj and is queued after every item, so the
                // progress bar hides only after all rows are added.
                Message message = handlerPedidosProductosAgotados.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putBoolean("fin", true);
                message.setData(bundle);
                handlerPedidosProductosAgotados.sendMessage(message);

                Looper looper = Looper.myLooper();
                if (looper != null) {
                    looper.quit();
                }
            }).start();
        } else {
            // Nothing stored: shows the message text and never starts the worker thread.
            progressBar.setVisibility(View.GONE);
            txtMensaje.setVisibility(View.VISIBLE);
        }

        return v;
    }

    private static class HandlerPedidosProductosAgotados extends Handler {
        private final AdapterPedidosProductosAgotados adapter;
        final ProgressBar progressBar;

        HandlerPedidosProductosAgotados(AdapterPedidosProductosAgotados adapter, ProgressBar progressBar) {
            this.adapter = adapter;
            this.progressBar = progressBar;
        }

        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            // Data bundles set only "fin", which hides the progress bar; item messages leave the
            // flag false.
            if (inputMessage.getData() != null) {
                Bundle data = inputMessage.getData();
                if (data.getBoolean("fin")) {
                    progressBar.setVisibility(View.GONE);
                }
            }
            // Only item messages carry obj, so the "fin" message never reaches the adapter.
            if (inputMessage.obj != null) {
                adapter.add((ProductosAgotadosSolicitados) inputMessage.obj);
            }
        }
    }
}
