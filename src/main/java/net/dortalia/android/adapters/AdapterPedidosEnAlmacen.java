/*
 * Shows a list of orders as cards in a RecyclerView and lets the user void an order in status 1 or
 * mark an order in status 5 as delivered. The adapter owns the list, and Add, removeAll and Remove
 * tell the RecyclerView about each change. ViewHolder.Asignar binds each record in one of three
 * ways: a search-hint row, a full order card when idsession is set, or a row that shows only the
 * name. Once the user confirms an action, a worker thread calls the account's ajax endpoint and
 * posts the reply to a HandlerDialog. That handler closes the progress dialog, removes the row
 * when the server reports no error, and shows the server's message.
 */
package net.dortalia.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import net.dortalia.android.ClientesPerfil;
import net.dortalia.android.R;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.json.JsonPedidos;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter holds the records, the account that supplies base URLs and the user id, the helper
 * object used for dialogs, dates and flags, and the handler for the most recent confirmed action.
 */
public class AdapterPedidosEnAlmacen extends RecyclerView.Adapter<AdapterPedidosEnAlmacen.ViewHolder> {

    private final Context context;
    private final List<JsonPedidos.Datos> datalist;
    private final Cuentas cuenta;
    private final Funciones f;
    /**
     * Asignar creates a new handler here for each confirmed action. The worker thread reads this
     * field when it posts, so it uses whichever handler was stored most recently.
     */
    private HandlerDialog handler;

    /**
     * The list starts empty and is filled through Add. The context is also used to start
     * activities and build dialogs.
     */
    public AdapterPedidosEnAlmacen(Context context, Funciones funciones, Cuentas cuentas) {
        this.context = context;
        this.f = funciones;
        this.cuenta = cuentas;
        datalist = new ArrayList<>();
    }

    /**
     * Notification comes before the clear so the range uses the old size. For example, four rows
     * give notifyItemRangeRemoved(0, 4); clearing first would report a range of zero.
     */
    public void removeAll() {
        notifyItemRangeRemoved(0, datalist.size());
        datalist.clear();
    }

    /**
     * The new record is appended, so its position is the new last index. The third record added is
     * reported at position 2.
     */
    public void Add(JsonPedidos.Datos datos) {
        datalist.add(datos);
        notifyItemInserted(datalist.size() - 1);
    }

    /**
     * This is called only from HandlerDialog after the server reports success. The index must be
     * inside the list, or ArrayList.remove throws IndexOutOfBoundsException.
     */
    private void Remove(int position) {
        datalist.remove(position);
        notifyItemRemoved(position);
    }

