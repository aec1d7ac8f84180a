/*
 * Shows a company's catalog as a two-page pager labelled Categories and Seasons, with optional
 * manufacturer and brand filters, a header with the company name and basket total, and a menu for
 * moving to other screens. State comes from the launching intent's extras and is then overridden
 * by the saved instance state, using the same keys that onSaveInstanceState writes. onCreate reads
 * the state, sets up the filters and builds the pager adapter, and onPostCreate attaches that
 * adapter and links it to the tabs. Leaving the screen goes through Atras, which may first ask
 * whether to postpone an unsent order.
 */
package net.dortalia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.adapters.AdapterTabCategorias;
import net.dortalia.android.funciones.Cestas;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.Fabricantes;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.Marcas;
import net.dortalia.android.funciones.PedidosEnviados;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

public class Categorias extends AppCompatActivity {

    /**
     * Holds this activity; the lambdas and helpers below use it to start intents.
     */
    Context context;

    Bundle extras;
    /**
     * Index of the tab to select in onPostCreate; it is ignored unless it is below the tab count.
     */
    int seleccion;
    int idtemporada;
    long idempresa = 0;
    String idsession;
    /**
     * True while an order is being taken. It changes the action bar title, which menu items show,
     * where the header click leads and what Atras does.
     */
    boolean tomarpedido = false;
    LinearLayout layoutEmpresa = null;
    ViewPager2 viewPager;
    TabLayout layoutTabCategorias = null;
    TextView btnFiltrarFabricante;
    TextView btnFiltrarMarca;
    TextView btnQuitarFiltro;
    /**
     * These two flags are set only when the matching list has more than one entry and a non-empty
     * selection was passed in; together they decide whether the clear-filter button is shown.
     */
    boolean seleccionFabricante = false;
    boolean seleccionoMarca = false;
    /**
     * The selected brand and manufacturer ids as strings; they are passed to Marcas.Listado and
     * the adapter, and forwarded to every screen opened from here.
     */
    ArrayList<String> idmarcas = new ArrayList<>();
    ArrayList<String> idfabricantes = new ArrayList<>();
    long idempresasucursal = 0;
    String currency = "";
    String observaciones = "";
    /**
     * Keeps 1 only when there are neither extras nor saved state, because Bundle.getDouble returns
     * 0 for an absent key.
     */
    double rate = 1;

    AdapterTabCategorias adapterTabCategorias;

    Funciones f;
    Cuentas cuenta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before Funciones is built, because the helper is created from this context.
        context = this;

        f = new Funciones(context);

        // finish() does not stop this method, so it returns right after Main is started.
        if (App.getID() == 0 || f.Cuenta.getId() == 0) {
            Intent in = new Intent(context, Main.class);
            startActivity(in);
            finish();
            // super.onCreate still has to run on this early path, or Android throws
            // SuperNotCalledException when the activity is finished.
            super.onCreate(savedInstanceState);
            return;
        }

        cuenta = f.Cuenta;

