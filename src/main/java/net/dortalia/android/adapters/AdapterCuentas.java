/*
 * Shows one card per Cuentas account in a RecyclerView and turns taps on each card into
 * navigation, session start, synchronization or setup actions. Accounts enter the adapter's list
 * through add or Refresh. Each bind passes the account to the view holder's AsignarDatos, which
 * fills the texts and logo, attaches the click listeners, and picks a syncing or idle layout from
 * getSincronizando and the Synch state. The adapter and the listeners both read and write the
 * syncing flag on the same Cuentas objects, and App.setID is called before sync actions and before
 * opening an account. Help tours are posted from a worker thread to a HandlerLoadHelp and guarded
 * by the static ShowCaseHelpView.Mostrando flag and the stored Config flags.
 */
package net.dortalia.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dortalia.android.App;
import net.dortalia.android.MenuPrincipal;
import net.dortalia.android.R;
import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Connectivity;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.PedidosEnviados;
import net.dortalia.android.funciones.Setup;
import net.dortalia.android.services.SynchServices;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

/**
 * The adapter owns the list of accounts and creates every holder with the same Activity and
 * Funciones helper, so all rows share one helper instance.
 */
public class AdapterCuentas extends RecyclerView.Adapter<AdapterCuentas.ViewHolderCuenta> {

    /**
     * Starts empty and changes only through add, which appends, and Refresh, which replaces in
     * place; positions in this list are the adapter positions.
     */
    private final List<Cuentas> datalist;
    private final Activity activity;
    private final Funciones f;

    public AdapterCuentas(Activity activity, Funciones fun) {
        this.f = fun;

        this.activity = activity;
        this.datalist = new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolderCuenta onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself; attaching
        // here would make the parent throw.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cuentas_items, parent, false);

        // Every holder starts with showCaseCuenta at 0, so the account-entry tour can only be
        // triggered on the first qualifying bind of a given holder.
        return new ViewHolderCuenta(itemView, parent.getContext(), activity, 0, f);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderCuenta holder, int position) {
        Cuentas cuentas = datalist.get(position);
        // Rows whose account id is not positive are not rebound, so a recycled holder keeps
        // whatever the previous account left in it.
        if (cuentas.getId() > 0) {
            holder.AsignarDatos(cuentas);
        }
    }

    public void add(Cuentas cuentas) {
        if (cuentas != null) {
            // When NoEsServiceRunning is true and Synch.Activo is still set, the syncing flag is
            // cleared before the row is stored, so the card is not drawn in the syncing layout.
            if (f.NoEsServiceRunning())
                if (cuentas.Synch.Activo)
                    cuentas.setSincronizando(false, cuentas.getId());

            datalist.add(cuentas);
            // Notifies only the new last index, which is correct because the account was appended
            // at the end.
            notifyItemInserted(datalist.size() - 1);
        }
    }

    public void Refresh(int att, Cuentas cuentas) {
        // An index outside the current list, an empty list, or a null account leaves the list
        // unchanged and sends no notification.
        if (datalist.size() > 0 && cuentas != null && att < datalist.size()) {
            if (f.NoEsServiceRunning())
                if (cuentas.Synch.Activo)
                    cuentas.setSincronizando(false, cuentas.getId());
            // Replaces the account at that position and redraws only that row; the same
            // syncing-flag reset as in add runs first.
            datalist.set(att, cuentas);
            notifyItemChanged(att);
        }
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }

    /**
     * Caches the row's views and, per bind, rewires every listener to the account being shown,
     * because recycled holders otherwise keep the previous account's closures.
     */
    static class ViewHolderCuenta extends RecyclerView.ViewHolder {

        final CardView cardViewCuenta;
        final ImageView btnCuentaSincronizar, btnCuentaEditar, btnCuentaDelete;
        final TextView txtCuentaEmpresa, txtCuentaEmail, txtCuentaMensaje;
        final ImageView imgCuentaLogo;
        final ProgressBar progressCuenta;
        final Funciones f;
        final Context context;
        final Activity activity;
        /**
         * Copy of the account's syncing flag taken at bind time and refreshed on card click; the
         * edit and delete listeners read this copy, not the account.
         */
        boolean sincronizando;
        /**
         * Counts account-entry tour requests for this holder; HandlerLoadHelp shows that tour only
         * when the count reaches exactly 1.
         */
        int showCaseCuenta;

