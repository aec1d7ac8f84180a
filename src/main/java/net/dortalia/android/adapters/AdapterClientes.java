/*
 * Lists client companies in a RecyclerView, binding each Empresas record to a card with last visit
 * date, name, optional trade name, address, zone, and block and update flags. Tapping the card or
 * its action button either calls f.AlertMotivoVisitas with the company id or opens the client
 * profile screen, depending on the mode flag given to the adapter. Further controls open
 * directions to the client's branch and place a phone call after checking the call permission. The
 * holder is a static class, so the adapter passes all its state into Asignar on every bind.
 * Binding position 0 may schedule the client showcase help once.
 */
package net.dortalia.android.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.ClientesPerfil;
import net.dortalia.android.R;
import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.EmpresasSucursales;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.services.GpsServices;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

public class AdapterClientes extends RecyclerView.Adapter<AdapterClientes.ViewHolderCliente> {

    private final Activity activity;
    /**
     * Starts empty and only grows through add, which notifies just the inserted last position.
     */
    private final List<Empresas> datalist;
    private final Funciones f;
    private final Cuentas cuenta;
    private final boolean acciontomarpedido;
    /**
     * filtro and showfiltro are never read here; they are only copied into the bundle that opens
     * the profile screen.
     */
    private final String filtro;
    private final int showfiltro;

    public AdapterClientes(Activity activity, Funciones f, Cuentas cuenta, boolean acciontomarpedido, String filtro, int showfiltro)
    {
        this.acciontomarpedido = acciontomarpedido;
        this.activity = activity;
        this.f = f;
        this.cuenta = cuenta;
        this.datalist = new ArrayList<>();
        this.filtro = filtro;
        this.showfiltro = showfiltro;
    }

