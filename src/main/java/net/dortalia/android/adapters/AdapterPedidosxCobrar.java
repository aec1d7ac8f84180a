/*
 * A RecyclerView adapter that lists clients with amounts owed: the client name, a formatted
 * document count, and a formatted debt total prefixed by a currency. Rows accumulate through set
 * or add and are never removed here. The static ViewHolder cannot reach the adapter's fields, so
 * onCreateViewHolder hands each holder the activity and the Funciones instance. Tapping either the
 * card or its button opens PedidosxCobrarForm for that client and finishes the current activity.
 */
package net.dortalia.android.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.PedidosxCobrarForm;
import net.dortalia.android.R;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.Resumen;

public class AdapterPedidosxCobrar extends RecyclerView.Adapter<AdapterPedidosxCobrar.ViewHolder> {

    private final Funciones f;
    private final Activity activity;
    private final List<Resumen> datalist;


    public AdapterPedidosxCobrar(Activity activity, Funciones f){
        this.f = f;
        this.activity = activity;
        this.datalist = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pedidos_xcobrar_items, parent, false);
        // The holder is static, so the activity and f are passed in explicitly. Every holder
        // shares the same two instances.
        return new ViewHolder(this.activity, this.f, view);
    }

    /**
     * Appends to the rows already held instead of replacing them, so passing the same list twice
     * shows it twice. The appended rows are reported as inserted.
     */
    public void set(List<Resumen> list){
        this.datalist.addAll(list);
        notifyItemRangeInserted(this.datalist.size() - list.size(), list.size());
    }

    /**
     * Appends one row and notifies only the new last index, which is size-1 after the add.
     */
    public void add(Resumen list){
        this.datalist.add(list);
        notifyItemInserted(this.datalist.size() - 1);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position){
        // The holder reads f.EsMultiple on every bind, so a change to that flag shows up on rows
        // bound after it.
        holder.Asignar(this.datalist.get(position));
    }

    @Override
    public int getItemCount() {
        return this.datalist.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder{

        final Funciones f;
        final Activity activity;

        final CardView cardView;
        final TextView txtCobrarCliente;
        final TextView txtCobroSumaDebe;
        final TextView txtCobrarFacturas;
        final Button btnCobrarVerFacturas;

        ViewHolder(Activity activity, Funciones f, View view) {
            super(view);

            this.f = f;
            this.activity = activity;

            cardView = view.findViewById(R.id.cardView);
            txtCobrarCliente = view.findViewById(R.id.txtCobrarCliente);
            txtCobroSumaDebe = view.findViewById(R.id.txtCobroSumaDebe);
            txtCobrarFacturas = view.findViewById(R.id.txtCobroFacturas);
            btnCobrarVerFacturas = view.findViewById(R.id.btnCobrarVerFacturas);
        }

        void Asignar(Resumen pedidoactual) {
           // One listener is built per bind and attached to both the card and the button, so both
           // targets behave the same for the row now shown.
           View.OnClickListener listener = view -> {
                Intent intent = new Intent(this.activity, PedidosxCobrarForm.class);

                Bundle bundle = new Bundle();
                bundle.putLong("idempresa", pedidoactual.idEmpresa);
                // The currency extra is added only in multi-currency mode. Otherwise the bundle
                // carries just idempresa, and the form receives no currency key.
                if(f.EsMultiple) bundle.putString("currency", pedidoactual.currency);
                intent.putExtras(bundle);
                activity.startActivity(intent);
                activity.finish();
            };

            this.txtCobrarCliente.setText(pedidoactual.nombreEmpresa);
            this.txtCobrarFacturas.setText(f.FormatNumber(pedidoactual.numerosDocumentos));

            // In multi-currency mode the row's own currency prefixes the amount; otherwise
            // f.Moneda() does. For example, with EsMultiple true and currency "EUR", the label is
            // "EUR " followed by f.FormatNumber(sumDebe).
            String total = (this.f.EsMultiple ? pedidoactual.currency : this.f.Moneda()) + " " + this.f.FormatNumber(pedidoactual.sumDebe);
            this.txtCobroSumaDebe.setText(total);
            this.cardView.setOnClickListener(listener);
            this.btnCobrarVerFacturas.setOnClickListener(listener);
        }
    }
}
