/*
 * A RecyclerView adapter for order baskets, showing client, trade name, date, session number, open
 * or closed status and order total per row. On each bind a PedidosEnviados is built for the
 * basket's session, and its getExiste result chooses the status. A true result also allows a share
 * button, but only when f.CompartirPedidos is set. The card opens the order in PedidoActual. The
 * client name instead opens a three-way dialog: view the order, open the client's profile, or
 * cancel. Every navigation path finishes the current activity after starting the next one.
 */
package net.dortalia.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.ClientesPerfil;
import net.dortalia.android.PedidoActual;
import net.dortalia.android.R;
import net.dortalia.android.funciones.Cestas;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.PedidosEnviados;

public class AdapterPedidosxSincronizar extends RecyclerView.Adapter<AdapterPedidosxSincronizar.ViewHolder> {

    private final Activity activity;
    private final Funciones f;
    private final Cuentas cuenta;
    private final List<Cestas> datalist;

    public AdapterPedidosxSincronizar(Activity activity, Funciones f, Cuentas cuenta){
        this.activity = activity;
        this.f = f;
        this.cuenta = cuenta;
        this.datalist = new ArrayList<>();
    }

    /*SET Cestas*/
    public void set(List<Cestas> list){
        this.datalist.addAll(list);
        notifyItemRangeInserted(0, this.datalist.size());
    }

