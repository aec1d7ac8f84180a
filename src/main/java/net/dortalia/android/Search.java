/*
 * Runs either a client/company search or a product search, chosen by the "opcion" extra, and shows
 * the matches in a RecyclerView. onCreate reads the search text and the order context (session,
 * company, branch, notes, currency, rate) from the intent extras, or from saved state when there
 * are no extras, and wires the widgets. onPostCreate then runs the query, counting matches through
 * BaseDatos first and, when there are any, loading the rows on a worker thread. The rows are
 * posted one by one to a Handler on the UI thread, followed by a final "fin" message. A new search
 * never refreshes in place: it starts a fresh Search with the same order context and finishes this
 * one, and Back uses Atras to rebuild an intent to the activity named in "activityname".
 */
package net.dortalia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import net.dortalia.android.adapters.AdapterCatalogo;
import net.dortalia.android.adapters.AdapterClientes;
import net.dortalia.android.enumeradores.Suggestions;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cestas;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.Productos;

/**
 * Actividad encargada de la búsqueda tanto de empresas/clientes como productos.
 * Analiza el parámetro "opcion"
 * empresas = busca empresas/clientes
 * productos = busca productos
 */
public class Search extends AppCompatActivity {

    /** Nombre de la Activity */
    private static final String TAG = "Search";
    /** Buscar empresas/clientes */
    public static final String OPCION_EMPRESAS = "empresas";
    /** Buscar productos */
    public static final String OPCION_PRODUCTOS = "productos";

    /**
     * Panel with the client name and order total; it is shown only while taking an order and opens
     * the current order when tapped.
     */
    LinearLayout layoutSearchDatosPedido;
    TextInputLayout edtInputLayoutSearch;
    AutoCompleteTextView edtInputSearch;
    ProgressBar progressBar;
    ImageButton btnSearch, btnClear;
    RadioGroup rdbGroupSearch;
    RadioButton rdbSearchCliente, rdbSearchProducto;
    RecyclerView recyclerView;
    TextView txtSearchEncontrado, txtSearchDatosCliente, txtSearchTotalPedido;
    View viewSearchLine;
    AppCompatCheckBox checkBoxSoloStock;
    /**
     * Filled with the default display metrics in onCreate.
     */
    DisplayMetrics outMetrics;

    /**
     * Root ConstraintLayout whose constraints ConstraintEncontrados clones and rewrites to move
     * the results-count label.
     */
    ConstraintLayout layoutSearchContent = null;
    Context context;
    Activity activity;
    Funciones f;

    Cuentas cuenta;
    Empresas empresa;

    /**
     * Search text received in the extras; an empty value makes onPostCreate show the help text
     * instead of querying.
     */
    String Buscar = "";
    /**
     * Either OPCION_EMPRESAS or OPCION_PRODUCTOS, compared without case in most checks; any other
     * value, including "", runs no query.
     */
    String opcion = "";
    boolean soloStock;
    /**
     * Order context, copied unchanged into every intent this activity builds (re-search, current
     * order, back navigation).
     */
    String idsession = "";
    long idempresa = 0;
    long idempresasucursal = 0;

    /**
     * Simple class name of the activity that launched this search; Atras maps it back to a target
     * class through ActivityName.
     */
    String activityname = "";
    /**
     * When true, the radio group is hidden and the order panel is shown, so the search type cannot
     * be switched.
     */
    boolean tomarpedido = false;
    String observaciones = "";
    String currency;
    /**
     * Conversion rate passed along with currency; a missing or zero value becomes 1 in onCreate.
     */
    double rate = 1.0;

    /**
     * Handlers created per query on the UI thread; the worker threads post results to them.
     */
    HandlerSearchProductos handlerSearchProductos;
    HandlerSearchClientes handlerSearchClientes;

