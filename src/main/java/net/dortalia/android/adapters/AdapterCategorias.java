/*
 * Shows product categories in a RecyclerView, one row per Categoria passed to add, with its name
 * and formatted total, and opens the catalog filtered by that category when a row is tapped. The
 * adapter keeps the filter and session values from its constructor and passes them to each view
 * holder on bind. The holder is an inner class, so its click handler and help setup can also read
 * the adapter's currency, rate and cuenta. Rows whose total is zero or less are greyed and take no
 * taps. Binding the first row may also schedule the categories showcase help once, guarded by a
 * shared flag and a stored setting.
 */
package net.dortalia.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.Catalogo;
import net.dortalia.android.CatalogoGrid;
import net.dortalia.android.R;
import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.Categoria;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

public class AdapterCategorias extends RecyclerView.Adapter<AdapterCategorias.ViewHolderCategorias> {
    private final Activity activity;

    private final Funciones f;
    private final Cuentas cuenta;

    /**
     * Starts empty and only grows through add; the positions RecyclerView passes to
     * onBindViewHolder index straight into it.
     */
    private final List<Categoria> datalist;
    /**
     * These values are never read by the adapter itself; each one is copied into the bundle of
     * every catalog launch.
     */
    private final long idempresa;
    private final ArrayList<String> idmarcas;
    private final ArrayList<String> idfabricantes;
    private final int seleccion;
    private final String idsession;
    private final boolean tomarpedido;
    private final String currency;
    private final String observaciones;
    private final double rate;

    public AdapterCategorias(Activity activity, int opcionselecionada, long idEmpresa, ArrayList<String> idMarcas,
                             ArrayList<String> idFabricantes, String idSession, String currency, double rate, boolean tomarpedido,
                             String observaciones, Funciones f, Cuentas cuenta)
    {
        this.f = f;
        this.cuenta = cuenta;
        this.activity = activity;
        this.datalist = new ArrayList<>();
        this.idempresa = idEmpresa;
        this.idmarcas = idMarcas;
        this.idfabricantes = idFabricantes;
        this.seleccion = opcionselecionada;
        this.idsession = idSession;
        this.tomarpedido = tomarpedido;
        this.currency = currency;
        this.observaciones = observaciones;
        this.rate = rate;
    }

