/*
 * Builds the payment-method dialogs used when collecting a debt, and records each accepted payment
 * as a row inside a LinearLayout the caller supplies. Show lets the user pick a method, and in
 * multi-currency mode also a currency and exchange rate. addEfectivo, addDeposito or
 * addTransaccion then open an input dialog whose accept button calls transaccion. transaccion
 * draws the row, appends its bracketed code to the container's tag and rewrites the owed label.
 * The owed amount travels in the owed TextView's tag in base currency, txtTipoCambio holds the
 * rate that every step parses again, and currencyISO is set only by changeRate. Deleting a row
 * reverses its code text, its amounts and any balance it used.
 */
package net.dortalia.android.funciones;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static net.dortalia.android.funciones.Funciones.CrashlyticsLogException;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.res.ResourcesCompat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.dortalia.android.R;
import net.dortalia.android.enumeradores.SaldoFormasPago;

/**
 * Holds the views shared by every dialog of one payment session. The currency spinner, the balance
 * radio button and the exchange-rate label are created once in the constructor and reused by Show
 * and the methods it calls.
 */
public class FormasPago {
    public static final String TAG = "FormasPago";
    private final Context context;
    private final Funciones f;
    /**
     * Match-parent width with weight 1 and 15-pixel margins from the four fields below. Most child
     * views in every dialog are added with this same instance.
     */
    private final LinearLayout.LayoutParams params;
    private final AppCompatSpinner spinnerMonedas;
    /**
     * Radio button for paying from the company's available balance. It starts hidden, and only
     * changeRate makes it visible, when the balance in currencyISO is above zero.
     */
    private final RadioButton rdbSaldo;
    /**
     * Its text is the rate, parsed with FixBigDecimal at each use. A converted amount is the base
     * amount times this value; for example 100 in base at rate 36.5 gives 3650 in currencyISO.
     */
    private final TextView txtTipoCambio;
    private final Cuentas cuenta;
    private final Empresas empresa;
    /**
     * Only used inside the description written when a balance is consumed in addTransaccion.
     */
    public final String idtransaccion;
    /**
     * Margin values fed into params; they are not read anywhere else.
     */
    private final int left = 15;
    private final int top = 15;
    private final int right = 15;
    private final int bottom = 15;
    private final InputFilter filter;
    /**
     * Stays empty until changeRate runs. Every label, dialog title and process code built
     * afterwards embeds its current value.
     */
    private String currencyISO = ""; // ISO de transaccion
    /**
     * Keyed by the generated view id of each row's amount label, with the amount in base currency.
     * transaccion adds an entry for every row, deleting a deposit row removes its entry, and
     * tapping a deposit's amount replaces the whole map with a new empty one.
     */
    public Map<String, BigDecimal> montoTransaccionChequeDeposito;
    /**
     * Static, so it is shared by all instances. It is set true whenever any dialog here accepts a
     * transaction and is never reset in this class.
     */
    public static boolean CambiosRealizados;

    /**
     * Stores the collaborators and builds the shared views. No dialog appears until Show is
     * called, and the map of deposit amounts starts empty.
     */
    public FormasPago(final Context context, final Funciones f, final Cuentas cuentas,
                      final Empresas empresas, final String IDT) {
        this.f = f;
        this.context = context;
        this.cuenta = cuentas;
        this.empresa = empresas;
        this.idtransaccion = IDT;
        this.montoTransaccionChequeDeposito = new HashMap<String, BigDecimal>();

        // Weight 1 together with match-parent width lets sibling views added with these params
        // split the row evenly.
        params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1);
        params.setMargins(left, top, right, bottom);
        spinnerMonedas = new AppCompatSpinner(context);

        // Built with the platform radio style. It is kept GONE until changeRate finds a positive
        // balance for the chosen currency.
        rdbSaldo = new RadioButton(context, null, android.R.attr.radioButtonStyle);
        rdbSaldo.setLayoutParams(f.params());
        rdbSaldo.setVisibility(View.GONE);

