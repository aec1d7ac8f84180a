/*
 * Lists one company's uncollected documents, lets the user tick the ones to collect, and passes
 * the running total and the ticked entries to CobrarDocumentosSeleccionados. onCreate checks the
 * session and reads the company and currency from the intent extras. onPostCreate then builds the
 * whole list on a worker thread and posts the finished layout to HandlerFormularioPedidos. The
 * same handler receives the help-tour targets and adds the list to formPedidos on the main thread.
 * The selection state is kept as two tags on the list container: the running sum and a delimited
 * string of ticked entries; checkbox listeners update both and the Cobrar button reads them.
 */
package net.dortalia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.PedidosxCobrar;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

public class PedidosxCobrarForm extends AppCompatActivity {


    /**
     * Container inflated from the layout; it stays empty until the handler adds the list built off
     * the main thread.
     */
    LinearLayout formPedidos = null;
    Cuentas cuenta = null;
    Funciones f;
    /**
     * Stays 0 when the intent carries no extras, because getLong returns 0 for a missing key.
     */
    long idempresa = 0;
    String currency;
    Activity activity = null;
    Context context = null;

    /**
     * Tour targets taken from the first row (and the first NC row); they stay null when the list
     * is empty, which disables the help menu tour.
     */
    ViewTarget targetDocumento = null;
    ViewTarget targetDebe = null;
    ViewTarget targetVencido = null;
    ViewTarget targetPedido = null;
    ViewTarget targetNotaCredito = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        context = this;
        activity = this;

        f = new Funciones(this);

        // Without a valid app id and account id the screen cannot load data, so it redirects to
        // Main. super.onCreate must still run before returning, or Android throws for a missing
        // super call.
        if (App.getID()==0||f.Cuenta.getId()==0){
            startActivity(new Intent(context, Main.class));
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        cuenta = f.Cuenta;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            idempresa = bundle.getLong("idempresa");
            currency = bundle.getString("currency");
        }

        // A missing or empty currency extra falls back to the base currency, so multi-currency
        // filtering always has a value.
        if (f.EsVacio(currency)){
            currency = f.MonedaBase;
        }


        Empresas emp = new Empresas(context, f, cuenta, idempresa);
        String titulo = getString(R.string.xCobrar) + " " + emp.getNombre();
        f.ActionBar(titulo);


        super.onCreate(savedInstanceState);


        setContentView(R.layout.pedidos_xcobrar_form);
        formPedidos = findViewById(R.id.formPedidos);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Closes any dialog Funciones still holds, so no window is left attached to a destroyed
        // activity.
        if (f != null) {
            if (f.dialog != null) {
                f.dialog.cancel();
                f.dialog.dismiss();
                f.dialog = null;
            }
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);


        // Created on the main thread, so its messages run on the UI thread even though the worker
        // thread sends them.
        final HandlerFormularioPedidos handler = new HandlerFormularioPedidos(activity, formPedidos);

