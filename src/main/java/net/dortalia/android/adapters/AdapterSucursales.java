/*
 * A RecyclerView adapter for a company's branches, showing a numbered name, address and contact
 * per card. When a branch has a location, the card and its location text open a map after a
 * network check; otherwise both are disabled and greyed. Deleting is offered only to profiles
 * other than vendedor and supervisor, and it goes through f.AlertViewSucursal with this adapter
 * and the row position. Editing opens Mapa in edit mode, passing the name of the calling
 * activity's class, then finishes the current activity.
 */
package net.dortalia.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dortalia.android.Mapa;
import net.dortalia.android.R;
import net.dortalia.android.enumeradores.formAction;
import net.dortalia.android.funciones.EmpresasSucursales;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.services.GpsServices;

public class AdapterSucursales extends RecyclerView.Adapter<AdapterSucursales.ViewHolderSucursales> {

    private final Activity activity;
    private final Funciones f;

    private final List<EmpresasSucursales> empresasSucursalesList;
    /**
     * A reference to this adapter, handed to f.AlertViewSucursal so the delete dialog can act on
     * the adapter.
     */
    private final AdapterSucursales adapterSucursal;

    /**
     * The list is kept as the caller's own instance, not a copy, so remove changes the caller's
     * list too.
     */
    public AdapterSucursales(Activity activity, Funciones f, List<EmpresasSucursales> empresasSucursalesList) {
        this.activity = activity;
        this.f = f;

        this.empresasSucursalesList = empresasSucursalesList;
        this.adapterSucursal = this;
    }

    @Override
    public ViewHolderSucursales onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderSucursales(LayoutInflater.from(parent.getContext()).inflate(R.layout.sucursal_cards, parent, false), parent.getContext());
    }

    @Override
    public void onBindViewHolder(ViewHolderSucursales holder, int position) {
        holder.Asignar(this.activity, this.empresasSucursalesList.get(position));
    }

    @Override
    public int getItemCount() {
        return empresasSucursalesList.size();
    }

    /**
     * Removes the branch by object, then notifies the position given by the caller. The position
     * must match that object's index for the RecyclerView to stay in step with the list.
     */
    public void remove(EmpresasSucursales empresasSucursales, int position) {
        this.empresasSucursalesList.remove(empresasSucursales);
        notifyItemRemoved(position);
    }

    /**
     * Ids are plain positions, so a row's id changes whenever rows before it are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    public class ViewHolderSucursales extends RecyclerView.ViewHolder{

        private final Context context;
        final CardView cardViewSucursal;
        final TextView txtNombre;
        final TextView txtDireccion;
        final TextView txtContacto;
        final TextView txtMapLocation;
        /**
         * The location text's original colours are captured once here, so a holder greyed for a
         * row without a location can get them back when rebound to one that has it.
         */
        private final ColorStateList colorMapLocation;
        final ImageButton imgBtnSucursalEdit;
        final ImageButton imgBtnSucursalDelete;

        public ViewHolderSucursales(View itemView, Context context) {
            super(itemView);

            this.context = context;
            this.cardViewSucursal = itemView.findViewById(R.id.cardViewSucursal);
            this.txtNombre = itemView.findViewById(R.id.txtSucursalNombre);
            this.txtDireccion = itemView.findViewById(R.id.txtSucursalDireccion);
            this.txtContacto = itemView.findViewById(R.id.txtSucursalContacto);
            this.txtMapLocation = itemView.findViewById(R.id.txtSucursalUbicacion);
            this.colorMapLocation = this.txtMapLocation.getTextColors();
            this.imgBtnSucursalEdit = itemView.findViewById(R.id.imgBtnSucursalEdit);
            this.imgBtnSucursalDelete = itemView.findViewById(R.id.imgBtnSucursalDelete);
        }

        public void Asignar(Activity activity, EmpresasSucursales sucursales) {
            // Numbering comes from the bound position plus one. For example, position 0 with an
            // empty Nombre shows "1 - " followed by the SinNombre string.
            String nombre = (this.getBindingAdapterPosition() + 1) + " - " + (AdapterSucursales.this.f.EsVacio(sucursales.Nombre) ? this.context.getString(R.string.SinNombre) : sucursales.Nombre);

            this.txtNombre.setText(nombre);
            this.txtDireccion.setText(sucursales.Direccion);
            this.txtContacto.setText(sucursales.Contacto);

            /*Mapa*/
            if(!AdapterSucursales.this.f.EsVacio(sucursales.Latlong)){

                View.OnClickListener listener = view -> {
                    try {
                        // The map opens only when the network is available; otherwise a short
                        // error message is shown. That message casts the holder's context, taken
                        // from parent.getContext(), to Activity. Any exception from these calls is
                        // printed rather than thrown.
                        if (AdapterSucursales.this.f.isNetworkAvailable(this.context)) {
                            GpsServices.ShowMapa(this.context, AdapterSucursales.this.f, sucursales.Latlong);
                        } else
                            AdapterSucursales.this.f.MensajeCorto((Activity) this.context, this.context.getString(R.string.ErrorSinConexion));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                };

                this.txtMapLocation.setOnClickListener(listener);
                this.cardViewSucursal.setOnClickListener(listener);
                this.txtMapLocation.setEnabled(true);
                this.txtMapLocation.setTextColor(this.colorMapLocation);

            } else {
                // Listeners are cleared and the text disabled and greyed, so a recycled holder
                // does not open the map of a row bound earlier.
                this.txtMapLocation.setOnClickListener(null);
                this.cardViewSucursal.setOnClickListener(null);
                this.txtMapLocation.setEnabled(false);
                this.txtMapLocation.setTextColor(ResourcesCompat.getColor(this.context.getResources(), R.color.colorGris, null));
            }
            /*Fin Mapa*/

            if(!AdapterSucursales.this.f.Cuenta.getPerfil().equalsIgnoreCase("vendedor") && !AdapterSucursales.this.f.Cuenta.getPerfil().equalsIgnoreCase("supervisor")){
                // The position is read when the button is tapped, not when the row is bound, so it
                // reflects rows removed since.
                this.imgBtnSucursalDelete.setOnClickListener(view -> AdapterSucursales.this.f.AlertViewSucursal(activity, sucursales, AdapterSucursales.this.adapterSucursal, this.getBindingAdapterPosition(),true));
                this.imgBtnSucursalDelete.setVisibility(View.VISIBLE);
            } else this.imgBtnSucursalDelete.setVisibility(View.INVISIBLE);


            // The edit screen receives the branch and company ids, the calling activity's class
            // name under returnClass, and formAction.Editar under form.
            this.imgBtnSucursalEdit.setOnClickListener(view -> {

                Bundle bundle = new Bundle();
                bundle.putLong("idempresasucursal", sucursales.idsucursal);
                bundle.putLong("idempresa", sucursales.idempresa);
                bundle.putString("returnClass", activity.getClass().getName());
                bundle.putString("form", formAction.Editar.toString());

                Intent intent = new Intent(this.context, Mapa.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
                activity.finish();
            });

        }
    }
}