    @NonNull
    @Override
    public AdapterPedidosEnAlmacen.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pedidos_en_almacen_items, parent, false);
        return new AdapterPedidosEnAlmacen.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The adapter is passed so the holder can give it to HandlerDialog. The position passed
        // here is not the one used for removal; that index is read again when the user confirms.
        holder.Asignar(AdapterPedidosEnAlmacen.this, datalist.get(position), position);
    }

    @Override
    public int getItemCount() {
        return datalist.size();
    }

    /**
     * Each holder keeps the views of one card and one ProgressDialog. The dialog is created once
     * and reused every time the holder is bound again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        final CardView cardView;
        final TextView txtEnAlmacenVendedor;
        final TextView txtEnAlmacenNumero;
        final TextView txtEnAlmacenNombreCliente;
        final TextView txtEnAlmacenEstatus;
        final TextView txtEnAlmacenEstatusSiguiente;
        final TextView txtEnAlmacenObservaciones;
        final TextView txtEnAlmacenFecha;
        final TextView txtEnAlmacenMonto;
        final ImageButton btnShare;
        final TextView btnAccionPedido;
        final ProgressDialog progressDialog;

        ViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardView);
            txtEnAlmacenVendedor = itemView.findViewById(R.id.txtEnAlmacenVendedor);
            txtEnAlmacenNumero = itemView.findViewById(R.id.txtEnAlmacenNumero);
            txtEnAlmacenNombreCliente = itemView.findViewById(R.id.txtEnAlmacenNombreCliente);
            txtEnAlmacenEstatus = itemView.findViewById(R.id.txtEnAlmacenEstatus);
            txtEnAlmacenFecha = itemView.findViewById(R.id.txtEnAlmacenFecha);
            txtEnAlmacenMonto = itemView.findViewById(R.id.txtEnAlmacenMonto);
            txtEnAlmacenEstatusSiguiente = itemView.findViewById(R.id.txtEnAlmacenEstatusSiguiente);
            txtEnAlmacenObservaciones = itemView.findViewById(R.id.txtEnAlmacenObservaciones);
            btnShare = itemView.findViewById(R.id.btnShare);
            btnAccionPedido = itemView.findViewById(R.id.btnAccionPedido);
            progressDialog = new ProgressDialog(context);
        }

        /**
         * Every optional view is hidden and every click listener cleared before branching. A
         * recycled holder would otherwise keep buttons, listeners or visibility from the row it
         * showed before.
         */
        void Asignar(AdapterPedidosEnAlmacen adapter, JsonPedidos.Datos datos, int position) {
            btnShare.setVisibility(View.GONE);
            txtEnAlmacenVendedor.setVisibility(View.GONE);
            txtEnAlmacenNumero.setVisibility(View.GONE);
            txtEnAlmacenMonto.setVisibility(View.GONE);
            txtEnAlmacenFecha.setVisibility(View.GONE);
            txtEnAlmacenEstatus.setVisibility(View.GONE);
            txtEnAlmacenEstatusSiguiente.setVisibility(View.GONE);
            txtEnAlmacenObservaciones.setVisibility(View.GONE);
            btnAccionPedido.setVisibility(View.GONE);
            btnAccionPedido.setOnClickListener(null);
            cardView.setOnClickListener(null);

            // Search-hint row: the record is flagged as searching, has no idpedido and has a
            // non-empty search word. The word replaces {Buscar} in the BuscarAyuda string, which
            // is then rendered as legacy-mode HTML.
            if (datos.buscando && datos.idpedido == 0 && !f.EsVacio(datos.palabrabuscada)) {
                txtEnAlmacenNombreCliente.setTextAppearance(context, R.style.FontNormal);
                txtEnAlmacenNombreCliente.setOnClickListener(null);
                txtEnAlmacenNombreCliente.setTextColor(ResourcesCompat.getColor(context.getResources(), f.ModoOscuroActivado() ? R.color.colorBlanco : R.color.colorNegroDortaLia, null));
                txtEnAlmacenNombreCliente.setText(HtmlCompat.fromHtml(context.getString(R.string.BuscarAyuda).replace("{Buscar}", datos.palabrabuscada), HtmlCompat.FROM_HTML_MODE_LEGACY));
                return;
            } else if (!f.EsVacio(datos.idsession)) {
                // Tapping the card opens the shared order page through ACTION_VIEW, using the
                // account's base URL and the order's idsession.
                cardView.setOnClickListener(view -> {
                    String url = cuenta.getUrl() + "/home.aspx?share=true&ids=" + datos.idsession;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                });

                // Only status 1 (void, red) and status 5 (delivered, blue) get an action button.
                // Any other status leaves it hidden from the reset above.
                if (datos.idestatus == 1 || datos.idestatus == 5) {
                    if (datos.idestatus == 1) {
                        btnAccionPedido.setText(R.string.AnularPedido);
                        btnAccionPedido.setTextColor(Color.RED);
                    } else {
                        btnAccionPedido.setText(R.string.Entregado);
                        btnAccionPedido.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorAzul, null));
                    }

                    btnAccionPedido.setVisibility(View.VISIBLE);

                    // The click builds a dialog that cannot be cancelled. It carries an
                    // explanatory label and, for delivery only, a date field.
                    btnAccionPedido.setOnClickListener(view -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        builder.setTitle(context.getString(datos.idestatus == 1 ? R.string.AnularPedido : R.string.EntregarPedido));

                        LinearLayout linearLayout = new LinearLayout(context);
                        linearLayout.setBackgroundColor(Color.WHITE);
                        linearLayout.setLayoutParams(f.params_margin(10));
                        linearLayout.setOrientation(LinearLayout.VERTICAL);

                        TextView textView = f.ControlLabel(context.getString(datos.idestatus == 1 ? R.string.AnularPedidoMensaje : R.string.EntregarPedidoMensaje));
                        textView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorGrisOscuro, null));
                        linearLayout.addView(textView, f.params_margin(10));

                        // The field's UTC tag starts as the current UTC date. The positive button
                        // parses this tag, not the displayed text.
                        TextView txtFechaRequerida = new TextView(context);
                        txtFechaRequerida.setText(f.FechaHoy());
                        txtFechaRequerida.setTag(R.string.UTC, f.getFechaUTC());
                        txtFechaRequerida.setTag(R.string.LOCAL, f.FechaHoraDB());
                        txtFechaRequerida.setTextColor(Color.BLUE);
                        txtFechaRequerida.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.background_edit_text, null));
                        txtFechaRequerida.setPadding(20, 30, 20, 30);
                        txtFechaRequerida.setOnClickListener(view1 -> {
                            // Only NumberFormatException from the picker or keyboard calls is
                            // caught and logged here.
                            try {
                                f.DatePickerDialog(context, txtFechaRequerida);
                                f.OcultarTeclado(txtFechaRequerida);
                            } catch (NumberFormatException e) {
                                Funciones.CrashlyticsLogException(e);
                                e.printStackTrace();
                            }
                        });

                        if (datos.idestatus == 5) {
                            linearLayout.addView(txtFechaRequerida, f.params_margin(10));
                        }

                        builder.setIcon(R.drawable.icon);
                        builder.setView(linearLayout);
                        builder.setPositiveButton(datos.idestatus == 1 ? R.string.Anular :
                                R.string.Entregado, (dialogInterface, i) -> {
                            // Voiding gets the current UTC time, but the void request never sends
                            // it. Delivery starts from estatusfecha, the date the order reached
                            // its current status, which acts as the lower bound below.
                            String fechautc = datos.idestatus == 1 ? f.getFechaUTC() : datos.estatusfecha;
                            if (datos.idestatus == 5) {
                                try {
                                    // Both dates are parsed to the day. A chosen day before the
                                    // status day is rejected. A chosen day equal to the status day
                                    // passes because compareTo returns 0.
                                    Date fEstatus = f.getConvertirFecha(fechautc, "yyyy-MM-dd");
                                    Date fFecha = f.getConvertirFecha(txtFechaRequerida.getTag(R.string.UTC).toString(), "yyyy-MM-dd");
                                    // fHoy keeps the current time of day. A chosen day parsed to
                                    // the day's start is therefore not later than fHoy, so picking
                                    // today passes.
                                    Date fHoy = new Date();

                                    // Either return leaves the click listener before the
                                    // confirmation dialog is built, so no request is sent.
                                    if (fFecha.compareTo(fEstatus) < 0) {
                                        f.AlertDialog(R.string.ErrorFechaEntregaNoValida);
                                        return;
                                    } else if (fFecha.compareTo(fHoy) > 0) {
                                        f.AlertDialog(R.string.ErrorFechaEntregaPosterior);
                                        return;
                                    }
                                    // On success the chosen day replaces the status date and is
                                    // reformatted with a time part before being sent as fecha.
                                    fechautc = f.getFecha(fFecha, "yyyy-MM-dd HH:mm:ss");
                                } catch (ParseException e) {
                                    Funciones.CrashlyticsLogException(e);
                                }
                            }

                            // The lambdas below can only capture an effectively final variable, so
                            // the possibly reassigned date is copied here.
                            final String fechautc1 = fechautc;
                            // This is a second confirmation. Confirmar starts the request,
                            // Cancelar closes the dialog, and no listener is given for the middle
                            // button.
                            f.AlertDialogGo(context.getString(datos.idestatus == 1 ? R.string.AnularPedido : R.string.EntregarPedido), context.getString(datos.idestatus == 1 ? R.string.AnularConfirmacion : R.string.EntregarConfirmacion), R.string.Confirmar, 0, R.string.Cancelar, (dialogInterface2, i2) -> {
                                progressDialog.setMessage(datos.idestatus == 1 ? "Anulando el pedido seleccionado. Espere, por favor..." : "Marcando el pedido como entregado. Espere, por favor...");
                                progressDialog.setTitle(datos.idestatus == 1 ? "Anulando" : "Entregando");
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressDialog.show();
                                progressDialog.setCancelable(false);

                                // The handler is created in a UI click callback, so a no-argument
                                // Handler binds to the main looper and handleMessage runs on the
                                // UI thread. The position is the row's index at the moment of
                                // confirmation.
                                handler = new HandlerDialog(f, progressDialog, adapter, getBindingAdapterPosition());

                                Thread thread = new Thread(() -> {
                                    // The Looper prepared here on the worker thread is quit in the
                                    // finally block.
                                    Looper.prepare();
                                    BufferedReader bufferedReader = null;
                                    try {
                                        // The endpoint type depends on the status, and fecha is
                                        // added only for delivery. ids and fecha go through
                                        // URLEncoder; the user id and the API key are appended
                                        // unencoded.
                                        String url = cuenta.getUrl() + "/ajax.aspx?type=" + (datos.idestatus == 1 ? "anular_json" : "entregar_json")
                                                + "&ids=" + f.URLEncoder(datos.idsession, true)
                                                + (datos.idestatus == 5 ? "&fecha=" + f.URLEncoder(fechautc1, true) : "")
                                                + "&idusuario=" + cuenta.getIdCuenta()
                                                + "&dortalia_api_key=" + context.getString(R.string.dortalia_api_key);

                                        HttpsURLConnection connection = f.getUrlConnection(new URL(url));
                                        // The whole body is read line by line and joined with the
                                        // line breaks dropped, so the reply must parse as JSON
                                        // without them.
                                        bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                        StringBuffer buffer = new StringBuffer();
                                        String line;
                                        while ((line = bufferedReader.readLine()) != null) {
                                            buffer.append(line);
                                        }
                                        String json = buffer.toString();

                                        // A success message carries only a "json" string. The
                                        // error path below carries "error" and "errormsg", and
                                        // HandlerDialog tells the two apart by these keys.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("json", json);
                                        Message message = handler.obtainMessage();
                                        message.setData(bundle);
                                        handler.sendMessage(message);
                                    } catch (Exception e) {
                                        Funciones.CrashlyticsLogException(e);
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("error", true);
                                        bundle.putString("errormsg", Log.getStackTraceString(e));
                                        Message message = handler.obtainMessage();
                                        message.setData(bundle);
                                        handler.sendMessage(message);
                                    } finally {
                                        // The reader is null if the failure happened before the
                                        // connection's stream was opened.
                                        if (bufferedReader != null) {
                                            try {
                                                bufferedReader.close();
                                            } catch (IOException e) {
                                                Funciones.CrashlyticsLogException(e);
                                                e.printStackTrace();
                                            }
                                        }
                                        Looper looper = Looper.myLooper();
                                        if (looper != null) {
                                            looper.quit();
                                        }
                                    }
                                });

                                thread.start();
                            }, null, (dialogInterface2, i2) -> {
                                dialogInterface2.cancel();
                                dialogInterface2.dismiss();
                            });

                            dialogInterface.dismiss();
                            dialogInterface.cancel();
                        });
                        builder.setNegativeButton(R.string.Cancelar, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            dialogInterface.cancel();
                        });
                        builder.create().show();
                    });

                    // A delivery button is only usable when MarcarEntrega is set. Otherwise the
                    // button and the listener just attached are both removed again.
                    if (datos.idestatus == 5 && !f.MarcarEntrega) {
                        btnAccionPedido.setVisibility(View.GONE);
                        btnAccionPedido.setOnClickListener(null);
                    }
                }

                // The share text lists company, seller, order number, total and date, followed by
                // the shared-order link, and is passed to shareContent with the EnviarA title.
                if (f.CompartirPedidos) {
                    btnShare.setVisibility(View.VISIBLE);
                    btnShare.setOnClickListener(view -> {
                        String mensaje = "Empresa: " + datos.nombre + "\nVendedor: " + datos.usuario + "\nPedido #: " + datos.idsession + "\nTotal: " + datos.totalconiva + "\nFecha: " + datos.fecha +
                                "\n\nMás información toca el enlace" +
                                "\n" + cuenta.getUrl() + "/home.aspx?share=true&ids=" + datos.idsession;
                        String enviar_a = context.getString(R.string.EnviarA);
                        f.shareContent(mensaje, enviar_a);
                    });
                }

                // The name is styled as a link, and tapping it offers three choices: view the
                // order in a browser, open the client profile, or cancel.
                txtEnAlmacenNombreCliente.setText(datos.nombre);
                txtEnAlmacenNombreCliente.setTextAppearance(context, R.style.Link_Default);

                txtEnAlmacenNombreCliente.setOnClickListener(view -> f.AlertDialogGo(context.getString(R.string.xSincronizar),
                        context.getString(R.string.VerPedidooPerfil),
                        R.string.VerPedido,
                        R.string.Clientes_Perfil,
                        R.string.Cancelar,
                        (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            dialogInterface.cancel();
                            String url = cuenta.getUrl() + "/home.aspx?share=true&ids=" + datos.idsession;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(intent);
                        },
                        (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            dialogInterface.cancel();

                            // The client profile opens for this company with no session, page 0
                            // and tomarpedido set. It is started, and the current screen finished,
                            // only when the context is an Activity; otherwise the tap does nothing
                            // beyond closing the dialog.
                            Bundle bundle = new Bundle();
                            bundle.putLong("idempresa", datos.idempresa);
                            bundle.putString("idsession", "");
                            bundle.putInt("paginaactual", 0);
                            bundle.putBoolean("tomarpedido", true);
                            bundle.putInt("i", 0);

                            Intent intent = new Intent(context, ClientesPerfil.class);
                            intent.putExtras(bundle);

                            if (context instanceof Activity) {
                                Activity activity = (Activity) context;
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        },
                        (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            dialogInterface.cancel();
                        }));

                txtEnAlmacenVendedor.setText(datos.usuario);
                txtEnAlmacenNumero.setText(datos.idsession);
                txtEnAlmacenMonto.setText(datos.totalconiva);
                txtEnAlmacenFecha.setText(context.getString(R.string.Pedido).concat(": ").concat(datos.fecha));
                // The status line joins the status text with estatusfecha, converted to local time
                // and printed in the short date format.
                txtEnAlmacenEstatus.setText(datos.estatus.concat(": ").concat(f.getFecha(f.getFechaLocal(datos.estatusfecha), f.FormatoFechaCorta)));
                // The colours go through FixColorHex and then Color.parseColor, which throws
                // IllegalArgumentException for a string it cannot parse.
                txtEnAlmacenEstatus.setTextColor(Color.parseColor(f.FixColorHex(datos.textoColor)));
                txtEnAlmacenEstatus.setBackgroundColor(Color.parseColor(f.FixColorHex(datos.backgroundColor)));
                txtEnAlmacenEstatusSiguiente.setText(datos.estatussiguiente);

                // An observation is shown only when it is non-empty and contains neither "nfm" nor
                // "lote" in any case, so "Lote 12" stays hidden. Locale.ROOT keeps the lowercasing
                // the same whatever the device language.
                if (!f.EsVacio(datos.estatusObservacion) && !datos.estatusObservacion.toLowerCase(Locale.ROOT).contains("nfm") && !datos.estatusObservacion.toLowerCase(Locale.ROOT).contains("lote")) {
                    txtEnAlmacenObservaciones.setText(datos.estatusObservacion);
                    txtEnAlmacenObservaciones.setVisibility(View.VISIBLE);
                } else {
                    txtEnAlmacenObservaciones.setText("");
                    txtEnAlmacenObservaciones.setVisibility(View.GONE);
                }

                // These fields were hidden at the start of Asignar and become visible only after
                // they have been filled on this branch.
                txtEnAlmacenVendedor.setVisibility(View.VISIBLE);
                txtEnAlmacenNumero.setVisibility(View.VISIBLE);
                txtEnAlmacenMonto.setVisibility(View.VISIBLE);
                txtEnAlmacenFecha.setVisibility(View.VISIBLE);
                txtEnAlmacenEstatus.setVisibility(View.VISIBLE);
                txtEnAlmacenEstatusSiguiente.setVisibility(View.VISIBLE);
            } else {
                // With no idsession the row shows only the name in normal style. It has no
                // listeners, and the buttons stay hidden from the reset.
                txtEnAlmacenNombreCliente.setTextAppearance(context, R.style.FontNormal);
                txtEnAlmacenNombreCliente.setOnClickListener(null);
                txtEnAlmacenNombreCliente.setTextColor(ResourcesCompat.getColor(context.getResources(), f.ModoOscuroActivado() ? R.color.colorBlanco : R.color.colorNegroDortaLia, null));
                txtEnAlmacenNombreCliente.setText(datos.nombre);
                return;
            }
        }
    }

    /**
     * A static nested class, so it keeps only the references passed to it and no implicit link to
     * the holder. It runs on the looper of the thread that created it.
     */
    private static class HandlerDialog extends Handler {

        final Funciones f;
        final ProgressDialog progressDialog;
        final AdapterPedidosEnAlmacen adapter;
        final int position;

        public HandlerDialog(Funciones f, ProgressDialog progressDialog, AdapterPedidosEnAlmacen adapter, int position) {
            this.f = f;
            this.progressDialog = progressDialog;
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void handleMessage(@NonNull Message message) {
            super.handleMessage(message);
            progressDialog.dismiss();

            if (message.getData() != null) {
                Bundle bundle = message.getData();
                String json = bundle.getString("json");
                String errormsg = bundle.getString("errormsg");

                if (bundle.getBoolean("error")) {
                    f.AlertDialog(errormsg);
                    return;
                } else if (json != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // A reply without a boolean "tieneError" or without a "message" string
                        // throws JSONException and ends in ErrorGeneral. If the row was already
                        // removed by then, it stays removed.
                        boolean tiene_error = jsonObject.getBoolean("tieneError");

                        // The row is removed only when the server reports no error, while the
                        // server's message is shown in both cases.
                        if (!tiene_error) {
                            // The index is the row's position when the action was confirmed;
                            // rows removed before it no longer shift it onto another row.
                            adapter.Remove(position);
                        }

                        f.AlertDialog(jsonObject.getString("message"));
                    } catch (JSONException e) {
                        Funciones.CrashlyticsLogException(e);
                        f.AlertDialog(R.string.ErrorGeneral);
                    }
                } else {
                    f.AlertDialog(R.string.ErrorCuenta);
                    return;
                }
            } else {
                f.AlertDialog(R.string.ErrorGeneral);
                return;
            }
        }
    }
}