        // This title is replaced by TomarPedido below when the extras or saved state mark an order
        // in progress.
        f.ActionBar(R.string.Categorias);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.categorias);

        layoutTabCategorias = findViewById(R.id.layoutTabCategorias);
        layoutEmpresa = findViewById(R.id.layoutEmpresa);
        btnFiltrarFabricante = findViewById(R.id.btnFiltrarFabricante);
        btnFiltrarMarca = findViewById(R.id.btnFiltrarMarca);
        btnQuitarFiltro = findViewById(R.id.btnQuitarFiltro);
        viewPager = (ViewPager2) findViewById(R.id.viewPager);

        extras = getIntent().getExtras();

        // Extras are read first and saved state afterwards, so after a recreation the restored
        // values win over those of the original intent.
        if (extras != null) {
            idempresa = extras.getLong("idempresa");
            idmarcas = extras.getStringArrayList("idmarcas");
            idfabricantes = extras.getStringArrayList("idfabricantes");
            idsession = extras.getString("idsession");
            tomarpedido = extras.getBoolean("tomarpedido");
            seleccion = extras.getInt("seleccion");
            idtemporada = extras.getInt("idtemporada");
            currency = extras.getString("currency");
            observaciones = extras.getString("observaciones");
            idempresasucursal = extras.getLong("idempresasucursal");
            rate = extras.getDouble("rate");

            if (tomarpedido) {
                f.ActionBar(R.string.TomarPedido);
            }
        }

        if (savedInstanceState != null) {
            idempresa = savedInstanceState.getLong("idempresa");
            idmarcas = savedInstanceState.getStringArrayList("idmarcas");
            idfabricantes = savedInstanceState.getStringArrayList("idfabricantes");
            idsession = savedInstanceState.getString("idsession");
            tomarpedido = savedInstanceState.getBoolean("tomarpedido");
            seleccion = savedInstanceState.getInt("seleccion");
            idtemporada = savedInstanceState.getInt("idtemporada");
            observaciones = savedInstanceState.getString("observaciones");
            idempresasucursal = savedInstanceState.getLong("idempresasucursal");
            currency = savedInstanceState.getString("currency");
            rate = savedInstanceState.getDouble("rate");

            if (tomarpedido) {
                f.ActionBar(R.string.TomarPedido);
            }
        }

        // For example, an empty currency string becomes f.MonedaBase, so the header and adapter
        // always get a currency label.
        if (f.EsVacio(currency)) currency = f.MonedaBase;

        Fabricantes fabricantes = new Fabricantes(context, f, cuenta);
        // Both lists are fetched once here and captured as finals by the filter-button lambdas.
        final List listfabricantes = fabricantes.Listado("");

        Marcas marcas = new Marcas(context, f, cuenta);
        // The brand list is narrowed by the manufacturers already selected.
        final List listmarcas = marcas.Listado("", idfabricantes);

        if (listfabricantes.size() > 1 || listmarcas.size() > 1) {
            btnQuitarFiltro.setVisibility(View.VISIBLE);
        } else {
            btnQuitarFiltro.setVisibility(View.GONE);
        }

        // The manufacturer button is wired only when there is more than one manufacturer to choose
        // from; with 0 or 1 it is hidden, since no choice exists.
        if (listfabricantes.size() > 1) {
            // The dialog gets the full list, the current selection, this class and the extras
            // bundle.
            btnFiltrarFabricante.setOnClickListener(v -> f.AlertDialogFiltrarxFabricante(listfabricantes, idfabricantes, Categorias.class, extras));

            if (idfabricantes != null) {
                seleccionFabricante = (idfabricantes.size() > 0);
            }
        } else {
            btnFiltrarFabricante.setVisibility(View.GONE);
        }

        if (listmarcas.size() > 1) {
            btnFiltrarMarca.setOnClickListener(v -> f.AlertDialogFiltrarxMarcas(listmarcas, idmarcas, Categorias.class, extras));

            if (idmarcas != null) {
                seleccionoMarca = (idmarcas.size() > 0);
            }
        } else {
            btnFiltrarMarca.setVisibility(View.GONE);
        }

        // This decides the final visibility of the clear-filter button, overriding the list-size
        // check above: it shows only when a manufacturer or brand selection is active.
        if (!seleccionoMarca && !seleccionFabricante) {
            btnQuitarFiltro.setVisibility(View.GONE);
        } else {
            btnQuitarFiltro.setVisibility(View.VISIBLE);
            // Clearing removes both filter keys from the extras and starts a fresh Categorias with
            // the remaining extras, so the new instance reads null lists; this instance then
            // finishes.
            btnQuitarFiltro.setOnClickListener(v -> {
                            extras.remove("idfabricantes");
                            extras.remove("idmarcas");
                            Intent item = new Intent(context, Categorias.class);
                            item.putExtras(extras);
                            context.startActivity(item);
                            if (context instanceof Activity) {
                                ((Activity) context).finish();
                            }
            });
        }

        // Built here but attached only in onPostCreate. The page count is the number of tabs the
        // layout holds at this point, before the mediator runs.
        adapterTabCategorias = new AdapterTabCategorias(this,
                                                        layoutTabCategorias.getTabCount(),
                                                        idempresa,
                                                        idempresasucursal,
                                                        idsession,
                                                        observaciones,
                                                        currency,
                                                        rate,
                                                        tomarpedido,
                                                        idmarcas,
                                                        idfabricantes);


        // The header row appears only for a positive company id; otherwise the row is hidden.
        if (idempresa > 0) {

            Cestas cestas = new Cestas(context, f, cuenta, idsession);

            Empresas empresas = new Empresas(context, f, cuenta, idempresa);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(5, 5, 5, 5);

            // The name is bold, kept to one line and cut at the end, while the total below is cut
            // at the start, so the trailing digits of a long amount stay visible.
            TextView txNombre = f.ControlLabel("<b>" + empresas.getNombre() + "</b>", Gravity.START, true);
            txNombre.setSingleLine(true);
            txNombre.setMaxLines(1);
            txNombre.setEllipsize(TextUtils.TruncateAt.END);
            txNombre.setLayoutParams(params);

            // The label uses this screen's currency when f.EsMultiple is set and f.Moneda()
            // otherwise, followed by the formatted basket total.
            TextView txTotal = f.ControlLabel("<b>" + (f.EsMultiple ? currency : f.Moneda()) + " " + f.FormatNumber(cestas.getTotal()) + "</b>", Gravity.END | Gravity.CENTER_VERTICAL, true);
            txTotal.setSingleLine(true);
            txTotal.setMaxLines(1);
            txTotal.setEllipsize(TextUtils.TruncateAt.START);
            txTotal.setLayoutParams(params);
            txTotal.setCompoundDrawablePadding(5);
            txTotal.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_take_order_64, 0);

            layoutEmpresa.addView(txNombre, f.params(1));
            layoutEmpresa.addView(txTotal, f.params(1));

            // A tap on the header opens the current order, passing all of this screen's state,
            // when an order is in progress. Otherwise it opens Clientes flagged to start an order.
            // Both paths finish this activity.
            layoutEmpresa.setOnClickListener(v -> {

                Intent in;
                Bundle bundle;

                if (tomarpedido) {
                    in = new Intent(context, PedidoActual.class);
                    bundle = new Bundle();
                    bundle.putString("idsession", idsession);
                    bundle.putLong("idempresa", idempresa);
                    bundle.putStringArrayList("idmarcas", idmarcas);
                    bundle.putStringArrayList("idfabricantes", idfabricantes);
                    bundle.putString("observaciones", observaciones);
                    bundle.putLong("idempresasucursal", idempresasucursal);
                    bundle.putBoolean("tomarpedido", tomarpedido);
                    bundle.putDouble("rate", rate);
                    bundle.putString("currency", currency);

                } else {
                    in = new Intent(context, Clientes.class);

                    bundle = new Bundle();
                    // This branch uses the session from f.getIdSession(), not the idsession field.
                    bundle.putString("idsession", f.getIdSession());
                    bundle.putBoolean("acciontomarpedido", true);
                }

                in.putExtras(bundle);
                startActivity(in);
                finish();
            });

        } else {
            layoutEmpresa.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Cancels and dismisses any dialog the helper still holds, then drops the reference so it
        // is not reused.
        if (f != null && f.dialog != null) {
            f.dialog.cancel();
            f.dialog.dismiss();
            f.dialog = null;
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The titles follow the page order, with Categories at position 0 and Seasons at position
        // 1. The adapter must report at most two pages, because the mediator indexes this array by
        // position.
        final String[] titulos = {getString(R.string.Categorias), getString(R.string.Temporadas)};

        viewPager.setAdapter(adapterTabCategorias);

        new TabLayoutMediator(layoutTabCategorias, viewPager, (tab, position) -> tab.setText(titulos[position])).attach();

        // For example, seleccion 1 with two tabs selects Seasons, and 2 is skipped; the null check
        // covers an index the layout cannot resolve.
        if (seleccion < layoutTabCategorias.getTabCount()) {
            TabLayout.Tab tab = layoutTabCategorias.getTabAt(seleccion);
            if (tab != null) tab.select();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the selected account each time the screen returns to the foreground.
        f.getCuentaSeleccionada();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        // These keys match those read back in onCreate; a key missing here would fall back to the
        // extras value after a recreation.
        state.putLong("idempresa", idempresa);
        state.putStringArrayList("idmarcas", idmarcas);
        state.putStringArrayList("idfabricantes", idfabricantes);
        state.putString("idsession", idsession);
        state.putBoolean("tomarpedido", tomarpedido);
        state.putInt("seleccion", seleccion);
        state.putInt("idtemporada", idtemporada);
        state.putString("observaciones", observaciones);
        state.putLong("idempresasucursal", idempresasucursal);
        state.putDouble("rate", rate);
        state.putString("currency", currency);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
          // The back key is always handled through Atras, whose result is returned as is.
          return Atras();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menucategorias, menu);
        return(super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Take Order and Current Order swap with tomarpedido. Categories and grid are always
        // hidden on this screen, and the PDF item follows f.DescargarCatalaogoPDF.
        menu.findItem(R.id.menutomarpedido).setVisible(!tomarpedido);
        menu.findItem(R.id.menupedidoactual).setVisible(tomarpedido);

        menu.findItem(R.id.menucategorias).setVisible(false);
        menu.findItem(R.id.menugrid).setVisible(false);
        menu.findItem(R.id.menudescargarproductos).setVisible(f.DescargarCatalaogoPDF);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        Intent in;
        Bundle bundle;

        int id = item.getItemId();

        // Each navigation item starts its target and finishes this activity, so this screen does
        // not stay behind it.
        if (id == R.id.menuprincipal) {
            in = new Intent(context, MenuPrincipal.class);
            startActivity(in);
            finish();

        } else if (id == R.id.menutomarpedido) {

            // The item is hidden while an order is in progress, so the message branch covers the
            // case where it still fires.
            if (!tomarpedido) {
                in = new Intent(context, Clientes.class);
                startActivity(in);
                finish();
            } else {
                f.MensajeCorto(context, getString(R.string.YaHayPedidoCurso));
            }

        } else if (id == R.id.menuayuda) {
            ShowCaseHelpView.Categorias(this, f, cuenta);

        } else if (id == R.id.menupedidoactual) {

            // Opens the current order with the same state bundle as the header click; without an
            // order in progress it tells the user to create one first.
            if (tomarpedido) {
                in = new Intent(context, PedidoActual.class);

                bundle = new Bundle();
                bundle.putString("idsession", idsession);
                bundle.putLong("idempresa", idempresa);
                bundle.putStringArrayList("idmarcas", idmarcas);
                bundle.putStringArrayList("idfabricantes", idfabricantes);
                bundle.putString("observaciones", observaciones);
                bundle.putLong("idempresasucursal", idempresasucursal);
                bundle.putBoolean("tomarpedido", tomarpedido);
                bundle.putDouble("rate", rate);
                bundle.putString("currency", currency);
                in.putExtras(bundle);
                startActivity(in);
                finish();
            } else {
                f.AlertDialog(getString(R.string.DebeCrearPedido));
            }

        } else if (id == R.id.menudescargarproductos) {
            // The PDF catalog is requested only when a network is available, for the current
            // company and currency.
            if (f.isNetworkAvailable(context)) {
                f.AlertDialogCatalogoPdf(idempresa, currency);
            } else {
                f.AlertDialog(R.string.ErrorSinConexion);
            }

        } else if (id == R.id.menupedidos) {
            in = new Intent(context, Pedidos.class);
            startActivity(in);
            finish();

        } else if (id == R.id.menucategorias) {
            in = new Intent(context, Categorias.class);

            bundle = new Bundle();
            bundle.putString("idsession", idsession);
            bundle.putLong("idempresa", idempresa);
            bundle.putStringArrayList("idmarcas", idmarcas);
            bundle.putStringArrayList("idfabricantes", idfabricantes);
            bundle.putString("observaciones", observaciones);
            bundle.putLong("idempresasucursal", idempresasucursal);
            bundle.putBoolean("tomarpedido", tomarpedido);
            bundle.putDouble("rate", rate);
            bundle.putString("currency", currency);

            in.putExtras(bundle);
            startActivity(in);
            finish();

        } else if (id == R.id.menuclientes) {
            in = new Intent(context, Clientes.class);
            startActivity(in);
            finish();

        } else if (id == R.id.menusearch) {
            // The search dialog receives the order context so results can continue the current
            // order.
            f.AlertSearchDialog(this, false, true, tomarpedido, idsession, idempresa, observaciones, currency, rate, idempresasucursal);

        } else if (id == R.id.menuacercade) {
            f.AcercaDeDialog(this);

        } else if (id == android.R.id.home) {
            return Atras();

        }

        // Only the home item reports its own result; every other item returns false, even after it
        // is handled.
        return false;
    }

    /**
     * Decides where back navigation leads. It returns false when it only shows the postpone dialog
     * and true once it has navigated.
     */
    boolean Atras() {

        PedidosEnviados pedidosenviados = new PedidosEnviados(context, f, cuenta, idsession);
        Cestas cestas = new Cestas(context, f, cuenta, idsession);

        // Example: with an order in progress, no sent order and a basket count of 3, the dialog
        // asks to postpone. With a count of 0 it goes straight to Clientes.
        if (tomarpedido && !pedidosenviados.getExiste() && cestas.getCount() > 0) {

            f.AlertDialogGo(getString(R.string.PosponerPedido),
                    getString(R.string.PosponerPedidoMensaje),
                    R.string.Si,
                    0,
                    R.string.No,
                    (di, id) -> {
                        // Yes closes the dialog and goes to the main menu, leaving the basket as
                        // it is.
                        di.cancel();
                        di.dismiss();

                        Intent in = new Intent(context, MenuPrincipal.class);
                        startActivity(in);
                        finish();
                    },
                    null,
                    (di, id) -> {
                    // No only closes the dialog, so the user stays on this screen.
                    di.cancel();
                    di.dismiss();
                    });

            return false;

        } else {

            // With an order in progress it returns to Clientes to pick an action; without one it
            // goes to the main menu.
            if (tomarpedido) {

                Intent in = new Intent(this, Clientes.class);

                Bundle bundle = new Bundle();
                bundle.putString("idsession", f.getIdSession());
                bundle.putBoolean("acciontomarpedido", true);
                in.putExtras(bundle);

                startActivity(in);
                finish();
            } else {
                Intent in = new Intent(context, MenuPrincipal.class);
                startActivity(in);
                finish();
            }
        }

        return true;
    }
}
