/*
 * Runs the sync screen for the selected account: onCreate decides whether the connect button may
 * start a sync, a tap starts one through funciones.IniciarSynch, and MyBroadcastReceiver then
 * redraws the button, status text, error text, progress bar and menu from UPDATE and COMPLETE
 * broadcasts. The button's label doubles as its state, and the click handler attached to it
 * changes as broadcasts arrive. The receiver is created and registered in onStart or onResume and
 * unregistered in onPause, so updates reach the screen only between those calls. Button, status,
 * progress and error texts survive recreation through the saved state, but click handlers are
 * rebuilt by onCreate, not restored.
 */
package net.dortalia.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dortalia.android.funciones.Connectivity;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.PedidosEnviados;

public class Prefs extends AppCompatActivity {
    Context context;
    Funciones funciones;
    Menu menu;
    Button btnConectar;
    TextView txtStatus, txtError;
    ProgressBar progressBar;
    CheckBox chkForzarImagenes;
    Cuentas cuenta;
    MyBroadcastReceiver myBroadcastReceiver;
    /**
     * Holds the account id from the latest broadcast's "id" extra and stays 0 until one arrives;
     * the retry listener and Atras both read it, so a sync for another account changes where Back
     * goes.
     */
    int idCuentaSynch = 0;
    PedidosEnviados pedidoenviado = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = this;
        funciones = new Funciones(context);
        // finish() does not end onCreate, so the method returns right after Main is started.
        if (App.getID() == 0 || funciones.Cuenta.getId() == 0) {
            // super.onCreate is still called on this early path because an Activity whose onCreate
            // returns without calling it fails with SuperNotCalledException.
            super.onCreate(savedInstanceState);
            startActivity(new Intent(context, Main.class));
            finish();
            return;
        }

        // From here on cuenta refers to the same object as funciones.Cuenta, so sync flags set
        // through either are seen by both.
        cuenta = funciones.Cuenta;

