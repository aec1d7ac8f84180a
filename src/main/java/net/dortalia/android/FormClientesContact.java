/*
 * Shows one company's contacts in a two-column grid, lets the user add contacts through a dialog,
 * and then moves on to the branches screen. onCreate first checks App.getID() and the account id;
 * when either is zero it sends the user to Main. Otherwise it loads the company named by the
 * "idempresa" extra and gives its id and contact list to AdapterContactos, and the add dialog from
 * Funciones receives that same adapter. Every way out of this screen starts the next activity and
 * then calls finish(), and only the main-menu item does so without passing "idempresa".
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

import net.dortalia.android.adapters.AdapterContactos;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.EmpresasContactos;
import net.dortalia.android.funciones.Funciones;

public class FormClientesContact extends AppCompatActivity {
    Context context;
    Funciones f;
    Empresas empresa;

    public void onCreate(Bundle savedInstanceState) {
        this.context = this;
        f = new Funciones(this);
        // finish() does not end this method, so it returns right after Main is started.
        if (App.getID() == 0 || f.Cuenta.getId() == 0) {
            startActivity(new Intent(this.context, Main.class));
            finish();
            // super.onCreate still runs on the redirect path, because an activity must call
            // through to it before onCreate returns.
            super.onCreate(savedInstanceState);
            return;
        }
        this.f.ActionBar(R.string.Contactos);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_cliente_contact);

        empresa = new Empresas(context, f, f.Cuenta);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without an "idempresa" extra getDatos is not called, so the adapter and both buttons
            // use the Empresas object as it was constructed.
            empresa.getDatos(bundle.getLong("idempresa"));
        }

        // The adapter gets the company id and the list once, here; the add button reads the list
        // size again on each click.
        AdapterContactos adapterContactos = new AdapterContactos(this, f, empresa.getIdEmpresa(), empresa.getContactosList());

        Button btnAgregar = findViewById(R.id.btnAgregar);
        Button btnSiguiente = findViewById(R.id.btnSiguiente);

        btnAgregar.setOnClickListener(view -> {
            // Each click builds a new EmpresasContactos with id 0L and passes it to
            // AlertViewContacto along with the adapter and the list's current size, so with three
            // contacts shown the size passed is 3.
            EmpresasContactos emp = new EmpresasContactos(context, f, 0L);
            f.AlertViewContacto(this, empresa.getIdEmpresa(), emp, adapterContactos, null, null, empresa.getContactosList().size(), false);
        });

        btnSiguiente.setOnClickListener(view -> {
            // Next carries only the company id forward, and finish() keeps this screen off the
            // back stack.
            Intent nIntent = new Intent(context, FormClientesSucursal.class);
            Bundle b = new Bundle();
            b.putLong("idempresa", empresa.getIdEmpresa());
            nIntent.putExtras(b);
            startActivity(nIntent);
            finish();
        });

        RecyclerView rv = findViewById(R.id.recyclerView);
        // Up to 25 off-screen item views are kept before they are recycled.
        rv.setItemViewCacheSize(25);
        rv.setDrawingCacheEnabled(true);
        rv.setNestedScrollingEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
        rv.setItemAnimator(new DefaultItemAnimator());
        // Two columns, vertical scrolling, not reversed.
        rv.setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false));
        rv.setAdapter(adapterContactos);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only after onCreate.
        f.getCuentaSeleccionada();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menuclientes, menu);
        // The shared client menu's search item is hidden because onOptionsItemSelected has no
        // branch for it.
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
            // The activity's class name is appended to the query, so each screen asks for its own
            // help page.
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
        // A dialog still open when the activity is destroyed is closed and the field cleared, so
        // Funciones no longer refers to it.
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
        // The back key goes through Atras before the default handling in super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Atras();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared by the back key and the toolbar home button: it opens ClientesPerfil for the same
     * company and ends this activity.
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
