/*
 * Shows seasons in a RecyclerView, one row per Temporadas with its name and formatted total. Rows
 * whose total is positive open the catalog for that season. The adapter keeps the catalog context
 * given at construction (company, brand and maker lists, session id, currency, rate, order mode,
 * notes) and passes it to the view holder on every bind, which packs it into the Intent extras.
 * The list starts empty and items are appended through add, which notifies the insertion. Whether
 * the grid or list catalog opens is read from the configuration at click time.
 */
package net.dortalia.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.Catalogo;
import net.dortalia.android.CatalogoGrid;
import net.dortalia.android.R;
import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.Temporadas;

public class AdapterTemporadas extends RecyclerView.Adapter<AdapterTemporadas.ViewHolderTemporadas> {

    /**
     * Starts empty; within this class it only changes through add.
     */
    private final List<Temporadas> datalist;
    private final Funciones funciones;
    private final int seleccion;
    private final long idempresa;
    /**
     * The brand and maker lists are stored as passed in, since the constructor makes no copy.
     */
    private final ArrayList<String> idmarcas;
    private final ArrayList<String> idfabricantes;
    private final String idsession;
    private final String observaciones;
    private final boolean tomarpedido;
    private final String currency;
    private final double rate;

    public AdapterTemporadas(int seleccion,
                             long idempresa,
                             ArrayList<String> idmarcas,
                             ArrayList<String> idfabricantes,
                             String idusuario,
                             String observaciones,
                             String currency,
                             double rate,
                             boolean tomarpedido,
                             Funciones funciones)
    {
        this.funciones = funciones;
        datalist = new ArrayList<>();
        this.idempresa = idempresa;
        this.idmarcas = idmarcas;
        this.idfabricantes = idfabricantes;
        this.seleccion = seleccion;
        // The idusuario argument is kept as idsession and sent under the "idsession" key.
        this.idsession = idusuario;
        this.tomarpedido = tomarpedido;
        this.observaciones = observaciones;
        this.currency = currency;
        this.rate = rate;
    }

    @NonNull
    @Override
    public AdapterTemporadas.ViewHolderTemporadas onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to the parent, because RecyclerView attaches
        // rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.categorias_items,parent,false);
        // The parent's context is later used to start the catalog and, if it is an Activity, to
        // finish it.
        return new ViewHolderTemporadas(view, parent.getContext());
    }

    public void add(Temporadas temporadas){
        datalist.add(temporadas);
        // The index of the new last item: for example, the fourth add notifies position 3.
        notifyItemInserted(datalist.size() - 1);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterTemporadas.ViewHolderTemporadas holder, int position) {
        holder.asignarDatos(datalist.get(position),
                seleccion,
                idempresa,
                idmarcas,
                idfabricantes,
                idsession,
                currency,
                rate,
                tomarpedido,
                observaciones,
                funciones);
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }

    static class ViewHolderTemporadas extends RecyclerView.ViewHolder{

        final TextView nombre;
        final TextView total;
        final LinearLayout layoutCategoriaItem;
        final Context context;
        /**
         * The layout's original text colors are captured once so that a recycled row that was
         * grayed out can get them back when bound to a season with stock.
         */
        private final ColorStateList colorNombre;
        private final ColorStateList colorTotal;

        ViewHolderTemporadas(@NonNull View itemView, Context context) {
            super(itemView);
            this.context = context;
            layoutCategoriaItem = itemView.findViewById(R.id.layoutCategoriaItem);
            nombre = itemView.findViewById(R.id.txtCategoriaNombre);
            total = itemView.findViewById(R.id.txtCategoriaTotal);
            colorNombre = nombre.getTextColors();
            colorTotal = total.getTextColors();
        }

        void asignarDatos(final Temporadas temporadas,
                          final int seleccion,
                          final long idempresa,
                          final ArrayList<String> idmarcas,
                          final ArrayList<String> idfabricantes,
                          final String idsession,
                          final String currency,
                          final double rate,
                          final boolean tomarpedido,
                          final String observaciones,
                          final Funciones funciones){
            nombre.setText(temporadas.getNombre());
            total.setText(funciones.FormatNumber(temporadas.getTotal()));
            // Only seasons with a total above 0 become clickable; a zero or negative total grays
            // the row out.
            if (temporadas.getTotal() > 0){
                final View.OnClickListener onClickListener = view -> {
                    Bundle bundle = new Bundle();
                    // Product and category ids are sent as 0 for every row; only the season id
                    // varies per row.
                    bundle.putLong("idproducto", 0);
                    bundle.putInt("idtemporada",temporadas.getIdTemporada());
                    bundle.putInt("idcategoria", 0);
                    bundle.putStringArrayList("idmarcas",idmarcas);
                    bundle.putStringArrayList("idfabricantes",idfabricantes);
                    bundle.putInt("seleccion",seleccion);
                    bundle.putLong("idempresa",idempresa);
                    bundle.putString("idsession",idsession);
                    bundle.putBoolean("tomarpedido", tomarpedido);
                    bundle.putString("observaciones",observaciones);
                    bundle.putString("currency",currency);
                    bundle.putDouble("rate",rate);

                    final Intent i;
                    // The setting is read on each click, so a change takes effect without
                    // rebinding; only "1" selects the grid catalog and anything else selects the
                    // list.
                    if (Configuracion.get(context, Config.catalogo_en_cuadricula).equalsIgnoreCase("1")){
                        i = new Intent(context, CatalogoGrid.class);
                    }
                    else {
                        i = new Intent(context, Catalogo.class);
                    }
                    i.putExtras(bundle);
                    context.startActivity(i);
                    // Finishing the host when it is an Activity drops the season list from the
                    // back stack; other context types are left running.
                    if (context instanceof Activity)
                        ((Activity)context).finish();
                };

                // Colors, enabled state and listeners are set explicitly because the holder may be
                // reused from a disabled row.
                nombre.setTextColor(colorNombre);
                total.setTextColor(colorTotal);
                layoutCategoriaItem.setEnabled(true);
                nombre.setOnClickListener(onClickListener);
                total.setOnClickListener(onClickListener);
                layoutCategoriaItem.setOnClickListener(onClickListener);
            }
            else {
                nombre.setTextColor(Color.GRAY);
                total.setTextColor(Color.GRAY);
                // Clearing the listeners matters on recycling, since otherwise a reused holder
                // would keep the previous season's click handler.
                nombre.setOnClickListener(null);
                total.setOnClickListener(null);
                layoutCategoriaItem.setEnabled(false);
                layoutCategoriaItem.setOnClickListener(null);

            }
            // The background is reapplied on every bind, whether the row is enabled or not.
            layoutCategoriaItem.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.botones,null));
        }
    }
}