        /**
         * Replaced on each bind that starts a tour; the worker thread reads this field when it
         * sends its message.
         */
        HandlerLoadHelp handlerLoadHelp = null;

        ViewHolderCuenta(View v, Context context, Activity activity, int showCaseCuenta, Funciones f) {

            super(v);

            this.f = f;
            this.showCaseCuenta = showCaseCuenta;
            this.context = context;
            this.activity = activity;

            this.cardViewCuenta = v.findViewById(R.id.cardViewCuenta);
            this.imgCuentaLogo = v.findViewById(R.id.imgCuentaLogo);
            this.txtCuentaEmpresa = v.findViewById(R.id.txtCuentaEmpresa);
            this.txtCuentaEmail = v.findViewById(R.id.txtCuentaEmail);
            this.txtCuentaMensaje = v.findViewById(R.id.txtCuentaMensaje);
            this.progressCuenta = v.findViewById(R.id.progressCuenta);
            this.btnCuentaSincronizar = v.findViewById(R.id.btnCuentaSincronizar);
            this.btnCuentaEditar = v.findViewById(R.id.btnCuentaEditar);
            this.btnCuentaDelete = v.findViewById(R.id.btnCuentaDelete);
        }

        void AsignarDatos(Cuentas c) {

            sincronizando = c.getSincronizando();

            // getDimension already returns pixels, so the size is set in pixel units; the default
            // sp unit would scale the value a second time.
            txtCuentaMensaje.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_small));

            // Accounts with a positive getIdCuenta show the company name, others fall back to the
            // subdomain.
            if (c.getIdCuenta() > 0) {
                this.txtCuentaEmpresa.setText(c.getEmpresa());
            } else {
                this.txtCuentaEmpresa.setText(c.getSubDominio());
            }

