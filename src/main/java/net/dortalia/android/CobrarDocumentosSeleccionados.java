/*
 * Shows the documents picked for one company, lets the user change or reset the amount charged on
 * each, collects payments against the total, and then records them. onCreate restores the company,
 * the selection and the transaction id, and onPostCreate calls ListadoFacturasyCobros to build and
 * wire every row. The selection is a string of idpedido→documento entries joined by ⧟, also
 * mirrored in the tag of layoutListadoPedidos. Amounts are kept as BigDecimal tags on the views.
 * Saving runs setGuardarPago and then ExecutePago, while leaving through Atras or the menu
 * discards pronto pago notes and saldo.
 */
package net.dortalia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Locale;

import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.ControlVisita;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.EmpresasSaldos;
import net.dortalia.android.funciones.FormasPago;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.PedidosAbonos;
import net.dortalia.android.funciones.PedidosxCobrar;
import net.dortalia.android.funciones.ProntoPago;
import net.dortalia.android.funciones.ReciboPago;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

public class CobrarDocumentosSeleccionados extends AppCompatActivity {
    private static final String TAG = "CobrarDocumentos";
    /**
     * Helper shared by every method: it holds the account, the pronto pago and receipt setting
     * flags, the base currency, and the open dialog that onDestroy closes.
     */
    Funciones f;
    Activity activity;
    Context context;
    Cuentas cuenta;
    /**
     * Comma-terminated list of the listed pedido ids, for example "12,15,", built while rows are
     * created and stored on layoutOperaciones under the PagarFacturas key.
     */
    StringBuilder facturasSeleccionadas;
    /**
     * Intent extras, reused by the pronto pago button to restart this screen with a new selection;
     * stays null when the intent carried none.
     */
    Bundle extras;
    /**
     * layoutOperaciones holds the payment rows and keeps the transaction string in its plain tag;
     * layoutListadoPedidos holds every row of the screen and keeps the current idpedido→documento⧟
     * list in its plain tag.
     */
    LinearLayout layoutOperaciones, layoutListadoPedidos;
    /**
     * Their tags hold scale-5 BigDecimal values: lblTotalCobrar holds the sum being charged and
     * lblDebe the amount still missing; setGuardarPago and ExecutePago treat a negative lblDebe
     * value as money in the customer's favour.
     */
    TextView lblTotalCobrar = null, lblDebe = null;
    HandlerLoadHelp handlerLoadHelp;
    TextView txtEmpresaNombre;
    /**
     * Anchors for the help showcase; the first two come from the first document row and stay null
     * when no rows are listed.
     */
    ViewTarget targetAbonar = null, targetDeshacer = null, targetProntoPago = null, targetButtonAgregar = null;
    /**
     * Key for every saldo and abono written by this screen; it is carried across the pronto pago
     * restart so those records can be found again.
     */
    String idtransaccion = "";
    long idempresa = 0;
    Empresas empresa = null;
    int seleccion = 0;
    /**
     * True on the screen reopened after pronto pago notes were created; it locks the amounts,
     * hides the undo icons and requires full payment on save.
     */
    boolean prontoPagoAplicado = false;
    /**
     * Selection string in the idpedido→documento⧟ format; null when neither the intent nor saved
     * state supplied it.
     */
    String seleccionfacturas = "";
    Button btnProntoPago;
    CheckBox chkGenerarRecibo = null;
    /**
     * Set once any listed document passes the pronto pago test and never cleared, so a single
     * qualifying document is enough to offer the button.
     */
    boolean hayDocumentosSinVencimiento = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        activity = this;
        f = new Funciones(context);
        // Without an app id or a selected account there is nothing to charge, so the user goes to
        // Main; super.onCreate is still called before returning because an Activity must always
        // call it.
        if (App.getID() == 0 || f.Cuenta.getId() == 0) {
            context.startActivity(new Intent(context, Main.class));
            finish();
            super.onCreate(savedInstanceState);
            return;
        }
        cuenta = f.Cuenta;
        Bundle extras = this.getIntent().getExtras();
        this.extras = extras;
        if (extras != null) {
            idempresa = extras.getLong("idempresa");
            prontoPagoAplicado = extras.getBoolean("prontopagoaplicado");
            seleccion = extras.getInt("seleccion");
            idtransaccion = extras.getString("idtransaccion");
            seleccionfacturas = extras.getString("seleccionfacturas");
        }
        // Saved state is read after the intent, so after recreation the values written in
        // onSaveInstanceState override the ones the intent first brought.
        if (savedInstanceState != null) {
            idempresa = savedInstanceState.getLong("idempresa");
            prontoPagoAplicado = savedInstanceState.getBoolean("prontopagoaplicado");
            seleccion = savedInstanceState.getInt("seleccion");
            idtransaccion = savedInstanceState.getString("idtransaccion");
            seleccionfacturas = savedInstanceState.getString("seleccionfacturas");
        }
        // The company is loaded before the action bar title is set, because the title uses its
        // name.
        empresa = new Empresas(context, f, cuenta, idempresa);
        f.ActionBar(context.getString(R.string.Cobrar) + " " + empresa.getNombre());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cobrar_documentos_seleccionados);
        // A missing transaction id falls back to the session id, so the saldo and abono records of
        // this visit share one key.
        if (f.EsVacio(idtransaccion)) {
            idtransaccion = f.getIdSession();
        }
        facturasSeleccionadas = new StringBuilder();
        // Both total labels are created in code here and placed into the list by
        // ListadoFacturasyCobros.
        lblTotalCobrar = new TextView(context, null, R.attr.SubTitulo);
        lblDebe = new TextView(context, null, R.attr.SubTitulo);
        layoutListadoPedidos = findViewById(R.id.layoutListadoPedidos);
        txtEmpresaNombre = findViewById(R.id.txtEmpresaNombre);
        btnProntoPago = f.ControlButton(getString(R.string.AplicarProntoPago), R.attr.Link);
        txtEmpresaNombre.setText(empresa.getNombre());
        layoutOperaciones = new LinearLayout(context);
        // Tapping the company name opens its profile and closes this screen directly, without
        // going through Atras.
        txtEmpresaNombre.setOnClickListener(v -> {
            Intent perfil = new Intent(context, ClientesPerfil.class);
            Bundle extras1 = new Bundle();
            extras1.putString("idsession", f.getIdSession());
            extras1.putLong("idempresa", empresa.getIdEmpresa());
            extras1.putBoolean("tomarpedido", false);
            perfil.putExtras(extras1);
            context.startActivity(perfil);
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog the helper still holds so it does not outlive the window, then clears
        // the reference.
        if (f != null && f.dialog != null) {
            f.dialog.cancel();
            f.dialog.dismiss();
            f.dialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same five keys that onCreate reads back from saved state.
        outState.putLong("idempresa", idempresa);
        outState.putBoolean("prontopagoaplicado", prontoPagoAplicado);
        outState.putString("idtransaccion", idtransaccion);
        outState.putInt("seleccion", seleccion);
        outState.putString("seleccionfacturas", seleccionfacturas);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layoutParams.setMargins(0, 5, 0, 5);
        // Each visit starts with no pending payment changes, so Atras only prompts once FormasPago
        // sets this static flag again.
        FormasPago.CambiosRealizados = false;
        ListadoFacturasyCobros(idempresa);
    }

    @Override
    protected void onResume() {
        super.onResume();
        f.getCuentaSeleccionada();
        // Each return to the screen deletes the saldo records stored under this transaction id.
        if (!f.EsVacio(idtransaccion)) {
            EmpresasSaldos.Delete(context, f, cuenta, idtransaccion);
        }
    }

    /**
     * Rebuilds the whole list in this order: the header, one row per selected document, the pronto
     * pago button when it is offered, the total, the payment section, the missing amount and the
     * buttons. It then starts the help showcase the first time.
     */
    private void ListadoFacturasyCobros(long idempresa) {
        layoutOperaciones.setLayoutParams(f.params());
        layoutOperaciones.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutOperaciones.setLayoutParams(param);
        layoutOperaciones.setTag("");
        layoutOperaciones.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.colorBlanco, null));
        // Running sum of what each listed document still owes; it becomes the starting value of
        // both totals.
        BigDecimal Total = BigDecimal.ZERO;
        // The tag is emptied so the ⧟-joined list can be rebuilt from the rows added below.
        layoutListadoPedidos.removeAllViews();
        layoutListadoPedidos.setTag("");
        String valor = getString(R.string.TotalCobrar) + " " + f.MonedaBase + " " + f.FormatNumber(0L);
        lblTotalCobrar.setText(valor);
        lblTotalCobrar.setTag(0);
        lblTotalCobrar.setSingleLine(true);
        lblTotalCobrar.setMaxLines(1);
        lblTotalCobrar.setEllipsize(TextUtils.TruncateAt.START);
        valor = getString(R.string.Debe) + ": " + f.MonedaBase + " " + f.FormatNumber(0L);
        lblDebe.setText(valor);
        lblDebe.setTag(0);
        lblDebe.setSingleLine(true);
        lblDebe.setMaxLines(1);
        lblDebe.setEllipsize(TextUtils.TruncateAt.END);
        TextView separador = f.ControlLabel("");
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        param1.setMargins(0, 5, 0, 5);
        LinearLayout encabezado = new LinearLayout(context);
        encabezado.setOrientation(LinearLayout.HORIZONTAL);
        encabezado.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        encabezado.setPadding(0, 5, 0, 5);
        encabezado.setGravity(Gravity.CENTER_VERTICAL);
        encabezado.setBackgroundResource(R.drawable.border_corner_top);
        TextView documento = f.ControlLabel(getString(R.string.Documentos));
        if (f.ModoOscuroActivado()) {
            documento.setTextColor(Color.GRAY);
        }
        TextView abonar = f.ControlLabel(getString(R.string.Abonar), Gravity.CENTER);
        if (f.ModoOscuroActivado()) {
            abonar.setTextColor(Color.BLACK);
        }
        encabezado.addView(documento, param1);
        encabezado.addView(abonar, param1);
        layoutListadoPedidos.addView(encabezado);
        layoutListadoPedidos.setGravity(Gravity.CENTER_VERTICAL);
        // With no selection, the list shows only the header, the totals and the payment controls.
        if (seleccionfacturas != null) {
            // Cada elemento tiene la forma idpedido→documento, separados por ⧟
            String[] split = seleccionfacturas.split("⧟");
            String documento2, marcar;
            boolean mostrarNotaCredito;
            PedidosxCobrar pedidosxCobrar = new PedidosxCobrar(context, f, cuenta);
            int cant = 0;
            for (String s : split) {
                String[] split1 = s.split("→");
               if (split1.length > 0) {
                   // The second getDatos argument is true only when notes of credit are not shown
                   // separately and this entry is not itself an NC.
                   mostrarNotaCredito = !f.MostrarNotaCreditoSeparada && !split1[1].equalsIgnoreCase("NC");
                   pedidosxCobrar.getDatos(f.FixLong(split1[0]), mostrarNotaCredito);
                   // A document qualifies when it is paid in cash and cash is allowed, or when it
                   // is not overdue. It must also have no abono, unless partial pronto pago is
                   // allowed, and be neither NC nor GUIA. The button handler repeats this same
                   // test.
                   if (!hayDocumentosSinVencimiento) {
                       hayDocumentosSinVencimiento = ((f.PermiteProntoPagoContado && pedidosxCobrar.getFormapago().equalsIgnoreCase("contado")) || !pedidosxCobrar.getVencido()) &&
                               (f.PermiteProntoPagoParcial || pedidosxCobrar.getAbono() == 0) &&
                               !pedidosxCobrar.getDocumento().equalsIgnoreCase("NC") &&
                               !pedidosxCobrar.getDocumento().equalsIgnoreCase("GUIA");
                   }
                    String idpedido = String.valueOf(pedidosxCobrar.getIdPedido());
                    documento2 = pedidosxCobrar.getDocumento();
                    BigDecimal totdebe = f.FixBigDecimal(pedidosxCobrar.getDebe());
                    // Appended with a trailing comma, so two documents give "12,15,".
                    facturasSeleccionadas.append(idpedido).append(",");
                    marcar = layoutListadoPedidos.getTag().toString();
                    Total = Total.add(totdebe);
                    LinearLayout linearLayout = new LinearLayout(context);
                    ImageView undo = f.ControlImage(R.drawable.ic_undo);

                    // Three values are kept on the amount view: the plain tag is the amount being
                    // charged, MontoBase is what ExecutePago records, and MontoConvertido is set
                    // alongside it. All three start at the document's debt.
                    TextView lblMontoDocumento = f.ControlText(f.FormatNumber(totdebe), f.params(), true);
                    lblMontoDocumento.setTag(R.string.MontoBase, totdebe.doubleValue());
                    lblMontoDocumento.setTag(R.string.MontoConvertido, totdebe.doubleValue());
                    lblMontoDocumento.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorNegroDortaLia, null));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3);
                    params.setMargins(0, f.getDipDensity(10.0F), 0, 0);
                    linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setLayoutParams(params);
                    TextView id = f.ControlLabel(pedidosxCobrar.getDocumento() + " " + pedidosxCobrar.getNumero(), Gravity.START);
                    id.setTag(String.valueOf(totdebe));
                    // The view id is the pedido id, which is how undo and ExecutePago find a
                    // document's amount from the list tag; an id outside int range makes parseInt
                    // throw.
                    lblMontoDocumento.setId(Integer.parseInt(idpedido));
                    lblMontoDocumento.setPadding(10, 10, 10, 10);
                    lblMontoDocumento.setTag(totdebe.setScale(5, RoundingMode.HALF_EVEN));
                    lblMontoDocumento.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    lblMontoDocumento.setClickable(true);
                    // Once pronto pago notes exist, tapping an amount only shows an error and the
                    // amount cannot be edited.
                    if (prontoPagoAplicado) {
                        lblMontoDocumento.setOnClickListener(v -> f.AlertDialog(R.string.ErrorNoEditableProntoPagoAplicado));
                    } else {
                        // Editing always starts from the full debt. The amount is reset to the
                        // value kept on the undo icon, and the pronto pago button is shown again
                        // when offered. Every entered payment is cleared before the numeric keypad
                        // opens.
                        lblMontoDocumento.setOnClickListener(v -> {
                            //DEFAULT
                            BigDecimal montodefecto = f.FixBigDecimal(undo.getTag().toString());
                            ((TextView) v).setText(f.FormatNumber(montodefecto));
                            ((TextView) v).setTag(montodefecto.setScale(5, RoundingMode.HALF_EVEN));
                            ((TextView) v).setTag(R.string.MontoBase, montodefecto.setScale(5, RoundingMode.HALF_EVEN));
                            ((TextView) v).setTag(R.string.MontoConvertido, montodefecto.setScale(5, RoundingMode.HALF_EVEN));
                            if ((f.PermiteProntoPagoParcial || (f.PermiteProntoPagoContado))
                                    && !prontoPagoAplicado && hayDocumentosSinVencimiento)
                                btnProntoPago.setVisibility(View.VISIBLE);
                            else
                                btnProntoPago.setVisibility(View.GONE);
                            EliminarSaldoUsado(idtransaccion);
                            // Only rows whose id parses to a positive number open the keypad; any
                            // other row shows a general error.
                            if (f.FixLong(idpedido) > 0) {
                                f.TecladoNumerico(f.MonedaBase, (TextView) v, null, null , lblDebe, lblTotalCobrar, layoutListadoPedidos, false);
                            }
                            else
                                f.AlertDialog(R.string.ErrorGeneral);
                            separador.setText(layoutListadoPedidos.getTag().toString());
                        });
                    }
                    // Holds the document's full debt, which both the amount tap and undo restore.
                    undo.setTag(totdebe.setScale(5, RoundingMode.HALF_EVEN));
                    undo.setLayoutParams(new ViewGroup.LayoutParams(f.getPixelDensity(32.0F), f.getPixelDensity(32.0F)));
                    undo.setOnClickListener(v -> {
                        f.AlertDialogGo(context.getString(R.string.Deshacer), context.getString(R.string.DeshacerMensaje), R.drawable.ic_undo, R.string.Aceptar, 0, R.string.Cancelar, (dialogInterface, i1) -> {
                            // Recomputes the total from the current amount of every row. Example:
                            // with rows of 100 and 50 and the first edited to 60, undoing it
                            // resets that row to 100 and both totals read 150.
                            BigDecimal total1 = BigDecimal.ZERO;
                            //DEFAULT
                            BigDecimal montodefecto = f.FixBigDecimal(undo.getTag().toString());
                            Log.d(TAG, "onPostCreate: MONTO ACTUAL: " + montodefecto);
                            lblMontoDocumento.setText(f.FormatNumber(montodefecto));
                            lblMontoDocumento.setTag(montodefecto.setScale(5, RoundingMode.HALF_EVEN));
                            lblMontoDocumento.setTag(R.string.MontoBase, montodefecto.setScale(5, RoundingMode.HALF_EVEN));
                            lblMontoDocumento.setTag(R.string.MontoConvertido, montodefecto.setScale(5, RoundingMode.HALF_EVEN));
                            // Ids come from the list tag, so every listed row is summed, not only
                            // the one undone.
                            String[] ids = layoutListadoPedidos.getTag().toString().split("⧟");
                            EliminarSaldoUsado(idtransaccion);
                            for (String id1 : ids) {
                                String[] idarr = id1.split("→");
                                if (idarr.length == 2) {
                                    int idtextview = f.FixInt(idarr[0]);
                                    TextView tempMontoSeleccionado = layoutListadoPedidos.findViewById(idtextview);
                                    // Reads the plain tag, which holds each row's current amount,
                                    // edited or not.
                                    BigDecimal tempMonto = f.FixBigDecimal(tempMontoSeleccionado.getTag().toString());
                                    total1 = total1.add(tempMonto);
                                }
                            }
                            String todebe = getString(R.string.TotalCobrar) + ": " + f.MonedaBase + " " + f.FormatNumber(total1);
                            lblTotalCobrar.setText(todebe);
                            lblTotalCobrar.setTag(total1.setScale(5, RoundingMode.HALF_EVEN));
                            // Debe is set to the same sum because EliminarSaldoUsado has just
                            // removed all entered payments.
                            todebe = getString(R.string.Debe) + ": " + f.MonedaBase + " " + f.FormatNumber(total1);
                            lblDebe.setText(todebe);
                            lblDebe.setTag(total1.setScale(5, RoundingMode.HALF_EVEN));
                            separador.setText(layoutListadoPedidos.getTag().toString());
                        }, null, (dialog, id1) -> dialog.cancel(), Gravity.CENTER, false);
                    });
                    // The row tag uses the same entry format as the list tag.
                    linearLayout.setTag(idpedido + "→" + documento2);
                    linearLayout.addView(id, f.params(1.0F));
                    linearLayout.addView(lblMontoDocumento, f.params(1.0F));
                    // The undo icon is left out once pronto pago is applied, since amounts can no
                    // longer change.
                    if (!prontoPagoAplicado)
                        linearLayout.addView(undo, f.paramswrap());
                    layoutListadoPedidos.addView(linearLayout, param1);
                    // The growing list is written back to the layout tag after each row, so the
                    // tag always names exactly the rows shown.
                    marcar = marcar + idpedido + "→" + documento2 + "⧟";
                    layoutListadoPedidos.setTag(marcar);
                    separador.setTag(marcar);
                    separador.setText(layoutListadoPedidos.getTag().toString());
                    // Only the views of the first row serve as help targets.
                    if (cant == 0) {
                        targetAbonar = new ViewTarget(lblMontoDocumento);
                        targetDeshacer = new ViewTarget(undo);
                    }
                    cant += 1;
                }
            }
        }

        // The button is added only when pronto pago is enabled, at least one document qualifies,
        // and no notes have been created yet.
        if (f.ProntoPagoHabilitado && hayDocumentosSinVencimiento && !prontoPagoAplicado) {
            btnProntoPago.setOnClickListener(v -> {
                String[] listadofacturas = layoutListadoPedidos.getTag().toString().split("⧟");
                boolean aplicoPronto = false, mostrarNotaCredito;
                // Rebuilds the selection from the current rows and inserts each new note right
                // after its document.
                StringBuilder sseleccionfacturas = new StringBuilder();
                // Entered payments are dropped first because the list and total are about to
                // change.
                EliminarSaldoUsado(idtransaccion);
                seleccionfacturas = "";
                PedidosxCobrar pedidosxCobrar = new PedidosxCobrar(context, f, cuenta);
                for (String s: listadofacturas) {
                    String[] split1 = s.split("→");
                    if (split1.length > 0) {
                        mostrarNotaCredito = !f.MostrarNotaCreditoSeparada && !split1[1].equalsIgnoreCase("NC");
                        pedidosxCobrar.getDatos(f.FixLong(split1[0]), mostrarNotaCredito);
                        sseleccionfacturas.append(pedidosxCobrar.getIdPedido()).append("→").append(pedidosxCobrar.getDocumento()).append("⧟");
                        if (((f.PermiteProntoPagoContado && pedidosxCobrar.getFormapago().equalsIgnoreCase("contado")) || !pedidosxCobrar.getVencido()) &&
                                (f.PermiteProntoPagoParcial || pedidosxCobrar.getAbono() == 0) &&
                                !pedidosxCobrar.getDocumento().equalsIgnoreCase("NC") &&
                                !pedidosxCobrar.getDocumento().equalsIgnoreCase("GUIA")) {
                            Date fechaActual = new Date();
                            // Days are counted from the document date to today; cash documents use
                            // today for both dates, which gives 0 days.
                            long dias = f.getDiasFromFechas(fechaActual, pedidosxCobrar.getFormapago().equalsIgnoreCase("contado") ? fechaActual : pedidosxCobrar.getFecha());
                            Log.d(TAG, "ListadoFacturasyCobros: DEBE: " + pedidosxCobrar.getDebe());
                            Log.d(TAG, "ListadoFacturasyCobros: ABONO: " + pedidosxCobrar.getAbono());
                            Log.d(TAG, "ListadoFacturasyCobros: MONTO: " + pedidosxCobrar.getMonto());
                            // ProntoPago is built from the document, its debt and those days; only
                            // a negative Monto leads to a note.
                            ProntoPago prontoPago = new ProntoPago(f, pedidosxCobrar, pedidosxCobrar.getDebe(), dias);
                            if (prontoPago.Monto < 0) {

                                // Creates an NC for the negative Monto in the base currency,
                                // against the same invoiced pedido. Its number joins PP,
                                // getIdSession(3), the percentage followed by %, and the document
                                // number with dashes.
                                PedidosxCobrar notaCredito = pedidosxCobrar.add(context, f, cuenta,
                                    pedidosxCobrar.getIdPedidoFacturado(),
                                    pedidosxCobrar.getIdEmpresa(),
                                    "NC",
                                    "PP-" + f.getIdSession(3) + "-" + prontoPago.Porcentaje + "%-" + pedidosxCobrar.getNumero(),
                                    prontoPago.Monto,
                                    0.0,
                                    f.MonedaBase,
                                    pedidosxCobrar.getRate(),
                                    pedidosxCobrar.getIdSession()
                                    );
                                // The new note is listed right after the document it discounts.
                                sseleccionfacturas.append(notaCredito.getIdPedido())
                                        .append("→")
                                        .append(notaCredito.getDocumento())
                                        .append("⧟");
                                aplicoPronto = true;
                            }
                        }
                    }
                }
                // With at least one note created, the screen restarts with the new selection and
                // the flag set, keeping the same transaction id. The new instance lists the notes
                // as rows and locks the amounts.
                if (aplicoPronto) {
                    seleccionfacturas = sseleccionfacturas.toString();
                    extras.putString("seleccionfacturas", seleccionfacturas);
                    extras.putBoolean("prontopagoaplicado", true);
                    extras.putString("idtransaccion", idtransaccion);
                    Intent documentosSeleccionadosPronto = new Intent(context, CobrarDocumentosSeleccionados.class);
                    documentosSeleccionadosPronto.putExtras(extras);
                    context.startActivity(documentosSeleccionadosPronto);
                    ((Activity) context).finish();
                }
                else {
                    // No qualifying document produced a negative Monto, so nothing changed.
                    f.AlertDialog(R.string.ErrorNoPermiteProntoPagoAplicado);
                }
            });
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.END;
            layoutParams.setMargins(8,8,64,8);
            layoutListadoPedidos.addView(btnProntoPago, layoutParams);
        }

        // Both totals start at the summed debt; for debts of 100 and 50 both read 150. lblDebe is
        // the one later read as the amount still missing.
        String total = getString(R.string.TotalCobrar) + ": " + f.MonedaBase + " " + f.FormatNumber(Total);
        lblTotalCobrar.setText(total);
        lblTotalCobrar.setLayoutParams(f.params(0, 30, 0, 30));
        total = getString(R.string.Debe) + ": " + f.MonedaBase + " " + f.FormatNumber(Total);
        lblDebe.setText(total);
        lblDebe.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        lblDebe.setLayoutParams(f.params(0, 50, 0, 30));
        lblTotalCobrar.setTag(Total.setScale(5, RoundingMode.HALF_EVEN));
        lblDebe.setTag(Total.setScale(5, RoundingMode.HALF_EVEN));
        layoutListadoPedidos.addView(lblTotalCobrar);
        LinearLayout headerFormasPago = new LinearLayout(context);
        headerFormasPago.setWeightSum(3);
        headerFormasPago.setOrientation(LinearLayout.HORIZONTAL);
        headerFormasPago.setGravity(Gravity.CENTER_VERTICAL);
        headerFormasPago.setLayoutParams(f.params());
        headerFormasPago.setPadding(0, 5, 0, 5);
        headerFormasPago.setBackgroundResource(R.drawable.borde_top_bottom);
        headerFormasPago.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.colorGrisMuyClaro, null));

        TextView tipo = f.ControlLabel(context.getString(R.string.FormaPago));
        TextView numero = f.ControlLabel(getString(R.string.CobroBanco));
        TextView monto = f.ControlLabel(getString(R.string.Monto));
        tipo.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorNegroDortaLia, null));
        numero.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorNegroDortaLia, null));
        monto.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorNegroDortaLia, null));
        headerFormasPago.addView(tipo, param1);
        headerFormasPago.addView(numero, param1);
        headerFormasPago.addView(monto, param1);
        // Next to the transaction string, layoutOperaciones also carries the company id and the
        // comma-separated pedido ids.
        layoutOperaciones.setTag(R.string.Clientes, String.valueOf(idempresa));
        layoutOperaciones.setTag(R.string.PagarFacturas, facturasSeleccionadas.toString());
        // Hint shown until the first payment is added; it sits inside layoutOperaciones, so
        // removeAllViews in EliminarSaldoUsado removes it too.
        TextView AgregarFormasPago = f.ControlLabel(R.string.ErrorAgregarFormasPago);
        AgregarFormasPago.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorGris, null));
        layoutOperaciones.addView(AgregarFormasPago, f.params(10, 10, 10, 10));
        layoutListadoPedidos.addView(headerFormasPago);
        layoutListadoPedidos.addView(layoutOperaciones);
        layoutListadoPedidos.addView(lblDebe);
        LinearLayout linearLayout1 = new LinearLayout(context);
        linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout1.setLayoutParams(f.params(2, 20, 2, 20));
        linearLayout1.setWeightSum(2);
        Button FormasPago = f.ControlButton(getString(R.string.AgregarPago), R.style.Boton_Default);
        // A payment can be added only while something is still missing, and a PayPal entry in the
        // transaction string blocks any further payment.
        FormasPago.setOnClickListener(v -> {
            BigDecimal Faltante = f.FixBigDecimal(lblDebe.getTag().toString());
            if (Faltante.compareTo(BigDecimal.ZERO) > 0) {
                AgregarFormasPago.setVisibility(View.GONE);
                // The check ignores case, so PayPal, paypal or PAYPAL all match.
                if (layoutOperaciones.getTag().toString().toLowerCase(Locale.ROOT).contains("paypal")) {
                    f.AlertDialog(R.string.ErrorTarjetaCreditoSeleccionada);
                } else {
                    FormasPago formasPago = new FormasPago(context, f, cuenta, empresa, idtransaccion);
                    // FormasPago receives the list, the payment layout, the missing-amount label
                    // and the amount still missing.
                    formasPago.Show(layoutListadoPedidos.getTag().toString(), layoutOperaciones, lblDebe, Faltante);
                }
            } else
                f.AlertDialog(R.string.PagoCompletado);
        });
        Button Cancelar = f.ControlButton(getString(R.string.Cancelar), R.style.Boton_Cancel);
        // Cancel takes the same path as back, with its prompt and cleanup.
        Cancelar.setOnClickListener(v -> Atras());
        Cancelar.setLayoutParams(f.paramswrap());
        linearLayout1.addView(Cancelar);
        LinearLayout AgregarPago = new LinearLayout(context);
        AgregarPago.setOrientation(LinearLayout.VERTICAL);
        AgregarPago.setLayoutParams(f.params());
        FormasPago.setLayoutParams(f.paramswrap());
        AgregarPago.addView(FormasPago, f.params(Gravity.END, false));
        linearLayout1.addView(AgregarPago, f.params());
        LinearLayout ButtonGuardar = new LinearLayout(context);
        ButtonGuardar.setOrientation(LinearLayout.HORIZONTAL);
        ButtonGuardar.setLayoutParams(f.params(2, 20, 2, 20));
        ButtonGuardar.setWeightSum(2);
        LinearLayout GuardarPago = new LinearLayout(context);
        GuardarPago.setOrientation(LinearLayout.VERTICAL);
        GuardarPago.setLayoutParams(f.params());
        Button Guardar = f.ControlButton(getString(R.string.Guardar), R.style.Boton_Default);
        Guardar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_save_white, 0, 0, 0);
        Guardar.setLayoutParams(f.paramswrap());
        GuardarPago.addView(Guardar, f.params(Gravity.END, false));

        // The checkbox always exists because saving reads its state, but it is shown only when
        // receipts are enabled; forced receipts check it and lock it even when it is hidden.
        chkGenerarRecibo = new CheckBox(context);
        chkGenerarRecibo.setText(R.string.GenerarRecibo);
        chkGenerarRecibo.setChecked(f.GenerarRecibo);
        if (f.GenerarRecibo)
            ButtonGuardar.addView(chkGenerarRecibo, f.paramswrap(Gravity.END));
        if (f.ForzarGenerarRecibo) {
            chkGenerarRecibo.setEnabled(false);
            chkGenerarRecibo.setChecked(true);
        }
        ButtonGuardar.addView(GuardarPago, f.params());
        // The Guardar button is passed in so ExecutePago can disable it once saving starts.
        Guardar.setOnClickListener(v -> setGuardarPago(Guardar, lblTotalCobrar, lblDebe, chkGenerarRecibo, empresa));
        layoutListadoPedidos.addView(linearLayout1);
        layoutListadoPedidos.addView(ButtonGuardar);
        if (f.ProntoPagoHabilitado && hayDocumentosSinVencimiento) {
            targetProntoPago = new ViewTarget(btnProntoPago);
        }
        targetButtonAgregar = new ViewTarget(FormasPago);
        // The showcase appears only when none is already showing and the stored setting for this
        // screen is not "1".
        if (!ShowCaseHelpView.Mostrando) {
            if (!Configuracion.get(activity, Config.showViewCase_DocumentosSeleccionados).equalsIgnoreCase("1")) {
                ShowCaseHelpView.Mostrando = true;
                // The handler is created on the UI thread, so it is bound to the main looper.
                handlerLoadHelp = new HandlerLoadHelp(activity, f, targetAbonar, targetDeshacer, targetProntoPago, targetButtonAgregar);
                // The worker only sends a message to that handler, so the showcase opens on the UI
                // thread after onPostCreate returns. The worker's own looper is prepared and quit
                // without ever looping.
                Thread t = new Thread(() -> {
                    Looper.prepare();
                    Message msg = handlerLoadHelp.obtainMessage();
                    handlerLoadHelp.sendMessage(msg);
                    Looper looper = Looper.myLooper();
                    if (looper != null)
                        looper.quit();
                });
                t.start();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menupedido, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the continue-shopping, take-order and sync entries of the shared order menu.
        menu.findItem(R.id.menuseguircomprando).setVisible(false);
        menu.findItem(R.id.menutomarpedido).setVisible(false);
        menu.findItem(R.id.menusincronizar).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Bundle extras = new Bundle();
        // Pronto pago notes and used saldo are discarded before any menu branch runs, except
        // help, search and about.
        if (id != R.id.menuayuda && id != R.id.menusearch && id != R.id.menuacercade)
            BorrarProntoPagoySaldoUsado();

        // Most branches open another screen and finish this one; help, search and about keep it
        // open.
        if (id == R.id.menuprincipal) {
            context.startActivity(new Intent(context, MenuPrincipal.class));
            finish();
        } else if (id == R.id.menuseguircomprando) {
            Intent categorias = new Intent(context, Categorias.class);
            extras.putString("idsession", f.getIdSession());
            extras.putLong("idempresa", idempresa);
            extras.putBoolean("tomarpedido", true);
            categorias.putExtras(extras);
            startActivity(categorias);
            finish();
        } else if (id == R.id.menupedidos) {
            Intent pedidos = new Intent(context, Pedidos.class);
            Bundle b = new Bundle();
            b.putInt("seleccion", 1);
            pedidos.putExtras(b);
            startActivity(pedidos);
            finish();

        } else if (id == R.id.menutomarpedido) {
            Intent intent = new Intent(CobrarDocumentosSeleccionados.this, Clientes.class);
            extras = new Bundle();
            extras.putString("idsession", f.getIdSession());
            extras.putBoolean("acciontomarpedido", true);
            intent.putExtras(extras);
            startActivity(intent);
            finish();
        } else if (id == R.id.menuayuda) {
            ShowCaseHelpView.CobrarDocumentosSeleccionados(activity, f, targetAbonar, targetDeshacer, targetProntoPago, targetButtonAgregar);
        } else if (id == R.id.menusearch) {
            f.AlertSearchDialog(this, true, true, true, f.getIdSession(), idempresa, "", f.MonedaBase, 0.0, 0L);
        } else if (id == R.id.menuacercade) {
            f.AcercaDeDialog(this);
        } else if (id == android.R.id.home) {
            Atras();
        }
        // Returns false for every item, even the ones handled above.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through Atras so the unsaved-changes prompt and cleanup run; returning false
        // without calling super skips the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Atras();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removes what this screen may have written without saving: the transaction's saldo records,
     * notes created but never charged, and each NC entry of the selection.
     */
    void BorrarProntoPagoySaldoUsado() {
        EmpresasSaldos.Delete(context, f, f.Cuenta, idtransaccion);
        PedidosxCobrar.deleteNotasNuevasSinCobrar(context, f, cuenta);
        String[] listadofacturas = seleccionfacturas.split("⧟");
        for (String s: listadofacturas) {
            String[] split1 = s.split("→");
            // Entries without → are skipped; for example "31→NC" deletes pedido 31, while "12→FAC"
            // is kept.
            if (split1.length > 1) {
                int idpedido = f.FixInt(split1[0]);
                if (split1[1].equalsIgnoreCase("NC"))
                    PedidosxCobrar.delete(context, f, cuenta, idpedido);
            }
        }
    }

    /**
     * Leaves toward the company's pending documents, or toward the main menu when no company id is
     * set. With unsaved payment changes it first asks whether to save.
     */
    void Atras() {
        if (FormasPago.CambiosRealizados) {
            f.AlertDialogGo(
                    getString(R.string.CambiosDetectados),
                    getString(R.string.CambiosRealizadosDetectados),
                    R.string.Si, 0, R.string.No,
                    (dialog, which) -> {
                        dialog.dismiss();
                        dialog.cancel();
                        // Saying yes saves with no button to disable; setGuardarPago may still
                        // show its own confirmations.
                        setGuardarPago(null, lblTotalCobrar, lblDebe, chkGenerarRecibo, empresa);
                    },
                    null,
                    (dialog, which) -> {
                        // Saying no drops the changes: the flag is cleared and the same cleanup
                        // and navigation as the no-changes path run.
                        FormasPago.CambiosRealizados = false;
                        if (idempresa > 0) {
                            BorrarProntoPagoySaldoUsado();
                            Bundle extras = new Bundle();
                            extras.putLong("idempresa", idempresa);
                            Intent clientesform = new Intent(context, PedidosxCobrarForm.class);
                            clientesform.putExtras(extras);
                            startActivity(clientesform);
                        }
                        else
                            startActivity(new Intent(context, MenuPrincipal.class));
                        finish();
                    }
            );
        } else {
            if (idempresa > 0) {
                BorrarProntoPagoySaldoUsado();
                Bundle extras = new Bundle();
                extras.putLong("idempresa", idempresa);
                Intent clientesform = new Intent(context, PedidosxCobrarForm.class);
                clientesform.putExtras(extras);
                startActivity(clientesform);
                finish();
            }
            else {
                startActivity(new Intent(context, MenuPrincipal.class));
                finish();
            }
        }
    }

    /**
     * Checks the payment before saving. A payment must exist; with pronto pago applied nothing may
     * stay unpaid. Otherwise a partial payment or an overpayment needs confirmation before
     * ExecutePago runs.
     */
    void setGuardarPago(Button Guardar, TextView lblTotalCobrar, TextView lblDebe, CheckBox chkGenerarRecibo, Empresas empresa) {
        String[] listadofacturas = layoutListadoPedidos.getTag().toString().split("⧟");
        String transaccion = layoutOperaciones.getTag().toString();
        // Read from the lblDebe tag: positive means part is unpaid, zero means exact payment, and
        // negative means overpaid.
        BigDecimal Faltante = f.FixBigDecimal(lblDebe.getTag().toString());
        // PayPal payments skip both the partial-payment and the overpayment confirmations.
        boolean esPayPal = transaccion.toLowerCase(Locale.ROOT).contains("paypal");
        if (!f.EsVacio(transaccion)) {
            if (prontoPagoAplicado && Faltante.compareTo(BigDecimal.ZERO) > 0) {
                f.AlertDialog(R.string.ErrorNoEditableProntoPagoAplicado);
            }
            else {
                if (Faltante.compareTo(BigDecimal.ZERO) > 0 && !esPayPal) {
                    int mensaje;
                    // The count includes NC entries, so more than one entry picks the
                    // multi-document text.
                    if (listadofacturas.length > 1)
                        mensaje = R.string.PagoParcialMultiDocumentos;
                    else
                        mensaje = R.string.PagoParcialUnDocumento;
                    f.AlertDialogGo(
                            context.getString(R.string.PagoParcial),
                            context.getString(mensaje)
                            , R.string.Aceptar, 0, R.string.Cancelar,
                            (dialog, which) -> ExecutePago(Guardar, lblTotalCobrar, Faltante, chkGenerarRecibo, empresa),
                            null,
                            (dialog, which) -> {
                                dialog.cancel();
                                dialog.dismiss();
                            }
                    );
                }
                else if (Faltante.compareTo(BigDecimal.ZERO) < 0 && !esPayPal){
                    f.AlertDialogGo(context.getString(R.string.SaldoDisponible), context.getString(R.string.SaldoAFavor), R.string.Aceptar, 0, R.string.Cancelar,
                            (dialog, which) -> ExecutePago(Guardar, lblTotalCobrar, Faltante, chkGenerarRecibo, empresa),
                            null, (dialog, which) -> {
                                dialog.cancel();
                                dialog.dismiss();
                            });
                }
                else {
                    // Reached when nothing is missing, or with a PayPal payment whatever the
                    // balance.
                    ExecutePago(Guardar, lblTotalCobrar, Faltante, chkGenerarRecibo, empresa);
                }
            }
        } else
            f.AlertDialog(R.string.Cobrar, R.string.ErrorFormaPago);
    }

    void ExecutePago(Button Guardar, TextView lblTotalCobrar, BigDecimal Faltante, CheckBox chkGenerarRecibo, Empresas empresa) {
        // Disabling and unbinding the button stops a second tap from recording the payment twice;
        // the pronto pago button is hidden as well.
        if (Guardar != null) {
            Guardar.setEnabled(false);
            Guardar.setOnClickListener(null);
            Guardar.setText(R.string.Guardando);
            btnProntoPago.setVisibility(View.GONE);
        }
        String[] listadofacturas = layoutListadoPedidos.getTag().toString().split("⧟");
        // The total being charged is the sum of the amounts set on the rows.
        BigDecimal totalCobrado = f.FixBigDecimal(lblTotalCobrar.getTag().toString()).setScale(5, RoundingMode.HALF_EVEN);
        // Amount actually paid is the total minus what is missing. Example: a total of 150 with 30
        // missing gives 120; a total of 100 with -30 missing gives 130.
        BigDecimal debisponible = totalCobrado.subtract(Faltante);
        // debe keeps that paid amount, while debisponible is used up document by document.
        BigDecimal debe = debisponible;
        String transaccion = layoutOperaciones.getTag().toString();
        // Clears the flag so Atras will not prompt again after this save.
        FormasPago.CambiosRealizados = false;
        // Only the exact, case-sensitive text PayPal is removed; the rest of the transaction
        // string is stored as entered.
        transaccion = transaccion.replace("PayPal", "");
        Log.d(TAG, "\n");
        Log.d(TAG, "******************************************");
        Log.d(TAG, "ExecutePago: totalCobrar: " + totalCobrado.doubleValue());
        Log.d(TAG, "ExecutePago: saldoCobrado: " + debisponible.doubleValue());
        Log.d(TAG, "ExecutePago: transaccion: " + transaccion);
        Log.d(TAG, "------------------------------------------");

        PedidosxCobrar pedidosxCobrar = new PedidosxCobrar(context, f, cuenta);
        PedidosAbonos pedidosAbonos = new PedidosAbonos(context, f, cuenta);
        String fecha = f.FechaHoraDB();
        for (String itemLista : listadofacturas) {
            String[] pedido = itemLista.split("→");
            if (pedido.length > 0) {
                long idPedido = f.FixLong(pedido[0]);
                String documento1 = pedido[1];
                // Each amount view is found through the pedido id it was given as its view id.
                TextView tempMontoSeleccionado = layoutListadoPedidos.findViewById(Integer.parseInt(pedido[0]));
                boolean mostrarNotaCredito = !f.MostrarNotaCreditoSeparada && !pedido[1].equalsIgnoreCase("NC");
                pedidosxCobrar.getDatos(idPedido, mostrarNotaCredito);
                pedidosxCobrar.getIdPedido();
                // MontoBase holds the amount set for this document, which is its full debt unless
                // it was edited.
                BigDecimal montoDocumento = f.FixBigDecimal(tempMontoSeleccionado.getTag(R.string.MontoBase).toString());
                Log.d(TAG, "ExecutePago: totalCobrar: " + totalCobrado.doubleValue());
                Log.d(TAG, "ExecutePago: montoDocumento: " + montoDocumento.doubleValue());
                Log.d(TAG, "ExecutePago: totalCobrado.compareTo(montoDocumento): " + (totalCobrado.compareTo(montoDocumento)));
                // True only when something is missing; the paid amount is then shared out in list
                // order instead of paying each amount in full.
                if (totalCobrado.compareTo(debisponible) > 0) {
                    Log.d(TAG, "\n");
                    Log.d(TAG, "-----------------------------");
                    Log.d(TAG, "ExecutePago: totalcobrado es mayor que debe. ABONO PARCIAL");
                    // NC rows and rows with amounts of zero or less keep their own amount and do
                    // not use up the paid amount.
                    if (!documento1.equalsIgnoreCase("NC") && montoDocumento.compareTo(BigDecimal.ZERO) > 0) {
                        // Example: with documents of 100 and 50 and 120 paid, the first takes 100
                        // and leaves 20, and the second gets 20. Any later document gets 0.
                        if (debisponible.compareTo(montoDocumento) <= 0) {
                            // El saldo restante cubre solo una parte del documento
                            montoDocumento = debisponible;
                            debisponible = debisponible.subtract(debisponible);
                        } else if (debisponible.compareTo(montoDocumento) > 0) {
                            debisponible = debisponible.subtract(montoDocumento);
                        }
                    }
                }
                Log.d(TAG, "\n");
                Log.d(TAG, "***********************************");
                Log.d(TAG, "ExecutePago: Documento: " + documento1 + " " + pedidosxCobrar.getNumero());
                Log.d(TAG, "ExecutePago: montoDocumento: " + montoDocumento.doubleValue());
                Log.d(TAG, "ExecutePago: saldoCobrado: " + debisponible.doubleValue());
                Log.d(TAG, "------------------------------------");
                // Documents left at 0 get no abono record and are not marked by setUsage.
                if (montoDocumento.compareTo(BigDecimal.ZERO) != 0) {
                    // Recorded against the invoiced pedido in the base currency at rate 1.0 for
                    // both currencies, under this transaction id and a single timestamp shared by
                    // all documents.
                    pedidosAbonos.Add(pedidosxCobrar.getIdPedidoFacturado(),
                            idempresa,
                            documento1,
                            pedidosxCobrar.getNumero(),
                            transaccion,
                            fecha,
                            montoDocumento.doubleValue(),
                            idtransaccion,
                            f.MonedaBase,
                            1.0,
                            f.MonedaBase,
                            1.0,
                            idPedido,
                            true);
                    pedidosxCobrar.setUsage();
                }
            }
        }
        Log.d(TAG, "\n");
        Log.d(TAG, "***************************************");
        Log.d(TAG, "ExecutePago: Total a cobrar: " + totalCobrado.doubleValue());
        Log.d(TAG, "ExecutePago: Saldo disponible: " + debe.doubleValue());
        Log.d(TAG, "ExecutePago: Total a cobrar es menor que el Saldo disponible: " + (totalCobrado.compareTo(debe) < 0) + " (Deja pendiente saldo a favor)");
        Log.d(TAG, "ExecutePago: Total a cobrar es mayor que el Saldo disponible: " + (totalCobrado.compareTo(debe) > 0) + " (Crea un abono parcial de los documentos)");
        Log.d(TAG, "ExecutePago: Total a cobrar es igual que el Saldo disponible: " + (totalCobrado.compareTo(debe) == 0) + " (Pago completo de los documentos)");
        Log.d(TAG, "-------------------------------------");
        // Logs a charge visit for the company with the transaction string.
        ControlVisita.Add(context, f, f.Cuenta, R.string.Cobrar, empresa.getIdEmpresa(), transaccion);
        // When debe exceeds the total, the customer overpaid: for 130 paid on 100 the saldo is 30,
        // which goes to the saldo dialog. Otherwise ReciboPago.Generar runs, and both paths
        // receive the checkbox state.
        if (totalCobrado.subtract(debe).compareTo(BigDecimal.ZERO) < 0) {
            BigDecimal SaldoAFavor = (totalCobrado.subtract(debe)).multiply(BigDecimal.valueOf(-1L));
            Log.d(TAG, "**********************************************************");
            Log.d(TAG, "ExecutePago: Saldo a Favor: " + SaldoAFavor.doubleValue());
            Log.d(TAG, "**********************************************************");
            f.AlertDialogSaldo(this, empresa, SaldoAFavor, idtransaccion, transaccion, chkGenerarRecibo.isChecked());
        } else {
            ReciboPago.Generar(this, f, empresa, null, null, idtransaccion, transaccion, chkGenerarRecibo.isChecked());
        }
    }

    /**
     * Discards every payment entered on this screen. It deletes the transaction's saldo records
     * when an id exists and clears the transaction string and SaldoUsado tag. It also removes the
     * payment rows, including the hint.
     */
    void EliminarSaldoUsado(String idtransaccion) {
        if (!f.EsVacio(idtransaccion)) {
            EmpresasSaldos.Delete(context, f, cuenta, idtransaccion);
        }
        layoutOperaciones.setTag("");
        layoutOperaciones.setTag(R.string.SaldoUsado, "");
        layoutOperaciones.removeAllViews();
    }

    /**
     * Static so it holds no hidden reference to the screen instance; it carries only the activity,
     * helper and targets captured when it was built, so targets assigned afterwards are not seen.
     */
    private static class HandlerLoadHelp extends Handler {
        final Activity activity;
        final Funciones f;
        final ViewTarget targetAbonar,
                targetDeshacer,
                targetProntoPago,
                targetButtonAgregar;

        public HandlerLoadHelp(Activity activity, Funciones f, ViewTarget targetAbonar, ViewTarget targetDeshacer, ViewTarget targetProntoPago, ViewTarget targetButtonAgregar) {
            this.f = f;
            this.activity = activity;
            this.targetAbonar = targetAbonar;
            this.targetDeshacer = targetDeshacer;
            this.targetProntoPago = targetProntoPago;
            this.targetButtonAgregar = targetButtonAgregar;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs on the main looper that the handler was created on, after onPostCreate has
            // finished.
            ShowCaseHelpView.CobrarDocumentosSeleccionados(activity, f, targetAbonar, targetDeshacer, targetProntoPago, targetButtonAgregar);
        }
    }
}
