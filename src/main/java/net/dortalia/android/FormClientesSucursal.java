/*
 * Shows one company's branches in a single column and leads the user through adding one. The add
 * button opens Mapa in create mode, and the Next button goes to ClientesPerfil. As with the
 * contacts screen, onCreate sends the user to Main when App.getID() or the account id is zero;
 * otherwise it loads the company from the "idempresa" extra. The bundle built for Mapa keeps all
 * incoming extras and overrides four keys, one of which names this class as "returnClass". Each
 * navigation starts the next activity and then calls finish().
 */
package net.dortalia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.dortalia.android.adapters.AdapterSucursales;
import net.dortalia.android.enumeradores.formAction;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.Funciones;

public class FormClientesSucursal extends AppCompatActivity {
    Context context;
    Funciones f;
    Empresas empresa;

    public void onCreate(Bundle savedInstanceState) {
        this.context = this;
        f = new Funciones(this);
        if (App.getID() == 0 || f.Cuenta.getId() == 0) {
            startActivity(new Intent(this.context, Main.class));
            finish();
            // super.onCreate must still run on the redirect path before onCreate returns.
            super.onCreate(savedInstanceState);
            return;
        }
        this.f.ActionBar(R.string.Sucursales);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_cliente_sucursal);

        empresa = new Empresas(context, f, f.Cuenta);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // With no extras, getDatos is skipped and empresa stays as it was constructed.
            empresa.getDatos(bundle.getLong("idempresa"));
        }

        // Unlike the contacts adapter, this one receives only the branch list and no company id.
        AdapterSucursales adapterSucursales = new AdapterSucursales(this, f, empresa.getSucursalesList());

        Button btnAgregar = findViewById(R.id.btnAgregar);
        Button btnSiguiente = findViewById(R.id.btnSiguiente);

        btnAgregar.setOnClickListener(view -> {
            Bundle b = new Bundle();
            // The caller's extras are copied first, so the puts below override "idempresa",
            // "form", "returnClass" and "idempresasucursal", while any other incoming keys pass
            // through to Mapa unchanged.
            if (getIntent() != null && getIntent().getExtras() != null)
                b.putAll(getIntent().getExtras());
            b.putLong("idempresa", empresa.getIdEmpresa());
            // The action travels as the text from formAction.Crear.toString(), not as the enum
            // value.
            b.putString("form", formAction.Crear.toString());
            // getName gives the fully qualified name, net.dortalia.android.FormClientesSucursal.
            b.putString("returnClass", this.getClass().getName());
            // A branch id of 0L is sent together with the create action.
            b.putLong("idempresasucursal", 0L);

            Intent intent = new Intent(context, Mapa.class);
            intent.putExtras(b);
            startActivity(intent);
            // This screen is finished before Mapa appears, so it is not left on the back stack.
            finish();
        });

        btnSiguiente.setOnClickListener(view -> {
            // Next and Atras lead to the same ClientesPerfil screen with the same "idempresa"
            // extra.
            Intent nIntent = new Intent(context, ClientesPerfil.class);

            Bundle b = new Bundle();
            b.putLong("idempresa", empresa.getIdEmpresa());
            nIntent.putExtras(b);

            startActivity(nIntent);
            finish();
        });

        RecyclerView rv = findViewById(R.id.recyclerView);
        rv.setItemViewCacheSize(25);
        rv.setDrawingCacheEnabled(true);
        rv.setNestedScrollingEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
        rv.setItemAnimator(new DefaultItemAnimator());
        // A single column, scrolling vertically.
        rv.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false));
        rv.setAdapter(adapterSucursales);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes back to the foreground.
        f.getCuentaSeleccionada();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menuclientes, menu);
        // Search is hidden because no branch below handles it.
        menu.findItem(R.id.menusearch).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        int i = item.getItemId();
        if (i == R.id.menuprincipal) {
            startActivity(new Intent(context, MenuPrincipal.class));
            finish();
        } else if (i == R.id.menuayuda) {
            // The query is the activity's class name, so the help page matches this screen.
            String uri = "https://www.app-help.example/mobile/help.aspx?q=" + getLocalClassName();
            f.AlertWebViewDialog(uri);
        } else if (i == R.id.menuacercade) {
            f.AcercaDeDialog(this);
        } else if (i == android.R.id.home) {
            Atras();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An open dialog is cancelled, dismissed and dropped from Funciones when the activity is
        // destroyed.
        if (f != null && f.dialog != null) {
            f.dialog.cancel();
            f.dialog.dismiss();
            f.dialog = null;
        }
    }

    /*
        Boton ATRAS fisico
    */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to the company profile before super's default handling runs.
            Atras();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Used by both the back key and toolbar home; it relies on empresa, which onCreate sets only
     * on the non-redirect path.
     */
    void Atras() {
        Intent nIntent = new Intent(this, ClientesPerfil.class);

        Bundle b = new Bundle();
        b.putLong("idempresa", empresa.getIdEmpresa());
        nIntent.putExtras(b);

        startActivity(nIntent);
        finish();
    }
}
