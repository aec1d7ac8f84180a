/*
 * Shows and edits the cart of one order session for one client, then sends the user on to the next
 * step. onCreate reads the session parameters from the intent extras or from saved state, can fill
 * an empty cart from the client's requested products, sets up the header, the buttons and the
 * price-list spinner, and then calls DatosPedidoActual. DatosPedidoActual adds up the cart on a
 * worker thread and posts to HandlerPedidoActual each cart line, each requested out-of-stock item,
 * each prebuilt layout and one closing summary bundle; the handler builds the rows and the total
 * labels on the main thread. When a sent order already exists for the session, the screen becomes
 * read-only: line deletion is hidden, the buttons are relabeled and rows open the catalog in
 * information mode. Navigation that stays inside the order passes idsession, idempresa,
 * observaciones, idempresasucursal, currency and rate to the next screen and then finishes this
 * one.
 */
package net.dortalia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.NestedScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dortalia.android.enumeradores.TipoPago;
import net.dortalia.android.funciones.Almacenes;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cestas;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.DescuentosVolumen;
import net.dortalia.android.funciones.EmpaquesPedidos;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.EmpresasSucursales;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.ObtenerxCantidad;
import net.dortalia.android.funciones.PedidosEnviados;
import net.dortalia.android.funciones.Productos;
import net.dortalia.android.funciones.ProductosAgotadosSolicitados;
import net.dortalia.android.funciones.ProductosFotos;
import net.dortalia.android.funciones.ProductosSolicitados;

/**
 * onCreate fills every field before any listener can fire. The navigation extras that the
 * listeners build are taken from these fields, so a change to one of them is passed on to the next
 * screen.
 */
