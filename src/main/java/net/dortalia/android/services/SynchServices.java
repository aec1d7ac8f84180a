/*
 * Runs one account's synchronization as an Android service that pushes locally queued records to
 * the account's server, replays a downloaded data dump into per-table SQLite files, and then
 * fetches the logo and the product images. onStartCommand reads the start extras, enters the
 * foreground and posts one message to ServiceHandler, whose background HandlerThread runs the
 * whole pipeline inside handleMessage. The steps share the outer fields error and TEXT: the first
 * failure sets both, and each later step checks error and returns early. Progress goes out as
 * notification updates and as ACTION_Update broadcasts, and FinBroadcast reports the end once as
 * ACTION_Complete and starts the next account still flagged as synchronizing.
 */
package net.dortalia.android.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import net.dortalia.android.App;
import net.dortalia.android.Main;
import net.dortalia.android.R;
import net.dortalia.android.enumeradores.Config;
import net.dortalia.android.funciones.BaseDatos;
import net.dortalia.android.funciones.Cestas;
import net.dortalia.android.funciones.Conexion;
import net.dortalia.android.funciones.Configuracion;
import net.dortalia.android.funciones.Connectivity;
import net.dortalia.android.funciones.ControlVisita;
import net.dortalia.android.funciones.Cuentas;
import net.dortalia.android.funciones.DescuentoGlobal;
import net.dortalia.android.funciones.Empresas;
import net.dortalia.android.funciones.EmpresasContactos;
import net.dortalia.android.funciones.EmpresasSaldos;
import net.dortalia.android.funciones.EmpresasSucursales;
import net.dortalia.android.funciones.Funciones;
import net.dortalia.android.funciones.GZip;
import net.dortalia.android.funciones.Locations;
import net.dortalia.android.funciones.NotificationHelp;
import net.dortalia.android.funciones.PedidosAbonos;
import net.dortalia.android.funciones.PedidosEnviados;
import net.dortalia.android.funciones.PedidosxCobrar;
import net.dortalia.android.funciones.ProductosAgotadosSolicitados;
import net.dortalia.android.funciones.ProductosFotos;
import net.dortalia.android.funciones.ProductosSolicitados;
import net.dortalia.android.funciones.Show;
import net.dortalia.android.funciones.StaticFunctions;
import net.dortalia.android.json.JsonResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Outer service state is read and written both by the main thread (onStartCommand, onDestroy) and
 * by the ServiceHandler thread (handleMessage and its steps). The fields id, position, error, TEXT
 * and downloadImages are copied into every broadcast, so whatever a step leaves in them is what
 * receivers see.
 */
@SuppressLint("all")
public class SynchServices extends Service {
    /**
     * Starting the service with this action does not enter the foreground. It only sets the
     * handler's Stop flag, and getNotificationHelp gets a null handler for it, so no new sync
     * message is queued. A run already in progress sees Stop the next time the image loop polls
     * it.
     */
    public final static String STOP_SYNCH = "net.dortalia.andoid.STOP_SYNCH";
    /**
     * Sent repeatedly by UpdateBroadcast while a run progresses. setPackage limits delivery to
     * receivers in this application.
     */
    public final static String ACTION_Update = "net.dortalia.andoid.UPDATE";
    /**
     * Sent by FinBroadcast, whose finEnviado guard limits it to one send per service instance.
     */
    public final static String ACTION_Complete = "net.dortalia.andoid.COMPLETE";
    /**
     * Holds the raw text of the latest failure or status. It is reset in onCreate and is
     * overwritten by whichever step fails last before the run ends. Both setUpdateSynchCuenta and
     * FinBroadcast pass it through ERROR_TEXT, so a raw exception message such as a connection
     * reset reaches the user as a localized string.
     */
    static String TEXT = "";
    public static final String TAG = "SynchServices";
    /**
     * Counts the starts whose extras carried reintentar=true. It is static, so the count survives
     * service instances for the life of the process, and nothing in this class resets it.
     */
    public static int ReIntento = 0;
    /**
     * Read by handleMessage to choose the fixed backup base URL instead of the account URL, and
     * echoed as "reintentar" in the completion broadcast. It is overwritten from the extras on
     * every start that has extras, and it is also set to true by ERROR_TEXT when the failure text
     * mentions an unresolvable host.
     */
    public static boolean REINTENTAR = false;
    NotificationHelp notificationHelp;
    /**
     * Account row id taken from the start extras and read again from the message bundle in
     * handleMessage. It suffixes downloaded table names, for example "productos" becomes
     * "productos7" for id 7, and it is sent in every broadcast.
     */
    int id = 0;
    /**
     * Passed through unchanged from the extras into every broadcast and into the closing
     * notification bundle.
     */
    int position = 0;
    Looper myServiceLooper = null;
    ServiceHandler myServiceHandler = null;
    HandlerThread thread = null;
    Context context = null;
    Funciones f = null;
    Cuentas cuenta = null;
    /**
     * Once true it stays true for the run. DownloadFiles, DownloadLogo, DownloadImages and the
     * final cerrar_cestas call all check it and skip their work, and broadcasts then report
     * activo=false.
     */
    boolean error = false;
    /**
     * True only while DownloadImages runs, and sent in each progress broadcast so a receiver can
     * tell the image phase apart from the data phase.
     */
    boolean downloadImages = false;
    /**
     * Copied from the message bundle. When true, DownloadImages deletes the stored images first
     * and downloads every photo again, whatever its stored version.
     */
    boolean forzar_imagenes = false;
    /**
     * Guard that makes FinBroadcast take effect once, even though onDestroy, the no-account path
     * in onStartCommand and the Stop path in DownloadImages can all call it.
     */
    boolean finEnviado = false;

    /**
     * Builds the worker thread once per service instance. Every sync message is handled on this
     * background looper, so the network and database work in ServiceHandler stays off the main
     * thread that runs onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        TEXT = "";
        // Prefers the application-wide context held by App. If reading it throws, the service
        // falls back to its own application context so later getString and database calls still
        // have a context.
        try {
            context = App.GlobalContext.get();
        } catch (Exception e) {
            context = getApplicationContext();
            Log.getStackTraceString(e);
        }
        thread = new HandlerThread("SynchRunService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        myServiceLooper = thread.getLooper();
        myServiceHandler = new ServiceHandler(myServiceLooper);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Reads the extras, registers the account globally through App.setID, builds the notification,
     * queues the sync message and enters the foreground. With no extras, id and position keep
     * their previous values, and the decision rests on App.getID().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Bundle b = intent.getExtras();
        int idnotification = 0;
        if (b != null) {
            position = b.getInt("position");
            id = b.getInt("id");
            idnotification = b.getInt("idnotification");
            // A start carrying stop=true sets the handler flag at once. It also calls
            // stopSelf(startId) when an existing notification id was given, and Android honours
            // that only if startId is the most recent start request. The method still goes on
            // afterwards.
            myServiceHandler.Stop = b.getBoolean("stop");
            if (myServiceHandler.Stop) {
                if (idnotification > 0)
                    stopSelf(startId);
            }
            // Assigned rather than ORed, so a start without the flag clears a retry that
            // ERROR_TEXT set during the previous run.
            REINTENTAR = b.getBoolean("reintentar");
            if (REINTENTAR) {
                ReIntento++;
            }
            App.setID(id);
        }
        // A global account id of zero means there is nothing to synchronize. The service records
        // ErrorCuenta and ends through FinBroadcast straight away, without entering the foreground
        // or queuing a message.
        if (App.getID() == 0) {
            error = true;
            TEXT = ERROR_TEXT(context, context.getString(R.string.ErrorCuenta), true);
            FinBroadcast();

        } else {
            f = new Funciones(context);
            cuenta = new Cuentas(context, f, id);
            //Iniciar Notificación
            if (idnotification == 0)
                idnotification = Funciones.GenerarID();
            // For STOP_SYNCH the handler argument is null, so only the notification object is
            // built. For every other action, including none, the sync message is queued here,
            // before startForeground is called.
            notificationHelp = getNotificationHelp(idnotification, b, STOP_SYNCH.equals(intent.getAction()) ? null : myServiceHandler);

            // Only a null action enters the foreground. A non-null action other than STOP_SYNCH
            // neither stops the run nor calls startForeground, although its message has already
            // been queued.
            if (intent.getAction() != null) {
                if (intent.getAction().equals(STOP_SYNCH)) {
                    if (myServiceHandler != null)
                        myServiceHandler.Stop = true;
                }
            } else {
                try {
                    // From API 29 the three-argument overload declares the data-sync foreground
                    // type. If the platform refuses the foreground start, the exception text
                    // becomes TEXT, error is set and the service stops, while the message queued
                    // by getNotificationHelp is already on the handler.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(idnotification, notificationHelp.notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                    } else {
                        startForeground(idnotification, notificationHelp.notification);
                    }
                } catch (Exception ignored) {
                    Log.e(TAG, Log.getStackTraceString(ignored));
                    error = true;
                    TEXT = ignored.getMessage();
                    stopSelf();
                }
            }
            //CrashLytics
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setUserId(String.valueOf(cuenta.getIdCuenta()));
            crashlytics.setCustomKey("Email", cuenta.getEmail());
            crashlytics.setCustomKey("Subdomain", cuenta.getSubDominio());
            crashlytics.setCustomKey("Nombre", cuenta.getNombreCompleto());
            crashlytics.setCustomKey("Perfil", cuenta.getPerfil());
        }
        // If the process is killed the system does not recreate the service with a null intent, so
        // an interrupted run must be started again explicitly.
        return START_NOT_STICKY;
    }

    /**
     * Creates the NotificationHelp for this run, passing Main as its target class and 4 as given,
     * and keeps it in the outer field. With a handler, it posts one message: obj carries the
     * notification, data carries the start extras and arg1 carries the notification id.
     * handleMessage reads the notification back from obj, and because Message.getData returns an
     * empty Bundle when none was set, null extras arrive there as zeros and false.
     */
    private NotificationHelp getNotificationHelp(int idnotification, Bundle b, ServiceHandler serviceHandler) {
        notificationHelp = new NotificationHelp(context, cuenta, 4, idnotification, Main.class);
        if (serviceHandler != null) {
            //Envio de todo al Service
            Message msg;
            msg = serviceHandler.obtainMessage();
            msg.obj = notificationHelp;
            msg.setData(b);
            msg.arg1 = idnotification;
            serviceHandler.sendMessage(msg);
        }
        return notificationHelp;
    }

