/*
 * Main menu screen for the selected account. onCreate sends the user back to Main when the app id
 * or account id is zero; otherwise it binds the tiles and buttons, and most of them open another
 * activity and finish this one. onPostCreate fills in the account header, the receivables badge
 * and a warning about unclosed orders. It also starts background threads for the review check, the
 * arrived-merchandise check and the app version check, and each thread posts its result as a
 * Message to a handler built on the main thread. GPS tracking starts in onPostCreate and stops on
 * the first non-null location callback or in onDestroy.
 */
package net.dortalia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.util.Date;
import java.util.List;

import net.dortalia.android.adapters.AdapterLlegoMercancia;
import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.Monedas;
import net.dortalia.android.funciones.PedidosEnviados;
import net.dortalia.android.funciones.PedidosxCobrar;
import net.dortalia.android.funciones.ProductosSolicitados;
import net.dortalia.android.funciones.Setup;
import net.dortalia.android.interfaces.MyLatLng;
import net.dortalia.android.json.JsonApp;
import net.dortalia.android.services.GpsReceiver;
import net.dortalia.android.services.GpsServices;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

/**
 * Implements MyLatLng so the GpsReceiver registered in onPostCreate can report locations back
 * through onCallBackLatLng.
 */
public class MenuPrincipal extends AppCompatActivity implements MyLatLng {
    /**
     * Holds this activity itself; it is set first in onCreate and passed to every helper and
     * intent.
     */
    Context context;
    /**
     * Shared helper created in onCreate; it supplies the selected account, flags such as
     * EsMultiple and VenderBloqueado, dialogs and the session id.
     */
    Funciones f;
    /**
     * Account copied from f.Cuenta once the id check in onCreate passes; it is null if the screen
     * redirected to Main.
     */
    Cuentas cuenta;
    /*VIEWS*/ LinearLayout layoutUsuario, layoutCatalogo, layoutAcciones, layoutPedidos, layoutClientes;
    /*services*/ GpsReceiver gpsReceiver;
// ###### INTERFACES & HANDLERS ######
    HandlerEvaluacion handlerEvaluacion;
    /**
     * Both handlers stay null until onPostCreate creates them, so the availability button and the
     * worker threads rely on onPostCreate having run.
     */
    HandlerLlegoMercancia handlerLlegoMercancia;
/*##################################*/
/*######## TEXTOS & BOTONES ########*/
    TextView txtPedidoNotificacion = null, txtUsuario = null, txtClientesNotificacion = null, txtUltimaSincronizacion = null, textViewMensaje = null;
    TextView btnSalir = null, btnSincronizacion = null, btnAvisoDisponibilidad=null;
/*########## IMAGENES/TOGGLES ##########*/
    ImageView imgCuentaLogo, logo_principal;
    /*#############################*/
    final boolean tomarpedido = false;
    /**
     * Counts orders pending collection for the badge; it is built in onCreate and read in
     * onPostCreate.
     */
    PedidosxCobrar pedidoxcobrar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context =this;
        f=new Funciones(this);
        // A zero app id or account id means no usable session, so the user goes back to Main. The
        // early return skips setContentView, and the platform does not run onPostCreate for an
        // activity finished inside onCreate, so the unbound views are never touched there.
        if(App.getID()==0 || f.Cuenta.getId()==0){
            startActivity(new Intent(context, Main.class));
            finish();
            return;
        }
        cuenta = f.Cuenta;
        // Sets the action bar title to the company name before the layout is inflated.
        f.ActionBar(cuenta.getEmpresa());
        setContentView(R.layout.menuprincipal);
        pedidoxcobrar = new PedidosxCobrar(context,f,cuenta);
        btnSincronizacion = findViewById(R.id.btnSincronizacion);
        btnAvisoDisponibilidad = findViewById(R.id.AvisoDisponibilidad);
        btnSalir = findViewById(R.id.btnSalir);
        imgCuentaLogo = findViewById(R.id.imgCuentaLogo);
        logo_principal = findViewById(R.id.logo_principal);
        txtUsuario = findViewById(R.id.txtUsuario);
        txtClientesNotificacion = findViewById(R.id.txtClientesNotificacion);
        txtPedidoNotificacion = findViewById(R.id.txtPedidoNotificacion);
        txtUltimaSincronizacion = findViewById(R.id.txtUltimaSincronizacion);
        textViewMensaje = findViewById(R.id.textViewMensaje);
        // Builds a label such as "Sincronizacion:  05 Mar 2024 14:30" from the account's stored
        // date in the pattern dd MMM yyyy HH:mm.
        String fecha = getString(R.string.Sincronizacion) + ":  " + f.getFecha(cuenta.getFecha(), "dd MMM yyyy HH:mm");
        txtUltimaSincronizacion.setText(fecha);
        txtClientesNotificacion.setEllipsize(TextUtils.TruncateAt.END);
        layoutUsuario = findViewById(R.id.layoutUsuario);
        layoutCatalogo = findViewById(R.id.layoutCatalogo);
        layoutAcciones = findViewById(R.id.layoutAcciones);
        layoutPedidos = findViewById(R.id.layoutPedidos);
        layoutClientes = findViewById(R.id.layoutClientes);
        // The clients badge starts hidden, and nothing in this screen shows it again.
        txtClientesNotificacion.setVisibility(View.GONE);
        if (f.Opcion != null){
            try {
                // The alternate logo is used only when the option administrativo_conectado equals
                // sqlfigo, ignoring case. Any exception while reading the option is reported
                // through f.SendMail, so the default logo stays.
                boolean isSubscribed = f.Opcion.getValor("administrativo_conectado").equalsIgnoreCase("sqlfigo");
                if(isSubscribed) {
                    try {
                        // Picks the dark or the light variant of the alternate logo, following the
                        // app's dark mode setting.
                        if (f.ModoOscuroActivado()) {
                            logo_principal.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_morelynx_sqlfigo_dark, null));
                        }else{
                            logo_principal.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_morelynx_sqlfigo, null));
                        }
                    } catch (Exception e) {
                        Log.getStackTraceString(e);
                    }
                }
            }catch (Exception e){
                f.SendMail(cuenta,e);
            }
        }
        // Passing true forces the availability dialog even when the current product count has
        // already been seen.
        btnAvisoDisponibilidad.setOnClickListener(view -> {
            llegoMercancia(true);
        });
        // Confirmation dialog: Yes closes this screen, and No only dismisses the dialog.
        btnSalir.setOnClickListener(view -> f.AlertDialogGo(getString(R.string.Salir), getString(R.string.PreguntaSalirAplicacion), R.string.Si, 0, R.string.No, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            finish();
        }, null, (dialogInterface, i) -> {
            dialogInterface.cancel();
            dialogInterface.dismiss();
        }));
        // Opens the preferences screen and finishes this one, so returning from it does not land
        // back on this instance.
        btnSincronizacion.setOnClickListener(v -> {
            startActivity(new Intent(this, Prefs.class));
            finish();
        });
        layoutCatalogo.setOnClickListener(v -> Catalogo());
        layoutAcciones.setOnClickListener(v -> TomarPedido());
        layoutPedidos.setOnClickListener(v -> ListadoPedido());
        layoutClientes.setOnClickListener(v -> Clientes());
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Stops the GPS service and unregisters the receiver. If onCallBackLatLng already unregistered
     * it, unregisterReceiver throws IllegalArgumentException, and the catch absorbs that.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            GpsServices.Stop(context);
            if(gpsReceiver !=null)
            unregisterReceiver(gpsReceiver);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        // Closes any dialog still held by the helper so it does not outlive the destroyed
        // activity.
        if (f != null) {
            if (f.dialog != null) {
                f.dialog.cancel();
                f.dialog.dismiss();
                f.dialog = null;
            }
        }
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Reloads the selected account into f before the views are filled.
        f.getCuentaSeleccionada();
        // The help tour starts only when no tour is already showing and the
        // showViewCase_MenuPrincipal setting is not "1".
        if (!ShowCaseHelpView.Mostrando) {
            if (!Configuracion.get(context, Config.showViewCase_MenuPrincipal).equalsIgnoreCase("1")) {
                ShowCaseHelpView.MenuPrincipal(this);
            }
        }
        PedidosEnviados pedidoEnviado = new PedidosEnviados(context,f,cuenta);
        // When at least one sent order is still open, the message text turns into a red button
        // that opens Pedidos with seleccion 1 and finishes this screen.
        if (pedidoEnviado.getHayPedidosSinCerrar() > 0) {
            textViewMensaje.setOnClickListener(v -> {
                Intent intent = new Intent(context, Pedidos.class);
                Bundle bundle = new Bundle();
                bundle.putInt("seleccion", 1);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            });
            textViewMensaje.setClickable(true);
            textViewMensaje.setFocusable(true);
            textViewMensaje.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.botones, null));
            textViewMensaje.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorRojoDortaLia, null));
            textViewMensaje.setText(getString(R.string.ErrorHayPedidosSinCerrar));
            textViewMensaje.setVisibility(View.VISIBLE);
        }
        // The handlers are created here on the main thread, so they bind to its looper and their
        // handleMessage runs on the UI thread. They must exist before llegoMercancia and the
        // review thread below send to them.
        handlerEvaluacion = new HandlerEvaluacion(this, f, cuenta);
        handlerLlegoMercancia = new HandlerLlegoMercancia(context,f,btnAvisoDisponibilidad);
        UpdateDisponible();
        // Shows the company name in bold with the user's full name in small gray text below it.
        String usuario= "<b>" + cuenta.getEmpresa() + "</b><br/><font color=\"gray\"><small>" + cuenta.getNombreCompleto() + "<small></font>";
        txtUsuario.setText(HtmlCompat.fromHtml(usuario,HtmlCompat.FROM_HTML_MODE_LEGACY));
        layoutUsuario.setOnClickListener(v -> {
            try {
                // Without a network connection only an error dialog appears. Otherwise the
                // account's home.aspx page opens in a browser, with the email and password
                // URL-encoded into its query.
                if (f.isNetworkAvailable(context)) {
                    String URL=cuenta.getUrl() + "/home.aspx?em=" + f.URLEncoder(cuenta.getEmail(), true) + "&pa=" + f.URLEncoder(cuenta.getPass(), true);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
                    startActivity(i);
                }
                else{
                    f.AlertDialog(R.string.ErrorSinConexion);
                }
            } catch (Exception ex) {
                Funciones.CrashlyticsLogException(ex);
                f.MensajeCorto(context, ex.getMessage());
            }
        });
        // Looks for a cached logo file named after the account subdomain, for example PathIMG +
        // "acme_logo.jpg", and shows a placeholder image when the file does not exist.
        String fileName = f.PathIMG + cuenta.getSubDominio() + "_logo.jpg";
        final File file = new File(fileName);
        imgCuentaLogo.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.border_corner, null));
        // post() defers the decode until the ImageView is attached and laid out.
        imgCuentaLogo.post(() -> {
                    if (file.exists()) {
                        imgCuentaLogo.setImageDrawable(f.DecodeFileToDrawable(file));
                    } else {
                        imgCuentaLogo.setImageResource(R.drawable.navigation_next_item);
                    }
                }
        );
        // The badge appears only when the count is above zero, f.MostrarCobros is set and the
        // profile is not "cliente". For example, 3 pending for a seller shows "3", and the same 3
        // for a cliente hides the badge.
        int PedidosxCobrar = pedidoxcobrar.getTotalxCobrar();
        if (PedidosxCobrar > 0 && f.MostrarCobros && !cuenta.getPerfil().equals("cliente")) {
            txtPedidoNotificacion.setVisibility(View.VISIBLE);
            txtPedidoNotificacion.setText(String.valueOf(PedidosxCobrar));
        } else txtPedidoNotificacion.setVisibility(View.GONE);

        // false means the dialog opens only when the arrived count differs from the count saved
        // when the dialog was last closed.
        llegoMercancia(false);
        try {
            // GPS start and receiver registration failures are logged to Crashlytics and do not
            // stop the screen.
            GpsServices.Initialize(this, f);
            gpsReceiver = new GpsReceiver(context, f, this);
            registerReceiver(gpsReceiver, new IntentFilter("net.dortalia.android.UPDATE_GPS"));

        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        }

        // Asks for a review once at least 30 days have passed since the account date
        new Thread(() -> {
            // Prepares a looper so code on this worker thread that needs one can run; the looper
            // is quit before the thread ends.
            Looper.prepare();
            boolean change = false;
            // Without a network connection, change stays false. The message is still sent, and the
            // handler then does nothing.
            if(f.isNetworkAvailable(context)) {
                try {
                    Date newDate=new Date();
                    Date oldDate=cuenta.getFechaCuenta();
                    long milsecs = Math.abs(oldDate.getTime() - newDate.getTime());
                    // The millisecond gap is divided by 86,400,000. For example, 2,678,400,000 ms
                    // gives 31 days, which is at least 30, so change becomes true. A failure such
                    // as a missing account date leaves change false.
                    long dias = Math.abs(milsecs / (1000 * 60 * 60 * 24));
                    if(dias>=30){
                        change=true;
                    }
                } catch (Exception e) {
                    Funciones.CrashlyticsLogException(e);
                }
            }
            Message msgEvaluacion = handlerEvaluacion.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("change", change);
            msgEvaluacion.setData(b);
            handlerEvaluacion.sendMessage(msgEvaluacion);
            Looper looper = Looper.myLooper();
            if (looper != null) {
                looper.quit();
            }
        }).start();
        // The combined case is tested first, so exactly one alert is shown: both blocked, only
        // selling blocked or only collecting blocked.
        if(f.VenderBloqueado && f.CobrarBloqueado){
            f.AlertDialog(R.string.PermisoVenderyCobrarBloqueado);
        }
        else if(f.VenderBloqueado){
            f.AlertDialog(R.string.PermisoVenderBloqueado);
        }
        else if(f.CobrarBloqueado){
            f.AlertDialog(R.string.PermisoCobrarBloqueado);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the selected account every time the screen returns to the foreground.
        f.getCuentaSeleccionada();
    }
    // HandlerMensajes
    private void llegoMercancia(boolean forzar) {
        new Thread(() -> {
            Looper.prepare();
            Message msglLegoMercancia = handlerLlegoMercancia.obtainMessage();
            BaseDatos base = new BaseDatos(context,f,cuenta);
            List<ProductosSolicitados> productosSolicitados =base.getLlegaronProductos();
            AdapterLlegoMercancia adapterLlegoMercancia = new AdapterLlegoMercancia(this, f, cuenta, productosSolicitados, true);
            GridView gridView = new GridView(context);
            gridView.setLayoutParams(f.params_margin(0));
            gridView.setNumColumns(GridView.AUTO_FIT);
            gridView.setLayoutParams(f.params());
            gridView.setAdapter(adapterLlegoMercancia);
            Bundle b = new Bundle();
            b.putInt("size", productosSolicitados.size());
            b.putBoolean("forzar", forzar);
            msglLegoMercancia.setData(b);
            // The grid travels in msg.obj. The handler ignores any message whose obj is not a
            // GridView.
            msglLegoMercancia.obj=gridView;
            handlerLlegoMercancia.sendMessage(msglLegoMercancia);
            Looper looper = Looper.myLooper();
            if (looper != null) {
                looper.quit();
            }
        }).start();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menuprincipal, menu);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Configuration is offered here, while the main-menu entry is hidden because this is
        // already the main menu.
        menu.findItem(R.id.menuconfiguracion).setVisible(true);
        menu.findItem(R.id.menuprincipal).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menusearch) {
            f.AlertSearchDialog(this,true,true,false,"",0L,"",f.MonedaBase,0.0,0L);
        } else if (item.getItemId() == R.id.menuconfiguracion) {
            Setup.Formulario(this, f, cuenta.getId(), R.string.Modificar);
        } else if (item.getItemId() == R.id.menucerrarsalir) {
            f.AlertDialogGo(getString(R.string.Salir), getString(R.string.PreguntaCerrarSesion), R.string.Si, 0, R.string.No, (dialogInterface, i1) -> {
                dialogInterface.cancel();
                dialogInterface.dismiss();
                // Closes the session of this account id and then finishes the screen, only after
                // the user confirms.
                Cuentas.CerrarSession(context, cuenta.getId());
                finish();
            }, null, (dialogInterface, i) -> {
                dialogInterface.cancel();
                dialogInterface.dismiss();
            });
        } else if (item.getItemId() == R.id.menuacercade) {
            f.AcercaDeDialog(this);
        } else if (item.getItemId() == R.id.menuayuda) {
            ShowCaseHelpView.MenuPrincipal(this);
        } else if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(context, Main.class));
            finish();
        } else if (item.getItemId() == R.id.menuinfoapp) {
            f.showInstalledAppDetails(context, "net.dortalia.android");
        }
        return false;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts Main and finishes this screen before the platform's default back handling
        // runs in super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this,Main.class));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Opens the client list in order-taking mode (acciontomarpedido true) with the current session
     * id.
     */
    private void TomarPedido() {
        Intent intent = new Intent(this, Clientes.class);
        Bundle b = new Bundle();
        b.putString("idsession", f.getIdSession());
        b.putBoolean("acciontomarpedido", true);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }
    /**
     * With multiple currencies enabled, more than one currency and EsMultipleDisabled unset, the
     * General screen opens to choose a currency. Otherwise Categorias opens priced in the first
     * listed currency's ISO code and rate, so this branch expects at least one currency in the
     * list.
     */
    private void Catalogo() {
        if(f.EsMultiple) {
            Monedas monedas = new Monedas(f);
            List<Monedas> lista = monedas.getLista();
            if(lista.size()>1 && !f.EsMultipleDisabled) {
                Intent i = new Intent(context, General.class);
                Bundle b = new Bundle();
                b.putString("idsession", f.getIdSession());
                b.putLong("idempresa",0);
                b.putBoolean("tomarpedido",false);
                b.putString("show","monedas");
                i.putExtras(b);
                context.startActivity(i);
            }
            else{
                Intent i =new Intent(context,Categorias.class);
                Bundle b=new Bundle();
                b.putLong("idproducto",0);
                b.putInt("idtemporada",0);
                b.putInt("idcategoria",0);
                b.putInt("seleccion",0);
                b.putString("idsession", f.getIdSession());
                b.putLong("idempresa",0);
                b.putBoolean("tomarpedido",false);
                b.putString("observaciones","");
                b.putString("currency",lista.get(0).ISO);
                b.putDouble("rate",lista.get(0).Rate);
                i.putExtras(b);
                context.startActivity(i);
            }
            // context is this activity, so the check passes and the screen finishes after either
            // currency branch.
            if(context instanceof Activity){
                ((Activity)context).finish();
            }
        }
        else{
            // Single-currency catalog: only the session id and tomarpedido=false are passed, and
            // the categories screen uses its own defaults.
            Intent intent = new Intent(this, Categorias.class);
            Bundle b = new Bundle();
            b.putString("idsession", f.getIdSession());
            b.putBoolean("tomarpedido", tomarpedido);
            intent.putExtras(b);
            startActivity(intent);
            finish();
        }
    }
    /**
     * Opens the order list with no extras and closes this screen.
     */
    private void ListadoPedido() {
        startActivity(new Intent(this,Pedidos.class));
        finish();
    }
    /**
     * Opens the client list in browsing mode; acciontomarpedido false is the only difference from
     * TomarPedido.
     */
    private void Clientes() {
        Intent intent = new Intent(this,Clientes.class);
        Bundle b=new Bundle();
        b.putString("idsession", f.getIdSession());
        b.putBoolean("acciontomarpedido",false);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }
    /**
     * The update notice starts hidden. Its click opens uriUpdateApp with {codigo} replaced by the
     * installed version code.
     */
    private void UpdateDisponible(){
        TextView tvUpdate = findViewById(R.id.textViewUpdateMessage);
        tvUpdate.setText(context.getString(R.string.ActualizarApp2));
        tvUpdate.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.uriUpdateApp).replace("{codigo}",String.valueOf(f.getVersionCode(context)))));
            context.startActivity(intent);
        });
        tvUpdate.setVisibility(View.GONE);
        Funciones.HandlerVersion handlerVersion = new Funciones.HandlerVersion(tvUpdate);
        new Thread(() -> {
            Looper.prepare();
            // Compares the installed version code with the codigo of the first online entry whose
            // type is android. For example, online 57 and installed 55 sends update=true. When no
            // android entry exists, codeOnline stays 0, so update is false.
            int version = f.getVersionCode(context);
            List<JsonApp.Mobile> mobile = f.getVersionOnline(context);
            int codeOnline=0;
            for(JsonApp.Mobile m : mobile){
                if(m.type.equalsIgnoreCase("android")){
                    codeOnline=m.codigo;
                    break;
                }
            }
            /*arriba es online*/
            Message msgUpdate = handlerVersion.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("update", codeOnline>version);
            msgUpdate.setData(b);
            handlerVersion.sendMessage(msgUpdate);
            Looper looper = Looper.myLooper();
            if (looper != null) {
                looper.quit();
            }
        }).start();
    }
    /*############################*/