public class PedidoActual extends AppCompatActivity {	
	Cuentas cuenta;
	Cestas cesta;
	Activity activity = null;
	Funciones f;
    /**
     * The sent-order record for idsession. Its getExiste() switches the screen and the menu
     * between editable and read-only. DatosPedidoActual builds it again, so the menu and Atras see
     * the state from the latest refresh.
     */
    PedidosEnviados pedidoenviado;
    ImageButton btnShare;
	LinearLayout layoutPedidoActualEncabezado, linearLayout, layoutSeleccionarPrecio; 
	Button btnPedidoActualEliminar, btnPedidoActualFinalizar, btnPedidoActualSeguir;
	/**
	 * tomarpedido is only passed on to other screens. crearpedido asks onCreate to fill an empty
	 * cart from the client's requested products. puedeCambiarLista is set once in onCreate and
	 * decides both whether the spinner appears and whether each row shows its price type.
	 */
	boolean tomarpedido = false, crearpedido, puedeCambiarLista;
	long idempresa = 0, idempresasucursal = 0;
	ArrayList<String> idmarcas = new ArrayList<>();
	/**
	 * observaciones takes the notes text when that field loses focus and is forwarded to later
	 * screens. An empty currency is replaced by f.MonedaBase in onCreate.
	 */
	String idsession = "", observaciones = "", currency = "";
    /**
     * The initial 1 is replaced whenever extras or saved state are present. Bundle.getDouble
     * returns 0.0 for a missing key, so a caller that omits "rate" leaves it at 0.
     */
    double rate = 1;
	TextView txtPedidoActualNumero, txtPedidoActualEmpresaNombre, txtPedidoActualEmpresaComercial, txtPedidoActualObservaciones, txtPedidoActualCantidadPedido;
	TextView txtPedidoActualSubTotal, txtPedidoActualDescuento, txtPedidoActualDescuentoGlobal, txtPedidoActualIVA, txtPedidoActualTotal, txtPedidoActualTotalBase;
	List<String> listTipoCliente;
    AppCompatSpinner spinnerTipoPrecio;
	ProgressBar progressBar;
	/**
	 * The handler from the latest DatosPedidoActual call. handleMessage drops any message whose
	 * handler is no longer this field, so rows from an earlier worker cannot mix into a rebuilt
	 * list.
	 */
	HandlerPedidoActual handlerPedidoActual;
	NestedScrollView scrollViewPedidoActual;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // activity is kept so that lambdas and helper objects receive this Activity as their
        // context.
        activity = this;
        f = new Funciones(this);
        // With no app ID or no selected account the screen has nothing to show, so the user is
        // sent to Main. super.onCreate must still run before the early return, because an Activity
        // whose onCreate skips it fails with SuperNotCalledException.
        if (App.getID() == 0 || f.Cuenta.getId() == 0) {
            startActivity(new Intent(activity, Main.class));
            finish();
            super.onCreate(savedInstanceState);
            return;
        }
        cuenta = f.Cuenta;
        f.ActionBar(R.string.PedidoActual);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pedidoactual);
        btnShare = findViewById(R.id.btnShare);
    	btnPedidoActualEliminar = findViewById(R.id.btnPedidoActualEliminar);
    	btnPedidoActualFinalizar = findViewById(R.id.btnPedidoActualFinalizar);
    	btnPedidoActualSeguir = findViewById(R.id.btnPedidoActualSeguir);
    	linearLayout = findViewById(R.id.linearLayout);
    	layoutPedidoActualEncabezado = findViewById(R.id.layoutPedidoActualEncabezado);
        layoutSeleccionarPrecio = findViewById(R.id.layoutSeleccionarPrecio);
    	progressBar = findViewById(R.id.progressBar);
    	txtPedidoActualNumero = findViewById(R.id.txtPedidoActualNumero);
    	txtPedidoActualEmpresaNombre = findViewById(R.id.txtPedidoActualEmpresaNombre);
    	txtPedidoActualEmpresaComercial = findViewById(R.id.txtPedidoActualEmpresaComercial);
    	txtPedidoActualObservaciones = findViewById(R.id.txtPedidoActualObservaciones);
    	txtPedidoActualCantidadPedido = findViewById(R.id.txtPedidoActualCantidad);
    	txtPedidoActualSubTotal = findViewById(R.id.txtPedidoActualSubTotal);
    	txtPedidoActualDescuento = findViewById(R.id.txtPedidoActualDescuento);
    	txtPedidoActualDescuentoGlobal = findViewById(R.id.txtPedidoActualDescuentoGlobal);
    	txtPedidoActualIVA = findViewById(R.id.txtPedidoActualIVA);
    	txtPedidoActualTotal = findViewById(R.id.txtPedidoActualTotal);
        txtPedidoActualTotalBase = findViewById(R.id.txtPedidoActualTotalBase);
        spinnerTipoPrecio = findViewById(R.id.spinnerTipoPrecio);
        scrollViewPedidoActual = findViewById(R.id.scrollViewPedidoActual);
    	// Intent extras take priority over saved state: a recreated activity that still holds its
    	// launching intent reads the extras again and ignores the saved bundle. Missing keys give
    	// 0 or false for numbers and flags, and null for strings and lists.
    	Bundle bundle = getIntent().getExtras();
    	if (bundle != null) {
            observaciones = bundle.getString("observaciones");
    		idempresasucursal = bundle.getLong("idempresasucursal");
    		idempresa = bundle.getLong("idempresa");
    		idmarcas = bundle.getStringArrayList("idmarcas");
    		idsession = bundle.getString("idsession");
    		tomarpedido = bundle.getBoolean("tomarpedido");
            currency = bundle.getString("currency");
            rate = bundle.getDouble("rate");
    		crearpedido = bundle.getBoolean("crearpedido");
    	} else if (savedInstanceState != null) {
            observaciones = savedInstanceState.getString("observaciones");
    		idempresasucursal = savedInstanceState.getLong("idempresasucursal");
    		idempresa = savedInstanceState.getLong("idempresa");
    		idmarcas = savedInstanceState.getStringArrayList("idmarcas");
    		idsession = savedInstanceState.getString("idsession");
    		tomarpedido = savedInstanceState.getBoolean("tomarpedido");
            currency = savedInstanceState.getString("currency");
            rate = savedInstanceState.getDouble("rate");
    		crearpedido = savedInstanceState.getBoolean("crearpedido");
    	}
        // An empty currency falls back to the base currency, so the cart additions and labels
        // below always have a code to use.
        if (f.EsVacio(currency)) currency = f.MonedaBase;
    	pedidoenviado = new PedidosEnviados(activity, f, cuenta, idsession);
    	Empresas empresa = new Empresas(activity, f, cuenta, idempresa);
        cesta = new Cestas(activity, f, cuenta, idsession);

    	// The cart is filled only on request and only when no cart exists yet. The session is
    	// first converted with cash payment and the client's price type. Each requested product is
    	// then added in whatever quantity its warehouse and packaging stock allows.
    	if (crearpedido && !cesta.getExiste()) {
    		cesta.Convertir(idsession, TipoPago.Contado, empresa.getTipoPrecio());
            for (ProductosSolicitados solicitados : empresa.getProductosSolicitados()) {
                try {
                    Productos producto = solicitados.Producto;
                    double stock = producto.getStock(solicitados.getIdAlmacen(), solicitados.getIdEmpaque());
                    double cantidad = 0;
                    // The quantity added is capped by stock. With stock 5 and 8 requested, 5 is
                    // added; with stock 10, all 8 are added. With stock 0, or with 0 requested,
                    // cantidad stays 0 and the product is reported and skipped.
                    if (stock >= solicitados.Cantidad && stock > 0) cantidad = solicitados.Cantidad;
                    else if (stock > 0) cantidad = stock;
                    if (cantidad > 0)
                        cesta.Add(idsession, empresa, cuenta.getIdCuenta(), producto, cantidad, currency, rate, solicitados.getIdAlmacen(), solicitados.getIdEmpaque(), empresa.getTipoPrecio());
                    else {
                        String mensaje = getString(R.string.ErrorFormularioProductoPedidoNoSuficiente).replace("{codigo}", producto.getCodigoProducto()).replace("{nombre}", producto.getNombre());
                        f.MensajeCorto(activity, mensaje);
                        // continue skips the stock update below, so only lines that were actually
                        // added reduce stock.
                        continue;
                    }
                    // With inventory tracking on, local stock for that warehouse and packaging
                    // drops by the amount added. For example, adding 5 calls UpdateStock(-5.0,
                    // ...).
                    if (f.CalcularInventario)
                        producto.UpdateStock(-1.0*cantidad, solicitados.getIdAlmacen(), solicitados.getIdEmpaque());
                } catch (Exception e) {
                    Funciones.CrashlyticsLogException(e);
                    f.AlertDialog(e.getMessage());
                    // The first failure shows its message and ends the loop. Products added before
                    // it stay in the cart.
                    break;
                }
            }
            // The cart is loaded again so that getExiste below reflects the lines just added.
            cesta = new Cestas(activity, f, cuenta, idsession);
    	}
        // getHayProductoAgotadosSolicitados returns true whenever SolicitarAgotados is off. So
        // both buttons are greyed and disabled only when no cart exists, the feature is on and no
        // requested items exist.
        if (!cesta.getExiste() && !getHayProductoAgotadosSolicitados(idsession)) {
            btnPedidoActualEliminar.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.botones_degradado_cancel, null));
            btnPedidoActualEliminar.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorGrisOscuro, null));
            btnPedidoActualEliminar.setEnabled(false);
            btnPedidoActualFinalizar.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.botones_degradado_cancel, null));
            btnPedidoActualFinalizar.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorGrisOscuro, null));
            btnPedidoActualFinalizar.setEnabled(false);
        }
    	// The header needs both a session and a client. The totals are hidden here; the handler's
    	// summary message shows the ones that apply.
    	if (!f.EsVacio(idsession) && idempresa != 0) {
            // The order number is the session id in upper case, so session "ab12" shows the Pedido
            // text followed by " #AB12".
            String numero = getString(R.string.Pedido) + " #" + idsession.toUpperCase();
	    	txtPedidoActualNumero.setText(numero);
    		txtPedidoActualEmpresaNombre.setText(empresa.getNombre());
            // Tapping the client name leaves the order for the client profile, with the client
            // form open and tomarpedido false. The session passed is f.getIdSession(), not this
            // screen's idsession.
            txtPedidoActualEmpresaNombre.setOnClickListener(view -> {
                Intent intent = new Intent(activity, ClientesPerfil.class);
                Bundle extras = new Bundle();
                extras.putString("idsession", f.getIdSession());
                extras.putLong("idempresa", empresa.getIdEmpresa());
                extras.putBoolean("showformulariocliente", true);
                extras.putBoolean("tomarpedido", false);
                intent.putExtras(extras);
                activity.startActivity(intent);
                activity.finish();
            });
    		//Comercial
    		if (!f.EsVacio(empresa.getComercial()) && !empresa.getNombre().equalsIgnoreCase(empresa.getComercial())) {
    			txtPedidoActualEmpresaComercial.setVisibility(View.VISIBLE);
    			txtPedidoActualEmpresaComercial.setText(empresa.getComercial());
    		} else {
    			txtPedidoActualEmpresaComercial.setVisibility(View.GONE);
    		}
            txtPedidoActualSubTotal.setVisibility(View.GONE);
            txtPedidoActualDescuento.setVisibility(View.GONE);
            txtPedidoActualDescuentoGlobal.setVisibility(View.GONE);
            txtPedidoActualIVA.setVisibility(View.GONE);
            txtPedidoActualTotal.setVisibility(View.GONE);
            txtPedidoActualTotalBase.setVisibility(View.GONE);
    	} else {
            // With no session or no client, the screen shows only a red error line and hides the
            // header, share button, list and progress bar.
            String mensaje = getString(R.string.ErrorGenerarNumeroPedido);
            txtPedidoActualNumero.setText(mensaje);
            txtPedidoActualNumero.setTextAppearance(activity, R.style.FontRed);
            txtPedidoActualEmpresaNombre.setVisibility(View.GONE);
            txtPedidoActualEmpresaComercial.setVisibility(View.GONE);
            txtPedidoActualTotal.setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
            layoutPedidoActualEncabezado.setVisibility(View.GONE);
	    	progressBar.setVisibility(View.GONE);
	    	scrollViewPedidoActual.setVisibility(View.GONE);
    	}

    	// A sent order switches the screen to read-only. Sharing depends on f.CompartirPedidos, a
    	// summary of branch, notes and payment replaces the notes field, delete is hidden, and
    	// Continue becomes Modify.
    	if (pedidoenviado.getExiste()) {
            if (f.CompartirPedidos) {
                btnShare.setVisibility(View.VISIBLE);
                btnShare.setOnClickListener(f.btnSharePedidoClick(pedidoenviado));
            } else {
                btnShare.setVisibility(View.GONE);
            }
        	// The summary is built as HTML. The branch appears only when idsucursal > 0, and the
        	// notes only when present. A payment form equal to "Credito" is shown with its
        	// localized label plus the credit days, so 30 days reads " 30 días"; any other form is
        	// printed as stored.
        	EmpresasSucursales sucursal = pedidoenviado.Sucursal();
        	String html = "";
        	if (sucursal.idsucursal > 0) 
        		html += "<b>" + getString(R.string.Sucursales) + ": </b><br/>" + (!f.EsVacio(sucursal.Nombre) ? sucursal.Nombre + " " : "") + sucursal.Direccion + "<br/><br/>";
        	if (!f.EsVacio(pedidoenviado.getObservaciones())) 
        		html += "<b>" + getString(R.string.Observacion) + ":</b> " + pedidoenviado.getObservaciones() + "<br/><br/>";
        	html += "<b>" + getString(R.string.FormaPago) + ":</b> " + (pedidoenviado.getFormaPago().equals("Credito") ? activity.getString(R.string.Credito) : pedidoenviado.getFormaPago()) + (pedidoenviado.getFormaPago().equals("Credito") ? " " + pedidoenviado.getDiasCredito() + " días" : "");
        	Spanned spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
        	txtPedidoActualObservaciones.setText(spanned);
            // Notes typed here reach observaciones only when the field loses focus. Text still
            // being edited when a button is pressed is not copied.
            txtPedidoActualObservaciones.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) observaciones = txtPedidoActualObservaciones.getText().toString();
            });
        	txtPedidoActualObservaciones.setVisibility(View.VISIBLE);
    		
    		btnPedidoActualEliminar.setVisibility(View.GONE);
    		btnPedidoActualSeguir.setText(R.string.Modificar);
    		btnPedidoActualFinalizar.setText(R.string.Completado);
    		
    		// Modify reopens this activity in order-taking mode for the same session. The notes
    		// and branch fall back to the sent order's values, read before Delete(true) is called
    		// on that record, and are forwarded together with currency and rate.
    		btnPedidoActualSeguir.setOnClickListener(view -> {
                if (f.EsVacio(observaciones)) observaciones = pedidoenviado.getObservaciones();
                if (idempresasucursal == 0) idempresasucursal = pedidoenviado.getIdEmpresaSucursal();
                pedidoenviado.Delete(true);
                Intent intent = new Intent(activity, PedidoActual.class);
    			Bundle extras = new Bundle();
    			extras.putString("idsession", idsession);
    			extras.putLong("idempresa", idempresa);
    			extras.putBoolean("tomarpedido", true);
                extras.putString("observaciones", observaciones);
                extras.putLong("idempresasucursal", idempresasucursal);
                extras.putString("currency", currency);
                extras.putDouble("rate", rate);
    			intent.putExtras(extras);
    			startActivity(intent);
    			finish();
    		});
    	} else {
            btnShare.setVisibility(View.GONE);
	    	txtPedidoActualObservaciones.setVisibility(View.GONE);
	    	// For an unsent order, Continue goes back to Categorias with the brand filter and the
	    	// order context, so the user can add more products.
	    	btnPedidoActualSeguir.setOnClickListener(view -> {
				Intent intent = new Intent(activity, Categorias.class);
				Bundle extras = new Bundle();
				extras.putString("idsession", idsession);
				extras.putLong("idempresa", idempresa);
				extras.putStringArrayList("idmarcas", idmarcas);
				extras.putBoolean("tomarpedido", true);
                extras.putString("observaciones", observaciones);
                extras.putLong("idempresasucursal", idempresasucursal);
                extras.putString("currency", currency);
                extras.putDouble("rate", rate);
				intent.putExtras(extras);
				startActivity(intent);
				finish();
			});
    	}

        // Delete asks for confirmation. Yes empties the cart through cesta.DeleteAll and opens
        // Pedidos on tab 1 when MostrarCobros is on, otherwise tab 0; Atras uses the same shift.
        // No only closes the dialog.
        btnPedidoActualEliminar.setOnClickListener(view -> f.AlertDialogGo(getString(R.string.Eliminar), getString(R.string.PreguntaEliminarPedido), R.string.Si, 0, R.string.No, (dialog, which) -> {
            dialog.cancel();
            dialog.dismiss();
            cesta.DeleteAll();
            Intent intent = new Intent(activity, Pedidos.class);
            Bundle extras = new Bundle();
            if (f.MostrarCobros)
                extras.putInt("seleccion", 1);
            else
                extras.putInt("seleccion", 0);
            intent.putExtras(extras);
            startActivity(intent);
            finish();
        }, null, (dialog, which) -> {
            dialog.cancel();
            dialog.dismiss();
        }));
    	
    	btnPedidoActualFinalizar.setOnClickListener(view -> {
            List<ProductosAgotadosSolicitados> solicitadosList = new ArrayList<>();
            try {
                // If the lookup fails, the error is logged and the list stays empty, which the
                // routing below reads as no requested items.
                solicitadosList = new BaseDatos(activity, f, cuenta).getProductosAgotadosSolicitados(idsession);
            } catch (Exception e) {
                Funciones.CrashlyticsLogException(e);
                Log.getStackTraceString(e);
            }
    		Intent intent;
            // The order goes to Pedidos instead of the finish screen when it was already sent, or
            // when SolicitarAgotados is on, the cart has no session id and requested out-of-stock
            // items exist. Every other case continues to PedidoActualFinalizar.
            if (pedidoenviado.getExiste() || (f.SolicitarAgotados && f.EsVacio(cesta.getIdsession()) && solicitadosList.size() > 0)) {
                intent = new Intent(activity, Pedidos.class);
                Bundle extras = new Bundle();
                String init = activity.getString(R.string.xSincronizar);
                // With MostrarCobros, requested items select tab 2 and label it
                // ProductosSolicitados; otherwise tab 1 is chosen. Without MostrarCobros the
                // choices are 1 and 0, and the label stays xSincronizar.
                if (f.MostrarCobros) {
                    if (!pedidoenviado.getExiste() && f.SolicitarAgotados && solicitadosList.size() > 0) {
                        extras.putInt("seleccion", 2);
                        init = activity.getString(R.string.ProductosSolicitados);
                    } else {
                        extras.putInt("seleccion", 1);
                    }
                } else {
                    if (!pedidoenviado.getExiste() && f.SolicitarAgotados && solicitadosList.size() > 0) {
                        extras.putInt("seleccion", 1);
                    } else {
                        extras.putInt("seleccion", 0);
                    }
                }
                extras.putString("tabNameShowCase", init);
                intent.putExtras(extras);
            } else {
                // A normal checkout passes the order context on to PedidoActualFinalizar,
                // including the notes taken from the focus listener.
                intent = new Intent(activity, PedidoActualFinalizar.class);
                Bundle extras = new Bundle();
                extras.putString("observaciones", observaciones);
                extras.putLong("idempresasucursal", idempresasucursal);
			    extras.putString("idsession", idsession);
			    extras.putLong("idempresa", idempresa);
			    extras.putBoolean("tomarpedido", true);
                extras.putString("currency", currency);
                extras.putDouble("rate", rate);
			    intent.putExtras(extras);
            }
			startActivity(intent);
			finish();
		});

        listTipoCliente = new BaseDatos(activity, f, cuenta).getTipoCliente(true);
        // Director, gerente and operador profiles (compared without regard to case) may switch the
        // price list, as may any account when f.PuedeCambiarListaPrecio is set. Sent orders never
        // show the spinner.
        puedeCambiarLista = cuenta.getPerfil().equalsIgnoreCase("director") || cuenta.getPerfil().equalsIgnoreCase("gerente") || cuenta.getPerfil().equalsIgnoreCase("operador") || f.PuedeCambiarListaPrecio;
        if (puedeCambiarLista && !pedidoenviado.getExiste()) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item_left, listTipoCliente);
            dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            spinnerTipoPrecio.setAdapter(dataAdapter);
            // Android also calls onItemSelected for the spinner's first selection. An entry equal
            // to SeleccionarPrecio is therefore ignored, so opening the screen does not re-price
            // the cart.
            spinnerTipoPrecio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String select = (String) spinnerTipoPrecio.getItemAtPosition(position);
                    // Only the text before the first "-" is used, trimmed and lower-cased, so an
                    // item "Mayor - Wholesale" gives "mayor". The PrecioDefault entry maps back to
                    // the client's own price type. After CambiarTipoPrecio the whole list is
                    // rebuilt.
                    String[] lines = select.split("-");
                    if (lines.length > 0) {
                        String tipoPrecio = lines[0].trim().toLowerCase(Locale.ROOT);
                        if (!tipoPrecio.equalsIgnoreCase(getString(R.string.SeleccionarPrecio))) {
                            if (tipoPrecio.equalsIgnoreCase(getString(R.string.PrecioDefault))) tipoPrecio = empresa.getTipoPrecio();
                            cesta.CambiarTipoPrecio(idsession, empresa, tipoPrecio);
                            DatosPedidoActual();
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            layoutSeleccionarPrecio.setVisibility(View.VISIBLE);
        } else {
            layoutSeleccionarPrecio.setVisibility(View.GONE);
        }
        // The first rendering of rows and totals. It runs after the spinner is wired, so
        // puedeCambiarLista is already set for the handler.
        DatosPedidoActual();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any dialog still held by f is cancelled, dismissed and released, so it does not outlive
        // this activity's window.
        if (f != null && f.dialog != null) {
            f.dialog.cancel();
            f.dialog.dismiss();
            f.dialog = null;
        }
    }

    /**
     * Returns true when SolicitarAgotados is off, when requested out-of-stock items exist, or when
     * the lookup throws. It returns false only when the feature is on and the list is empty.
     */
    private boolean getHayProductoAgotadosSolicitados(String idsession) {
        try {
            List<ProductosAgotadosSolicitados> solicitadosList = new BaseDatos(activity, f, cuenta).getProductosAgotadosSolicitados(idsession);
            return !f.SolicitarAgotados || solicitadosList.size() > 0;
        } catch (Exception ignored) {}
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    	f.getCuentaSeleccionada();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the values that onCreate reads back when the relaunching intent carries no extras.
        // The keys must match the ones read in onCreate.
        super.onSaveInstanceState(outState);
        outState.putLong("idempresa", idempresa);
        outState.putString("idsession", idsession);
        outState.putBoolean("tomarpedido", tomarpedido);
        outState.putString("observaciones", observaciones);
        outState.putLong("idempresasucursal", idempresasucursal);
        outState.putDouble("rate", rate);
        outState.putString("currency", currency);
        outState.putBoolean("crearpedido", crearpedido);
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menupedido, menu);
        return(super.onCreateOptionsMenu(menu));
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Continue-shopping appears only for an unsent order, and take-new-order only for a sent
        // one. Sync is always hidden on this screen.
        menu.findItem(R.id.menuseguircomprando).setVisible(!pedidoenviado.getExiste());
        menu.findItem(R.id.menutomarpedido).setVisible(pedidoenviado.getExiste());
        menu.findItem(R.id.menusincronizar).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch handles its own navigation or dialog. The method returns false in every
        // case.
        int id = item.getItemId();
        Bundle b = new Bundle();
        if (id == R.id.menuprincipal) {
            startActivity(new Intent(activity, MenuPrincipal.class));
            finish();
        } else if (id == R.id.menuseguircomprando) {
            Intent intent = new Intent(activity, Categorias.class);
            b.putString("idsession", idsession);
            b.putLong("idempresa", idempresa);
            b.putStringArrayList("idmarcas", idmarcas);
            b.putBoolean("tomarpedido", true);
            b.putString("observaciones", observaciones);
            b.putLong("idempresasucursal", idempresasucursal);
            b.putString("currency", currency);
            b.putDouble("rate", rate);
            intent.putExtras(b);
            startActivity(intent);
            finish();
        } else if (id == R.id.menupedidos) {
            // Opens the orders list on tab 1 whatever the value of MostrarCobros, unlike Atras and
            // the delete button.
            Intent intent = new Intent(activity, Pedidos.class);
            Bundle extras = new Bundle();
            extras.putInt("seleccion", 1);
            intent.putExtras(extras);
            startActivity(intent);
            finish();
        } else if (id == R.id.menutomarpedido) {
            // Starts a new order from the client list using the session from f.getIdSession(), not
            // this screen's idsession.
            Intent intent = new Intent(this, Clientes.class);
            b.putString("idsession", f.getIdSession());
            b.putBoolean("acciontomarpedido", true);
            intent.putExtras(b);
            startActivity(intent);
            finish();
        } else if (id == R.id.menusearch) {
            // The search dialog receives the full order context so that a product found there can
            // be added to this session.
            f.AlertSearchDialog(this, false, true, tomarpedido, idsession, idempresa, observaciones, currency, rate, idempresasucursal);
        } else if (id == R.id.menuayuda) {
            // The help page is looked up by this activity's local class name.
            String url = "https://www.vendor.example/mobile/help.aspx?q=" + getLocalClassName();
            f.AlertWebViewDialog(url);
        } else if (id == R.id.menuacercade) {
            f.AcercaDeDialog(this);
        } else if (id == (android.R.id.home)) {
            Atras();
        }
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back runs Atras, which opens the next screen and finishes this one; super.onKeyDown
    	// still runs afterwards.
    	switch (keyCode) {
    		case KeyEvent.KEYCODE_BACK:
    			Atras();
    			break;
    	}
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Rebuilds the list and the totals. It runs from onCreate and after each price-type change.
     */
    private void DatosPedidoActual() { 
    	// Clearing the views and texts first keeps a second call from stacking rows or leaving old
    	// totals on screen.
    	linearLayout.removeAllViews();
    	txtPedidoActualCantidadPedido.setText(""); 
    	txtPedidoActualSubTotal.setText("");
    	txtPedidoActualDescuento.setText("");
        txtPedidoActualDescuentoGlobal.setText("");
    	txtPedidoActualIVA.setText("");
    	txtPedidoActualTotal.setText("");
    	txtPedidoActualTotalBase.setText("");
    	// The sent state is read again; it decides below whether volume discounts are reapplied,
    	// and the menu and Atras use it.
    	pedidoenviado = new PedidosEnviados(activity, f, cuenta, idsession);
    	// Volume discounts are recalculated only for an unsent order, and they run before the
    	// worker thread starts reading the cart.
    	if (!pedidoenviado.getExiste()) DescuentosVolumen.Aplicar(getApplicationContext(), f, idsession, false);
    	progressBar.setVisibility(View.VISIBLE);
        // In multi-currency mode the handler starts with the session currency, otherwise with
        // f.Moneda(). Storing it in the field makes the handler from any earlier call stale.
        handlerPedidoActual = new HandlerPedidoActual(this, linearLayout, txtPedidoActualCantidadPedido, txtPedidoActualSubTotal, txtPedidoActualDescuento, txtPedidoActualDescuentoGlobal, txtPedidoActualIVA, txtPedidoActualTotal, txtPedidoActualTotalBase, (f.EsMultiple ? currency : f.Moneda()), progressBar, f, cuenta, idsession, idempresa, idempresasucursal, observaciones, puedeCambiarLista);
        // The worker captures this local, so it keeps posting to the handler created for this call
        // even if the field is replaced meanwhile.
        final HandlerPedidoActual handler = handlerPedidoActual;
        new Thread(() -> {
            // Gives the worker thread a Looper so that calls inside it that require one do not
            // throw. loop() is never entered, and the looper is quit at the end.
            Looper.prepare();
            // Per-order sums built from the cart lines. Unit and bulk quantities are counted
            // apart.
            double pedidoTotal = 0, pedidoTotalBase = 0, pedidoSubTotal = 0, pedidoDescuento = 0, pedidoDescuentoUnico = 0, cantidadBultoPedido = 0, cantidadUnidadPedido = 0, pedidoIVA = 0;
            String porcentajeDescuentoGlobal = "";
            try {
                BaseDatos basedatos = new BaseDatos(activity, f, cuenta);
                List<Cestas> cestas = basedatos.getCestas(idsession);
                if (cestas.size() > 0) {
                    for (Cestas cesta : cestas) {
                        Message message = handler.obtainMessage();
                        message.obj = cesta;
                        // Packaging id 9999 is the per-unit case here and in the rows. Its
                        // quantity goes to cantidadUnidadPedido, and every other packaging adds to
                        // cantidadBultoPedido.
                        if (cesta.getIdEmpaque() == 9999) cantidadUnidadPedido += cesta.getCantidad();
                        else cantidadBultoPedido += cesta.getCantidad();
                        double upRate = cesta.getRate();
                        double upCantidad = cesta.getCantidad();
                        double upImpuesto = cesta.getImpuesto();
                        // Example: 2 × price 50 × rate 1 gives 100. A 10% line discount gives 10.
                        // A 5% single discount on the remaining 90 gives 4.5. A 16% tax on 85.5
                        // gives 13.68.
                        double upTotal = upCantidad * cesta.getPrecio() * upRate;
                        double upDescuento = upTotal * cesta.getDescuento() / 100;
                        double upDescuentoGlobal = (upTotal - upDescuento) * cesta.getDescuentoUnico() / 100;
                        pedidoSubTotal += upTotal;
                        pedidoDescuento += upDescuento;
                        pedidoDescuentoUnico += upDescuentoGlobal;
                        // Overwritten on every line, so the label shows the global discount
                        // percentage of the last line's client.
                        porcentajeDescuentoGlobal = cesta.Empresa().getPorcentajeDescuentoGlobal();
                        pedidoIVA += (upTotal - upDescuento - upDescuentoGlobal)* upImpuesto / 100;
                        // The line's message is sent after its sums are added. The handler builds
                        // the row on the main thread.
                        handler.sendMessage(message);
                    }
                    // The total and base total come from database queries, not from the sums
                    // above, so the displayed Total need not equal subtotal minus discounts plus
                    // tax.
                    pedidoTotal = basedatos.getTotalCesta(idsession);
                    pedidoTotalBase = basedatos.getTotalOriginalCesta(idsession);
                } else {
                    // An empty cart posts one prebuilt layout with the empty-cart label instead of
                    // rows.
                    Message message = handler.obtainMessage();
                    LinearLayout layout = new LinearLayout(activity);
                    layout.setLayoutParams(f.params());
                    layout.addView(f.ControlLabel(getString(R.string.CestaVacia)));
                    message.obj = layout;
                    handler.sendMessage(message);
                }
                // Requested out-of-stock items follow the cart rows under a heading layout, with
                // one message per item, in list order.
                if (f.SolicitarAgotados) {
                    List<ProductosAgotadosSolicitados> solicitadosList = new BaseDatos(activity, f, cuenta).getProductosAgotadosSolicitados(idsession);
                    if (solicitadosList.size() > 0) {
                        Message message = handler.obtainMessage();
                        LinearLayout layout = new LinearLayout(activity);
                        layout.setLayoutParams(f.params());
                        layout.addView(f.ControlLabel(activity.getString(R.string.SolicitarAgotado), Gravity.START, R.attr.SubTitulo, 0, 0), f.params(0, 10, 0, 10));
                        message.obj = layout;
                        handler.sendMessage(message);
                        for (ProductosAgotadosSolicitados solicitados : solicitadosList) {
                            Message message1 = handler.obtainMessage();
                            message1.obj = solicitados;
                            handler.sendMessage(message1);
                        }
                    }
                }
            } catch (Exception e) {
                Funciones.CrashlyticsLogException(e);
                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("mensaje", e.getMessage());
                bundle.putBoolean("error", true);
                message.setData(bundle);
                handler.sendMessage(message);
            }

            // The summary is sent after the try in every case, so the progress bar is hidden even
            // after an error.
            Message message = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean("fin", true);
            bundle.putDouble("pedidoSubTotal", pedidoSubTotal);
            bundle.putDouble("pedidoDescuento", pedidoDescuento);
            bundle.putDouble("pedidoDescuentoUnico", pedidoDescuentoUnico);
            bundle.putString("porcentajeDescuentoGlobal", porcentajeDescuentoGlobal);
            bundle.putDouble("pedidoIVA", pedidoIVA);
            bundle.putDouble("pedidoTotal", pedidoTotal);
            bundle.putDouble("pedidoTotalBase", pedidoTotalBase);
            bundle.putDouble("cantidadUnidadPedido", cantidadUnidadPedido);
            bundle.putDouble("cantidadBultoPedido", cantidadBultoPedido);
            message.setData(bundle);
            handler.sendMessage(message);
            Looper looper = Looper.myLooper();
            if (looper != null) looper.quit();
        }).start();
    }

    /**
     * Back navigation. An unsent order returns to Categorias with the full order context. A sent
     * order opens Pedidos on tab 1 with MostrarCobros, otherwise tab 0.
     */
    void Atras() {
		Intent intent;
    	if (!pedidoenviado.getExiste()) {
    		Bundle extras = new Bundle();
            extras.putLong("idempresa", idempresa);
            extras.putString("idsession", idsession);
            extras.putStringArrayList("idmarcas", idmarcas);
            extras.putBoolean("tomarpedido", tomarpedido);
            extras.putString("observaciones", observaciones);
            extras.putLong("idempresasucursal", idempresasucursal);
            extras.putString("currency", currency);
            extras.putDouble("rate", rate);
			intent = new Intent(this, Categorias.class);
			intent.putExtras(extras);
    	} else {
	        intent = new Intent(activity, Pedidos.class);
			Bundle extras = new Bundle();
            if (f.MostrarCobros)
                extras.putInt("seleccion", 1);
            else
                extras.putInt("seleccion", 0);
	        intent.putExtras(extras);
    	}
        startActivity(intent);
        finish();
    }

    /**
     * Builds the screen on the thread that created it. Its no-argument Handler constructor binds
     * to that thread's Looper, which is the main thread when DatosPedidoActual runs from onCreate
     * or the spinner. All views and settings come through the constructor.
     */
    static class HandlerPedidoActual extends Handler {        
		final LinearLayout linearLayout;
		final boolean puedeCambiarLista;
		final TextView txtPedidoActualTotal, txtPedidoActualTotalBase, txtPedidoActualCantidadPedido, txtPedidoActualSubTotal, txtPedidoActualDescuento, txtPedidoActualDescuentoGlobal, txtPedidoActualIVA;
    	final String idsession, observaciones;
    	/**
    	 * Not final: each cart line or requested item overwrites it, so in multi-currency mode the
    	 * totals use the currency of the last row handled.
    	 */
    	String currency;
    	final long idempresa, idempresasucursal;
    	final Activity activity;
        final ProgressBar progressBar;
    	final Funciones f;
    	final Cuentas cuenta;
        HandlerPedidoActual(Activity activity, LinearLayout linearLayout, TextView txtPedidoActualCantidadPedido, TextView txtPedidoActualSubTotal, TextView txtPedidoActualDescuento, TextView txtPedidoActualDescuentoGlobal, TextView txtPedidoActualIVA, TextView txtPedidoActualTotal, TextView txtPedidoActualTotalBase, String currency, ProgressBar progressBar, Funciones f, Cuentas cuenta, String idsession, long idempresa, long idempresasucursal, String observaciones, boolean puedeCambiarLista) {
            this.f = f;
            this.cuenta = cuenta;
            this.activity = activity;
			this.linearLayout = linearLayout;
			this.txtPedidoActualTotal = txtPedidoActualTotal;
            this.txtPedidoActualTotalBase = txtPedidoActualTotalBase;
            this.txtPedidoActualCantidadPedido = txtPedidoActualCantidadPedido;
            this.txtPedidoActualSubTotal = txtPedidoActualSubTotal;
            this.txtPedidoActualDescuento = txtPedidoActualDescuento;
            this.txtPedidoActualDescuentoGlobal = txtPedidoActualDescuentoGlobal;
            this.txtPedidoActualIVA = txtPedidoActualIVA;
            this.progressBar = progressBar;
			this.currency = currency;
			this.idempresa = idempresa;
			this.idsession = idsession;
			this.observaciones = observaciones;
			this.idempresasucursal = idempresasucursal;
			this.puedeCambiarLista = puedeCambiarLista;
		}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message that reached a handler no longer stored in the activity comes from an
            // older refresh and is dropped.
            if (activity instanceof PedidoActual && ((PedidoActual) activity).handlerPedidoActual != this) return;
        	if (msg.obj instanceof Cestas) {
	        	Cestas cesta = (Cestas) msg.obj;
	        	Productos producto = cesta.Producto();
	        	Empresas empresa = cesta.Empresa();
	        	currency = cesta.getCurrency();
	        	double impuesto = cesta.getImpuesto();
	        	double rate = cesta.getRate();
	            // Used only for the price note. A tax-free line in a currency that has a rate is
	            // marked as exempt.
	            boolean TieneTasa = f.getTieneTasa(currency);
	            View fila = activity.getLayoutInflater().inflate(R.layout.pedidoactual_items, linearLayout, false);
	            TextView txtPedidoActualCantidad = fila.findViewById(R.id.txtPedidoActualCantidad);
	            TextView txtPedidoActualEmpaque = fila.findViewById(R.id.txtPedidoActualEmpaque);
                TextView txtPedidoActualAlmacen = fila.findViewById(R.id.txtPedidoActualAlmacen);
	            TextView txtPedidoActualPrecio = fila.findViewById(R.id.txtPedidoActualPrecio);
	            TextView txtPedidoActualSinDescuento = fila.findViewById(R.id.txtPedidoActualSinDescuento);
	            TextView txtPedidoActualProducto = fila.findViewById(R.id.txtPedidoActualProducto);
	            TextView txtPedidoActualDescuentoAplicado = fila.findViewById(R.id.txtPedidoActualDescuentoAplicado);
                TextView txtPedidoActualTipoPrecio = fila.findViewById(R.id.txtPedidoActualTipoPrecio);
                ImageView imgPedidoActualEliminar = fila.findViewById(R.id.imgPedidoActualEliminar);
                ImageView imgPedidoActualImagen = fila.findViewById(R.id.imgPedidoActualImagen);
	            LinearLayout layoutPedidoActualProducto = fila.findViewById(R.id.layoutPedidoActualProducto);
	            // The sent state is checked per row for the line's own session. It picks between
	            // edit actions and an information-only catalog link.
	            PedidosEnviados pedidoenviado = new PedidosEnviados(activity, f, cuenta, cesta.getIdsession());
	            // With image download on, the first local thumbnail is shown and opens the full
	            // picture when tapped. A missing file shows the no-photo image. Without download,
	            // the photo is fetched online into the view.
	            if (f.DescargarImagen) {
	            	String queryfoto = producto.getFotos(true).get(0).getUrlThumb();
	            	File file = new File(queryfoto);
	            	if (file.exists()) {
		            	imgPedidoActualImagen.setImageDrawable(f.DecodeFileToDrawable(file));
			            imgPedidoActualImagen.setContentDescription(activity.getString(R.string.AmpliarFoto).replace("{file}", producto.getNombre()));
			            imgPedidoActualImagen.setBackgroundColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorBlanco, null));
			            imgPedidoActualImagen.setOnClickListener(view -> {
                            Bundle extras = new Bundle();
                            ProductosFotos fotos = producto.getFotos(true).get(0);
                            extras.putLong("idproductofoto", fotos.getIdProductoFoto());
                            Intent intent = new Intent(activity, PictureViewer.class);
                            // FLAG_ACTIVITY_NEW_TASK is set on this intent and the other catalog
                            // intents started from rows.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtras(extras);
                            activity.startActivity(intent);
                        });
	            	} else {
	            		imgPedidoActualImagen.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.nophoto, null));
	            	}
	            } else {
                    new ProductosFotos(activity, f, cuenta).getFotosOnline(activity, producto.getIdProducto(), imgPedidoActualImagen, null);
	            }
	            txtPedidoActualProducto.setText(producto.getNombre());
	            // For an unsent order, tapping a row opens the product dialog to edit that line's
	            // quantity, warehouse, packaging and price type.
	            if (!pedidoenviado.getExiste()) {
	            	View.OnClickListener onclick = view -> {
                        // When the line has no stock left and SolicitarAgotados is on, a
                        // three-button dialog asks first. Modify calls AlertViewProducto with
                        // true, Solicitar calls it with false, and Cancel only closes the dialog.
                        if (producto.getStock(cesta.getIdAlmacen(), cesta.getIdEmpaque()) <= 0 && f.SolicitarAgotados) {
                            f.AlertDialogGo(activity.getString(R.string.SolicitarAgotado), activity.getString(R.string.ErrorFormularioProductoPedidoAgotado), R.string.Modificar, R.string.Solicitar, R.string.Cancelar, (dialog, which) -> {
                                dialog.dismiss();
                                dialog.cancel();
                                f.AlertViewProducto(activity, cesta.getIdsession(), empresa, producto, cesta, true, null, null, null, -1, null, observaciones, currency, rate, cesta.getIdAlmacen(), cesta.getIdEmpaque(), idempresasucursal, cesta.getTipoPrecio());
                            }, (dialog, which) -> {
                                dialog.dismiss();
                                dialog.cancel();
                                f.AlertViewProducto(activity, cesta.getIdsession(), empresa, producto, cesta, false, null, null, null, -1, null, observaciones, currency, rate, cesta.getIdAlmacen(), cesta.getIdEmpaque(), idempresasucursal, cesta.getTipoPrecio());
                            }, (dialog, whi) -> {
                                dialog.dismiss();
                                dialog.cancel();
                            });
                        } else {
                            f.AlertViewProducto(activity, cesta.getIdsession(), empresa, producto, cesta, true, null, null, null, -1, null, observaciones, currency, rate, cesta.getIdAlmacen(), cesta.getIdEmpaque(), idempresasucursal, cesta.getTipoPrecio());
                        }
                    };
					txtPedidoActualProducto.setOnClickListener(onclick);
	            	layoutPedidoActualProducto.setOnClickListener(onclick);
				} else {
                    // Sent orders open Catalogo in information-only mode, with client 0 and an
                    // empty session and notes, so the visit cannot add to an order.
                    View.OnClickListener onclick = view -> {
                        Intent intent = new Intent(activity, Catalogo.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle extras = new Bundle();
                        extras.putBoolean("only_show_information", true);
                        extras.putLong("idempresa", 0);
                        extras.putString("idsession", "");
                        extras.putLong("idproducto", producto.getIdProducto());
                        extras.putInt("idcategoria", 0);
                        extras.putInt("idtemporada", 0);
                        extras.putString("observaciones", "");
                        extras.putLong("idempresasucursal", idempresasucursal);
                        extras.putBoolean("tomarpedido", false);
                        extras.putString("currency", currency);
                        extras.putDouble("rate", rate);
                        intent.putExtras(extras);
                        activity.startActivity(intent);
                    };
					// The product name is styled as a link, in white when dark mode is on.
					txtPedidoActualProducto.setTextAppearance(activity, f.ModoOscuroActivado() ? R.style.Link_Default_Blanco : R.style.Link_Default);
					txtPedidoActualProducto.setOnClickListener(onclick);
					txtPedidoActualProducto.setPadding(0, 5, 5, 5);
					layoutPedidoActualProducto.setOnClickListener(onclick);
				}
                // The warehouse code is shown only when multi-warehouse is enabled.
                if (f.MultiAlmacenHabilitado) {
                    Almacenes almacenes = new Almacenes(activity, f, cuenta, cesta.getIdAlmacen());
                    txtPedidoActualAlmacen.setText(almacenes.Codigo);
                    txtPedidoActualAlmacen.setVisibility(View.VISIBLE);
                } else {
                    txtPedidoActualAlmacen.setVisibility(View.GONE);
                }
	            // The quantity is formatted with decimals only when the product allows fractions
	            // for that packaging.
	            txtPedidoActualCantidad.setText(activity.getString(R.string.Cantidad) + ": " + f.FormatNumber(cesta.getCantidad(), producto.getPermitirfraccion(cesta.getIdEmpaque())));
		        try {
                    // The struck-through pre-discount total appears when the line has its own
                    // discount, or when the quantity calculation finds a discount that is not
                    // limited to cash. A failure is reported through f.SendMail and leaves both
                    // labels as laid out.
                    ObtenerxCantidad cantidaxpreciodirecto = cesta.getCalculoCantidad(idsession, empresa, producto, cesta.getCantidad(), cesta.getIdAlmacen(), cesta.getIdEmpaque(), false, cesta.getTipoPrecio());
                    if ((!cantidaxpreciodirecto.SoloContado && cantidaxpreciodirecto.Descuento > 0) || cesta.getDescuento() > 0) {
                        String txtPrecioSinDsto = (f.EsMultiple ? cesta.getCurrency() : f.Moneda()) + " " + f.FormatNumber(cesta.getTotalSinDescuento());
                        txtPedidoActualSinDescuento.setVisibility(View.VISIBLE);
                        txtPedidoActualSinDescuento.setText(HtmlCompat.fromHtml("<strike><small>" + txtPrecioSinDsto + "</small></strike>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                    } else {
                        txtPedidoActualSinDescuento.setVisibility(View.GONE);
                    }
                    // The percentage replaces {descuento} in the DescuentoAplicado text.
                    if (cesta.getDescuento() > 0) {
                        txtPedidoActualDescuentoAplicado.setVisibility(View.VISIBLE);
                        txtPedidoActualDescuentoAplicado.setText(activity.getString(R.string.DescuentoAplicado).replace("{descuento}", f.FormatNumber(cesta.getDescuento(), true)));
                    } else {
                        txtPedidoActualDescuentoAplicado.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    f.SendMail(cuenta, e);
                }
	            // Packaging labels appear only when selling by unit or by multiple packaging. Id
	            // 9999 shows UNIDAD for a quantity of 1 or less and UNIDADES above it.
	            // Multi-packaging names the line's packaging, and anything else names the
	            // product's default packaging.
	            if (f.VentaxUnidad || f.VentaMultiEmpaque) {
					txtPedidoActualEmpaque.setVisibility(View.VISIBLE);
					String descripcion = "";
					if (cesta.getIdEmpaque() == 9999) {
                        descripcion = (cesta.getCantidad() > 1 ? activity.getString(R.string.UNIDADES) : activity.getString(R.string.UNIDAD));
                    } else if (f.VentaMultiEmpaque) {
						descripcion = producto.MultiEmpaque(cesta.getIdAlmacen(), cesta.getIdEmpaque()).Empaque().getNombre();
					} else {
                        try {
                            descripcion = producto.Empaque().getNombre();
                        } catch (Exception e) {
                            f.SendMail(cuenta, e);
                            Funciones.CrashlyticsLogException(e);
                        }
					}
					txtPedidoActualEmpaque.setText(descripcion);	
				} else {
					txtPedidoActualEmpaque.setVisibility(View.GONE);	
				}

                // The row names its price list only for users who can change lists, matching the
                // spinner's visibility.
                if (puedeCambiarLista) {
                    String tipoPrecio = new BaseDatos(activity.getApplicationContext(), f, cuenta).getTipoCliente(cesta.getTipoPrecio());
                    txtPedidoActualTipoPrecio.setText(tipoPrecio);
                    txtPedidoActualTipoPrecio.setVisibility(View.VISIBLE);
                } else {
                    txtPedidoActualTipoPrecio.setVisibility(View.GONE);
                }

                // The price shows the line total in the display currency. Lines with tax add the
                // tax-included note, and otherwise the exempt note appears when the currency has a
                // rate.
                StringBuilder html = new StringBuilder();
                html.append("<big><b>").append(f.EsMultiple ? currency : f.Moneda());
                html.append(" ").append(f.FormatNumber(cesta.getTotal())).append("</b></big>");
				if (impuesto > 0) 
					html.append("<br/><small>").append(activity.getString(R.string.ImpuestoIncluido)).append("</small>");
				else if(TieneTasa)
					html.append("<br/><small>").append(activity.getString(R.string.Exento)).append("</small>");
				txtPedidoActualPrecio.setText(HtmlCompat.fromHtml(html.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));
	            if (!pedidoenviado.getExiste()) {
	            	// Deleting a line also removes the matching requested out-of-stock record
	            	// (same product, session, warehouse and packaging) when SolicitarAgotados is
	            	// on. The activity is then restarted to rebuild every total.
	            	imgPedidoActualEliminar.setOnClickListener(view -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(R.string.Eliminar));
                        builder.setMessage(activity.getString(R.string.PreguntaEliminarProducto));
                        builder.setPositiveButton(activity.getString(R.string.Si), (dialog, which) -> {
                            f.MensajeCorto(activity, activity.getString(R.string.Eliminado));
                            if (f.SolicitarAgotados)
                                new ProductosAgotadosSolicitados(activity, f, cuenta).Delete(cesta.getIdProducto(), cesta.getIdsession(), cesta.getIdAlmacen(), cesta.getIdEmpaque());
                            cesta.Delete();
                            Intent intent = new Intent(activity, PedidoActual.class);
                            Bundle extras = new Bundle();
                            extras.putLong("idempresa", idempresa);
                            extras.putString("idsession", idsession);
                            extras.putBoolean("tomarpedido", true);
                            extras.putString("currency", currency);
                            extras.putDouble("rate", rate);
                            extras.putString("observaciones", observaciones);
                            extras.putLong("idempresasucursal", idempresasucursal);
                            intent.putExtras(extras);
                            dialog.dismiss();
							activity.startActivity(intent);
							activity.finish();
                        });
                        builder.setNegativeButton(activity.getString(R.string.No), (dialog, which) -> dialog.dismiss());
                        builder.show();
                    });
                } else {
                	imgPedidoActualEliminar.setVisibility(View.GONE);
                }
                // Rows are appended in the order the worker posted them, which is the order of the
                // cart list.
                linearLayout.addView(fila);
            } else {
                // A requested out-of-stock item gets a row from the same layout as cart lines,
                // without price, price type or discount labels.
                if (msg.obj instanceof ProductosAgotadosSolicitados) {
                    ProductosAgotadosSolicitados solicitados = (ProductosAgotadosSolicitados) msg.obj;
                    Productos producto = solicitados.Producto();
                    PedidosEnviados pedidoenviado = new PedidosEnviados(activity, f, cuenta, solicitados.IdSession);
                    // The requested-item row reads packaging from the request record. The session's
                    // cart is passed on when the product is opened.
                    Cestas cesta = new Cestas(activity, f, cuenta, solicitados.IdSession);
                    // Also overwrites the handler's currency, so the totals in multi-currency mode
                    // follow the last posted item.
                    currency = solicitados.Currency;
                    double rate = solicitados.Rate;
                    View fila = activity.getLayoutInflater().inflate(R.layout.pedidoactual_items, linearLayout, false);
                    TextView txtPedidoActualCantidad = fila.findViewById(R.id.txtPedidoActualCantidad);
                    TextView txtPedidoActualEmpaque = fila.findViewById(R.id.txtPedidoActualEmpaque);
                    TextView txtPedidoActualAlmacen = fila.findViewById(R.id.txtPedidoActualAlmacen);
                    TextView txtPedidoActualPrecio = fila.findViewById(R.id.txtPedidoActualPrecio);
                    TextView txtPedidoActualTipoPrecio = fila.findViewById(R.id.txtPedidoActualTipoPrecio);
                    txtPedidoActualPrecio.setVisibility(View.GONE);
                    txtPedidoActualTipoPrecio.setVisibility(View.GONE);
                    if (f.MultiAlmacenHabilitado) {
                        Almacenes almacenes = new Almacenes(activity, f, cuenta, solicitados.IdAlmacen);
                        txtPedidoActualAlmacen.setText(almacenes.Codigo);
                        txtPedidoActualAlmacen.setVisibility(View.VISIBLE);
                    } else {
                        txtPedidoActualAlmacen.setVisibility(View.GONE);
                    }
                    TextView txtPedidoActualDescuentoAplicado = fila.findViewById(R.id.txtPedidoActualDescuentoAplicado);
                    txtPedidoActualDescuentoAplicado.setVisibility(View.GONE);
                    TextView txtPedidoActualSinDescuento = fila.findViewById(R.id.txtPedidoActualSinDescuento);
                    txtPedidoActualSinDescuento.setVisibility(View.GONE);
                    TextView txtPedidoActualProducto = fila.findViewById(R.id.txtPedidoActualProducto);
                    ImageView imgPedidoActualEliminar = fila.findViewById(R.id.imgPedidoActualEliminar);
                    ImageView imgPedidoActualImagen = fila.findViewById(R.id.imgPedidoActualImagen);
                    LinearLayout layoutPedidoActualProducto = fila.findViewById(R.id.layoutPedidoActualProducto);
                    if (f.DescargarImagen) {
                        ProductosFotos fotos = producto.getFotos(true).get(0);
                        File file = new File(fotos.getUrlThumb());
                        if (file.exists()) {
                            imgPedidoActualImagen.setImageBitmap(f.DecodeFile(file, 150, 150));
                        } else {
                            imgPedidoActualImagen.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.nophoto, null));
                        }
                    } else {
                        new ProductosFotos(activity, f, cuenta).getFotosOnline(activity, producto.getIdProducto(), imgPedidoActualImagen, null);
                    }
                    txtPedidoActualProducto.setText(producto.getNombre());
                    if (!pedidoenviado.getExiste()) {
                        // The product dialog receives an empty price type and false for the flag
                        // that cart lines pass as true.
                        View.OnClickListener onclick = view -> f.AlertViewProducto(activity, solicitados.IdSession, solicitados.Empresa(), producto, cesta, false, null, null, null, -1, null, observaciones, currency, rate, solicitados.IdAlmacen, solicitados.IdEmpaque, idempresasucursal, "");
                        txtPedidoActualProducto.setOnClickListener(onclick);
                        layoutPedidoActualProducto.setOnClickListener(onclick);
                    } else {
                        View.OnClickListener onclick = view -> {
                            Intent intent = new Intent(activity, Catalogo.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Bundle extras = new Bundle();
                            extras.putBoolean("only_show_information", true);
                            extras.putLong("idempresa", 0);
                            extras.putString("idsession", "");
                            extras.putLong("idproducto", producto.getIdProducto());
                            extras.putInt("idcategoria", 0);
                            extras.putInt("idtemporada", 0);
                            extras.putString("observaciones", "");
                            extras.putLong("idempresasucursal", idempresasucursal);
                            extras.putBoolean("tomarpedido", false);
                            extras.putString("currency", currency);
                            extras.putDouble("rate", rate);
                            intent.putExtras(extras);
                            activity.startActivity(intent);
                        };
                        txtPedidoActualProducto.setOnClickListener(onclick);
                        layoutPedidoActualProducto.setOnClickListener(onclick);
                    }
                    // The quantity is the requested amount, formatted using the fraction rule of
                    // the requested packaging.
                    txtPedidoActualCantidad.setText(activity.getString(R.string.Cantidad) + ": " + f.FormatNumber(solicitados.Cantidad, producto.getPermitirfraccion(solicitados.IdEmpaque)));
                    // The same packaging rule as for cart lines, driven by the request's packaging
                    // id and warehouse.
                    if (f.VentaxUnidad || f.VentaMultiEmpaque) {
                        txtPedidoActualEmpaque.setVisibility(View.VISIBLE);
                        String descripcion = "";
                        if (solicitados.IdEmpaque == 9999) {
                            descripcion = (solicitados.Cantidad > 1 ? activity.getString(R.string.UNIDADES) : activity.getString(R.string.UNIDAD));
                        } else if (f.VentaMultiEmpaque) {
                            descripcion = producto.MultiEmpaque(solicitados.IdAlmacen, solicitados.IdEmpaque).Empaque().getNombre();
                        } else {
                            try {
                                descripcion = producto.Empaque().getNombre();
                            } catch (Exception e) {
                                f.SendMail(cuenta, e);
                                Funciones.CrashlyticsLogException(e);
                            }
                        }
                        txtPedidoActualEmpaque.setText(descripcion);
                    } else {
                        txtPedidoActualEmpaque.setVisibility(View.GONE);
                    }
                    // Deleting removes only the request record and restarts the activity. Cart
                    // lines are untouched.
                    if (!pedidoenviado.getExiste()) {
                        imgPedidoActualEliminar.setOnClickListener(view -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(activity.getString(R.string.Eliminar));
                            builder.setMessage(activity.getString(R.string.PreguntaEliminarProducto));
                            builder.setPositiveButton(activity.getString(R.string.Si), (dialog, which) -> {
                                f.MensajeCorto(activity, activity.getString(R.string.Eliminado));
                                solicitados.Delete();
                                Intent intent = new Intent(activity, PedidoActual.class);
                                Bundle extras = new Bundle();
                                extras.putLong("idempresa", idempresa);
                                extras.putString("idsession", idsession);
                                extras.putBoolean("tomarpedido", true);
                                extras.putString("currency", currency);
                                extras.putDouble("rate", rate);
                                extras.putString("observaciones", observaciones);
                                extras.putLong("idempresasucursal", idempresasucursal);
                                intent.putExtras(extras);
                                dialog.dismiss();
                                activity.startActivity(intent);
                                activity.finish();
                            });
                            builder.setNegativeButton(activity.getString(R.string.No), (dialog, which) -> dialog.dismiss());
                            builder.show();
                        });
                    } else {
                        imgPedidoActualEliminar.setVisibility(View.GONE);
                    }
                    linearLayout.addView(fila);
                } else if (msg.obj instanceof LinearLayout) {
                    linearLayout.addView((LinearLayout) msg.obj);
                }
            }
            // Message.getData creates an empty bundle when none was set, so this block runs for
            // every message. For row messages every flag reads false and every number reads 0, so
            // nothing below changes.
            if (msg.getData() != null) {
            	Bundle bundle = msg.getData();
                // The summary message hides the progress bar and lists the ordered quantities
                // grouped by packaging, read again from the database.
                if (bundle.getBoolean("fin")) {
                    progressBar.setVisibility(View.GONE);
                    List<EmpaquesPedidos> Empaques = Cestas.getEmpaquesPedidos(activity, f, cuenta, idsession);
                    StringBuilder descripcion = new StringBuilder();
                    // This local hides the notes field. It holds the notes stored on the cart for
                    // this session, not the ones passed in.
                    String observaciones = Cestas.getObservaciones(activity, f, idsession);
                    if (!f.EsVacio(observaciones)) {
                        // When such notes exist, they are drawn as a link-styled paragraph, and
                        // tapping the quantity block opens the volume-discount dialog.
                        txtPedidoActualCantidadPedido.setOnClickListener(view -> f.AlertDialogHtml(activity.getString(R.string.DescuentoxVolumen), DescuentosVolumen.get(activity, f)));
                        descripcion.append("<p><a href=\"javascript:void(0);\">").append(observaciones).append("</a></p>");
                    }
                    descripcion.append("<br/>");
                    for (EmpaquesPedidos pedido : Empaques) {
                        // Each packaging becomes an indented bullet, such as "◼ 3 Cajas". An empty
                        // name leaves only the number.
                        descripcion.append("&nbsp;&nbsp;&nbsp;◼&nbsp;&nbsp;").append(pedido.Cantidad).append(" ").append(!f.EsVacio(pedido.Nombre) ? pedido.Nombre : "").append("<br/>");
                    }
                    // The assembled HTML replaces {cantidad} in the CantidadPedido text before it
                    // is rendered.
                    String mensaje = activity.getString(R.string.CantidadPedido).replace("{cantidad}", descripcion.toString());
                    txtPedidoActualCantidadPedido.setText(HtmlCompat.fromHtml(mensaje, HtmlCompat.FROM_HTML_MODE_LEGACY));
                }
                // An error bundle shows its message in an alert. The summary from the same refresh
                // arrives in a separate message.
                if (bundle.getBoolean("error")) {
                	f.AlertDialog(bundle.getString("mensaje"));
                }
                // Totals appear only when the database total is positive, so an empty cart or an
                // error with a zero total keeps them hidden.
                if (bundle.getDouble("pedidoTotal") > 0) {
                	currency = (f.EsMultiple ? currency : f.Moneda());
					String porcentajeDescuentoGlobal = bundle.getString("porcentajeDescuentoGlobal");
					double pedidoSubTotal = bundle.getDouble("pedidoSubTotal");
					double pedidoIVA = bundle.getDouble("pedidoIVA");
					double pedidoDescuento = bundle.getDouble("pedidoDescuento");
					double pedidoDescuentoUnico = bundle.getDouble("pedidoDescuentoUnico");
					double pedidoTotal = bundle.getDouble("pedidoTotal");
                    double pedidoTotalBase = bundle.getDouble("pedidoTotalBase");
					String SubTotal = activity.getString(R.string.SubTotal) + ": " + currency + " " + f.FormatNumber(pedidoSubTotal);
                    String Descuento = activity.getString(R.string.Descuento) + ": " + currency + " " + f.FormatNumber(pedidoDescuento);
                    // The global discount label combines the last line's percentage with the
                    // summed amount, for example "Descuento Global 5%: USD 4.50".
                    String DescuentoGlobal = activity.getString(R.string.DescuentoGlobal) + " " + porcentajeDescuentoGlobal + "%: " + currency + " " + f.FormatNumber(pedidoDescuentoUnico);
                    String IVA = activity.getString(R.string.IVA) + ": " + currency + " " + f.FormatNumber(pedidoIVA);
					String Total = activity.getString(R.string.Total) + ": " + currency + " " + f.FormatNumber(pedidoTotal);

                    // Subtotal, discount, global discount and tax each appear only with
                    // MostrarSubTotales set and a positive amount. The Total line appears whenever
                    // this block runs.
                    if (f.MostrarSubTotales) {
                        if (pedidoSubTotal > 0) {
                            txtPedidoActualSubTotal.setText(SubTotal);
                            txtPedidoActualSubTotal.setVisibility(View.VISIBLE);
                        } else
                            txtPedidoActualSubTotal.setVisibility(View.GONE);
                        if (pedidoDescuento > 0) {
                            txtPedidoActualDescuento.setText(Descuento);
                            txtPedidoActualDescuento.setVisibility(View.VISIBLE);
                        } else
                            txtPedidoActualDescuento.setVisibility(View.GONE);
                        if (pedidoDescuentoUnico > 0) {
                            txtPedidoActualDescuentoGlobal.setText(DescuentoGlobal);
                            txtPedidoActualDescuentoGlobal.setVisibility(View.VISIBLE);
                        } else
                            txtPedidoActualDescuentoGlobal.setVisibility(View.GONE);
                        if (pedidoIVA > 0) {
                            txtPedidoActualIVA.setText(IVA);
                            txtPedidoActualIVA.setVisibility(View.VISIBLE);
                        } else
                            txtPedidoActualIVA.setVisibility(View.GONE);
                    }
					txtPedidoActualTotal.setText(Total);
					txtPedidoActualTotal.setVisibility(View.VISIBLE);

                    // The base-currency total is added only in multi-currency mode with
                    // MostrarTipoCambio set, a positive base total, and a display currency
                    // different from MonedaBase.
                    if (f.EsMultiple && f.MostrarTipoCambio && pedidoTotalBase > 0) {
                        if (!currency.equalsIgnoreCase(f.MonedaBase)) {
							Total = f.MonedaBase + " " + f.FormatNumber(pedidoTotalBase);
							txtPedidoActualTotalBase.setText(Total);
                            txtPedidoActualTotalBase.setVisibility(View.VISIBLE);
                        } else
                            txtPedidoActualTotalBase.setVisibility(View.GONE);
                    } else
                        txtPedidoActualTotalBase.setVisibility(View.GONE);
                }
            }
        }
    }
}