    @NonNull
    @Override
    public ViewHolderCategorias onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.categorias_items, parent, false);
        return new ViewHolderCategorias(layoutView, activity, parent.getContext(), f);
    }

    /**
     * Appends and notifies only the new last position, so rows already shown are not rebound.
     */
    public void add(Categoria listItem) {
        datalist.add(listItem);
        notifyItemInserted(datalist.size() - 1);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderCategorias holder, int position) {
        holder.asignarDatos(datalist.get(position), seleccion, idempresa, idmarcas, idfabricantes, idsession, tomarpedido, observaciones);
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }

    class ViewHolderCategorias extends RecyclerView.ViewHolder{
        final TextView nombre;
        final TextView total;
        final Funciones f;
        final Context context;
        final Activity activity;
        final LinearLayout layoutCategoriaItem;
        /**
         * Default text colors captured at inflation, so a recycled holder that was greyed or
         * painted yellow can get its normal colors back when rebound to a clickable row.
         */
        final ColorStateList colorNombre;
        final ColorStateList colorTotal;

        HandlerLoadHelp handlerLoadHelp = null;

        ViewHolderCategorias(View itemView, Activity activity, Context context, Funciones f) {
            super(itemView);
            this.activity = activity;
            this.f = f;
            this.context = context;
            layoutCategoriaItem = itemView.findViewById(R.id.layoutCategoriaItem);
            nombre = itemView.findViewById(R.id.txtCategoriaNombre);
            total =  itemView.findViewById(R.id.txtCategoriaTotal);
            colorNombre = nombre.getTextColors();
            colorTotal = total.getTextColors();
        }

        void asignarDatos(Categoria c, int seleccion, long idempresa, ArrayList<String> idmarcas, ArrayList<String> idfabricantes,
                          String idsession, boolean tomarpedido, String observaciones) {
            nombre.setText(c.getNombre());
            total.setText(f.FormatNumber(c.getTotal()));

            // Only categories with a positive total get a click handler; for example, a total of 0
            // takes the else branch and the row stays inert.
            if (c.getTotal() > 0) {
                View.OnClickListener clickListener = v -> {
                    Bundle bundle = new Bundle();
                    // Product and season ids are always sent as 0; only the category id changes
                    // from row to row.
                    bundle.putLong("idproducto", 0);
                    bundle.putInt("idtemporada", 0);
                    bundle.putInt("idcategoria", c.getIdCategoria());
                    bundle.putStringArrayList("idmarcas", idmarcas);
                    bundle.putStringArrayList("idfabricantes", idfabricantes);
                    bundle.putInt("seleccion", seleccion);
                    bundle.putLong("idempresa", idempresa);
                    bundle.putString("idsession", idsession);
                    bundle.putBoolean("tomarpedido", tomarpedido);
                    bundle.putString("observaciones", observaciones);
                    // currency and rate are read from the adapter's fields, not from asignarDatos'
                    // parameters, which works only because this holder is a non-static inner
                    // class.
                    bundle.putString("currency", currency);
                    bundle.putDouble("rate", rate);

                    Intent intent;

                    // The grid catalog opens only when the stored setting equals "1", ignoring
                    // case; any other value opens the list catalog.
                    if (Configuracion.get(context, Config.catalogo_en_cuadricula).equalsIgnoreCase("1"))
                        intent = new Intent(context, CatalogoGrid.class);
                    else
                        intent = new Intent(context, Catalogo.class);

                    intent.putExtras(bundle);
                    context.startActivity(intent);

                    // The categories screen is closed after the launch, so Back from the catalog
                    // does not return here; this is skipped when the context is not an Activity.
                    if (context instanceof Activity) { ((Activity) context).finish(); }
                };

                // Colors are reset first, because a recycled holder may still carry grey or yellow
                // from an earlier row.
                nombre.setTextColor(colorNombre);
                total.setTextColor(colorTotal);

                if (f.ModoOscuroActivado()) {
                    layoutCategoriaItem.setBackgroundColor(Color.TRANSPARENT);
                    if (c.EsPromocion) {
                        nombre.setTextColor(Color.YELLOW);
                        total.setTextColor(Color.YELLOW);
                    }
                } else {
                    if (c.EsPromocion) {
                        // Light mode marks promotions with a translucent pale-yellow background
                        // (alpha 150 of 255) instead of changing the text color.
                        layoutCategoriaItem.setBackgroundColor(Color.argb(150, 255, 255, 200));
                    } else {
                        layoutCategoriaItem.setBackgroundColor(Color.TRANSPARENT);
                    }
                }

                nombre.setOnClickListener(clickListener);
                total.setOnClickListener(clickListener);
            }
            else
            {
                // A row with an empty name keeps its current colors; any other inert row is
                // greyed. Listeners are cleared because a recycled holder may still hold a
                // previous row's handler.
                if (!f.EsVacio(c.getNombre())) {
                    nombre.setTextColor(Color.GRAY);
                    total.setTextColor(Color.GRAY);
                }
                nombre.setOnClickListener(null);
                total.setOnClickListener(null);
            }

            // The showcase is considered only for the row at adapter position 0, when an activity
            // exists, while no showcase is showing, and until the setting is "1".
            if (activity != null && getBindingAdapterPosition() == 0 &&
                    !ShowCaseHelpView.Mostrando && !Configuracion.get(activity, Config.showViewCase_Categorias).equalsIgnoreCase("1"))
            {
                // The flag is set before the thread starts, so later binds, including rebinds of
                // row 0, skip this block.
                ShowCaseHelpView.Mostrando = true;
                handlerLoadHelp = new HandlerLoadHelp(activity, f, cuenta);

                // The handler was created just above on the binding thread, so it is tied to that
                // thread's looper and handleMessage runs there. The worker only posts the message;
                // its own prepared looper is never run and is quit at once.
                new Thread(() -> {
                    Looper.prepare();
                    Message message = handlerLoadHelp.obtainMessage();
                    handlerLoadHelp.sendMessage(message);
                    Looper loop = Looper.myLooper();
                    if (loop != null) loop.quit();
                }).start();
            }

        }
    }

    /**
     * Opens the categories showcase for the stored activity on any message it receives, because
     * the message content is not checked.
     */
    private static class HandlerLoadHelp extends Handler {
        final Activity activity;
        final Funciones f;
        private final Cuentas cuenta;

        public HandlerLoadHelp(Activity activity, Funciones f, Cuentas cuenta) {
            this.f = f;
            this.cuenta = cuenta;
            this.activity = activity;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            ShowCaseHelpView.Categorias(activity, f, cuenta);
        }
    }
}
