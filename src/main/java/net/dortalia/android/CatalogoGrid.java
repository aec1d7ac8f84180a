/*
 * Shows a product catalog as a staggered grid, loading products in pages of twelve from a local
 * database on a background thread. onCreate reads the filter and order context from intent extras
 * or saved state, builds the basket and company objects, and wires header buttons that pass that
 * same context to other screens. onPostCreate sets up the stock checkbox and the sort and column
 * spinners; a stock change or a sort selection restarts loading through CargarProductos.
 * CargarProductos installs a fresh adapter, handler and scroll listener, and LoadProductos queries
 * one page and posts each product to HandlerGrid, whose closing message clears the static loading
 * flag. Menu and back-key actions copy the current context into MenuGenerico.
 */
package net.dortalia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.adapters.AdapterCatalogo;
import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Categoria;
import net.dortalia.android.funciones.Cestas;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.Productos;
import net.dortalia.android.funciones.Temporadas;
import net.dortalia.android.menus.MenuGenerico;

/**
 * The screen's state is the set of id, filter, currency and mode fields below, kept in step across
 * the intent extras, onSaveInstanceState and every Intent it starts.
 */
public class CatalogoGrid extends AppCompatActivity {
    /**
     * Rows per database query, and also the step by which PAGE_CURRENT advances, so PAGE_CURRENT
     * is a row offset: 0, 12, 24 and so on.
     */
    private static final int PAGE_SIZE = 12;
    /**
     * Static, so every instance and the static HandlerGrid see the same values. IS_LOADING is true
     * from the start of a page query until its closing message is handled, and it keeps the scroll
     * listener from starting a second query meanwhile.
     */
    private static boolean IS_LOADING, SOLO_STOCK;
    private RecyclerView recyclerView;
    private RecyclerView.OnScrollListener scrollListener;
    private ProgressBar progressBar;
    private StaggeredGridLayoutManager staggeredGridLayoutManager;
    private LinearLayout layoutEmpty;
    /**
     * tomarpedido switches the screen into order-taking mode: it changes the title, the header
     * click target and the visible menu items.
     */
    private boolean tomarpedido = false, search = false;
    private Context context;
    private Cestas cesta;
    private Cuentas cuenta;
    private Empresas empresa;
    private Funciones f;
    /**
     * Read with Bundle.getLong, so a missing extra leaves zero; idempresa above zero is what shows
     * the client header and basket total.
     */
    private long idempresa = 0L, idproducto = 0L, idempresasucursal = 0L;
    /**
     * PAGE_CURRENT is an offset, not a page number. idcategoria -1 is a separate case in onCreate
     * that builds the category from the company.
     */
    private int PAGE_CURRENT = 0, idcategoria = 0, idtemporada = 0, seleccion = 0, orderby = 0;
    /**
     * Stays 1.0 when no rate arrives, because a missing "rate" extra reads as 0.0 and onCreate
     * maps that back to 1.0.
     */
    private double rate = 1.0;
    private String idsession, observaciones = "", buscar, currency = "";
    /**
     * Replaced by the extras in onCreate; Bundle.getStringArrayList returns null for a missing
     * key, so these lists can end up null.
     */
    private ArrayList<String> idmarcas = new ArrayList<>();
    private ArrayList<String> idfabricantes = new ArrayList<>();
    private AppCompatCheckBox checkboxSoloStock;
    /**
     * The handler of the current load. CargarProductos marks the previous one inactive before
     * replacing it.
     */
    private HandlerGrid handlerGrid;
    private TextView txtCatalogoTotalPedido;
    private AppCompatSpinner spinnerColumnas, spinnerOrdenar;

    /**
     * Called from onCreate and onDestroy. Because the flags are static, a new screen would
     * otherwise inherit IS_LOADING = true from an unfinished load and never page on scroll.
     */
    private void Inicializar() {
        PAGE_CURRENT = 0;
        SOLO_STOCK = false;
        IS_LOADING = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context and f must be set first, since the redirect check below already reads f.Cuenta.
        context = this;
        f = new Funciones(context);
        f.ActionBar(R.string.Catalogo);

        // Without a valid app ID and account this screen cannot work, so it opens Main instead.
        // finish() only schedules the close, so onCreate returns right after it.
        if (App.getID() == 0 || f.Cuenta.getId() == 0) {
            startActivity(new Intent(context, Main.class));
            finish();
            // super.onCreate is still required on this early-return path, or the Activity
            // framework throws for a missing super call.
            super.onCreate(savedInstanceState);
            return;
        }

        cuenta = f.Cuenta;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.catalogogrid);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Missing keys read as 0, false or null, which the defaults further down rely on.
        Bundle mExtras = getIntent().getExtras();