    @NonNull
    @Override
    public ViewHolderCliente onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.clientes_items, parent, false);
        return new ViewHolderCliente(layoutView, parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderCliente viewHolderCliente, int position) {
        viewHolderCliente.Asignar(activity, f, cuenta, datalist.get(position), acciontomarpedido, filtro, showfiltro);
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }

    public void add(Empresas empresa) {
        datalist.add(empresa);
        notifyItemInserted(datalist.size() - 1);
    }

    /**
     * Being static, this holder holds only views and the context. Activity, Funciones, Cuentas and
     * the mode flags arrive as arguments to Asignar.
     */
    static class ViewHolderCliente extends RecyclerView.ViewHolder {
        final CardView cardViewCliente;
        final TextView txtClienteFecha;
        final TextView txtClienteRazonSocial;
        final TextView txtClienteNombreComercial;
        final TextView txtClienteDireccion;
        final TextView txtClienteZona;
        final TextView txtClienteBloqueadoPermanente;
        final TextView txtClienteActualizar;
        final TextView txtClienteComoLlegar;
        final ImageButton btnClienteAccion;
        final ImageButton btnClienteTelefono;
        final Context context;

        HandlerLoadHelp handlerLoadHelp = null;

        ViewHolderCliente(View itemView, Context context) {
            super(itemView);

            this.context = context;
            cardViewCliente = itemView.findViewById(R.id.cardViewCliente);
            txtClienteRazonSocial = itemView.findViewById(R.id.txtClienteRazonSocial);
            txtClienteNombreComercial = itemView.findViewById(R.id.txtClienteNombreComercial);
            txtClienteDireccion = itemView.findViewById(R.id.txtClienteDireccion);
            txtClienteFecha = itemView.findViewById(R.id.txtClienteFecha);
            txtClienteBloqueadoPermanente = itemView.findViewById(R.id.txtClienteBloqueadoPermanente);
            txtClienteZona = itemView.findViewById(R.id.txtClienteZona);
            txtClienteComoLlegar = itemView.findViewById(R.id.txtClienteComoLlegar);
            txtClienteActualizar = itemView.findViewById(R.id.txtClienteActualizar);
            btnClienteAccion = itemView.findViewById(R.id.btnClienteAccion);
            btnClienteTelefono = itemView.findViewById(R.id.btnClienteTelefono);
        }

        /**
         * Every optional line is set or hidden in both branches because holders are recycled. A
         * branch that left a view untouched would show the previous client's data.
         */
        void Asignar(Activity activity, Funciones f, Cuentas cuenta, Empresas empresa, boolean acciontomarpedido, String filtro, int showfiltro)
        {
            // Builds the label as the localized UltimaVisita string, then ": ", then FormatFecha's
            // result for the last visit.
            String textofecha = context.getString(R.string.UltimaVisita) + ": " + f.FormatFecha(empresa.getFechaUltimaVisita());
            txtClienteFecha.setText(textofecha);
            txtClienteRazonSocial.setText(empresa.getNombre());

            // The trade name shows only when it is non-empty and differs from the legal name,
            // ignoring case. For example, the name "Foo SA" with the trade name "foo sa" hides the
            // line.
            if (!f.EsVacio(empresa.getComercial()) && !empresa.getNombre().equalsIgnoreCase(empresa.getComercial().toLowerCase())) {
                txtClienteNombreComercial.setText(empresa.getComercial());
                txtClienteNombreComercial.setVisibility(View.VISIBLE);
            }
            else
            {
                txtClienteNombreComercial.setVisibility(View.GONE);
                // The text is cleared as well as hidden, so a recycled card never keeps an old
                // trade name.
                txtClienteNombreComercial.setText(null);
            }

            txtClienteDireccion.setText(empresa.getDireccion());

            if (empresa.getBloqueada() > 1) { // bloqueada permanente
                txtClienteBloqueadoPermanente.setVisibility(View.VISIBLE);
            } else {
                txtClienteBloqueadoPermanente.setVisibility(View.GONE);
            }

            // The zone line appears only for a positive zone id, and getZona() is read only in
            // that case.
            if (empresa.getIdZona() > 0) {
                txtClienteZona.setVisibility(View.VISIBLE);
                String textozona = context.getString(R.string.Zona) + ": " + empresa.getZona().getNombre();
                txtClienteZona.setText(textozona);
            } else {
                txtClienteZona.setVisibility(View.GONE);
            }

            if (empresa.getRequiereActualizarDatos()) {
                txtClienteActualizar.setVisibility(View.VISIBLE);
            } else {
                txtClienteActualizar.setVisibility(View.GONE);
            }

            // One listener serves the whole card and the action button. In order-taking mode it
            // hands the company id to AlertMotivoVisitas; otherwise it opens the profile with the
            // list's filter values.
            View.OnClickListener clickListener = view -> {
                if (acciontomarpedido) {
                    f.AlertMotivoVisitas(activity, empresa.getIdEmpresa());
                } else {
                    Intent intent = new Intent(activity, ClientesPerfil.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("idsession", f.getIdSession());
                    bundle.putLong("idempresa", empresa.getIdEmpresa());
                    bundle.putBoolean("showformulariocliente", true);
                    bundle.putInt("showfiltro", showfiltro);
                    bundle.putString("filtro", filtro);
                    bundle.putBoolean("acciontomarpedido", false);

                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                    // The list activity finishes after starting the profile, so Back from the
                    // profile does not return to this list.
                    activity.finish();
                }
            };

            cardViewCliente.setOnClickListener(clickListener);
            btnClienteAccion.setOnClickListener(clickListener);

            // The icon follows the same mode flag as the click listener: an account icon when
            // opening the profile, and an action icon in order-taking mode.
            if (!acciontomarpedido) {
                btnClienteAccion.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_account_64, null));
            } else {
                btnClienteAccion.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_action_64, null));
            }

            List<EmpresasSucursales> sucursalesList = empresa.getSucursalesList();

            // With no branches the directions link is hidden. The branch count is read again on
            // each tap: more than one opens a chooser dialog, and exactly one opens the map at
            // that branch's Latlong.
            if (sucursalesList.size() > 0) {
                txtClienteComoLlegar.setVisibility(View.VISIBLE);

                txtClienteComoLlegar.setOnClickListener(v -> {
                    if (sucursalesList.size() > 1) {
                        f.AlertDialogGoComoLlegar(empresa, activity);
                    } else if (sucursalesList.size() == 1) {
                        GpsServices.ShowMapa(context, f, sucursalesList.get(0).Latlong);
                    }
                });
            } else {
                txtClienteComoLlegar.setVisibility(View.GONE);
            }

            // The call button is wired only when the first phone number is non-empty.
            if (!f.EsVacio(empresa.getTelefono1())) {
                btnClienteTelefono.setOnClickListener(v -> {
                    try {
                        String uri = "tel:" + empresa.getTelefono1();
                        Intent intentcall = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                        // CALL_PHONE is a runtime permission. Without it, a tap only offers a
                        // dialog that requests the permission with request code 0 and then
                        // returns, so the user must tap again after granting it.
                        boolean permiso = (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
                        if (!permiso) {
                            f.AlertDialogGo("Permiso requerido",
                                    context.getString(R.string.ErrorPermisosNecesarios),
                                    R.string.Permitir, 0, R.string.Cancelar,
                                    (dialog, which) -> {
                                        String[] PERMISSIONS = {android.Manifest.permission.CALL_PHONE};
                                        // context is the RecyclerView parent's context from
                                        // onCreateViewHolder, cast here to Activity to request the
                                        // permission.
                                        ActivityCompat.requestPermissions((Activity) context, PERMISSIONS, 0);
                                        dialog.cancel();
                                        dialog.dismiss();
                                    }, null, (dialog, which) -> {
                                        dialog.cancel();
                                        dialog.dismiss();
                                    });
                            return;
                        }
                        activity.startActivity(intentcall);
                    } catch (ActivityNotFoundException ex) {
                        Funciones.CrashlyticsLogException(ex);
                        f.MensajeCorto(context, ex.getMessage());
                    }
                });
                btnClienteTelefono.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the layout, and an
                // invisible view takes no taps even if an older listener is still attached.
                btnClienteTelefono.setVisibility(View.INVISIBLE);
            }

            // The showcase is considered only for absolute adapter position 0, while no showcase
            // is showing, and until the client setting is "1".
            if (getAbsoluteAdapterPosition() == 0 && !ShowCaseHelpView.Mostrando &&
                    !Configuracion.get(context, Config.showViewCase_Cliente).equalsIgnoreCase("1"))
            {
                // The flag is set before scheduling, so any other bind, including a rebind of row
                // 0, skips this block.
                ShowCaseHelpView.Mostrando = true;
                handlerLoadHelp = new HandlerLoadHelp(activity, f, cuenta);

                // The handler was built on the binding thread, so the message is delivered back
                // there. The worker only posts the message, marked with showCaseCliente so the
                // handler recognises it, then quits its unused looper.
                new Thread(() -> {
                    Looper.prepare();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("showCaseCliente", true);
                    Message message = handlerLoadHelp.obtainMessage();
                    message.setData(bundle);
                    handlerLoadHelp.sendMessage(message);
                    Looper loop = Looper.myLooper();
                    if (loop != null) loop.quit();
                }).start();
            }
        }
    }

    /**
     * Acts only on messages whose data carries showCaseCliente set to true; any other message
     * reaches super.handleMessage and nothing else.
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
            Bundle bundle = msg.getData();
            if (bundle != null && bundle.getBoolean("showCaseCliente")) {
                ShowCaseHelpView.Clientes(activity, f, cuenta);
            }
        }
    }
}
