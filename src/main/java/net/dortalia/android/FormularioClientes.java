/*
 * Shows the customer profile screen by placing a FormClientesFragment in the framelayoutCliente
 * container and handing it the launching intent's extras as its arguments. onCreate sends the user
 * to Main when no app id or account is set. Otherwise it sets the action bar title and adds the
 * fragment once. The Back key and the home button both go through Atras, which reopens Clientes
 * and finishes this activity.
 */
package net.dortalia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import net.dortalia.android.fragments.FormClientesFragment;
import net.dortalia.android.funciones.Funciones;

public class FormularioClientes extends AppCompatActivity {

    Bundle extras;
    Context context;
    Funciones f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Validando actividad
        context 	= this;
        f       	= new Funciones(this);
        // Without an app id or a selected account, this sends the user to Main and finishes.
        // finish() does not return, so onCreate returns right after it.
        if (App.getID() == 0 || f.Cuenta.getId() == 0) {
            startActivity( new Intent(context, Main.class) );
            finish();
            super.onCreate(savedInstanceState);
            return;
        }
        f.ActionBar(R.string.Clientes_Perfil);

        super.onCreate(savedInstanceState);
        setContentView( R.layout.form_cliente );

        // The fragment is added only while the container is empty, so after a configuration change
        // the fragment the system restores is kept and no second one is stacked on it.
        if( getSupportFragmentManager().findFragmentById(R.id.framelayoutCliente) == null ) {
            extras = getIntent().getExtras();

            FormClientesFragment fragment = new FormClientesFragment();
            fragment.setArguments(extras);

            getSupportFragmentManager().beginTransaction().add(R.id.framelayoutCliente, fragment).commit();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // f is checked before its dialog is touched. The dialog reference is cleared after it is
        // closed, so the helper stops holding it once this activity is torn down.
        if(f!=null){
            if(f.dialog!=null){
                f.dialog.cancel();
                f.dialog.dismiss();
                f.dialog = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the selected account each time the screen comes back to the foreground, so an
        // account changed on another screen is picked up here.
        f.getCuentaSeleccionada();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate( R.menu.menuclientes, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through Atras, which starts Clientes and finishes this activity; the
        // event is then still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Atras();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int opcion = item.getItemId();
        switch (opcion) {
            case R.id.menuprincipal:
                startActivity( new Intent( context, MenuPrincipal.class ) );
                finish();
                break;
            case R.id.menusearch:
                f.AlertSearchDialog(this, true, false, false, f.getIdSession(), 0L, "", f.MonedaBase, 0.0, 0L);
                break;
            case R.id.menuayuda:
                String url = "https://www.appsupport.example/mobile/help.aspx?q=" + getLocalClassName();
                f.AlertWebViewDialog(url);
                break;
            case R.id.menuacercade:
                f.AcercaDeDialog(this);
                break;
            case android.R.id.home:
                Atras();
                break;
        }
        // Always returns false, whether or not one of the cases above handled the item.
        return false;
    }

    /**
     * Returns to the Clientes list with idempresa put as an int 0, and finishes so this form is
     * not left under it on the back stack.
     */
    void Atras(){
        Bundle bundle	= new Bundle();
        bundle.putInt("idempresa", 0);

        Intent trigger 	= new Intent(context, Clientes.class);
        trigger.putExtras(bundle);
        startActivity(trigger);
        finish();
    }

}