        // TextView que muestra el tipo de cambio
        txtTipoCambio = f.ControlText("1.00000", f.params(WRAP_CONTENT, context.getResources().getDimension(R.dimen.teclado_numerico)), true);
        // The label starts at 1.00000, so base-currency work needs no conversion until a rate is
        // entered. The link colour and clickable state signal that tapping it reopens the rate
        // prompt.
        txtTipoCambio.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorLinkAzul, null));
        txtTipoCambio.setPadding(10, 10, 10, 10);
        txtTipoCambio.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        txtTipoCambio.setClickable(true);
        // Tapping the rate calls changeRate for the spinner's current item. When nothing is
        // selected, the toString helper turns null into an empty string instead of failing.
        txtTipoCambio.setOnClickListener(view ->
                changeRate(this.toString(spinnerMonedas.getSelectedItem()), spinnerMonedas, empresa));

        // InputFilter usado en los campos de Edit Text
        filter = (source, start, end, dest, dstart, dend) -> {
            // Returning this empty string discards the whole inserted chunk. Returning null at the
            // end keeps the input unchanged, as the InputFilter contract defines.
            String result = "";
            // Only the inserted range start to end is checked, and letters, digits, underscore and
            // hyphen are allowed. Typing "AB-12" passes, while pasting "AB 12" is dropped entirely
            // because of the space.
            for (int pos = start; pos < end; pos++) {
                if (!Character.isLetterOrDigit(source.charAt(pos)) &&
                        !Character.toString(source.charAt(pos)).equals("_") &&
                        !Character.toString(source.charAt(pos)).equals("-")) {
                    // The message is shown once, at the first disallowed character, and the loop
                    // stops there.
                    f.MensajeCorto(context, R.string.CaracterNoValido);
                    return result;
                }

            }
            // If not returned before, then all source within bounds are valid
            return null;
        };
    }

    // Muestra el cuadro de dialogo
    public void Show(final String rowString, final LinearLayout ll, final TextView debe, final BigDecimal importe) {

        // A non-empty plain tag on ll means transaccion has already appended payment codes to this
        // container. That state is what blocks the card option further down.
        final String tagContenedor = this.toString(ll.getTag());

        // Creamos el contenedor de los valores y se aplica al AlertDialog
        final LinearLayout contenedor = new LinearLayout(context);
        contenedor.setOrientation(LinearLayout.VERTICAL);
        // The transparent background lets the dialog's dark theme show through, while light mode
        // gets explicit white.
        contenedor.setBackgroundColor(f.ModoOscuroActivado() ? Color.TRANSPARENT : Color.WHITE);
        contenedor.setLayoutParams(params);

        // Spinner Monedas
        if (f.EsMultiple) {
            // position defaults to 0, so if no currency matches MonedaBase the first entry is
            // preselected.
            int position = 0;
            int count = 0;
            List<String> spinnerArray = new ArrayList<String>();

            // Objetos de monedas
            Monedas monedas = new Monedas(f);
            // Currencies are listed in getLista order. The index of the one equal to MonedaBase,
            // compared without case, is remembered for preselection; if several match, the last
            // one wins.
            for (Monedas item : monedas.getLista()) {
                if (item.ISO.equalsIgnoreCase(f.MonedaBase)) {
                    position = count;
                }
                spinnerArray.add(item.ISO);
                count++;
            }

            // LinearLayout Tipo de Cambio
            LinearLayout llCambioMoneda = new LinearLayout(context);
            llCambioMoneda.setOrientation(LinearLayout.HORIZONTAL);
            llCambioMoneda.setLayoutParams(f.params(2f));

            // Etiqueta de Tipo de Cambio
            TextView lblTipoCambio = f.ControlLabel(R.string.TipoCambio);
            llCambioMoneda.addView(lblTipoCambio, f.params(1f));

            // Agregar el TextView del tipo de cambio
            llCambioMoneda.addView(txtTipoCambio, f.params(1f));

            // LinearLayout para el selection del spinner de las monedas
            LinearLayout llMonedas = new LinearLayout(context);
            llMonedas.setOrientation(LinearLayout.HORIZONTAL);
            llMonedas.setLayoutParams(f.params(2f));

            // Etiqueta de Moneda
            TextView lblSelectorMonedas = f.ControlLabel(R.string.SeleccionarMoneda);
            llMonedas.addView(lblSelectorMonedas, f.params(1f));

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    context, R.layout.simple_spinner_item_right, spinnerArray);
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            spinnerMonedas.setAdapter(adapter);

            // Each selection calls changeRate. That updates currencyISO and, for a non-base
            // currency, prompts for a rate that is written into txtTipoCambio.
            spinnerMonedas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    String currency = (String) FormasPago.this.spinnerMonedas.getItemAtPosition(position);
                    changeRate(currency, spinnerMonedas, empresa);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });

            // Preselects the base currency, so a new dialog begins at rate 1 unless the user
            // changes it.
            spinnerMonedas.setSelection(position);
            llMonedas.addView(spinnerMonedas, f.params(1f));

            // Agregamos la seccion de Seleccionar mondeda al contenedor
            contenedor.addView(llMonedas, f.params(0, 20, 20, 0));

            // Agregamos la seccion de agregar tipo de cambio al contenedor
            contenedor.addView(llCambioMoneda, f.params(10, 20, 20, 20));
        }

        //region RadioButtons
        RadioGroup rbGroup = new RadioGroup(context);
        // One radio button is built per method. Only the buttons added to rbGroup further down
        // appear, and the group keeps at most one checked.
        RadioButton rdbEfectivo = new RadioButton(context, null, android.R.attr.radioButtonStyle);
        rdbEfectivo.setText(R.string.CobroEfectivo);
        rdbEfectivo.setLayoutParams(f.params());

        RadioButton rdbCheque = new RadioButton(context, null, android.R.attr.radioButtonStyle);
        rdbCheque.setText(R.string.CobroCheque);
        rdbCheque.setLayoutParams(f.params());

        RadioButton rdbDeposito = new RadioButton(context, null, android.R.attr.radioButtonStyle);
        rdbDeposito.setText(R.string.CobroDeposito);
        rdbDeposito.setLayoutParams(f.params());

        RadioButton rdbTransferencia = new RadioButton(context, null, android.R.attr.radioButtonStyle);
        rdbTransferencia.setText(R.string.CobroTransferencia);
        rdbTransferencia.setLayoutParams(f.params());

        RadioButton rdbRetencionISLR = new RadioButton(context, null, android.R.attr.radioButtonStyle);
        rdbRetencionISLR.setText(R.string.CobroRetencionISLR);
        rdbRetencionISLR.setLayoutParams(f.params());

        RadioButton rdbRetencionIVA = new RadioButton(context, null, android.R.attr.radioButtonStyle);
        rdbRetencionIVA.setText(R.string.CobroRetencionIVA);
        rdbRetencionIVA.setLayoutParams(f.params());


        // rdbSaldo goes first in the group. Its visibility comes only from changeRate, so it stays
        // hidden until a currency with a positive balance has been evaluated.
        rbGroup.addView(rdbSaldo);
        rbGroup.addView(rdbEfectivo);
        rbGroup.addView(rdbCheque);
        rbGroup.addView(rdbDeposito);
        rbGroup.addView(rdbTransferencia);

        RadioButton rdbPaypal = new RadioButton(context, null, android.R.attr.radioButtonStyle);
        // The card option is offered in two cases, and both need PayPalActivo: multi-currency with
        // the base currency selected at build time, or single-currency whose Moneda is "$". One
        // case requires EsMultiple and the other its negation, so the exclusive-or behaves like a
        // plain or.
        final boolean EsMultiPagoBase = (f.EsMultiple && f.PayPalActivo && this.toString(spinnerMonedas.getSelectedItem()).equals(f.MonedaBase));
        final boolean EsMonoPago = (!f.EsMultiple && f.PayPalActivo && f.Moneda.equals("$"));
        if (EsMultiPagoBase ^ EsMonoPago) {
            rdbPaypal.setText(R.string.CobroTarjetaPaypal);
            rdbPaypal.setLayoutParams(f.params());
            // Si el contenedor tiene tag, se anulo el mezclar el cobro con TC.
            if (!f.EsVacio(tagContenedor)) {
                // The click unchecks the button straight away and explains the steps in an HTML
                // dialog. The card method therefore cannot be selected once other payments exist
                // in the container.
                rdbPaypal.setOnClickListener(view -> {
                    rdbPaypal.setChecked(false);
                    String mensaje = "No se puede mezclar con otras formas de pago." +
                            "<p>Primero: complete el pago actual:</p>" +
                            "<ul><li>Ajuste el monto de la factura en <strong>Abonar</strong></li>" +
                            "<li>Guarde el pago actual</li></ul>" +
                            "<p>Segundo: cree un proceso de pago nuevo</p>" +
                            "<ul><li>Selecciona tarjeta de crédito</li>" +
                            "<li>Envía el cobro faltante al cliente</li></ul>";
                    f.AlertDialogHtml(context.getString(R.string.CobroTarjetaPaypal), mensaje);
                });
            }
            rbGroup.addView(rdbPaypal);
        }

        // Si es contribuyente especial
        if (empresa.getEsContribuyente()) {
            // Both retention options are added only when the company is a special taxpayer.
            rbGroup.addView(rdbRetencionISLR);
            rbGroup.addView(rdbRetencionIVA);
        }

        contenedor.addView(rbGroup);
        //endregion

        final ScrollView scrollView = new ScrollView(context);
        scrollView.addView(contenedor);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(scrollView);
        builder.setTitle(R.string.FormaDePago);
        builder.setIcon(R.drawable.iccon_payment);
        // The if/else order decides the outcome, and only the first checked method acts. If
        // nothing is checked, the dialog closes and nothing is added.
        builder.setPositiveButton(context.getString(R.string.Aceptar), (dialog, which) -> {
            // Si se selecciono MiSaldo
            if (rdbSaldo.isChecked()) {
                // Compares the balance available in currencyISO with importe converted at the
                // current rate. For example, importe 100 at rate 36.5 needs 3650; with 2000
                // available, addTransaccion receives 2000 as a cap, otherwise it receives null and
                // the full amount.
                EmpresasSaldos saldo = empresa.getSaldo(currencyISO);
                if (saldo.Disponible < importe.multiply(f.FixBigDecimal(this.toString(txtTipoCambio.getText()))).doubleValue())
                    addTransaccion(R.string.SaldoDisponible, ll, debe, importe, f.FixBigDecimal(saldo.Disponible));
                else
                    addTransaccion(R.string.SaldoDisponible, ll, debe, importe, null);
            } else if (rdbCheque.isChecked()) {  // Si se selecciono Cheque
                addTransaccion(R.string.CobroCheque, ll, debe, importe, null);
            } else if (rdbDeposito.isChecked()) { // Si se selecciono Deposito
                addDeposito(ll, debe, importe);
            } else if (rdbEfectivo.isChecked()) { // Si se selecciono Efectivo
                addEfectivo(ll, debe, importe);
            } else if (rdbTransferencia.isChecked()) {  // Si se selecciono Transferencia
                addTransaccion(R.string.CobroTransferencia, ll, debe, importe, null);
            } else if (rdbRetencionISLR.isChecked()) {  // Si se selecciono Retencion ISLR
                addTransaccion(R.string.CobroRetencionISLR, ll, debe, importe, null);
            } else if (rdbRetencionIVA.isChecked()) {  // Si se selecciono Retencion IVA
                addTransaccion(R.string.CobroRetencionIVA, ll, debe, importe, null);
            } else if (rdbPaypal.isChecked()) {  // Si se cobro con PayPal
                // The invitation is only prepared when a network connection is available;
                // otherwise an error dialog is shown.
                if (!f.isNetworkAvailable(context)) {
                    f.AlertDialog(context.getString(R.string.Cobrar), context.getString(R.string.ErrorSinConexion));
                } else {
                    // Intentamos enviar una invitacion de pago con tarjeta de credito
                    final String EmpresaNombre = f.EmpresaNombre;
                    // One PedidosxCobrar object is reused for every document. Each getDatos call
                    // reloads it before its fields are appended to the text.
                    PedidosxCobrar pedidosxCobrar = new PedidosxCobrar(context, f, cuenta);
                    StringBuilder docs = new StringBuilder();

                    // rowString holds one entry per document separated by one symbol, and inside
                    // an entry the fields are separated by another. Only the first field, the
                    // document id parsed as a long, is used here.
                    String[] idDocs = rowString.split("⧟");
                    for (String idDoc : idDocs) {
                        String[] datos = idDoc.split("→");
                        // The second argument is the negation of MostrarNotaCreditoSeparada,
                        // passed through to getDatos.
                        pedidosxCobrar.getDatos(f.FixLong(datos[0]), !f.MostrarNotaCreditoSeparada);
                        docs.append(pedidosxCobrar.getDocumento());
                        docs.append(" ");
                        docs.append(pedidosxCobrar.getNumero());
                        docs.append(" - ");
                        docs.append(f.FormatFecha(pedidosxCobrar.getFecha()));
                        docs.append("\n");
                        docs.append(" Pagar: ");
                        docs.append(f.MonedaBase);
                        docs.append(" ");
                        docs.append(f.FormatNumber(pedidosxCobrar.getDebe()));
                        docs.append("\n\n");
                    }

                    try {
                        // The whole rowString is taken as UTF-8, Base64-encoded and then
                        // URL-encoded into the ds parameter of a link built from the account URL.
                        byte[] data = rowString.getBytes(StandardCharsets.UTF_8);
                        // The total shows currencyISO in multi-currency mode and f.Moneda()
                        // otherwise, followed by importe formatted.
                        String invitacion = "Hola " + empresa.getNombre() + "," +
                                "\n\nHa solicitado efectuar el pago con tarjeta de crédito de los " +
                                "documentos pendientes que tiene con: " + EmpresaNombre +
                                "\n\nDocumentos a pagar:\n\n" + docs.toString() +
                                "\nTotal: " + (f.EsMultiple ? currencyISO : f.Moneda()) + " " + f.FormatNumber(importe) +
                                "\nFecha: " + f.FechaHoy() +
                                "\n\nSiga el enlace para ver el detalle de los documentos y efectuar el pago:\n" + cuenta.getUrl() +
                                "/home.aspx?option=pay&ds=" + f.URLEncoder(Base64.encodeToString(data, Base64.DEFAULT)) +
                                "\n\nEnviado por: " + cuenta.getNombreCompleto();

                        // Accepting shares the invitation text, adds a zero-amount row labelled
                        // for the card method so the container shows the pending payment, and then
                        // dismisses. Cancelling only dismisses.
                        f.AlertDialogGo(context.getString(R.string.CobroTarjetaPaypal), context.getString(R.string.AyudaTarjetCredito),
                                R.string.Aceptar, 0, R.string.Cancelar, (dList, which1) -> {
                                    // Compartir la invitacion
                                    f.shareContent(invitacion, "Pagar documentos usando PayPal");
                                    // With zero amounts, transaccion rewrites the owed label from
                                    // the owed tag as it already stands, and appends the literal
                                    // code to ll's plain tag.
                                    transaccion(ll, debe, "PayPal", "PayPal", "Se procesara al recibir el pago", BigDecimal.ZERO, BigDecimal.ZERO, false);
                                    dList.dismiss();
                                }, null, (dList, which12) -> dList.dismiss());
                    } catch (Exception e) {
                        // Si ocurre algun error con la invitación
                        CrashlyticsLogException(e);
                        // Any failure while building or sharing the invitation is logged and its
                        // message shown, and no row is added.
                        f.AlertDialog(e.getMessage());
                    }
                }
            }
        });

        // cancel dismisses the method dialog without adding any payment.
        builder.setNegativeButton(context.getString(R.string.Cancelar), (dialog, which) -> dialog.cancel());
        builder.show();
    }

    // Añade las transacciones de cheques
    private void addDeposito(final LinearLayout ll, final TextView debe, final BigDecimal amount) {
        // Le aplicamos la trasa de conversion para MultiPago
        final BigDecimal tc = f.FixBigDecimal(toString(txtTipoCambio.getText()));

        // contenedor collects the cheques attached to this deposit. Its CobroCheque tag holds
        // their concatenated codes, and MontoConvertido and MontoBase hold running sums. All start
        // empty or zero, addTransaccion with AgregarCheque adds to the sums, and transaccion
        // appends the codes.
        final LinearLayout contenedor = new LinearLayout(context);
        contenedor.setTag(R.string.CobroCheque, "");
        contenedor.setTag(R.string.MontoConvertido, 0);
        contenedor.setTag(R.string.MontoBase, 0);

        contenedor.setOrientation(LinearLayout.VERTICAL);
        contenedor.setLayoutParams(params);

        // Outer vertical layout of the deposit form. Its children are added further down in a
        // fixed order.
        final LinearLayout deposito = new LinearLayout(context);
        deposito.setOrientation(LinearLayout.VERTICAL);
        deposito.setPadding(15, 15, 15, 15);
        deposito.setBackgroundColor(Color.WHITE);

        // Etiqueta
        final TextView lblDebeCheque = f.ControlLabel(context.getString(R.string.Debe) + ": " + currencyISO + " " + f.FormatNumber(amount.multiply(tc)), Gravity.CENTER);
        // Both amounts owed for this deposit are kept on the label, rounded to 5 decimals with
        // HALF_EVEN; for example 10.123456 becomes 10.12346. The add-cheque button reads the base
        // value back.
        lblDebeCheque.setTag(R.string.MontoBase, amount.setScale(5, RoundingMode.HALF_EVEN));
        lblDebeCheque.setTag(R.string.MontoConvertido, amount.multiply(tc).setScale(5, RoundingMode.HALF_EVEN));
        lblDebeCheque.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorNegroDortaLia, null));

        // Banco
        final EditText txtBanco = f.ControlEdit("", R.string.CobroBanco, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, params);

        // Fecha de pago
        final TextView lblFecha = new TextView(context);
        lblFecha.setText(f.FechaHoy());
        lblFecha.setTextColor(Color.BLUE);
        // The date label carries UTC and local timestamps in its tags, while its text starts as
        // today's date.
        lblFecha.setTag(R.string.UTC, f.getFechaUTC());
        lblFecha.setTag(R.string.LOCAL, f.FechaHoraDB());
        lblFecha.setBackgroundResource(R.drawable.background_edit_text);
        lblFecha.setPadding(20, 30, 20, 30);
        // Tapping opens the shared date picker on this label. A NumberFormatException is logged
        // instead of crashing.
        lblFecha.setOnClickListener((View view) -> {
            try {
                f.DatePickerDialog(context, lblFecha);
                f.OcultarTeclado(lblFecha);
            } catch (NumberFormatException e) {
                CrashlyticsLogException(e);
                e.printStackTrace();
            }
        });

        // Numero del cheque
        final EditText txtNumero = f.ControlEdit("", R.string.CobroNumero, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, params);
        // InputFilter para el numero de depositos
        InputFilter[] editFilters = txtNumero.getFilters();
        // The existing filters from ControlEdit are copied and the shared character filter is
        // appended, so both keep applying to the number.
        InputFilter[] newFilters = new InputFilter[editFilters.length + 1];
        System.arraycopy(editFilters, 0, newFilters, 0, editFilters.length);
        newFilters[editFilters.length] = filter;
        txtNumero.setFilters(newFilters);

        final LinearLayout monto = new LinearLayout(context);
        monto.setOrientation(LinearLayout.HORIZONTAL);

        // This is the cash part of the deposit and starts at zero. Its tags hold the converted and
        // base amounts that the keypad updates, plus the Cambiar flag.
        final TextView txtMonto = new TextView(context);
        txtMonto.setText(f.FormatNumber(0L));
        txtMonto.setTag(R.string.MontoConvertido, 0);
        txtMonto.setTag(R.string.MontoBase, 0);
        txtMonto.setTag(R.string.Cambiar, "0");
        txtMonto.setBackgroundResource(R.drawable.background_edit_text);
        txtMonto.setPadding(20, 30, 20, 30);
        txtMonto.setTextColor(Color.BLUE);
        // Tapping resets the whole deposit. The owed label goes back to the full amount, the
        // shared map is replaced, the cheque list and its tags are cleared, and then the numeric
        // keypad edits this field using the current rate and lblDebeCheque. Any cheques added
        // before must be entered again.
        txtMonto.setOnClickListener(view -> {
            final BigDecimal montoConvertido = amount.multiply(tc).setScale(5, RoundingMode.HALF_EVEN);
            final BigDecimal montoBase = amount.setScale(5, RoundingMode.HALF_EVEN);

            lblDebeCheque.setText(context.getString(R.string.Debe) + ": " + currencyISO + " " + f.FormatNumber(montoConvertido));
            lblDebeCheque.setTag(R.string.MontoConvertido, montoConvertido);
            lblDebeCheque.setTag(R.string.MontoBase, montoBase);
            // Replacing the field means the add-cheque sum starts from an empty map. Rows created
            // earlier keep a reference to the previous map in their amount label's tag.
            montoTransaccionChequeDeposito = new HashMap<String, BigDecimal>();

            txtMonto.setText(f.FormatNumber((montoConvertido)));
            txtMonto.setTag(R.string.MontoConvertido, montoConvertido);
            txtMonto.setTag(R.string.MontoBase, montoBase);
            txtMonto.setTag(R.string.Cambiar, "0");
            contenedor.setTag(R.string.CobroCheque, "");
            contenedor.setTag(R.string.MontoConvertido, 0);
            contenedor.setTag(R.string.MontoBase, 0);
            contenedor.removeAllViews();

            f.TecladoNumerico(currencyISO, txtMonto, txtTipoCambio, lblDebeCheque, true);
            f.OcultarTeclado(txtMonto);
        });

        // The label uses the CobroEfectivo string, marking the typed amount as the cash portion of
        // the deposit.
        TextView lblCheques = f.ControlLabel(R.string.CobroEfectivo, Gravity.START);
        lblCheques.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorNegroDortaLia, null));

        monto.addView(lblCheques, params);
        monto.addView(txtMonto, params);

        Button btnAgregarCheque = new Button(context, null, R.attr.Link);
        btnAgregarCheque.setText(context.getString(R.string.AgregarCheque));
        btnAgregarCheque.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        btnAgregarCheque.setCompoundDrawablesWithIntrinsicBounds(R.drawable.content_new_event, 0, 0, 0);

        // Remaining = owed base − cash base − every amount in the map. For example, owed 100, cash
        // 40 and one cheque of 30 leaves 30, which opens the cheque dialog with 30 prefilled; at
        // zero or below, AbonoCompletado is shown instead.
        btnAgregarCheque.setOnClickListener((View view) -> {
            final String debeBase = toString(lblDebeCheque.getTag(R.string.MontoBase));
            final String chequeBase = toString(txtMonto.getTag(R.string.MontoBase));
            BigDecimal sumaDepositosBase = BigDecimal.ZERO;

            for (Map.Entry<String, BigDecimal> item : montoTransaccionChequeDeposito.entrySet()) {
                // Map entries are only summed when the context is an Activity; otherwise the sum
                // stays zero.
                if (context instanceof Activity) {
                    try {
                        sumaDepositosBase = sumaDepositosBase.add(item.getValue());
                    } catch (Exception e) {
                        Log.getStackTraceString(e);
                    }
                }
            }

            BigDecimal MontoBase = f.FixBigDecimal(debeBase).subtract(f.FixBigDecimal(chequeBase)).subtract(sumaDepositosBase).setScale(5, RoundingMode.HALF_EVEN);
            Log.d(TAG, "addDeposito MontoBase: " + MontoBase);

            if (MontoBase.compareTo(BigDecimal.ZERO) > 0) {
                // Passing contenedor and lblDebeCheque nests the cheque row inside this deposit.
                // It then updates the deposit's owed text rather than the outer one.
                addTransaccion(R.string.AgregarCheque, contenedor, lblDebeCheque, MontoBase, null);
            } else {
                f.MensajeCorto((Activity) context, context.getString(R.string.AbonoCompletado));
            }

            // Hides the keyboard for every input of the deposit form, whatever branch ran above.
            f.OcultarTeclado(txtNumero);
            f.OcultarTeclado(txtBanco);
            f.OcultarTeclado(lblFecha);
            f.OcultarTeclado(txtMonto);
        });

        //Agrego elementos al contenedor
        deposito.addView(txtBanco, params);
        deposito.addView(lblFecha, params);
        deposito.addView(txtNumero, params);
        deposito.addView(monto, params);
        deposito.addView(contenedor, params);
        deposito.addView(btnAgregarCheque);
        deposito.addView(lblDebeCheque, f.params(Gravity.CENTER, true));

        final ScrollView scrollView = new ScrollView(context);
        scrollView.addView(deposito);

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setView(scrollView);
        dialog.setIcon(R.drawable.content_new_event);
        dialog.setTitle(context.getString(R.string.CobroDeposito) + " " + currencyISO);
        // The empty listener still creates the positive button. The real handler, attached in the
        // show listener below, decides when the dialog closes.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.Agregar), (dialogInterface, i) -> {
        });
        // Cancel hides the keyboard for every input before closing, and no row is added.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.Cancelar), (dialog1, which) -> {
            f.OcultarTeclado(txtBanco);
            f.OcultarTeclado(lblFecha);
            f.OcultarTeclado(txtMonto);
            f.OcultarTeclado(txtNumero);
            dialog1.cancel();
        });

        // Agrego listener al boton para evitar que el alertdialog se cierre solo
        dialog.setOnShowListener((DialogInterface dialogInterface) ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((View view) -> {
                    try {
                        // Bank and number are both required, and each missing field raises its own
                        // alert while the dialog stays open.
                        if (f.EsVacio(txtBanco)) {
                            f.AlertDialog(R.string.CobroBanco, R.string.ErrorNombreBanco);
                        } else if (f.EsVacio(txtNumero)) {
                            f.AlertDialog(R.string.CobroNumero, R.string.ErrorTransaccionNumero);
                        } else {
                            // Totals combine the cheque sums kept on contenedor's tags with the
                            // cash amount from txtMonto's tags, each rounded to 5 decimals.
                            final BigDecimal sumaChequesConv = f.FixBigDecimal(toString(contenedor.getTag(R.string.MontoConvertido))).setScale(5, RoundingMode.HALF_EVEN);
                            Log.d(TAG, "addDeposito: SumaChequesConvertido: " + sumaChequesConv);
                            final BigDecimal sumaChequesBase = f.FixBigDecimal(toString(contenedor.getTag(R.string.MontoBase))).setScale(5, RoundingMode.HALF_EVEN);
                            Log.d(TAG, "addDeposito: sumachequesBase: " + sumaChequesBase);
                            final BigDecimal montoConvertido = f.FixBigDecimal(toString(txtMonto.getTag(R.string.MontoConvertido))).setScale(5, RoundingMode.HALF_EVEN);
                            final BigDecimal montoBase = f.FixBigDecimal(toString(txtMonto.getTag(R.string.MontoBase))).setScale(5, RoundingMode.HALF_EVEN);
                            BigDecimal sumaConvertido = montoConvertido.add(sumaChequesConv);
                            BigDecimal sumaBase = montoBase.add(sumaChequesBase);

                            // The outer owed tag becomes amount minus everything entered, in base
                            // currency. For example, 100 owed with 40 cash and 30 in cheques
                            // leaves 30.
                            debe.setTag(amount.subtract(sumaBase).setScale(5, RoundingMode.HALF_EVEN));

                            // Si el monto es mayor a cero
                            if (sumaConvertido.compareTo(BigDecimal.ZERO) > 0) {
                                //region Agregamos la transaccion al alertdialog
                                // Formato (d[Banco][Fecha][numero][monto][ISO][TipoCambio]Cheques)
                                final String numero = toString(txtNumero.getText()).replaceAll("\\W+", "").toUpperCase();
                                // The code is "(d[bank][date][number][cash][ISO][rate]" followed
                                // by the cheque codes and ")". The number is stripped of non-word
                                // characters and uppercased, so "ab-12" becomes "AB12". The amount
                                // field holds only the cash part, while the row shows
                                // sumaConvertido.
                                final String CodigoProceso = "(d[" + toString(txtBanco.getText()) + "][" + toString(lblFecha.getText()) +
                                        "][" + numero + "][" + f.FixBigDecimal(toString(txtMonto.getTag(R.string.MontoConvertido))).setScale(5, RoundingMode.HALF_EVEN) +
                                        "][" + currencyISO + "][" + toString(txtTipoCambio.getText()) + "]" + toString(contenedor.getTag(R.string.CobroCheque)) + ")";
                                // isDeposito is false here, so the deposit row and its code go
                                // into the outer container's plain tag.
                                transaccion(ll, debe, context.getString(R.string.CobroDeposito), CodigoProceso, toString(txtBanco.getText()), sumaConvertido, sumaBase, false);
                                //endregion

                                f.OcultarTeclado(lblFecha);
                                f.OcultarTeclado(txtMonto);
                                // Marks the session as changed before closing the deposit dialog.
                                CambiosRealizados = true;
                                dialog.cancel();
                            } else {
                                // A zero or negative total shows ErrorDeposito and leaves the
                                // dialog open.
                                f.MensajeCorto((Activity) context, context.getString(R.string.ErrorDeposito));
                            }
                        }
                    } catch (Exception e1) {
                        // Any failure is emailed and logged, and the dialog stays open.
                        f.SendMail(cuenta, e1);
                        CrashlyticsLogException(e1);
                    }
                })
        );
        dialog.show();
    }

    // Agrega las transacciones de dinero en efectivo
    private void addEfectivo(final LinearLayout ll, final TextView debe, final BigDecimal amount) {
        // Le aplicamos la trasa de conversion para MultiPago
        final BigDecimal tc = f.FixBigDecimal(toString(txtTipoCambio.getText()));

        // A single-amount cash form. Its amount is prefilled with the full owed amount, which the
        // user can lower or raise with the keypad.
        LinearLayout efectivo = new LinearLayout(context);
        efectivo.setOrientation(LinearLayout.VERTICAL);
        efectivo.setPadding(15, 15, 15, 15);
        efectivo.setBackgroundColor(Color.WHITE);

        // Fecha de pago
        final TextView lblFecha = new TextView(context);
        lblFecha.setText(f.FechaHoy());
        lblFecha.setTextColor(Color.BLUE);
        // The date label carries UTC and local timestamps in its tags, while its text starts as
        // today's date.
        lblFecha.setTag(R.string.UTC, f.getFechaUTC());
        lblFecha.setTag(R.string.LOCAL, f.FechaHoraDB());
        lblFecha.setBackgroundResource(R.drawable.background_edit_text);
        lblFecha.setPadding(20, 30, 20, 30);
        // Tapping opens the shared date picker on this label. A NumberFormatException is logged
        // instead of crashing.
        lblFecha.setOnClickListener((View view) -> {
            try {
                f.DatePickerDialog(context, lblFecha);
                f.OcultarTeclado(lblFecha);
            } catch (NumberFormatException e) {
                CrashlyticsLogException(e);
                e.printStackTrace();
            }
        });

        final TextView txtMonto = new TextView(context);
        // The displayed value is amount × rate, and the tags keep both values at 5 decimals. For
        // example, 100 at 36.5 shows 3650 with tags 3650.00000 and 100.00000.
        txtMonto.setText(f.FormatNumber(amount.multiply(tc)));
        txtMonto.setTag(R.string.MontoConvertido, amount.multiply(tc).setScale(5, RoundingMode.HALF_EVEN));
        txtMonto.setTag(R.string.MontoBase, amount.setScale(5, RoundingMode.HALF_EVEN));
        txtMonto.setTag(R.string.Cambiar, "0");
        txtMonto.setBackgroundResource(R.drawable.background_edit_text);
        txtMonto.setPadding(20, 30, 20, 30);
        txtMonto.setTextColor(Color.BLUE);
        txtMonto.setOnClickListener((View view) -> {
            // The keypad receives this field and the rate label. It gets no owed label, so only
            // the amount tags change.
            f.TecladoNumerico(currencyISO, txtMonto, txtTipoCambio, null, true);
            f.OcultarTeclado(txtMonto);
        });

        // The date row sits above the currency-and-amount row.
        efectivo.addView(lblFecha, params);

        LinearLayout monto = new LinearLayout(context);
        monto.setOrientation(LinearLayout.HORIZONTAL);
        monto.setPadding(15, 15, 15, 15);
        // The currency label and the amount take 25 and 75 of the 100 weight.
        monto.setLayoutParams(f.params(100f));

        TextView lblMoneda = f.ControlLabel(currencyISO);
        lblMoneda.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorNegroDortaLia, null));
        monto.addView(lblMoneda, f.params(25f));

        monto.addView(txtMonto, f.params(75f));

        efectivo.addView(monto, params);

        final ScrollView scrollView = new ScrollView(context);
        scrollView.addView(efectivo);

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setView(scrollView);
        dialog.setIcon(R.drawable.content_new_event);
        dialog.setTitle(context.getString(R.string.CobroEfectivo) + " " + currencyISO);
        // Touching outside or pressing back closes the dialog without adding anything.
        dialog.setCancelable(true);
        // The empty listener creates the button. The handler set in the show listener replaces it,
        // so an invalid amount does not close the dialog.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.Agregar), (dialogInterface, i) -> {
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.Cancelar), (dialog1, which) -> {
            dialog1.cancel();
            f.OcultarTeclado(lblFecha);
            f.OcultarTeclado(txtMonto);
        });

        dialog.setOnShowListener((DialogInterface dialogInterface)
                -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((View view) -> {
            try {
                //Obtener valores
                final BigDecimal montoConvertido = f.FixBigDecimal(toString(txtMonto.getTag(R.string.MontoConvertido)));
                final BigDecimal montoBase = f.FixBigDecimal(toString(txtMonto.getTag(R.string.MontoBase)));
                Log.d(TAG, "addEfectivo, MontoConvertido: " + montoConvertido.doubleValue());
                Log.d(TAG, "addEfectivo, MontoBase: " + montoBase.doubleValue());

                // Si el monto es invalido
                if (montoConvertido.compareTo(BigDecimal.ZERO) <= 0) {
                    f.AlertDialog(R.string.CobroEfectivo, R.string.ErrorTransaccionMonto);
                } else {
                    // The outer owed tag drops by the base amount; for example, 100 owed with 60
                    // paid leaves 40.
                    debe.setTag(amount.subtract(montoBase).setScale(5, RoundingMode.HALF_EVEN));
                    Log.d(TAG, "addEfectivo: lblDebe: " + debe.getTag());

                    //Agregamos la transaccion al alertdialog
                    // Formato e[-][Fecha][0][monto][ISO][TasaCambio]
                    final String CodigoProceso = "e[-][" + toString(lblFecha.getText()) + "][0][" + f.FixBigDecimal(toString(txtMonto.getTag(R.string.MontoConvertido))).setScale(5, RoundingMode.HALF_EVEN) + "][" + currencyISO + "][" + toString(txtTipoCambio.getText()) + "]";
                    // The reference shows "-" and the code is "e[-][date][0][amount][ISO][rate]",
                    // with the converted amount at 5 decimals.
                    transaccion(ll, debe, context.getString(R.string.CobroEfectivo), CodigoProceso, "-", montoConvertido, montoBase, false);

                    f.OcultarTeclado(lblFecha);
                    f.OcultarTeclado(txtMonto);
                    // Marks the session as changed before closing the cash dialog.
                    CambiosRealizados = true;
                    dialog.cancel();
                }
            } catch (Exception e) {
                // Any failure is emailed and logged, and the dialog stays open.
                f.SendMail(cuenta, e);
                CrashlyticsLogException(e);
            }
        }));
        dialog.show();
    }

    // Agrega las transacciones de las formas de pago
    private void addTransaccion(final int FormaPago, final LinearLayout ll, final TextView debe, final BigDecimal amount, final BigDecimal saldo) {
        // Le aplicamos la tasa de converision para MultiPago
        final BigDecimal tc = f.FixBigDecimal(toString(txtTipoCambio.getText()));

        // Tipo de transaccion por defecto sera cheque
        final Transacciones objTransaccion = new Transacciones();
        // The chain below maps the method to the one-letter Tipo that prefixes its code: x for a
        // cheque inside a deposit, t for transfer, i for CobroRetencionISLR, v for
        // CobroRetencionIVA, s for balance, and c for anything else, such as CobroCheque.
        objTransaccion.Transaccion = context.getString(FormaPago);

        // Si es transaccion para agregar mas transacciones, le asigno el valor AgregarCheque y lo convierto a que es un deposito
        if (FormaPago == R.string.AgregarCheque) {
            // A cheque added to a deposit is labelled CobroCheque and flagged EsDeposito, which
            // routes its amounts to the deposit's running sums.
            objTransaccion.Tipo = "x";
            objTransaccion.Transaccion = context.getString(R.string.CobroCheque);
            objTransaccion.EsDeposito = true;
        } else if (FormaPago == R.string.CobroTransferencia) {
            objTransaccion.Tipo = "t";
        } else if (FormaPago == R.string.CobroRetencionISLR) {
            objTransaccion.Tipo = "i";
            // The retentions and the balance prefill the bank with a fixed text, which locks the
            // field below.
            objTransaccion.Banco = context.getString(R.string.CobroRetencionISLR);
        } else if (FormaPago == R.string.CobroRetencionIVA) {
            objTransaccion.Tipo = "v";
            objTransaccion.Banco = context.getString(R.string.CobroRetencionIVA);
        } else if (FormaPago == R.string.SaldoDisponible) {
            objTransaccion.Tipo = "s";
            objTransaccion.Banco = "-";
        } else {
            objTransaccion.Tipo = "c";
        }

        // Creamos el layout principal
        final LinearLayout ventana = new LinearLayout(context);
        ventana.setOrientation(LinearLayout.VERTICAL);
        ventana.setPadding(15, 15, 15, 15);
        ventana.setBackgroundColor(Color.WHITE);

        // Caja de texto del nombre del banco
        final EditText txtBanco = f.ControlEdit(objTransaccion.Banco, R.string.CobroBanco, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, params);
        // A prefilled bank is disabled and greyed, so the user cannot edit it.
        if (!f.EsVacio(objTransaccion.Banco)) {
            txtBanco.setEnabled(false);
            txtBanco.setTextColor(Color.DKGRAY);
        }

        // Fecha de pago
        final TextView lblFecha = new TextView(context);
        // The date label carries UTC and local timestamps in its tags, while its text starts as
        // today's date.
        lblFecha.setText(f.FechaHoy());
        lblFecha.setTextColor(Color.BLUE);
        lblFecha.setTag(R.string.UTC, f.getFechaUTC());
        lblFecha.setTag(R.string.LOCAL, f.FechaHoraDB());
        lblFecha.setBackgroundResource(R.drawable.background_edit_text);
        lblFecha.setPadding(20, 30, 20, 30);
        // Tapping opens the shared date picker on this label. A NumberFormatException is logged
        // instead of crashing.
        lblFecha.setOnClickListener((View view) -> {
            try {
                f.DatePickerDialog(context, lblFecha);
                f.OcultarTeclado(lblFecha);
            } catch (NumberFormatException e) {
                CrashlyticsLogException(e);
                e.printStackTrace();
            }
        });

        // Numero del cheque
        final EditText txtNumero = f.ControlEdit("", R.string.CobroNumero, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, params);

        // InputFilter para el numero de depositos
        InputFilter[] filters = txtNumero.getFilters();
        // The existing filters are copied and the shared character filter is appended, so both
        // keep applying to the number.
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = filter;
        txtNumero.setFilters(newFilters);

        // Si es saldo disponible no necesitamos ingresar mas datos
        if (FormaPago == R.string.SaldoDisponible) {
            // Paying from balance hides bank, date and number. Setting the number to "0" gives the
            // hidden field content when the accept button checks it.
            txtBanco.setVisibility(View.GONE);
            lblFecha.setVisibility(View.GONE);
            txtNumero.setVisibility(View.GONE);
            txtNumero.setText("0");
        }

        // By default, base is amount at 5 decimals and converted is amount × rate.
        BigDecimal totalCobrarBase = amount.setScale(5, RoundingMode.HALF_EVEN);
        BigDecimal totalCobrarConvertido = amount.multiply(tc).setScale(5, RoundingMode.HALF_EVEN);

        // A cap replaces these defaults. For Tipo s the cap is in currencyISO, so base = cap ÷
        // rate; otherwise the cap is base. For example, a cap of 2000 at 36.5 gives base 54.79452
        // and converted 2000.00000.
        if (saldo != null) {
            if (objTransaccion.Tipo.equalsIgnoreCase("s")) {
                totalCobrarBase = saldo.divide(tc, 5, RoundingMode.HALF_EVEN);
                totalCobrarConvertido = saldo.setScale(5, RoundingMode.HALF_EVEN);
            } else {
                totalCobrarBase = saldo.setScale(5, RoundingMode.HALF_EVEN);
                totalCobrarConvertido = saldo.multiply(tc).setScale(5, RoundingMode.HALF_EVEN);
            }
        }

        Log.d(TAG, "addTransaccion: totalCobrarBase: " + totalCobrarBase.doubleValue());
        Log.d(TAG, "addTransaccion: totalCobrarConvertido: " + totalCobrarConvertido.doubleValue());

        // Monto de la transaccion
        final TextView lblMonto = new TextView(context);
        lblMonto.setText(f.FormatNumber(totalCobrarConvertido));
        lblMonto.setTextColor(Color.BLUE);
        lblMonto.setTag(R.string.MontoConvertido, totalCobrarConvertido);
        lblMonto.setTag(R.string.MontoBase, totalCobrarBase);
        // Cambiar starts as "0", and the keypad receives the label holding these tags.
        lblMonto.setTag(R.string.Cambiar, "0"); // Si monto cambio
        lblMonto.setBackgroundResource(R.drawable.background_edit_text);
        lblMonto.setPadding(20, 30, 20, 30);
        // The last keypad argument is false only for balance payments; every other type passes
        // true.
        lblMonto.setOnClickListener((View view) -> {
            f.TecladoNumerico(currencyISO, lblMonto, txtTipoCambio, null, !objTransaccion.Tipo.equalsIgnoreCase("s"));
            f.OcultarTeclado(lblMonto);
        });

        ventana.addView(txtBanco, params);
        ventana.addView(lblFecha, params);
        ventana.addView(txtNumero, params);

        LinearLayout monto = new LinearLayout(context);
        monto.setOrientation(LinearLayout.HORIZONTAL);
        monto.setPadding(15, 15, 15, 15);
        // Currency label and amount share 100 weight, 25 and 75.
        monto.setLayoutParams(f.params(100f));

        TextView lblMoneda = f.ControlLabel(currencyISO);
        lblMoneda.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorNegroDortaLia, null));
        monto.addView(lblMoneda, f.params(25f));

        monto.addView(lblMonto, f.params(75f));

        ventana.addView(monto, params);

        final ScrollView scrollView = new ScrollView(context);
        scrollView.addView(ventana);

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setView(scrollView);
        dialog.setIcon(R.drawable.content_new_event);
        // The title joins the method name and currencyISO, so cheques inside a deposit read
        // AgregarCheque.
        dialog.setTitle(context.getString(FormaPago) + " " + currencyISO);

        // The empty listener creates the button. The show listener attaches the handler that
        // validates before closing.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.Agregar), (dialogInterface, i) -> {
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.Cancelar), (dialog1, which) -> {
            f.OcultarTeclado(lblFecha);
            f.OcultarTeclado(lblMonto);
            f.OcultarTeclado(txtNumero);
            f.OcultarTeclado(txtBanco);
            dialog1.cancel();
        });

        // Agrego listener al boton para evitar que el alertdialog se cierre solo
        dialog.setOnShowListener((DialogInterface dialogInterface)
                -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((View view) -> {
            try {
                if (f.EsVacio(txtBanco)) {
                    f.AlertDialog(R.string.CobroBanco, R.string.ErrorNombreBanco);
                } else if (f.EsVacio(txtNumero)) {
                    f.AlertDialog(R.string.CobroNumero, R.string.ErrorTransaccionNumero);
                } else {
                    //Obtener valores
                    final BigDecimal montoConvertido = f.FixBigDecimal(toString(lblMonto.getTag(R.string.MontoConvertido)));
                    // Amounts are read from the tags kept by the keypad, not from the displayed
                    // text.
                    final BigDecimal montoBase = f.FixBigDecimal(toString(lblMonto.getTag(R.string.MontoBase)));

                    // The caller's owed tag becomes amount minus this base amount. For a nested
                    // cheque, the caller is the deposit's owed label.
                    debe.setTag(amount.subtract(montoBase).setScale(5, RoundingMode.HALF_EVEN));

                    Log.d(TAG, "addTransaccion: montoConvertido: " + montoConvertido.doubleValue());
                    Log.d(TAG, "addTransaccion: montoBase: " + montoBase.doubleValue());

                    // Si se paga con Saldo a Favor, registramos el saldo usado
                    if (objTransaccion.Tipo.equalsIgnoreCase("s")) {
                        // For balance, the PagarFacturas tag holds comma-separated document ids,
                        // each loaded with the company id so its type and number can be listed.
                        // AddUsado records the use, and its result is stored as text in ll's
                        // SaldoUsado tag, which transaccion copies onto the row for release on
                        // delete. The rate is appended to the description only when it is above 1.
                        final String[] items = this.toString(ll.getTag(R.string.PagarFacturas)).split(",");
                        StringBuilder docs = new StringBuilder();
                        PedidosxCobrar pedidosxCobrar = new PedidosxCobrar(context, f, cuenta);
                        for (String item : items) {
                            pedidosxCobrar.getDatos(empresa.getIdEmpresa(), f.FixLong(item));
                            docs.append(pedidosxCobrar.getDocumento());
                            docs.append(" ");
                            docs.append(pedidosxCobrar.getNumero());
                            docs.append(", ");
                        }

                        // Quitar la ultima coma
                        if (docs.length() > 2) {
                            // This deletes the single character at length − 2, the comma, so "A
                            // 12, B 3, " becomes "A 12, B 3 ".
                            docs.delete(docs.length() - 2, docs.length() - 1);
                        }

                        // Agregar saldo usado al tag del contenedor
                        ll.setTag(R.string.SaldoUsado, String.valueOf(
                                        EmpresasSaldos.AddUsado(context, f, cuenta, empresa.getIdEmpresa(),
                                        f.EsMultiple ? currencyISO : f.Moneda(), montoConvertido.setScale(5, RoundingMode.HALF_EVEN).doubleValue(),
                                        "Saldo usado en los documentos " + docs + " IDT:" + idtransaccion + " registrado por: " +
                                                cuenta.getNombreCompleto() + (tc.compareTo(BigDecimal.ONE) > 0 ? " tipo cambio: " + tc : ""))));
                    }

                    // Formato Tipo[banco][fecha][numero][monto][ISO][TasaCambio]
                    final String numero = toString(txtNumero.getText()).replaceAll("\\W+", "").toUpperCase();
                    // The format is Tipo[bank][date][number][amount][ISO][rate]. The number keeps
                    // only word characters and is uppercased, so a transfer reads like
                    // "t[bank][date][AB12][150.00000][ISO][1.00000]".
                    final String CodigoProceso = objTransaccion.Tipo + "[" + toString(txtBanco.getText()) + "][" + toString(lblFecha.getText()) + "][" + numero +
                            "][" + montoConvertido.setScale(5, RoundingMode.HALF_EVEN) + "][" + currencyISO + "][" + toString(txtTipoCambio.getText()) + "]";

                    // Si es deposito actualizamos los tags
                    if (objTransaccion.EsDeposito) {
                        // Here ll is the deposit's contenedor, whose sum tags were preset to 0 by
                        // addDeposito. Adding to them is what the deposit's accept button later
                        // reads.
                        Log.d(TAG, "addTransaccion: Cheque Deposito " + CodigoProceso);
                        BigDecimal montoBases = f.FixBigDecimal(ll.getTag(R.string.MontoBase).toString()).add(montoBase);
                        BigDecimal montoConvertidos = f.FixBigDecimal(ll.getTag(R.string.MontoConvertido).toString()).add(montoConvertido);
                        ll.setTag(R.string.MontoBase, montoBases);
                        ll.setTag(R.string.MontoConvertido, montoConvertidos);
                    }

                    // The reference shown in the row is the bank text, and EsDeposito decides
                    // which tags transaccion updates.
                    transaccion(ll, debe, objTransaccion.Transaccion, CodigoProceso, this.toString(txtBanco.getText()), montoConvertido, montoBase, objTransaccion.EsDeposito);

                    f.OcultarTeclado(lblFecha);
                    f.OcultarTeclado(lblMonto);
                    f.OcultarTeclado(txtNumero);
                    f.OcultarTeclado(txtBanco);
                    // Marks the session as changed before closing this dialog.
                    CambiosRealizados = true;
                    dialog.cancel();
                }
            } catch (Exception e) {
                // Any failure is emailed and logged, and the dialog stays open.
                f.SendMail(cuenta, e);
                CrashlyticsLogException(e);
            }
        }));
        dialog.show();
    }

    // Procesa las transacciones al Linearlayout principal
    private void transaccion(final LinearLayout ll, final TextView lblDebe, final String title, final String data, final String banco, final BigDecimal amount, final BigDecimal amountBase, final boolean isDeposito) {
        //region Agregar info a la vista de efectivo o cheque
        // Para asegurarnos que usamos el tipo de cambio correcto, lo lemos del formulario
        final int Id = View.generateViewId(); // Se crea el identificador del montoTransaccionChequeDeposito
        // Draws one payment row in ll, rewrites lblDebe from its tag, and appends data to the
        // right tag. The rate is read from the form again here, so the status text uses whatever
        // rate is shown now.
        final BigDecimal tc = f.FixBigDecimal(toString(txtTipoCambio.getText()));
        Log.d(TAG, "Transaccion: rate: " + tc.doubleValue());

        // Obtengo los valores actuales del tag
        String tag;

        // Variable que almacena el Tag del Monto Transaccion
        BigDecimal tagmonto = BigDecimal.ZERO;

        // For a deposit, the previous codes and base sum come from the cheque tags; otherwise the
        // existing codes come from ll's plain tag.
        if (isDeposito) {
            tag = toString(ll.getTag(R.string.CobroCheque));
            tagmonto = f.FixBigDecimal(toString(ll.getTag(R.string.MontoBase)));
        } else {
            tag = toString(ll.getTag());
        }

        // The owed value is in base currency and was already updated by the caller before this
        // call.
        BigDecimal debe = f.FixBigDecimal(toString(lblDebe.getTag()));
        Log.d(TAG, "Transaccion: tag: " + tag);
        Log.d(TAG, "transaccion: tagmonto: " + tagmonto.doubleValue());
        Log.d(TAG, "transaccion: totaldebe: " + debe.doubleValue());

        SaldoFormasPago saldoFormasPago;
        String textoSaldo;
        // A deposit's label shows the owed value converted at the rate in currencyISO, while the
        // outer label shows base in MonedaBase. For example, with tag −5 and rate 2 a deposit
        // shows a favor of 10; tag 0 gives AbonoCompletado; tag 12.5 outside gives Debe with
        // MonedaBase 12.5.
        if (isDeposito) {
            if (debe.multiply(tc).compareTo(BigDecimal.ZERO) < 0) {
                saldoFormasPago = SaldoFormasPago.AFavor;
                textoSaldo = context.getString(R.string.aFavor) + ": " + currencyISO + " " + f.FormatNumber(debe.multiply(tc).multiply(BigDecimal.valueOf(-1)));
            } else if (debe.multiply(tc).compareTo(BigDecimal.ZERO) == 0) {
                saldoFormasPago = SaldoFormasPago.Completado;
                textoSaldo = context.getString(R.string.AbonoCompletado);
            } else {
                saldoFormasPago = SaldoFormasPago.Debe;
                textoSaldo = context.getString(R.string.Debe) + ": " + currencyISO + " " + f.FormatNumber(debe.multiply(tc));
            }
        } else {
            if (debe.compareTo(BigDecimal.ZERO) < 0) {
                saldoFormasPago = SaldoFormasPago.AFavor;
                textoSaldo = context.getString(R.string.aFavor) + ": " + f.MonedaBase + " " + f.FormatNumber(debe.multiply(BigDecimal.valueOf(-1)));
            } else if (debe.compareTo(BigDecimal.ZERO) == 0) {
                saldoFormasPago = SaldoFormasPago.Completado;
                textoSaldo = context.getString(R.string.AbonoCompletado);
            } else {
                saldoFormasPago = SaldoFormasPago.Debe;
                textoSaldo = context.getString(R.string.Debe) + ": " + f.MonedaBase + " " + f.FormatNumber(debe);
            }
        }

        boolean ModoOscuro = f.ModoOscuroActivado();

        lblDebe.setText(textoSaldo);

        // Completed is grey, credit green and owed red, with the lighter or darker shade chosen by
        // dark mode.
        switch (saldoFormasPago) {
            case Completado:
                if (!ModoOscuro) {
                    lblDebe.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorGrisOscuro, null));
                } else {
                    lblDebe.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorGrisClaro, null));
                }
                break;
            case AFavor:
                if (ModoOscuro) {
                    lblDebe.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorVerde, null));
                } else {
                    lblDebe.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorVerdeDortaLia, null));
                }
                break;
            default:
                if (ModoOscuro) {
                    lblDebe.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorRojoClaro, null));
                } else {
                    lblDebe.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorRojoDortaLia, null));
                }
                break;
        }

        // Creamos la vista
        final LinearLayout transaccion = new LinearLayout(context);
        // Weight 4 on a horizontal row whose four children are added at the end of this method.
        transaccion.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 4));
        transaccion.setOrientation(LinearLayout.HORIZONTAL);
        transaccion.setGravity(Gravity.CENTER_VERTICAL);

        // The row carries SaldoUsado copied from ll, its base amount as the plain tag for
        // restoring the owed value on delete, and both amounts for reducing deposit sums.
        transaccion.setTag(R.string.SaldoUsado, ll.getTag(R.string.SaldoUsado));
        transaccion.setTag(amountBase.setScale(5, RoundingMode.HALF_EVEN));
        transaccion.setTag(R.string.MontoBase, amountBase);
        transaccion.setTag(R.string.MontoConvertido, amount);

        //Tipo de transaccion
        TextView lblTitle = f.ControlLabel(title, Gravity.START);
        // Single-line labels are ellipsized, and tapping one shows its full text in a dialog.
        lblTitle.setSingleLine(true);
        if (f.ModoOscuroActivado()) {
            lblTitle.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorNegroDortaLia, null));
        }
        lblTitle.setEllipsize(TextUtils.TruncateAt.END);
        lblTitle.setOnClickListener(view1 -> f.AlertDialog(toString(lblTitle.getText())));

        // Referencia
        TextView lblReferencia = f.ControlLabel(banco);
        lblReferencia.setSingleLine(true);
        if (f.ModoOscuroActivado()) {
            lblReferencia.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorNegroDortaLia, null));
        }
        lblReferencia.setEllipsize(TextUtils.TruncateAt.END);
        lblReferencia.setOnClickListener(view1 -> f.AlertDialog(toString(lblReferencia.getText())));

        // Moneda
        TextView lblMonto = f.ControlLabel("", Gravity.END, true);
        String montoBaseConv;
        // Multi-currency shows the amount in currencyISO, plus the base amount in small grey below
        // it when the currency is not the base one; the text is rendered through Html.fromHtml.
        if (f.EsMultiple) {
            montoBaseConv = currencyISO + " " + f.FormatNumber(amount);
            // Si la moneda no es base, agregar monto en moneda base debajo del monto
            if (f.EsMultiple && !currencyISO.equalsIgnoreCase(f.MonedaBase)) {
                montoBaseConv += "<br/><small style=\"color:#666\">" + f.MonedaBase + " " + f.FormatNumber(amountBase) + "</small>";
            }
        } else {
            montoBaseConv = f.MonedaBase + " " + f.FormatNumber(amount);
        }
        lblMonto.setText(Html.fromHtml(montoBaseConv));
        // The generated id becomes the key under which this row's base amount is stored in the
        // shared map.
        lblMonto.setId(Id);

        // Se registra el montoTransaccionChequeDeposito de la Transaccion de cheque
        montoTransaccionChequeDeposito.put(String.valueOf(Id), amountBase);
        // The label's tag points at the map object current at this moment, not a copy.
        lblMonto.setTag(R.string.TransaccionDepositoCheque, montoTransaccionChequeDeposito);

        // Single-currency amounts are ellipsized from the start so the last digits remain visible.
        if (!f.EsMultiple) {
            lblMonto.setEllipsize(TextUtils.TruncateAt.START);
            lblMonto.setSingleLine(true);
        }

        if (f.ModoOscuroActivado()) {
            lblMonto.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorNegroDortaLia, null));
        }
        lblMonto.setOnClickListener(view2 -> f.AlertDialog(toString(lblMonto.getText())));

        // Boton para eliminar la forma de pago
        ImageView btnEliminar = new ImageView(context);
        btnEliminar.setImageResource(R.drawable.ic_remove_64);
        btnEliminar.setAdjustViewBounds(true);
        btnEliminar.setLayoutParams(f.paramswrap());
        btnEliminar.setClickable(true);
        // Deleting asks for confirmation first, and all changes happen only on the positive
        // answer.
        btnEliminar.setOnClickListener((View view) -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(R.string.Eliminar);
            alertDialog.setIcon(R.drawable.ic_remove_64);
            alertDialog.setMessage(context.getString(R.string.PreguntaEliminarFormaPago));
            alertDialog.setPositiveButton(R.string.Eliminar, (dialogInterface, i) -> {
                try {
                    // This restores the owed value: row base plus current owed tag, at 5 decimals.
                    // For example, a row of 40 with 60 still owed gives 100.
                    BigDecimal sumaTotal = f.FixBigDecimal(toString(transaccion.getTag())).add(f.FixBigDecimal(this.toString(lblDebe.getTag()))).setScale(5, RoundingMode.HALF_EVEN);

                    if (isDeposito) { // Si eliminamos el deposito, tambien tenemos que eliminar los cheques
                        // Deposit sums drop by this row's amounts and are clamped at zero, so they
                        // never turn negative.
                        BigDecimal resultadoBase = f.FixBigDecimal(this.toString(ll.getTag(R.string.MontoBase))).subtract(f.FixBigDecimal(this.toString(transaccion.getTag(R.string.MontoBase)))).setScale(5, RoundingMode.HALF_EVEN);
                        Log.d(TAG, "transaccion: Resta Base: " + resultadoBase);

                        BigDecimal resultadoConvertido = f.FixBigDecimal(this.toString(ll.getTag(R.string.MontoConvertido))).subtract(f.FixBigDecimal(this.toString(transaccion.getTag(R.string.MontoConvertido)))).setScale(5, RoundingMode.HALF_EVEN);
                        Log.d(TAG, "transaccion: Resta Conv: " + resultadoConvertido);

                        resultadoBase = resultadoBase.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : resultadoBase;
                        resultadoConvertido = resultadoConvertido.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : resultadoConvertido;

                        // Only the first literal occurrence of this row's code is removed;
                        // Pattern.quote keeps brackets from acting as regex.
                        String t = toString(ll.getTag(R.string.CobroCheque));
                        Log.d(TAG, "transaccion: Tag1: " + t);

                        // Vamos a limpiar el tag de elementos removidos
                        String tag1 = t.replaceFirst(Pattern.quote(data), "");

                        // Vamos a remover el elemento del montoTransaccionChequeDeposito al eliminar la transaccion
                        final String ID = String.valueOf(lblMonto.getId());
                        // Removes this row's map entry, so the add-cheque sum no longer counts it.
                        montoTransaccionChequeDeposito.remove(ID);
                        ll.setTag(R.string.TransaccionDepositoCheque, montoTransaccionChequeDeposito);

                        ll.setTag(R.string.CobroCheque, tag1);
                        ll.setTag(R.string.MontoBase, resultadoBase);
                        ll.setTag(R.string.MontoConvertido, resultadoConvertido);
                    } else {
                        // Outside deposits, the code is removed from ll's plain tag, which lets
                        // the card option reappear on an empty container.
                        String t = toString(ll.getTag()).replaceFirst(Pattern.quote(data), "");
                        ll.setTag(t);
                        // Si quitamos Saldo, necesitamos que liberar el saldo usado para que vuelva estar disponible
                        if (data.toLowerCase(Locale.ROOT).contains("s[")) {
                            // The used balance is released only when the code contains "s["
                            // ignoring case and the stored id is above zero.
                            long SaldoUsado = f.FixLong(this.toString(transaccion.getTag(R.string.SaldoUsado)));
                            if (SaldoUsado > 0) {
                                EmpresasSaldos.Delete(context, f, cuenta, SaldoUsado);
                            }
                        }
                    }

                    ll.removeView(transaccion);

                    // Actualizar total del monto puede ser Positivo o Negativo
                    lblDebe.setText(context.getString(R.string.Debe) + ": " + f.MonedaBase + " " + f.FormatNumber(sumaTotal));
                    // The label text uses MonedaBase and the restored sum, and its tag holds the
                    // same value for later rows.
                    lblDebe.setTag(sumaTotal);
                } catch (NullPointerException e) {
                    CrashlyticsLogException(e);
                    // Only NullPointerException is caught here; its message is shown briefly.
                    f.MensajeCorto((Activity) context, e.getMessage());
                }
            });
            alertDialog.setNegativeButton(R.string.Cancelar, (dialogInterface, i) -> dialogInterface.cancel());
            alertDialog.show();
        });

        //Anexo los controles a la vista
        transaccion.addView(lblTitle, params);
        transaccion.addView(lblReferencia, params);
        transaccion.addView(lblMonto, params);
        // The delete icon is added last, at the right end of the row.
        transaccion.addView(btnEliminar);

        //Anexo la vista al nodo principal
        ll.addView(transaccion, params);

        // Si estamos Depositando tambien el monto base con la moneda original
        if (isDeposito) {
            // For a deposit, CobroMonto becomes the earlier base sum plus amount and the code
            // joins the cheque codes; otherwise the code is appended to ll's plain tag, in the
            // order rows were added.
            BigDecimal montoBase = tagmonto.add(amount).setScale(5, RoundingMode.HALF_EVEN);
            // Agregamos el monto al tag principal
            ll.setTag(R.string.CobroCheque, tag + data);
            ll.setTag(R.string.CobroMonto, montoBase);
        } else {
            // Agregamos el monto al tag principal
            ll.setTag(tag + data);
        }

        //endregion
    }

    private void changeRate(final String moneda, final AppCompatSpinner spinnerMonedas, final Empresas objEmpresa) {
        // Any currency other than the base loads its stored rate and prompts for confirmation.
        if (!moneda.equals(f.MonedaBase)) {
            Monedas monedas = new Monedas(f);
            monedas.getDatos(moneda);
            currencyISO = moneda;
            // The prompt's default is the stored rate at 5 decimals, and its result is written
            // into txtTipoCambio.
            f.InputDialogMoneda(context.getString(R.string.TipoCambio),
                    context.getString(R.string.TipoCambioMensaje), f.FormatNumber(monedas.Rate, 5, true),
                    spinnerMonedas, R.string.TipoCambio, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, txtTipoCambio);
        } else {
            // The base currency resets the rate to 1 without prompting.
            currencyISO = f.MonedaBase;
            txtTipoCambio.setText("1.00000");
        }

        // Desplegamos el saldo disponible
        EmpresasSaldos clsSaldo = objEmpresa.getSaldo(currencyISO);
        // The balance text always shows currencyISO and its available amount, even while the
        // button is hidden.
        String saldo = context.getString(R.string.SaldoDisponible) + ": " + currencyISO + " " + f.FormatNumber(objEmpresa.getSaldo(currencyISO).Disponible);
        rdbSaldo.setText(saldo);

        // The balance option is visible only for a positive balance; zero or negative hides it.
        if (clsSaldo.Disponible > 0) {
            rdbSaldo.setVisibility(View.VISIBLE);
        } else {
            rdbSaldo.setVisibility(View.GONE);
        }
    }

    /**
     * Null-safe string conversion: it returns an empty string for null, so tags and selections
     * that were never set read as "".
     */
    private String toString(final Object value) {
        if (value != null) {
            return value.toString();
        } else {
            return "";
        }
    }
}