        //region PERSONALIZAMOS LA ActionBar
        funciones.ActionBar(R.string.Sincronizacion);
        //endregion

        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs);

        // Built before the views are wired so the open-orders check further down can query it.
        this.pedidoenviado = new PedidosEnviados(context, funciones, cuenta);
        btnConectar = findViewById(R.id.cmdConectar);
        txtStatus = findViewById(R.id.txtStatus);
        txtError = findViewById(R.id.txtError);
        txtError.setGravity(Gravity.CENTER_HORIZONTAL);
        progressBar = findViewById(R.id.progressBar);
        chkForzarImagenes = findViewById(R.id.chkForzarImagenes);

        // The image checkbox is live only when no sync is flagged and
        // funciones.NoEsServiceRunning() returns true; otherwise the button is hidden and the box
        // disabled, so a running sync cannot be restarted from this screen.
        if (!cuenta.getSincronizando() && funciones.NoEsServiceRunning()) {
            chkForzarImagenes.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // Checking the box asks for confirmation: Si keeps it checked, while No
                    // unchecks it, which fires this listener again with isChecked false and
                    // therefore opens no second dialog.
                    funciones.AlertDialogGo(
                            getString(R.string.ForzarImagenes),
                            getString(R.string.ForzarImagenesMensaje),
                            R.string.Si,
                            0,
                            R.string.No,
                            (dialog, which) -> {
                            },
                            null,
                            (dialog, which) -> chkForzarImagenes.setChecked(false));
                }
            });
        } else {
            btnConectar.setVisibility(View.GONE);
            chkForzarImagenes.setEnabled(false);
            txtError.setText(R.string.SincronizandoDispositivo);
        }

        // When funciones.DescargarImagen is false the image option is hidden entirely, whatever
        // enabled state the block above left it in.
        if (!funciones.DescargarImagen) {
            chkForzarImagenes.setVisibility(View.GONE);
        }

        // Restoring the saved views runs before the connectivity checks, so any label or message
        // those checks set below overrides the restored one.
        if (savedInstanceState != null) {
            btnConectar.setVisibility(savedInstanceState.getInt("btVisibility"));
            btnConectar.setText(savedInstanceState.getString("btsetText"));
            txtStatus.setText(savedInstanceState.getString("txtStatus"));
            progressBar.setProgress(savedInstanceState.getInt("progressBar"));
            txtError.setText(savedInstanceState.getString("errormsn"));
        }

        // Click handlers are attached only when the network is available and also fast. If the
        // service is running or a sync is flagged, none is attached here, and the button stays
        // without a handler until a COMPLETE broadcast gives it one.
        if (funciones.isNetworkAvailable(context) && Connectivity.isConnectedFast(context)) {
            if (funciones.NoEsServiceRunning()) {
                try {
                    if (!cuenta.getSincronizando()) {
                        // Orders left open block a new sync: the button is relabelled to open
                        // Pedidos with seleccion 1, and the image box is disabled.
                        if (pedidoenviado.getHayPedidosSinCerrar() > 0) {
                            chkForzarImagenes.setEnabled(false);
                            btnConectar.setText(getString(R.string.IraPedidos));
                            btnConectar.setOnClickListener(view -> {
                                Intent intent = new Intent(context, Pedidos.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("seleccion", 1);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                            });
                            txtError.setTextColor(Color.GRAY);
                            txtError.setText(getString(R.string.ErrorHayPedidosSinCerrar));
                        } else {
                            btnConectar.setOnClickListener(view -> {
                                // The button label doubles as state. Only the ConectarServidor or
                                // VolverIntentarlo label starts a sync, Aceptar leaves the screen, and any other
                                // label means a sync is already under way. Checking
                                // getSincronizando as well blocks a second tap from starting a
                                // second sync.
                                if (!cuenta.getSincronizando() && (btnConectar.getText().equals(getString(R.string.ConectarServidor)) || btnConectar.getText().equals(getString(R.string.VolverIntentarlo)))) {
                                    try {
                                        // IniciarSynch runs before the flag is set, so if it
                                        // throws, the catch below clears the flag and shows the
                                        // exception message in red instead of the waiting text.
                                        funciones.IniciarSynch(
                                                Prefs.this,
                                                cuenta,
                                                chkForzarImagenes.isChecked(),
                                                cuenta.Synch.Reintentar);
                                        cuenta.setSincronizando(true, App.getID());
                                        progressBar.setIndeterminate(true);
                                        progressBar.setVisibility(View.VISIBLE);
                                        txtError.setVisibility(View.VISIBLE);
                                        txtError.setText(HtmlCompat.fromHtml("<font color=\"gray\"><small>" + context.getString(R.string.Esperando) + "</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                                    } catch (Exception e) {
                                        Funciones.CrashlyticsLogException(e);
                                        cuenta.setSincronizando(false, App.getID());
                                        progressBar.setVisibility(View.GONE);
                                        txtError.setText(HtmlCompat.fromHtml("<font color=\"red\"><small>" + e.getMessage() + "</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                                    }
                                } else {
                                    if (btnConectar.getText().equals(getString(R.string.Aceptar))) {
                                        Atras();
                                    } else {
                                        funciones.MensajeCorto(context, R.string.SincronizarStatusenProgreso);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    Funciones.CrashlyticsLogException(e);
                    e.printStackTrace();
                }
            }
        } else {
            // Without a usable connection the button is greyed, disabled and stripped of any
            // listener. The message depends on isConnectedFast alone: network unavailable but
            // isConnectedFast true gives ErrorSinConexion, while isConnectedFast false gives
            // ErrorConexionInestable.
            chkForzarImagenes.setEnabled(false);
            btnConectar.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.botones_degradado_cancel, null));
            btnConectar.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorGrisClaro, null));
            btnConectar.setEnabled(false);
            btnConectar.setOnClickListener(null);
            txtError.setTextColor(Color.RED);
            if (Connectivity.isConnectedFast(context)) {
                txtError.setText(getString(R.string.ErrorSinConexion));
            } else {
                txtError.setText(getString(R.string.ErrorConexionInestable));
            }
        }
    }

    /**
     * Turns the sync broadcasts into screen state using the extras "error", "TEXT", "progress" and
     * "id". COMPLETE shows the menu again and leaves the button labelled Aceptar, VolverIntentarlo
     * or RevisarPedido, each with its own handler; UPDATE hides the button and shows progress.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        public final String TAG = "MyBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras leave the defaults: no error, null text and progress 0, and
            // idCuentaSynch keeps whatever value it already had.
            Bundle extras = intent.getExtras();
            String strText = null;
            boolean boError = false;
            int intProgreso = 0;
            if (extras != null) {
                boError = extras.getBoolean("error");
                strText = extras.getString("TEXT");
                intProgreso = extras.getInt("progress");
                idCuentaSynch = extras.getInt("id");
            }

            // The account rebuilt here is the one the broadcast names, which may differ from the
            // screen's own cuenta.
            Cuentas cuenta = new Cuentas(context, funciones, idCuentaSynch);
            if (intent.getAction() == null) {
                Log.d(TAG, "onReceive: Intent getAction NULL");
                return;
            }
            if (intent.getAction().equals("net.dortalia.andoid.COMPLETE")) {
                // menu stays null until onCreateOptionsMenu runs; the NullPointerException this
                // loop would then throw is caught and logged, so the rest of the update still
                // happens.
                try {
                    for (int i = 0; i < menu.size(); i++) {
                        menu.getItem(i).setVisible(true);
                    }
                } catch (Exception ex) {
                    Funciones.CrashlyticsLogException(ex);
                }
                // Clears the sync flag for the broadcast's account, not necessarily the one
                // selected on this screen.
                cuenta.setSincronizando(false, idCuentaSynch);
                txtStatus.setText(getString(R.string.SincronizacionCompleta));
                btnConectar.setText(R.string.Aceptar);
                btnConectar.setVisibility(View.VISIBLE);
                btnConectar.setEnabled(true);
                chkForzarImagenes.setEnabled(true);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(false);
                // On error the success labels set just above are replaced, and txtError takes the
                // raw text even when it is null.
                if (boError) {
                    txtStatus.setText(R.string.ProcesoTerminadoconError);
                    btnConectar.setText(getString(R.string.VolverIntentarlo));
                    txtError.setText(strText);
                    if (strText != null) {
                        txtError.setVisibility(View.VISIBLE);
                        // Messages are lowercased with Locale.ROOT so matching does not depend on
                        // the device language. For example "Error: Pedido #45 supera la cantidad"
                        // goes to ErrorPedidoProductoModificado and "Error: Pedido #45 producto
                        // agotado" to ErrorPedidoProductosAgotados; both branches first need the
                        // "error: pedido #" marker.
                        if (strText.toLowerCase(Locale.ROOT).contains("error: pedido #") && strText.toLowerCase(Locale.ROOT).contains("supera") && strText.toLowerCase(Locale.ROOT).contains("cantidad")) {
                            Cuentas.ErrorPedidoProductoModificado(context, funciones, cuenta, strText, txtError);
                        } else if (strText.toLowerCase(Locale.ROOT).contains("error: pedido #") && (strText.toLowerCase(Locale.ROOT).contains("agotado") || strText.toLowerCase(Locale.ROOT).contains("descontinuado"))) {
                            Cuentas.ErrorPedidoProductosAgotados(context, funciones, cuenta, strText, txtError);
                        } else {
                            // Otherwise the text is searched for a session id: one or more digits,
                            // one character from M, | or W, a hyphen, then nine or more word
                            // characters, as in "12W-abcdefghi". A match turns both the button and
                            // the error text into links to that order.
                            Pattern p = Pattern.compile("(\\d+[M|W]-[\\w]{9,})");
                            Matcher m = p.matcher(strText);
                            if (m.find()) {
                                String idSession = m.group(1);
                                btnConectar.setText(R.string.RevisarPedido);
                                // Before opening PedidoActual the selected account is switched to
                                // the synced one, and the extras carry the company id, currency
                                // and rate read from the order stored under that session. The
                                // receiver's context is finished only when it is an Activity.
                                btnConectar.setOnClickListener(view -> {
                                    PedidosEnviados pedidoenviado = new PedidosEnviados(context, funciones, cuenta, idSession);
                                    Bundle b = new Bundle();
                                    App.setID(idCuentaSynch);
                                    b.putLong("idempresa", pedidoenviado.getIdEmpresa());
                                    b.putString("idsession", idSession);
                                    b.putBoolean("tomarpedido", true);
                                    b.putInt("id", idCuentaSynch);
                                    b.putString("currency", pedidoenviado.getCurrency());
                                    b.putDouble("rate", pedidoenviado.getRate());
                                    Intent intent1 = new Intent(context, PedidoActual.class);
                                    intent1.putExtras(b);
                                    context.startActivity(intent1);
                                    if (context instanceof Activity) {
                                        ((Activity) context).finish();
                                    }
                                });
                                // Same navigation as the button, so tapping the error message also
                                // opens the order.
                                txtError.setOnClickListener(view -> {
                                    PedidosEnviados pedidoenviado = new PedidosEnviados(context, funciones, cuenta, idSession);
                                    Bundle b = new Bundle();
                                    App.setID(idCuentaSynch);
                                    b.putLong("idempresa", pedidoenviado.getIdEmpresa());
                                    b.putString("idsession", idSession);
                                    b.putInt("id", idCuentaSynch);
                                    b.putBoolean("tomarpedido", true);
                                    b.putString("currency", pedidoenviado.getCurrency());
                                    b.putDouble("rate", pedidoenviado.getRate());
                                    Intent intent1 = new Intent(context, PedidoActual.class);
                                    intent1.putExtras(b);
                                    context.startActivity(intent1);
                                    if (context instanceof Activity) {
                                        ((Activity) context).finish();
                                    }
                                });
                            }
                            // The red colour applies whenever neither order-error pattern matched,
                            // whether or not a session id was found.
                            txtError.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorRojoDortaLia, null));
                        }
                    }
                }

                // After COMPLETE this listener replaces the earlier one, except the Revisar pedido
                // link's. Aceptar, set on success, goes back. Any other label restarts the sync for
                // the account in idCuentaSynch, with the current image checkbox value.
                View.OnClickListener listener = view -> {
                    try {
                        if (btnConectar.getText().equals(getString(R.string.Aceptar))) {
                            Atras();
                        } else {
                            // A new Cuentas is built on each tap, so the retry targets the account
                            // named by the last broadcast rather than the screen's own cuenta.
                            Cuentas cuentaSynch = new Cuentas(context, funciones, idCuentaSynch);
                            funciones.IniciarSynch(
                                    context,
                                    cuentaSynch,
                                    chkForzarImagenes.isChecked(),
                                    cuentaSynch.Synch.Reintentar);
                            cuentaSynch.setSincronizando(true, idCuentaSynch);
                            progressBar.setIndeterminate(true);
                            progressBar.setVisibility(View.VISIBLE);
                            txtError.setVisibility(View.VISIBLE);
                            txtError.setText(HtmlCompat.fromHtml("<font color=\"gray\"><small>" + context.getString(R.string.Esperando) + "</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                        }
                    } catch (Exception e) {
                        Funciones.CrashlyticsLogException(e);
                        // On failure the flag is cleared through the screen's cuenta object,
                        // passing the synced account's id.
                        Prefs.this.cuenta.setSincronizando(false, idCuentaSynch);
                        progressBar.setVisibility(View.GONE);
                        txtError.setText(HtmlCompat.fromHtml("<font color=\"red\"><small>" + e.getMessage() + "</small></font>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                    }
                };

                // RevisarPedido keeps the order-opening handler set above; replacing it would make
                // the button retry the sync instead.
                if (!btnConectar.getText().equals(getString(R.string.RevisarPedido)))
                    btnConectar.setOnClickListener(listener);

            } else {
                // UPDATE broadcasts hide every menu item and the button, so nothing else can be
                // started while progress is shown; COMPLETE shows them again.
                try {
                    for (int i = 0; i < menu.size(); i++) {
                        menu.getItem(i).setVisible(false);
                    }
                } catch (Exception e) {
                    Funciones.CrashlyticsLogException(e);
                    e.printStackTrace();
                }
                btnConectar.setText(getString(R.string.Sincronizacion));
                btnConectar.setVisibility(View.GONE);
                btnConectar.setEnabled(false);

                String strMensaje = (strText == null) ? "" : strText;

                // A note is appended when the sync belongs to an account other than the selected
                // one. An id of 0 never adds it, and 0 is what idCuentaSynch holds until some
                // broadcast sets it.
                if (App.getID() != idCuentaSynch && idCuentaSynch > 0) {
                    strMensaje += "\n" + context.getString(R.string.SincronizarOtraCuenta);
                }

                txtStatus.setText(strMensaje);
                txtError.setText("");
                chkForzarImagenes.setEnabled(false);
                // Progress 0 shows an indeterminate bar and any other value a determinate one; for
                // example 40 shows the bar filled to 40.
                progressBar.setProgress(intProgreso);
                progressBar.setIndeterminate(intProgreso == 0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            funciones.getCuentaSeleccionada();

            // onStart has already created and registered a receiver before the first onResume, so
            // this registers again only after an onPause cleared the field without a stop in
            // between.
            if (myBroadcastReceiver == null) {
                myBroadcastReceiver = new MyBroadcastReceiver();
                RegistrarBroadcast();
            }

        } catch (Exception e) {
            // Failures here are both mailed together with the account and logged.
            funciones.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught; the field is cleared either way, so the next onStart or onResume
            // registers a new one.
            if (myBroadcastReceiver != null)
                unregisterReceiver(myBroadcastReceiver);
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        }
        myBroadcastReceiver = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // A new receiver is made on every start; onPause always runs before a stop and has
            // already cleared the previous one, so only one stays registered.
            myBroadcastReceiver = new MyBroadcastReceiver();
            RegistrarBroadcast();
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog funciones still holds so it does not outlive the activity's window.
        if (funciones != null && funciones.dialog != null) {
            funciones.dialog.cancel();
            funciones.dialog.dismiss();
            funciones.dialog = null;
        }
        try {
            // onPause normally unregistered it already and cleared the field.
            if (myBroadcastReceiver != null)
                unregisterReceiver(myBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //region MENU
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The search item is always hidden here; the configuration item is hidden only when the
        // account is neither syncing nor iniciada, and it is retitled in every case.
        menu.findItem(R.id.menusearch).setVisible(false);

        if (!cuenta.getSincronizando() && !cuenta.getIniciada()) {
            menu.findItem(R.id.menuconfiguracion).setVisible(false);
        }

        menu.findItem(R.id.menuconfiguracion).setTitle(getString(R.string.Sincronizacion));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menupedido) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menuprincipal, menupedido);
        // Kept so the receiver can show or hide these items while a sync runs.
        this.menu = menupedido;
        return super.onCreateOptionsMenu(menupedido);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.menusearch) {
            // Search is refused with a short message while the account is syncing.
            if (!cuenta.getSincronizando()) {
                funciones.AlertSearchDialog(this, true, false, true, "", 0,
                        "", funciones.MonedaBase, 0, 0);

            } else {
                funciones.MensajeCorto(context, getString(R.string.xSincronizarMensaje));
            }
        } else if (itemId == R.id.menuprincipal) {
            startActivity(new Intent(context, MenuPrincipal.class));
            finish();
        } else if (itemId == R.id.menucerrarsalir) {
            // Only the Si handler closes the session of the selected account and finishes; No just
            // closes the dialog.
            funciones.AlertDialogGo(getString(R.string.Salir), getString(R.string.PreguntaCerrarSesion), R.string.Si, 0, R.string.No, (dialog, which) -> {
                dialog.cancel();
                dialog.dismiss();
                Cuentas.CerrarSession(this.context, App.getID());
                finish();
            }, null, (dialog, which) -> {
                dialog.cancel();
                dialog.dismiss();
            });
        } else if (itemId == R.id.menuayuda) {
            // The help page's query is this activity's class name relative to the package, so each
            // screen asks for its own help.
            String ayudaURL = "https://www.apphelp.example/mobile/help.aspx?q=" + getLocalClassName();
            funciones.AlertWebViewDialog(ayudaURL);
        } else if (itemId == R.id.menuacercade) {
            funciones.AcercaDeDialog(this);
        } else if (itemId == android.R.id.home) {
            Atras();
        }
        // Returns false for every item, including those handled above.
        return false;
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Atras already starts the next screen and finishes, and the key is then still passed to
        // the superclass.
        if (keycode == KeyEvent.KEYCODE_BACK) {
            Atras();
        }
        return super.onKeyDown(keycode, e);
    }
    //endregion

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These five values are read back in onCreate under the same keys.
        outState.putInt("btVisibility", btnConectar.getVisibility());
        outState.putString("txtStatus", txtStatus.getText().toString());
        outState.putInt("progressBar", progressBar.getProgress());
        outState.putString("btsetText", btnConectar.getText().toString());
        outState.putString("errormsn", txtError.getText().toString());
    }

    /**
     * Listens for both sync actions; on Android 13 and later the receiver is registered as not
     * exported, so other apps cannot deliver to it.
     */
    void RegistrarBroadcast() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("net.dortalia.andoid.UPDATE");
            intentFilter.addAction("net.dortalia.andoid.COMPLETE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(myBroadcastReceiver, intentFilter);
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        }
    }

    void Atras() {
        // Until a broadcast sets idCuentaSynch it is 0, while the onCreate guard requires a
        // non-zero App.getID(), so Back then starts Main. MenuPrincipal is chosen only once the
        // synced account matches the selected one and NoEsServiceRunning returns true.
        if (funciones.NoEsServiceRunning() && App.getID() == idCuentaSynch) {
            startActivity(new Intent(context, MenuPrincipal.class));
        } else {
            startActivity(new Intent(context, Main.class));
        }
        finish();
    }
}
