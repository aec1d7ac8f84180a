/*
 * Hosts the app's start screen, which lists the stored accounts (Cuentas) in a reorderable list,
 * or shows an empty-state panel with a demo and first-sync prompt when there are none. onCreate
 * loads the accounts and builds the listeners. onPostCreate may open MenuPrincipal directly for a
 * ready account named in the launch extras; otherwise it fills the adapter from a worker thread
 * through HandlerSession. It also compares the installed version code with the published one
 * through HandlerActualizacion. onResume registers the SynchReceiver and a network callback that
 * drive row refreshes and the slow-connection notice, and onPause, onStop and onDestroy remove
 * them through UnRegisterBroadcast.
 */
package net.dortalia.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.adapters.AdapterCuentas;
import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Connectivity;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.Setup;
import net.dortalia.android.json.JsonApp;
import net.dortalia.android.services.SynchReceiver;
import net.dortalia.android.showcaseViews.ShowCaseHelpView;

/**
 * Implements the provider-install listener so that ProviderInstaller.installIfNeededAsync reports
 * back to onProviderInstalled or onProviderInstallFailed on this activity.
 */
public class Main extends AppCompatActivity implements ProviderInstaller.ProviderInstallListener{

    /**
     * Filter for the two sync broadcast actions plus the default category; it is built once in
     * onCreate and reused each time the receiver is registered in onResume.
     */
    IntentFilter intentFilter;