    /**
     * Builds the screen, restores parameters, and attaches listeners; onPostCreate relies on the
     * fields set here being filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        activity = this;
        f = new Funciones(context);
        // With no app ID or no selected account, the activity redirects to Main; super.onCreate
        // must still run before returning, because Android throws when an Activity's onCreate does
        // not call through.
        if (App.getID() == 0 || f.Cuenta.getId() == 0) {
            startActivity(new Intent(context, Main.class));
            finish();
            super.onCreate(savedInstanceState);
            return;
        }
        cuenta = f.Cuenta;

        f.ActionBar(R.string.Buscar); // Colocamos la barra de opciones
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        outMetrics = new DisplayMetrics ();
        // Obtenemos referencia de todos los items
        layoutSearchDatosPedido = findViewById(R.id.layoutSearchDatosPedido);
        // Recuperar referencia al layout constraint
        layoutSearchContent = findViewById(R.id.layoutSearchContent);

        edtInputLayoutSearch = findViewById(R.id.edtInputLayoutSearch);

        txtSearchEncontrado = findViewById(R.id.txtSearchEncontrado);
        txtSearchDatosCliente = findViewById(R.id.txtSearchDatosCliente);
        txtSearchTotalPedido = findViewById(R.id.txtSearchTotalPedido);

        edtInputSearch = findViewById(R.id.edtInputSearch);
        progressBar = findViewById(R.id.progressBar);
        btnSearch = findViewById(R.id.btnSearch);
        checkBoxSoloStock = findViewById(R.id.checkboxSoloStock);
        btnClear = findViewById(R.id.btnClear);

        rdbGroupSearch = findViewById(R.id.rdbGroupSearch);
        rdbSearchCliente = findViewById(R.id.rdbSearchCliente);
        rdbSearchProducto = findViewById(R.id.rdbSearchProducto);
        viewSearchLine = findViewById(R.id.viewSearchLine);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Obtenemos información de la pantalla
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Extras take priority, so saved state is read only when the activity was started without
        // extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            activityname = extras.getString("activityname");
            Buscar = extras.getString("buscar");
            opcion = extras.getString("opcion");
            soloStock = extras.getBoolean("soloStock");
            idsession = extras.getString("idsession");
            idempresa = extras.getLong("idempresa");
            tomarpedido = extras.getBoolean("tomarpedido");
            observaciones = extras.getString("observaciones");
            idempresasucursal = extras.getLong("idempresasucursal");
            currency = extras.getString("currency");
            rate = extras.getDouble("rate");
        } else if (savedInstanceState != null) {
            activityname = savedInstanceState.getString("activityname");
            Buscar = savedInstanceState.getString("buscar");
            opcion = savedInstanceState.getString("opcion");
            soloStock = savedInstanceState.getBoolean("soloStock");
            idsession = savedInstanceState.getString("idsession");
            idempresa = savedInstanceState.getLong("idempresa");
            tomarpedido = savedInstanceState.getBoolean("tomarpedido");
            observaciones = savedInstanceState.getString("observaciones");
            idempresasucursal = savedInstanceState.getLong("idempresasucursal");
            currency = savedInstanceState.getString("currency");
            rate = savedInstanceState.getDouble("rate");
        }

        // Según api por defecto el valor es 0 debe ser 1
        if (rate == 0) {
            rate = 1;
        }
        // Asignamos la moneda si esta viene vacia al iniciar
        if (f.EsVacio(currency)) {
            currency = f.MonedaBase;
        }

        // Loads the company for idempresa; with no extras this is company 0.
        empresa = new Empresas(context, f, cuenta, idempresa);

        if (tomarpedido) {
            txtSearchDatosCliente.setText(empresa.getNombre());
            // The total starts at zero with the currency when f.EsMultiple is set, otherwise with
            // f.Moneda(); BuscarProducto later replaces it with the basket total.
            String total = (f.EsMultiple ? currency : f.Moneda()) + " " + f.FormatNumber(0L);
            txtSearchTotalPedido.setText(total);

            rdbGroupSearch.setVisibility(View.GONE);
            layoutSearchDatosPedido.setVisibility(View.VISIBLE);
            // Tapping the panel opens PedidoActual with the full order context and closes this
            // search.
            layoutSearchDatosPedido.setOnClickListener(view -> {
                Intent intent;
                Bundle bundle;
                if (tomarpedido) {
                    intent = new Intent(context, PedidoActual.class);
                    bundle = new Bundle();
                    bundle.putString("idsession", idsession);
                    bundle.putLong("idempresa", idempresa);
                    bundle.putString("observaciones", observaciones);
                    bundle.putLong("idempresasucursal", idempresasucursal);
                    bundle.putBoolean("tomarpedido", tomarpedido);
                    bundle.putString("currency", currency);
                    bundle.putDouble("rate", rate);
                } else {
                    intent = new Intent(context, Clientes.class);
                    bundle = new Bundle();
                    bundle.putString("idsession", f.getIdSession());
                    bundle.putBoolean("acciontomarpedido", true);
                }
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            });
        } else {
            layoutSearchDatosPedido.setVisibility(View.GONE);
        }

        // On focus the cursor moves to the end of the text, so typing continues after the current
        // search term.
        edtInputSearch.setOnFocusChangeListener((view, focus) -> {
            if (focus) {
                edtInputSearch.setSelection(edtInputSearch.getText().length());
            }
        });
        // Choosing clients disables and unchecks the stock filter, so a client search always sends
        // soloStock false.
        rdbSearchCliente.setOnClickListener(view -> {
            checkBoxSoloStock.setEnabled(false);
            checkBoxSoloStock.setChecked(false);
        });
        // Visibility of the stock checkbox depends only on f.SolicitarAgotados; its enabled state
        // is set separately below.
        if (f.SolicitarAgotados) {
            checkBoxSoloStock.setVisibility(View.VISIBLE);
        } else {
            checkBoxSoloStock.setVisibility(View.GONE);
        }
        // Enables the stock filter and restores its checked state only for product searches; any
        // exception here is sent through f.SendMail with the account, and creation continues.
        try {
            if (opcion.equalsIgnoreCase(OPCION_PRODUCTOS)) {
                checkBoxSoloStock.setEnabled(true);
                checkBoxSoloStock.setChecked(soloStock);
            } else {
                checkBoxSoloStock.setEnabled(false);
            }
        } catch (Exception ex) {
            f.SendMail(cuenta, ex);
        }
        // Picking products re-enables the checkbox but leaves it unchecked if the client option
        // cleared it.
        rdbSearchProducto.setOnClickListener(view -> checkBoxSoloStock.setEnabled(true));
        // Hardware Enter (ACTION_DOWN only) performs the same restart as Buscar; returning true
        // consumes the key, while an empty text shows a short message and lets the key through.
        edtInputSearch.setOnKeyListener((view, i, keyEvent) -> {
            // Tecla Enter presionada
            if ((i == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                Log.d(TAG, "edtInputSearch onKey: " + i);
                String texto = edtInputSearch.getText().toString();
                if (!f.EsVacio(texto)) {
                    // This local shadows the field: the type comes from the radio buttons
                    // currently checked, or "" when neither is checked, in which case the new
                    // instance shows only the help text.
                    String opcion = rdbSearchCliente.isChecked() ? OPCION_EMPRESAS : rdbSearchProducto.isChecked() ? OPCION_PRODUCTOS : "";
                    // Create intent to start activity
                    Intent intent = new Intent(activity, Search.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("activityname", activity.getClass().getSimpleName());
                    bundle.putString("buscar", texto);
                    bundle.putString("opcion", opcion);
                    bundle.putBoolean("soloStock", checkBoxSoloStock.isChecked());
                    bundle.putString("idsession", idsession);
                    bundle.putLong("idempresa", idempresa);
                    bundle.putBoolean("tomarpedido", tomarpedido);
                    bundle.putString("observaciones", observaciones);
                    bundle.putLong("idempresasucursal", idempresasucursal);
                    bundle.putDouble("rate", rate);
                    bundle.putString("currency", currency);
                    intent.putExtras(bundle);
                    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(edtInputSearch.getWindowToken(), 0);
                    }
                    // start the activity
                    activity.startActivity(intent);
                    // destroy the activity
                    activity.finish();
                    return true;
                } else {
                    f.MensajeCorto(context, context.getString(R.string.IngreseUnaPalabraBuscar));
                }
            }
            return false;
        });
        btnClear.setOnClickListener(view -> edtInputSearch.setText(""));
    }

    /**
     * Closes any dialog held by f and drops the reference when the activity is destroyed; the null
     * check on f covers the redirect path in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (f != null && f.dialog != null) {
            f.dialog.cancel();
            f.dialog.dismiss();
            f.dialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        f.getCuentaSeleccionada();
    }

    /**
     * Runs after onCreate, so the fields restored there decide which query to run.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Checking a radio button here happens before the group's change listener is registered
        // below, so it does not swap the suggestion adapter a second time.
        if (opcion.equalsIgnoreCase(OPCION_EMPRESAS) && !f.EsVacio(Buscar)) {
            rdbGroupSearch.check(rdbSearchCliente.getId());
            BuscarEmpresa(context, Buscar);
        } else if (opcion.equalsIgnoreCase(OPCION_PRODUCTOS) && !f.EsVacio(Buscar)) {
            rdbGroupSearch.check(rdbSearchProducto.getId());
            BuscarProducto(context, Buscar, soloStock);
        } else {
            progressBar.setVisibility(View.GONE);
            viewSearchLine.setVisibility(View.GONE);
            // The help string's "{Buscar}" placeholder is replaced by the search text and rendered
            // as legacy HTML; for example, the text "tornillo" appears in place of the
            // placeholder.
            txtSearchEncontrado.setText(HtmlCompat.fromHtml(context.getString(R.string.BuscarAyuda).replace("{Buscar}", Buscar), HtmlCompat.FROM_HTML_MODE_LEGACY));
            ConstraintEncontrados(true);
        }

        // Pre-fills the box with the current term so the user can refine it.
        this.edtInputSearch.setText(Buscar);
        ArrayAdapter<String> adapter;
        // This check is case-sensitive, unlike the ones above: only exactly "productos" loads
        // product suggestions, and every other value loads client suggestions.
        if (opcion.equals(OPCION_PRODUCTOS)) {
            edtInputLayoutSearch.setHint(R.string.BuscarProducto);
            adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new BaseDatos(context, f, cuenta).getSuggestions(Suggestions.Productos));
        } else {
            edtInputLayoutSearch.setHint(R.string.BuscarCliente);
            adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new BaseDatos(context, f, cuenta).getSuggestions(Suggestions.Clientes));
        }
        this.edtInputSearch.setAdapter(adapter);
        // Switching the search type swaps the hint and the autocomplete suggestions, and both take
        // effect on the next search.
        rdbGroupSearch.setOnCheckedChangeListener((radioGroup, i) -> {
            ArrayAdapter<String> arrayAdapter;
            if (rdbSearchCliente.getId() == i) {
                edtInputLayoutSearch.setHint(R.string.BuscarCliente);
                arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new BaseDatos(context, f, cuenta).getSuggestions(Suggestions.Clientes));
            } else {
                edtInputLayoutSearch.setHint(R.string.BuscarProducto);
                arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new BaseDatos(context, f, cuenta).getSuggestions(Suggestions.Productos));
            }
            this.edtInputSearch.setAdapter(arrayAdapter);
        });
        this.edtInputSearch.setImeActionLabel(getString(R.string.Buscar), KeyEvent.KEYCODE_ENTER);
        // Empezamos al final
        if(this.edtInputSearch.getText() != null )
        {
            this.edtInputSearch.setSelection(this.edtInputSearch.getText().length());
        }
        // The action id is compared with KeyEvent.KEYCODE_ENTER, the same value passed as the
        // custom IME action id on the line above, so the labelled key triggers Buscar; returning
        // false leaves default handling in place.
        this.edtInputSearch.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == KeyEvent.KEYCODE_ENTER && this.edtInputSearch.getText() != null) {
                Buscar(this.edtInputSearch.getText().toString());
            }
            return false;
        });
        btnSearch.setOnClickListener(view -> {
            if (this.edtInputSearch.getText() != null) {
                Buscar(this.edtInputSearch.getText().toString());
            }
        });
    }

    /**
     * Restarts Search with the given text, the type from the radio buttons, the stock checkbox
     * state and the order context, hides the keyboard, and finishes this instance; an empty text
     * only shows a short message.
     */
    private void Buscar(String texto) {
        if (!f.EsVacio(texto)) {
            String opcion = rdbSearchCliente.isChecked() ? OPCION_EMPRESAS : rdbSearchProducto.isChecked() ? OPCION_PRODUCTOS : "";
            // Create intent to start activity
            Intent intent = new Intent(activity, Search.class);
            Bundle extras = new Bundle();
            extras.putString("activityname", activity.getClass().getSimpleName());
            extras.putString("buscar", texto);
            extras.putString("opcion", opcion);
            extras.putString("idsession", idsession);
            extras.putBoolean("soloStock", checkBoxSoloStock.isChecked());
            extras.putLong("idempresa", idempresa);
            extras.putBoolean("tomarpedido", tomarpedido);
            extras.putString("observaciones", observaciones);
            extras.putLong("idempresasucursal", idempresasucursal);

            extras.putDouble("rate", rate);
            extras.putString("currency", currency);

            intent.putExtras(extras);
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(edtInputSearch.getWindowToken(), 0);
            }
            // start the activity
            activity.startActivity(intent);
            // destroy the activity
            activity.finish();
        } else {
            f.MensajeCorto(activity, context.getString(R.string.IngreseUnaPalabraBuscar));
        }
    }

    /**
     * Stores the parameters that onCreate reads back when the activity is recreated without
     * extras.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("activityname", activityname);
        outState.putString("buscar", Buscar);
        outState.putString("opcion", opcion);

        outState.putString("idsession", idsession);
        outState.putLong("idempresa", idempresa);
        outState.putBoolean("tomarpedido", tomarpedido);
        outState.putString("observaciones", observaciones);
        outState.putLong("idempresasucursal", idempresasucursal);

        outState.putDouble("rate", rate);
        outState.putString("currency", currency);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menuprincipal, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown: " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Atras();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ocultamos las opciones no deseadas
        menu.findItem(R.id.menuconfiguracion).setVisible(false);
        menu.findItem(R.id.menucerrarsalir).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Opciones: Menú Principal, Menú Buscar otra vez, Acerca de, Ayuda
        if (item.getItemId() == R.id.menuprincipal) {
            startActivity(new Intent(context, MenuPrincipal.class));
            finish();
        } else if (item.getItemId() == R.id.menusearch) {
            final boolean Clientes = opcion.equalsIgnoreCase(OPCION_EMPRESAS);
            final boolean Productos = opcion.equalsIgnoreCase(OPCION_PRODUCTOS);
            f.AlertSearchDialog(this, Clientes, Productos, tomarpedido, idsession, idempresa, observaciones, currency, rate, idempresasucursal);
        } else if (item.getItemId() == R.id.menuacercade) {
            f.AcercaDeDialog(this);
        } else if (item.getItemId() == R.id.menuayuda) {
            String URL = "https://www.vendor.example/mobile/help.aspx?q=" + this.getLocalClassName();
            f.AlertWebViewDialog(URL);
        } else if (item.getItemId() == android.R.id.home) {
            Atras();
        }
        return false;
    }

    /**
     * Counts matches with the stock filter, shows the basket total, attaches an empty catalogue
     * adapter, and fills it asynchronously when the count is positive.
     */
    private void BuscarProducto(Context context, String buscar, boolean stock) {
        try {
            long total = new BaseDatos(context, f, cuenta).getTotalProductos(buscar, stock);
            Cestas cestas = new Cestas(context, f, cuenta, idsession);
            String Encontrados = getString(R.string.ProductosEncontrados) + ": " + total;
            String totalPedido = (f.EsMultiple ? currency : f.Moneda()) + " " + f.FormatNumber(cestas.getTotal());
            txtSearchTotalPedido.setText(totalPedido);
            // Creamos el adaptador
            AdapterCatalogo adapter = new AdapterCatalogo(this, f, cuenta, 0, 0, idempresasucursal, idsession, observaciones, currency, rate, empresa, cestas, txtSearchTotalPedido, false);
            // Asignamos el adaptador al RecyclerView
            recyclerView.setAdapter(adapter);
            // Creating the handler here, on the calling UI thread, binds it to the main Looper, so
            // adapter.add runs on the UI thread even though the rows are read on a worker thread.
            handlerSearchProductos = new HandlerSearchProductos(adapter, progressBar);
            // The count and the label position are shown only when there are matches; with zero
            // matches the help text is shown and no thread starts.
            if (total > 0) {
                progressBar.setVisibility(View.VISIBLE);
                txtSearchEncontrado.setText(Encontrados);
                ConstraintEncontrados(false);
                // Reads all matching products, posts each one as msg.obj, then posts a message
                // whose data has "fin" true and no obj. Messages from one thread to one handler
                // arrive in order, so the progress bar hides after the last row.
                Thread thread = new Thread(() -> {
                    Looper.prepare();
                    List<Productos> productos = new BaseDatos(context, f, cuenta).getProductos(buscar, stock);
                    for (Productos producto : productos) {
                        Message msg = handlerSearchProductos.obtainMessage();
                        msg.obj = producto;
                        handlerSearchProductos.sendMessage(msg);
                    }
                    Message msg = handlerSearchProductos.obtainMessage();
                    // Se setea un bundle para identificar con el valor 'fin'
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("fin", true);
                    msg.setData(bundle);
                    handlerSearchProductos.sendMessage(msg);
                    // Quits the Looper that Looper.prepare created for this worker thread.
                    Looper loop = Looper.myLooper();
                    if (loop != null) {
                        loop.quit();
                    }
                });
                thread.start();
            } else {
                progressBar.setVisibility(View.GONE);
                viewSearchLine.setVisibility(View.GONE);
                txtSearchEncontrado.setText(HtmlCompat.fromHtml(context.getString(R.string.BuscarAyuda).replace("{Buscar}", buscar), HtmlCompat.FROM_HTML_MODE_LEGACY));
                ConstraintEncontrados(true);
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            progressBar.setVisibility(View.GONE);
            viewSearchLine.setVisibility(View.GONE);
            txtSearchEncontrado.setText(e.getMessage());
            ConstraintEncontrados(true);
        }
    }

    /**
     * Repositions the results label against the radio group. Only its top, bottom and left
     * constraints are cleared, so any right, start or end constraints from the layout remain.
     */
    private void ConstraintEncontrados(boolean horizontal) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layoutSearchContent);

        constraintSet.clear(txtSearchEncontrado.getId(), ConstraintSet.TOP);
        constraintSet.clear(txtSearchEncontrado.getId(), ConstraintSet.BOTTOM);
        constraintSet.clear(txtSearchEncontrado.getId(), ConstraintSet.LEFT);

        // true places the label below the radio group, aligned to the parent's left; false aligns
        // it with the group's top, and in landscape also places it to the right of the group,
        // spanning its height.
        if (horizontal) {
            constraintSet.connect(txtSearchEncontrado.getId(), ConstraintSet.TOP, rdbGroupSearch.getId(), ConstraintSet.BOTTOM);
            constraintSet.connect(txtSearchEncontrado.getId(), ConstraintSet.LEFT, layoutSearchContent.getId(), ConstraintSet.LEFT);
        } else {
            constraintSet.connect(txtSearchEncontrado.getId(), ConstraintSet.TOP, rdbGroupSearch.getId(), ConstraintSet.TOP);
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                constraintSet.connect(txtSearchEncontrado.getId(), ConstraintSet.BOTTOM, rdbGroupSearch.getId(), ConstraintSet.BOTTOM);
                constraintSet.connect(txtSearchEncontrado.getId(), ConstraintSet.LEFT, rdbGroupSearch.getId(), ConstraintSet.RIGHT);
            }
        }
        constraintSet.applyTo(layoutSearchContent);
    }



    /**
     * Same flow as BuscarProducto for companies, but the count label and its position are set
     * before checking whether the total is positive.
     */
    private void BuscarEmpresa(final Context context, String buscar) {
        try {
            long total = new BaseDatos(context, f, cuenta).getTotalEmpresas(buscar, true);
            String Encontrados = getString(R.string.ClientesEncontrados) + ": " + total;
            txtSearchEncontrado.setText(Encontrados);
            ConstraintEncontrados(false);
            AdapterClientes adapter = new AdapterClientes(activity, f, cuenta, true, buscar,1);
            recyclerView.setAdapter(adapter);
            handlerSearchClientes = new HandlerSearchClientes(adapter, progressBar);
            if (total > 0) {
                progressBar.setVisibility(View.VISIBLE);
                // Posts every matching company to the handler and then the "fin" marker message,
                // exactly as in the product search.
                Thread thread = new Thread(() -> {
                    Looper.prepare();
                    List<Empresas> empresas = new BaseDatos(context, f, cuenta).getEmpresas(buscar, true, 0, 0);
                    for (Empresas empresa : empresas) {
                        Message msg = handlerSearchClientes.obtainMessage();
                        msg.obj = empresa;
                        handlerSearchClientes.sendMessage(msg);
                    }
                    Message msg = handlerSearchClientes.obtainMessage();
                    // Se setea un bundle para identificar con el valor 'fin'
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("fin", true);
                    msg.setData(bundle);
                    handlerSearchClientes.sendMessage(msg);
                    Looper loop = Looper.myLooper();
                    if (loop != null) {
                        loop.quit();
                    }
                });
                thread.start();
            } else {
                progressBar.setVisibility(View.GONE);
                viewSearchLine.setVisibility(View.GONE);
                txtSearchEncontrado.setText(HtmlCompat.fromHtml(context.getString(R.string.BuscarAyuda).replace("{Buscar}", buscar), HtmlCompat.FROM_HTML_MODE_LEGACY));
                ConstraintEncontrados(true);
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            progressBar.setVisibility(View.GONE);
            viewSearchLine.setVisibility(View.GONE);
            txtSearchEncontrado.setText(e.getMessage());
            ConstraintEncontrados(true);
        }
    }

    /**
     * Resolves a stored simple class name to an Activity instance whose class becomes the intent
     * target. "ClientesPerfil" maps to Clientes, and any unlisted name goes to MenuPrincipal; for
     * example, a search started from another Search has "activityname" set to "Search" and returns
     * to MenuPrincipal.
     */
    private Activity ActivityName(String Activityname) {
        Activity activity;
        switch (Activityname) {
            case "Categorias":
                activity = new Categorias();
                break;
            case "Clientes":
                activity = new Clientes();
                break;
            case "ClientesPerfil":
                activity = new Clientes();
                break;
            case "Pedidos":
                activity = new Pedidos();
                break;
            case "Catalogo":
                activity = new Catalogo();
                break;
            case "CatalogoGrid":
                activity = new CatalogoGrid();
                break;
            case "PedidoActual":
                activity = new PedidoActual();
                break;
            default:
                activity = new MenuPrincipal();
                break;
        }
        return activity;
    }

    /**
     * Returns to the launching screen with only the order context, not the search text, and
     * finishes this activity.
     */
    void Atras() {
        // create a bundle object
        Bundle extras = new Bundle();
        extras.putLong("idempresa", idempresa);
        extras.putString("idsession", idsession);
        extras.putString("observaciones", observaciones);
        extras.putLong("idempresasucursal", idempresasucursal);
        extras.putBoolean("tomarpedido", tomarpedido);
        extras.putString("currency", currency);
        extras.putDouble("rate", rate);
        // Create intent to start activity
        Intent intent = new Intent(context, ActivityName(activityname).getClass());
        intent.putExtras(extras);
        // start the activity
        startActivity(intent);
        // destroy the activity
        finish();
    }

    /**
     * Receives one product per message on the UI thread. getData() creates an empty bundle when
     * none is set, so item messages read "fin" as false, and the final marker has no obj, so
     * nothing is added for it.
     */
    private static class HandlerSearchProductos extends Handler {
        final AdapterCatalogo adapter;
        final ProgressBar progressBar;
        HandlerSearchProductos(AdapterCatalogo adapter, ProgressBar progressBar) {
            this.adapter = adapter;
            this.progressBar = progressBar;
        }
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.getData() != null && msg.getData().getBoolean("fin")) {
                progressBar.setVisibility(View.GONE);
            }
            if (msg.obj != null) {
                adapter.add((Productos) msg.obj);
            }
        }
    }

    /**
     * Same message protocol as HandlerSearchProductos, adding companies to the client adapter.
     */
    private static class HandlerSearchClientes extends Handler {
        final AdapterClientes adapter;
        final ProgressBar progressBar;
        HandlerSearchClientes(AdapterClientes adapter, ProgressBar progressBar) {
            this.adapter = adapter;
            this.progressBar = progressBar;
        }
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.getData() != null && msg.getData().getBoolean("fin")) {
                progressBar.setVisibility(View.GONE);
            }
            if (msg.obj != null) {
                adapter.add((Empresas) msg.obj);
            }
        }
    }
}
