/*
 * Shows customers in a pager whose tabs are a listing, visits and a new-customer form; an account
 * whose profile is "cliente" keeps only the listing tab. Flags come from the intent extras and
 * then from the saved state. onCreate trims the tabs, and onPostCreate then builds the adapter
 * from the trimmed tab count and labels the pages. Back returns to an unfiltered customer screen
 * when a filter was shown, otherwise to the main menu.
 */
package net.dortalia.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import net.dortalia.android.adapters.AdapterTabClientes;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

public class Clientes extends AppCompatActivity {

    Context context;

    String filtro = "";
    /**
     * A non-zero value marks a filtered view, and it changes where Atras leads.
     */
    int showfiltro = 0;
    AdapterTabClientes adapterTabClientes;

    TabLayout layoutTabClientes = null;
    ViewPager2 viewPager;

    boolean acciontomarpedido = false;
    /**
     * True only when the account profile equals "cliente"; it reduces the pager to the listing
     * page.
     */
    boolean perfil_no_autorizado = false;

    Funciones f;
    Cuentas cuenta;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        context = this;

        f = new Funciones(this);

        // finish() does not stop this method, so it returns right after Main is started.
        if (App.getID() == 0 || f.Cuenta.getId() == 0) {
            Intent in = new Intent(context, Main.class);
            startActivity(in);
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        cuenta = f.Cuenta;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            acciontomarpedido = extras.getBoolean("acciontomarpedido");
            showfiltro = extras.getInt("showfiltro");
            filtro = extras.getString("filtro");
        }

        if (savedInstanceState != null) {
            acciontomarpedido = savedInstanceState.getBoolean("acciontomarpedido");
            showfiltro = savedInstanceState.getInt("showfiltro");
            filtro = savedInstanceState.getString("filtro");
        }

        // The title is chosen before super.onCreate: Action when arriving to take an order,
        // Customers otherwise.
        if (acciontomarpedido) {
            f.ActionBar(R.string.Accion);
        } else {
            f.ActionBar(R.string.Clientes);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.clientes);

        layoutTabClientes = findViewById(R.id.layoutTabClientes);
        viewPager = (ViewPager2) findViewById(R.id.viewPager);

        perfil_no_autorizado = cuenta.getPerfil().equals("cliente");

        if (perfil_no_autorizado) {
            // se remueve 'visitas' y 'nuevo'
            layoutTabClientes.removeTabAt(1);
            layoutTabClientes.removeTabAt(1);
        }
    }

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
    protected void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        state.putBoolean("acciontomarpedido", acciontomarpedido);
        state.putString("filtro", filtro);
        state.putInt("showfiltro", showfiltro);

    }

    @Override
    protected void onResume() {
        super.onResume();

        f.getCuentaSeleccionada();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menuclientes, menu);
        return(super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Atras();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menuprincipal) {
            Intent in = new Intent(context, MenuPrincipal.class);
            startActivity(in);
            finish();

        } else if (id == R.id.menusearch) {
            // Customer search runs outside any order context, with no session, company 0, the base
            // currency and a rate of 0.
            f.AlertSearchDialog(this, true, false, acciontomarpedido, "", 0, "", f.MonedaBase, 0, 0);

        } else if (id == R.id.menuacercade) {
            f.AcercaDeDialog(this);

        } else if (id == R.id.menuayuda) {
            // The first tab gets the guided help overlay; any other tab opens a web help page
            // whose query is this activity's local class name.
            if (layoutTabClientes.getSelectedTabPosition() == 0) {
                ShowCaseHelpView.Clientes(this, f, cuenta);
            } else {
                String url = "https://www.catalogapp.example/mobile/help.aspx?q=" + this.getLocalClassName();
                f.AlertWebViewDialog(url);
            }

        } else if (id == android.R.id.home) {
            Atras();

        }

        // Every item returns false, including those handled above.
        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // getTabCount reflects the removal done in onCreate, so the adapter page count matches the
        // visible tabs.
        adapterTabClientes = new AdapterTabClientes(this, layoutTabClientes.getTabCount(), acciontomarpedido, showfiltro, filtro, perfil_no_autorizado);

        String[] titulos = {getString(R.string.Listado), getString(R.string.Visita), getString(R.string.Nuevo)};
        // For the restricted profile, the titles and icons shrink to one entry each, so position 0
        // is the only index the mediator asks for.
        final String[] titulos_final = perfil_no_autorizado ? new String[]{getString(R.string.Listado)} : titulos;

        // Only the New tab gets an icon; the null entries leave the other tabs without one.
        Drawable[] iconos = {
                                null,
                                null,
                                ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_add_customer_64,null)
        };

        final Drawable[] iconos_final = perfil_no_autorizado ? new Drawable[] { null } : iconos;

        viewPager.setAdapter(adapterTabClientes);

        new TabLayoutMediator(layoutTabClientes, viewPager, (tab, position) -> {
            tab.setText(titulos_final[position]);
            if (iconos_final[position] != null) {
                tab.setIcon(iconos_final[position]);
            }
        }).attach();
    }

    /**
     * When a filter was shown, back starts a fresh Clientes with the filter cleared and the order
     * action flag set, otherwise it opens the main menu. Either way this instance finishes.
     */
    void Atras() {

        Intent in;

        if (showfiltro != 0) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("showvisitas", true);
            bundle.putInt("showfiltro", 0);
            bundle.putString("filtro", "");
            bundle.putBoolean("acciontomarpedido", true);
            bundle.putInt("paginaactual", 0);
            bundle.putInt("i", 0);

            in = new Intent(context, Clientes.class);
            in.putExtras(bundle);
            startActivity(in);
        } else {
            in = new Intent(context, MenuPrincipal.class);
            startActivity(in);
        }

        finish();
    }
}