    AdapterCuentas adapter;
    /**
     * Accounts read from BaseDatos in display order; they are reloaded after a drag reorder and
     * read by the session thread, the refresh timer and the help menu.
     */
    List<Cuentas> cuentasList;
    /**
     * Extras of the launching intent, read once in onCreate; they may carry one account's id, sync
     * state and error flag, which onPostCreate and HandlerSession use.
     */
    Bundle dc=null;
    ProgressBar progressBar;
    ImageView imageViewLogo;
    ScrollView layoutEmpty;
    RecyclerView recyclerView;
    HandlerSession handlerSession;
    HandlerConecction handlerConecction;
    TextView textView,txtMensajeSinConexion;
    Button btnProbar,btnAgregar;
    HandlerActualizacion handlerActualizacion;
    /**
     * Request code given to the Play services error dialog; a result with this code makes
     * onActivityResult set retryProviderInstall.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE=1;
    Funciones f=null;
    TextView btnAgregarCuenta=null,btnSincronizacion=null,btnSalir=null;
    Context context=null;

    ConnectivityManager connectivityManager;
    NetworkRequest networkRequest;
    ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Rows can be dragged in all four directions to reorder accounts; the swipe flags are 0, so no
     * swipe gesture is enabled and onSwiped stays empty.
     */
    final ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP | ItemTouchHelper.DOWN|ItemTouchHelper.START|ItemTouchHelper.END, 0) {
        // Adapter position where the current drag started, or -1 when no drag is under way;
        // toPosition holds the latest target position.
        int fromPosition = -1;
        int toPosition = -1;

        @Override public boolean onMove(
                @NonNull final RecyclerView recyclerView,
                @NonNull final RecyclerView.ViewHolder source,
                @NonNull final RecyclerView.ViewHolder target) {
            // onMove fires once per row crossed and sees the dragged row at its shifted position,
            // so only the first call of a drag records the start.
            if (fromPosition == -1) {
                fromPosition = source.getBindingAdapterPosition();
            }
            toPosition = target.getBindingAdapterPosition();
            if (recyclerView.getAdapter()!=null){
                // Only the visible rows move here; cuentasList is left untouched until the drag
                // ends, so the indexes used below still refer to the pre-drag order.
                recyclerView.getAdapter().notifyItemMoved(source.getBindingAdapterPosition(), toPosition);
            }
            return true;
        }

        @Override
        public void onSelectedChanged(@Nullable final RecyclerView.ViewHolder viewHolder, final int actionState) {
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                // On release, the dragged account and the account at the final slot swap their
                // stored 1-based positions, and the list is then reloaded from BaseDatos. For
                // example, dragging from index 0 to index 2 gives the first account position 3 and
                // the third account position 1.
                if (fromPosition != -1 && fromPosition != toPosition) {//move done
                    final Cuentas a = cuentasList.get(fromPosition);
                    final Cuentas b = cuentasList.get(toPosition);
                    Cuentas.setPosition(context,a.getId(),(toPosition+1));
                    Cuentas.setPosition(context,b.getId(),(fromPosition+1));
                    cuentasList=BaseDatos.getCuentas(context,f);
                }
                // Resetting to -1 lets the next drag record a fresh start, including when this
                // drag ended where it began.
                fromPosition = -1;
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override public void onSwiped(@NonNull final RecyclerView.ViewHolder viewHolder, final int direction) {
        }
    };

    /**
     * Request code of the immediate Play update flow; a cancelled result for it makes
     * onActivityResult finish the activity.
     */
    private final int UPDATE_REQUEST_CODE = 100;
    /**
     * Set when the Play services error dialog returns; onResume then retries the provider install
     * once and clears the flag.
     */
    private boolean retryProviderInstall;
    AppUpdateManager appUpdateManager=null;

    /**
     * Created on the first RegistrarBroadcast call and reused afterwards; it is null only if
     * registration never happened.
     */
    SynchReceiver synchReceiver=null;
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // f is built from this activity and drives the action bar before super.onCreate runs.
        // App.setID(0) sets the app-wide id to 0, as onResume also does; only onPostCreate sets an
        // account id, and only when it opens MenuPrincipal.
        context=this;
        App.setID(0);
        f=new Funciones(context);
        f.ActionBarMain();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        CheckGrantedPermission();

        layoutEmpty = findViewById(R.id.layoutEmpty);
        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        textView = findViewById(R.id.textView);
        txtMensajeSinConexion = findViewById(R.id.txtMensajeSinConexion);
        btnProbar = findViewById(R.id.btnProbar);
        btnAgregar = findViewById(R.id.btnAgregar);
        btnAgregarCuenta = findViewById(R.id.btnAgregarCuenta);
        btnSincronizacion = findViewById(R.id.btnSincronizacion);
        btnSalir = findViewById(R.id.btnSalir);
        imageViewLogo = findViewById(R.id.logo_principal);

        // These are the actions the SynchReceiver handles; the receiver itself is registered in
        // onResume, not here.
        intentFilter = new IntentFilter();
        intentFilter.addAction("net.dortalia.andoid.UPDATE");
        intentFilter.addAction("net.dortalia.andoid.COMPLETE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // Both add buttons open the same Setup form, with id 0 and the Agregar title.
        btnAgregarCuenta.setOnClickListener(v -> Setup.Formulario(Main.this,f,0,R.string.Agregar));
        btnAgregar.setOnClickListener(v -> Setup.Formulario(Main.this,f,0,R.string.Agregar));
        btnSalir.setOnClickListener(v -> f.AlertDialogGo(getString(R.string.Salir),getString(R.string.PreguntaSalirAplicacion),R.string.Si, 0, R.string.No,
                (dialog, id) -> {dialog.cancel();dialog.dismiss();finish();},null,
                (dialog, id) -> {dialog.cancel();dialog.dismiss();}));
        // Kept for onPostCreate, where it decides whether this screen is skipped.
        dc=getIntent().getExtras();
        adapter = new AdapterCuentas(Main.this,f);
        // FixPositionAccount runs before getCuentas, so the list is read after any position
        // changes it makes.
        BaseDatos.FixPositionAccount(context);
        cuentasList=BaseDatos.getCuentas(context,f);

        // The notice is shown only when a connection exists but Connectivity.isConnectedFast
        // reports false; having no connection or a fast one hides it.
        if (Connectivity.isConnected(context)&&!Connectivity.isConnectedFast(context)){
            txtMensajeSinConexion.setVisibility(View.VISIBLE);
        }else{
            txtMensajeSinConexion.setVisibility(View.GONE);
        }
        handlerAppLinks();
        // The first row refresh is scheduled 30 seconds later; onNewIntent schedules another one
        // 60 seconds out.
        handlerCheckService(30);
        // NetworkCallback exists from API 21 on; below that level the slow-connection notice is
        // only set once, above.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            try{
                connectivityManager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                networkRequest=new NetworkRequest.Builder().build();
                // Network callbacks arrive off the main thread, so each check posts its result to
                // a HandlerConecction bound to the main looper instead of touching the view
                // directly.
                networkCallback=new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        super.onAvailable(network);
                        checkConnection();}
                    @Override
                    public void onLost(@NonNull Network network) {
                        super.onLost(network);
                        checkConnection();
                    }

                    // Each call replaces handlerConecction and starts a new worker; the enable
                    // flag uses the same connected-but-not-fast test as onCreate.
                    private void checkConnection() {
                        handlerConecction =new HandlerConecction(txtMensajeSinConexion);
                        Thread thread=new Thread(() -> {
                            // Looper.prepare gives the worker its own looper, which is quit at the
                            // end; Looper.loop is never run, so no messages are handled on this
                            // thread. The other worker threads in this class follow the same
                            // pattern.
                            Looper.prepare();
                            boolean online=Connectivity.isConnected(context)&&!Connectivity.isConnectedFast(context);
                            Message message=handlerConecction.obtainMessage();
                            Bundle b=new Bundle();
                            b.putBoolean("enable",online);
                            message.setData(b);
                            handlerConecction.sendMessage(message);
                            Looper looper=Looper.myLooper();
                            if (looper!=null){looper.quit();}
                        });thread.start();
                    }
                };
            }catch (Exception e){txtMensajeSinConexion.setVisibility(View.GONE);}
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The security provider install is tried only when Play services are present; its outcome
        // arrives in onProviderInstalled or onProviderInstallFailed.
        if (Funciones.isGooglePlayServicesAvailable(context)){
            ProviderInstaller.installIfNeededAsync(this,this);
        }
        // With false, an immediate update flow starts when Play reports UPDATE_AVAILABLE; onResume
        // later calls this with true.
        CheckInAppUpdate(false);
    }

    @Override
    protected void onDestroy() {
        try{
            // Any dialog held by f is closed and its reference cleared; a failure here is caught,
            // so UnRegisterBroadcast still runs.
            if (f!=null&&f.dialog!=null){f.dialog.cancel();f.dialog.dismiss();f.dialog=null;}
        }catch (Exception e){
            Log.getStackTraceString(e);
        }
        UnRegisterBroadcast();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so handlerAppLinks sees its data; dc
        // still holds the extras read in onCreate.
        setIntent(intent);
        handlerAppLinks();
        handlerCheckService(60);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An immediate update that the user cancels closes this activity.
        if (requestCode == UPDATE_REQUEST_CODE) {
            if (resultCode == RESULT_CANCELED) {finish();}
        }
        if(requestCode==ERROR_DIALOG_REQUEST_CODE){retryProviderInstall=true;}
    }

    /**
     * Shows the welcome dialog when the intent carries a data URI, such as one opened from a link.
     */
    private void handlerAppLinks(){
        if (getIntent().getData()!=null){
            f.AlertDialog(getString(R.string.Bienvenido));
        }
    }

    /**
     * The Handler is created on the main thread, so the check runs there after sec seconds. When
     * f.NoEsServiceRunning() is true, each account row is refreshed at the account's stored
     * position.
     */
    private void handlerCheckService(long sec){
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (f.NoEsServiceRunning()){
                if (cuentasList!=null){
                    for (Cuentas cuentas:cuentasList) {
                        adapter.Refresh(cuentas.getPosition(),cuentas);
                    }
                }
            }
        }, sec*1000);
    }

    /**
     * Gets an AppUpdateManager and registers installStateUpdatedListener on it on every call. With
     * init true (from onResume), it resumes an immediate update already in progress; with init
     * false (from onStart), it starts one when an update is available. Failures are sent through
     * f.SendMail and logged to Crashlytics.
     */
    private void CheckInAppUpdate(boolean init){
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Funciones.isGooglePlayServicesAvailable(context)){
                appUpdateManager = AppUpdateManagerFactory.create(this);
                appUpdateManager.registerListener(installStateUpdatedListener);
                if (init){
                    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                        int updateAvailability=appUpdateInfo.updateAvailability();
                        // This state means an immediate flow started earlier is still running, for
                        // example after the user left mid-update; starting the flow again brings
                        // its screen back.
                        if (updateAvailability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                            try {appUpdateManager.startUpdateFlowForResult(appUpdateInfo,AppUpdateType.IMMEDIATE,this, UPDATE_REQUEST_CODE);
                            } catch (IntentSender.SendIntentException e) {f.SendMail(null,e);Funciones.CrashlyticsLogException(e);}
                        }
                    });
                }else{
                    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                        if (appUpdateInfo.updateAvailability()==UpdateAvailability.UPDATE_AVAILABLE){
                            try{appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE,this,UPDATE_REQUEST_CODE);
                            }catch (IntentSender.SendIntentException e){f.SendMail(null,e);Funciones.CrashlyticsLogException(e);}
                        }
                    });
                }
            }
        }catch (Exception e){f.SendMail(null,e);Funciones.CrashlyticsLogException(e);}
    }

    /**
     * When the state is DOWNLOADED, the user is asked to finish the install. When it is INSTALLED,
     * UnRegisterBroadcast removes this listener along with the receiver and the network callback.
     */
    final  InstallStateUpdatedListener installStateUpdatedListener = installState -> {
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate();
        } else if (installState.installStatus() == InstallStatus.INSTALLED){
            if (appUpdateManager != null){
                UnRegisterBroadcast();
            }else{
                Log.i("InstallStateUpdated", "InstallStateUpdatedListener: state: " + installState.installStatus());
            }}
    };

    /**
     * The indefinite snackbar stays until the user taps Actualizar, whose action calls
     * completeUpdate to install the downloaded update.
     */
    private void popupSnackbarForCompleteUpdate() {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.layoutBotones), context.getString(R.string.ActualizarApp2), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(context.getString(R.string.Actualizar), view -> {if (appUpdateManager != null){appUpdateManager.completeUpdate();}});
        snackbar.setActionTextColor(getResources().getColor(R.color.colorVerdeDortaLia));
        snackbar.show();
    }

    /**
     * For each listed permission not yet granted, builds a message from its system label and
     * f.DescripcionPermiso. It then requests the whole list with request code 0, after a rationale
     * dialog when Android says one should be shown. FOREGROUND_SERVICE is only added from API 28.
     */
    public void CheckGrantedPermission(){
        List<String> keys=new ArrayList<>();
        keys.add(Manifest.permission.CALL_PHONE);
        keys.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        keys.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        keys.add(Manifest.permission.ACCESS_FINE_LOCATION);
        keys.add(Manifest.permission.VIBRATE);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){keys.add(Manifest.permission.FOREGROUND_SERVICE);}
        for (String key : keys) {
            String permission="";
            String finalMessage;
            String title=context.getString(R.string.PermisoRequerido);
            // Granted permissions go to the next key through continue, so on the paths below
            // finalMessage is set either in the try or in the catch.
            if (ContextCompat.checkSelfPermission(this, key)!= PackageManager.PERMISSION_GRANTED){
                try{
                    PackageManager pk = getPackageManager();
                    PermissionInfo info = pk.getPermissionInfo(key, PackageManager.GET_META_DATA);
                    finalMessage=f.Capitalizar(info.loadLabel(getPackageManager()).toString(),false)+"\n\n";
                    permission=f.DescripcionPermiso(key);
                }catch (PackageManager.NameNotFoundException e) {
                    //sin nombre del permiso
                    finalMessage="";
                }
            }else{
                continue;
            }
            // Here the request only happens on Aceptar; Cancelar dismisses the dialog without
            // requesting.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, key)) {
                f.AlertDialogGo(title, finalMessage+permission, R.string.Aceptar,0,R.string.Cancelar, (dialog, which) -> {
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(this, keys.toArray(new String[keys.size()]), 0);
                },null,(dialog, which) -> {dialog.dismiss();});
            }else{
                ActivityCompat.requestPermissions(this, keys.toArray(new String[keys.size()]), 0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            // The id reset and the in-app update check run on every return to this screen. The
            // provider install retry runs only once after the Play services error dialog, because
            // the flag is cleared right after.
            App.setID(0);
            CheckInAppUpdate(true);
            if (retryProviderInstall&& Funciones.isGooglePlayServicesAvailable(context)){ProviderInstaller.installIfNeededAsync(this,this);}
            retryProviderInstall=false;
        }catch (Exception e) {
            Log.getStackTraceString(e);
        }
        try{
            // The shared SynchReceiver is registered with the sync filter while the screen is
            // visible, with one RegistrarBroadcast call per account, and each account row is
            // refreshed at its stored position.
            for (Cuentas cuentas:cuentasList) {
                RegistrarBroadcast(cuentas.getPosition(),cuentas,intentFilter,adapter);
            }
        }catch (Exception e){Log.getStackTraceString(e);}
        // The callback built in onCreate is registered here and removed in UnRegisterBroadcast, so
        // network changes update the notice only while the activity is resumed.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){try{connectivityManager.registerNetworkCallback(networkRequest,networkCallback);}catch (Exception e){Log.getStackTraceString(e);}}
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Both handlers are created here on the main thread, so messages from the worker threads
        // below are handled on it.
        handlerActualizacion = new HandlerActualizacion(Main.this,f);
        handlerSession = new HandlerSession(adapter,dc,progressBar);
        // With launch extras and no error flag (getBoolean returns false when the key is missing),
        // the named account may be opened directly.
        if (dc!=null&&!dc.getBoolean("error")){
            Cuentas cuentas = new Cuentas(context,f,dc.getInt("id"));
            boolean sync = cuentas.getSincronizando();
            boolean iniciada = cuentas.getIniciada();
            boolean toSynch = cuentas.getNecesitaSincronizar();
            // MenuPrincipal opens only when the account is not syncing, is started, has a positive
            // idcuenta and needs no sync; in every other case the list is shown. App.setID records
            // the id of the account being opened.
            if (!sync && iniciada && cuentas.getIdCuenta()>0 && !toSynch){
                try {
                    Bundle o=new Bundle();
                    App.setID(cuentas.getId());
                    o.putInt("id",cuentas.getId());
                    o.putInt("idcuenta",cuentas.getIdCuenta());
                    o.putString("nombre",cuentas.getNombreCompleto());
                    Intent intentCuentas= new Intent(context,MenuPrincipal.class);
                    intentCuentas.putExtras(o);
                    context.startActivity(intentCuentas);
                    // context is this activity, so Main finishes and MenuPrincipal replaces it;
                    // the rest of this method still runs in this call.
                    if (context instanceof  Activity){
                        ((Activity) context).finish();
                    }
                }catch (Exception e) {
                    Funciones.CrashlyticsLogException(e);
                    f.MensajeCorto(context,e.getMessage());
                }
            }
        }
        // With no accounts, the empty panel, the first-sync text and the demo button are shown.
        // The installation guide runs unless the showViewCase_Main setting is "1".
        if (cuentasList.size()==0) {
            layoutEmpty.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            btnSincronizacion.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            textView.setText(HtmlCompat.fromHtml(getString(R.string.PrimeraSincronizacion),HtmlCompat.FROM_HTML_MODE_LEGACY));
            btnProbar.setOnClickListener(v-> f.DemoDialog(context));
            if (!Configuracion.get(context, Config.showViewCase_Main).equalsIgnoreCase("1")){
                ShowCaseHelpView.Instalacion(Main.this);
            }
        }else{
            layoutEmpty.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            btnSincronizacion.setVisibility(View.VISIBLE);
            // The checks run in order: no connection, slow connection, f.isNetworkAvailable, then
            // whether a sync is already running. SynchAll starts for all accounts only when every
            // check passes.
            btnSincronizacion.setOnClickListener(v->{
                if (!Connectivity.isConnected(context)) {
                    f.MensajeCorto(context,R.string.ErrorSinConexion);
                }else if (!Connectivity.isConnectedFast(context)){
                    f.MensajeCorto(context,R.string.ErrorConexionInestable);
                } else if (!f.isNetworkAvailable(context)) {
                    f.MensajeCorto(context,context.getString(R.string.ErrorSinConexion));
                } else if (f.NoEsServiceRunning()){
                    f.SynchAll(context,cuentasList,adapter);
                }else{
                    f.MensajeCorto(context,R.string.SincronizarStatusenProgreso);
                }
            });
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false));
            recyclerView.setAdapter(adapter);
            // Attaches the drag-reorder callback defined at the top of the class.
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
            // Accounts are posted one by one to HandlerSession, followed by a fin message.
            // Messages from one thread to one handler keep their order, so the progress bar is
            // hidden only after every account has been handled.
            Thread hilo = new Thread(() -> {
                Looper.prepare();
                for (Cuentas cuentas:cuentasList) {
                    Message message = handlerSession.obtainMessage();
                    message.obj=cuentas;
                    handlerSession.sendMessage(message);
                }
                Message m = handlerSession.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putBoolean("fin",true);
                m.setData(bundle);
                handlerSession.sendMessage(m);
                Looper loop = Looper.myLooper();
                if(loop != null) {loop.quit();}
            });hilo.start();
        }

        // Compara la version instalada con la publicada
        Thread hilo = new Thread(() -> {
            Looper.prepare();
            if (f.isNetworkAvailable(context)){
                boolean change;
                // The code of the last "android" entry in the published list wins. If there is no
                // such entry, versionOnline stays 0 and no update is offered. For example,
                // installed 45 and published 47 gives change true, while an equal or lower
                // published code gives false.
                int codigo = f.getVersionCode(context);
                int versionOnline=0;
                List<JsonApp.Mobile> result=f.getVersionOnline(context);
                for ( JsonApp.Mobile m : result) {
                    if (m.type.equalsIgnoreCase("android")){
                        versionOnline=m.codigo;
                    }
                }
                change=versionOnline>codigo;
                // Without network no message is sent, so the dialog appears only after a completed
                // comparison.
                Message message = handlerActualizacion.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putBoolean("change", change);
                message.setData(bundle);
                handlerActualizacion.sendMessage(message);
            }
            Looper loop = Looper.myLooper();
            if(loop != null) {loop.quit();}
        });hilo.start();
    }

    @Override
    protected void onPause() {UnRegisterBroadcast();super.onPause();}

    @Override
    protected void onStop() {UnRegisterBroadcast();super.onStop();}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menuprincipal, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The settings, main-menu and search items of the shared menu are hidden on this screen.
        MenuItem menuconfiguracion = menu.findItem(R.id.menuconfiguracion);
        menuconfiguracion.setVisible(false);
        MenuItem menuprincipal = menu.findItem(R.id.menuprincipal);
        menuprincipal.setVisible(false);
        MenuItem menusearch = menu.findItem(R.id.menusearch);
        menusearch.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens an exit confirmation; super.onKeyDown is not called, and false is returned
        // for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            f.AlertDialogGo(getString(R.string.Salir), getString(R.string.PreguntaSalirAplicacion), R.string.Si, 0,R.string.No,
                    (dialog, id) -> {dialog.dismiss();finish();},null,
                    (dialog, id) -> {dialog.cancel();dialog.dismiss();});
        }return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // After confirmation, logout calls Cuentas.CerrarSession with 0 and finishes the
            // activity.
            case R.id.menucerrarsalir:
                f.AlertDialogGo(getString(R.string.Salir),getString(R.string.PreguntaCerrarSesion), R.string.Si, 0, R.string.No,
                        (dialog, id) -> {dialog.cancel();dialog.dismiss();Cuentas.CerrarSession(context,0);finish();},null,
                        (dialog, id) -> {dialog.cancel();dialog.dismiss();});
                break;
            case R.id.menuacercade:
                f.AcercaDeDialog(Main.this);
                break;
            case R.id.menuinfoapp:
                f.showInstalledAppDetails(context,"net.dortalia.android");
                break;
            case R.id.menuayuda:
                // Help is skipped while a showcase is already on screen. With accounts it points
                // at the account logo and the sync button; otherwise it runs the installation
                // guide.
                if (!ShowCaseHelpView.Mostrando){
                    if (cuentasList.size()>0){
                        ShowCaseHelpView.CuentaEntrar(Main.this,new ViewTarget(R.id.imgCuentaLogo,Main.this),new ViewTarget(R.id.btnSincronizacion,Main.this));
                    }else{
                        ShowCaseHelpView.Instalacion(Main.this);
                    }
                }
                break;
        }return false;
    }

    /**
     * Static, so it keeps only the activity passed in rather than an implicit outer reference.
     * When change is true and the activity is not finishing, it shows a dialog whose Actualizar
     * button opens uriUpdateApp with {codigo} replaced by the installed version code.
     */
    private static class HandlerActualizacion extends Handler{
        final Activity activity;
        final Funciones f;
        HandlerActualizacion(Activity activity, Funciones f){
            this.activity=activity;
            this.f=f;
        }
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (msg.getData().getBoolean("change")){
                DialogInterface.OnClickListener click=(dialog, id) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.uriUpdateApp).replace("{codigo}",String.valueOf(f.getVersionCode(activity)))));
                    activity.startActivity(intent);
                };
                DialogInterface.OnClickListener cancel=(dialog, id) -> {dialog.dismiss();};
                if (activity!=null && !activity.isFinishing()){
                f.AlertDialogGo(activity.getString(R.string.Actualizar),activity.getString(R.string.ActualizarApp),R.string.Actualizar, 0, R.string.Cancelar,click,null,cancel, Gravity.CENTER,true);}
            }
        }
    }

    /**
     * Adds accounts posted by the loading thread to the adapter when their id is above 0. For the
     * account whose id matches the launch extras, it first copies activo, error, progress, TEXT
     * and reintentar into a.Synch. A fin message hides the progress bar.
     */
    private static class HandlerSession extends Handler {
        final AdapterCuentas adapter;
        final Bundle dc;
        final ProgressBar progressBar;
        HandlerSession(AdapterCuentas adapter,Bundle d,ProgressBar progressBar){
            this.adapter=adapter;
            this.dc=d;
            this.progressBar=progressBar;
        }
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (msg.getData()!=null && msg.getData().getBoolean("fin")){
                progressBar.setVisibility(View.GONE);
            }
            if (msg.obj instanceof Cuentas){
                Cuentas a = (Cuentas)msg.obj;
                if (dc!=null&& a.getId()==dc.getInt("id")){
                    a.Synch.Activo=dc.getBoolean("activo");
                    a.Synch.Error=dc.getBoolean("error");
                    a.Synch.Progress=dc.getInt("progress");
                    a.Synch.Text=dc.getString("TEXT");
                    a.Synch.Reintentar=dc.getBoolean("reintentar");
                }
                if (a.getId()>0){adapter.add(a);}
            }
        }
    }

    /**
     * Bound to the main looper in its constructor, so the worker in checkConnection can post to
     * it; enable true shows the slow-connection notice and false hides it.
     */
    private static class HandlerConecction extends Handler{
        TextView textView;
        HandlerConecction(TextView txt){super(Looper.getMainLooper());this.textView=txt;}
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (msg.getData()!=null){
                boolean b=msg.getData().getBoolean("enable");
                try{
                if (b){textView.setVisibility(View.VISIBLE);}
                else{textView.setVisibility(View.GONE);}
                }catch (Exception e){
                    Log.getStackTraceString(e);
                }
            }
        }
    }

    /**
     * Each removal has its own try, so one failure, such as a receiver that was never registered,
     * does not skip the others.
     */
    private void UnRegisterBroadcast() {
        try {
            if (synchReceiver!=null){unregisterReceiver(synchReceiver);}
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        try{
            if (appUpdateManager != null){appUpdateManager.unregisterListener(installStateUpdatedListener);}
        }catch (Exception e) {
            Log.getStackTraceString(e);
        }
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            try{
                if (networkCallback!=null){connectivityManager.unregisterNetworkCallback(networkCallback);}
            }catch (Exception e){Log.getStackTraceString(e);}
        }
    }

    /**
     * The receiver is built once from adapter2 and f and then reused. From API 33 it is registered
     * as not exported, so other apps cannot send to it. Afterwards, the given account's row is
     * refreshed at arraypos.
     */
    private void RegistrarBroadcast(int arraypos,Cuentas cuenta,IntentFilter intentFilter,AdapterCuentas adapter2) {
        try {
            if (adapter2!=null){
                if (synchReceiver==null){synchReceiver  = new SynchReceiver(adapter2,f);}
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    registerReceiver(synchReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                else
                    registerReceiver(synchReceiver, intentFilter);
            }
            if (cuenta!=null){
                adapter.Refresh(arraypos,cuenta);
            }
        } catch (Exception e) {Funciones.CrashlyticsLogException(e);}
    }

    @Override
    public void onProviderInstalled() {}

    /**
     * Acts only when Play services are available and check_googleplay_service is "1". A
     * user-resolvable error shows Google's dialog, whose result sets retryProviderInstall and
     * whose cancel ends in onProviderInstallerNotAvailable; any other error goes there directly.
     */
    @Override
    public void onProviderInstallFailed(final int errorCode, final Intent recoveryIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Funciones.isGooglePlayServicesAvailable(context)) {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            availability.cancelAvailabilityErrorNotifications(context);
            availability.isPlayServicesPossiblyUpdating(context, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            if (Configuracion.get(context,Config.check_googleplay_service).equalsIgnoreCase("1")){
            if (availability.isUserResolvableError(errorCode)) {availability.showErrorDialogFragment(
                    this, errorCode, ERROR_DIALOG_REQUEST_CODE, dialog -> onProviderInstallerNotAvailable());
            } else {
                onProviderInstallerNotAvailable();}
            }
        }
    }

    /**
     * Shows the error and stores "0" in check_googleplay_service, so later provider install
     * failures no longer show dialogs.
     */
    private void onProviderInstallerNotAvailable() {
        f.AlertDialog(R.string.ErrorInAppUpdate);
        Configuracion.set(context,Config.check_googleplay_service,"0");
    }
}