/*############## HANDLERS  ####################*/

    @Override
    public void onCallBackLatLng(LatLng latlng, boolean completo) {
        // The first non-null location ends tracking: the service stops and the receiver is
        // unregistered. A null location changes nothing, and completo is not read.
        if (latlng != null) {
            GpsServices.Stop(context);
            try {
                if(gpsReceiver !=null)
                unregisterReceiver(gpsReceiver);
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
        }
    }
    /**
     * Receives the 30-day result from the worker thread. It is static and keeps its own references
     * to the activity, the helper and the account.
     */
    private static class HandlerEvaluacion extends Handler {
        final Funciones f;
        final Cuentas cuenta;
        final Activity activity;
        final Context context;
        HandlerEvaluacion(Activity activity_, Funciones function, Cuentas _cuenta){
            activity=activity_;
            f=function;
            cuenta=_cuenta;
            // The application context is used only to look up strings, while the activity is used
            // for the review flow and for starting the store intent.
            context =activity_.getApplicationContext();
        }
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            boolean change = b.getBoolean("change");
            if(change) {
                // On Lollipop and newer the Play in-app review flow is requested. Only a
                // successful launch records the evaluate-later date, so a failed request asks
                // again next time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ReviewManager manager = ReviewManagerFactory.create(activity);
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            ReviewInfo reviewInfo = task.getResult();
                            manager.launchReviewFlow(activity,reviewInfo).addOnCompleteListener(taskReview -> {
                                if (taskReview.isSuccessful()) {
                                    cuenta.UpdateFechaEvaluarMasTarde();
                                }
                            });

                        }
                    });
                }
                else{
                   // Older devices get a dialog instead. Evaluar marks the account as evaluated
                   // and opens the store page through a chooser, while MasTarde records the
                   // evaluate-later date.
                   f.AlertDialogGo(context.getString(R.string.Evaluanos), context.getString(R.string.EvaluanosMensaje), R.string.Evaluar, R.string.MasTarde, 0, (dialogInterface, i) -> {
                        dialogInterface.cancel();
                        dialogInterface.dismiss();
                        cuenta.UpdateEvaluacion(true);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.dortalia.android"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(Intent.createChooser(intent, context.getString(R.string.Evaluanos)));
                    }, (dialogInterface, i) -> {
                        dialogInterface.cancel();
                        dialogInterface.dismiss();
                        cuenta.UpdateFechaEvaluarMasTarde();
                    }, null, Gravity.CENTER);
                }
            }

        }
    }
    /**
     * Decides whether the arrived-merchandise dialog appears. It compares the count just read with
     * the count saved as seen in the size_mercancia_visto setting.
     */
    private static class HandlerLlegoMercancia extends Handler{
        final Context context;
        final Funciones f;
        final TextView btnAvisoDisponibilidad;
        HandlerLlegoMercancia(Context context_,Funciones funciones,TextView avisoDisponibilidad){
            context=context_;
            f=funciones;
            btnAvisoDisponibilidad=avisoDisponibilidad;
        }
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            GridView gridView=null;
            if(msg.obj instanceof  GridView){
                try {
                    Bundle b = msg.getData();
                    gridView=(GridView)msg.obj;
                    boolean forzar = b.getBoolean("forzar");
                    int i = b.getInt("size");
                    // l is the count stored when the dialog was last closed, converted by
                    // f.FixInt.
                    int l = f.FixInt(Configuracion.get(context, Config.size_mercancia_visto));
                    if (i > 0) {
                        btnAvisoDisponibilidad.setVisibility(View.VISIBLE);
                    } else {
                        // With no arrived products, the saved count is reset to "0" and the button
                        // is hidden. Setting l to 0 keeps the comparison below consistent.
                        Configuracion.set(context, Config.size_mercancia_visto, "0");
                        btnAvisoDisponibilidad.setVisibility(View.GONE);
                        l = 0;
                    }
                    // Shows the dialog when the count is nonzero and either changed or forced. For
                    // example, saved 3 and current 3 shows nothing unless forzar is true, while
                    // saved 3 and current 4 shows the dialog.
                    if ((i != l || forzar) && i > 0) {
                        showAlert(gridView,i);
                    }
                }catch (Exception e){
                    Funciones.CrashlyticsLogException(e);
                    Log.e("Funciones",  "AlertDialogGo: ", e);
                }
            }

        }
        /**
         * Builds a full-screen dialog holding the grid in a vertical layout with an 8-unit margin.
         */
        void showAlert(GridView gridView,int i){
            AlertDialog.Builder alertdialog = new AlertDialog.Builder(context);
            alertdialog.setIcon(R.drawable.icon);
            final AlertDialog alert = alertdialog.create();
            if(alert.getWindow()!=null) alert.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            alert.setTitle(context.getString(R.string.AvisoDeDisponiblidad));
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView(gridView, f.params_margin(8));
            alert.setView(layout);
            // Closing saves the displayed count as seen, so a later unforced check with the same
            // count stays silent until the count changes.
            alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.Cerrar), (dialog, which) -> {
                Configuracion.set(context, Config.size_mercancia_visto, String.valueOf(i));
                dialog.cancel();
                dialog.dismiss();
            });
            alert.show();
        }

    }
}
