/*
 * Activity screen that turns the current basket into a sent order. onCreate reads session,
 * company, branch, currency and rate from the launch extras or the saved state, then builds basket
 * and sent-order helpers keyed by the session id. It fills in the company name, totals, branch
 * spinner, credit days and cash discount. The payment radios and the credit-days field share
 * formapago, diasLimiteCredito and limiteCredito. The save button checks the credit days and the
 * credit limit before converting the basket, adding the order and reopening PedidoActual; back
 * navigation goes through Atras or hands the same session values to other screens.
 */
package net.dortalia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dortalia.android.enumeradores.TipoPago;
import net.dortalia.android.enumeradores.formAction;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cestas;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.EmpresasSucursales;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.LimiteCredito;
import net.dortalia.android.funciones.PedidosEnviados;

public class PedidoActualFinalizar extends AppCompatActivity {

    Context context;
    Funciones f;
    Cuentas cuenta;
    Cestas cesta;
    PedidosEnviados pedidoenviado;
    String observaciones = "";
    /**
     * Selected delivery branch id; 0 means no branch. The spinner listener overwrites it, and it
     * is sent with the order and in every navigation bundle that carries it.
     */
    long idempresasucursal = 0;
    long idempresa;
    String idsession;
    AppCompatSpinner spinnerSucursales;
    TextView txtPedidoActualEmpresaNombre;
    TextView txtPedidoActualNumero;
    TextView txtPedidoActualTotal;
    TextView txtPedidoActualTotalBase;
    TextView txtPedidoActualEmpresaComercial;
    TextView txtPedidoActualDescuento;
    EditText edtPedidoActualDiasCredito;
    EditText edtPedidoActualObservaciones;
    RadioButton rdbPedidoActualContado;
    RadioButton rdbPedidoActualCredito;

