/*
 * Shows one catalog product at a time, lets the user page through a filtered product list, and
 * lets them add quantities to an order cart. onCreate reads the filters and order state from the
 * launching Intent or from saved state, loads the first product through Productos, and wires the
 * buttons, swipes and menu. onPostCreate works out the page position, builds the warehouse adapter
 * and calls MostrarProducto. MostrarProducto fills every product view and ends in TecladoVirtual,
 * which runs the keypad and the add-to-cart checks. The fields idalmacen, idempaque, posicion and
 * change are shared state that these methods and their listeners rewrite.
 */
package net.dortalia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.enumeradores.TipoPago;
import net.dortalia.android.funciones.Almacenes;
import net.dortalia.android.funciones.Animaciones;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cestas;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.DescuentosTipos;
import net.dortalia.android.funciones.DescuentosVolumen;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.EquivalenciasEmpaques;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.Productos;
import net.dortalia.android.funciones.ProductosAgotadosSolicitados;
import net.dortalia.android.funciones.ProductosEmpaques;
import net.dortalia.android.funciones.ProductosFotos;
import net.dortalia.android.menus.MenuGenerico;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

/**
 * Implements View.OnTouchListener itself, so onTouch can send touches to the same gesture detector
 * that the lambda built in onCreate uses. Paging compares posicion with 1 and with size, so
 * positions are treated as running from 1 to size.
 */
public class Catalogo extends AppCompatActivity implements View.OnTouchListener {
    /**
     * These swipe thresholds are read only by MyGestureDetector.onFling. The distances are
     * compared against MotionEvent coordinates in pixels, and the velocity is compared against
     * GestureDetector's pixels per second.
     */
    static final int SWIPE_MIN_DISTANCE = 50;
    static final int SWIPE_MAX_OFF_PATH = 250;
    static final int SWIPE_THRESHOLD_VELOCITY = 150;
    /**
     * change stays false until the first keypad press after a product is shown or an add is
     * attempted. That lets boton replace the preset minimum quantity instead of appending to it.
     * only_show_information turns the screen into a read-only detail view with no paging, menu or
     * keypad. tieneTasa decides whether tax labels are shown.
     */
    boolean change = false,
            only_show_information = false,
            tieneTasa = false;
    private Cuentas cuenta;

    Context context = null;
    /**
     * These brand and manufacturer filters are passed unchanged to every Productos paging query,
     * to MenuGenerico and to the saved state, so the list the user pages through stays the same.
     */
    ArrayList<String> idmarcas = new ArrayList<>(),
            idfabricantes = new ArrayList<>();

    View.OnTouchListener touchListener;
    Funciones funciones = null;
    Empresas empresa = null;
    Productos producto;
    /**
     * idalmacen and idempaque are the current warehouse and package. Stock lookups, cart lines and
     * prices are keyed on them. idempaque is set to 9999 when "unidad" is picked in the package
     * spinner, and DescripcionProducto and the add handler branch on that value.
     */
    int idcategoria = 0,
            idtemporada = 0,
            seleccion = 0,
            idalmacen = 0,
            posicion = 0,
            idempaque = 0;
    /**
     * idempresa above 0 means an order for a client is in progress; this enables the order
     * summary, the keypad and VerPedido. size is the number of products matching the filters and
     * is the upper bound for posicion.
     */
    long idempresa = 0,
            idproducto = 0,
            size = 0,
            idempresasucursal = 0;
    /**
     * These strings arrive through the Intent or saved state and are passed on to PedidoActual,
     * MenuGenerico and cart calls. idsession identifies the cart; when it is empty, TecladoVirtual
     * hides the keypad.
     */
    String idsession = "",
            buscar = "",
            currency = "",
            observaciones = "";

    /**
     * rate multiplies every price shown and added. It starts at 1, and onCreate forces it back to
     * 1 when a Bundle yields 0.
     */
    double rate = 1;

    TextView txtCatalogoProductoNombre,
            txtCatalogoProductoPaginado,
            txtCatalogoProductoPeso,
            txtCatalogoProductoImpuesto,
            txtCatalogoProductoPrecioUnitario,
            txtCatalogoProductoPrecioIVA,
            txtCatalogoProductoEmpaque,
            txtCatalogoProductoCodigo,
            txtCatalogoProductoCodigoBarra,
            txtCatalogoProductoDescripcion,
            txtCatalogoProductoStock,
            txtCatalogoProductoModelo,
            txtCatalogoProductoFabricante,
            txtCatalogoProductoMarca,
            txtCatalogoProductoUnidades,
            txtCatalogoProductoCategoria,
            txtCatalogoProductoGrupo,
            txtCatalogoProductoAgotado,
            txtCatalogoProductoDescuentoPorUnidad,
            btnCatalogoMasInformacion,
            btnCatalogoTomarPedido,
            txtCatalogoDatosCliente,
            txtCatalogoTotalPedido,
            txtCatalogoCantidad,
            txtCatalogoProductoCantidadMiniVenta;
        ImageView imgCatalogoProductoFoto,
            imgCatalogoBannerPromocion,
            btnCatalogoProductoQuitar,
            btnCatalogoAtras,
            btnCatalogoSiguiente,
            btnCatalogoProductoAgregar,
            btnCatalogoShare;
        GestureDetector gestureDetector;
        ConstraintLayout layoutCatalogo;
    LinearLayout layoutCatalogoDatosPedido = null,
            layoutBotones = null,
        linearLayoutMiniaturas;
        LinearLayout gridlayoutNumPad = null;
    LinearLayout layoutSeleccionarEmpaque = null;
    AppCompatSpinner spinnerAlmacen,
            spinnerEmpaque,
            spinnerTipoPrecio;
        ScrollView scrollViewCatalogo;
        ViewFlipper viewflipperCatalogo;
    CheckBox chkCatalogoProductoAvisarDisponibilidad;
        LinearLayout linearLayoutMasInfo,
            layoutEnPromocion,
            layoutEquivalencia;

        ArrayAdapter<String> dataAdapterAlmacen,
            dataAdapterEmpaque;
    /**
     * Set only in multi-package mode, by MostrarProducto. DescripcionProducto, the package spinner
     * and the add handler read it to get the package-specific price and package id.
     */
    ProductosEmpaques productoEmpaque = null;

    /**
     * The single cart helper used by add, remove and the last-line lookup, so the Quitar button
     * and the order total refer to the same session cart.
     */
    Cestas cesta;
    /**
     * Filled from the default display in onCreate. Its negated heightPixels is the travel distance
     * of the add-to-basket and remove-from-basket animations.
     */
    DisplayMetrics outMetrics = null;
    boolean tomarpedido = false,
            search = false;