    /**
     * Sends a progress broadcast whose progress is a 0 to 100 value and whose text is shown as
     * given. Once error or Stop is set, every call also writes the account's synchronizing flag
     * back to false and reports activo=false, so listeners see the run as inactive before the
     * completion broadcast.
     */
    public void UpdateBroadcast(String texto, int progress) {
        Intent in = new Intent(ACTION_Update);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.setPackage(context.getPackageName());
        Bundle bu = new Bundle();
        bu.putBoolean("stop", myServiceHandler.Stop);
        bu.putBoolean("error", error);
        bu.putString("TEXT", texto);

        if (error || myServiceHandler.Stop) {
            cuenta.setSincronizando(false, id);
            bu.putBoolean("activo", false);
        } else {
            bu.putBoolean("activo", true);
        }
        bu.putInt("id", id);
        bu.putInt("position", position);
        bu.putInt("progress", progress);
        bu.putBoolean("downloadImages", downloadImages);
        in.putExtras(bu);
        sendBroadcast(in);
    }

    /**
     * Stopping the service, whether from handleMessage, from a failed startForeground or from the
     * system, always funnels into FinBroadcast, so the completion broadcast goes out even when no
     * sync step ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        FinBroadcast();
    }

    /**
     * Ends the run in a fixed order: mark it done, set Stop, clear the account's flag, build the
     * completion extras, quit the looper, drop the foreground notification, start the next pending
     * account and broadcast last. synchronized together with finEnviado makes a second call return
     * immediately. When it runs on the handler thread itself, from DownloadImages, quitting the
     * looper lets the current message finish and only discards messages still queued.
     */
    public synchronized void FinBroadcast() {
        if (finEnviado)
            return;
        finEnviado = true;
        myServiceHandler.Stop = true;
        if (cuenta != null)
            cuenta.setSincronizando(false, id);
        Intent in = new Intent(ACTION_Complete);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.setPackage(context.getPackageName());
        Bundle bu = new Bundle();
        bu.putBoolean("stop", myServiceHandler.Stop);
        bu.putBoolean("error", error);
        // ERROR_TEXT runs before the reintentar extra is read just below, so an "unable to resolve
        // host" failure in this run already shows up as reintentar=true in the same broadcast.
        bu.putString("TEXT", ERROR_TEXT(context, TEXT, error));
        bu.putInt("progress", 0);
        bu.putBoolean("activo", false);
        bu.putInt("id", id);
        bu.putInt("position", position);
        bu.putBoolean("reintentar", REINTENTAR);
        in.putExtras(bu);

        // thread and myServiceLooper refer to the same looper, so the second quit finds it already
        // quitting.
        if (thread != null)
            thread.quit();
        if (myServiceLooper != null)
            myServiceLooper.quit();

        // API 24 added the int overload, and STOP_FOREGROUND_REMOVE also removes the notification.
        // Older releases use the boolean overload with the same effect.
        if (Build.VERSION.SDK_INT >= 24)
            stopForeground(STOP_FOREGROUND_REMOVE);
        else stopForeground(true);

        try {
            // Chains runs across accounts: the first stored account whose synchronizing flag is
            // still set gets a new sync through IniciarSynch with its own retry setting, and the
            // loop stops there. The current account's flag is cleared just above, before this
            // scan. A failure here is only mailed and does not block the broadcast below.
            List<Cuentas> cuentas = BaseDatos.getCuentas(context, f);
            if (cuentas.size() > 0) {
                for (Cuentas ct : cuentas) {
                    if (ct.getSincronizando()) {
                        f.IniciarSynch(context, ct, false, ct.Synch.Reintentar);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
        }

        sendBroadcast(in);
    }

    /**
     * Turns raw exception text into a user message by lowercase substring tests, where the first
     * matching branch wins. Empty text together with an error becomes the generic sync error. For
     * example, "Connection reset by peer" becomes ErrorConexionInestable, while "SSL handshake
     * aborted" does not contain ssl_handshake_failure and becomes ErrorSubDominioNoExiste. Text
     * that matches no branch is returned unchanged.
     */
    private static String ERROR_TEXT(Context contextSynch, String text, boolean error) {
        if (StaticFunctions.EsVacio(text) && error) {
            text = contextSynch.getString(R.string.ErrorSincronizarMsn) + "\n" + contextSynch.getString(R.string.ErrorGeneral);
        } else if (text.toLowerCase(Locale.ROOT).contains("connection closed") || text.toLowerCase(Locale.ROOT).contains("connection reset") || text.toLowerCase(Locale.ROOT).contains("ssl_handshake_failure")
                || text.toLowerCase(Locale.ROOT).contains("connection timed out") || text.toLowerCase(Locale.ROOT).contains("etimedout") || text.toLowerCase(Locale.ROOT).contains("okhttp")) {
            // Reached for connection closed or reset, ssl_handshake_failure, connection timed out,
            // etimedout, or any text that mentions okhttp. These tests run before the generic
            // "ssl" test, so a failed handshake counts as an unstable connection rather than a
            // missing subdomain.
            text = contextSynch.getString(R.string.ErrorConexionInestable);
        } else if (text.toLowerCase(Locale.ROOT).contains("ssl")) {
            //No cuenta
            text = contextSynch.getString(R.string.ErrorSubDominioNoExiste);
        } else if ((text.toLowerCase(Locale.ROOT).contains("authentication") && text.toLowerCase(Locale.ROOT).contains("root"))
                || (text.toLowerCase(Locale.ROOT).contains("hostname")) || (text.toLowerCase(Locale.ROOT).contains("security") && text.toLowerCase(Locale.ROOT).contains("not found"))) {
            //Cuenta Bloqueada
            text = contextSynch.getString(R.string.ErrorSubDominioDadoBaja);
        } else if (text.toLowerCase(Locale.ROOT).contains("unable to resolve host")) {
            // Only reached when no earlier test matched, so text that also mentions "hostname"
            // takes the branch above. This is the only branch with a side effect: it sets the
            // static REINTENTAR, which FinBroadcast reads right after calling this method.
            text = contextSynch.getString(R.string.ErrorConexionReintentando);
            REINTENTAR = true;
        } else if (StaticFunctions.EsVacio(text)) {
            // Empty text without an error is the success case and becomes SincronizacionCompleta.
            // That is how a clean run gets its final message.
            text = contextSynch.getString(R.string.SincronizacionCompleta);
        }
        return text;
    }

    /**
     * Handler bound to the background looper created in onCreate. Each message runs one complete
     * upload-then-download pass for the account named in its bundle, and the pass ends with
     * stopSelf.
     */
    @SuppressLint("HandlerLeak")
    private final class ServiceHandler extends Handler {

        /**
         * Set from onStartCommand, from a STOP_SYNCH start and by FinBroadcast. Only the image
         * phase polls it, between photos and between download chunks, so a stop request does not
         * interrupt the upload or the database replay.
         */
        boolean Stop = false;
        NotificationHelp notificationSynch;
        /**
         * Base URL for every request in the run. It is chosen once per message, either the
         * account's own URL or the fixed backup base when REINTENTAR is set.
         */
        String urlweb;

        ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Drives one run. It reloads the account, then uploads, then replaces the local data, then
         * fetches the logo and images, and finally closes the notification and stops the service.
         * Each download step returns early once error is set, so the first failure decides TEXT.
         */
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            notificationSynch = (NotificationHelp) msg.obj;
            position = b.getInt("position");
            forzar_imagenes = b.getBoolean("forzar_imagenes");
            id = b.getInt("id");
            cuenta.getDatos(id);
            // An account that still has open orders is not synchronized at all, because the
            // download would replace the local tables. The run ends with HayPedidosSinCerrar. An
            // account id of zero ends with ErrorAgregarCuenta.
            if (cuenta.getId() > 0 && !cuenta.getHayPedidosAbiertos(false)) {
                cuenta.setSincronizando(true, id);
                if (REINTENTAR) {
                    urlweb = "https://sync-backup.example/";
                } else {
                    urlweb = cuenta.getUrl();
                }
                // Uploading happens only for a positive remote account id. With a zero remote id
                // the run skips the upload and still downloads.
                if (cuenta.getIdCuenta() > 0)
                    UploadData();
                notificationSynch.Update(android.R.drawable.stat_sys_download, context.getString(R.string.Sincronizacion), context.getString(R.string.SincronizarNotificacionPreparando), "", 0);
                UpdateBroadcast(context.getString(R.string.SincronizarStatusPreparando), 0);
                //Preparar Archivos
                DownloadFiles();

                DownloadLogo();
                DownloadImages();
            } else if (cuenta.getId() > 0 && cuenta.getHayPedidosAbiertos(false)) {
                error = true;
                TEXT = context.getString(R.string.HayPedidosSinCerrar);
            } else {
                error = true;
                TEXT = context.getString(R.string.ErrorAgregarCuenta);
            }

            // Closes the notification with the mapped message before stopSelf. stopSelf leads to
            // onDestroy and therefore to FinBroadcast, which sends ACTION_Complete.
            setUpdateSynchCuenta();
            stopSelf();
        }

        /**
         * Gives the notification its final state. The bundle repeats id, position, error,
         * forzar_imagenes and the mapped TEXT so that NotificationHelp.Close can use them.
         */
        private void setUpdateSynchCuenta() {
            cuenta.setSincronizando(false, id);
            Bundle b = new Bundle();
            b.putInt("id", id);
            b.putInt("position", position);
            b.putBoolean("error", error);
            b.putBoolean("forzar_imagenes", forzar_imagenes);
            b.putString("TEXT", ERROR_TEXT(context, TEXT, error));
            notificationSynch.Close(cuenta, b, true);
        }

        /**
         * Runs three preconditions in order (no unclosed sent orders, a fast connection, network
         * available) and then the uploads in a fixed sequence. Each step throws when the server
         * reports an error, and the catch turns the first exception into error and TEXT, so the
         * remaining steps and cerrar_cestas are skipped. Records deleted by earlier steps stay
         * deleted.
         */
        private void UploadData() {
            try {
                int compacto = new PedidosEnviados(context, f, cuenta).getHayPedidosSinCerrar();
                if (compacto > 0) {
                    throw new Exception(context.getString(R.string.ErrorHayPedidosSinCerrar));
                }
                if (!Connectivity.isConnectedFast(context)) {
                    throw new Exception(context.getString(R.string.ErrorConexionInestable));
                }
                if (!f.isNetworkAvailable(context, true)) {
                    throw new Exception(context.getString(R.string.ErrorSinConexion));
                }
                UpLoadCustomers();
                UpLoadCustomersSaldos();
                UpLoadCustomersContactos();
                DeleteCustomersContactos();
                UpLoadCustomersSucursales();
                DeleteCustomersSucursal();
                UpLoadCestas();
                UpLoadPedidos();
                UpLoadEliminarProductosSolicitados();
                UpLoadSolicitarAgotados();
                UpLoadNotasNuevas();
                UpLoadCobros();
                UpLoadVisitas();
                UploadLocations();
                // Final call with no body, through the null branch of EsUpload. Its parsed result
                // is ignored, so only an exception from it can mark the run as failed.
                if (!error)
                    EsUpload(new URL(urlweb + "/addbasket9.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&tipoenvio=cerrar_cestas"), null);
            } catch (Exception ex) {
                Funciones.CrashlyticsLogException(ex);
                error = true;
                TEXT = ex.getMessage();
            }
        }

        /**
         * Sends each stored location with its user, customer, formatted date, notes and location
         * value. The batch fails as a whole if any returned item has tieneError. Nothing in this
         * method removes the local rows after success.
         */
        private void UploadLocations() throws Exception {
            List<Locations> listLocations = Locations.getList(context, f);
            if (listLocations.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                notificationSynch.Update(android.R.drawable.stat_sys_upload, context.getString(R.string.Sincronizacion), context.getString(R.string.SincronizarNotificacionEnviandoLocalizacion), "", 0);
                UpdateBroadcast(context.getString(R.string.SincronizarNotificacionEnviandoLocalizacion), 0);

                for (Locations locations : listLocations) {
                    JSONObject parametros = new JSONObject();
                    parametros.put("idusuario", locations.IdUsuario);
                    parametros.put("idempresa", locations.IdEmpresa);
                    parametros.put("fecha", f.FormatFecha(locations.Fecha, "yyyy-MM-dd HH:mm:ss"));
                    parametros.put("observaciones", locations.Observaciones);
                    parametros.put("location", locations.Location);
                    jsonArray.put(parametros);
                }

                List<JsonResult> jsonResultList = EsUpload(new URL(urlweb + "/addbasket9.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&tipoenvio=locations"), jsonArray);
                for (JsonResult jsonResultItem : jsonResultList) {
                    if (jsonResultItem.tieneError) {
                        throw new Exception(jsonResultItem.message);
                    }
                }
            }
        }

        /**
         * Deletes the new notes that have no collection first, then sends the rest with documento,
         * numero, amount, currency and rate. Each server reply may carry an invoice id and amount
         * that are written back to the related payments.
         */
        private void UpLoadNotasNuevas() throws Exception {
            PedidosxCobrar.deleteNotasNuevasSinCobrar(context, f, cuenta);
            List<PedidosxCobrar> nuevas = new PedidosxCobrar(context, f, cuenta).getNotasNuevas();
            if (nuevas.size() > 0) {
                notificationSynch.Update(android.R.drawable.stat_sys_upload, context.getString(R.string.Sincronizacion), context.getString(R.string.SincronizarNotificacionEnviandoNotasNuevas), "", 0);
                UpdateBroadcast(context.getString(R.string.SincronizarNotificacionEnviandoNotasNuevas), 0);
                JSONArray jsonArray = new JSONArray();
                for (PedidosxCobrar item : nuevas) {
                    // Captures the first run of digits, dots, commas or percent signs that sits
                    // between two hyphens. For example, numero "PP-2,5%-0012" gives "2,5%", and a
                    // number with no such run leaves porcentaje empty.
                    Pattern pat = Pattern.compile("-([\\d.,%]+)-");
                    Matcher mat = pat.matcher(item.getNumero());
                    String porcentaje = "";
                    if (mat.find()) {
                        porcentaje = mat.group(1);
                    }
                    String observacion = "";
                    // Only credit notes (NC) whose number contains "pp-" get an observation. With
                    // the example above it reads "Descuento pronto pago del 2,5%", and with an
                    // empty percentage the suffix is left out.
                    if (item.getDocumento().equalsIgnoreCase("NC")) {
                        if (item.getNumero().toLowerCase(Locale.ROOT).contains("pp-")) {
                            observacion = "Descuento pronto pago" + (StaticFunctions.EsVacio(porcentaje) ? "" : " del " + porcentaje);
                        }
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("idpedidofacturado", item.getIdPedidoFacturado());
                    jsonObject.put("idempresa", item.getIdEmpresa());
                    jsonObject.put("idusuario", cuenta.getIdCuenta());
                    jsonObject.put("documento", item.getDocumento());
                    jsonObject.put("numero", item.getNumero());
                    jsonObject.put("fecha", f.FormatFecha(item.getFecha(), "yyyy-MM-dd HH:mm:ss"));
                    jsonObject.put("total", item.getMonto());
                    jsonObject.put("observacion", observacion);
                    jsonObject.put("moneda", item.getCurrency());
                    jsonObject.put("rate", item.getRate());
                    jsonArray.put(jsonObject);
                }

                List<JsonResult> jsonResultList = EsUpload(new URL(urlweb + "/addbasket9.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&tipoenvio=notasnuevas"), jsonArray);
                for (JsonResult jsonResultItem : jsonResultList) {
                    if (jsonResultItem.tieneError) {
                        throw new Exception(jsonResultItem.message);
                    }
                    //Update idpedidofacturado de sus abonos
                    String[] valores = jsonResultItem.stack.split("\\|");
                    if (valores.length == 2) {
                        String idpedidofacturado = valores[0];
                        long monto = f.FixLong(valores[1]);
                        PedidosAbonos.UpdateIdPedidoFacturadoAbono(context, f, cuenta, jsonResultItem.id, monto, idpedidofacturado);
                    }
                }
            }
        }

        /**
         * Sends new and edited customers in one POST and reads back a mapping from local ids to
         * server ids. It has its own request code instead of EsUpload because the reply is not in
         * the JsonResult shape.
         */
        private void UpLoadCustomers() throws Exception {
            JSONArray jsonArray = new JSONArray();
            HttpsURLConnection urlConnection = null;
            InputStreamReader streamReader = null;
            BufferedReader bufferedReader = null;
            try {
                List<Empresas> listadosIdEmpresas = new Empresas(context, f, cuenta).getListadosIdEmpresasNuevas();
                if (listadosIdEmpresas.size() > 0) {
                    notificationSynch.Update(android.R.drawable.stat_sys_upload, context.getString(R.string.Sincronizacion), context.getString(R.string.SincronizarNotificacionEnviandoClientes), "", 0);
                    UpdateBroadcast(context.getString(R.string.SincronizarNotificacionEnviandoClientes), 0);
                    for (Empresas item : listadosIdEmpresas) {
                        JSONObject parametros = new JSONObject();
                        // Each item says whether it is new, but the endpoint is always
                        // tipoenvio=empresa. The server has to tell the two cases apart from the
                        // per-item fields.
                        parametros.put("tipoenvio", item.getEsNueva() ? "empresa_nueva" : "empresa");
                        parametros.put("esnueva", item.getEsNueva());
                        parametros.put("idempresa", item.getIdEmpresa());
                        parametros.put("idusuario", cuenta.getIdCuenta());
                        parametros.put("rif", item.getRif());
                        parametros.put("nombre", item.getNombre());
                        parametros.put("comercial", item.getComercial());
                        parametros.put("telefonos", item.getTelefono());
                        parametros.put("direccionfiscal", item.getDireccion());
                        parametros.put("mapa", item.getMapaLatLong());
                        parametros.put("mapazoom", item.getZoom());
                        parametros.put("contacto", item.getContacto());
                        parametros.put("direcciondespacho", item.getDireccionDespacho());
                        parametros.put("email", item.getEmail());
                        // The taxpayer flag is sent as 1 or 0 rather than as a JSON boolean.
                        parametros.put("escontribuyente", item.getEsContribuyente() ? 1 : 0);
                        parametros.put("idzona", item.getIdZona());
                        parametros.put("idsegmento", item.getIdSegmento());
                        parametros.put("tipocliente", item.getTipoPrecio());
                        parametros.put("diasemana", item.getDiaSemana());
                        parametros.put("frecuencia", item.getFrecuencia());
                        jsonArray.put(parametros);
                    }
                    URL url = new URL(urlweb + "/addbasket9.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&tipoenvio=empresa");
                    //Abrir Conexion
                    urlConnection = f.getUrlConnection(url);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("ce", cuenta.getEmail());
                    urlConnection.setRequestProperty("cp", cuenta.getPass());
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setDoOutput(true);
                    // A chunk length of 0 selects the default chunk size, so the body is streamed
                    // without a Content-Length header.
                    urlConnection.setChunkedStreamingMode(0);
                    urlConnection.setDoInput(true);
                    //Acciones
                    urlConnection.connect();
                    //Subir archivo
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8));
                    writer.write(jsonArray.toString());
                    writer.flush();
                    writer.close();
                    // Reading the status code waits for the whole body, which has already been
                    // flushed and closed. Any status other than 200 aborts with the code and the
                    // server's reason text.
                    if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                        throw new Exception(context.getString(R.string.ErrorSincronizacionServidor)
                                + "\n\nHTTP CODE: " + urlConnection.getResponseCode() + "\n\nMensaje: " + urlConnection.getResponseMessage());
                    }
                    streamReader = new InputStreamReader(urlConnection.getInputStream());
                    /*Reader to read the response.*/
                    bufferedReader = new BufferedReader(streamReader);
                    StringBuffer contentString = new StringBuffer();
                    String line;
                    /*Reading complete response.*/
                    while ((line = bufferedReader.readLine()) != null) {
                        contentString.append(line);
                    }
                    String result = contentString.toString().trim();
                    JSONArray array = new JSONArray(result);
                    // The reply counts as an error if the word "error" appears anywhere in it, in
                    // any letter case. The message then comes from the first array element, and no
                    // ids are mapped.
                    if (result.toLowerCase(Locale.ROOT).contains("error")) {
                        JSONObject object = array.getJSONObject(0);
                        throw new Exception(object.getString("message"));
                    }

                    // Replaces each local temporary customer id with the server id, but only when
                    // both are positive. A pair with a zero on either side is skipped.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        long idempresaapp = object.getLong("idempresaapp");
                        long idempresa = object.getLong("idempresa");
                        if (idempresaapp > 0 && idempresa > 0) {
                            new Empresas(context, f, cuenta).UpdateNuevaEmpresa(idempresaapp, idempresa);
                        }
                    }
                }
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
                if (streamReader != null)
                    streamReader.close();
                if (bufferedReader != null)
                    bufferedReader.close();
            }
        }