    Button btnPedidoActualGuardar;
    Button btnPedidoActualAtras;
    Button btnAgregarDireccionEntrega;
    /**
     * Default credit days for this order, worked out in onCreate from the existing sent order or
     * the company's credit limit; 0 means no default.
     */
    int diasLimiteCredito = 0;
    boolean tomarpedido;
    LimiteCredito limiteCredito;
    String currency;
    /**
     * Starts at 1, but when extras or saved state exist without a "rate" key, Bundle.getDouble
     * sets it to 0.0.
     */
    double rate = 1;
    /**
     * Becomes true when the user picks Cambiar in the over-limit dialog (non-"cliente" profiles),
     * so the next save skips that dialog.
     */
    boolean cambiar = false;
    /**
     * Holds "Contado" or "Credito", set by onCreate and by the radio and credit-days listeners.
     */
    String formapago = "Contado";

    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        f = new Funciones(this); //declara clase
        // Without an app id or a selected account, the user is sent to Main. super.onCreate is
        // still called before returning, because Android requires it on every path through
        // onCreate.
        if (App.getID()==0 || f.Cuenta.getId()==0) {
            startActivity(new Intent(context, Main.class));
            finish();
            super.onCreate(savedInstanceState);
            return;
        }
        cuenta = f.Cuenta;
        f.ActionBar(R.string.FinalizarCompra);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pedidoactual_finalizar);  //asigna vista
        txtPedidoActualEmpresaNombre = findViewById(R.id.txtPedidoActualEmpresaNombre);
        txtPedidoActualEmpresaComercial = findViewById(R.id.txtPedidoActualEmpresaComercial);
        txtPedidoActualNumero = findViewById(R.id.txtPedidoActualNumero);
        txtPedidoActualTotal = findViewById(R.id.txtPedidoActualTotal);
        txtPedidoActualTotalBase = findViewById(R.id.txtPedidoActualTotalBase);
        txtPedidoActualDescuento = findViewById(R.id.txtPedidoActualDescuento);
        edtPedidoActualDiasCredito = findViewById(R.id.edtPedidoActualDiasCredito);
        edtPedidoActualObservaciones = findViewById(R.id.edtPedidoActualObservaciones);
        spinnerSucursales = findViewById(R.id.spinnerSucursales);
        rdbPedidoActualContado = findViewById(R.id.rdbPedidoActualContado);
        rdbPedidoActualCredito = findViewById(R.id.rdbPedidoActualCredito);
        btnPedidoActualAtras = findViewById(R.id.btnPedidoActualAtras);
        btnPedidoActualGuardar = findViewById(R.id.btnPedidoActualGuardar);
        btnAgregarDireccionEntrega = findViewById(R.id.btnAgregar);
        // Launch extras win over saved state when both exist. Missing keys come back as 0, null or
        // 0.0, so idsession or currency can be null here.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            observaciones = extras.getString("observaciones");
            idempresasucursal = extras.getLong("idempresasucursal");
            idempresa = extras.getLong("idempresa");
            idsession = extras.getString("idsession");
            tomarpedido = extras.getBoolean("tomarpedido");
            currency = extras.getString("currency");
            rate = extras.getDouble("rate");
        } else if (savedInstanceState != null) {
            observaciones = savedInstanceState.getString("observaciones");
            idempresasucursal = savedInstanceState.getLong("idempresasucursal");
            idempresa = savedInstanceState.getLong("idempresa");
            idsession = savedInstanceState.getString("idsession");
            tomarpedido = savedInstanceState.getBoolean("tomarpedido");
            currency = savedInstanceState.getString("currency");
            rate = savedInstanceState.getDouble("rate");
        }

        // Both helpers are keyed by idsession, so they must be built after the extras or saved
        // state have been read.
        pedidoenviado = new PedidosEnviados(context, f, cuenta, idsession);
        cesta = new Cestas(context, f, cuenta, idsession);
        // In multi-currency mode the basket's own currency and rate replace the values that were
        // passed in.
        if( f.EsMultiple ){
            currency = cesta.getCurrency();
            rate = cesta.getRate();
        }
        // An empty or missing currency falls back to the base currency.
        if( f.EsVacio( currency )) currency = f.MonedaBase;
        final Empresas empresas = cesta.Empresa();

        StringBuilder titulo = new StringBuilder();
        titulo.append( getString( R.string.Pedidos ) );
        // The header is the Pedidos string plus the session id in upper case, for example session
        // "ab12" gives "#AB12".
        titulo.append( " #" + cesta.getIdsession().toUpperCase() );
        txtPedidoActualNumero.setText( titulo.toString() );

        final String nombre = empresas.getNombre();
        final String comercial = empresas.getComercial();

        // Deferred with post, so the spinner is filled after onCreate returns and
        // idempresasucursal can change after the rest of setup has run.
        spinnerSucursales.post(() -> {
            List<EmpresasSucursales> sucursales = empresas.getSucursalesList();
            if( sucursales.size() > 0 ){
                List<String> categories = new ArrayList<>();
                String item = "";
                for (EmpresasSucursales sucursal : sucursales) {
                    // Each entry reads "id - name: address", or "id - address" when the name is
                    // empty, for example "12 - Centro: Av 3". The listener and the preselection
                    // below parse the id back from the text before the first dash.
                    item = sucursal.idsucursal + " - " +
                            (!f.EsVacio( sucursal.Nombre ) ? sucursal.Nombre + ": ": "") +
                            sucursal.Direccion;
                    categories.add(item);
                }
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item_right, categories);
                dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                spinnerSucursales.setAdapter(dataAdapter);
                spinnerSucursales.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String item = spinnerSucursales.getItemAtPosition( position ).toString();
                        // Only the first dash-separated part is used, so dashes in the name or
                        // address do not matter. Non-digits are stripped, so "12 " becomes 12.
                        String[] parts = item.split("-");
                        if (!f.EsVacio(parts)) {
                            idempresasucursal = f.FixLong( parts[0].trim().toLowerCase(Locale.ROOT).replaceAll("\\D+","") );
                            spinnerSucursales.setTag( idempresasucursal );
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) { }
                });

                //Forzar Mermoria Sucursal/Ubicacion de Entrega
                Object[] objeto = categories.toArray();
                int index = 0;
                // Preselects the branch already chosen; if none is chosen, it uses the branch
                // stored on the existing sent order.
                long idempresasuc =  idempresasucursal > 0 ? idempresasucursal: pedidoenviado.getIdEmpresaSucursal();
                for (Object o : objeto) {
                    String[] array = o.toString().split("-");
                    // Compares the trimmed text before the first dash with the id, for example "12
                    // " against "12".
                    if (array[0].trim().equalsIgnoreCase( String.valueOf( idempresasuc ) )) {
                        break;
                    }
                    index++;
                }
                // When no entry matched, the loop leaves index equal to the list size, so the
                // first branch is selected instead.
                index = index < categories.size() ? index: 0;
                spinnerSucursales.setSelection(index);

            }else{
                // A company without branches sends 0 as the branch and hides the spinner.
                idempresasucursal = 0;
                spinnerSucursales.setVisibility( View.GONE );
            }
        });

        // Opens the map screen to create a delivery address. It copies the original extras so the
        // map screen has the session data to come back here through returnClass, then finishes
        // this activity.
        btnAgregarDireccionEntrega.setOnClickListener(v -> {
            Bundle b = new Bundle();
            if( getIntent()!=null && getIntent().getExtras()!=null ) b.putAll(getIntent().getExtras());
            b.putLong("idempresa", empresas.getIdEmpresa() );
            b.putString("form", formAction.Crear.toString());
            b.putString("returnClass", this.getClass().getName());
            Intent i = new Intent(context, Mapa.class);
            i.putExtras(b);
            startActivity(i);
            finish();
        });

        txtPedidoActualEmpresaNombre.setText( nombre );
        // The trade name is shown only when it is set and differs from the company name, ignoring
        // case.
        if ( !f.EsVacio( comercial ) && !nombre.equalsIgnoreCase( comercial ) ){
            txtPedidoActualEmpresaComercial.setVisibility( View.VISIBLE );
            txtPedidoActualEmpresaComercial.setText( comercial );
        }else {
            txtPedidoActualEmpresaComercial.setVisibility( View.GONE );
        }

        edtPedidoActualObservaciones.setText( observaciones );
        // The notes text is copied into observaciones when the credit-days field loses focus.
        // Guardar reads the notes field directly, while the back button copies it first.
        edtPedidoActualDiasCredito.setOnFocusChangeListener((view, hasFocus) ->{
            if( !hasFocus ) observaciones  = edtPedidoActualObservaciones.getText().toString();
        });

        StringBuilder textoPedidoActual = new StringBuilder();
        textoPedidoActual.append(this.getString( R.string.TotalPedido ));
        textoPedidoActual.append(": ");
        textoPedidoActual.append( (f.EsMultiple ? currency: f.Moneda()));
        textoPedidoActual.append(" ");
        // The total is shown in the basket currency in multi-currency mode and in f.Moneda()
        // otherwise.
        textoPedidoActual.append(f.FormatNumber( new BaseDatos( context, f, cuenta ).getTotalCesta( idsession ) ));
        txtPedidoActualTotal.setText( textoPedidoActual.toString() );

        // A second total in the base currency appears only in multi-currency mode, when showing
        // the exchange rate is enabled and the basket currency differs from the base.
        if( f.EsMultiple && f.MostrarTipoCambio && !currency.equalsIgnoreCase( f.MonedaBase ) ) {
            textoPedidoActual = new StringBuilder();
            textoPedidoActual.append(context.getString( R.string.TotalPedido ));
            textoPedidoActual.append(": ");
            textoPedidoActual.append(f.MonedaBase);
            textoPedidoActual.append(" ");
            textoPedidoActual.append(f.FormatNumber( new BaseDatos( context, f, cuenta ).getTotalOriginalCesta( idsession ) ));
            txtPedidoActualTotalBase.setText( textoPedidoActual.toString() );
            txtPedidoActualTotalBase.setVisibility( View.VISIBLE );
        }else{
            txtPedidoActualTotalBase.setVisibility( View.GONE );
        }

        limiteCredito = empresas.getLimiteCredito( idsession, true );
        // An existing sent order's days win over the credit limit's days. For example, with no
        // sent order and limit Dias 30, the default is 30.
        diasLimiteCredito = (pedidoenviado.getExiste() ? pedidoenviado.getDiasCredito(): limiteCredito.Dias);
        // When credit by amount is enabled and both sources give 0 days, the days are derived from
        // the basket's original total.
        if( f.LineaCreditoxMontoHabilitado && pedidoenviado.getDiasCredito() == 0 && limiteCredito.Dias == 0 ){
            diasLimiteCredito = limiteCredito.getDias(f, cuenta, cesta.getTotalOriginal());
        }

        //Mostrar Pedido con Credito
        if( diasLimiteCredito > 0 ) {
            formapago = "Credito";
            rdbPedidoActualContado.setChecked(false);
            rdbPedidoActualCredito.setChecked(true);
            if( empresas.getEsNueva() ){
                edtPedidoActualDiasCredito.setEnabled(true);
            }else {
                edtPedidoActualDiasCredito.setEnabled( f.PermitirCambiarDiasCredito );
            }
            edtPedidoActualDiasCredito.setText(String.valueOf(diasLimiteCredito));
        }

        //Mostrar Pedido Contado
        if( cesta.esContado() ) {
            formapago = "Contado";
            rdbPedidoActualContado.setChecked(true);
            rdbPedidoActualCredito.setChecked(false);
            edtPedidoActualDiasCredito.setEnabled( false );
        }

        // The lambdas below capture this fixed copy, so later changes to diasLimiteCredito do not
        // reach them.
        final int diaslimite = diasLimiteCredito;
        rdbPedidoActualContado.setOnClickListener(view -> {
            formapago = "Contado";
            edtPedidoActualDiasCredito.setText("");
            edtPedidoActualDiasCredito.setEnabled(false);
            rdbPedidoActualContado.setChecked(true);
            rdbPedidoActualCredito.setChecked(false);
        });
        rdbPedidoActualCredito.setOnClickListener(view -> {

            // Credit is refused only when a positive amount limit exists and the available amount
            // is below the basket's original total. For example, Monto 1000, Disponible 200 and
            // total 350 switch back to cash with an alert; Monto 0 never blocks.
            if( (limiteCredito.Disponible < cesta.getTotalOriginal()) && limiteCredito.Monto > 0){
                formapago = "Contado";
                f.AlertDialog(R.string.ErrorLimiteCreditoSuperado);
                rdbPedidoActualContado.setChecked(true);
                rdbPedidoActualCredito.setChecked(false);
                edtPedidoActualDiasCredito.setText("");
            }else {
                formapago = "Credito";
                rdbPedidoActualContado.setChecked(false);
                rdbPedidoActualCredito.setChecked(true);
                // Fills in the default days, or leaves the field empty when there is no default.
                edtPedidoActualDiasCredito.setText(String.valueOf(diaslimite > 0 ? diaslimite : ""));
            }

            if( empresas.getEsNueva() ){
                edtPedidoActualDiasCredito.setEnabled(true);
            }else {
                // For an existing company the field is editable if changing days is allowed or if
                // there is no default to keep.
                edtPedidoActualDiasCredito.setEnabled(f.PermitirCambiarDiasCredito || diaslimite == 0);
            }

            // Focuses the field and selects its text so that typing replaces the days.
            if( edtPedidoActualDiasCredito.isFocusable() && (f.PermitirCambiarDiasCredito || diaslimite == 0 )) {
                edtPedidoActualDiasCredito.requestFocus();
                edtPedidoActualDiasCredito.selectAll();
            }

        });

        // Agrego evento onKey para el texbox edtPedidoActualDiasCredito
        edtPedidoActualDiasCredito.setOnKeyListener((v, keyCode, event) -> {
            // If the event is a key-down event on the "enter" button
            if ((keyCode== KeyEvent.KEYCODE_ENTER) &&
                    (event.getAction() == KeyEvent.ACTION_DOWN)) {
                // Esconde el teclado.
                f.OcultarTeclado(edtPedidoActualDiasCredito);
            }
            // Returning false lets the Enter key keep its default handling after the keyboard is
            // hidden.
            return false;
        });

        // Tapping the days field repeats the credit-limit check from the Credito radio. On a
        // failure it also disables the field; otherwise it refills the field with the default days
        // only when it is empty.
        edtPedidoActualDiasCredito.setOnClickListener(view -> {
            if( (limiteCredito.Disponible < cesta.getTotalOriginal()) && limiteCredito.Monto > 0){
                formapago = "Contado";
                f.AlertDialog(R.string.ErrorLimiteCreditoSuperado);
                rdbPedidoActualContado.setChecked(true);
                rdbPedidoActualCredito.setChecked(false);
                edtPedidoActualDiasCredito.setText("");
                edtPedidoActualDiasCredito.setEnabled( false );
            }else {
                formapago = "Credito";
                String diascredito = edtPedidoActualDiasCredito.getText().toString();
                if (f.EsVacio(diascredito)) {
                    edtPedidoActualDiasCredito.setText(String.valueOf(diaslimite > 0 ? diaslimite : ""));
                }

                if ( empresas.getEsNueva() ) {
                    edtPedidoActualDiasCredito.setEnabled(true);
                } else {
                    edtPedidoActualDiasCredito.setEnabled(f.PermitirCambiarDiasCredito || diaslimite == 0);
                }

                rdbPedidoActualContado.setChecked(false);
                rdbPedidoActualCredito.setChecked(true);
            }
        });

        // --> Para Descuento
        double descuentocontado = cesta.getDescuentoContadoPosible( empresas.getTipoPrecio() );
        if( descuentocontado > 0 ){
            String descuentomensaje = getString(R.string.DescuentoPagoContado).replace("{descuento}", (f.EsMultiple ? cesta.getCurrency() : f.Moneda()) + " " + f.FormatNumber(descuentocontado));
            txtPedidoActualDescuento.setText( HtmlCompat.fromHtml( descuentomensaje, HtmlCompat.FROM_HTML_MODE_LEGACY ) );
        }else{
            txtPedidoActualDescuento.setVisibility( View.GONE );
        }

        //icono en btnPedidoActualGuardar
        btnPedidoActualGuardar.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(context.getResources(), net.dortalia.android.R.drawable.icon_save_white, null), null, null, null);
        btnPedidoActualGuardar.setOnClickListener(v -> {
            try {

                // Text that is not a whole number leaves the day count at 0, which the first check
                // below reports when Credito is checked.
                int diasCreditoNumero = 0;
                if (f.EsNumeroEntero( edtPedidoActualDiasCredito.getText().toString() )){
                    diasCreditoNumero = f.FixInt( edtPedidoActualDiasCredito.getText().toString() );
                }
                // Checks in order: invalid days while Credito is checked; days over the limit for
                // the "cliente" profile; days over the limit for other profiles unless already
                // confirmed; credit limit exceeded when paying by credit. Only when none applies is
                // the order saved.
                if (!f.EsNumeroEntero( edtPedidoActualDiasCredito.getText().toString() ) && rdbPedidoActualCredito.isChecked()){
                    f.AlertDialog(getString(R.string.ErrorDiasCreditos));
                }else if (diasCreditoNumero > diaslimite && diaslimite > 0 && cuenta.getPerfil().equals("cliente")){
                    String mensaje = getString(R.string.LimiteCreditoMensajeCliente);
                    mensaje = mensaje.replace("{limite}", String.valueOf(diasLimiteCredito));
                    f.AlertDialogGo(getString(R.string.LimiteCredito), mensaje, R.string.Aplicar, 0, R.string.Cambiar,(dialog, which) -> {
                        edtPedidoActualDiasCredito.setText(String.valueOf(diaslimite));
                        dialog.cancel();
                        dialog.dismiss();
                    }, null,(dialog, which) -> {
                        dialog.dismiss();
                        dialog.cancel();
                    }, Gravity.CENTER);
                }else if (diasCreditoNumero > diaslimite && diaslimite > 0 && !cambiar){
                    String mensaje = getString(R.string.LimiteCreditoMensaje);
                    mensaje = mensaje.replace("{limite}", String.valueOf(diasLimiteCredito));
                    mensaje = mensaje.replace("{diascredito}", edtPedidoActualDiasCredito.getText().toString());
                    f.AlertDialogGo(getString(R.string.LimiteCredito), mensaje, R.string.Aplicar, 0, R.string.Cambiar,(dialog, which) -> {
                        edtPedidoActualDiasCredito.setText(String.valueOf(diasLimiteCredito));
                        dialog.cancel();
                        dialog.dismiss();
                    }, null,(dialog, which) -> {
                        cambiar = true;
                        dialog.dismiss();
                        dialog.cancel();
                    }, Gravity.CENTER);
                } else if (limiteCredito.Monto > 0 && limiteCredito.Disponible < cesta.getTotalOriginal() && rdbPedidoActualCredito.isChecked() ){
                    f.AlertDialog(R.string.ErrorLimiteCreditoSuperado);
                }else {
                    TipoPago tipoPago;
                    // Credit is recorded only when the radio is checked and the days are positive.
                    // With Credito checked and 0 days the order is saved as Contado.
                    if (rdbPedidoActualCredito.isChecked() && diasCreditoNumero > 0) {
                        tipoPago = TipoPago.Credito;
                    } else {
                        tipoPago = TipoPago.Contado;
                    }

                    //Actualizar Tipos de Pago en Cesta.
                    cesta.Convertir(idsession, tipoPago, empresas.getTipoPrecio());
                    pedidoenviado.setDescuentoGlobal(idsession, empresas.getPorcentajeDescuentoGlobal(), empresas.getDescuentoUnico());

                    //Convertir Cesta en Pedido
                    pedidoenviado.Add(idsession, edtPedidoActualObservaciones.getText().toString(), tipoPago.toString(), diasCreditoNumero, cesta.getIdEmpresa(), cesta.getIdUsuario(), cesta.getTotalOriginal(), currency, rate,  cesta.getIdAlmacen(), idempresasucursal  );

                    //Cerrar cesta para eliminar productos solicitados
                    pedidoenviado.setCerrarProductosSolicitadosEliminados(cesta.getIdEmpresa());

                    // After saving, PedidoActual is reopened for the same session and this screen
                    // finishes.
                    Bundle b = new Bundle();
                    b.putLong("idempresa", cesta.getIdEmpresa());
                    b.putString("idsession", cesta.getIdsession());
                    b.putBoolean("tomarpedido", tomarpedido);
                    b.putString("observaciones", observaciones);
                    b.putLong("idempresasucursal", idempresasucursal);
                    b.putString("currency", cesta.getCurrency());
                    b.putDouble("rate", cesta.getRate());
                    final Intent i = new Intent(context, PedidoActual.class);
                    i.putExtras(b);
                    startActivity(i);
                    finish();
                }

            } catch (Exception ex) {
                Funciones.CrashlyticsLogException( ex );
                f.AlertDialog(ex.getMessage());
            }
        });

        // Unlike Atras, this button first keeps the typed notes and also passes observaciones and
        // the chosen branch back to PedidoActual.
        btnPedidoActualAtras.setOnClickListener(v -> {

            observaciones  = edtPedidoActualObservaciones.getText().toString();
            Bundle b = new Bundle();
            b.putLong("idempresa", cesta.getIdEmpresa());
            b.putString("idsession", cesta.getIdsession());
            b.putBoolean("tomarpedido", tomarpedido);
            b.putString("observaciones", observaciones );
            b.putLong("idempresasucursal", idempresasucursal);
            b.putString("currency", cesta.getCurrency());
            b.putDouble("rate", cesta.getRate());
            final Intent i = new Intent(context, PedidoActual.class);
            i.putExtras(b);
            startActivity(i);
            finish();

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog still held by the helper so it is not left attached to the destroyed
        // activity.
        if(f!=null && f.dialog!=null) {
            f.dialog.cancel();
            f.dialog.dismiss();
            f.dialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the selected account each time the screen returns to the foreground.
        f.getCuentaSeleccionada();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the same keys that onCreate reads back from savedInstanceState when no extras are
        // present.
        outState.putString("observaciones", observaciones);
        outState.putLong("idempresasucursal", idempresasucursal);
        outState.putLong("idempresa", idempresa);
        outState.putString("idsession", idsession);
        outState.putBoolean("tomarpedido", tomarpedido);
        outState.putString("currency", currency);
        outState.putDouble("rate", rate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menupedido, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {

        // Continue shopping is shown only while no sent order exists for the session, take order
        // only once one does, and sync is always hidden.
        menu.findItem(net.dortalia.android.R.id.menuseguircomprando).setVisible(!pedidoenviado.getExiste());
        menu.findItem(net.dortalia.android.R.id.menutomarpedido).setVisible(pedidoenviado.getExiste());
        menu.findItem(net.dortalia.android.R.id.menusincronizar).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent i;
        Bundle b = new Bundle();
        int item_id = item.getItemId();

        // Each navigation item finishes this activity. Search, help and about only open dialogs
        // and leave it open.
        if (item_id == net.dortalia.android.R.id.menuprincipal) {
            i = new Intent(context, MenuPrincipal.class);
            startActivity(i);
            finish();
        } else if (item_id == net.dortalia.android.R.id.menuseguircomprando) {
            i = new Intent(context, Categorias.class);
            b.putString("idsession", idsession);
            b.putLong("idempresa", idempresa);
            // Continue shopping always resumes taking the order, whatever tomarpedido was.
            b.putBoolean("tomarpedido", true);
            b.putString("currency", currency );
            b.putString("observaciones", observaciones );
            b.putLong("idempresasucursal", idempresasucursal);
            b.putDouble("rate", rate);
            i.putExtras(b);
            startActivity(i);
            finish();
        } else if (item_id == net.dortalia.android.R.id.menupedidos) {
            i = new Intent(context, Pedidos.class);
            Bundle datosbundle = new Bundle();
            datosbundle.putInt("seleccion", 1);
            i.putExtras(datosbundle);
            startActivity(i);
            finish();
        } else if (item_id == net.dortalia.android.R.id.menutomarpedido) {
            i = new Intent(this, Clientes.class);
            b.putString("idsession", f.getIdSession());
            b.putBoolean("acciontomarpedido", true);
            i.putExtras(b);
            startActivity(i);
            finish();
        } else if (item_id == net.dortalia.android.R.id.menusearch) {
            f.AlertSearchDialog(this, false, true, tomarpedido, idsession, idempresa,observaciones, currency, rate, idempresasucursal);
        } else if (item_id == net.dortalia.android.R.id.menuayuda) {
            // The help page is requested for this activity's local class name.
            String url = "https://www.appsite.example/mobile/help.aspx?q=" + this.getLocalClassName();
            f.AlertWebViewDialog(url);
        } else if (item_id == net.dortalia.android.R.id.menuacercade) {
            f.AcercaDeDialog(this);
        } else if (item_id == android.R.id.home){
            Atras();
        }
        // Returns false for every item, after any handling above.
        return(false);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key runs Atras, which finishes this activity, and the event is still passed
            // on to the superclass.
            Atras();
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Without a sent order, back returns to PedidoActual with the session values but without notes
     * or branch. With a sent order it opens the order list with seleccion 1. Either way this
     * activity finishes.
     */
    void Atras() {
        if ( !pedidoenviado.getExiste() ) {

            Bundle b = new Bundle();
            b.putLong("idempresa", idempresa);
            b.putString("idsession", idsession);
            b.putBoolean("tomarpedido", tomarpedido);
            b.putString("currency", currency );
            b.putDouble("rate", rate);
            final Intent i = new Intent(this, PedidoActual.class);
            i.putExtras(b);
            startActivity(i);

        } else {
            Intent miintent = new Intent(context, Pedidos.class);
            Bundle datos = new Bundle();
            datos.putInt("seleccion",1);
            miintent.putExtras(datos);
            startActivity(miintent);
        }
        finish();
    }
}