    /**
     * Sets up the screen. Paging and the keypad only come alive after onPostCreate calls
     * MostrarProducto.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        funciones = new Funciones(context);

        // Without an app id or a selected account, the activity sends the user to Main and
        // finishes. super.onCreate is still called before returning because Android throws if an
        // Activity leaves onCreate without calling through to it.
        if (App.getID() == 0 || funciones.Cuenta.getId() == 0) {
            startActivity(new Intent(context, Main.class));
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        // cuenta is captured once here and passed to every helper (Cestas, Productos, Almacenes,
        // BaseDatos), so they all work for the same account.
        cuenta = funciones.Cuenta;
        funciones.ActionBar(R.string.Catalogo);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.catalogo);

        outMetrics = new DisplayMetrics();

        layoutCatalogo = findViewById(R.id.layoutCatalogo);
        cesta = new Cestas(context, funciones, cuenta);

        layoutCatalogoDatosPedido = findViewById(R.id.layoutCatalogoDatosPedido);
        linearLayoutMiniaturas = findViewById(R.id.linearLayoutMiniaturas);

        layoutSeleccionarEmpaque = findViewById(R.id.layoutSeleccionarEmpaque);

        imgCatalogoProductoFoto = findViewById(R.id.imgCatalogoProductoFoto);
        imgCatalogoBannerPromocion = findViewById(R.id.imgCatalogoBannerPromocion);

        btnCatalogoProductoQuitar = findViewById(R.id.btnCatalogoQuitar);

        btnCatalogoShare = findViewById(R.id.btnCatalogoShare);
        btnCatalogoAtras = findViewById(R.id.btnCatalogoAtras);
        btnCatalogoSiguiente = findViewById(R.id.btnCatalogoSiguiente);

        btnCatalogoTomarPedido = findViewById(R.id.btnCatalogoTomarPedido);

        btnCatalogoMasInformacion = findViewById(R.id.btnCatalogoMasInformacion);

        txtCatalogoDatosCliente = findViewById(R.id.txtCatalogoDatosCliente);
        txtCatalogoTotalPedido = findViewById(R.id.txtCatalogoTotalPedido);

        txtCatalogoProductoCodigo = findViewById(R.id.txtCatalogoProductoCodigo);
        txtCatalogoProductoCodigoBarra = findViewById(R.id.txtCatalogoProductoCodigoBarra);
        txtCatalogoProductoDescripcion = findViewById(R.id.txtCatalogoProductoDescripcion);

        txtCatalogoProductoNombre = findViewById(R.id.txtCatalogoProductoNombre);
        txtCatalogoProductoPaginado = findViewById(R.id.txtCatalogoProductoPaginado);
        txtCatalogoProductoPeso = findViewById(R.id.txtCatalogoProductoPeso);
        txtCatalogoProductoImpuesto = findViewById(R.id.txtCatalogoProductoImpuesto);
        txtCatalogoProductoPrecioIVA = findViewById(R.id.txtCatalogoProductoPrecioIVA);
        txtCatalogoProductoPrecioUnitario = findViewById(R.id.txtCatalogoProductoPrecioUnitario);
        txtCatalogoProductoStock = findViewById(R.id.txtCatalogoProductoStock);
        txtCatalogoCantidad = findViewById(R.id.txtCatalogoCantidad);
        txtCatalogoProductoModelo  = findViewById(R.id.txtCatalogoProductoModelo);
        txtCatalogoProductoFabricante  = findViewById(R.id.txtCatalogoProductoFabricante);
        txtCatalogoProductoMarca  = findViewById(R.id.txtCatalogoProductoMarca);
        txtCatalogoProductoCategoria  = findViewById(R.id.txtCatalogoProductoCategoria);
        txtCatalogoProductoCantidadMiniVenta = findViewById(R.id.txtCatalogoProductoCantidadMiniVenta);
        txtCatalogoProductoGrupo  = findViewById(R.id.txtCatalogoProductoGrupo);
        txtCatalogoProductoAgotado = findViewById(R.id.txtCatalogoProductoAgotado);
        txtCatalogoProductoUnidades = findViewById(R.id.txtCatalogoProductoUnidades);
        txtCatalogoProductoEmpaque = findViewById(R.id.txtCatalogoProductoEmpaque);

        btnCatalogoProductoAgregar = findViewById(R.id.btnCatalogoProductoAgregar);

        chkCatalogoProductoAvisarDisponibilidad = findViewById(R.id.chkCatalogoProductoAvisarDisponibilidad);

        txtCatalogoProductoDescuentoPorUnidad = findViewById(R.id.txtCatalogoProductoDescuentoPorUnidades);

        spinnerAlmacen = findViewById(R.id.spinnerAlmacen);
        spinnerEmpaque = findViewById(R.id.spinnerEmpaque);
        spinnerTipoPrecio = findViewById(R.id.spinnerTipoPrecio);

        layoutBotones = findViewById(R.id.layoutBotones);

        linearLayoutMasInfo = findViewById(R.id.linearLayoutMasInfo);
        layoutEnPromocion = findViewById(R.id.layoutEnPromocion);
        layoutEquivalencia = findViewById(R.id.layoutEquivalencia);

        viewflipperCatalogo = findViewById(R.id.viewflipperCatalogo);
        scrollViewCatalogo = findViewById(R.id.scrollViewCatalogo);

        gridlayoutNumPad = findViewById(R.id.gridlayoutNumPad);

        txtCatalogoCantidad.setHint("0");

        // Fills outMetrics with the display size. Only heightPixels is used later, as the
        // animation distance.
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        // One detector, driven by MyGestureDetector, is shared by onTouchEvent, onTouch and the
        // touch listener lambda, so every swipe path pages the same way.
        gestureDetector = new GestureDetector(context, new MyGestureDetector());
        viewflipperCatalogo.setScrollContainer(true);
        viewflipperCatalogo.setMeasureAllChildren(false);

        // Declaramos el Bundle
        Bundle extras = getIntent().getExtras();
        // Launch extras are read first. Missing keys give 0, false or null, following Bundle's
        // defaults. currency and rate are read only for multi-currency accounts; otherwise they
        // keep "" and 1 and are normalised below.
        if (extras != null) {
            idproducto = extras.getLong("idproducto");
            idempresa = extras.getLong("idempresa");
            idmarcas = extras.getStringArrayList("idmarcas");
            idfabricantes = extras.getStringArrayList("idfabricantes");
            idsession = extras.getString("idsession");
            idcategoria = extras.getInt("idcategoria");
            idtemporada = extras.getInt("idtemporada");
            seleccion = extras.getInt("seleccion");
            tomarpedido = extras.getBoolean("tomarpedido");
            search = extras.getBoolean("search");
            observaciones = extras.getString("observaciones");
            idempresasucursal = extras.getLong("idempresasucursal");
            buscar = extras.getString("buscar");
            only_show_information = extras.getBoolean("only_show_information");

            if (funciones.EsMultiple) {
                currency = extras.getString("currency");
                rate = extras.getDouble("rate");
            }

            if (tomarpedido)
                funciones.ActionBar(R.string.TomarPedido);
        }

        // Saved state is read after the extras, so after a recreation the restored values override
        // the launch Intent. The keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            idproducto = savedInstanceState.getLong("idproducto");
            idempresa = savedInstanceState.getLong("idempresa");
            idmarcas = savedInstanceState.getStringArrayList("idmarcas");
            idfabricantes = savedInstanceState.getStringArrayList("idfabricantes");
            idsession = savedInstanceState.getString("idsession");
            idcategoria = savedInstanceState.getInt("idcategoria");
            idtemporada = savedInstanceState.getInt("idtemporada");
            seleccion = savedInstanceState.getInt("seleccion");
            tomarpedido = savedInstanceState.getBoolean("tomarpedido");
            search = savedInstanceState.getBoolean("search");
            observaciones = savedInstanceState.getString("observaciones");
            idempresasucursal = savedInstanceState.getLong("idempresasucursal");
            buscar = savedInstanceState.getString("buscar");
            only_show_information = savedInstanceState.getBoolean("only_show_information");

            if (funciones.EsMultiple) {
                currency = savedInstanceState.getString("currency");
                rate = savedInstanceState.getDouble("rate");
            }

            if (tomarpedido)
                funciones.ActionBar(R.string.TomarPedido);
        }

        // An empty currency falls back to the base currency, so price labels and getTieneTasa
        // always get a code.
        if (funciones.EsVacio(currency)) {
            currency = funciones.MonedaBase;
        }

        // Bundle.getDouble returns 0.0 for an absent key. Resetting the rate to 1 keeps every
        // multiplied price from collapsing to zero.
        if (rate == 0) {
            rate = 1d;
        }

        // Computed once for the activity's currency. DescripcionProducto recomputes its own copy
        // from the moneda it is given.
        tieneTasa = funciones.getTieneTasa(currency);

        // Swipe paging is only wired outside info mode. The lambda calls performClick for
        // accessibility and hands the event to the gesture detector only once a product object
        // exists.
        if (!only_show_information) {
            touchListener = (v, event) -> {
                v.performClick();
                if (producto != null) {
                    if (gestureDetector.onTouchEvent(event))
                        return posicion > 0 || posicion < size - 1;
                }
                return false;
            };

            this.layoutCatalogo.setOnTouchListener(touchListener);
            this.scrollViewCatalogo.setOnTouchListener(touchListener);
            this.viewflipperCatalogo.setOnTouchListener(touchListener);

        }

        // SelectFirst positions the shared Productos object on the requested product within the
        // filtered list. Every later getIdNext, getIdBack and getPosition call uses the same
        // filter arguments, so they stay in one sequence.
        this.producto = new Productos(this.context, this.funciones, cuenta);
        this.producto.SelectFirst(idproducto, idcategoria, idtemporada, idempresa, idmarcas, idfabricantes);
        this.empresa = new Empresas(this.context, this.funciones, cuenta, this.idempresa);

        // The count uses the same filters as the paging calls, so "Página x de size" and the
        // end-of-list checks agree with getIdNext and getIdBack.
        this.size = producto.getSize(idcategoria, idtemporada, idempresa, idmarcas, idfabricantes, false);

        btnCatalogoShare.setVisibility(funciones.MostrarShare ? View.VISIBLE : View.GONE);

        // In info mode the back arrow just closes the screen, and the extra-information panel
        // starts expanded with no toggle.
        if (only_show_information) {
            layoutBotones.setVisibility(View.GONE);
            btnCatalogoTomarPedido.setVisibility(View.GONE);
            btnCatalogoSiguiente.setVisibility(View.GONE);

            btnCatalogoAtras.setOnClickListener(v -> finish());
            btnCatalogoMasInformacion.setVisibility(View.GONE);
            linearLayoutMasInfo.setVisibility(View.VISIBLE);

        } else {
            // Toggles the extra-information panel and swaps the arrow icon so it shows whether the
            // panel will collapse or expand.
            btnCatalogoMasInformacion.setOnClickListener(v -> {
                if (linearLayoutMasInfo.getVisibility() == View.GONE) {
                    linearLayoutMasInfo.setVisibility(View.VISIBLE);
                    btnCatalogoMasInformacion.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.navigation_collapse), null, null, null);
                } else {
                    linearLayoutMasInfo.setVisibility(View.GONE);
                    btnCatalogoMasInformacion.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.navigation_expand), null, null, null);
                }
            });

            // Loads the next product into the same Productos object; MostrarProducto then
            // recomputes posicion. With size 20, reaching posicion 20 shows FinPagina and disables
            // Siguiente. Atras is re-enabled because posicion is never above size here.
            this.btnCatalogoSiguiente.setOnClickListener(v -> {
                producto.getDatos(producto.getIdNext(idcategoria, idtemporada, idempresa, idmarcas, idfabricantes));
                MostrarProducto(producto);

                viewflipperCatalogo.setInAnimation(Animaciones.inFromRightAnimation());
                viewflipperCatalogo.setOutAnimation(Animaciones.outToLeftAnimation());
                viewflipperCatalogo.showNext();

                // Reached only after MostrarProducto has refreshed posicion, so the comparison
                // uses the new product's position.
                if (posicion == size) {
                    funciones.MensajeCorto(context, getString(R.string.FinPagina));
                    btnCatalogoSiguiente.setEnabled(false);
                }

                if (posicion <= size) {
                    btnCatalogoAtras.setEnabled(true);
                }
            });

            // Mirror of Siguiente. Reaching position 1 shows InicioPagina and disables Atras, and
            // any valid position re-enables Siguiente.
            this.btnCatalogoAtras.setOnClickListener(v -> {
                producto.getDatos(producto.getIdBack(idcategoria, idtemporada, idempresa, idmarcas, idfabricantes));
                MostrarProducto(producto);
                viewflipperCatalogo.setInAnimation(Animaciones.inFromLeftAnimation());
                viewflipperCatalogo.setOutAnimation(Animaciones.outToRightAnimation());
                viewflipperCatalogo.showPrevious();

                if (posicion == 1) {
                    funciones.MensajeCorto(context, getString(R.string.InicioPagina));
                    btnCatalogoAtras.setEnabled(false);
                }

                if (posicion >= 1) {
                    btnCatalogoSiguiente.setEnabled(true);
                }
            });

            // With an active order (tomarpedido and idempresa > 0), opens PedidoActual carrying
            // session, client, branch, notes, currency and rate. Otherwise opens Clientes with
            // acciontomarpedido so a client can be chosen first. In both cases this screen
            // finishes.
            this.btnCatalogoTomarPedido.setOnClickListener(v -> {
                Intent i;
                Bundle b;
                if (tomarpedido && idempresa > 0) {
                    i = new Intent(context, PedidoActual.class);
                    b = new Bundle();
                    b.putString("idsession", idsession);
                    b.putLong("idempresa", idempresa);
                    b.putString("observaciones", observaciones);
                    b.putLong("idempresasucursal", idempresasucursal);
                    b.putBoolean("tomarpedido", tomarpedido);
                    b.putString("currency", currency);
                    b.putDouble("rate", rate);
                } else {
                    i = new Intent(context, Clientes.class);
                    b = new Bundle();
                    b.putString("idsession", funciones.getIdSession());
                    b.putBoolean("acciontomarpedido", true);
                }

                i.putExtras(b);
                startActivity(i);
                finish();
            });
        }

        // With a client attached, the same button reads VerPedido, even in info mode where it is
        // hidden.
        if (idempresa > 0)
            btnCatalogoTomarPedido.setText(R.string.VerPedido);

        // The help tour runs once per install, and only when no other tour is on screen. The
        // static Mostrando flag blocks overlap, and the stored config value "1" marks the tour as
        // already seen.
        if (!ShowCaseHelpView.Mostrando && !Configuracion.get(context, Config.showViewCase_Producto).equalsIgnoreCase("1")) {
            ShowCaseHelpView.Mostrando = true;
            ShowCaseHelpView.ProductoIndividual(this, funciones);
        }
    }

    /**
     * Cancels and drops any dialog still held by Funciones, so it is not left attached to this
     * activity's window after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (funciones != null) {
            if (funciones.dialog != null) {
                funciones.dialog.cancel();
                funciones.dialog.dismiss();
                funciones.dialog = null;
            }
        }
    }

    /**
     * Hands the launching Intent's extras to the superclass in place of outState, and does nothing
     * when there are none. The one-argument onSaveInstanceState below is the one that stores this
     * screen's fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        if (getIntent() != null && getIntent().getExtras() != null)
            super.onSaveInstanceState(getIntent().getExtras(), outPersistentState);
    }

    /**
     * Runs after onCreate and onStart, when the product is loaded. A position beyond size is reset
     * to 0. With size 1 and posicion 1, both Atras and Siguiente end up disabled.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        posicion = producto.getPosition(idcategoria, idtemporada, idempresa, idmarcas, idfabricantes);
        if (size < posicion) {
            posicion = 0;
        }

        if (posicion <= 1 && !only_show_information) {
            btnCatalogoAtras.setEnabled(false);
        }

        if (posicion == size) {
            btnCatalogoSiguiente.setEnabled(false);
        }

        // The warehouse adapter is built here, before MostrarProducto, because MostrarProducto
        // reads dataAdapterAlmacen to decide whether to show or preset the warehouse spinner.
        List<String> listadoAlmacenes = new Almacenes(this.context, funciones, cuenta).getListadoSpinner(cuenta.getIdCuenta(), cuenta.getPerfil(), false);
        dataAdapterAlmacen = new ArrayAdapter<>(this.context, R.layout.simple_spinner_item_left, listadoAlmacenes);
        dataAdapterAlmacen.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        MostrarProducto(producto);

        // The order summary bar is shown only when a client company was loaded; otherwise it is
        // hidden.
        if (empresa.getIdEmpresa() > 0) {
            DatosPedido(context, empresa);
        } else {
            layoutCatalogoDatosPedido.setVisibility(View.GONE);
        }
    }

    /**
     * No menu is inflated in info mode, which is why onPrepareOptionsMenu skips its findItem calls
     * in that mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!only_show_information)
            getMenuInflater().inflate(R.menu.menucategorias, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // During order taking, only the current-order entry is shown among the order items, and
        // take-order, orders and clients are hidden. The PDF download item follows the
        // DescargarCatalaogoPDF setting.
        if (!only_show_information) {
            if (tomarpedido) {
                menu.findItem(R.id.menupedidoactual).setVisible(true);
                menu.findItem(R.id.menutomarpedido).setVisible(false);
                menu.findItem(R.id.menupedidos).setVisible(false);
                menu.findItem(R.id.menuclientes).setVisible(false);
            } else {
                menu.findItem(R.id.menupedidoactual).setVisible(false);
            }

            menu.findItem(R.id.menudescargarproductos).setVisible(funciones.DescargarCatalaogoPDF);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Writes every field that onCreate reads back from savedInstanceState, under the same keys.
     * Renaming a key here without changing onCreate would lose that value on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("idproducto", idproducto);
        outState.putStringArrayList("idmarcas", idmarcas);
        outState.putStringArrayList("idfabricantes", idfabricantes);
        outState.putBoolean("only_show_information", only_show_information);
        outState.putLong("idempresa", idempresa);
        outState.putString("idsession", idsession);
        outState.putInt("idcategoria", idcategoria);
        outState.putBoolean("tomarpedido", tomarpedido);
        outState.putString("observaciones", observaciones);
        outState.putLong("idempresasucursal", idempresasucursal);
        outState.putBoolean("search", search);
        outState.putString("buscar", buscar);

        outState.putInt("idtemporada", idtemporada);
        outState.putInt("seleccion", seleccion);
        outState.putString("currency", currency);
        outState.putDouble("rate", rate);
    }

    /**
     * Copies the full filter and order state into MenuGenerico.Categoria so any screen it opens
     * keeps the same client, filters, currency and rate. The help item replays the tour instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        MenuGenerico menuGenerico = new MenuGenerico(this, funciones);
        menuGenerico.Categoria.seleccion = seleccion;
        menuGenerico.Categoria.only_show_information = only_show_information;
        menuGenerico.Categoria.buscar = buscar;
        menuGenerico.Categoria.idcategoria = idcategoria;
        menuGenerico.Categoria.observaciones = observaciones;
        menuGenerico.Categoria.idempresasucursal = idempresasucursal;
        menuGenerico.Categoria.idempresa = idempresa;
        menuGenerico.Categoria.idmarcas = idmarcas;
        menuGenerico.Categoria.idfabricantes = idfabricantes;
        menuGenerico.Categoria.idsession = idsession;
        menuGenerico.Categoria.idtemporada = idtemporada;
        menuGenerico.Categoria.tomarpedido = tomarpedido;
        menuGenerico.Categoria.currency = currency;
        menuGenerico.Categoria.rate = rate;

        if (id != R.id.menuayuda) {
            menuGenerico.Categoria.Select(item, true);
        } else {
            ShowCaseHelpView.ProductoIndividual(this, funciones);
        }
        return false;
    }

    /**
     * Handles touches no child consumed. It uses the same gesture path as the touch listener,
     * except in info mode.
     */
    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        if (!only_show_information) {
            if (gestureDetector.onTouchEvent(touchEvent))
                return posicion > 0 || posicion < size - 1;
        }
        return false;
    }

    /**
     * Back is handled here without calling super. Outside info mode, MenuGenerico's
     * Categoria.Atras receives the full state so the previous listing can be rebuilt. In info mode
     * the screen simply finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!only_show_information) {
                MenuGenerico mg = new MenuGenerico(this, funciones);
                mg.Categoria.buscar = buscar;
                mg.Categoria.idempresa = idempresa;
                mg.Categoria.idsession = idsession;
                mg.Categoria.idmarcas = idmarcas;
                mg.Categoria.idfabricantes = idfabricantes;
                mg.Categoria.tomarpedido = tomarpedido;
                mg.Categoria.seleccion = seleccion;
                mg.Categoria.observaciones = observaciones;
                mg.Categoria.idempresasucursal = idempresasucursal;
                mg.Categoria.idtemporada = idtemporada;
                mg.Categoria.idcategoria = idcategoria;
                mg.Categoria.currency = currency;
                mg.Categoria.rate = rate;

                mg.Categoria.Atras();
            } else {
                finish();
            }
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Turns horizontal flings into paging that matches the Siguiente and Atras buttons, and shows
     * start or end messages when a fling goes past the list's limits.
     */
    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Flings that drift too far vertically count as scrolls. For example, going from
                // y=100 to y=400 drifts 300, which is more than 250, so nothing happens.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }

                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && posicion < size) {
                    // A leftward fling, for example from x=400 to x=300 (100 > 50) faster than 150
                    // px/s while posicion < size, loads the next product. Errors are logged, and
                    // the fling is still reported as consumed.
                    try {
                        producto.getDatos(producto.getIdNext(idcategoria, idtemporada, idempresa, idmarcas, idfabricantes));
                        MostrarProducto(producto);
                        viewflipperCatalogo.setInAnimation(Animaciones.inFromRightAnimation());
                        viewflipperCatalogo.setOutAnimation(Animaciones.outToLeftAnimation());
                        viewflipperCatalogo.showNext();

                        if (posicion == size)
                            btnCatalogoSiguiente.setEnabled(false);

                        if (posicion <= size) {
                            btnCatalogoAtras.setEnabled(true);
                        }
                    } catch (Exception e) {
                        Funciones.CrashlyticsLogException(e);
                    }

                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && posicion > 1) {
                    // A rightward fling while posicion > 1 loads the previous product and slides
                    // it in from the left, then updates both buttons as the Atras button does.
                    try {
                        producto.getDatos(producto.getIdBack(idcategoria, idtemporada, idempresa, idmarcas, idfabricantes));
                        MostrarProducto(producto);
                        viewflipperCatalogo.setInAnimation(Animaciones.inFromLeftAnimation());
                        viewflipperCatalogo.setOutAnimation(Animaciones.outToRightAnimation());
                        viewflipperCatalogo.showPrevious();

                        if (posicion == 1)
                            btnCatalogoAtras.setEnabled(false);

                        if (posicion >= 1) {
                            btnCatalogoSiguiente.setEnabled(true);
                        }
                    } catch (Exception e) {
                        Funciones.CrashlyticsLogException(e);
                    }

                    return true;
                } else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && posicion == size) {
                    // A qualifying leftward fling on the last product only disables Siguiente and
                    // shows FinPagina. It returns false because no page change happened.
                    btnCatalogoSiguiente.setEnabled(false);
                    funciones.MensajeCorto(context, getString(R.string.FinPagina));
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && posicion == 1) {
                    // A qualifying rightward fling on the first product disables Atras and shows
                    // InicioPagina without reloading.
                    btnCatalogoAtras.setEnabled(false);
                    funciones.MensajeCorto(context, getString(R.string.InicioPagina));
                }
            } catch (Exception e) {
                Funciones.CrashlyticsLogException(e);
            }
            // Flings too short or too slow, and flings handled as start or end notices, fall
            // through to false.
            return false;
        }

    }

    /*MOSTRAR PRODUCTO*/
    public void MostrarProducto(Productos producto) {
        // MostrarProducto rebuilds the whole screen for whatever product is loaded in producto. It
        // is used on first display and after every page change. posicion and idproducto are
        // refreshed first because the labels, listeners and cart lookups below depend on them.
        this.posicion = producto.getPosition(idcategoria, idtemporada, idempresa, idmarcas, idfabricantes);
        this.idproducto = producto.getIdProducto();
        // A one-element array so the anonymous spinner listener and lambdas can overwrite the
        // chosen price list. Later listeners, promotion prices and DescripcionProducto then read
        // the latest choice, starting from the client's own price type.
        final String[] tipoPrecio = {empresa.getTipoPrecio()};

        try {
            // In single-package mode the product's own package id is used. In multi-package mode
            // idempaque is set below from MultiEmpaque. A failure here is only logged.
            if (!funciones.VentaMultiEmpaque) {
                idempaque = producto.getIdEmpaque();
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        // Reset for each product: warehouse 0 until the warehouse spinner or the single warehouse
        // entry sets it, and change false so the first keypad press replaces the preset quantity.
        idalmacen = 0;
        change = false;

        List<String> listadoEmpaques = new ArrayList<>();

        // In multi-package mode, MultiEmpaque for warehouse 0 supplies productoEmpaque. Its
        // package becomes idempaque, and its list fills the package spinner. Single-package mode
        // takes the list from the product's package instead.
        if (funciones.VentaMultiEmpaque) {
            productoEmpaque = producto.MultiEmpaque(idalmacen, 0);
            idempaque = productoEmpaque.Empaque().getIdEmpaque();
            listadoEmpaques = productoEmpaque.getListadoSpinner();
        } else {
            try {
                listadoEmpaques = producto.Empaque().getListadoSpinner();
            } catch (Exception e) {
                funciones.SendMail(cuenta, e);
                Funciones.CrashlyticsLogException(e);
            }
        }

        List<String> listaCliente = new BaseDatos(context, funciones, cuenta).getTipoCliente(false);

        // The price-list spinner is offered to the director, gerente and operador profiles, or
        // when both price-list permissions are on. It needs more than one entry to show.
        if ((cuenta.getPerfil().equalsIgnoreCase("director") ||
                cuenta.getPerfil().equalsIgnoreCase("gerente") ||
                cuenta.getPerfil().equalsIgnoreCase("operador")) ||
                (funciones.PuedeCambiarListaPrecio && funciones.PuedeCambiarListaPrecioxProducto)) {
            // Si esta activa puede cambiar listado de precio, separa la lista por -
            if (listaCliente.size() > 1) {
                ArrayAdapter<String> dataAdapterTipoPrecioCliente = new ArrayAdapter<>(this.context, R.layout.simple_spinner_item_left, listaCliente);
                dataAdapterTipoPrecioCliente.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                spinnerTipoPrecio.setAdapter(dataAdapterTipoPrecioCliente);
                spinnerTipoPrecio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                        // Entries are split on "-", and the first part, trimmed and lowercased,
                        // becomes the price type. For example, "Mayor - Lista B" gives "mayor".
                        // The default and "select" placeholders map back to the client's type, and
                        // the keypad, unit price, share text and package price are then rebuilt.
                        String Value = (String) spinnerTipoPrecio.getItemAtPosition(i);
                        String[] s = Value.split("-");

                        if (s.length > 0) {
                            tipoPrecio[0] = s[0].trim().toLowerCase(Locale.ROOT);

                            if (tipoPrecio[0].equalsIgnoreCase(context.getString(R.string.PrecioDefault)) || tipoPrecio[0].equalsIgnoreCase(context.getString(R.string.SeleccionarPrecio)))
                                tipoPrecio[0] = empresa.getTipoPrecio();

                            TecladoVirtual(producto, empresa, idalmacen, idempaque, tipoPrecio[0]);
                            Catalogo.DatosProductos c = DescripcionProducto(context, producto, tipoPrecio[0], idempaque, currency, rate);

                            txtCatalogoProductoPrecioUnitario.setText(HtmlCompat.fromHtml(c.UnidadHTML, HtmlCompat.FROM_HTML_MODE_LEGACY));
                            btnCatalogoShare.setOnClickListener(funciones.btnShareProductoClick(producto, c.BotonShare));

                            txtCatalogoProductoPrecioIVA.setText(HtmlCompat.fromHtml(c.EmpaqueHTML, HtmlCompat.FROM_HTML_MODE_LEGACY));
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // Finds the entry equal to the client's type, ignoring case. For a list of
                // [PrecioDefault, detal, mayor] with client "mayor", index is 2. With no match,
                // index ends at size and is reset to 1, the first entry after the placeholder.
                Object[] array = listaCliente.toArray();
                int index = 0;

                String tipoCliente = empresa.getTipoCliente();

                for (Object opciones : array) {
                    if (opciones.toString().equalsIgnoreCase(tipoCliente))
                        break;
                    index++;
                }

                if (index >= listaCliente.size())
                    index = 1;

                // Selecting an index makes the spinner report it through onItemSelected, which is
                // what fills the price labels for the chosen list.
                spinnerTipoPrecio.setSelection(index);
                spinnerTipoPrecio.setVisibility(View.VISIBLE);
            } else {
                spinnerTipoPrecio.setVisibility(View.GONE);
            }
        } else {
            spinnerTipoPrecio.setVisibility(View.GONE);
        }

        // Se declara arrayAdapter para spinner empaque
        dataAdapterEmpaque = new ArrayAdapter<>(this.context, R.layout.simple_spinner_item_left, listadoEmpaques);
        // The package adapter is built for every product, but it is attached only when the package
        // spinner is shown further down.
        dataAdapterEmpaque.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        // Scrolls back to the top so a newly shown product does not open partway down the previous
        // one's scroll position.
        scrollViewCatalogo.scrollTo(0, 0);

        // Each optional label is shown only when its setting is on and the value is present or its
        // id is positive. Otherwise it is set to GONE, so text from the previously shown product
        // never lingers.
        if (funciones.MostrarCodigo && !funciones.EsVacio(producto.getCodigoProducto())) {
            String Codigo = getString(R.string.FormularioProductoCodigo) + ": " + producto.getCodigoProducto();
            txtCatalogoProductoCodigo.setText(Codigo);
            txtCatalogoProductoCodigo.setVisibility(View.VISIBLE);
        } else {
            txtCatalogoProductoCodigo.setVisibility(View.GONE);
        }

        if (funciones.MostrarCodigoBarra && !funciones.EsVacio(producto.getCodigoBarra())) {
            String CodigoBarra = getString(R.string.FormularioProductoCodigoBarra) + ": " + producto.getCodigoBarra();
            txtCatalogoProductoCodigoBarra.setText(CodigoBarra);
            txtCatalogoProductoCodigoBarra.setVisibility(View.VISIBLE);
        } else {
            txtCatalogoProductoCodigoBarra.setVisibility(View.GONE);
        }

        if (funciones.MostrarModeloRef && !funciones.EsVacio((producto.getModelo()))) {
            String Modelo = this.context.getString(R.string.ModeloRef) + ": " + producto.getModelo();
            txtCatalogoProductoModelo.setText(Modelo);
            txtCatalogoProductoModelo.setVisibility(View.VISIBLE);
        } else {
            txtCatalogoProductoModelo.setVisibility(View.GONE);
        }

        if (producto.Fabricante().IdFabricante > 0 && funciones.MostrarFabricante) {
            String Modelo = this.context.getString(R.string.Fabricantes) + ": " + producto.Fabricante().Nombre;
            txtCatalogoProductoFabricante.setText(Modelo);
            txtCatalogoProductoFabricante.setVisibility(View.VISIBLE);
        } else {
            txtCatalogoProductoFabricante.setVisibility(View.GONE);
        }

        if (producto.Marca().IdMarca > 0 && funciones.MostrarMarca) {
            String Modelo = this.context.getString(R.string.Marcas) + ": " + producto.Marca().Nombre;
            txtCatalogoProductoMarca.setText(Modelo);
            txtCatalogoProductoMarca.setVisibility(View.VISIBLE);
        } else {
            txtCatalogoProductoMarca.setVisibility(View.GONE);
        }

        if (producto.categoria().getIdCategoria() > 0) {
            String Categoria = getString(R.string.Categorias) + ": " + producto.categoria().getNombre();
            txtCatalogoProductoCategoria.setText(Categoria);
            txtCatalogoProductoCategoria.setVisibility(View.VISIBLE);
        } else {
            txtCatalogoProductoCategoria.setVisibility(View.GONE);
        }

        if (producto.Temporada().getIdTemporada() > 0) {
            String Categoria = getString(R.string.Temporadas) + ": " + producto.Temporada().getNombre();
            txtCatalogoProductoGrupo.setText(Categoria);
            txtCatalogoProductoGrupo.setVisibility(View.VISIBLE);
        } else {
            txtCatalogoProductoGrupo.setVisibility(View.GONE);
        }

        if (producto.getUnidades() > 0) {
            String Unidades = getString(R.string.Unidades) + ": " + producto.getUnidades();
            txtCatalogoProductoUnidades.setText(Unidades);
            txtCatalogoProductoUnidades.setVisibility(View.VISIBLE);
        } else {
            txtCatalogoProductoUnidades.setVisibility(View.GONE);
        }

        // AmpliarFoto with {file} replaced by the product name becomes the content description for
        // the main image and its thumbnails.
        String descripcion = this.getString(R.string.AmpliarFoto).replace("{file}", producto.getNombre());

        List<ProductosFotos> lstFotos = producto.getFotos(false);

        linearLayoutMiniaturas.removeAllViews();
        // The main image's tag carries the photo id that the click handler passes to
        // PictureViewer. Thumbnails overwrite it when tapped.
        imgCatalogoProductoFoto.setTag(lstFotos.get(0).getIdProductoFoto());
        imgCatalogoProductoFoto.setContentDescription(descripcion);

        // With downloaded images, photos are local files. Decoding is posted to the view's queue.
        // A missing file shows the nophoto image, clears the tag to 0 and removes the click
        // handler.
        if (funciones.DescargarImagen) {
            if (lstFotos.size() > 0) {
                File foto = new File(lstFotos.get(0).getUrl());

                imgCatalogoProductoFoto.post(() -> {
                    if (foto.exists()) {
                        imgCatalogoProductoFoto.setImageDrawable(funciones.DecodeFileToDrawable(foto));
                        imgCatalogoProductoFoto.setOnClickListener(view -> {
                            Intent i = new Intent(this.context, PictureViewer.class);
                            Bundle b = new Bundle();
                            b.putLong("idproductofoto", Long.parseLong(imgCatalogoProductoFoto.getTag().toString()));
                            i.putExtras(b);
                            startActivity(i);
                        });
                    } else {
                        imgCatalogoProductoFoto.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.nophoto, null));
                        imgCatalogoProductoFoto.setTag(0);
                        imgCatalogoProductoFoto.setContentDescription("");
                        imgCatalogoProductoFoto.setOnClickListener(null);
                    }
                });

                // Thumbnails appear only for two or more photos. Tapping one decodes its full-size
                // file into the main image and moves the tag, so PictureViewer opens the photo now
                // shown.
                if (lstFotos.size() > 1) {
                    linearLayoutMiniaturas.setVisibility(View.VISIBLE);
                    for (final ProductosFotos l : lstFotos) {
                        final File f = new File(l.getUrlThumb());
                        final ImageView iv = new ImageView(context);
                        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        iv.setAdjustViewBounds(true);
                        iv.setContentDescription(descripcion);
                        iv.setLayoutParams(funciones.paramswrap(0, 0, 10, 0));
                        iv.setOnClickListener(view -> {
                            File f1 = new File(l.getUrl());
                            imgCatalogoProductoFoto.setTag(l.getIdProductoFoto());
                            imgCatalogoProductoFoto.setImageDrawable(funciones.DecodeFileToDrawable(f1));
                        });
                        iv.post(() -> iv.setImageDrawable(funciones.DecodeFileToDrawable(f)));

                        linearLayoutMiniaturas.addView(iv, funciones.params(150f, 150f));
                    }
                } else {
                    linearLayoutMiniaturas.setVisibility(View.GONE);
                }
            } else {
                imgCatalogoProductoFoto.post(() -> imgCatalogoProductoFoto.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.nophoto, null)));
            }
        } else {
            // Without local images, ProductosFotos loads the main photo and the thumbnail strip
            // online for the current product id.
            ProductosFotos fotos = new ProductosFotos(this.context, this.funciones, cuenta);
            fotos.getLoadFotosOnline(this, this.idproducto, this.imgCatalogoProductoFoto, linearLayoutMiniaturas);
        }

        if (!only_show_information) {
            // Builds, for example, "Bebidas - <b>Página 3 de 20</b>". The category name is used
            // when filtering by category, otherwise the season name when filtering by season,
            // otherwise no prefix.
            txtCatalogoProductoPaginado.setText(HtmlCompat.fromHtml((idcategoria > 0 ? producto.categoria().getNombre() + " - " : idtemporada > 0 ? producto.Temporada().getNombre() + " - " : "") + "<b>" + getString(R.string.Pagina) + " " + posicion + " " + getString(R.string.de) + " " + size + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            txtCatalogoProductoPaginado.setVisibility(View.GONE);
        }

        txtCatalogoProductoNombre.setText(HtmlCompat.fromHtml("<b>" + producto.getNombre() + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Tapping the name opens a dialog showing the full product name.
        txtCatalogoProductoNombre.setOnClickListener(v -> funciones.AlertDialog(getString(R.string.Nombre), producto.getNombre()));

        // The minimum sale quantity is shown only when it is above 1. It is formatted with
        // decimals only if the current package allows fractions.
        if (producto.getCantidad() > 1) {
            String CantidadMiniVenta = getString(R.string.CantidadMinimaVenta) + ": " + funciones.FormatNumber(producto.getCantidad(), producto.getPermitirfraccion(idempaque));
            txtCatalogoProductoCantidadMiniVenta.setText(CantidadMiniVenta);
            txtCatalogoProductoCantidadMiniVenta.setVisibility(View.VISIBLE);
        } else {
            txtCatalogoProductoCantidadMiniVenta.setVisibility(View.GONE);
        }

        //DESCRIPCIÓN
        if (!funciones.EsVacio(producto.getObservaciones())) {
            String Descripcion = producto.getObservaciones();

            txtCatalogoProductoDescripcion.setVisibility(View.VISIBLE);

            // With live inventory, a "Stock Actual: value" line stored in the description text is
            // removed so it does not compete with the computed stock. For example, "Rojo\nStock
            // Actual: 12,5\n" becomes "Rojo". If nothing remains, the description is hidden.
            if (funciones.CalcularInventario) {
                Pattern pattern = Pattern.compile("\\n?Stock Actual:\\s[\\w.,]*\\s*\\n?");
                Matcher matcher = pattern.matcher(Descripcion);
                Descripcion = matcher.replaceAll("");

                if (funciones.EsVacio(Descripcion))
                    txtCatalogoProductoDescripcion.setVisibility(View.GONE);
            }

            txtCatalogoProductoDescripcion.setText(Descripcion);
        } else {
            txtCatalogoProductoDescripcion.setVisibility(View.GONE);
        }
        // The equivalence area is emptied and hidden for every product, so only a product that
        // qualifies below shows a table.
        layoutEquivalencia.removeAllViews();
        layoutEquivalencia.setVisibility(View.GONE);

        // The equivalence table is built only in multi-package mode, when the product has several
        // packages and more than one equivalence row for the current warehouse.
        if (listadoEmpaques.size() > 1 && funciones.VentaMultiEmpaque && this.productoEmpaque != null) {
            List<EquivalenciasEmpaques> equivalencias = productoEmpaque.getEmpaques(this.idalmacen);

            if (equivalencias.size() > 1) {
                layoutEquivalencia.post(() -> {
                    // Each equivalence row lists the package name, then Detalle if present or else
                    // the numeric Equivalencia, then Si or No for Inversa. The principal package's
                    // cell gets a highlighted background.
                    StringBuilder tabla = new StringBuilder("<strong>Tabla equivalencia:</strong><br/><table border=\"1\" cellpadding=\"5\" cellspacing=\"0\" width=\"100%\">" +
                            "<tr><th>Empaque</th><th>Equivalencia</th><th>Relación Inversa</th></tr>");

                    // A native header row with three columns of weight 1 over a weightSum of 3
                    // sits above the WebView that renders the HTML table.
                    TableLayout stk = findViewById(R.id.tableLayout);
                    TableLayout tl = (TableLayout) LayoutInflater.from(context).inflate(R.layout.table_layout, stk);
                    TableRow tbrow0 = new TableRow(context);
                    tbrow0.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.bg_gray_ligth, null));
                    tbrow0.setPadding(10, 10, 10, 10);
                    tbrow0.setWeightSum(3);

                    TextView tv0 = new TextView(context, null, 0, R.style.Texto_Bold);
                    tv0.setText(R.string.Empaque);
                    tbrow0.addView(tv0, funciones.params(1f));

                    TextView tv1 = new TextView(context);
                    tv1.setText(R.string.Equivalencia);
                    tbrow0.addView(tv1, funciones.params(1f));

                    TextView tv2 = new TextView(context);
                    tv2.setText(R.string.RelacionInversa);
                    tbrow0.addView(tv2, funciones.params(1f));

                    tl.addView(tbrow0);

                    for (EquivalenciasEmpaques item : equivalencias) {
                        tabla.append("<tr><td");
                        tabla.append(item.EsPrincipal ? " style=\"background-color:#FF9;\"" :"");
                        tabla.append(">");
                        tabla.append(item.Nombre);

                        tabla.append("</td><td>");
                        tabla.append(!funciones.EsVacio(item.Detalle) ? item.Detalle : String.valueOf(item.Equivalencia));

                        tabla.append("</td><td>");
                        tabla.append(getString(item.Inversa ? R.string.Si : R.string.No));

                        tabla.append("</td></tr>");
                    }

                    // The CSS wrapper is added around the table, and the page is loaded with a
                    // null base URL since it refers to no outside resources.
                    String css = "<html><head><style>" +
                            "th{padding:10px;background-color:#EEF;}" +
                            "td{padding:5px;}" +
                            ".right{text-align:right;}" +
                            ".tipocliente{background-color:#FFC;}" +
                            ".cuadrado{width:64px;height:32px;border:solid 1px #999;background-color:#FFC;}" +
                            "</style></head><body>";

                    String end = "</body></html>";

                    tabla.append("</table>");

                    String tablaProducto = css + tabla + end;

                    WebView webView = new WebView(context);
                    webView.setId(R.id.webView);
                    webView.setLayoutParams(funciones.params());
                    webView.loadDataWithBaseURL(null, tablaProducto, "text/html", "utf-8", null);

                    // The views are added inside a try, so a failure is only logged and the area
                    // keeps the GONE state set above.
                    try {
                        layoutEquivalencia.addView(tl);
                        layoutEquivalencia.addView(webView);
                        layoutEquivalencia.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Log.getStackTraceString(e);
                    }
                });
            }
        }

        // With a tax-bearing currency, the label reads, for example, "Impuesto: 16.0%" for 16, or
        // the Exento text for 0. Otherwise the label is hidden.
        double impuesto = producto.getImpuesto(currency);

        if (tieneTasa) {
            String texto = new StringBuilder().append(context.getString(R.string.Impuesto)).append(": ").append(impuesto > 0 ? impuesto + "%" : context.getString(R.string.Exento)).toString();
            txtCatalogoProductoImpuesto.setText(texto);
        } else
            txtCatalogoProductoImpuesto.setVisibility(View.GONE);

        //PROMOCIÓN
        layoutEnPromocion.removeAllViews();

        // A regular product shows its weight when positive. A promotion instead shows the banner
        // and a list of its component products, and the weight label is hidden.
        if (producto.getNoEsPromocion()) {
            imgCatalogoBannerPromocion.setVisibility(View.GONE);
            layoutEnPromocion.setVisibility(View.GONE);
            if (producto.getPeso() > 0) {
                String Peso = getString(R.string.PesoNeto) + ": " + producto.getPesoUnidad();
                txtCatalogoProductoPeso.setVisibility(View.VISIBLE);
                txtCatalogoProductoPeso.setText(Peso);
            } else {
                txtCatalogoProductoPeso.setVisibility(View.GONE);
            }
        } else {
            imgCatalogoBannerPromocion.setVisibility(View.VISIBLE);
            layoutEnPromocion.setVisibility(View.VISIBLE);
            layoutEnPromocion.addView(funciones.ControlLabel(getString(R.string.ProductosEnPromocion), Gravity.START, R.attr.SubTitulo, 0, 0), funciones.params(0, 20, 0, 10));
            double precio = 0;

            // Each component gets a row: a 1-weight photo, a 4-weight name and an optional
            // 5-weight price. Tapping the row opens AlertViewProducto with the current warehouse,
            // package, currency and rate.
            List<Productos> lstProductos = producto.EnPromocion();

            if (lstProductos.size() > 0) {
                for (final Productos l : lstProductos) {
                    LinearLayout layoutProductoEnPromocion = new LinearLayout(context);
                    layoutProductoEnPromocion.setLayoutParams(funciones.params(0, 0, 0, 10));
                    layoutProductoEnPromocion.setWeightSum(10);
                    layoutProductoEnPromocion.setOrientation(LinearLayout.HORIZONTAL);
                    layoutProductoEnPromocion.setOnClickListener(view -> funciones.AlertViewProducto((Activity) context, idsession, empresa, l, cesta, false, null, viewflipperCatalogo, null, -1, null, "", currency, rate, idalmacen, idempaque, idempresasucursal, ""));

                    final ImageView imgFoto = new ImageView(context);
                    imgFoto.setAdjustViewBounds(true);
                    imgFoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imgFoto.setMaxWidth(75);
                    imgFoto.setMaxHeight(75);

                    // With local images, the component's first thumbnail is shown, and tapping it
                    // opens PictureViewer for that photo. A missing file shows nophoto.
                    if (funciones.DescargarImagen) {
                        List<ProductosFotos> lstFotosEnPromocion = l.getFotos(true);
                        File foto = new File(lstFotosEnPromocion.get(0).getUrlThumb());

                        imgFoto.post(() -> {
                            if (foto.exists()) {
                                imgFoto.setImageDrawable(funciones.DecodeFileToDrawable(foto));
                                imgFoto.setContentDescription(descripcion);
                                imgFoto.setOnClickListener(view -> {
                                    Intent i = new Intent(this.context, PictureViewer.class);
                                    Bundle b = new Bundle();
                                    b.putLong("idproductofoto", lstFotosEnPromocion.get(0).getIdProductoFoto());
                                    i.putExtras(b);
                                    startActivity(i);
                                });
                            } else {
                                imgFoto.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.nophoto, null));
                            }
                        });
                    } else {
                        ProductosFotos fotos = new ProductosFotos(this.context, this.funciones, cuenta);
                        fotos.getFotosOnline(this, l.getIdProducto(), imgFoto, null);
                    }

                    layoutProductoEnPromocion.addView(imgFoto, funciones.params(1f));
                    layoutProductoEnPromocion.addView(funciones.ControlLabel(l.getNombre(), Gravity.START | Gravity.CENTER_VERTICAL, R.attr.Link, 0, 0), funciones.params(4f, 10, 0, 10, 0));

                    double impuestoEnPromocion = l.getImpuesto(currency);
                    double precioProducto;

                    // The component price includes tax and rate. For example, base 10, tax 16 and
                    // rate 2 give 10 × 1.16 × 2 = 23.2. In multi-package mode it uses the
                    // component's package price for warehouse idalmacen. A failure in single mode
                    // logs and uses 0.
                    if (funciones.VentaMultiEmpaque) {
                        ProductosEmpaques productoEP = l.MultiEmpaque(idalmacen, 0);

                        precioProducto = (productoEP.getPrecio(tipoPrecio[0]) * ((impuestoEnPromocion / 100) + 1)) * rate;
                    } else {
                        try {
                            precioProducto = (l.getPrecio(tipoPrecio[0]) * ((impuestoEnPromocion / 100) + 1)) * rate;
                        } catch (Exception e) {
                            funciones.SendMail(cuenta, e);
                            Funciones.CrashlyticsLogException(e);
                            precioProducto = 0;
                        }
                    }

                    // The total sums each component's promotion quantity times its price. For
                    // example, 2 × 23.2 + 1 × 5 = 51.4, which becomes the PreciosSinPromocion
                    // line.
                    precio += l.Promocion().Cantidad * precioProducto;
                    String texto = new StringBuilder().append(funciones.EsMultiple ? currency : funciones.Moneda()).append(" ").append(funciones.FormatNumber(precioProducto)).append((impuestoEnPromocion > 0 ? " (" + getString(R.string.ImpuestoIncluido) + ")" : (tieneTasa ? " (" + context.getString(R.string.Exento) + ")" : ""))).toString();

                    if (funciones.MostrarPreciosEnPromocion)
                        layoutProductoEnPromocion.addView(funciones.ControlLabel(texto, Gravity.END | Gravity.CENTER_VERTICAL, R.style.FontSmall, 0, 0), funciones.params(5f));

                    layoutEnPromocion.addView(layoutProductoEnPromocion);
                }
            }

            // The component prices and the total line appear only when MostrarPreciosEnPromocion
            // is set. The total is still computed either way.
            if (funciones.MostrarPreciosEnPromocion) {
                TextView lblTotal = funciones.ControlLabel("* " + context.getString(R.string.PreciosSinPromocion) + ": " + (funciones.EsMultiple ? currency : funciones.Moneda()) + funciones.FormatNumber(precio), Gravity.END, R.style.FontSmall, 0, 0);
                layoutEnPromocion.addView(lblTotal, funciones.params(0, 10, 0, 20));
            }

            txtCatalogoProductoPeso.setVisibility(View.GONE);
        }
        //CIERRA PROMOCION

        String Empaque = getString(R.string.Empaque) + ": ";

        // Four cases for the package label. Plain selling shows the product's package name.
        // Multi-package with one option shows that option. Multi-package with several options
        // shows "name de detail". Per-unit selling without multi-package hides the label.
        txtCatalogoProductoEmpaque.setVisibility(View.VISIBLE);
        if (!funciones.VentaMultiEmpaque && !funciones.VentaxUnidad) {
            try {
                Empaque += producto.Empaque().getNombre();
            } catch (Exception e) {
                funciones.SendMail(cuenta, e);
                Funciones.CrashlyticsLogException(e);
            }

            txtCatalogoProductoEmpaque.setText(Empaque);
        } else if (funciones.VentaMultiEmpaque && listadoEmpaques.size() == 1) {
            Empaque += listadoEmpaques.get(0);
            txtCatalogoProductoEmpaque.setText(Empaque);
        } else if (funciones.VentaMultiEmpaque && listadoEmpaques.size() > 1) {
            Empaque = productoEmpaque.Empaque().getNombre() + " " + getString(R.string.de) + " " + productoEmpaque.getDetalle();
            txtCatalogoProductoEmpaque.setText(Empaque);
            txtCatalogoProductoEmpaque.setVisibility(View.VISIBLE);
        } else {
            txtCatalogoProductoEmpaque.setVisibility(View.GONE);
        }

        // Price texts use the current price type and package. The unit-price line is shown only
        // for products holding more than one unit.
        DatosProductos c = DescripcionProducto(context, producto, tipoPrecio[0], idempaque, currency, rate);

        if (producto.getUnidades() > 1) {
            txtCatalogoProductoPrecioUnitario.setText(HtmlCompat.fromHtml(c.UnidadHTML, HtmlCompat.FROM_HTML_MODE_LEGACY));
            txtCatalogoProductoPrecioUnitario.setVisibility(View.VISIBLE);
        } else {
            txtCatalogoProductoPrecioUnitario.setVisibility(View.GONE);
        }

        // The keypad's quantity starts at the product's minimum sale quantity, with decimals only
        // if the package allows them.
        txtCatalogoCantidad.setText(funciones.FormatNumber(producto.getCantidad(), producto.getPermitirfraccion(idempaque)));
        // The share button is rebound for each product, so it shares the current product with its
        // freshly computed final price text.
        btnCatalogoShare.setOnClickListener(funciones.btnShareProductoClick(producto, c.BotonShare));

        txtCatalogoProductoPrecioIVA.setText(HtmlCompat.fromHtml(c.EmpaqueHTML, HtmlCompat.FROM_HTML_MODE_LEGACY));

        if (funciones.CalcularInventario) {
            // When warehouses or packages can change and there are several packages, the stock
            // text is left to the spinner listeners. Otherwise stock is read here for warehouse 0
            // and the current package.
            if (((funciones.MultiAlmacenHabilitado || funciones.VentaMultiEmpaque || funciones.VentaxUnidad) && listadoEmpaques.size() > 1)) {
                // no mostrar nada porque aparecera en seleccionar almacen
            } else {
                double stockProducto = producto.getStock(idalmacen, idempaque);
                String Stock = getString(R.string.FormularioProductoStockActual) + ": " + (stockProducto > 0 ? funciones.FormatNumber(stockProducto, producto.getPermitirfraccion(idempaque)) : getString(R.string.Agotado));
                txtCatalogoProductoStock.setText(Stock);
            }
            txtCatalogoProductoStock.setVisibility(View.VISIBLE);
        } else {
            txtCatalogoProductoStock.setVisibility(View.GONE);
        }

        // The warehouse spinner appears only with multi-warehouse enabled and more than one entry.
        // A single entry is applied silently in the else branch.
        if (funciones.MultiAlmacenHabilitado && dataAdapterAlmacen != null) {
            spinnerAlmacen.setVisibility(dataAdapterAlmacen.getCount() > 1 ? View.VISIBLE : View.GONE);

            if (dataAdapterAlmacen.getCount() > 1) {
                spinnerAlmacen.setAdapter(dataAdapterAlmacen);
                spinnerAlmacen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    final Productos finalProducto = producto;
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        String item = (String) adapterView.getSelectedItem();
                        // Entries carry the warehouse id before "▸". For example, "3 ▸ Central"
                        // sets idalmacen to 3. Entries without the separator change nothing.
                        // Stock, the keypad and the out-of-stock controls are then refreshed for
                        // that warehouse.
                        String[] a = item.split("▸");
                        if (a.length > 1) {
                            idalmacen = funciones.FixInt(a[0].trim());

                            double stock = finalProducto.getStock(idalmacen, idempaque);

                            TecladoVirtual(finalProducto, empresa, idalmacen, idempaque, tipoPrecio[0]);

                            if (stock > 0) {
                                String Stock = context.getString(R.string.FormularioProductoStockActual) + ": " + funciones.FormatNumber(stock, finalProducto.getPermitirfraccion(idempaque));
                                txtCatalogoProductoStock.setText(Stock);

                                if (idempresa > 0 && !funciones.EsVacio(idsession)) {
                                    chkCatalogoProductoAvisarDisponibilidad.setVisibility(View.GONE);
                                    txtCatalogoProductoAgotado.setVisibility(View.GONE);
                                }
                            } else {
                                // When out of stock with an order in progress and requests for
                                // out-of-stock items enabled, the notify checkbox appears,
                                // pre-checked if a request already exists for this product,
                                // session, warehouse and package.
                                if (idempresa > 0 && !funciones.EsVacio(idsession) && funciones.SolicitarAgotados) {
                                    ProductosAgotadosSolicitados pas = new ProductosAgotadosSolicitados(context, funciones, cuenta);
                                    pas.getDatos(finalProducto.getIdProducto(), idsession, idalmacen, idempaque);
                                    chkCatalogoProductoAvisarDisponibilidad.setVisibility(View.VISIBLE);
                                    chkCatalogoProductoAvisarDisponibilidad.setChecked(pas.IdProducto > 0);
                                    txtCatalogoProductoStock.setText(context.getString(R.string.Agotado));
                                } else
                                    txtCatalogoProductoStock.setText(context.getString(R.string.Agotado));

                            }

                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                // Selects the first warehouse; the spinner reports that selection to the listener
                // above, which sets idalmacen and the stock text.
                spinnerAlmacen.setSelection(0);
            } else {
                // With only one warehouse, its id is parsed from the text before "▸" and used
                // without showing the spinner.
                String item = Objects.requireNonNull(dataAdapterAlmacen.getItem(0));
                String[] a = item.split("▸");
                if (a.length > 0) {
                    item = a[0];
                    idalmacen = funciones.FixInt(item);
                }
            }
        } else {
            spinnerAlmacen.setVisibility(View.GONE);
        }

        // EMPAQUE
        if ((funciones.VentaxUnidad && producto.getPermitirVentaxUnidad()) || (funciones.VentaMultiEmpaque && listadoEmpaques.size() > 1)) {
            // The package spinner shows when per-unit selling is allowed for this product or when
            // several packages exist. Its listener sets idempaque, then refreshes stock, the
            // keypad, the unit price and the package price.
            spinnerEmpaque.setAdapter(dataAdapterEmpaque);
            spinnerEmpaque.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    String empaque = (String) adapterView.getSelectedItem();

                    // Picking "unidad" in per-unit mode without multi-package sets idempaque to
                    // 9999. Multi-package looks the id up by name and warehouse, and anything else
                    // goes back to the product's own package.
                    if (empaque.equalsIgnoreCase("unidad") && funciones.VentaxUnidad && !funciones.VentaMultiEmpaque) {
                        idempaque = 9999;
                    } else {
                        if (funciones.VentaMultiEmpaque && productoEmpaque != null) {
                            idempaque = productoEmpaque.getIdEmpaque(idalmacen, empaque);
                        } else {
                            try {
                                idempaque = producto.getIdEmpaque();
                            } catch (Exception e) {
                                funciones.SendMail(cuenta, e);
                                Funciones.CrashlyticsLogException(e);
                            }
                        }
                    }

                    double stock = producto.getStock(idalmacen, idempaque);

                    TecladoVirtual(producto, empresa, idalmacen, idempaque, tipoPrecio[0]);

                    if (stock > 0) {
                        String Stock = getString(R.string.FormularioProductoStockActual) + ": " + funciones.FormatNumber(stock, producto.getPermitirfraccion(idempaque));
                        txtCatalogoProductoStock.setText(Stock);

                        if (idempresa > 0 && !funciones.EsVacio(idsession)) {
                            chkCatalogoProductoAvisarDisponibilidad.setVisibility(View.GONE);
                            txtCatalogoProductoAgotado.setVisibility(View.GONE);
                        }
                    } else {
                        if (idempresa > 0 && !funciones.EsVacio(idsession) && funciones.SolicitarAgotados) {
                            ProductosAgotadosSolicitados pas = new ProductosAgotadosSolicitados(context, funciones, cuenta);
                            pas.getDatos(producto.getIdProducto(), idsession, idalmacen, idempaque);
                            chkCatalogoProductoAvisarDisponibilidad.setVisibility(View.VISIBLE);
                            chkCatalogoProductoAvisarDisponibilidad.setChecked(pas.IdProducto > 0);
                            txtCatalogoProductoStock.setText(context.getString(R.string.Agotado));
                        } else
                            txtCatalogoProductoStock.setText(context.getString(R.string.Agotado));

                    }

                    // The unit price is hidden for the 9999 unit choice. It shows for multi-unit
                    // products when the chosen multi-package option is the principal one, or
                    // always in single-package mode.
                    if (idempaque == 9999)
                        txtCatalogoProductoPrecioUnitario.setVisibility(View.GONE);
                    else if (producto.getUnidades() > 1 && funciones.VentaMultiEmpaque && productoEmpaque.getEsPrincipal())
                        txtCatalogoProductoPrecioUnitario.setVisibility(View.VISIBLE);
                    else if (producto.getUnidades() > 1 && !funciones.VentaMultiEmpaque)
                        txtCatalogoProductoPrecioUnitario.setVisibility(View.VISIBLE);
                    else
                        txtCatalogoProductoPrecioUnitario.setVisibility(View.GONE);

                    // Prices are recomputed for the newly chosen package, and the share button
                    // gets the matching text.
                    Catalogo.DatosProductos c = DescripcionProducto(context, producto, tipoPrecio[0], idempaque, currency, rate);
                    txtCatalogoProductoPrecioIVA.setText(HtmlCompat.fromHtml(c.EmpaqueHTML, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    btnCatalogoShare.setOnClickListener(funciones.btnShareProductoClick(producto, c.BotonShare));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Preselects the first package, so its listener sets the initial idempaque and price,
            // and shows the selector row.
            spinnerEmpaque.setSelection(0);
            layoutSeleccionarEmpaque.setVisibility(View.VISIBLE);
        } else {
            layoutSeleccionarEmpaque.setVisibility(View.GONE);
        }
        // CIERRA EMPAQUE

        if (empresa.getIdEmpresa() > 0 && !funciones.EsVacio(idsession))
            TecladoVirtual(producto, empresa, idalmacen, idempaque, tipoPrecio[0]);
        else
            TecladoVirtual(null, null, idalmacen, idempaque, tipoPrecio[0]);

    }

    /**
     * Computes the price texts for one product, price type and package. EmpaqueHTML holds the
     * package price, struck through when a discount applies, plus a pre-tax line. UnidadHTML holds
     * the per-unit prices, and BotonShare holds the final price. It also shows or hides the
     * discount-range label and may rewrite the package label.
     */
    DatosProductos DescripcionProducto(Context context, Productos producto, String tipoPrecio, int idempaque, String moneda, double rate) {
        Catalogo.DatosProductos c = new Catalogo.DatosProductos();
        boolean tieneTasa = funciones.getTieneTasa(moneda);

        double impuesto = producto.getImpuesto(moneda);

        // lsDT lists every discount for this product, package and price type; more than one makes
        // the range label clickable. dt is the discount that get returns for a last argument of 0.
        // Its SoloContado flag makes the multiplier 1; otherwise the multiplier is 1 −
        // Porcentaje/100.
        List<DescuentosTipos> lsDT = DescuentosTipos.getList(context, funciones, this.idproducto, idempaque, tipoPrecio);
        DescuentosTipos dt = DescuentosTipos.get(context, funciones, producto.getIdProducto(), idempaque, tipoPrecio, 0);

        double precioUnidad = 0,
                precioUnidadSinIVA = 0,
                precioSoloEmpaque = 0,
                precioEmpaque = 0;

        String nombreEmpaque;
        String detalleEmpaque = "";

        if (funciones.VentaMultiEmpaque && productoEmpaque != null) {
            nombreEmpaque = productoEmpaque.Empaque().getNombre();
        } else {
            try {
                nombreEmpaque = producto.Empaque().getNombre();
            } catch (Exception e) {
                funciones.SendMail(cuenta, e);
                Funciones.CrashlyticsLogException(e);
                nombreEmpaque = "";
            }
        }

        // For the 9999 unit choice, the price comes from getPrecioxUnidad with tax and rate, and
        // no discount is applied. precioUnidad stays 0, so UnidadHTML stays empty.
        if (idempaque == 9999) {
            precioEmpaque = (producto.getPrecioxUnidad(tipoPrecio).getPrecio() * ((impuesto / 100) + 1)) * rate;
            precioSoloEmpaque = producto.getPrecioxUnidad(tipoPrecio).getPrecio() * rate;
            nombreEmpaque = getString(R.string.UNIDAD);
        } else if (funciones.VentaMultiEmpaque && productoEmpaque != null) {
            // With multi-package, prices come from productoEmpaque. For example, a package price
            // of 50, unit price of 5, tax 16, rate 1 and a 10% discount give a package price of 58
            // and a unit price of 5 × 1.16 × 0.9 = 5.22.
            precioEmpaque = (productoEmpaque.getPrecio(tipoPrecio) * ((impuesto / 100) + 1)) * rate;
            precioUnidadSinIVA = productoEmpaque.getPrecioUnidad(tipoPrecio) * rate * (dt.SoloContado ? 1 : (1 - (dt.Porcentaje / 100)));
            precioUnidad = (productoEmpaque.getPrecioUnidad(tipoPrecio) * ((impuesto / 100) + 1)) * rate  * (dt.SoloContado ? 1 : (1 - (dt.Porcentaje / 100)));
            precioSoloEmpaque = productoEmpaque.getPrecio(tipoPrecio) * rate;
            nombreEmpaque = productoEmpaque.Empaque().getNombre();
            detalleEmpaque += getString(R.string.PrecioUnidad) + ": " + (funciones.EsMultiple ? moneda : funciones.Moneda()) + " " + funciones.FormatNumber(precioUnidad) + (impuesto > 0 ? " <small>(" + getString(R.string.ImpuestoIncluido) + ")</small>" : (tieneTasa ? " <small>(" + context.getString(R.string.Exento) + ")</small>" : ""));

            // In this mode the package label is rewritten here as "name de detail", or "Empaque:
            // name", or hidden when both are empty.
            if (!funciones.EsVacio(productoEmpaque.getDetalle())) {
                String textoEmpaque = nombreEmpaque + " " + getString(R.string.de) + " " + productoEmpaque.getDetalle();
                txtCatalogoProductoEmpaque.setText(textoEmpaque);
            } else if (!funciones.EsVacio(nombreEmpaque)) {
                String textoEmpaque = getString(R.string.Empaque) + ": " + nombreEmpaque;
                txtCatalogoProductoEmpaque.setText(textoEmpaque);
            } else
                txtCatalogoProductoEmpaque.setVisibility(View.GONE);
        } else {
            try {
                // Single package: with price 100, tax 16, rate 1, 12 units and 10% off,
                // precioEmpaque is 116, precioUnidad is 116 / 12 × 0.9 = 8.70, and
                // precioUnidadSinIVA is 100 / 12 × 0.9 = 7.50. On an exception the prices stay 0.
                precioEmpaque = (producto.getPrecio(tipoPrecio) * ((impuesto / 100) + 1)) * rate;
                precioSoloEmpaque = producto.getPrecio(tipoPrecio) * rate;
                precioUnidad = (precioEmpaque / producto.getUnidades() * (dt.SoloContado ? 1 : (1 - (dt.Porcentaje / 100))));
                precioUnidadSinIVA = (precioSoloEmpaque / producto.getUnidades() * (dt.SoloContado ? 1 : (1 - (dt.Porcentaje / 100))));
                detalleEmpaque += getString(R.string.PrecioUnidad) + ": " + (funciones.EsMultiple ? moneda : funciones.Moneda()) + " " + funciones.FormatNumber(precioUnidad) + (impuesto > 0 ? " <small>(" + getString(R.string.ImpuestoIncluido) + ")</small>" : (tieneTasa ? " <small>(" + context.getString(R.string.Exento) + ")</small>" : ""));
            } catch (Exception e) {
                funciones.SendMail(cuenta, e);
                Funciones.CrashlyticsLogException(e);
            }
        }

        // The pre-tax unit price line is added only for taxed products that hold units.
        if (impuesto > 0 && producto.getUnidades() > 0)
            detalleEmpaque += "<br/>" + getString(R.string.PrecioUnidadSinIVA) + ": " + (funciones.EsMultiple ? moneda : funciones.Moneda()) + " " + funciones.FormatNumber(precioUnidadSinIVA);

        // The discount is applied to both package prices. Continuing the example, 116 × 0.9 =
        // 104.40 final and 100 × 0.9 = 90 pre-tax. For cash-only discounts the multiplier is 1, so
        // both stay unchanged.
        double precioFinal = precioEmpaque * (dt.SoloContado ? 1 : (1 - (dt.Porcentaje / 100)));
        precioSoloEmpaque = precioSoloEmpaque * (dt.SoloContado ? 1 : (1 - (dt.Porcentaje / 100)));

        String texto = getString(R.string.PrecioEmpaque).replace("{Empaque}", nombreEmpaque) + ": <big><b>" + (funciones.EsMultiple ? moneda : funciones.Moneda()) + " " + funciones.FormatNumber(precioEmpaque) + "</b></big>" + (impuesto > 0 ? " <small>(" + getString(R.string.ImpuestoIncluido) + ")</small>" : (tieneTasa ? " <small>(" + context.getString(R.string.Exento) + ")</small>" : ""));

        // Several discount tiers make the label visible. Tapping it opens AlertRangoPrecio for the
        // current warehouse, package and price type.
        if (lsDT.size() > 1) {
            txtCatalogoProductoDescuentoPorUnidad.setVisibility(View.VISIBLE);
            txtCatalogoProductoDescuentoPorUnidad.setOnClickListener(v -> {
                try {
                    funciones.AlertRangoPrecio(empresa, producto, moneda, producto.getImpuesto(moneda), rate, idalmacen, idempaque, tipoPrecio);
                } catch (Exception e) {
                    funciones.SendMail(cuenta, e);
                    Funciones.CrashlyticsLogException(e);
                }
            });
        } else
            txtCatalogoProductoDescuentoPorUnidad.setVisibility(View.GONE);

        // A general discount shows the original price struck through and small, then the
        // discounted price with the DescuentoAplicado note. A cash-only discount shows the
        // undiscounted price with the DescuentoAplicadoSoloContado note.
        if (dt.Porcentaje > 0 && !dt.SoloContado) {
            texto = getString(R.string.PrecioEmpaque).replace("{Empaque}", nombreEmpaque) + ": <strike><small>" + (funciones.EsMultiple ? moneda : funciones.Moneda()) + " " + funciones.FormatNumber(precioEmpaque) + " " + (impuesto > 0 ? "(" + getString(R.string.ImpuestoIncluido) + ")" : (tieneTasa ? "(" + context.getString(R.string.Exento) + ")" : "")) + "</small></strike><br/><big><b>" + (funciones.EsMultiple ? moneda : funciones.Moneda()) + " " + funciones.FormatNumber(precioFinal) + "</b></big> <small><font color=\"#FF8C00\">" + getString(R.string.DescuentoAplicado).replace("{descuento}", funciones.FormatNumber(dt.Porcentaje)) + "</font></small>" + ((impuesto > 0 ? " <small>(" + getString(R.string.ImpuestoIncluido) + ")</small>" : (tieneTasa ? " <small>(" + context.getString(R.string.Exento) + ")</small>" : "")));
        }
        else
            if (dt.Porcentaje > 0)
                texto = getString(R.string.PrecioEmpaque).replace("{Empaque}", nombreEmpaque) + ": <big><b>" + (funciones.EsMultiple ? moneda : funciones.Moneda()) + " " + funciones.FormatNumber(precioFinal) + "</b></big> <small><font color=\"#FF8C00\">" + getString(R.string.DescuentoAplicadoSoloContado).replace("{descuento}", funciones.FormatNumber(dt.Porcentaje)) + "</font></small>" + ((impuesto > 0 ? " <small>(" + getString(R.string.ImpuestoIncluido) + ")</small>" : (tieneTasa ? " <small>(" + context.getString(R.string.Exento) + ")</small>" : "")));

        // Taxed products get a second line with the discounted pre-tax package price, for example
        // 90 in the worked case.
        c.EmpaqueHTML = (impuesto > 0 ?  texto + "<br/>" + getString(R.string.PrecioSinIva) + ": " + (funciones.EsMultiple ? moneda : funciones.Moneda()) + " " + funciones.FormatNumber(precioSoloEmpaque) : texto);
        if (precioUnidad > 0)
            c.UnidadHTML = detalleEmpaque;
        // The share text is the final price with the currency and, when it applies, the
        // tax-included or exempt note.
        c.BotonShare = (funciones.EsMultiple ? moneda : funciones.Moneda()) + " " + funciones.FormatNumber(precioFinal) + (impuesto > 0 ? " (" + getString(R.string.ImpuestoIncluido) + ")" : (tieneTasa ? " (" + context.getString(R.string.Exento) + ")" : ""));

        return c;
    }

    /**
     * Shows the client name and the session cart total. A tap on the bar, the name or the total
     * opens PedidoActual with the order state and finishes this screen. It is rerun after every
     * add or remove so the total stays current.
     */
    void DatosPedido(Context context, Empresas e) {
        layoutCatalogoDatosPedido.setVisibility(View.VISIBLE);

        View.OnClickListener l = v -> {
            Intent i = new Intent(context, PedidoActual.class);
            Bundle b = new Bundle();
            b.putString("idsession", idsession);
            b.putLong("idempresa", idempresa);
            b.putBoolean("tomarpedido", tomarpedido);
            b.putString("observaciones", observaciones);
            b.putLong("idempresasucursal", idempresasucursal);
            b.putDouble("rate", rate);
            b.putString("currency", currency);

            i.putExtras(b);
            startActivity(i);
            finish();
        };

        // The total is read fresh from the database for the session each time, so it reflects
        // lines added or deleted just before.
        double totalCesta = new BaseDatos(context, funciones, cuenta).getTotalCesta(idsession);

        layoutCatalogoDatosPedido.setClickable(true);
        layoutCatalogoDatosPedido.setOnClickListener(l);
        txtCatalogoDatosCliente.setText(e.getNombre());
        txtCatalogoDatosCliente.setOnClickListener(l);

        txtCatalogoTotalPedido.setText(HtmlCompat.fromHtml("<b> " + (funciones.EsMultiple ? currency : funciones.Moneda()) + " " + funciones.FormatNumber(totalCesta) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        txtCatalogoTotalPedido.setClickable(true);
        txtCatalogoTotalPedido.setOnClickListener(l);
    }

    // teclado virtual
    void TecladoVirtual(Productos p, Empresas emp, int almacen, int empaque, String tipoprecio) {
        // The keypad is hidden unless there is a product, a client company with id > 0 and a
        // session. MostrarProducto passes null when there is no order, which routes here.
        if (p == null || emp == null || (!(emp.getIdEmpresa() > 0) || funciones.EsVacio(idsession))) {
            this.gridlayoutNumPad.setVisibility(View.GONE);
        } else {
            // The last cart line for this product, warehouse and package decides whether Quitar is
            // offered. Its id goes into the button's tag under the R.string.Producto key for
            // ClickQuitarProducto.
            long idcesta = cesta.getLastIdCesta(this.idsession, this.idproducto, almacen, empaque);

            if (idcesta > 0) {
                btnCatalogoProductoQuitar.setTag(R.string.Producto, idcesta);
                btnCatalogoProductoQuitar.setVisibility(View.VISIBLE);
                btnCatalogoProductoQuitar.setOnClickListener(ClickQuitarProducto(btnCatalogoProductoQuitar, tipoprecio));
            } else {
                btnCatalogoProductoQuitar.setVisibility(View.GONE);
            }

            double stock = p.getStock(almacen, empaque);

            // With out-of-stock requests enabled and no stock, the notify checkbox reflects any
            // stored request. Checking it opens AlertViewProducto with the checkbox, and
            // unchecking it deletes the request.
            if (funciones.SolicitarAgotados && stock <= 0) {
                chkCatalogoProductoAvisarDisponibilidad.setVisibility(View.VISIBLE);
                ProductosAgotadosSolicitados pas = new ProductosAgotadosSolicitados(context, funciones, cuenta);
                pas.getDatos(p.getIdProducto(), this.idsession, almacen, empaque);
                chkCatalogoProductoAvisarDisponibilidad.setChecked(pas.IdProducto > 0);

                chkCatalogoProductoAvisarDisponibilidad.setOnClickListener(v -> {
                    if (chkCatalogoProductoAvisarDisponibilidad.isChecked()) {
                        funciones.AlertViewProducto((Activity) context, idsession, emp, p, this.cesta, false, null, this.viewflipperCatalogo, null, -1, chkCatalogoProductoAvisarDisponibilidad, this.observaciones, currency, rate, almacen, empaque, idempresasucursal, "");
                    } else {
                        ProductosAgotadosSolicitados productosAgotados = new ProductosAgotadosSolicitados(context, funciones, cuenta);
                        productosAgotados.Delete(p.getIdProducto(), this.idsession, almacen, empaque);
                    }
                });
            } else {
                chkCatalogoProductoAvisarDisponibilidad.setVisibility(View.GONE);
            }

            // With no stock, the Agotado label replaces the keypad. Otherwise every key is
            // rebound; setOnClickListener replaces earlier handlers, so repeated calls do not
            // stack them.
            if (stock <= 0) {
                this.txtCatalogoProductoAgotado.setVisibility(View.VISIBLE);
                this.gridlayoutNumPad.setVisibility(View.GONE);
            } else {
                this.txtCatalogoProductoAgotado.setVisibility(View.GONE);
                this.gridlayoutNumPad.setVisibility(View.VISIBLE);

                boton(R.id.btnTeclado1, txtCatalogoCantidad, "1", false);
                boton(R.id.btnTeclado2, txtCatalogoCantidad, "2", false);
                boton(R.id.btnTeclado3, txtCatalogoCantidad, "3", false);
                boton(R.id.btnTeclado4, txtCatalogoCantidad, "4", false);
                boton(R.id.btnTeclado5, txtCatalogoCantidad, "5", false);
                boton(R.id.btnTeclado6, txtCatalogoCantidad, "6", false);
                boton(R.id.btnTeclado7, txtCatalogoCantidad, "7", false);
                boton(R.id.btnTeclado8, txtCatalogoCantidad, "8", false);
                boton(R.id.btnTeclado9, txtCatalogoCantidad, "9", false);
                boton(R.id.btnTeclado0, txtCatalogoCantidad, "0", false);
                ImageView btnPunto = findViewById(R.id.btnPunto);

                // The quantity is reset to the minimum sale quantity each time the keypad is
                // rebuilt.
                String cantidad = funciones.FormatNumber(p.getCantidad(), p.getPermitirfraccion(empaque));
                txtCatalogoCantidad.setText(cantidad);

                // The decimal key exists only when the current package allows fractional
                // quantities.
                if (p.getPermitirfraccion(empaque)) {
                    btnPunto.setVisibility(View.VISIBLE);
                    boton(R.id.btnPunto, txtCatalogoCantidad, ".", false);
                } else
                    btnPunto.setVisibility(View.GONE);

                // The delete key clears the quantity field entirely rather than removing one
                // digit.
                boton(R.id.btnCatalogoCantidadBorrar, this.txtCatalogoCantidad, "0", true);

                // Without a client, adding sends the user to Clientes to start an order. Otherwise
                // the typed quantity goes through the checks below before anything is added to the
                // cart.
                btnCatalogoProductoAgregar.setOnClickListener(v -> {
                    change = false;

                    if (emp.getIdEmpresa() == 0) {
                        Intent i = new Intent(context, Clientes.class);
                        Bundle b = new Bundle();
                        b.putString("idsession", funciones.getIdSession());
                        b.putBoolean("acciontomarpedido", true);
                        i.putExtras(b);
                        startActivity(i);
                        finish();
                    } else {
                        try {
                            double inv = p.getStock(almacen, empaque);
                            double precio;
                            // The price comes from the selected package in multi-package mode,
                            // otherwise from the product, for the active price list.
                            if (funciones.VentaMultiEmpaque) {
                                precio = productoEmpaque.getPrecio(tipoprecio);
                            } else {
                                precio = p.getPrecio(tipoprecio);
                            }

                            // Text that is not a decimal number counts as 0, which later falls to
                            // the ErrorCantidadProductosComprar branch.
                            double lCantidad = funciones.EsNumeroDecimal(txtCatalogoCantidad.getText().toString()) ? funciones.FixDouble(txtCatalogoCantidad.getText().toString()) : 0;
                            // The checks run in this order, and the first match wins. A quantity
                            // above 9999999 comes first. Next come insufficient stock, the
                            // product-per-order limit (0 switches the limit off), fractions for
                            // the unit choice, a quantity below the minimum and a price of 0 or
                            // less. After these the quantity is added.
                            if (lCantidad > 9999999) {
                                funciones.AlertDialog(R.string.ErrorCantidadMaxima);
                            } else if (funciones.CalcularInventario && inv < lCantidad) {
                                // Reuses the maximum-quantity message with its "9999999" replaced
                                // by the available stock, and puts that stock in the quantity
                                // field.
                                funciones.AlertDialog(getString(R.string.ErrorCantidadMaxima).replace("9999999", String.valueOf(inv)));
                                txtCatalogoCantidad.setText(String.valueOf(inv));
                            } else if (BaseDatos.getNumeroProductos(this.context, funciones, cuenta, this.idsession) >= funciones.MaximoProductosxPedido && funciones.MaximoProductosxPedido > 0) {
                                funciones.AlertDialog(context.getString(R.string.NumeroMaximoProductoPedidosAlcanzado));
                            } else if (lCantidad != (long) lCantidad && empaque == 9999) {
                                // Units cannot be fractional. For example, 2.5 with the 9999 unit
                                // choice fails because 2.5 differs from 2.
                                funciones.AlertDialog(context.getString(R.string.CaracterUnidadDecimalNoValido));
                            } else if (lCantidad > 0 && lCantidad < p.getCantidad()) {
                                // With a minimum of 6 and a typed 4, the error shows 6 and the
                                // field is reset to 6.
                                funciones.AlertDialog(getString(R.string.ErrorCantidadMinimaCompra).replace("{cantidad}", funciones.FormatNumber(p.getCantidad(), p.getPermitirfraccion(empaque))));
                                txtCatalogoCantidad.setText(funciones.FormatNumber(p.getCantidad(), p.getPermitirfraccion(empaque)));
                            } else if (precio <= 0) {
                                funciones.AlertDialog(R.string.ErrorPrecioProductoCero);
                            } else if (lCantidad > 0 && lCantidad >= p.getCantidad() && precio > 0) {
                                // Adding needs positive stock only when inventory is tracked.
                                if (inv > 0 || !funciones.CalcularInventario) {
                                    if (funciones.VentaxUnidad && p.getUnidades() > 1 && empaque == 9999) {
                                        // A unit quantity is split into whole packages plus loose
                                        // units. For example, 30 units with 12 per package gives
                                        // floor(2.5) = 2 package lines and 30 % 12 = 6 unit lines.
                                        // Each part is added and deducted from stock under its own
                                        // package id.
                                        int cantidadUnidad = (int) Math.floor(lCantidad / p.getUnidades());
                                        double cantidadRestante = lCantidad % p.getUnidades();

                                        if (cantidadUnidad > 0)
                                            cesta.Add(idsession, emp, cuenta.getIdCuenta(), p, cantidadUnidad, currency, rate, almacen, p.getIdEmpaque(), tipoprecio);
                                        if (cantidadRestante > 0)
                                            cesta.Add(idsession, emp, cuenta.getIdCuenta(), p, cantidadRestante, currency, rate, almacen, empaque, tipoprecio);
                                        if (funciones.CalcularInventario) {
                                            if (cantidadUnidad > 0 && p.getStock(almacen, p.getIdEmpaque()) > 0)
                                                p.UpdateStock(cantidadUnidad * -1, almacen, p.getIdEmpaque());
                                            if (cantidadRestante > 0)
                                                p.UpdateStock(cantidadRestante * -1, almacen, empaque);
                                        }
                                    } else {
                                        // All other cases add the whole quantity under the current
                                        // package and, with inventory tracking, deduct it from
                                        // stock.
                                        cesta.Add(idsession, emp, cuenta.getIdCuenta(), p, lCantidad, currency, rate, almacen, empaque, tipoprecio);
                                        if (funciones.CalcularInventario)
                                            p.UpdateStock(lCantidad * -1, almacen, empaque);
                                    }

                                    // After deducting, the stock label is refreshed. If stock
                                    // reaches 0, TecladoVirtual runs again to switch to the
                                    // out-of-stock controls.
                                    if (funciones.CalcularInventario) {
                                        double stockDisponible = p.getStock(almacen, empaque);
                                        String Stock = getString(R.string.FormularioProductoStockActual) + ": " + (stockDisponible > 0 ? funciones.FormatNumber(stockDisponible, p.getPermitirfraccion(empaque)) : context.getString(R.string.Agotado));
                                        txtCatalogoProductoStock.setText(Stock);
                                        txtCatalogoProductoStock.setVisibility(View.VISIBLE);

                                        if (stockDisponible <= 0)
                                            TecladoVirtual(p, emp, almacen, empaque, tipoprecio);

                                    } else {
                                        txtCatalogoProductoStock.setVisibility(View.GONE);
                                    }

                                    // Volume discounts are re-applied to the whole session cart
                                    // after each add, because the new line can change which tiers
                                    // apply.
                                    DescuentosVolumen.Aplicar(context, funciones, idsession, false);
                                    long idproducto = cesta.getIdCesta();

                                    // The new cart line id goes into Quitar's tag. The button is
                                    // only shown and wired once the basket animation has run.
                                    btnCatalogoProductoQuitar.setTag(R.string.Producto, idproducto);
                                    viewflipperCatalogo.startAnimation(Animaciones.AddToBasket(-outMetrics.heightPixels));
                                    viewflipperCatalogo.postOnAnimation(() -> {
                                        btnCatalogoProductoQuitar.setVisibility(View.VISIBLE);
                                        btnCatalogoProductoQuitar.setOnClickListener(ClickQuitarProducto(btnCatalogoProductoQuitar, tipoprecio));
                                    });

                                } else {
                                    funciones.AlertDialog(getString(R.string.ErrorFormularioProductoStock));
                                }
                            } else {
                                funciones.AlertDialog(getString(R.string.ErrorCantidadProductosComprar));
                                txtCatalogoCantidad.setText(String.valueOf(p.getCantidad()));
                            }
                        } catch (NumberFormatException ex) {
                            // Number parsing failures are shown to the user with their own
                            // message.
                            Funciones.CrashlyticsLogException(ex);
                            funciones.AlertDialog(ex.getMessage());
                        } catch (Exception e) {
                            Funciones.CrashlyticsLogException(e);
                            if (e.getMessage() != null) {
                                // A message containing "límite de crédito" opens a three-choice
                                // dialog. The first choice converts the cart to cash payment, the
                                // second opens the client's profile form and finishes this screen,
                                // and the third converts the cart to credit.
                                if (e.getMessage().toLowerCase(Locale.ROOT).contains("límite de crédito")) {
                                    funciones.AlertDialogGo(getString(R.string.LimiteCredito), e.getMessage(), R.string.Contado, R.string.PagarFacturas, R.string.ReducirCantidad, (dialogInterface, i) -> {
                                        this.cesta.Convertir(this.idsession, TipoPago.Contado, tipoprecio);
                                        dialogInterface.cancel();
                                        dialogInterface.dismiss();
                                    }, (dialog, i) -> {
                                        Intent ic = new Intent(this.context, ClientesPerfil.class);
                                        Bundle bc = new Bundle();
                                        bc.putString("idsession", funciones.getIdSession());
                                        bc.putLong("idempresa", emp.getIdEmpresa());
                                        bc.putBoolean("showformulariocliente", true);
                                        bc.putBoolean("tomarpedido", false);
                                        ic.putExtras(bc);
                                        this.context.startActivity(ic);
                                        if (this.context instanceof Activity) {
                                            ((Activity) this.context).finish();
                                        }
                                        dialog.cancel();
                                        dialog.dismiss();
                                    }, (dialogInterface, i) -> {
                                        this.cesta.Convertir(this.idsession, TipoPago.Credito, tipoprecio);
                                        dialogInterface.cancel();
                                        dialogInterface.dismiss();
                                    });
                                } else {
                                    funciones.AlertDialog(e.getMessage());
                                }
                            } else {
                                funciones.AlertDialog(e.getMessage());
                            }
                        }
                        // After any outcome, including errors, the quantity returns to the minimum
                        // and the order summary is refreshed.
                        txtCatalogoCantidad.setText(funciones.FormatNumber(p.getCantidad(), p.getPermitirfraccion(empaque)));

                        DatosPedido(context, emp);
                    }
                });
            }
        }
    }

    /**
     * Returns a handler that asks for confirmation and then deletes the cart line whose id is in
     * the view's tag. The product's data is reloaded so stock reflects the deletion, and the order
     * total is refreshed.
     */
    private View.OnClickListener ClickQuitarProducto(ImageView view, String tipoprecio) {
        return view2 -> funciones.AlertDialogGo(getString(R.string.Quitar), getString(R.string.PreguntaEliminarProducto), R.string.Quitar, 0, R.string.Cancelar, (dialogInterface, i) -> {
            // Reads the cart line id stored under the R.string.Producto tag key by TecladoVirtual
            // or by the last add.
            long idCesta = funciones.FixLong(view.getTag(R.string.Producto).toString());
            cesta.Delete(idCesta);

            // Reloads the shown product's data so the stock read below comes from the database
            // after the delete.
            producto.getDatos(idproducto);

            viewflipperCatalogo.startAnimation(Animaciones.DeleteToBasket(-outMetrics.heightPixels));
            viewflipperCatalogo.postOnAnimation(() -> view.setVisibility(View.GONE));

            DatosPedido(context, empresa);

            // If stock is back above 0, the notify checkbox is hidden and the keypad is rebuilt.
            if (funciones.CalcularInventario) {
                double stock = producto.getStock(idalmacen, idempaque);
                String Stock = getString(R.string.FormularioProductoStockActual) + ": " + (stock > 0 ? funciones.FormatNumber(stock, producto.getPermitirfraccion(idempaque)) : context.getString(R.string.Agotado));
                txtCatalogoProductoStock.setText(Stock);

                if (stock > 0) {
                    chkCatalogoProductoAvisarDisponibilidad.setVisibility(View.GONE);
                    TecladoVirtual(producto, empresa, idalmacen, idempaque, tipoprecio);
                }
            }

            // Hides the button right away. The post-animation hide above does the same once the
            // animation runs.
            view.setVisibility(View.GONE);
        }, null, (dialogInterface, i) -> {
            dialogInterface.cancel();
            dialogInterface.dismiss();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        funciones.getCuentaSeleccionada();
    }

    /**
     * Binds one keypad key. Digits append, "." is added at most once, and the delete key clears
     * the field. With "1" preset, pressing 5 gives "5", not "15", because the first press after a
     * reset clears the field.
     */
    void boton(int id, TextView txt, String valor, boolean borrar) {
        ImageView btn = findViewById(id);
        btn.setOnClickListener(v -> {
            if (!change) {
                txt.setText(""); //DEJA VALOR EN 0 CUANDO SE LE DA CLICK POR 1ERA VEZ
                change = true;
            }
            if (!borrar) {
                // PONER PUNTO (.)
                if (txt.getText().toString().contains(".") && valor.equalsIgnoreCase(".")) {
                    // A second decimal point is ignored. For example, "12.5" stays "12.5".
                    Log.d("Teclado", "boton: El punto ya existe en la base de datos");
                } else if (valor.equalsIgnoreCase(".") && funciones.EsVacio(txt.getText().toString())) {
                    // A decimal point on an empty field becomes "0.", so the value still parses as
                    // a number.
                    txt.setText("0.");
                } else {
                    txt.setText(txt.getText().toString() + valor);
                }
            } else {
                // Clearing leaves the field empty, and the "0" hint set in onCreate shows in its
                // place.
                txt.setText("");
            }
        });
    }

    /**
     * Same behaviour as the touch listener lambda. performClick keeps click accessibility, and
     * outside info mode the event goes to the shared gesture detector.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        view.performClick();

        if (!only_show_information) {
            if (gestureDetector.onTouchEvent(motionEvent)) {
                return posicion > 0 || posicion < size - 1;
            }
        }

        return false;
    }

    /**
     * Holds the three texts DescripcionProducto returns. The fields default to "", so callers can
     * pass them straight to HtmlCompat.fromHtml even when a branch did not set them.
     */
    private static class DatosProductos {
        public String EmpaqueHTML = "";
        public String UnidadHTML = "";
        public String BotonShare = "";
    }
}