            this.txtCuentaEmail.setText(c.getEmail());
            imgCuentaLogo.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.border_corner, null));
            // Loading runs in a posted runnable, after the current bind returns. For subdomain
            // "acme" the file checked is PathIMG followed by "acme_logo.jpg"; if it is absent a
            // stock drawable is shown instead.
            imgCuentaLogo.post(() -> {
                File logo = new File(f.PathIMG + c.getSubDominio() + "_logo" + ".jpg");
                if (logo.exists()) {
                    imgCuentaLogo.setImageDrawable(f.DecodeFileToDrawable(logo));
                } else {
                    imgCuentaLogo.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.navigation_next_item_blue, null));
                }
            });

            // Click en Empresa si ya se descargaron las tablas lleva al Menu Principal de la Empresa
            // Si no se han descargado, entonces forza a la primera sincrinizacion
            cardViewCuenta.setTag(R.id.customId, c.getId());
            cardViewCuenta.setOnClickListener(cv -> {
                // An account with id 0 opens the setup form in delete mode and skips all
                // navigation checks below.
                if (c.getId() == 0) {
                    Setup.Formulario(activity, f, c.getId(), R.string.Eliminar);
                    return;
                }

                App.setID(c.getId());
                // Same reset as in add: if NoEsServiceRunning is true while Synch.Activo is set,
                // the account is marked as not syncing before the state is read.
                if (f.NoEsServiceRunning())
                    if (c.Synch.Activo)
                        c.setSincronizando(false, c.getId());

                sincronizando = c.getSincronizando();
                boolean iniciada = c.getIniciada();
                boolean necesitasincronizar = c.getNecesitaSincronizar();

                // Checks run in order. The main menu opens only when the account is not syncing,
                // getIniciada is true, getIdCuenta is positive and getNecesitaSincronizar is
                // false. The account list activity is finished after the new one is started.
                if (!sincronizando && iniciada && c.getIdCuenta() > 0 && !necesitasincronizar) {
                    try {
                        Intent myIntent = new Intent(context, MenuPrincipal.class);
                        Bundle b = new Bundle();
                        b.putInt("id", c.getId());
                        b.putInt("idcuenta", c.getIdCuenta());
                        b.putString("nombre", c.getNombreCompleto());
                        myIntent.putExtras(b);
                        activity.startActivity(myIntent);
                        activity.finish();
                    } catch (Exception ex) {
                        Funciones.CrashlyticsLogException(ex);
                        f.MensajeCorto(context, ex.getMessage());
                    }
                } else if (!sincronizando && !iniciada && c.getIdCuenta() > 0) {
                    // An account with a positive getIdCuenta that has not yet started a session
                    // only starts one here and stays on this screen.
                    c.IniciarSession();
                } else if ((!sincronizando && c.getIdCuenta() == 0) || necesitasincronizar) {
                    // Reached when the account has no getIdCuenta and is not syncing, or whenever
                    // getNecesitaSincronizar is set. The remaining case, an account already
                    // syncing, gets the in-progress message.
                    f.MensajeCorto((Activity) context, R.string.ErrorDebeSincronizar);
                } else {
                    f.MensajeCorto((Activity) context, R.string.SincronizarStatusenProgreso);
                }
            });


            // The sync checks run in a fixed order: open orders block first, then connectivity,
            // then connection speed, then whether a sync can start. Only the first failing check
            // shows its message.
            btnCuentaSincronizar.setOnClickListener(e -> {
                App.setID(c.getId());

                //Si hay Pedidos Sin Cerrar lo muestra y no permite la sincronización
                PedidosEnviados pe = new PedidosEnviados(context, f, c);
                // Any positive count of unclosed orders shows the close-or-delete dialog instead
                // of syncing. For example, 2 open orders means no sync starts until the user acts
                // in the dialog.
                int catped = pe.getHayPedidosSinCerrar();
                if (catped > 0) {
                    AlertPedidosSinCerrar(pe, catped, c);
                } else if (!Connectivity.isConnected(context)) {
                    // Valida Conexion
                    f.MensajeCorto(context, R.string.ErrorSinConexion);
                } else if (!Connectivity.isConnectedFast(context)) {
                    // Validar Velocidad
                    f.MensajeCorto(context, R.string.ErrorConexionInestable);
                } else if (!c.Synch.Activo && f.NoEsServiceRunning() && f.isNetworkAvailable(context)) {
                    try {

                        // The card is switched to its syncing look before IniciarSynch is called,
                        // so the user sees the change at once even while the sync is still
                        // starting.
                        btnCuentaDelete.setVisibility(View.GONE);
                        btnCuentaEditar.setVisibility(View.GONE);

                        btnCuentaSincronizar.setVisibility(View.GONE);

                        progressCuenta.setIndeterminate(true);
                        progressCuenta.setVisibility(View.VISIBLE);

                        txtCuentaMensaje.setVisibility(View.VISIBLE);
                        // Marks the account as syncing first, so a rebind during start-up draws
                        // the syncing layout.
                        c.setSincronizando(true, c.getId());
                        txtCuentaMensaje.setText(HtmlCompat.fromHtml("<font color=\"gray\"><small>" + context.getString(R.string.Esperando) + "</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY));

                        f.IniciarSynch(activity, c, false, c.Synch.Reintentar);

                    } catch (Exception ex) {
                        // If starting fails, the account is marked as not syncing again and the
                        // exception text is shown in red. The buttons hidden above stay hidden
                        // until the next bind.
                        Funciones.CrashlyticsLogException(ex);
                        c.setSincronizando(false, c.getId());
                        progressCuenta.setVisibility(View.GONE);
                        txtCuentaMensaje.setText(HtmlCompat.fromHtml("<font color=\"red\">" + ex.getMessage() + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                    }
                } else if (!f.isNetworkAvailable(context)) {
                    f.MensajeCorto(context, R.string.ErrorSinConexion);
                } else {
                    f.MensajeCorto(context, R.string.SincronizarStatusenProgreso);
                }

            });

            btnCuentaEditar.setOnClickListener(e -> {
                // Uses the holder's bind-time copy of the syncing state, so a sync started after
                // the last bind is not seen here.
                if (!sincronizando) {
                    Setup.Formulario(activity, f, c.getId(), R.string.Modificar);
                } else {
                    f.MensajeCorto(context, R.string.SincronizarStatusenProgreso);
                }
            });

            btnCuentaDelete.setOnClickListener(e -> {
                if (!sincronizando) {
                    Setup.Formulario(activity, f, c.getId(), R.string.Eliminar);
                } else {
                    f.MensajeCorto(context, R.string.SincronizarStatusenProgreso);
                }
            });

            // Rows in the syncing layout hide edit and delete. In that layout the sync button is
            // reused either as a stop control or hidden.
            if (sincronizando) {

                btnCuentaDelete.setVisibility(View.GONE);
                btnCuentaEditar.setVisibility(View.GONE);

                // The check accepts both the accented and unaccented spelling, so the stop button
                // appears for either form of the status text.
                if ((c.Synch.Text.toLowerCase(Locale.ROOT).contains("imag") || c.Synch.Text.toLowerCase(Locale.ROOT).contains("imág"))) {
                    btnCuentaSincronizar.setVisibility(View.VISIBLE);
                    btnCuentaSincronizar.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_stop_dark, null));
                    // Replaces the sync listener attached above, so during this stage the button
                    // only stops SynchServices.
                    btnCuentaSincronizar.setOnClickListener(view -> {
                        // Stop service
                        Intent intentStop = new Intent(context, SynchServices.class);
                        Bundle b = new Bundle();
                        b.putString("STOP", "net.dortalia.andoid.STOP_SYNCH");
                        intentStop.putExtras(b);
                        context.stopService(intentStop);
                    });
                } else {
                    btnCuentaSincronizar.setVisibility(View.GONE);
                }

                // Synch.Activo separates a running sync, whose progress and messages are shown,
                // from an account that is only flagged as syncing, which shows the waiting text.
                if (c.Synch.Activo) {
                    cardViewCuenta.setFocusable(false);
                    cardViewCuenta.setSelected(false);
                    txtCuentaMensaje.setVisibility(View.VISIBLE);
                    txtCuentaMensaje.setGravity(Gravity.START);

                    // The bar is hidden while the status text is the waiting message. A Progress
                    // of 0 makes it indeterminate, and any positive value sets a determinate
                    // position.
                    progressCuenta.setVisibility(c.Synch.Text.equalsIgnoreCase(context.getString(R.string.Esperando)) ? View.GONE : View.VISIBLE);
                    progressCuenta.setIndeterminate(c.Synch.Progress == 0);

                    if (!c.Synch.Error) {

                        // Establece el progreso recibido.
                        if (c.Synch.Progress > 0) {
                            progressCuenta.setProgress(c.Synch.Progress);
                        }

                        txtCuentaMensaje.setText(HtmlCompat.fromHtml("<font color=\"gray\"><small>" + c.Synch.Text + "</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                    } else {

                        progressCuenta.setVisibility(View.GONE);
                        txtCuentaMensaje.setText(HtmlCompat.fromHtml("<font color=\"red\">" + c.Synch.Text + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY));

                        // Error texts are matched case-insensitively. For example, "Error: Pedido
                        // #12 supera la cantidad" contains all three markers and goes to
                        // ErrorPedidoProductoModificado, while a text containing "agotado" or
                        // "descontinuado" goes to ErrorPedidoProductosAgotados.
                        if (c.Synch.Text.equalsIgnoreCase(context.getString(R.string.ErrorHayPedidosSinCerrar))) {
                            PedidosEnviados pe = new PedidosEnviados(context, f, c);
                            int catped = pe.getHayPedidosSinCerrar();
                            AlertPedidosSinCerrar(pe, catped, c);
                        } else if (c.Synch.Text.toLowerCase(Locale.ROOT).contains("error: pedido #") && c.Synch.Text.toLowerCase(Locale.ROOT).contains("supera") && c.Synch.Text.toLowerCase(Locale.ROOT).contains("cantidad")) {
                            // Mensaje Supera Cantidad Disponible del Producto
                            Cuentas.ErrorPedidoProductoModificado(context, f, c, c.Synch.Text, txtCuentaMensaje);
                        } else if (c.Synch.Text.toLowerCase(Locale.ROOT).contains("error: pedido #") && (c.Synch.Text.toLowerCase(Locale.ROOT).contains("agotado") || c.Synch.Text.toLowerCase(Locale.ROOT).contains("descontinuado"))) {
                            // Productos Agotados
                            Cuentas.ErrorPedidoProductosAgotados(context, f, c, c.Synch.Text, txtCuentaMensaje);
                        }
                    }

                } else {

                    // Not actively syncing but flagged: the card is made focusable and selected,
                    // the bar is hidden, and the waiting text is shown.
                    cardViewCuenta.setFocusable(true);
                    cardViewCuenta.setSelected(true);
                    progressCuenta.setVisibility(View.GONE);
                    txtCuentaMensaje.setVisibility(View.VISIBLE);
                    txtCuentaMensaje.setGravity(Gravity.START);
                    txtCuentaMensaje.setText(HtmlCompat.fromHtml("<font color=\"gray\"><small>" + context.getString(R.string.Esperando) + "</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                }

                // The first-sync tour appears only for the first row, and only while a sync is
                // active with progress above 0 and no error. It is skipped when another tour is
                // showing or the stored flag is already "1".
                if (getAbsoluteAdapterPosition() == 0 && !ShowCaseHelpView.Mostrando && c.Synch.Activo && c.Synch.Progress > 0 && !c.Synch.Error && !Configuracion.get(context, Config.showViewCase_PrimeraSincronizacion).equalsIgnoreCase("1")) {
                    // Set before the thread starts so that binds happening meanwhile do not start
                    // a second tour.
                    ShowCaseHelpView.Mostrando = true;
                    handlerLoadHelp = new HandlerLoadHelp(activity, f, new ViewTarget(cardViewCuenta), null);
                    // The handler was created on the binding thread, so the message is handled on
                    // that thread's looper, which is what lets the tour touch views.
                    Thread thread = new Thread(() -> {
                        Looper.prepare();
                        Bundle b = new Bundle();
                        b.putBoolean("primeraSincronizacion", true);
                        Message msg = handlerLoadHelp.obtainMessage();
                        msg.setData(b);
                        handlerLoadHelp.sendMessage(msg);
                        Looper myLooper = Looper.myLooper();
                        if (myLooper != null) myLooper.quit();
                    });
                    thread.start();

                }

            } else {
                // Every view is reset explicitly here because a recycled holder may still carry
                // the hidden buttons and stop icon of a syncing row.
                btnCuentaSincronizar.setVisibility(View.VISIBLE);
                // Replaces the listener attached earlier in this method with one that runs the
                // same checks, and the icon is switched back from stop to sync.
                btnCuentaSincronizar.setOnClickListener(e -> {
                    App.setID(c.getId());

                    //Si hay Pedidos Sin Cerrar lo muestra y no permite la sincronización
                    PedidosEnviados pe = new PedidosEnviados(context, f, c);
                    int catped = pe.getHayPedidosSinCerrar();
                    if (catped > 0) {
                        AlertPedidosSinCerrar(pe, catped, c);
                    } else if (!Connectivity.isConnected(context)) {
                        // Valida Conexion
                        f.MensajeCorto(context, R.string.ErrorSinConexion);
                    } else if (!Connectivity.isConnectedFast(context)) {
                        // Validar Velocidad
                        f.MensajeCorto(context, R.string.ErrorConexionInestable);
                    } else if (!c.Synch.Activo && f.NoEsServiceRunning() && f.isNetworkAvailable(context)) {
                        try {

                            btnCuentaDelete.setVisibility(View.GONE);
                            btnCuentaEditar.setVisibility(View.GONE);

                            btnCuentaSincronizar.setVisibility(View.GONE);

                            progressCuenta.setIndeterminate(true);
                            progressCuenta.setVisibility(View.VISIBLE);

                            txtCuentaMensaje.setVisibility(View.VISIBLE);
                            c.setSincronizando(true, c.getId());
                            txtCuentaMensaje.setText(HtmlCompat.fromHtml("<font color=\"gray\"><small>" + context.getString(R.string.Esperando) + "</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY));

                            f.IniciarSynch(activity, c, false, c.Synch.Reintentar);

                        } catch (Exception ex) {
                            Funciones.CrashlyticsLogException(ex);
                            c.setSincronizando(false, c.getId());
                            progressCuenta.setVisibility(View.GONE);
                            txtCuentaMensaje.setText(HtmlCompat.fromHtml("<font color=\"red\">" + ex.getMessage() + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                        }
                    } else if (!f.isNetworkAvailable(context)) {
                        f.MensajeCorto(context, R.string.ErrorSinConexion);
                    } else {
                        f.MensajeCorto(context, R.string.SincronizarStatusenProgreso);
                    }
                });
                btnCuentaSincronizar.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_sync_64, null));

                btnCuentaDelete.setVisibility(View.VISIBLE);
                btnCuentaEditar.setVisibility(View.VISIBLE);

                progressCuenta.setVisibility(View.GONE);

                // Only one status message is shown, in priority order: sync error, then open
                // orders, then getNecesitaSincronizar or unsent data while connected. If none
                // applies, the message view is hidden.
                if (c.Synch.Error) {

                    txtCuentaMensaje.setVisibility(View.VISIBLE);
                    txtCuentaMensaje.setGravity(Gravity.START);
                    txtCuentaMensaje.setText(HtmlCompat.fromHtml("<font color=\"red\">" + c.Synch.Text + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY));

                    if (c.Synch.Text.equalsIgnoreCase(context.getString(R.string.ErrorHayPedidosSinCerrar))) {
                        // Avisa que no se puede sincronizar porque hay pedidos sin cerrar.
                        // Muestra Botones para Cerrar o Eliminar los Pedidos Sin Cerrar.
                        PedidosEnviados pe = new PedidosEnviados(context, f, c);
                        int catped = pe.getHayPedidosSinCerrar();
                        AlertPedidosSinCerrar(pe, catped, c);
                    } else if (c.Synch.Text.toLowerCase(Locale.ROOT).contains("error: pedido #") && c.Synch.Text.toLowerCase(Locale.ROOT).contains("supera") && c.Synch.Text.toLowerCase(Locale.ROOT).contains("cantidad")) {
                        // Mensaje Supera Cantidad Disponible del Producto
                        Cuentas.ErrorPedidoProductoModificado(context, f, c, c.Synch.Text, txtCuentaMensaje);
                    } else if (c.Synch.Text.toLowerCase(Locale.ROOT).contains("error: pedido #") && (c.Synch.Text.toLowerCase(Locale.ROOT).contains("agotado") || c.Synch.Text.toLowerCase(Locale.ROOT).contains("descontinuado"))) {
                        // Productos Agotados
                        Cuentas.ErrorPedidoProductosAgotados(context, f, c, c.Synch.Text, txtCuentaMensaje);
                    }

                } else if (c.getHayPedidosAbiertos(true)) {

                    txtCuentaMensaje.setVisibility(View.VISIBLE);
                    txtCuentaMensaje.setText(context.getString(R.string.HayPedidosSinCerrar));
                    txtCuentaMensaje.setTextAppearance(context, R.style.Texto_Danger);
                    txtCuentaMensaje.setGravity(Gravity.CENTER);

                } else if (c.getNecesitaSincronizar() || (c.getHayDatosSinEnviar() && Connectivity.isConnected(context))) {

                    txtCuentaMensaje.setVisibility(View.VISIBLE);
                    txtCuentaMensaje.setText(context.getString(R.string.SincronizarCuenta));
                    txtCuentaMensaje.setTextAppearance(context, R.style.Texto_Warn);
                    txtCuentaMensaje.setGravity(Gravity.CENTER);

                } else {

                    txtCuentaMensaje.setVisibility(View.GONE);
                    txtCuentaMensaje.setGravity(Gravity.START);

                }

                // The account-entry tour has two targets: the logo and the activity's sync button.
                // It is skipped when any sync error is present or the stored flag is "1".
                if (getBindingAdapterPosition() == 0 && !ShowCaseHelpView.Mostrando && !c.Synch.Error && !Configuracion.get(context, Config.showViewCase_EntrarCuenta).equalsIgnoreCase("1")) {
                    ShowCaseHelpView.Mostrando = true;
                    handlerLoadHelp = new HandlerLoadHelp(activity, f, new ViewTarget(imgCuentaLogo), new ViewTarget(R.id.btnSincronizacion, activity));
                    Thread thread = new Thread(() -> {
                        Looper.prepare();
                        Bundle b = new Bundle();
                        // Incremented on the worker thread before sending, so the first request
                        // from this holder carries 1 and is shown; any later request carries 2 or
                        // more and is ignored by the handler.
                        ++showCaseCuenta;
                        b.putBoolean("primeraSincronizacion", false);
                        b.putInt("showCaseCuenta", showCaseCuenta);
                        Message msg = handlerLoadHelp.obtainMessage();
                        msg.setData(b);
                        handlerLoadHelp.sendMessage(msg);
                        Looper myLooper = Looper.myLooper();
                        if (myLooper != null) myLooper.quit();
                    });
                    thread.start();

                }
            }
        }

        /**
         * Shows a three-button dialog. The open-order count replaces "{numero}" in the message, so
         * a count of 3 reads as 3 in the text.
         */
        void AlertPedidosSinCerrar(PedidosEnviados pe, int catped, Cuentas c) {
            f.AlertDialogGo(context.getString(R.string.ErrorHayPedidosSinCerrar), context.getString(R.string.ErrorHayPedidosSinCerrarMensajeSynch).replace("{numero}", String.valueOf(catped)), R.string.FinalizarCompra, R.string.Eliminar, R.string.Cancelar, (dialog, id) -> {
                // After closing or deleting the orders the row asks the user to sync again,
                // because the count and status texts are not refreshed here.
                pe.setCerrarPedidos(c);
                txtCuentaMensaje.setText(context.getString(R.string.SincronizarCuenta));
                txtCuentaMensaje.setTextAppearance(context, R.style.Texto_Warn);
                dialog.cancel();
                dialog.dismiss();
            }, (dialog, id) -> {
                pe.setEliminarPedidosSinCerrar(c);
                txtCuentaMensaje.setText(context.getString(R.string.SincronizarCuenta));
                txtCuentaMensaje.setTextAppearance(context, R.style.Texto_Warn);
                dialog.cancel();
                dialog.dismiss();
            }, (dialog, id) -> {
                // Cancel only closes the dialog and leaves the open orders and the row message
                // unchanged.
                dialog.cancel();
                dialog.dismiss();
            });
        }

    }

    /**
     * Receives tour requests and shows them. target2 is null for the first-sync tour, which uses
     * only target1.
     */
    private static class HandlerLoadHelp extends Handler {
        final Funciones f;
        final Activity activity;
        final Target target1, target2;

        public HandlerLoadHelp(Activity activity, Funciones f, Target t1, Target t2) {
            this.f = f;
            this.activity = activity;
            this.target1 = t1;
            this.target2 = t2;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Missing keys read as false and 0, so the first-sync message, which never puts
            // showCaseCuenta, still takes the first branch through its boolean.
            if (msg.getData() != null) {
                Bundle b = msg.getData();
                boolean primeraSincronizacion = b.getBoolean("primeraSincronizacion");
                int showCaseCuenta = b.getInt("showCaseCuenta");
                if (primeraSincronizacion) {
                    ShowCaseHelpView.CuentaPrimeraSincronizacion(activity, target1);
                } else if (showCaseCuenta == 1) {
                    ShowCaseHelpView.CuentaEntrar(activity, target1, target2);
                }
            }
        }
    }
}