        if (mExtras != null) {
            idproducto = mExtras.getLong("idproducto");
            idempresa = mExtras.getLong("idempresa");
            idmarcas = mExtras.getStringArrayList("idmarcas");
            idfabricantes = mExtras.getStringArrayList("idfabricantes");
            idsession = mExtras.getString("idsession");
            idcategoria = mExtras.getInt("idcategoria");
            idtemporada = mExtras.getInt("idtemporada");
            seleccion = mExtras.getInt("seleccion");
            tomarpedido = mExtras.getBoolean("tomarpedido");
            search = mExtras.getBoolean("search");
            observaciones = mExtras.getString("observaciones");
            idempresasucursal = mExtras.getLong("idempresasucursal");
            buscar = mExtras.getString("buscar");

            rate = mExtras.getDouble("rate");
            currency = mExtras.getString("currency");

            if (tomarpedido)
                f.ActionBar(R.string.TomarPedido);
        }

        // Read after the extras, so on recreation the saved values win; the keys match those
        // written in onSaveInstanceState.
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
            currency = savedInstanceState.getString("currency");
            rate = savedInstanceState.getDouble("rate");

            if (tomarpedido)
                f.ActionBar(R.string.TomarPedido);
        }

        // Built only after both sources are read, so the basket and company use the final
        // idsession and idempresa.
        cesta = new Cestas(context, f, cuenta, idsession);
        empresa = new Empresas(context, f, cuenta, idempresa);

        Inicializar();

        // An absent currency falls back to f.MonedaBase.
        if (f.EsVacio(currency))
            currency = f.MonedaBase;

        if (rate == 0.0)
            rate = 1.0;

        spinnerColumnas = findViewById(R.id.spinnerColumnas);
        spinnerOrdenar = findViewById(R.id.spinnerOrdenar);
        checkboxSoloStock = findViewById(R.id.checkboxSoloStock);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayout layoutPedido = findViewById(R.id.layoutCatalogoDatosPedido);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        TextView txtCatalogoDatosCliente = findViewById(R.id.txtCatalogoDatosCliente);
        txtCatalogoTotalPedido = findViewById(R.id.txtCatalogoTotalPedido);
        Button btnCategoria = findViewById(R.id.btnCatalogoCategoriaNombre);

        // With a company, the header shows its name and the basket total, and a click leaves this
        // screen for the current order or the client list.
        if (empresa.getIdEmpresa() > 0L) {
            txtCatalogoDatosCliente.setText(HtmlCompat.fromHtml("<b>" + empresa.getNombre() + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));

            // When f.EsMultiple is set, the total uses this screen's currency; otherwise it uses
            // f.Moneda(). The text is the currency, a space and f.FormatNumber of the basket
            // total.
            String moneda = f.EsMultiple ? currency : f.Moneda();
            String total = moneda + " " + f.FormatNumber(cesta.getTotal());
            txtCatalogoTotalPedido.setText(HtmlCompat.fromHtml("<b>" + total + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));

            layoutPedido.setOnClickListener(v -> {
                Intent intent;
                Bundle extras = new Bundle();

                // In order mode the current-order screen gets the full context, so it can come
                // back to the same catalog.
                if (tomarpedido) {
                    intent = new Intent(context, PedidoActual.class);

                    extras.putString("idsession", idsession);
                    extras.putLong("idempresa", idempresa);
                    extras.putStringArrayList("idmarcas", idmarcas);
                    extras.putStringArrayList("idfabricantes", idfabricantes);
                    extras.putBoolean("tomarpedido", tomarpedido);
                    extras.putString("observaciones", observaciones);
                    extras.putLong("idempresasucursal", idempresasucursal);
                    extras.putString("currency", currency);
                    extras.putDouble("rate", rate);
                } else {
                    // Outside order mode it opens the client list with the session from f and
                    // acciontomarpedido set, rather than this screen's idsession.
                    intent = new Intent(context, Clientes.class);

                    extras.putString("idsession", f.getIdSession());
                    extras.putBoolean("acciontomarpedido", true);
                }

                intent.putExtras(extras);
                startActivity(intent);
                finish();
            });

            layoutPedido.setVisibility(View.VISIBLE);
        } else {
            txtCatalogoDatosCliente.setText(HtmlCompat.fromHtml("<b>" + context.getString(R.string.Catalogo) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));

            txtCatalogoTotalPedido.setVisibility(View.GONE);

            layoutPedido.setVisibility(View.GONE);
        }

        // The header button label is picked by priority: a positive idcategoria, then a positive
        // idtemporada, then idcategoria -1; otherwise the button is hidden. Each shown case opens
        // Categorias with the same context extras and finishes this screen.
        if (idcategoria > 0) {
            Categoria categoria = new Categoria(context, f, cuenta, idcategoria, idmarcas, idfabricantes);

            btnCategoria.setVisibility(View.VISIBLE);
            btnCategoria.setText(categoria.getNombre());
            btnCategoria.setOnClickListener(v -> {
                Intent intent = new Intent(context, Categorias.class);

                Bundle extras = new Bundle();
                extras.putLong("idempresa", idempresa);
                extras.putStringArrayList("idmarcas", idmarcas);
                extras.putStringArrayList("idfabricantes", idfabricantes);
                extras.putString("idsession", idsession);
                extras.putBoolean("tomarpedido", tomarpedido);
                extras.putString("currency", currency);
                extras.putDouble("rate", rate);
                extras.putString("observaciones", observaciones);
                extras.putInt("seleccion", seleccion);

                intent.putExtras(extras);
                startActivity(intent);
                finish();
            });
        } else if (idtemporada > 0) {
            // Same target and extras as the category branch; only the label source differs.
            Temporadas temporadas = new Temporadas(context, f, cuenta, idtemporada, idmarcas, idfabricantes);

            btnCategoria.setVisibility(View.VISIBLE);
            btnCategoria.setText(temporadas.getNombre());
            btnCategoria.setOnClickListener(v -> {
                Intent intent = new Intent(context, Categorias.class);

                Bundle extras = new Bundle();
                extras.putLong("idempresa", idempresa);
                extras.putStringArrayList("idmarcas", idmarcas);
                extras.putStringArrayList("idfabricantes", idfabricantes);
                extras.putString("idsession", idsession);
                extras.putBoolean("tomarpedido", tomarpedido);
                extras.putInt("seleccion", seleccion);
                extras.putString("currency", currency);
                extras.putString("observaciones", observaciones);
                extras.putDouble("rate", rate);

                intent.putExtras(extras);
                startActivity(intent);
                finish();
            });
        } else if (idcategoria == -1) {
            // For -1 the Categoria is built from the company object instead of an id.
            Categoria categoria = new Categoria(context, f, cuenta, empresa);

            btnCategoria.setVisibility(View.VISIBLE);
            btnCategoria.setText(categoria.getNombre());
            btnCategoria.setOnClickListener(v -> {
                Intent intent = new Intent(context, Categorias.class);

                Bundle extras = new Bundle();
                extras.putLong("idempresa", idempresa);
                extras.putStringArrayList("idmarcas", idmarcas);
                extras.putStringArrayList("idfabricantes", idfabricantes);
                extras.putString("idsession", idsession);
                extras.putBoolean("tomarpedido", tomarpedido);
                extras.putString("currency", currency);
                extras.putDouble("rate", rate);
                extras.putString("observaciones", observaciones);
                extras.putInt("seleccion", seleccion);

                intent.putExtras(extras);
                startActivity(intent);
                finish();
            });
        } else {
            btnCategoria.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Resets the static flags so a load still running when the screen closes cannot leave
        // IS_LOADING set for the next instance.
        Inicializar();

        // The shared dialog is cancelled, dismissed and dropped so it is not left attached to the
        // destroyed window.
        if (f != null && f.dialog != null) {
            f.dialog.cancel();
            f.dialog.dismiss();
            f.dialog = null;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Counted once with the stock filter off. The order spinner always passes this count, and
        // it only decides between the grid and the empty layout.
        int totalProductos = new BaseDatos(context, f, cuenta).getTotalProducto(idcategoria, idtemporada, idempresa, idmarcas, idfabricantes, false);

        // Up to 25 off-screen item views are kept, so scrolling back does not rebind them.
        recyclerView.setItemViewCacheSize(25);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The stock checkbox appears only when f.DescargarAgotados is set; otherwise SOLO_STOCK
        // keeps the false set by Inicializar.
        if (f.DescargarAgotados) {
            checkboxSoloStock.setVisibility(View.VISIBLE);
            SOLO_STOCK = checkboxSoloStock.isChecked();
            checkboxSoloStock.setOnClickListener(v -> {
                // A filter change restarts from offset 0 and recounts with the filter, so an empty
                // filtered result shows the empty layout.
                PAGE_CURRENT = 0;

                SOLO_STOCK = checkboxSoloStock.isChecked();

                CargarProductos(new BaseDatos(context, f, cuenta).getTotalProducto(idcategoria, idtemporada, idempresa, idmarcas, idfabricantes, SOLO_STOCK), spinnerOrdenar.getSelectedItemPosition(), SOLO_STOCK);

                // The stored setting is the column spinner position, so the count adds one: stored
                // "2" gives three columns. Reassigning the field matters because the scroll
                // listener reads staggeredGridLayoutManager each time it runs.
                staggeredGridLayoutManager = new StaggeredGridLayoutManager(f.FixInt(Configuracion.get(context, Config.catalogo_recyclerview_columnas)) + 1, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(staggeredGridLayoutManager);
            });
        } else {
            checkboxSoloStock.setVisibility(View.GONE);
        }

        ArrayAdapter<CharSequence> adapterOrdenar = ArrayAdapter.createFromResource(context, R.array.ordenar_productos, R.layout.simple_spinner_item_right);
        adapterOrdenar.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinnerOrdenar.setAdapter(adapterOrdenar);
        spinnerOrdenar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                PAGE_CURRENT = 0;
                // Position 0 is mapped to 1 and other positions are kept, so positions 0 and 1
                // both sort by 1 and position 3 sorts by 3. The value is stored so the next visit
                // reuses it.
                orderby = position == 0 ? 1 : position;

                Configuracion.set(context, Config.catalogo_orderby, String.valueOf(orderby));

                // No other code in onPostCreate calls CargarProductos, so this selection callback
                // is what performs the first load.
                CargarProductos(totalProductos, orderby, SOLO_STOCK);

                staggeredGridLayoutManager = new StaggeredGridLayoutManager(f.FixInt(Configuracion.get(context, Config.catalogo_recyclerview_columnas)) + 1, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(staggeredGridLayoutManager);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Defaults to 1 unless a stored order exists; the spinner is then set to that index, e.g.
        // stored "3" selects index 3.
        orderby = 1;

        if (!f.EsVacio(Configuracion.get(context, Config.catalogo_orderby)))
            orderby = f.FixInt(Configuracion.get(context, Config.catalogo_orderby));

        spinnerOrdenar.setSelection(orderby);

        ArrayAdapter<CharSequence> adapterColumnas = ArrayAdapter.createFromResource(context, R.array.columnas_cuadriculas, R.layout.simple_spinner_item_right);
        adapterColumnas.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinnerColumnas.setAdapter(adapterColumnas);
        spinnerColumnas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Stores the position, not the column count; the grid always uses position + 1
                // columns.
                Configuracion.set(context, Config.catalogo_recyclerview_columnas, String.valueOf(position));

                staggeredGridLayoutManager = new StaggeredGridLayoutManager(position + 1, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(staggeredGridLayoutManager);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The default position is the resource column count minus one; a stored setting replaces
        // it, and contador becomes that position plus one.
        int contador = context.getResources().getInteger(R.integer.recyclerViewGridCatalogo);
        int posicionseleccion = contador - 1;

        if (!f.EsVacio(Configuracion.get(context, Config.catalogo_recyclerview_columnas))) {
            posicionseleccion = f.FixInt(Configuracion.get(context, Config.catalogo_recyclerview_columnas));
            contador = posicionseleccion + 1;
        }

        // With four spinner entries, stored "3" gives contador 4 and is kept, while stored "4"
        // gives contador 5, which is more than 4, so it falls back to the resource default.
        if (contador > adapterColumnas.getCount())
            posicionseleccion = context.getResources().getInteger(R.integer.recyclerViewGridCatalogo) - 1;

        spinnerColumnas.setSelection(posicionseleccion);
    }

    @Override
    protected void onResume() {
        super.onResume();

        f.getCuentaSeleccionada();
    }

    void CargarProductos(int totalProductos, int orderby, boolean soloStock) {
        // Each call builds a new, empty adapter, so reloads never mix rows from an earlier order
        // or filter.
        AdapterCatalogo adapterCatalogo = new AdapterCatalogo(this, f, cuenta, idcategoria, idtemporada, idempresasucursal, idsession, observaciones, currency, rate, empresa, cesta, txtCatalogoTotalPedido, soloStock);

        adapterCatalogo.clear();
        recyclerView.setAdapter(adapterCatalogo);

        // The old handler may still get messages from a query that is running; marking it inactive
        // makes it drop them, including its closing message, so they cannot change the new load.
        if (handlerGrid != null)
            handlerGrid.activo = false;

        // Created here on the UI thread, since only the spinner and checkbox listeners call this
        // method, so its messages are handled on the UI thread where views may be touched.
        handlerGrid = new HandlerGrid(adapterCatalogo, progressBar);

        if (totalProductos > 0) {
            layoutEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            // Removing the previous listener keeps only one pager attached to the grid.
            if (scrollListener != null)
                recyclerView.removeOnScrollListener(scrollListener);

            // Loads the next page once the last item of a column becomes visible
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Each column reports its own last visible position. A load starts when any of
                    // them is the final item, e.g. with 12 items in two columns, [10, 11] matches
                    // 11 == 12 - 1, so the offset moves to 12.
                    if (!IS_LOADING) {
                        int totalItemCount = staggeredGridLayoutManager.getItemCount();

                        int[] lastVisiblePositions = staggeredGridLayoutManager.findLastVisibleItemPositions(null);

                        for (int lastVisibleItemPosition : lastVisiblePositions) {
                            // Checked again inside the loop because LoadProductos sets IS_LOADING
                            // at once, so a single scroll event starts at most one load.
                            if (!IS_LOADING) {
                                if (totalItemCount > 0 && lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == totalItemCount - 1) {
                                    PAGE_CURRENT = PAGE_CURRENT + PAGE_SIZE;

                                    LoadProductos(orderby, PAGE_CURRENT, soloStock);
                                }
                            }
                        }
                    }
                }
            };
            recyclerView.addOnScrollListener(scrollListener);

            // Loads the first page at the offset, which every caller has just reset to 0.
            LoadProductos(orderby, PAGE_CURRENT, soloStock);
        } else {
            // Hidden here because no query will run to hide it.
            progressBar.setVisibility(ProgressBar.INVISIBLE);
            layoutEmpty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void LoadProductos(int orderby, int page, boolean soloStock) {
        // The flag and progress bar are set on the UI thread before the thread starts, so scroll
        // events during the query see the load as running.
        IS_LOADING = true;

        progressBar.setVisibility(ProgressBar.VISIBLE);

        // Captured once, so this query posts to the handler current when it started; if
        // CargarProductos replaces the field, the query's messages reach the now-inactive handler
        // and are dropped.
        final HandlerGrid handler = handlerGrid;

        // The database query runs off the UI thread. Results go back through handler, one
        // message per product, in order, followed by a closing message.
        new Thread(() -> {
            // Gives this worker thread its own Looper, which is quit once all messages are sent.
            Looper.prepare();

            BaseDatos baseDatos = new BaseDatos(context, f, cuenta);

            // page is the row offset and PAGE_SIZE the row count, so offset 24 asks for rows 24
            // through 35.
            List<Productos> productos = baseDatos.getProductos(idcategoria, idtemporada, idempresa, orderby, page, PAGE_SIZE, soloStock, idmarcas, idfabricantes);

            for (Productos producto : productos) {
                Message m = handler.obtainMessage();
                m.obj = producto;

                handler.sendMessage(m);
            }

            // Sent after every product message; a Handler delivers messages from one thread in
            // order, so the grid holds the whole page before the flag clears.
            Message m = handler.obtainMessage();
            Bundle b = new Bundle();
            // tiene records whether the page had any product; an empty page still ends the load.
            b.putBoolean("tiene", productos.size() > 0);
            b.putBoolean("fin", true);
            m.setData(b);

            handler.sendMessage(m);

            Looper looper = Looper.myLooper();

            if (looper != null) {
                looper.quit();
            }
        }).start();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putLong("idproducto", idproducto);
        savedInstanceState.putLong("idempresa", idempresa);
        savedInstanceState.putStringArrayList("idmarcas", idmarcas);
        savedInstanceState.putStringArrayList("idfabricantes", idfabricantes);
        savedInstanceState.putString("idsession", idsession);
        savedInstanceState.putInt("idcategoria", idcategoria);
        savedInstanceState.putInt("idtemporada", idtemporada);
        savedInstanceState.putInt("seleccion", seleccion);
        savedInstanceState.putBoolean("tomarpedido", tomarpedido);
        savedInstanceState.putString("observaciones", observaciones);
        savedInstanceState.putLong("idempresasucursal", idempresasucursal);
        savedInstanceState.putBoolean("search", search);
        savedInstanceState.putString("buscar", buscar);
        savedInstanceState.putString("currency", currency);
        savedInstanceState.putDouble("rate", rate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.menucategorias, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In order mode the menu shows the current-order item and hides the order-taking, orders
        // and clients items. The PDF download item follows f.DescargarCatalaogoPDF in both modes.
        menu.findItem(R.id.menugrid).setIcon(f.Tema.IconRow);

        if (tomarpedido) {
            menu.findItem(R.id.menupedidoactual).setVisible(true);
            menu.findItem(R.id.menutomarpedido).setVisible(false);
            menu.findItem(R.id.menupedidos).setVisible(false);
            menu.findItem(R.id.menuclientes).setVisible(false);
        } else {
            menu.findItem(R.id.menupedidoactual).setVisible(false);
        }

        menu.findItem(R.id.menudescargarproductos).setVisible(f.DescargarCatalaogoPDF);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled by MenuGenerico with the full screen context, and false is returned
        // afterwards; every other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MenuGenerico menu = new MenuGenerico(this, f);
            menu.Categoria.buscar = buscar;

            menu.Categoria.idempresa = idempresa;
            menu.Categoria.idmarcas = idmarcas;
            menu.Categoria.idfabricantes = idfabricantes;
            menu.Categoria.idsession = idsession;
            menu.Categoria.tomarpedido = tomarpedido;
            menu.Categoria.idcategoria = idcategoria;
            menu.Categoria.idtemporada = idtemporada;
            menu.Categoria.seleccion = this.seleccion;
            menu.Categoria.observaciones = observaciones;
            menu.Categoria.idempresasucursal = idempresasucursal;
            menu.Categoria.rate = rate;
            // The help address gets this activity's local class name as its query value.
            menu.Categoria.urlHelp = "https://www.vendor.example/mobile/help.aspx?q=" + this.getLocalClassName();
            menu.Categoria.currency = currency;

            menu.Categoria.Atras();
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A new MenuGenerico gets the same context as the back key, without the help address, and
        // Select chooses the action for the item.
        MenuGenerico menu = new MenuGenerico(this, f);
        menu.Categoria.seleccion = this.seleccion;
        menu.Categoria.buscar = this.buscar;
        menu.Categoria.idcategoria = this.idcategoria;
        menu.Categoria.idempresa = this.idempresa;
        menu.Categoria.idmarcas = this.idmarcas;
        menu.Categoria.idfabricantes = this.idfabricantes;
        menu.Categoria.idsession = this.idsession;
        menu.Categoria.idtemporada = this.idtemporada;
        menu.Categoria.tomarpedido = this.tomarpedido;
        menu.Categoria.observaciones = this.observaciones;
        menu.Categoria.idempresasucursal = this.idempresasucursal;
        menu.Categoria.rate = this.rate;
        menu.Categoria.currency = this.currency;

        menu.Categoria.Select(item, false);

        return false;
    }

    /**
     * Static, so it holds only the adapter and progress bar of one load, not the activity; its
     * activo flag lets CargarProductos retire it.
     */
    private static class HandlerGrid extends Handler {
        final AdapterCatalogo adapterCatalogo;
        final ProgressBar progressBar;
        boolean activo = true;

        HandlerGrid(AdapterCatalogo adapterCatalogo, ProgressBar progressBar) {
            this.adapterCatalogo = adapterCatalogo;
            this.progressBar = progressBar;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A retired handler ignores product and closing messages alike.
            if (!activo)
                return;

            // Product messages carry no Bundle of their own, and Message.getData then returns an
            // empty one, so "fin" reads false for them and only the closing message clears the
            // flag.
            if (msg.getData() != null) {
                boolean fin = msg.getData().getBoolean("fin");
                if (fin) {
                    IS_LOADING = false;
                    progressBar.setVisibility(ProgressBar.INVISIBLE);
                }
            }

            // Only product messages set obj, so the closing message adds nothing to the grid.
            if (msg.obj != null) {
                adapterCatalogo.add((Productos) msg.obj);
            }
        }
    }
}