    /*ADD Cestas*/
    public void add(Cestas cestas){
        // Appends one basket and notifies its insertion at the last index.
        this.datalist.add(cestas);
        notifyItemInserted(this.datalist.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pedidos_xsincronizar_items, parent, false);
        // The static holder receives the activity, f and the account, because it builds a
        // PedidosEnviados object on every bind.
        return new ViewHolder(this.activity, this.f, this.cuenta, view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position){
        holder.Asignar(this.datalist.get(position));
    }

    @Override
    public int getItemCount(){ return this.datalist.size();}

    static class ViewHolder extends RecyclerView.ViewHolder{

        final Activity activity;
        final Funciones f;
        final Cuentas cuenta;

        final CardView cardView;
        final TextView txtPedidoCliente;
        final TextView txtPedidoComercial;
        final TextView txtPedidoFecha;
        final TextView txtPedidoNumero;
        final TextView txtPedidoStatus;
        final TextView txtPedidoMonto;

        final ImageButton btnShare;

        ViewHolder(Activity activity, Funciones f, Cuentas cuenta, View view){
            super(view);
            this.activity = activity;
            this.f = f;
            this.cuenta = cuenta;

            cardView = view.findViewById(R.id.cardView);
            txtPedidoCliente = view.findViewById(R.id.txtPedidoCliente);
            txtPedidoComercial = view.findViewById(R.id.txtPedidoComercial);
            txtPedidoFecha = view.findViewById(R.id.txtPedidoFecha);
            txtPedidoNumero = view.findViewById(R.id.txtPedidoNumero);
            txtPedidoStatus = view.findViewById(R.id.txtPedidoStatus);
            txtPedidoMonto = view.findViewById(R.id.txtPedidoMonto);
            btnShare = view.findViewById(R.id.btnShare);

        }

        void Asignar(Cestas pedido){

            Context context = this.activity.getApplicationContext();
            // Rebuilt on every bind from the basket's session id. Its getExiste decides the status
            // text and colour and whether sharing is offered, and it is the object passed to
            // f.btnSharePedidoClick.
            PedidosEnviados pedidosenviados = new PedidosEnviados(context, this.f, this.cuenta, pedido.getIdsession());

            // The session id and company id are copied into finals once, so the card lambda and
            // the dialog lambdas all capture the same values.
            final String idsession = pedido.getIdsession();
            final long idEmpresa = pedido.getIdEmpresa();

            String nombre = pedido.Empresa().getNombre();
            String comercial = pedido.Empresa().getComercial();

            this.txtPedidoCliente.setText(nombre);
            // Three handlers follow: the first opens this order in PedidoActual with its currency
            // and rate, the second opens ClientesPerfil for the company, and the third only closes
            // the dialog.
            this.txtPedidoCliente.setOnClickListener(view -> this.f.AlertDialogGo(
                    context.getString(R.string.xSincronizar),
                    context.getString(R.string.VerPedidooPerfil),
                    R. string.VerPedido, R.string.Clientes_Perfil, R.string.Cancelar,
                    (di, which) -> {/*Continuar - Ir al pedido*/

                        // The dialog is closed before navigating, and the activity is then
                        // finished, so nothing is left showing over the next screen.
                        di.dismiss();
                        di.cancel();

                        Bundle bundle = new Bundle();
                        bundle.putLong("idempresa", idEmpresa);
                        bundle.putString("idsession", idsession);
                        bundle.putBoolean("tomarpedido", true);
                        bundle.putString("currency", pedido.getCurrency());
                        bundle.putDouble("rate", pedido.getRate());

                        Intent intent = new Intent(context, PedidoActual.class);
                        intent.putExtras(bundle);

                        this.activity.startActivity(intent);

                        this.activity.finish();

                    },

                    (di, which) -> {

                        di.dismiss();
                        di.cancel();

                        // The profile is opened with an empty session, page 0 and index 0, and
                        // without currency or rate, so it starts fresh for the company rather than
                        // inside this order.
                        Bundle bundle = new Bundle();

                        bundle.putLong("idempresa", idEmpresa);
                        bundle.putString("idsession", "");
                        bundle.putInt("paginaactual", 0);
                        bundle.putBoolean("tomarpedido", true);
                        bundle.putInt("i", 0);

                        Intent intent;
                        intent = new Intent(context, ClientesPerfil.class);

                        intent.putExtras(bundle);

                        this.activity.startActivity(intent);

                        this.activity.finish();
                    },
                    (di, which) -> {
                        di.dismiss();
                        di.cancel();
                    }));


            // The trade name is shown only when it is non-empty and differs from the client name
            // ignoring case. For example, nombre "ACME" with comercial "acme" hides it. GONE frees
            // its space in the layout.
            if(!this.f.EsVacio(comercial) && !nombre.equalsIgnoreCase(comercial)) {
                this.txtPedidoComercial.setText(comercial);
                this.txtPedidoComercial.setVisibility(View.VISIBLE);
            } else this.txtPedidoComercial.setVisibility(View.GONE);

            this.txtPedidoFecha.setText(this.f.FormatFecha(pedido.getFecha()));

            // A basket whose session has no sent record shows in red as open. The share listener
            // is set to null as well as hidden, so a recycled holder cannot keep a listener from
            // an earlier closed row.
            if(!pedidosenviados.getExiste()){

                btnShare.setVisibility(View.GONE);
                btnShare.setOnClickListener(null);

                this.txtPedidoStatus.setText(context.getString(R.string.Abierto));
                this.txtPedidoStatus.setTextAppearance(context, R.style.FontRed);
            } else{

                // Closed orders get the share button only when sharing is enabled; the status
                // turns green either way.
                if(this.f.CompartirPedidos){/*CompartirPedidos*/
                    btnShare.setVisibility(View.VISIBLE);
                    btnShare.setOnClickListener(f.btnSharePedidoClick(pedidosenviados));
                } else btnShare.setVisibility(View.GONE);

                this.txtPedidoStatus.setText(context.getString(R.string.Cerrado));
                this.txtPedidoStatus.setTextAppearance(context, R.style.FontGreen);

            }

            this.txtPedidoNumero.setText(idsession);

            // Built as the TotalPedido label, a space, the currency (the basket's own in
            // multi-currency mode, otherwise f.Moneda()), a space, and the formatted total.
            String total = context.getString(R.string.TotalPedido) + " " + (this.f.EsMultiple ? pedido.getCurrency() : this.f.Moneda()) + " " + this.f.FormatNumber(pedido.getTotal());
            this.txtPedidoMonto.setText(total);

            // Tapping the card sends the same extras as the dialog's first option, so both routes
            // open the identical order view.
            this.cardView.setOnClickListener(view ->{
                Bundle bundle = new Bundle();
                bundle.putLong("idempresa", idEmpresa);
                bundle.putString("idsession", idsession);
                bundle.putBoolean("tomarpedido", true);
                bundle.putString("currency", pedido.getCurrency());
                bundle.putDouble("rate", pedido.getRate());

                Intent intent = new Intent(context, PedidoActual.class);
                intent.putExtras(bundle);
                this.activity.startActivity(intent);

                this.activity.finish();
            });
        }
    }
}
