/*
 * Shows the orders awaiting collection for the current account. It loads summaries through
 * PedidosxCobrar and fills the count and amount labels. A background thread then passes each
 * Resumen to HandlerPedidosxCobrar, which runs on the UI thread, appends rows to the adapter and
 * hides the progress bar when the final "fin" message arrives. Client profiles, blocked collection
 * or an empty list show the message view instead of the list.
 */
package net.dortalia.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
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
import net.dortalia.android.adapters.AdapterPedidosxCobrar;
import net.dortalia.android.enumeradores.TipoPago;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.PedidosxCobrar;
import net.dortalia.android.funciones.Resumen;

public class PedidosxCobrarFragment extends Fragment
{

    /**
     * Created only when there are summaries to show, and stays null otherwise.
     */
    private HandlerPedidosxCobrar handler;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {

        Context context;

        View view = inflater.inflate(R.layout.pedidos_xcobrar_fragment, container, false);

        // Tries the hosting activity first, then the inflated view's context, then the global
        // context held by App.
        if(getActivity() != null)
            context = getActivity();
        else
            context = view.  getContext();

        if(context == null)
            context= App.GlobalContext.get();


        Funciones  funciones = new Funciones(context);
        Cuentas cuenta = funciones.Cuenta;

        TextView txtTotalCobrarMensaje = view.findViewById(R.id.txtTotalCobrarMensaje);
        TextView txtTotalCobrarMonto = view.findViewById(R.id.txtTotalCobrarMonto);
        RecyclerView recyclerView  = view.findViewById(R.id.recyclerView);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        TextView txtPedidosxCobrarMensaje = view.findViewById(R.id.txtPedidosxCobrarMensaje);

        boolean EsCliente;

        // The profile is compared exactly, so "Cliente" does not match, and a null profile throws
        // NullPointerException here.
        EsCliente = cuenta.getPerfil().equals("cliente");

        PedidosxCobrar pedidos = new PedidosxCobrar(context, funciones, cuenta);
        // Summaries are loaded on the UI thread before the layout is decided, and the list size
        // picks the branch below.
        List<Resumen> resumenes = pedidos.getResumen(0, TipoPago.Todas);

        // All three conditions must hold, or the else branch replaces the list with an explanatory
        // message.
        if(resumenes.size()> 0 && !EsCliente && !funciones.CobrarBloqueado)
        {

            // A total of 3 gives the formatted number, a space and then the PedidosxCobrar string.
            String mensaje = funciones.FormatNumber(pedidos.getTotalxCobrar()) + " " + context.getString(R.string.PedidosxCobrar);
            // The currency prefix comes from the orders when EsMultiple is set and from Moneda()
            // otherwise, and it is joined to the formatted amount with no space between them.
            String monto = context.getString(R.string.TotalCobrar) +": " + (funciones.EsMultiple? pedidos.getCurrency(): funciones.Moneda()) +  funciones.FormatNumber(pedidos.getMontoTotalxCobrar());

            txtTotalCobrarMonto.setVisibility(View.GONE);
            txtTotalCobrarMensaje.setText(mensaje);
            txtTotalCobrarMonto.setText(monto);

            // The adapter starts empty, and rows arrive later through the handler.
            AdapterPedidosxCobrar adapter = new AdapterPedidosxCobrar(getActivity(), funciones);

            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            LinearLayoutManager manager =  new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(adapter);

            // The handler is built here on the UI thread, so its no-argument constructor binds it
            // to the main looper and handleMessage can touch views.
            handler = new HandlerPedidosxCobrar(adapter, progressBar);
            progressBar.setVisibility(View.VISIBLE);


            // The worker only forwards summaries that were already loaded and reads no data
            // itself.
            new Thread(() -> {
                Looper.prepare();

                try
                {
                    for(Resumen regs: resumenes)
                    {
                        // obtainMessage takes a message from the shared pool, and each summary
                        // travels in obj.
                        Message message = handler.obtainMessage();
                        message.obj = regs;
                        handler.sendMessage(message);
                    }

                    // This message is sent last, from the same thread to the same handler, so it
                    // is delivered after every row and the bar hides only once all rows are added.
                    Message message = handler.obtainMessage();

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fin", true);

                    message.setData(bundle);
                    handler.sendMessage(message);
                }
                catch (Exception e)
                {
                    // A failure is reported to Crashlytics. Messages already sent are still
                    // delivered, but the "fin" message may not be, which leaves the progress bar
                    // showing.
                    Funciones.CrashlyticsLogException(e);
                    Log.getStackTraceString(e);
                }

                // Releases the looper that Looper.prepare gave this thread before the thread ends.
                Looper looper = Looper.myLooper();
                if(looper != null)
                    looper.quit();
            }).start();
        }
        else
        {

            // A client profile takes precedence over the blocked flag, and when neither applies
            // the view keeps the text from its layout.
            if(EsCliente)
                txtPedidosxCobrarMensaje.setText(R.string.PerfilNoAutorizado);
            else
            {
                if(funciones.CobrarBloqueado)
                    txtPedidosxCobrarMensaje.setText(R.string.PermisoCobrarBloqueado);
            }

            txtPedidosxCobrarMensaje.setVisibility(View.VISIBLE);
            txtTotalCobrarMonto.setVisibility(View.GONE);
            txtTotalCobrarMensaje.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }


        return view;

    }


    /**
     * Being static, the class holds no reference to the fragment, only to the adapter and the
     * progress bar.
     */
    private static class HandlerPedidosxCobrar extends Handler
    {

        final ProgressBar progressBar;
        final AdapterPedidosxCobrar adapter;


        HandlerPedidosxCobrar (AdapterPedidosxCobrar adapter, ProgressBar progressBar)
        {
            this.progressBar = progressBar;
            this.adapter = adapter;
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // getData creates an empty Bundle when none was set, so for row messages "fin" reads
            // false.
            if(msg.getData() != null)
            {
                Bundle bundle = msg.getData();

                if (bundle.getBoolean("fin"))
                    progressBar.setVisibility(View.GONE);

            }

            // The "fin" message has no obj, so only row messages reach the adapter.
            if(msg.obj != null)
                adapter.add((Resumen)msg.obj);
        }
    }


}