        /**
         * Reports locally removed requested products. The fields the server expects for a basket
         * line but that do not apply here are sent as fixed placeholders: an empty session, empty
         * observations and currency, and rate 1. No local cleanup follows success.
         */
        private void UpLoadEliminarProductosSolicitados() throws Exception {
            List<ProductosSolicitados> listadosIdEliminados = new ProductosSolicitados(context, f, cuenta).Eliminados();
            if (listadosIdEliminados.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                notificationSynch.Update(android.R.drawable.stat_sys_upload, context.getString(R.string.Sincronizacion), context.getString(R.string.SincronizarNotificacionEnviando), "", 0);
                UpdateBroadcast(context.getString(R.string.SincronizarNotificacionEnviando), 0);
                for (ProductosSolicitados item : listadosIdEliminados) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("idempresa", item.getIdEmpresa());
                    jsonObject.put("idempaque", item.getIdEmpaque());
                    jsonObject.put("idalmacen", item.getIdAlmacen());
                    jsonObject.put("idproducto", item.getIdProducto());
                    jsonObject.put("idusuario", cuenta.getIdCuenta());
                    jsonObject.put("cantidad", item.Cantidad);
                    jsonObject.put("idsession", "");
                    jsonObject.put("observaciones", "");
                    jsonObject.put("currency", "");
                    jsonObject.put("rate", 1);
                    jsonArray.put(jsonObject);
                }

                List<JsonResult> jsonResultList = EsUpload(new URL(urlweb + "/addbasket9.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&tipoenvio=eliminar_solicitados"), jsonArray);
                for (JsonResult jsonResultItem : jsonResultList) {
                    if (jsonResultItem.tieneError) {
                        throw new Exception(jsonResultItem.message);
                    }
                }
            }
        }

        /**
         * Sends every local basket line, and deletes each one locally as its reply item comes
         * back. Reply items are checked in order, so lines acknowledged before an error item are
         * already deleted when the exception stops the loop.
         */
        private void UpLoadCestas() throws Exception {
            List<Cestas> listadosIdCestas = new BaseDatos(context, f, cuenta).getCestasAll();
            if (listadosIdCestas.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                notificationSynch.Update(android.R.drawable.stat_sys_upload, context.getString(R.string.Sincronizacion), context.getString(R.string.SincronizarNotificacionEnviandoCestas), "", 0);
                UpdateBroadcast(context.getString(R.string.SincronizarNotificacionEnviandoCestas), 0);
                for (Cestas item : listadosIdCestas) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("idcesta", item.getIdCesta());
                    jsonObject.put("idsession", item.getIdsession());
                    jsonObject.put("idempresa", item.getIdEmpresa());
                    jsonObject.put("idusuario", cuenta.getIdCuenta());
                    jsonObject.put("idalmacen", item.getIdAlmacen());
                    jsonObject.put("idempaque", item.getIdEmpaque());
                    jsonObject.put("idproducto", item.getIdProducto());
                    jsonObject.put("cantidad", item.getCantidad());
                    jsonObject.put("fecha", f.FormatFecha(item.getFecha(), "yyyy-MM-dd HH:mm:ss"));
                    jsonObject.put("descuento", item.getDescuento());
                    jsonObject.put("precio", item.getPrecio());
                    jsonObject.put("moneda", item.getCurrency());
                    jsonObject.put("rate", item.getRate());
                    jsonObject.put("tipoPrecio", item.getTipoPrecio());
                    jsonArray.put(jsonObject);
                }

                List<JsonResult> jsonResultList = EsUpload(new URL(urlweb + "/addbasket9.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&tipoenvio=cesta"), jsonArray);
                for (JsonResult jsonResultItem : jsonResultList) {
                    if (jsonResultItem.tieneError) {
                        throw new Exception(jsonResultItem.message);
                    }
                    // Deletion uses the id returned by the server, so a basket line that the
                    // server does not echo back stays local and is sent again on the next run.
                    new Cestas(context, f, cuenta).Delete(jsonResultItem.id);
                }
            }
        }

        /**
         * Sends requests for out-of-stock products. Unlike the other uploads it takes the user id
         * from each item rather than from the account, and it formats the quantity with
         * FormatNumberDB. Acknowledged rows are deleted one by one, in the same order as the
         * baskets.
         */
        private void UpLoadSolicitarAgotados() throws Exception {
            List<ProductosAgotadosSolicitados> listadosIdSolicitarAgotados = new BaseDatos(context, f, cuenta).getProductosAgotadosSolicitadosAll();
            if (listadosIdSolicitarAgotados.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                notificationSynch.Update(android.R.drawable.stat_sys_upload, context.getString(R.string.Sincronizacion), context.getString(R.string.SincronizarNotificacionEnviandoAgotados), "", 0);
                UpdateBroadcast(context.getString(R.string.SincronizarNotificacionEnviandoAgotados), 0);
                for (ProductosAgotadosSolicitados item : listadosIdSolicitarAgotados) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("idsolicitado", item.IdProductoAgotadoSolicitado);
                    jsonObject.put("idsession", item.IdSession);
                    jsonObject.put("idempresa", item.IdEmpresa);
                    jsonObject.put("idusuario", item.IdUsuario);
                    jsonObject.put("idproducto", item.IdProducto);
                    jsonObject.put("idalmacen", item.IdAlmacen);
                    jsonObject.put("idempaque", item.IdEmpaque);
                    jsonObject.put("cantidad", f.FormatNumberDB(item.Cantidad));
                    jsonObject.put("fecha", f.FormatFecha(item.Fecha, "yyyy-MM-dd HH:mm:ss"));
                    jsonObject.put("moneda", item.Currency);
                    jsonObject.put("rate", item.Rate);
                    jsonArray.put(jsonObject);
                }

                List<JsonResult> jsonResultList = EsUpload(new URL(urlweb + "/addbasket9.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&tipoenvio=solicitaragotados"), jsonArray);
                for (JsonResult jsonResultItem : jsonResultList) {
                    if (jsonResultItem.tieneError) {
                        throw new Exception(jsonResultItem.message);
                    }
                    new ProductosAgotadosSolicitados(context, f, cuenta).Delete(jsonResultItem.id);
                }
            }
        }

        /**
         * Sends each queued order with a nested descuentoglobal object holding the percentage and
         * the single-discount flag. Price type is always sent as "precio1".
         */
        private void UpLoadPedidos() throws Exception {
            List<PedidosEnviados> listadosPedidosEnviados = new BaseDatos(context, f, cuenta).getPedidosEnviados();
            if (listadosPedidosEnviados.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                notificationSynch.Update(android.R.drawable.stat_sys_upload, context.getString(R.string.Sincronizacion), context.getString(R.string.SincronizarNotificacionEnviandoPedidos), "", 0);
                UpdateBroadcast(context.getString(R.string.SincronizarNotificacionEnviandoPedidos), 0);
                for (PedidosEnviados item : listadosPedidosEnviados) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("idsession", item.getIdsession());
                    jsonObject.put("idempresa", item.getIdEmpresa());
                    jsonObject.put("idusuario", cuenta.getIdCuenta());
                    jsonObject.put("idalmacen", item.getIdAlmacen());
                    jsonObject.put("observaciones", item.getObservaciones());
                    jsonObject.put("creditodias", item.getDiasCredito());
                    jsonObject.put("formapago", item.getFormaPago());
                    jsonObject.put("fecha", f.FormatFecha(item.getFecha(), "yyyy-MM-dd HH:mm:ss"));
                    jsonObject.put("total", item.getTotal());
                    jsonObject.put("moneda", item.getCurrency());
                    jsonObject.put("rate", item.getRate());
                    jsonObject.put("tipoprecio", "precio1");
                    jsonObject.put("idempresasucursal", item.getIdEmpresaSucursal());
                    JSONObject objectDescuentoGlobal = new JSONObject();
                    DescuentoGlobal descuentoGlobal = item.getDescuentoGlobal();
                    objectDescuentoGlobal.put("porcentajedescuento", descuentoGlobal.Porcentaje);
                    objectDescuentoGlobal.put("descuentounico", descuentoGlobal.Unico);
                    jsonObject.put("descuentoglobal", objectDescuentoGlobal);
                    jsonArray.put(jsonObject);
                }
                // The endpoint's tipoenvio comes from the account settings rather than being
                // fixed. The server therefore receives orders under whichever send type the
                // account is configured for.
                final String tipoenvio = cuenta.getTipoEnvio();
                List<JsonResult> jsonResultList = EsUpload(new URL(urlweb + "/addbasket9.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&tipoenvio=" + tipoenvio), jsonArray);
                for (JsonResult jsonResultItem : jsonResultList) {
                    if (jsonResultItem.tieneError) {
                        throw new Exception(jsonResultItem.message);
                    }
                    // Each reply's stack is passed to a PedidosEnviados built from it, which then
                    // deletes the matching local order.
                    new PedidosEnviados(context, f, cuenta, jsonResultItem.stack).Delete(false);
                }
            }
        }

        /**
         * Sends only the balance movements selected as new (Show.Nuevos, with 0L as given). Each
         * acknowledged id is marked through EmpresasSaldos.Update with true instead of being
         * deleted.
         */
        private void UpLoadCustomersSaldos() throws Exception {
            List<EmpresasSaldos> listado = EmpresasSaldos.getHistorico(context, f, cuenta, 0L, Show.Nuevos);
            if (listado.size() > 0) {
                notificationSynch.Update(android.R.drawable.stat_sys_upload, context.getString(R.string.Sincronizacion), context.getString(R.string.SincronizarNotificacionEnviandoSaldo), "", 0);
                UpdateBroadcast(context.getString(R.string.SincronizarNotificacionEnviandoSaldo), 0);
                JSONArray jsonArray = new JSONArray();
                for (EmpresasSaldos item : listado) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("idempresa", item.IdEmpresa);
                    jsonObject.put("fecha", f.FormatFecha(item.Fecha, "yyyy-MM-dd HH:mm:ss"));
                    jsonObject.put("saldoAbono", item.Abono);
                    jsonObject.put("saldoUsado", item.Usado);
                    jsonObject.put("currency", item.Moneda);
                    jsonObject.put("observaciones", item.Observaciones);
                    jsonArray.put(jsonObject);
                }

                List<JsonResult> jsonResultList = EsUpload(new URL(urlweb + "/addbasket9.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&tipoenvio=saldo"), jsonArray);
                for (JsonResult jsonResultItem : jsonResultList) {
                    if (jsonResultItem.tieneError) {
                        throw new Exception(jsonResultItem.message);
                    }
                    EmpresasSaldos.Update(context, f, cuenta, jsonResultItem.id, true);
                }
            }
        }

        /**
         * Sends the contact rows with their action field. The server replies per item, and the
         * local contact rows are removed all at once.
         */
        private void UpLoadCustomersContactos() throws Exception {
            List<EmpresasContactos> listado = EmpresasContactos.getList(context, f);
            if (listado.size() > 0) {
                notificationSynch.Update(android.R.drawable.stat_sys_upload, context.getString(R.string.Sincronizacion), context.getString(R.string.SincronizarNotificacionEnviandoContactos), "", 0);
                UpdateBroadcast(context.getString(R.string.SincronizarNotificacionEnviandoContactos), 0);
                JSONArray jsonArray = new JSONArray();
                for (EmpresasContactos item : listado) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("idcontacto", item.idcontacto);
                    jsonObject.put("idempresa", item.idempresa);
                    jsonObject.put("nombre", item.Nombre);
                    jsonObject.put("apellido", item.Apellido);
                    jsonObject.put("cargo", item.Cargo);
                    jsonObject.put("email", item.Email);
                    jsonObject.put("telefono", item.Telefono);
                    jsonObject.put("movil", item.Movil);
                    jsonObject.put("sexo", item.Sexo);
                    jsonObject.put("accion", item.Accion);
                    jsonArray.put(jsonObject);
                }

                List<JsonResult> jsonResultList = EsUpload(new URL(urlweb + "/addbasket9.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&tipoenvio=contactos"), jsonArray);
                for (JsonResult jsonResultItem : jsonResultList) {
                    if (jsonResultItem.tieneError) {
                        throw new Exception(jsonResultItem.message);
                    }
                }
                // Clearing requires a non-empty reply with no error item. An empty reply keeps
                // every row for the next run.
                if (!jsonResultList.isEmpty())
                    EmpresasContactos.delete(context, f);
            }
        }

        /**
         * Same request shape as UpLoadCustomers but for customer branches. The reply uses the same
         * idempresaapp and idempresa keys, here read as the local and server branch ids.
         */
        private void UpLoadCustomersSucursales() throws Exception {
            HttpsURLConnection urlConnection = null;
            InputStreamReader streamReader = null;
            BufferedReader bufferedReader = null;
            try {
                List<EmpresasSucursales> listado = EmpresasSucursales.getList(context, f);
                if (listado.size() > 0) {
                    notificationSynch.Update(android.R.drawable.stat_sys_upload, context.getString(R.string.Sincronizacion), context.getString(R.string.SincronizarNotificacionEnviandoSucursales), "", 0);
                    UpdateBroadcast(context.getString(R.string.SincronizarNotificacionEnviandoSucursales), 0);
                    JSONArray jsonArray = new JSONArray();
                    for (EmpresasSucursales item : listado) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("idempresasucursal", item.idsucursal);
                        jsonObject.put("idempresa", item.idempresa);
                        jsonObject.put("nombre", item.Nombre);
                        jsonObject.put("direccion", item.Direccion);
                        jsonObject.put("contacto", item.Contacto);
                        jsonObject.put("map_latlong", item.Latlong);
                        jsonObject.put("map_zoom", item.Zoom);
                        jsonObject.put("observaciones", item.Observaciones);
                        jsonObject.put("accion", item.Accion);
                        jsonArray.put(jsonObject);
                    }

                    URL url = new URL(urlweb + "/addbasket9.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&tipoenvio=sucursales");
                    //Abrir Conexion
                    urlConnection = f.getUrlConnection(url);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("ce", cuenta.getEmail());
                    urlConnection.setRequestProperty("cp", cuenta.getPass());
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setDoOutput(true);
                    urlConnection.setChunkedStreamingMode(0);
                    urlConnection.setDoInput(true);
                    //Acciones
                    urlConnection.connect();
                    //Subir archivo
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8));
                    writer.write(jsonArray.toString());
                    writer.flush();
                    writer.close();
                    if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                        throw new Exception(context.getString(R.string.ErrorSincronizacionServidor)
                                + "\n\nHTTP CODE: " + urlConnection.getResponseCode() + "\n\nMensaje: " + urlConnection.getResponseMessage());
                    }
                    streamReader = new InputStreamReader(urlConnection.getInputStream());
                    /*Reader to read the response.*/
                    bufferedReader = new BufferedReader(streamReader);
                    StringBuffer contentString = new StringBuffer();
                    String line;
                    /*Reading complete response.*/
                    while ((line = bufferedReader.readLine()) != null) {
                        contentString.append(line);
                    }
                    String result = contentString.toString().trim();
                    JSONArray array = new JSONArray(result);
                    if (result.toLowerCase(Locale.ROOT).contains("error")) {
                        JSONObject object = array.getJSONObject(0);
                        throw new Exception(object.getString("message"));
                    }

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // Both ids must be positive for the local branch to be renumbered. For
                        // example, a pair of 3 and 0 is ignored.
                        long idsucursalapp = object.getLong("idempresaapp");
                        long idsucursal = object.getLong("idempresa");
                        if (idsucursalapp > 0 && idsucursal > 0) {
                            EmpresasSucursales.UpdateNuevaSucursal(context, f, idsucursalapp, idsucursal);
                        }
                    }
                }
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
                if (streamReader != null)
                    streamReader.close();
                if (bufferedReader != null)
                    bufferedReader.close();
            }
        }

        /**
         * Sends the locally deleted contacts with the full contact payload to the contactos_delete
         * endpoint. It only checks the reply for errors and does not change local rows.
         */
        private void DeleteCustomersContactos() throws Exception {
            List<EmpresasContactos> listado = EmpresasContactos.getListEliminadas(context, f);
            if (listado.size() > 0) {
                notificationSynch.Update(android.R.drawable.stat_sys_upload, context.getString(R.string.Sincronizacion), context.getString(R.string.SincronizarNotificacionEnviandoContactos), "", 0);
                UpdateBroadcast(context.getString(R.string.SincronizarNotificacionEnviandoContactos), 0);
                JSONArray jsonArray = new JSONArray();
                for (EmpresasContactos item : listado) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("idcontacto", item.idcontacto);
                    jsonObject.put("idempresa", item.idempresa);
                    jsonObject.put("nombre", item.Nombre);
                    jsonObject.put("apellido", item.Apellido);
                    jsonObject.put("cargo", item.Cargo);
                    jsonObject.put("email", item.Email);
                    jsonObject.put("telefono", item.Telefono);
                    jsonObject.put("movil", item.Movil);
                    jsonObject.put("sexo", item.Sexo);
                    jsonObject.put("accion", item.Accion);
                    jsonArray.put(jsonObject);
                }

                List<JsonResult> jsonResultList = EsUpload(new URL(urlweb + "/addbasket9.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&tipoenvio=contactos_delete"), jsonArray);
                for (JsonResult jsonResultItem : jsonResultList) {
                    if (jsonResultItem.tieneError) {
                        throw new Exception(jsonResultItem.message);
                    }
                }
            }
        }

        /**
         * Only the branch id and the customer id are needed to delete a branch on the server. As
         * with contacts, no local rows are touched here.
         */
        private void DeleteCustomersSucursal() throws Exception {
            List<EmpresasSucursales> listado = EmpresasSucursales.getListEliminadas(context, f);
            if (listado.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                notificationSynch.Update(android.R.drawable.stat_sys_upload, context.getString(R.string.Sincronizacion), context.getString(R.string.SincronizarNotificacionEnviandoSucursales), "", 0);
                UpdateBroadcast(context.getString(R.string.SincronizarNotificacionEnviandoSucursales), 0);
                for (EmpresasSucursales item : listado) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("idempresasucursal", item.idsucursal);
                    jsonObject.put("idempresa", item.idempresa);
                    jsonArray.put(jsonObject);
                }

                List<JsonResult> jsonResultList = EsUpload(new URL(urlweb + "/addbasket9.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&tipoenvio=sucursales_delete"), jsonArray);
                for (JsonResult jsonResultItem : jsonResultList) {
                    if (jsonResultItem.tieneError) {
                        throw new Exception(jsonResultItem.message);
                    }
                }
            }
        }

        /**
         * Sends the collected payments. Any exception is mailed and logged here before being
         * rethrown, so UploadData still records it as the run's error.
         */
        private void UpLoadCobros() throws Exception {
            if (error)
                return;
            try {
                List<PedidosAbonos> listadosIdPedidos = new PedidosAbonos(context, f, cuenta).getListadosIdPedidos();
                if (listadosIdPedidos.size() > 0) {
                    JSONArray jsonArray = new JSONArray();
                    notificationSynch.Update(android.R.drawable.stat_sys_upload, context.getString(R.string.Sincronizacion), context.getString(R.string.SincronizarNotificacionEnviandoCobranza), "", 0);
                    UpdateBroadcast(context.getString(R.string.SincronizarNotificacionEnviandoCobranza), 0);
                    for (PedidosAbonos item : listadosIdPedidos) {
                        // When the account works with multiple currencies, a payment that lacks
                        // either its currency or its payment currency has its transaction deleted
                        // locally, and the whole upload is aborted with
                        // ErrorMonedaCobroSincronizar.
                        if (f.EsMultiple) {
                            if (f.EsVacio(item.getCurrency()) || f.EsVacio(item.getCurrency_pago())) {
                                item.DeleteTransaccion();
                                throw new Exception(context.getString(R.string.ErrorMonedaCobroSincronizar));
                            }
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("idpedidoabono", item.getIdPedidoAbono());
                        jsonObject.put("idpedidofacturado", item.getIdPedidoFacturado());
                        jsonObject.put("idempresa", item.getIdEmpresa());
                        jsonObject.put("idusuario", cuenta.getIdCuenta());
                        jsonObject.put("documento", item.getDocumento());
                        jsonObject.put("observacion", item.getTransaccion());
                        jsonObject.put("fecha", item.getFecha());
                        jsonObject.put("total", item.getMonto());
                        jsonObject.put("idtransaccion", item.getIdTransaccion());
                        jsonObject.put("moneda", item.getCurrency());
                        jsonObject.put("rate", item.getRate());
                        jsonObject.put("moneda_pago", item.getCurrency_pago());
                        jsonObject.put("rate_pago", item.getRate_pago());
                        jsonArray.put(jsonObject);
                    }

                    List<JsonResult> jsonResultList = EsUpload(new URL(urlweb + "/addbasket9.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&tipoenvio=cobro"), jsonArray);
                    for (JsonResult jsonResultItem : jsonResultList) {
                        if (jsonResultItem.tieneError) {
                            throw new Exception(jsonResultItem.message);
                        }
                        new PedidosAbonos(context, f, cuenta).Delete(jsonResultItem.id);
                    }
                }
            } catch (Exception e) {
                f.SendMail(cuenta, e);
                Funciones.CrashlyticsLogException(e);
                throw e;
            }
        }

        /**
         * Sends the visit records, using each item's date as returned by getFecha with no
         * reformatting. Each acknowledged visit is deleted locally.
         */
        private void UpLoadVisitas() throws Exception {
            List<ControlVisita> listadosIdVisita = new ControlVisita(context, f, cuenta).getListadosIdVisita();
            if (listadosIdVisita.size() > 0) {
                notificationSynch.Update(android.R.drawable.stat_sys_upload, context.getString(R.string.Sincronizacion), context.getString(R.string.SincronizarNotificacionEnviandoVisitas), "", 0);
                UpdateBroadcast(context.getString(R.string.SincronizarNotificacionEnviandoVisitas), 0);
                JSONArray jsonArray = new JSONArray();
                for (ControlVisita item : listadosIdVisita) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("idvisita", item.getIdVisita());
                    jsonObject.put("idusuario", cuenta.getIdCuenta());
                    jsonObject.put("idempresa", item.getIdEmpresa());
                    jsonObject.put("motivo", item.getMotivo());
                    jsonObject.put("observacion", item.getObservacion());
                    jsonObject.put("fecha", item.getFecha());
                    jsonArray.put(jsonObject);
                }

                List<JsonResult> jsonResultList = EsUpload(new URL(urlweb + "/addbasket9.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&tipoenvio=visita"), jsonArray);
                for (JsonResult jsonResultItem : jsonResultList) {
                    if (jsonResultItem.tieneError) {
                        throw new Exception(jsonResultItem.message);
                    }
                    new ControlVisita(context, f, cuenta).Delete(jsonResultItem.id);
                }
            }
        }

        /**
         * Shared POST helper. It sends the account credentials as the ce and cp headers and the
         * array as a UTF-8 JSON body. It parses the reply into JsonResult items with id,
         * tieneError, message and stack. An empty reply gives an empty list, and an element
         * without one of those keys throws JSONException.
         */
        private List<JsonResult> EsUpload(URL url, JSONArray jsonArray) throws Exception {
            List<JsonResult> lista = new ArrayList<>();
            HttpsURLConnection urlConnection = null;
            InputStreamReader streamReader = null;
            BufferedReader bufferedReader = null;
            BufferedWriter writer = null;
            try {
                //Abrir Conexion
                urlConnection = f.getUrlConnection(url);
                //Parametros
                urlConnection.setRequestProperty("ce", cuenta.getEmail());
                urlConnection.setRequestProperty("cp", cuenta.getPass());
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setDoInput(true);
                //Acciones
                urlConnection.connect();

                // With a body, the status code is checked after writing, and any status other than
                // 200 throws with the code and message. With a null array, nothing is written and
                // the reply is read directly.
                if (jsonArray != null) {
                    String parametros = jsonArray.toString().trim();
                    writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                    writer.write(parametros);
                    writer.flush();
                    if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                        throw new Exception(context.getString(R.string.ErrorSincronizacionServidor)
                                + "\n\nHTTP CODE: " + urlConnection.getResponseCode() + "\n\nMensaje: " + urlConnection.getResponseMessage());
                    }
                    streamReader = new InputStreamReader(urlConnection.getInputStream());
                    /*Reader to read the response.*/
                    bufferedReader = new BufferedReader(streamReader);
                    StringBuffer contentString = new StringBuffer();
                    String line;
                    /*Reading complete response.*/
                    while ((line = bufferedReader.readLine()) != null) {
                        contentString.append(line);
                    }
                    String result = contentString.toString().trim();
                    // Blank replies are accepted as an empty list. Callers that loop over the
                    // result then do nothing, and UpLoadCustomersContactos in that case also keeps
                    // its rows.
                    if (!StaticFunctions.EsVacio(result)) {
                        JSONArray array = new JSONArray(result);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            JsonResult resultItem = new JsonResult();
                            resultItem.id = object.getLong("id");
                            resultItem.tieneError = object.getBoolean("tieneError");
                            resultItem.message = object.getString("message");
                            resultItem.stack = object.getString("stack");
                            lista.add(resultItem);
                        }
                    }
                } else {
                    //Resultado Simple
                    /*Reader to read the response.*/
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuffer contentString = new StringBuffer();
                    String line;
                    /*Reading complete response.*/
                    while ((line = bufferedReader.readLine()) != null) {
                        contentString.append(line);
                    }
                    String result = contentString.toString().trim();
                    if (!StaticFunctions.EsVacio(result)) {
                        JSONArray array = new JSONArray(result);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            JsonResult resultItem = new JsonResult();
                            resultItem.id = object.getLong("id");
                            resultItem.tieneError = object.getBoolean("tieneError");
                            resultItem.message = object.getString("message");
                            resultItem.stack = object.getString("stack");
                            lista.add(resultItem);
                        }
                    }
                }
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
                if (streamReader != null)
                    streamReader.close();
                if (writer != null)
                    writer.close();
                if (bufferedReader != null)
                    bufferedReader.close();
            }
            return lista;
        }

        /**
         * Downloads the account's full data text and replays it into local SQLite files, one file
         * per table name. It returns early on an earlier error, on a slow connection, on a non-200
         * reply and on an "Error:" reply, and each case sets error and TEXT.
         */
        private void DownloadFiles() {
            if (error)
                return;

            if (!Connectivity.isConnectedFast(context)) {
                error = true;
                TEXT = context.getString(R.string.ErrorConexionInestable);
                return;
            }

            HttpsURLConnection urlConnection = null;
            InputStream inputStream = null;
            InputStreamReader streamReader = null;
            BufferedReader bufferedReader = null;
            FileOutputStream fileOutput = null;
            BufferedInputStream gzip = null;
            // The configuration value "1" selects the compressed endpoint, and any other value
            // uses the plain text endpoint.
            boolean usar_gzip = Configuracion.get(context, Config.gzip_download).equalsIgnoreCase("1");

            //Read Server File
            String data = "";
            notificationSynch.Update(context.getString(R.string.SincronizarNotificacionPreparando), "", 0);
            UpdateBroadcast(context.getString(R.string.SincronizarStatusPreparando), 0);
            try {
                URL url;
                if (usar_gzip)
                    //GZIP
                    url = new URL(urlweb + "/data/data13.gz?s=" + f.URLEncoder(cuenta.getSubDominio()));
                else
                    //Normal
                    url = new URL(urlweb + "/data/Default13.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()));

                urlConnection = f.getUrlConnection(url);
                urlConnection.setDoOutput(true);
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("ce", cuenta.getEmail());
                urlConnection.setRequestProperty("cp", cuenta.getPass());
                //No hace Falta setRequestMethod GET o POST
                if (usar_gzip)
                    urlConnection.setRequestProperty("Accept-Encoding", "deflate, gzip, br");
                else
                    urlConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                urlConnection.connect();
                // A status other than 200 ends the step with the server's code and message. The
                // connection is still disconnected by the finally block.
                if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    error = true;
                    TEXT = context.getString(R.string.ErrorSincronizacionServidor)
                            + "\n\nHTTP CODE: " + urlConnection.getResponseCode() + "\n\nMensaje: " + urlConnection.getResponseMessage();
                    return;
                }
                if (usar_gzip) {
                    // Only a Content-Length that FixInt turns into zero or more lets the
                    // compressed body be read. Otherwise data stays empty and the replay loop
                    // below finds nothing to apply.
                    long tam = f.FixInt(urlConnection.getHeaderField("Content-Length"));
                    if (tam >= 0) {
                        //GZIP
                        int count;
                        // GZIPInputStream inflates the body as it is read, and the bytes are
                        // written in 32-byte reads to a file under PathGZip named after the
                        // subdomain. That file is then passed to GZip.decompress.
                        byte[] buffer = new byte[32];
                        gzip = new BufferedInputStream(new GZIPInputStream(urlConnection.getInputStream()));
                        //Descomprimir
                        File fd = new File(f.PathGZip);
                        // The folder is created if it is missing. If it cannot be created, the
                        // step ends with ErrorPermisoEscritura before any file is opened.
                        if (!fd.exists() && !fd.mkdir()) {
                            error = true;
                            TEXT = getString(R.string.ErrorPermisoEscritura);
                            return;
                        }
                        String location = f.PathGZip + cuenta.getSubDominio() + "_data.gz";
                        fileOutput = new FileOutputStream(location);
                        long total = 0;
                        while ((count = gzip.read(buffer)) != -1) {
                            total += count;
                            fileOutput.write(buffer, 0, count);
                        }
                        fileOutput.close();
                        gzip.close();
                        if (total > -1) {
                            //Go Decompres
                            data = GZip.decompress(f, location);
                            // Inside this block the name f refers to the File, not to the
                            // Funciones instance.
                            File f = new File(location);
                            if (f.exists()) {
                                boolean delete = f.delete();
                                Log.d(TAG, "DownloadFiles: " + delete);
                            }
                        } else {
                            data = getString(R.string.ErrorSincronizarFalloGzip);
                        }
                    }
                } else {
                    //Normal
                    inputStream = urlConnection.getInputStream();
                    streamReader = new InputStreamReader(inputStream);
                    /*Reader to read the response.*/
                    bufferedReader = new BufferedReader(streamReader);
                    // Both branches join the lines without separators, so line breaks in the
                    // server text are dropped. Only the older branch also trims the result.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        data = bufferedReader.lines().collect(Collectors.joining());
                    } else {
                        // Old Android, use StringBuffer.
                        StringBuffer JSON = new StringBuffer();
                        String line;
                        /*Reading complete response.*/
                        while ((line = bufferedReader.readLine()) != null) {
                            JSON.append(line);
                        }
                        data = JSON.toString().trim();
                    }
                }
                // Only the first ten characters are checked. For example, "Error: cuenta
                // bloqueada" starts with "error: cue" and fails the step, and TEXT becomes "
                // cuenta bloqueada" with the prefix removed.
                int len = Math.min(data.length(), 10);
                if (!f.EsVacio(data) && data.substring(0, len).toLowerCase(Locale.ROOT).contains("error:")) {
                    error = true;
                    TEXT = data.replace("Error:", "");
                }
            } catch (UnsupportedEncodingException ex) {
                Funciones.CrashlyticsLogException(ex);
                error = true;
                TEXT = getString(R.string.ErrorConexionInestable) + "\n" + ex.getMessage();
            } catch (UnknownHostException ex) {
                f.SendMail(cuenta, ex);
                Funciones.CrashlyticsLogException(ex);
                error = true;
                TEXT = getString(R.string.ErrorConexionInestable);
            } catch (Exception ex) {
                f.SendMail(cuenta, ex);
                Funciones.CrashlyticsLogException(ex);
                error = true;
                TEXT = ex.getMessage();
            } finally {
                if (fileOutput != null)
                    try {
                        fileOutput.close();
                    } catch (IOException ex) {
                        Log.getStackTraceString(ex);
                    }
                if (gzip != null)
                    try {
                        gzip.close();
                    } catch (IOException ex) {
                        Log.getStackTraceString(ex);
                    }
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        Log.getStackTraceString(ex);
                    }
                if (streamReader != null)
                    try {
                        streamReader.close();
                    } catch (IOException ex) {
                        Log.getStackTraceString(ex);
                    }
                if (bufferedReader != null)
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        Log.getStackTraceString(ex);
                    }
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            if (error)
                return;

            //Aplicar las tablas recibidas en las bases de datos locales
            try {
                // The data is a list of table chunks split by a separator character. Each chunk
                // holds a table name and its SQL, divided by a second separator, and split keeps
                // empty pieces, which are skipped.
                String[] tablas = split(data, '\u00b8');
                for (int i = 0; i < tablas.length; i++) {
                    String tabla = tablas[i];
                    if (StaticFunctions.EsVacio(tabla))
                        continue;
                    // A chunk without the name separator makes the [1] index throw. The outer
                    // catch then fails the whole step.
                    String nombre = tabla.split("\u2591")[0];
                    // Every table except "setup" gets its own database file per account. For
                    // example, "productos" for account 7 is written to productos7.db, while
                    // setup.db is shared.
                    if (!nombre.equals("setup"))
                        nombre = nombre + id;
                    String nombreBaseDatos = nombre + ".db";
                    String sql = tabla.split("\u2591")[1];
                    if (StaticFunctions.EsVacio(sql))
                        continue;
                    String status;
                    // The label only reflects which table the SQL inserts into, and it is used for
                    // progress messages. Any SQL not listed here shows
                    // SincronizarStatusProcesando.
                    if (sql.toLowerCase(Locale.ROOT).contains("insert into categorias")) {
                        status = context.getString(R.string.SincronizarStatusTablaCategoria);
                    } else if (sql.toLowerCase(Locale.ROOT).contains("insert into temporadas")) {
                        status = context.getString(R.string.SincronizarStatusTablaGrupo);
                    } else if (sql.toLowerCase(Locale.ROOT).contains("insert into pedidosxcobrar")) {
                        status = context.getString(R.string.SincronizarStatusTablaPedidosxCobrar);
                    } else if (sql.toLowerCase(Locale.ROOT).contains("insert into productos")) {
                        status = context.getString(R.string.SincronizarStatusTablaProducto);
                    } else if (sql.toLowerCase(Locale.ROOT).contains("insert into empresas")) {
                        status = context.getString(R.string.SincronizarStatusTablaCliente);
                    } else if (sql.toLowerCase(Locale.ROOT).contains("insert into status")) {
                        status = context.getString(R.string.SincronizarStatusTablaConfiguracion);
                    } else {
                        status = context.getString(R.string.SincronizarStatusProcesando);
                    }
                    Conexion conexion = null;
                    SQLiteDatabase database = null;
                    SQLiteStatement statement = null;
                    String[] valores = null;
                    try {
                        conexion = new Conexion(context, nombreBaseDatos);
                        database = conexion.getWritableDatabase();
                        // The test is case-insensitive and looks for "insert" anywhere in the SQL,
                        // so the bulk-insert path takes precedence over the drop, create, update
                        // or delete path for the same chunk.
                        if (sql.toLowerCase(Locale.ROOT).contains("insert")) {
                            //Primera fila: sentencia; resto: valores de cada registro
                            String[] filas = split(sql, '\u02ac');
                            if (filas.length > 0) {
                                // Disk syncing is turned off and a single transaction is opened
                                // for the bulk insert. Both are undone after the commit, or in the
                                // finally block if a row fails.
                                database.execSQL("PRAGMA synchronous=0;");
                                database.beginTransaction();
                                notificationSynch.Update(status, 0 + "%", 0);
                                UpdateBroadcast(status, 0);
                                // The first row is compiled once and reused for every record, so
                                // each record must bind at most as many values as the statement
                                // has parameters.
                                statement = database.compileStatement(filas[0]);
                                for (int j = 1; j < filas.length; j++) {
                                    if (f.EsVacio(filas[j]))
                                        continue;
                                    // Progress is computed against the row count including the
                                    // statement row. For example, with 201 rows (the statement
                                    // plus 200 records), j=100 gives 10000/201 = 49.
                                    int progreso = j * 100 / filas.length;
                                    if (f.ShowProgress(j)) {
                                        notificationSynch.Update(status, progreso + "%", progreso);
                                        UpdateBroadcast(status + " " + progreso + "%", progreso);
                                    }
                                    // Values are split by a third separator and bound as strings.
                                    // Positions start at k+1 because SQLite parameters are
                                    // 1-based, and clearBindings stops a shorter record from
                                    // inheriting values from the one before.
                                    valores = split(filas[j], '\u025f');
                                    for (int k = 0; k < valores.length; k++) {
                                        statement.bindString(k + 1, valores[k]);
                                    }
                                    statement.execute();
                                    statement.clearBindings();
                                }
                                statement.close();
                                // Marking the transaction successful before ending it is what
                                // commits all the rows together.
                                database.setTransactionSuccessful();
                                database.endTransaction();
                                database.execSQL("PRAGMA synchronous=1;");
                            }
                        } else if (sql.toLowerCase(Locale.ROOT).contains("drop")
                                || sql.toLowerCase(Locale.ROOT).contains("create")
                                || sql.toLowerCase(Locale.ROOT).contains("update")
                                || sql.toLowerCase(Locale.ROOT).contains("delete")) {
                            // Schema and bulk-change statements run in a single execSQL call each.
                            // Their progress is computed from the table index, for example the
                            // fifth of 20 chunks gives 4*100/20 = 20.
                            int progreso = i * 100 / tablas.length;
                            if (f.ShowProgress(i)) {
                                notificationSynch.Update(status, progreso + "%", progreso);
                                UpdateBroadcast(status + " " + progreso + "%", progreso);
                            }
                            database.execSQL(sql);
                        }
                    } catch (Exception ex) {
                        // The failing SQL and the last bound values are mailed, and the step stops
                        // at the first failing table. Tables applied before it stay in place.
                        f.SendMail(cuenta, ex, sql, valores);
                        Funciones.CrashlyticsLogException(ex);
                        error = true;
                        TEXT = ex.getMessage();
                        return;
                    } finally {
                        // If a row failed, the transaction was never marked successful, so
                        // endTransaction here rolls the whole table's inserts back. Disk syncing
                        // is then restored and the connection is closed.
                        if (statement != null)
                            statement.close();
                        if (database != null) {
                            if (database.inTransaction()) {
                                database.endTransaction();
                            }
                            database.execSQL("PRAGMA synchronous=1;");
                        }
                        if (conexion != null)
                            conexion.close();
                    }
                }
            } catch (Exception ex) {
                // Catches failures outside a single table, such as a chunk without the name
                // separator, and ends the step the same way.
                f.SendMail(cuenta, ex);
                Funciones.CrashlyticsLogException(ex);
                error = true;
                TEXT = ex.getMessage();
            }
        }

        /**
         * Fetches the list of product photos and downloads each new, changed or missing one,
         * resizing each into a 200 by 200 thumbnail. It records each photo's version in
         * ProductosFotos. This is the only phase that honours Stop, and it closes the notification
         * when it ends without an error.
         */
        private void DownloadImages() {
            // An empty setting means images are downloaded. Otherwise only "true", in any letter
            // case, enables them.
            String cant_img = Configuracion.get(context, id);
            boolean downimages = true;
            if (!StaticFunctions.EsVacio(cant_img))
                downimages = cant_img.equalsIgnoreCase("true");
            if (!error && downimages) {
                downloadImages = true;
                HttpsURLConnection urlConnection = null;
                InputStreamReader streamReader = null;
                String lista = "";
                BufferedReader bufferedReader = null;
                try {
                    //DOWN IMAGES
                    notificationSynch.showButtonStopDownload();
                    // The stop button is shown before the list request, so a stop can arrive at
                    // any point of this phase.
                    notificationSynch.Update(context.getString(R.string.SincronizarNotificacionObtenerImagenes), "", 0);
                    UpdateBroadcast(context.getString(R.string.SincronizarStatusObtenerImagenes), 0);
                    URL url = new URL(urlweb + "/image.aspx?" + "s=" + f.URLEncoder(cuenta.getSubDominio()) + "&view=catalogo2");
                    urlConnection = f.getUrlConnection(url);
                    urlConnection.setRequestProperty("ce", cuenta.getEmail());
                    urlConnection.setRequestProperty("cp", cuenta.getPass());
                    urlConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    urlConnection.connect();
                    // A status other than 200 leaves the list empty without setting error. The
                    // phase then only sends an empty broadcast and closes the notification.
                    if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        streamReader = new InputStreamReader(urlConnection.getInputStream());
                        bufferedReader = new BufferedReader(streamReader);
                        /*Reading complete response.*/
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            lista = bufferedReader.lines().collect(Collectors.joining());
                        } else {
                            // Old Android, use StringBuffer.
                            StringBuffer JSON = new StringBuffer();
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                JSON.append(line);
                            }
                            lista = JSON.toString().trim();
                        }
                        int len = Math.min(lista.length(), 10);
                        if (!f.EsVacio(lista) && lista.substring(0, len).toLowerCase(Locale.ROOT).contains("error:")) {
                            error = true;
                            TEXT = lista.replace("Error:", "");
                        }
                    }
                } catch (Exception e) {
                    f.SendMail(cuenta, e);
                    Funciones.CrashlyticsLogException(e);
                    error = true;
                    TEXT = e.getMessage();
                } finally {
                    if (streamReader != null)
                        try {
                            streamReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if (bufferedReader != null)
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                // Stop is checked again after the list request. A stop that arrives during the
                // request skips the downloads, leaves the notification open and leaves
                // downloadImages true.
                if (!error && !Stop) {
                    File file = new File(f.PathIMG);
                    if (!file.exists()) {
                        if (!file.mkdir()) {
                            error = true;
                            TEXT = context.getString(R.string.ErrorPermisoEscritura);
                            f.MensajeCorto(context, R.string.ErrorPermisoEscritura);
                            return;
                        }
                    }
                    if (!StaticFunctions.EsVacio(lista) && !error) {
                        OutputStream outputStreamdp = null;
                        InputStream inputStreamdp = null;
                        try {
                            notificationSynch.Update(context.getString(R.string.SincronizarNotificacionVerificandoImagenes), "", 0);
                            UpdateBroadcast(context.getString(R.string.SincronizarStatusVerificandoImagenes), 0);

                            // The desktop table is emptied first and then refilled with every
                            // listed photo. DeleteImageFromDesktop runs only when the loop
                            // finishes without Stop.
                            ProductosFotos fotos = new ProductosFotos(context, f, cuenta);
                            // This local id hides the outer account id for the rest of the block,
                            // so ShowProgress and the file name use the photo id.
                            int id;
                            fotos.LimpiarTableDesktop();

                            if (forzar_imagenes) {
                                fotos.DeleteImages(0, cuenta.getSubDominio(), true);
                            }
                            // Each list entry is a photo record whose fields are split by a second
                            // separator.
                            String[] TDList = split(lista, '\u02ac');
                            fotos.RepairDataBaseFoto();
                            // total_img counts every piece, empty ones included, while i counts
                            // only the entries processed. The "i de total" text can therefore end
                            // below the total.
                            int total_img = TDList.length;
                            int i = 0;
                            for (String item : TDList) {
                                if (f.EsVacio(item)) {
                                    continue;
                                }
                                i++;
                                // Fields are the photo id, the product id and the version, parsed
                                // as integers. A non-numeric or short record throws and fails the
                                // image phase.
                                String[] datos = split(item, '\u025f');
                                if (datos.length <= 0) continue;
                                id = Integer.parseInt(datos[0]);
                                int idproducto = Integer.parseInt(datos[1]);
                                int version = Integer.parseInt(datos[2]);
                                fotos.getDatos(id);
                                fotos.AddDesktop(id, idproducto, version);
                                //Image VERSION
                                File fi = new File(fotos.getUrl());
                                //Si esta desactualizado Descargar
                                boolean descarga = (forzar_imagenes || (!fotos.getExiste()) || fotos.getVersion() != version);
                                //Si no hay imagen vuelvela bajar
                                if (fotos.getExiste() && !descarga) {
                                    //No existe
                                    descarga = !fi.exists();
                                }
                                // A photo is downloaded when the download is forced, when it is
                                // not in the database, or when its stored version differs. A known
                                // photo with the same version is downloaded again only if its file
                                // is gone from disk.
                                if (!descarga) {
                                    continue;
                                }
                                // Each photo is requested by product id and photo id in the
                                // catalogue format, with the account credentials as headers.
                                URL url = new URL(urlweb + "/image.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&id=" + idproducto + "&idpf=" + id + "&f=catalogo");
                                urlConnection = f.getUrlConnection(url);
                                urlConnection.setRequestProperty("ce", cuenta.getEmail());
                                urlConnection.setRequestProperty("cp", cuenta.getPass());
                                urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
                                urlConnection.connect();
                                // Only a non-negative Content-Length lets the body be read.
                                // Otherwise the file is left alone, but the photo record below is
                                // still added or updated.
                                long tam = f.FixLong(urlConnection.getHeaderField("Content-Length"));
                                if (tam >= 0) {
                                    int count;
                                    byte[] buffer = new byte[1024];
                                    // read the stream
                                    boolean mostrar = f.ShowProgress(id);
                                    // ShowProgress is asked once per photo, by photo id, whether
                                    // this photo reports byte progress.
                                    inputStreamdp = new BufferedInputStream(urlConnection.getInputStream());
                                    // Files are named by subdomain and photo id, so several
                                    // accounts can share the image folder.
                                    String fileOutPut = f.PathIMG + cuenta.getSubDominio() + "_" + id + ".jpg";
                                    outputStreamdp = new FileOutputStream(fileOutPut);
                                    long total = 0;
                                    // write to file
                                    while ((count = inputStreamdp.read(buffer)) != -1) {
                                        // Stop is checked before every write. The loop then ends
                                        // early and the file keeps only the bytes written so far.
                                        if (Stop)
                                            break;
                                        total += count;
                                        // With a zero length the percentage stays at 0. For
                                        // example, with tam 4096 and total 2048 the result is 50.
                                        int progreso = tam > 0 ? (int) ((total * 100) / tam) : 0;
                                        // Updates fire only when the running byte total is a
                                        // multiple of 100. For example, after 25 full 1024-byte
                                        // reads the total is 25600.
                                        if (mostrar && (total % 100 == 0)) {
                                            notificationSynch.Update(context.getString(R.string.SincronizarStatusDescargandoImagen) + " " + i + " " + context.getString(R.string.de) + " " + total_img + "... ", progreso + "%", progreso);
                                            UpdateBroadcast(context.getString(R.string.SincronizarStatusDescargandoImagen) + " " + i + " " + context.getString(R.string.de) + " " + total_img + "... " + progreso + "%", progreso);
                                        }
                                        outputStreamdp.write(buffer, 0, count);
                                    }
                                    if (Stop) {
                                        TEXT = context.getString(R.string.SincronizacionIncompleta);
                                    }
                                    // close write stream
                                    outputStreamdp.close();
                                    inputStreamdp.close();
                                    // Runs on the written file even when Stop broke the loop
                                    // early.
                                    f.MakeImageThumb(fileOutPut, 200, 200);
                                }
                                urlConnection.disconnect();
                                // The stop is handled after the connection is dropped.
                                // FinBroadcast runs and the loop ends before the photo's record is
                                // written, so that photo is fetched again on the next run.
                                if (Stop) {
                                    notificationSynch.Update(context.getString(R.string.SincronizacionFinalizada), "", 0);
                                    TEXT = context.getString(R.string.SincronizacionFinalizada);
                                    FinBroadcast();
                                    break;
                                }
                                // Known photos get their new version, and new ones are added with
                                // their product id, so the next run can skip unchanged images.
                                if (fotos.getExiste()) {
                                    fotos.Update(id, version);
                                } else {
                                    fotos.Add(id, idproducto, version);
                                }
                                notificationSynch.Update(context.getString(R.string.SincronizarNotificacionVerificandoImagenes) + " " + i + " " + context.getString(R.string.de) + " " + total_img, "", 0);
                                UpdateBroadcast(context.getString(R.string.SincronizarStatusVerificandoImagenes) + " " + i + " " + context.getString(R.string.de) + " " + total_img, 0);
                            }
                            // Clears the progress text. When stopped, FinBroadcast is called here
                            // too, and its guard makes that a no-op if the loop already called it.
                            UpdateBroadcast("", 0);
                            if (Stop) {
                                FinBroadcast();
                            } else {
                                UpdateBroadcast(context.getString(R.string.EliminarImagenes), 0);
                                fotos.DeleteImageFromDesktop();
                            }
                        } catch (Exception ex) {
                            f.SendMail(cuenta, ex);
                            Funciones.CrashlyticsLogException(ex);
                            error = true;
                            TEXT = ex.getMessage();
                        } finally {
                            if (streamReader != null)
                                try {
                                    streamReader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            if (outputStreamdp != null)
                                try {
                                    outputStreamdp.close();
                                } catch (IOException e) {
                                    error = true;
                                    TEXT = e.getMessage();
                                }
                            if (inputStreamdp != null)
                                try {
                                    inputStreamdp.close();
                                } catch (IOException e) {
                                    error = true;
                                    TEXT = e.getMessage();
                                }
                            if (urlConnection != null)
                                urlConnection.disconnect();
                        }
                    } else {
                        // An empty photo list, or an error from the list request, only clears the
                        // broadcast text, and nothing is deleted.
                        UpdateBroadcast("", 0);
                    }
                    // The image flag is reset and the notification closed on every path that
                    // reaches here. The early return for an unwritable folder skips both.
                    downloadImages = false;
                    notificationSynch.Close();
                }
            }
        }

        /**
         * Splits on a literal character instead of a regex and keeps every piece, including empty
         * and trailing ones. For example, "a,,b," on ',' gives "a", "", "b" and "". A string of
         * length n has at most n separators, so the scratch array of n+1 slots always fits, and an
         * empty string gives one empty piece.
         */
        public String[] split(String string, char separador) {
            String[] out = new String[string.length() + 1];
            int countdown = 0;
            int Index1 = 0, Index2 = string.indexOf(separador);
            while (Index2 >= 0) {
                out[countdown++] = string.substring(Index1, Index2);
                Index1 = Index2 + 1;
                Index2 = string.indexOf(separador, Index1);
            }
            out[countdown++] = string.substring(Index1);
            String[] result = new String[countdown];
            System.arraycopy(out, 0, result, 0, countdown);
            return result;
        }

        /**
         * Downloads the account logo into the image folder as subdomain_logo.jpg. Unlike the other
         * requests it sends no ce or cp headers. A folder that cannot be created only shows a
         * short message, and the download is still attempted.
         */
        private void DownloadLogo() {
            if (error)
                return;

            BufferedInputStream bufferedInputStream = null;
            FileOutputStream fileOutput = null;
            HttpsURLConnection urlConnection = null;
            try {
                notificationSynch.Update(context.getString(R.string.SincronizarStatusObtenerImagenes), "", 0);
                UpdateBroadcast(context.getString(R.string.SincronizarStatusObtenerImagenes), 0);
                File file = new File(f.PathIMG);
                if (!file.exists()) {
                    if (!file.mkdir()) {
                        f.MensajeCorto(context, R.string.ErrorPermisoEscritura);
                    }
                }

                URL url = new URL(urlweb + "/image.aspx?s=" + f.URLEncoder(cuenta.getSubDominio()) + "&view=logo");

                urlConnection = f.getUrlConnection(url);
                urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
                urlConnection.connect();

                long tam = f.FixLong(urlConnection.getHeaderField("Content-Length"));
                // Here only a positive Content-Length starts the download, so a zero or unusable
                // length leaves any existing logo file untouched.
                if (tam > 0) {
                    int count;
                    byte[] buffer = new byte[1024];
                    bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                    String fileOutPut = f.PathIMG + cuenta.getSubDominio() + "_logo.jpg";
                    fileOutput = new FileOutputStream(fileOutPut);
                    long total = 0;
                    //leemos los datos de la entrada y escribimos en el archivo
                    while ((count = bufferedInputStream.read(buffer)) != -1) {
                        total += count;
                        // tam is positive here, so the division is safe. For example, 512 bytes
                        // read of a 2048-byte logo gives 25.
                        int progress = (int) ((total * 100) / tam);
                        // The running byte total, not a counter of reads, is passed to
                        // ShowProgress to decide when to update the notification and broadcast.
                        if (f.ShowProgress((int) total)) {
                            notificationSynch.Update(context.getString(R.string.SincronizarStatusDescargandoImagen), progress + "%", progress);
                            UpdateBroadcast(context.getString(R.string.SincronizarStatusDescargandoImagen), progress);
                        }
                        fileOutput.write(buffer, 0, count);
                    }
                    fileOutput.close();
                    bufferedInputStream.close();
                }
            } catch (Exception ex) {
                f.SendMail(cuenta, ex);
                Funciones.CrashlyticsLogException(ex);
                error = true;
                TEXT = ex.getMessage();
            } finally {
                if (fileOutput != null)
                    try {
                        fileOutput.close();
                    } catch (IOException ex) {
                        f.SendMail(cuenta, ex);
                        Funciones.CrashlyticsLogException(ex);
                        error = true;
                        TEXT = ex.getMessage();
                    }
                if (bufferedInputStream != null)
                    try {
                        bufferedInputStream.close();
                    } catch (IOException ex) {
                        f.SendMail(cuenta, ex);
                        Funciones.CrashlyticsLogException(ex);
                        error = true;
                        TEXT = ex.getMessage();
                    }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }
}
