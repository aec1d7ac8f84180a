/*
 * A RecyclerView adapter that lists order entries, each showing a date, a session number, a
 * company name and a quantity. Rows only arrive through add, which appends one item and reports it
 * as inserted at the end. Each bound card gets a click listener. The listener opens PedidoActual
 * with that entry's company id, session, currency and rate, sets the flag to take the order, and
 * then finishes the hosting activity.
 */
package net.dortalia.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.PedidoActual;
import net.dortalia.android.R;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.ProductosAgotadosSolicitados;

public class AdapterPedidosProductosAgotados extends RecyclerView.Adapter<AdapterPedidosProductosAgotados.ViewHolder> {

    private final Activity activity;
    private final List<ProductosAgotadosSolicitados> dataList;
    final Funciones f;


    public AdapterPedidosProductosAgotados(Activity activity, Funciones f) {
        this.activity = activity;
        this.f = f;
        this.dataList = new ArrayList<>();

    }

    /**
     * Appends one entry and reports its index as size-1. For example, going from 3 to 4 entries
     * notifies an insert at index 3, so rows already shown are not redrawn.
     */
    public void add(ProductosAgotadosSolicitados pedidos) {
        dataList.add(pedidos);
        notifyItemInserted(dataList.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pedidos_productos_agotados_items,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding is done through Asignar, which reads the row's data and replaces the card
        // listener. A recycled holder therefore never keeps the previous row's click target.
        holder.Asignar(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        final CardView cardView;
        final TextView txtPedidoCantidad;
        final TextView txtPedidoCliente;
        final TextView txtPedidoNumero;
        final TextView txtPedidoFecha;

        ViewHolder(View view){
            super(view);
            cardView = view.findViewById(R.id.cardView);
            txtPedidoCantidad = view.findViewById(R.id.txtPedidoCantidad);
            txtPedidoCliente = view.findViewById(R.id.txtPedidoCliente);
            txtPedidoNumero = view.findViewById(R.id.txtPedidoNumero);
            txtPedidoFecha = view.findViewById(R.id.txtPedidoFecha);
        }

        void Asignar(ProductosAgotadosSolicitados data){
            // The Intent is built with the application context, but startActivity and finish are
            // called on the hosting activity held by the outer adapter.
            Context context = AdapterPedidosProductosAgotados.this.activity.getApplicationContext();
            txtPedidoFecha.setText(f.FormatFecha(data.Fecha));
            txtPedidoNumero.setText(data.IdSession);
            txtPedidoCliente.setText(data.Empresa().getNombre());
            txtPedidoCantidad.setText(f.FormatNumber(data.Cantidad));

            // The lambda captures the entry bound now. Calling setOnClickListener again on a later
            // bind replaces it, so a tap always opens the row currently shown.
            cardView.setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                bundle.putLong("idempresa", data.IdEmpresa);
                bundle.putString("idsession", data.IdSession);
                bundle.putBoolean("tomarpedido", true);
                bundle.putString("currency", data.Currency);
                bundle.putDouble("rate", data.Rate);

                Intent intent = new Intent(context, PedidoActual.class);
                intent.putExtras(bundle);

                AdapterPedidosProductosAgotados.this.activity.startActivity(intent);
                // Finishing right after starting PedidoActual removes this screen from the back
                // stack, so going back does not return to this list.
                AdapterPedidosProductosAgotados.this.activity.finish();
            });
        }
    }
}