        new Thread(() -> {

                    // Gives the worker thread its own Looper, so that code on it that needs one
                    // can run; it is quit at the end of the thread.
                    Looper.prepare();

                    // Ids of row checkboxes that can be selected; rows whose debt rounds to zero
                    // are never added, so select-all skips them.
                    final ArrayList<Integer> idsCheck = new ArrayList<>();


                    final LinearLayout listado = new LinearLayout(context);
                    // Initial selection state: the sum starts as a Double 0.0 and the selection as
                    // empty text. Listeners later store a BigDecimal here, which is why every
                    // reader goes through toString.
                    listado.setTag(R.string.sumatotalfacturas, 0.0);
                    listado.setTag(R.string.seleccionfacturas, "");


                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1.0f);

                    params.setMargins(0, 8, 0, 8);

                    listado.setOrientation(LinearLayout.VERTICAL);
                    listado.setLayoutParams(params);


                    final Empresas emp = new Empresas(context, f, cuenta, idempresa);


                    TextView empresa = new TextView(context, null, R.attr.Link);
                    empresa.setPadding(f.getDipDensity(8), f.getDipDensity(8), f.getDipDensity(8), f.getDipDensity(8));
                    empresa.setText(emp.getNombre());
                    empresa.setBackgroundResource(R.drawable.bg_gray_ligth);
                    // Tapping the company name opens its customer profile in order-taking mode and
                    // closes this screen.
                    empresa.setOnClickListener(v -> {


                        Bundle bundleX = new Bundle();
                        bundleX.putLong("idempresa", emp.getIdEmpresa());
                        bundleX.putString("idsession", f.getIdSession());
                        bundleX.putInt("paginaactual", 0);
                        bundleX.putBoolean("tomarpedido", true);
                        bundleX.putInt("i", 0);

                        Intent i = new Intent(context, ClientesPerfil.class);
                        i.putExtras(bundleX);

                        startActivity(i);
                        finish();
                    });

                    listado.addView(empresa, params);

                    LinearLayout cabecera = new LinearLayout(context);
                    cabecera.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 6));
                    cabecera.setOrientation(LinearLayout.HORIZONTAL);

                    String colorhex = "black";
                    if (f.ModoOscuroActivado()) {
                        colorhex = "white";
                    }


                    // The label is HTML, so its colour switches between black and white to follow
                    // dark mode.
                    final CheckBox CheckTodos = f.ControlCheck("<b><font color=\"" + colorhex + "\">" + context.getString(R.string.Documentos) + "</font></b>", true);
                    CheckTodos.setSingleLine(true);
                    CheckTodos.setEllipsize(TextUtils.TruncateAt.END);

                    // Copies the header state to every registered row checkbox. Each row whose
                    // state actually changes fires its own listener, so the sum and selection
                    // string stay consistent without double counting.
                    CheckTodos.setOnClickListener(v -> {

                        for (Integer id : idsCheck) {

                            CheckBox CB = findViewById(id);
                            CB.setChecked(CheckTodos.isChecked());

                        }

                    });


                    TextView descripcion = new TextView(context, null, R.attr.SubTitulo);
                    descripcion.setText(context.getString(R.string.Debe));
                    descripcion.setSingleLine(true);
                    descripcion.setEllipsize(TextUtils.TruncateAt.END);
                    descripcion.setGravity(Gravity.END);


                    TextView Vencido = new TextView(context, null, R.attr.SubTitulo);
                    Vencido.setText(context.getString(R.string.Venc_));
                    Vencido.setSingleLine(true);
                    Vencido.setEllipsize(TextUtils.TruncateAt.END);
                    Vencido.setGravity(Gravity.CENTER);

                    TextView Pedido = new TextView(context, null, R.attr.SubTitulo);
                    Pedido.setText(context.getString(R.string.Pedido));
                    Pedido.setSingleLine(true);
                    Pedido.setEllipsize(TextUtils.TruncateAt.END);
                    Pedido.setGravity(Gravity.CENTER);


                    TextView TotalListado = new TextView(context, null, R.attr.SubTitulo);
                    TotalListado.setLayoutParams(f.paramswrap());
                    // Starts at zero. In multi-currency mode it shows the requested currency;
                    // otherwise it shows the account currency.
                    TotalListado.setText(context.getString(R.string.TotalCobrar) + " " + (f.EsMultiple ? currency : f.Moneda()) + " " + f.FormatNumber(0.0, true));
                    TotalListado.setSingleLine(true);
                    TotalListado.setEllipsize(TextUtils.TruncateAt.START);
                    TotalListado.setPadding(10, 0, 0, 0);


                    cabecera.addView(CheckTodos, f.params(2f));
                    cabecera.addView(descripcion, f.params(2f));
                    cabecera.addView(Vencido, f.params(1f));
                    cabecera.addView(Pedido, f.params(1f));

                    listado.addView(cabecera, params);

                    //Eliminar las notas de cobros faltantes sin cobrar
                    PedidosxCobrar.deleteNotasNuevasSinCobrar(context, f, cuenta);


                    PedidosxCobrar xCobrar = new PedidosxCobrar(context, f, cuenta);

                    final List<PedidosxCobrar> listapedidos;

                    // In multi-currency mode only documents in the requested currency are listed.
                    if (f.EsMultiple) listapedidos = xCobrar.getListado(emp.getIdEmpresa(), currency);
                    else listapedidos = xCobrar.getListado(emp.getIdEmpresa());

                    boolean TieneNotaCredito = false;

                    if (listapedidos.size() > 0) {


                        // contNC makes sure only the first credit-note row becomes a tour target;
                        // cont marks the first row of any kind.
                        int contNC = 0;
                        int cont = 0;

                        for (PedidosxCobrar x : listapedidos) {


                            boolean EsNCNuevaSinCobrar = false;
                            // A document type of NC marks the row as a credit note. A null type is
                            // reported by mail and the row is then shown as an ordinary document.
                            if (x.getDocumento() != null) {

                                EsNCNuevaSinCobrar = x.getDocumento().equalsIgnoreCase("NC"); //Nota de Credito Sin Cobrar

                            } else if (x.getDocumento() == null) {

                                f.SendMail(cuenta, null, "El documento pasado en la cuentas por cobrar es NULO desde PedidosxCobrarForm", "", null);

                            }

                            LinearLayout item = new LinearLayout(context);

                            // Credit-note rows get no top border, no top padding, red text and a
                            // 20 indent (see the addView below), so they read as attached to the
                            // row above.
                            if (!EsNCNuevaSinCobrar) {
                                item.setBackgroundResource(R.drawable.borde_top_blue);
                            }

                            item.setOrientation(LinearLayout.HORIZONTAL);
                            item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 6));
                            item.setOrientation(LinearLayout.HORIZONTAL);
                            item.setGravity(Gravity.CENTER_VERTICAL);

                            item.setPadding(0, (EsNCNuevaSinCobrar ? 0 : 8), 0, 8);


                            String color = "black";
                            if (!EsNCNuevaSinCobrar) {

                                if (f.ModoOscuroActivado()) {
                                    color = "white";
                                }

                            } else {
                                color = "red";
                                TieneNotaCredito = true;
                            }

                            final CheckBox cb = f.ControlCheck("<b><font color=\"" + color + "\"><small>" + x.getDocumento() + " " + x.getNumero() + "</small></font></b><br/><font color=\"gray\"><small>" + f.getFecha(x.getFecha(), f.FormatoFechaCorta) + "</small></font>", true);
                            // The default tag holds the session id and a keyed tag holds the
                            // document type; neither is read in this class.
                            cb.setTag(x.getIdSession());
                            cb.setTag(R.string.Documentos, x.getDocumento());

                            if (EsNCNuevaSinCobrar && contNC == 0) {
                                targetNotaCredito = new ViewTarget(cb);
                                contNC++;
                            }

                            // Text auto-sizing exists only from API 26. Unit 1 is density pixels,
                            // so text scales between 1 and 17 dp in steps of 1.
                            if (Build.VERSION.SDK_INT >= 26) {
                                cb.setAutoSizeTextTypeUniformWithConfiguration(1, 17, 1, 1);
                            }

                            final LinearLayout listadofinal = listado;
                            final TextView final_TotalListado = TotalListado;

                            // Adds or subtracts this row's debt using BigDecimal.valueOf, then
                            // rounds to 2 places with HALF_EVEN. For example, from 10.50, ticking
                            // a debt of 4.255 gives 14.755, stored as 14.76; unticking it gives
                            // 10.505, stored as 10.50.
                            cb.setOnCheckedChangeListener((buttonView, isChecked) -> {

                                BigDecimal total = f.FixBigDecimal(listadofinal.getTag(R.string.sumatotalfacturas).toString());
                                String seleccionFacturas = listadofinal.getTag(R.string.seleccionfacturas).toString();

                                if (isChecked) {
                                    total = total.add(BigDecimal.valueOf(x.getDebe()));
                                    // Each checked row appends "idPedido→documento⧟". For example,
                                    // checking order 15 of type NC adds "15→NC⧟". Unchecking
                                    // removes that text with replace, which drops every identical
                                    // entry.
                                    seleccionFacturas = seleccionFacturas + x.getIdPedido() + "→" + x.getDocumento() + "⧟";
                                } else {
                                    total = total.subtract(BigDecimal.valueOf(x.getDebe()));
                                    seleccionFacturas = seleccionFacturas.replace(x.getIdPedido() + "→" + x.getDocumento() + "⧟", "");
                                }


                                Log.d("TAG","\n\n*********************************************\n\nSUMA FACTURA SELECCIONADA: "+total.setScale(2, RoundingMode.HALF_EVEN)+"\nSELECCION: "+seleccionFacturas+"\n\n*********************************************\n\n");

                                // The list tag is what the Cobrar button reads; the total label's
                                // tag keeps a copy of the same rounded value.
                                listadofinal.setTag(R.string.sumatotalfacturas, total.setScale(2, RoundingMode.HALF_EVEN));
                                listadofinal.setTag(R.string.seleccionfacturas, seleccionFacturas);
                                final_TotalListado.setTag(total.setScale(2, RoundingMode.HALF_EVEN));

                                // In multi-currency mode the label takes this row's currency; it
                                // matches the header because the list was filtered by that
                                // currency.
                                final_TotalListado.setText(context.getString(R.string.TotalCobrar) + " " + (f.EsMultiple ? x.getCurrency() : f.Moneda()) + " " + f.FormatNumber(total));


                            });

                            String monedafactura = (f.EsMultiple ? x.getCurrency() : f.Moneda());

                            //MONTO FACTURA
                            final TextView Debe = f.ControlLabel("<font color=\"" + color + "\">" + monedafactura + " " + f.FormatNumber(x.getDebe()) + "</font>", Gravity.END, true);


                            //EVENTO DE CLICK PARA MOSTRAR EL DETALLE Y LA FECHA DE VENCIMIENTO SI APLICA

                            View.OnClickListener clickbtn = v -> {


                                // Tapping the amount or the overdue label scrolls a truncated
                                // amount once as a marquee. It then opens a summary showing credit
                                // days and the due date, or cash when there are no credit days.
                                // Choosing Seleccionar ticks the row only if its checkbox is
                                // enabled.
                                Debe.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                Debe.setMarqueeRepeatLimit(1);
                                Debe.setSelected(true);


                                String mensaje = context.getString(R.string.Documentos) + ": " + x.getDocumento() + " " + x.getNumero() + "\n\n" +
                                        context.getString(R.string.Fecha) + ": " + f.getFecha(x.getFecha(), f.FormatoFechaCorta) + "\n\n" +
                                        context.getString(R.string.Monto) + ": " + (f.EsMultiple ? x.getCurrency() : f.Moneda()) + " " + f.FormatNumber(x.getDebe()) + "\n\n" +
                                        ((x.getDiascredito() > 0) ? context.getString(R.string.Credito) + ": " + x.getDiascredito() + " " + context.getString(R.string.Dias) + "\n\n" + context.getString(R.string.VenceEl) + ": " + f.getFecha(x.getFechaVencimiento(), f.FormatoFechaCorta) : context.getString(R.string.Contado)) + "\n\n" +
                                        context.getString(R.string.Vencido) + ": " + (x.getVencido() ? context.getString(R.string.Si) : context.getString(R.string.No));


                                f.AlertDialogGo(getString(R.string.NombreApp), mensaje, R.string.Seleccionar, 0,
                                        R.string.Cerrar, (dialog, which) -> {
                                            //SELECCIONAR EL CHECKBOX
                                            if (cb.isEnabled()) cb.setChecked(true);
                                        }, null, (dialog, which) -> {
                                            dialog.cancel();
                                            dialog.dismiss();
                                        });

                            };


                            Debe.setFocusable(true);
                            Debe.setClickable(true);
                            Debe.setSingleLine(true);
                            Debe.setOnClickListener(clickbtn);

                            // Math.round decides whether the row can be selected: a debt of 0.4
                            // rounds to 0 and is disabled, while 0.5 rounds to 1 and is enabled.
                            // Disabled rows get no generated id and stay out of idsCheck.
                            if (Math.round(x.getDebe()) == 0) cb.setEnabled(false);
                            else {

                                // A generated unique id lets the select-all listener find this
                                // checkbox later with findViewById, once the list is attached.
                                int idCheck = View.generateViewId();
                                idsCheck.add(idCheck);
                                cb.setId(idCheck);

                                cb.setEnabled(true);
                            }


                                //Mostrar si fecha esta vencida
                                final TextView tvvencida = f.ControlLabel((x.getVencido() ? context.getString(R.string.Si) : context.getString(R.string.No)));
                                tvvencida.setGravity(Gravity.CENTER);

                                tvvencida.setFocusable(true);
                                tvvencida.setClickable(true);
                                tvvencida.setOnClickListener(clickbtn);


                                // Opens the order on the account's website in a browser, using the
                                // invoiced-order id. It needs a network connection; without one it
                                // only shows an error dialog.
                                ImageButton btnVerPedido = new ImageButton(context, null, 0, R.style.Boton_Link);
                                btnVerPedido.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pedidos, null));
                                btnVerPedido.setOnClickListener(v -> {

                                    if (f.isNetworkAvailable(context)) {

                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(cuenta.getUrl() + "/home.aspx?option=viewrequest&idf=" + x.getIdPedidoFacturado()));
                                        context.startActivity(i);

                                    } else {
                                        f.AlertDialog(R.string.ErrorSinConexion);
                                    }


                                });


                                btnVerPedido.setLayoutParams(f.paramswrap(Gravity.CENTER));

                                // Column weights 2, 2, 1, 1 match the header, so each row's cells
                                // line up under their titles.
                                item.addView(cb, (EsNCNuevaSinCobrar ? f.params(2f, 20, 0, 0, 0) : f.params(2f)));
                                item.addView(Debe, f.params(2f));
                                item.addView(tvvencida, f.params(1f));
                                item.addView(btnVerPedido, f.params(1f));

                                listado.addView(item, params);


                            // Tour targets come from the first row, whatever its type, and are
                            // then copied into the Targets message.
                            if (cont == 0) {
                                targetDocumento = new ViewTarget(cb);
                                targetDebe = new ViewTarget(Debe);
                                targetVencido = new ViewTarget(tvvencida);
                                targetPedido = new ViewTarget(btnVerPedido);
                            }

                            cont++;
                        }

                    } else {


                        // With no documents, a no-data label replaces the rows; targetDocumento
                        // stays null, so no tour message is sent.
                        listado.addView(f.ControlLabel(R.string.NoHayDatos), f.params_margin(16));

                    }


                    LinearLayout footer = new LinearLayout(context);
                    footer.setLayoutParams(f.params(10));
                    footer.setOrientation(LinearLayout.HORIZONTAL);

                    Button BtnCobrar = f.ControlButton(context.getString(R.string.Cobrar), R.style.Boton_Default);


                    final Empresas final_emp = emp;
                    final LinearLayout final_listado = listado;

                    BtnCobrar.setOnClickListener(v -> {


                        // The sum is parsed as a double from the tag's text. Both a zero sum and
                        // an empty selection are needed to block: ticking one row and then
                        // unticking it leaves 0.00 and empty text, which shows the error.
                        double suma = Double.parseDouble(final_listado.getTag(R.string.sumatotalfacturas).toString());
                        String seleccion = final_listado.getTag(R.string.seleccionfacturas).toString();


                        if (suma == 0 && f.EsVacio(seleccion)) {

                            f.AlertDialog(R.string.ErrorSeleccionarFactura);

                        } else {

                            // Hands over the company, currency, parsed sum and raw selection
                            // string. The next screen splits the string into the id→document⧟
                            // entries built by the row listeners.
                            Bundle b = new Bundle();
                            b.putLong("idempresa", final_emp.getIdEmpresa());
                            b.putString("currency", currency);
                            b.putInt("seleccion", 0);

                            b.putBoolean("cobrar", true);
                            b.putDouble("sumatotalfacturas", suma);
                            b.putString("seleccionfacturas", final_listado.getTag(R.string.seleccionfacturas).toString());

                            Intent i = new Intent(context, CobrarDocumentosSeleccionados.class);
                            i.putExtras(b);
                            startActivity(i);

                            finish();

                        }


                    });


                    final TextView final_TotalListado1 = TotalListado;
                    // The total label is truncated from the start, so tapping it shows the full
                    // text in a short message.
                    TotalListado.setOnClickListener(v -> f.MensajeCorto(context, final_TotalListado1.getText().toString()));


                    // A width of 0 with weights 3 and 7 splits the footer 30/70 between the button
                    // and the total.
                    footer.addView(BtnCobrar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
                    footer.addView(TotalListado, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 7));

                    listado.addView(footer, params);



                    //Ejecutar la funcion HandlerFormularioPedidos
                    Message msg_pedidos = handler.obtainMessage();
                    // The layout is only built here; the handler adds it to the visible tree on
                    // the main thread.
                    msg_pedidos.obj = listado;
                    handler.sendMessage(msg_pedidos);


                    // Sent only when at least one row exists. It carries the tour targets and
                    // whether any credit-note row appeared, so the handler can choose which help
                    // to show.
                    if(targetDocumento != null) {
                        Message msg = handler.obtainMessage();

                        Targets obj = new Targets();

                        obj.Debe = targetDebe;
                        obj.Pedido = targetPedido;
                        obj.Documento = targetDocumento;
                        obj.Vencido = targetVencido;
                        obj.NotaCredito = targetNotaCredito;

                        msg.obj = obj;

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("tieneNotaCredito", TieneNotaCredito);

                        msg.setData(bundle);

                        handler.sendMessage(msg);
                    }


                    // Ends the loop prepared at the start of the thread so the thread can finish.
                    Looper looper = Looper.myLooper();
                    if (looper != null) looper.quit();


                }
        ).start();


    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the selected account each time the screen returns to the foreground.
        f.getCuentaSeleccionada();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menupedido, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Continue shopping, take order and sync are hidden here even though the shared order menu
        // defines them.
        menu.findItem(R.id.menuseguircomprando).setVisible(false);
        menu.findItem(R.id.menutomarpedido).setVisible(false);
        menu.findItem(R.id.menusincronizar).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Every branch returns false, including handled items; each navigation branch finishes
        // this screen after starting the next one.
        int id = item.getItemId();
        Bundle bundle = new Bundle();

        if (id == R.id.menuprincipal) {
            startActivity(new Intent(context, MenuPrincipal.class));
            finish();

        } else if (id == R.id.menuseguircomprando) {

            Intent i = new Intent(context, Categorias.class);
            bundle.putString("idsession", f.getIdSession());
            bundle.putLong("idempresa", idempresa);
            bundle.putBoolean("tomarpedido", true);

            i.putExtras(bundle);
            startActivity(i);
            finish();

        } else if (id == R.id.menupedidos) {

            Intent i = new Intent(context, Pedidos.class);
            Bundle b = new Bundle();
            b.putInt("seleccion", 1);

            i.putExtras(b);

            startActivity(i);
            finish();


        } else if (id == R.id.menutomarpedido) {

            Intent i = new Intent(this, Clientes.class);
            Bundle b = new Bundle();
            b.putString("idsession", f.getIdSession());
            b.putBoolean("acciontomarpedido", true);
            i.putExtras(b);
            startActivity(i);
            finish();

        } else if (id == R.id.menusearch) {

            f.AlertSearchDialog(PedidosxCobrarForm.this, true, true, true, f.getIdSession(), idempresa, "", currency, 0.0, 0L);


        } else if (id == R.id.menuayuda) {


            // Replays the tour on request, but only when rows exist to point at.
            if (targetDocumento != null) ShowCaseHelpView.PedidosxCobrarForm(activity, targetDocumento, targetDebe, targetVencido, targetPedido, targetNotaCredito);


        } else if (id == R.id.menuacercade) {
            f.AcercaDeDialog(this);


        } else if (id == android.R.id.home) {


            Atras();


        } else {

            return false;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes to the orders list through Atras; the event is still passed to the superclass
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Atras();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared exit for both home and back: opens the orders list and closes this screen.
     */
    void Atras() {
        startActivity(new Intent(this, Pedidos.class));
        finish();
    }


    /**
     * Runs on the main thread and attaches the list built by the worker thread. It also starts the
     * automatic help tours when the message carries targets.
     */
    private static class HandlerFormularioPedidos extends Handler{

        private final Activity activity;
        private final LinearLayout formPedidos;

        HandlerFormularioPedidos(Activity activity, LinearLayout formPedidos) {
            this.activity = activity;
            this.formPedidos = formPedidos;

        }

        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);

            Bundle b = inputMessage.getData();

            // A message carries either the list layout or a Targets object, and each is handled
            // according to its type.
            Targets obj = (inputMessage.obj instanceof Targets) ? (Targets) inputMessage.obj : null;

            if(inputMessage.obj instanceof LinearLayout) formPedidos.addView((LinearLayout) inputMessage.obj);

            // The general tour runs when no tour is already showing and the saved setting for this
            // screen is not "1".
            if (obj != null && activity != null && !ShowCaseHelpView.Mostrando && !Configuracion.get(activity, Config.showViewCase_PedidosxCobrarForm).equalsIgnoreCase("1")) {
                ShowCaseHelpView.PedidosxCobrarForm(activity, obj.Documento, obj.Debe, obj.Vencido, obj.Pedido, obj.NotaCredito);
            }

            // The credit-note help runs only when the worker reported an NC row and the
            // "helpNotaCredito" setting is not "1". It points at the first credit-note checkbox.
            if( b!= null && obj != null && activity != null && !ShowCaseHelpView.Mostrando && !Configuracion.get(activity, "helpNotaCredito").equalsIgnoreCase("1") && b.getBoolean("tieneNotaCredito")){
                ShowCaseHelpView.Help(activity, "helpNotaCredito", activity.getString(R.string.SVCPedidosDocumentoNCTitulo), activity.getString(R.string.SVCPedidosDocumentoNCText), obj.NotaCredito);
            }

        }
    }

    /**
     * Holds the views from the first row and the first credit-note row, so the worker thread can
     * pass them to the handler in one message.
     */
    private static class Targets {

        public ViewTarget Documento = null;
        public ViewTarget Debe = null;
        public ViewTarget Vencido = null;
        public ViewTarget Pedido = null;
        public ViewTarget NotaCredito = null;

    }
}
