package net.dortalia.android.funciones;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.dortalia.android.App;
import net.dortalia.android.BuildConfig;
import net.dortalia.android.R;
import net.dortalia.android.WebView;
import net.dortalia.android.adapters.AdapterCuentas;
import net.dortalia.android.enumeradores.TipoSumaDescuento;
import net.dortalia.android.json.JsonApp;
import net.dortalia.android.services.SynchServices;
import android.app.DatePickerDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import net.dortalia.android.Categorias;
import net.dortalia.android.FormDemo;
import net.dortalia.android.General;
import net.dortalia.android.PedidoActual;
import net.dortalia.android.Search;
import net.dortalia.android.adapters.AdapterSucursales;
import net.dortalia.android.enumeradores.Suggestions;
import net.dortalia.android.services.GpsServices;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.AdapterView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.concurrent.atomic.AtomicReference;
import net.dortalia.android.Catalogo;
import net.dortalia.android.ClientesPerfil;
import net.dortalia.android.adapters.AdapterCatalogo;
import net.dortalia.android.adapters.AdapterContactos;
import net.dortalia.android.enumeradores.TipoPago;

/**
 * Shared helpers of every screen, service and receiver: the selected account and its
 * configuration, dates, numbers, messages, view factories, images, sync start, error reporting
 * and network checks.
 *
 * The configuration fields are read from the account database's table status(nombre,
 * observaciones): one row per field, nombre being the field's exact name and observaciones its
 * value. Booleans are "1" or "true" (any case), arrays are joined with "|". A missing row leaves
 * the field at its default.
 */
public class Funciones {
    private static final String TAG = "Funciones";
    private static final String FORMATO_FECHA_DB = "yyyy-MM-dd";
    private static final String FORMATO_FECHA_HORA_DB = "yyyy-MM-dd HH:mm:ss";
    private static final String FORMATO_FECHA_CORTA = "dd/MM/yyyy";
    private static final String URL_VERSION_APP = "https://www.company.example/ajax.aspx?type=app_version&dortalia_api_key=";
    private static final String CARACTERES_ID = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom aleatorio = new SecureRandom();
    // Notification ids start at a random positive number so two processes rarely share one.
    private static final AtomicInteger ultimoID = new AtomicInteger(aleatorio.nextInt(100000) + 1);

    private final Context context;

    public Cuentas Cuenta;
    public AlertDialog dialog;
    public Temas Tema;
    public Opciones Opcion;

    //region Configuración de la cuenta (tabla status)
    public boolean CalcularInventario, CobrarBloqueado, CompartirPedidos, DescargarAgotados, DescargarCatalaogoPDF,
            DescargarEstadoCuenta, DescargarImagen, EsMultiple, EsMultipleDisabled, ForzarActualizarDatos,
            ForzarGenerarRecibo, ForzarUbicacion, FrecuenciaVisitaActivada, GenerarRecibo, LineaCreditoxMontoHabilitado,
            MarcarEntrega, MostrarAlmacen, MostrarCobros, MostrarCodigo, MostrarCodigoBarra, MostrarFabricante,
            MostrarMarca, MostrarModeloRef, MostrarMonedaBase, MostrarNotaCreditoSeparada, MostrarPreciosEnPromocion,
            MostrarShare, MostrarSubTotales, MostrarTipoCambio, MultiAlmacenHabilitado, PayPalActivo,
            PermiteProntoPagoContado, PermiteProntoPagoParcial, PermitirCambiarDiasCredito, PermitirCambiarPrecio,
            ProntoPagoHabilitado, PuedeCambiarListaPrecio, PuedeCambiarListaPrecioxProducto, RequerirDireccion,
            RequerirEmail, RequerirRif, RequerirSegmento, RequerirTelefono, RequerirZona, SolicitarAgotados,
            VenderBloqueado, VentaMultiEmpaque, VentaxUnidad;
    public String MonedaBase = "USD";
    public String Moneda = "$";
    public String TipoPrecioDefault = "";
    public String PrecioDefault = "";
    public String EmpresaNombre = "";
    public String FormatoFechaCorta = FORMATO_FECHA_CORTA;
    public String PageSize = "Letter";
    public String PathIMG = "";
    public String PathGZip = "";
    public String[] MonedaTasaNormal = new String[0];
    public String[] MonedaTasaReducida1 = new String[0];
    public String[] MonedaTasaReducida2 = new String[0];
    public String[] MonedasCotizadas = new String[0];
    public String[] MonedasCotizadasValores = new String[0];
    public String[] LineasCredito = new String[0];
    public int DiasForzarSincronizacion, MaximoProductosxPedido;
    public TipoSumaDescuento SumarDescuentosVolumen = TipoSumaDescuento.Normal;
    //endregion

    /**
     * Loads the account selected in App.getID(), or an account with id 0 when there is none. Safe
     * off the UI thread and with any context; it never throws.
     */
    public Funciones(Context c) {
        if (c == null) {
            try {
                c = App.GlobalContext.get();
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
        }
        context = c;

        try {
            File archivos = context.getFilesDir();
            PathIMG = archivos.getPath() + "/img/";
            PathGZip = archivos.getPath() + "/gz/";
            // mkdirs also creates every missing parent.
            new File(PathIMG).mkdirs();
            new File(PathGZip).mkdirs();
        } catch (Exception e) {
            CrashlyticsLogException(e);
        }

        getCuentaSeleccionada();
    }

    //region Cuenta, configuración y sesión
    /**
     * Reloads the account selected in App.getID() and applies its configuration. Called from
     * every onResume.
     */
    public void getCuentaSeleccionada() {
        int id = 0;
        try {
            id = App.getID();
        } catch (Exception e) {
            // App.GlobalContext is not set yet: no account is selected.
            Log.getStackTraceString(e);
        }
        try {
            Cuenta = new Cuentas(context, this, id);
        } catch (Exception e) {
            CrashlyticsLogException(e);
            Cuenta = new Cuentas(context, this);
        }
        CargarConfiguracion();
    }

    /**
     * Makes the given account the current one and loads its configuration. A null account
     * reloads the current one.
     */
    public void checkConfig(Cuentas cuenta) {
        if (cuenta != null)
            Cuenta = cuenta;
        CargarConfiguracion();
    }

    private void CargarConfiguracion() {
        String tema = "Default";
        try {
            if (TieneBaseDatos(Cuenta))
                tema = Cuenta.getTema();
        } catch (Exception e) {
            CrashlyticsLogException(e);
        }
        Tema = new Temas(tema);
        Opcion = new Opciones(context, Cuenta);

        Map<String, String> valores = LeerStatus(context, Cuenta);

        CalcularInventario = Booleano(valores, "CalcularInventario");
        CobrarBloqueado = Booleano(valores, "CobrarBloqueado");
        CompartirPedidos = Booleano(valores, "CompartirPedidos");
        DescargarAgotados = Booleano(valores, "DescargarAgotados");
        DescargarCatalaogoPDF = Booleano(valores, "DescargarCatalaogoPDF");
        DescargarEstadoCuenta = Booleano(valores, "DescargarEstadoCuenta");
        DescargarImagen = Booleano(valores, "DescargarImagen");
        EsMultiple = Booleano(valores, "EsMultiple");
        EsMultipleDisabled = Booleano(valores, "EsMultipleDisabled");
        ForzarActualizarDatos = Booleano(valores, "ForzarActualizarDatos");
        ForzarGenerarRecibo = Booleano(valores, "ForzarGenerarRecibo");
        ForzarUbicacion = Booleano(valores, "ForzarUbicacion");
        FrecuenciaVisitaActivada = Booleano(valores, "FrecuenciaVisitaActivada");
        GenerarRecibo = Booleano(valores, "GenerarRecibo");
        LineaCreditoxMontoHabilitado = Booleano(valores, "LineaCreditoxMontoHabilitado");
        MarcarEntrega = Booleano(valores, "MarcarEntrega");
        MostrarAlmacen = Booleano(valores, "MostrarAlmacen");
        MostrarCobros = Booleano(valores, "MostrarCobros");
        MostrarCodigo = Booleano(valores, "MostrarCodigo");
        MostrarCodigoBarra = Booleano(valores, "MostrarCodigoBarra");
        MostrarFabricante = Booleano(valores, "MostrarFabricante");
        MostrarMarca = Booleano(valores, "MostrarMarca");
        MostrarModeloRef = Booleano(valores, "MostrarModeloRef");
        MostrarMonedaBase = Booleano(valores, "MostrarMonedaBase");
        MostrarNotaCreditoSeparada = Booleano(valores, "MostrarNotaCreditoSeparada");
        MostrarPreciosEnPromocion = Booleano(valores, "MostrarPreciosEnPromocion");
        MostrarShare = Booleano(valores, "MostrarShare");
        MostrarSubTotales = Booleano(valores, "MostrarSubTotales");
        MostrarTipoCambio = Booleano(valores, "MostrarTipoCambio");
        MultiAlmacenHabilitado = Booleano(valores, "MultiAlmacenHabilitado");
        PayPalActivo = Booleano(valores, "PayPalActivo");
        PermiteProntoPagoContado = Booleano(valores, "PermiteProntoPagoContado");
        PermiteProntoPagoParcial = Booleano(valores, "PermiteProntoPagoParcial");
        PermitirCambiarDiasCredito = Booleano(valores, "PermitirCambiarDiasCredito");
        PermitirCambiarPrecio = Booleano(valores, "PermitirCambiarPrecio");
        ProntoPagoHabilitado = Booleano(valores, "ProntoPagoHabilitado");
        PuedeCambiarListaPrecio = Booleano(valores, "PuedeCambiarListaPrecio");
        PuedeCambiarListaPrecioxProducto = Booleano(valores, "PuedeCambiarListaPrecioxProducto");
        RequerirDireccion = Booleano(valores, "RequerirDireccion");
        RequerirEmail = Booleano(valores, "RequerirEmail");
        RequerirRif = Booleano(valores, "RequerirRif");
        RequerirSegmento = Booleano(valores, "RequerirSegmento");
        RequerirTelefono = Booleano(valores, "RequerirTelefono");
        RequerirZona = Booleano(valores, "RequerirZona");
        SolicitarAgotados = Booleano(valores, "SolicitarAgotados");
        VenderBloqueado = Booleano(valores, "VenderBloqueado");
        VentaMultiEmpaque = Booleano(valores, "VentaMultiEmpaque");
        VentaxUnidad = Booleano(valores, "VentaxUnidad");

        MonedaBase = Texto(valores, "MonedaBase", "USD");
        Moneda = Texto(valores, "Moneda", "$");
        TipoPrecioDefault = Texto(valores, "TipoPrecioDefault", "");
        PrecioDefault = Texto(valores, "PrecioDefault", "");
        // Without its own row, the seller company is the account's company.
        EmpresaNombre = Texto(valores, "EmpresaNombre", Cuenta == null ? "" : FixNullString(Cuenta.getEmpresa()));
        FormatoFechaCorta = Texto(valores, "FormatoFechaCorta", FORMATO_FECHA_CORTA);
        PageSize = Texto(valores, "PageSize", "Letter");

        MonedaTasaNormal = Lista(valores, "MonedaTasaNormal");
        MonedaTasaReducida1 = Lista(valores, "MonedaTasaReducida1");
        MonedaTasaReducida2 = Lista(valores, "MonedaTasaReducida2");
        MonedasCotizadas = Lista(valores, "MonedasCotizadas");
        MonedasCotizadasValores = Lista(valores, "MonedasCotizadasValores");
        LineasCredito = Lista(valores, "LineasCredito");

        DiasForzarSincronizacion = FixInt(valores.get("DiasForzarSincronizacion"));
        MaximoProductosxPedido = FixInt(valores.get("MaximoProductosxPedido"));

        SumarDescuentosVolumen = TipoSumaDescuento.Normal;
        String suma = FixNullString(valores.get("SumarDescuentosVolumen")).trim();
        for (TipoSumaDescuento tipo : TipoSumaDescuento.values())
            if (tipo.name().equalsIgnoreCase(suma))
                SumarDescuentosVolumen = tipo;
    }

    /**
     * Without an account, or before its first sync, there is no account database:
     * GetOpenConexion would create an empty "0.db" instead.
     */
    private static boolean TieneBaseDatos(Cuentas cuenta) {
        return cuenta != null && cuenta.getId() > 0 && !cuenta.getBASEDATOS().equals("0.db");
    }

    /**
     * Every status row by name. When a name repeats, the last row wins. Empty when the account
     * has no database or the read fails.
     */
    private static Map<String, String> LeerStatus(Context context, Cuentas cuenta) {
        Map<String, String> valores = new HashMap<>();
        Cursor cursor = null;
        try {
            if (TieneBaseDatos(cuenta)) {
                cursor = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase()
                        .rawQuery("select nombre, observaciones from status order by idstatus", null);
                if (cursor.moveToFirst()) {
                    do {
                        if (cursor.getString(0) != null)
                            valores.put(cursor.getString(0).trim(), cursor.getString(1));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return valores;
    }

    private boolean Booleano(Map<String, String> valores, String nombre) {
        String valor = FixNullString(valores.get(nombre)).trim();
        return valor.equals("1") || valor.equalsIgnoreCase("true");
    }

    private String Texto(Map<String, String> valores, String nombre, String defecto) {
        String valor = FixNullString(valores.get(nombre)).trim();
        return valor.isEmpty() ? defecto : valor;
    }

    private String[] Lista(Map<String, String> valores, String nombre) {
        if (!valores.containsKey(nombre))
            return new String[0];
        String[] lista = FixNullString(valores.get(nombre)).split("\\|");
        for (int i = 0; i < lista.length; i++)
            lista[i] = lista[i].trim();
        return lista;
    }

    /**
     * Server options of the account (status rows that are not configuration fields, such as
     * "configuracion_prontopago"). Read at each call.
     */
    public static class Opciones {
        private final Context context;
        private final Cuentas cuenta;

        Opciones(Context context, Cuentas cuenta) {
            this.context = context;
            this.cuenta = cuenta;
        }

        /**
         * The option's value, or "" when the row is missing or cannot be read.
         */
        public String getValor(String opcion) {
            String valor = "";
            Cursor cursor = null;
            try {
                if (TieneBaseDatos(cuenta)) {
                    Conexion conexion = BaseDatos.GetOpenConexion(context, cuenta);
                    cursor = conexion.getReadableDatabase().rawQuery(
                            "select observaciones from status where nombre=? order by idstatus desc limit 1",
                            conexion.setParams(opcion));
                    if (cursor.moveToFirst())
                        valor = StaticFunctions.FixNullString(cursor.getString(0));
                }
            } catch (Exception e) {
                CrashlyticsLogException(e);
            } finally {
                if (cursor != null) cursor.close();
            }
            return valor;
        }
    }

    /**
     * A new id for a basket, order or payment: account, date and time, and a random part, e.g.
     * "12M-20240131153045K3F9QZ". Only letters, digits and '-', as the server messages are parsed
     * with [\w\-]+.
     */
    public String getIdSession() {
        // Prefs finds the ids in server messages with \d+[M|W]-\w{9,}.
        int idcuenta = Cuenta == null ? 0 : Cuenta.getIdCuenta();
        return idcuenta + "M-" + Formatear(new Date(), "yyyyMMddHHmmss") + getIdSession(6);
    }

    /**
     * A random token of the given length made of capital letters and digits.
     */
    public String getIdSession(int longitud) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < longitud; i++)
            sb.append(CARACTERES_ID.charAt(aleatorio.nextInt(CARACTERES_ID.length())));
        return sb.toString();
    }

    public String Moneda() {
        return Moneda;
    }

    /**
     * Whether the currency has any tax rate. In multi-currency mode the rates come with the
     * currency; otherwise they are the account's "tasa..." status rows.
     */
    public boolean getTieneTasa(String moneda) {
        try {
            if (EsMultiple) {
                Monedas monedas = new Monedas(this);
                monedas.getDatos(moneda);
                return monedas.TasaNormal > 0 || monedas.TasaReducida1 > 0 || monedas.TasaReducida2 > 0;
            }
            for (Map.Entry<String, String> valor : LeerStatus(context, Cuenta).entrySet())
                if (valor.getKey().toLowerCase(Locale.ROOT).startsWith("tasa") && FixDouble(valor.getValue()) > 0)
                    return true;
        } catch (Exception e) {
            CrashlyticsLogException(e);
        }
        return false;
    }

    /**
     * Shows tvUpdate when the message says a newer version is published. The message may come
     * from any thread; it is handled on the main looper.
     */
    public static class HandlerVersion extends Handler {
        private final WeakReference<TextView> tvUpdate;

        public HandlerVersion(TextView tvUpdate) {
            super(Looper.getMainLooper());
            this.tvUpdate = new WeakReference<>(tvUpdate);
        }

        @Override
        public void handleMessage(Message msg) {
            TextView tv = tvUpdate.get();
            if (tv != null)
                tv.setVisibility(msg.getData().getBoolean("update") ? View.VISIBLE : View.GONE);
        }
    }
    //endregion

    //region Fechas
    /**
     * Names of days or months follow the device language; numeric patterns use Locale.US so the
     * text suits the database and the server.
     */
    private static Locale LocaleFormato(String formato) {
        return formato.contains("E") || formato.contains("MMM") ? Locale.getDefault() : Locale.US;
    }

    private String Formatear(Date fecha, String formato) {
        if (fecha == null)
            return "";
        try {
            return new SimpleDateFormat(formato, LocaleFormato(formato)).format(fecha);
        } catch (Exception e) {
            // An invalid pattern (e.g. a bad FormatoFechaCorta) falls back to the default one.
            CrashlyticsLogException(e);
            return new SimpleDateFormat(FORMATO_FECHA_CORTA, Locale.US).format(fecha);
        }
    }

    private Date Interpretar(String fecha, String formato) throws ParseException {
        if (fecha == null)
            throw new ParseException("null", 0);
        try {
            return new SimpleDateFormat(formato, LocaleFormato(formato)).parse(fecha.trim());
        } catch (IllegalArgumentException e) {
            throw new ParseException(formato, 0);
        }
    }

    /** Today as "yyyy-MM-dd", the text SQL compares. */
    public String FechaDB() {
        return Formatear(new Date(), FORMATO_FECHA_DB);
    }

    /** Now as "yyyy-MM-dd HH:mm:ss", local time. */
    public String FechaHoraDB() {
        return Formatear(new Date(), FORMATO_FECHA_HORA_DB);
    }

    /** Now as "yyyy-MM-dd HH:mm:ss" in UTC. */
    public String getFechaUTC() {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMATO_FECHA_HORA_DB, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /** Today for display, in FormatoFechaCorta. */
    public String FechaHoy() {
        return Formatear(new Date(), FormatoFechaCorta);
    }

    /** Now for display: FormatoFechaCorta and "HH:mm". */
    public String FechaHoraHoy() {
        return Formatear(new Date(), FormatoFechaCorta + " HH:mm");
    }

    /** Today plus the given days (negative for the past) as "yyyy-MM-dd", like FechaDB. */
    public String FechaMoverDias(int dias) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, dias);
        return Formatear(calendar.getTime(), FORMATO_FECHA_DB);
    }

    /** The date as "yyyy-MM-dd" (BaseDatos passes it to SQLite's date()); "" for null. */
    public String FormatFecha(Date fecha) {
        return Formatear(fecha, FORMATO_FECHA_DB);
    }

    public String FormatFecha(Date fecha, String formato) {
        return Formatear(fecha, formato);
    }

    public String getFecha(Date fecha, String formato) {
        return Formatear(fecha, formato);
    }

    /**
     * Parses the text with the pattern and returns it for display (FormatoFechaCorta and
     * "HH:mm").
     */
    public String getFecha(String fecha, String formato) throws ParseException {
        return Formatear(Interpretar(fecha, formato), FormatoFechaCorta + " HH:mm");
    }

    /** Parses the text as local time. Trailing text after the pattern is ignored. */
    public Date getConvertirFecha(String fecha, String formato) throws ParseException {
        return Interpretar(fecha, formato);
    }

    /** Parses the stored text as it is, in local time. */
    public Date getFechaOriginal(String fecha, String formato) throws ParseException {
        return Interpretar(fecha, formato);
    }

    /**
     * Parses a getFechaUTC text ("yyyy-MM-dd HH:mm:ss", or only the date) as UTC. Returns null
     * when the text cannot be read.
     */
    public Date getFechaLocal(String fechaUTC) {
        for (String formato : new String[]{FORMATO_FECHA_HORA_DB, FORMATO_FECHA_DB}) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(formato, Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf.parse(FixNullString(fechaUTC).trim());
            } catch (ParseException e) {
                Log.getStackTraceString(e);
            }
        }
        return null;
    }

    /** The "yyyy-MM-dd" date plus the given days. */
    public Date addDiasFecha(String fecha, int dias) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Interpretar(fecha, FORMATO_FECHA_DB));
        calendar.add(Calendar.DAY_OF_MONTH, dias);
        return calendar.getTime();
    }

    /**
     * Calendar days from hasta to desde: positive when hasta is earlier. Times of day are
     * ignored.
     */
    public long getDiasFromFechas(Date desde, Date hasta) {
        if (desde == null || hasta == null)
            return 0;
        // Rounding absorbs the hour lost or gained at daylight-saving changes.
        return Math.round((InicioDia(desde).getTimeInMillis() - InicioDia(hasta).getTimeInMillis()) / 86400000d);
    }

    private Calendar InicioDia(Date fecha) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Same rule as BaseDatos.getEmpresasByVisita: the last visit plus frecuencia weeks, moved to
     * diaSemana (0 = Sunday ... 6 = Saturday) within that week. Null without a last visit.
     */
    public Date getProximaVisita(Date ultimaVisita, int frecuencia, int diaSemana) {
        if (ultimaVisita == null)
            return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ultimaVisita);
        if (diaSemana < 0) {
            calendar.add(Calendar.DAY_OF_MONTH, 7);
        } else {
            calendar.add(Calendar.DAY_OF_MONTH, frecuencia * 7);
            calendar.add(Calendar.DAY_OF_MONTH, diaSemana - (calendar.get(Calendar.DAY_OF_WEEK) - 1));
        }
        return calendar.getTime();
    }

    /** Weekday name for 0 = Sunday ... 6 = Saturday, "" outside that range. */
    public String getDayOfWeek(int diaSemana) {
        if (diaSemana < 0 || diaSemana > 6)
            return "";
        String dia = new DateFormatSymbols(Locale.getDefault()).getWeekdays()[diaSemana + 1];
        return Capitalizar(dia, false);
    }
    //endregion

    //region Textos, números y validación
    public String FixNullString(String texto) {
        return StaticFunctions.FixNullString(texto);
    }

    /** True for null, "null" (any case) or blank text. */
    public boolean EsVacio(String texto) {
        return StaticFunctions.EsVacio(texto);
    }

    public boolean EsVacio(EditText editText) {
        return editText == null || editText.getText() == null || EsVacio(editText.getText().toString());
    }

    /** True for null, no elements or only empty elements. */
    public boolean EsVacio(String[] textos) {
        if (textos == null)
            return true;
        for (String texto : textos)
            if (!EsVacio(texto))
                return false;
        return true;
    }

    public boolean EsNumeroEntero(String texto) {
        try {
            Long.parseLong(FixNullString(texto).trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean EsNumeroDecimal(String texto) {
        return Numero(texto) != null;
    }

    public boolean NoEsEmail(String email) {
        return EsVacio(email) || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * True unless the text holds only phone characters (digits, spaces, + - . / and brackets)
     * and 9 to 15 digits. Empresas counts 8 characters or fewer as a missing phone.
     */
    public boolean NoEsNumeroTelefono(EditText editText) {
        if (EsVacio(editText))
            return true;
        String telefono = editText.getText().toString().trim();
        int digitos = telefono.replaceAll("\\D", "").length();
        return !telefono.matches("[0-9+()\\-./\\s]+") || digitos < 9 || digitos > 15;
    }

    /**
     * The number in the text, or null. '.' and ',' are both accepted: with both present the
     * last one is the decimal separator; several of the same one are thousands separators; a
     * single ',' is a decimal comma ("3,5").
     */
    private BigDecimal Numero(String texto) {
        String t = FixNullString(texto).trim().replace(" ", "");
        if (t.isEmpty())
            return null;
        int punto = t.lastIndexOf('.');
        int coma = t.lastIndexOf(',');
        if (punto >= 0 && coma >= 0) {
            if (coma > punto)
                t = t.replace(".", "").replace(',', '.');
            else
                t = t.replace(",", "");
        } else if (coma >= 0) {
            t = t.indexOf(',') == coma ? t.replace(',', '.') : t.replace(",", "");
        } else if (punto >= 0 && t.indexOf('.') != punto) {
            t = t.replace(".", "");
        }
        try {
            return new BigDecimal(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int FixInt(String texto) {
        BigDecimal numero = Numero(texto);
        try {
            return numero == null ? 0 : numero.setScale(0, RoundingMode.DOWN).intValueExact();
        } catch (ArithmeticException e) {
            return 0;
        }
    }

    public long FixLong(String texto) {
        BigDecimal numero = Numero(texto);
        try {
            return numero == null ? 0 : numero.setScale(0, RoundingMode.DOWN).longValueExact();
        } catch (ArithmeticException e) {
            return 0;
        }
    }

    public double FixDouble(String texto) {
        BigDecimal numero = Numero(texto);
        return numero == null ? 0 : numero.doubleValue();
    }

    /** Parsed and rounded half up to the given decimals. */
    public double FixDouble(String texto, int decimales) {
        BigDecimal numero = Numero(texto);
        return numero == null ? 0 : numero.setScale(decimales, RoundingMode.HALF_UP).doubleValue();
    }

    /** Never null: BigDecimal.ZERO when the text is not a number. */
    public BigDecimal FixBigDecimal(String texto) {
        BigDecimal numero = Numero(texto);
        return numero == null ? BigDecimal.ZERO : numero;
    }

    public BigDecimal FixBigDecimal(double numero) {
        if (Double.isNaN(numero) || Double.isInfinite(numero))
            return BigDecimal.ZERO;
        return BigDecimal.valueOf(numero);
    }

    /** With redondear, the result gets the given scale (half even, as the callers' own setScale). */
    public BigDecimal FixBigDecimal(String texto, boolean redondear, int escala) {
        BigDecimal numero = FixBigDecimal(texto);
        return redondear ? numero.setScale(escala, RoundingMode.HALF_EVEN) : numero;
    }

    /** 1 or 0, as SQLite stores booleans. */
    public int FixBoolean(boolean valor) {
        return valor ? 1 : 0;
    }

    /**
     * A colour Color.parseColor accepts: "#RGB", "RRGGBB" and "AARRGGBB" get their '#' and
     * full form; colour names pass; anything else becomes black.
     */
    public String FixColorHex(String color) {
        String c = FixNullString(color).trim();
        String hex = c.startsWith("#") ? c.substring(1) : c;
        if (hex.matches("[0-9a-fA-F]{3}"))
            return "#" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        if (hex.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}"))
            return "#" + hex;
        try {
            Color.parseColor(c);
            return c;
        } catch (Exception e) {
            return "#000000";
        }
    }

    /**
     * One search word fit for a like '%...%' parameter: trimmed, keeping letters, digits and
     * - . / + & #. The LIKE wildcards % and _ and quotes are removed.
     */
    public String FixSearch(String palabra) {
        return FixNullString(palabra).replaceAll("[^\\p{L}\\p{N}\\-./+&#]", "").trim();
    }

    /** Removes the characters a file name cannot hold. */
    public String removeCaracteresExtranos(String texto) {
        return FixNullString(texto).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    }

    public String MaxCaracter(String texto, int maximo) {
        String t = FixNullString(texto);
        return t.length() > maximo ? t.substring(0, Math.max(maximo, 0)) : t;
    }

    public InputFilter[] MaxCaracter(int maximo) {
        return new InputFilter[]{new InputFilter.LengthFilter(maximo)};
    }

    /** First letter in capitals; with todas, the first letter of every word. */
    public String Capitalizar(String texto, boolean todas) {
        String t = FixNullString(texto).trim();
        if (t.isEmpty())
            return t;
        if (!todas)
            return t.substring(0, 1).toUpperCase(Locale.getDefault()) + t.substring(1);
        StringBuilder sb = new StringBuilder();
        boolean inicio = true;
        for (char c : t.toCharArray()) {
            sb.append(inicio ? Character.toUpperCase(c) : c);
            inicio = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    private static DecimalFormat Formato(String patron) {
        DecimalFormat formato = new DecimalFormat(patron, DecimalFormatSymbols.getInstance(Locale.US));
        formato.setRoundingMode(RoundingMode.HALF_UP);
        return formato;
    }

    /**
     * The double as the decimal it prints as, so HALF_UP rounds 1.005 to 1.01 (the binary value
     * is just below it). NaN and infinities stay doubles.
     */
    private static Object Decimal(double numero) {
        return Double.isNaN(numero) || Double.isInfinite(numero) ? (Object) numero : BigDecimal.valueOf(numero);
    }

    /** Amounts for display: two decimals and thousands separators, e.g. "1,234.56". */
    public String FormatNumber(double numero) {
        return Formato("#,##0.00").format(Decimal(numero));
    }

    /** Counts (products, documents, orders): whole numbers, e.g. "1,234". */
    public String FormatNumber(int numero) {
        return Formato("#,##0").format(numero);
    }

    public String FormatNumber(BigDecimal numero) {
        return Formato("#,##0.00").format(numero == null ? BigDecimal.ZERO : numero);
    }

    /**
     * Quantities: whole numbers unless fractions are allowed (then up to three decimals). No
     * thousands separators, so the text can be read back with FixDouble.
     */
    public String FormatNumber(double numero, boolean permitirFraccion) {
        return Formato(permitirFraccion ? "0.###" : "0").format(Decimal(numero));
    }

    public String FormatNumber(double numero, int decimales) {
        return FormatNumber(numero, decimales, false);
    }

    /**
     * Fixed decimals. sinSeparadorMiles leaves out the thousands separators, for text that is
     * read back as a number (exchange rates).
     */
    public String FormatNumber(double numero, int decimales, boolean sinSeparadorMiles) {
        StringBuilder patron = new StringBuilder(sinSeparadorMiles ? "0" : "#,##0");
        if (decimales > 0) {
            patron.append('.');
            for (int i = 0; i < decimales; i++)
                patron.append('0');
        }
        return Formato(patron.toString()).format(Decimal(numero));
    }

    /** Numbers for SQL and JSON: '.' as decimal separator, no grouping, up to five decimals. */
    public String FormatNumberDB(double numero) {
        return Formato("0.#####").format(Decimal(numero));
    }

    /** UTF-8 form encoding; "" for null. */
    public String URLEncoder(String texto) {
        try {
            return java.net.URLEncoder.encode(FixNullString(texto), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CrashlyticsLogException(e);
            return "";
        }
    }

    /** With espacios20, spaces become "%20" instead of "+". */
    public String URLEncoder(String texto, boolean espacios20) {
        String codificado = URLEncoder(texto);
        return espacios20 ? codificado.replace("+", "%20") : codificado;
    }

    /** The system's description of an Android permission, "" when unknown. */
    public String DescripcionPermiso(String permiso) {
        try {
            PackageManager pm = context.getPackageManager();
            PermissionInfo info = pm.getPermissionInfo(permiso, 0);
            CharSequence descripcion = info.loadDescription(pm);
            return descripcion == null ? "" : descripcion.toString();
        } catch (Exception e) {
            return "";
        }
    }
    //endregion

    //region Barra de acción y mensajes
    private Activity getActivity() {
        return context instanceof Activity ? (Activity) context : null;
    }

    private static void EnHiloPrincipal(Runnable accion) {
        if (Looper.myLooper() == Looper.getMainLooper())
            accion.run();
        else
            new Handler(Looper.getMainLooper()).post(accion);
    }

    public void ActionBar(int titulo) {
        ActionBar(titulo == 0 || context == null ? "" : context.getString(titulo));
    }

    /**
     * Applies the account theme (only effective before super.onCreate, where nearly every screen
     * calls this), sets the title and shows the Up button. Before onCreate there is no action bar
     * yet, so it is set up when the activity is created.
     */
    public void ActionBar(String titulo) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        try {
            if (activity.getWindow() == null || activity.getWindow().peekDecorView() == null)
                activity.setTheme(Tema.Tema);
            activity.setTitle(titulo);
            ConfigurarActionBar(activity, true);
        } catch (Exception e) {
            CrashlyticsLogException(e);
        }
    }

    /** The start screen: account theme and the app logo, without Up button. */
    public void ActionBarMain() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        try {
            if (activity.getWindow() == null || activity.getWindow().peekDecorView() == null)
                activity.setTheme(Tema.Tema);
            ConfigurarActionBar(activity, false);
        } catch (Exception e) {
            CrashlyticsLogException(e);
        }
    }

    private void ConfigurarActionBar(Activity activity, boolean atras) {
        if (!(activity instanceof AppCompatActivity)) {
            if (activity.getWindow() != null && activity.getWindow().peekDecorView() != null && activity.getActionBar() != null) {
                activity.getActionBar().setDisplayHomeAsUpEnabled(atras);
            }
            return;
        }
        AppCompatActivity app = (AppCompatActivity) activity;
        if (app.getWindow() != null && app.getWindow().peekDecorView() != null) {
            AplicarActionBar(app, atras);
        } else {
            // Asking AppCompat for the action bar before super.onCreate would build the window
            // too early, so it waits for the activity's creation.
            app.getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(androidx.lifecycle.LifecycleOwner owner, Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_CREATE) {
                        owner.getLifecycle().removeObserver(this);
                        AplicarActionBar(app, atras);
                    }
                }
            });
        }
    }

    private void AplicarActionBar(AppCompatActivity app, boolean atras) {
        try {
            androidx.appcompat.app.ActionBar actionBar = app.getSupportActionBar();
            if (actionBar == null)
                return;
            if (atras) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(Tema.IconBack);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setLogo(Tema.IconDortaLia);
            }
        } catch (Exception e) {
            CrashlyticsLogException(e);
        }
    }

    public void AlertDialog(int mensaje) {
        AlertDialog(context.getString(R.string.app_name), mensaje == 0 ? "" : context.getString(mensaje));
    }

    public void AlertDialog(String mensaje) {
        AlertDialog(context.getString(R.string.app_name), mensaje);
    }

    public void AlertDialog(int titulo, int mensaje) {
        AlertDialog(titulo == 0 ? "" : context.getString(titulo), mensaje == 0 ? "" : context.getString(mensaje));
    }

    /** A message with one Aceptar button that closes it. */
    public void AlertDialog(String titulo, String mensaje) {
        AlertDialogGo(titulo, mensaje, R.string.Aceptar, 0, 0, null, null, null);
    }

    public void AlertDialogGo(String titulo, String mensaje, int btnPositivo, int btnNeutro, int btnNegativo,
                              DialogInterface.OnClickListener positivo, DialogInterface.OnClickListener neutro, DialogInterface.OnClickListener negativo) {
        AlertDialogGo(titulo, mensaje, 0, btnPositivo, btnNeutro, btnNegativo, positivo, neutro, negativo, Gravity.NO_GRAVITY, true);
    }

    public void AlertDialogGo(String titulo, String mensaje, int btnPositivo, int btnNeutro, int btnNegativo,
                              DialogInterface.OnClickListener positivo, DialogInterface.OnClickListener neutro, DialogInterface.OnClickListener negativo,
                              int gravedad) {
        AlertDialogGo(titulo, mensaje, 0, btnPositivo, btnNeutro, btnNegativo, positivo, neutro, negativo, gravedad, true);
    }

    public void AlertDialogGo(String titulo, String mensaje, int btnPositivo, int btnNeutro, int btnNegativo,
                              DialogInterface.OnClickListener positivo, DialogInterface.OnClickListener neutro, DialogInterface.OnClickListener negativo,
                              int gravedad, boolean cancelable) {
        AlertDialogGo(titulo, mensaje, 0, btnPositivo, btnNeutro, btnNegativo, positivo, neutro, negativo, gravedad, cancelable);
    }

    /**
     * Up to three buttons, labelled by string resources in positive, neutral, negative order. A
     * label of 0 hides its button; a button without listener just closes the dialog. gravedad
     * places the message text; cancelable lets Back and outside touches close it.
     */
    public void AlertDialogGo(String titulo, String mensaje, int icono, int btnPositivo, int btnNeutro, int btnNegativo,
                              DialogInterface.OnClickListener positivo, DialogInterface.OnClickListener neutro, DialogInterface.OnClickListener negativo,
                              int gravedad, boolean cancelable) {
        EnHiloPrincipal(() -> {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                // A dialog needs a visible activity; otherwise the text goes to a toast.
                MensajeCorto(context, mensaje);
                return;
            }
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (!EsVacio(titulo)) builder.setTitle(titulo);
                builder.setMessage(FixNullString(mensaje));
                if (icono != 0) builder.setIcon(icono);
                if (btnPositivo != 0) builder.setPositiveButton(btnPositivo, positivo);
                if (btnNeutro != 0) builder.setNeutralButton(btnNeutro, neutro);
                if (btnNegativo != 0) builder.setNegativeButton(btnNegativo, negativo);
                builder.setCancelable(cancelable);
                dialog = builder.create();
                dialog.show();
                TextView txtMensaje = dialog.findViewById(android.R.id.message);
                if (txtMensaje != null && gravedad != Gravity.NO_GRAVITY)
                    txtMensaje.setGravity(gravedad);
            } catch (Exception e) {
                CrashlyticsLogException(e);
            }
        });
    }

    /**
     * A short toast. Works from any thread and with any context; empty messages are not shown.
     */
    public void MensajeCorto(Context c, String mensaje) {
        final Context ctx = c != null ? c : context;
        if (ctx == null || EsVacio(mensaje))
            return;
        EnHiloPrincipal(() -> {
            try {
                Context aplicacion = ctx.getApplicationContext();
                Toast.makeText(aplicacion != null ? aplicacion : ctx, mensaje, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                CrashlyticsLogException(e);
            }
        });
    }

    public void MensajeCorto(Context c, int mensaje) {
        Context ctx = c != null ? c : context;
        if (ctx == null || mensaje == 0)
            return;
        MensajeCorto(ctx, ctx.getString(mensaje));
    }

    /**
     * HTML (a whole document or a fragment) shown in a web view; tel:, mailto: and web links open
     * in their apps.
     */
    public void AlertDialogHtml(String titulo, String html) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;
        try {
            View contenido;
            String texto = FixNullString(html);
            try {
                android.webkit.WebView webView = new android.webkit.WebView(activity);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                        AbrirEnlace(activity, url);
                        return true;
                    }
                });
                if (ModoOscuroActivado())
                    texto = "<style>body{color:#FFFFFF}a{color:#90CAF9}</style>" + texto;
                webView.loadDataWithBaseURL(null, texto, "text/html", "UTF-8", null);
                contenido = webView;
            } catch (Exception e) {
                // Devices without a web view get the text through Html.
                TextView textView = new TextView(activity);
                textView.setText(HtmlCompat.fromHtml(texto, HtmlCompat.FROM_HTML_MODE_LEGACY));
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                contenido = textView;
            }
            int margen = getDipDensity(16);
            contenido.setPadding(margen, margen, margen, margen);
            ScrollView scrollView = new ScrollView(activity);
            scrollView.addView(contenido);

            dialog = new AlertDialog.Builder(activity)
                    .setTitle(FixNullString(titulo))
                    .setView(scrollView)
                    .setPositiveButton(R.string.Aceptar, (d, which) -> d.dismiss())
                    .create();
            dialog.show();
        } catch (Exception e) {
            CrashlyticsLogException(e);
        }
    }

    private void AbrirEnlace(Context c, String url) {
        try {
            Intent intent = url.startsWith("tel:") ? new Intent(Intent.ACTION_DIAL, Uri.parse(url)) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CrashlyticsLogException(e);
        }
    }

    /** Opens the page in the app's WebView screen (which handles being offline). */
    public void AlertWebViewDialog(String url) {
        try {
            Intent intent = new Intent(context, WebView.class);
            intent.putExtra("url", url);
            if (getActivity() == null)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            CrashlyticsLogException(e);
        }
    }

    /** App name, version and the current account. */
    public void AcercaDeDialog(Activity activity) {
        if (activity == null || activity.isFinishing())
            return;
        try {
            String version = BuildConfig.VERSION_NAME;
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                if (!EsVacio(info.versionName))
                    version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.getStackTraceString(e);
            }

            StringBuilder html = new StringBuilder();
            html.append("<b>").append(activity.getString(R.string.app_name)).append("</b><br/>")
                    .append(activity.getString(R.string.VersionApp)).append(": ").append(version)
                    .append(" (").append(getVersionCode(activity)).append(")");
            if (Cuenta != null && Cuenta.getId() > 0) {
                html.append("<br/><br/><b>").append(activity.getString(R.string.CuentaActual)).append(":</b><br/>")
                        .append(TextUtilsHtml(Cuenta.getEmpresa())).append("<br/>")
                        .append(TextUtilsHtml(Cuenta.getNombreCompleto())).append("<br/>")
                        .append(TextUtilsHtml(Cuenta.getEmail())).append("<br/>")
                        .append(TextUtilsHtml(Cuenta.getUrl()));
            }

            TextView textView = new TextView(activity);
            int margen = getDipDensity(20);
            textView.setPadding(margen, margen, margen, 0);
            textView.setText(HtmlCompat.fromHtml(html.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));

            dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.AcercaDe)
                    .setView(textView)
                    .setPositiveButton(R.string.Aceptar, (d, which) -> d.dismiss())
                    .create();
            dialog.show();
        } catch (Exception e) {
            CrashlyticsLogException(e);
        }
    }

    private String TextUtilsHtml(String texto) {
        return android.text.TextUtils.htmlEncode(FixNullString(texto));
    }
    //endregion

    //region Compartir y teclado
    public void shareContent(String texto, String titulo) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, FixNullString(texto));
            Intent chooser = Intent.createChooser(intent, FixNullString(titulo));
            if (getActivity() == null)
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            CrashlyticsLogException(e);
            MensajeCorto(context, R.string.NoHayAplicacionCompartir);
        }
    }

    public void showInstalledAppDetails(Context c, String paquete) {
        Context ctx = c != null ? c : context;
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", paquete, null));
            if (!(ctx instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            CrashlyticsLogException(e);
        }
    }

    /**
     * Shares the order as text: number, client, date, one line per product and the total.
     */
    public View.OnClickListener btnSharePedidoClick(PedidosEnviados pedido) {
        return v -> {
            try {
                String moneda = EsMultiple ? pedido.getCurrency() : Moneda();
                StringBuilder texto = new StringBuilder();
                texto.append(context.getString(R.string.Pedido)).append(": ").append(pedido.getIdsession()).append("\n");
                texto.append(context.getString(R.string.EtiquetaCliente)).append(": ")
                        .append(new Empresas(context, this, Cuenta, pedido.getIdEmpresa()).getNombre()).append("\n");
                texto.append(context.getString(R.string.Fecha)).append(": ").append(getFecha(pedido.getFecha(), FormatoFechaCorta)).append("\n\n");
                for (Cestas cesta : new BaseDatos(context, this, Cuenta).getCestas(pedido.getIdsession())) {
                    Productos producto = cesta.Producto();
                    texto.append(FormatNumber(cesta.getCantidad(), producto.getPermitirfraccion(cesta.getIdEmpaque())))
                            .append(" x ").append(producto.getNombre())
                            .append(" = ").append(moneda).append(" ").append(FormatNumber(cesta.getTotal())).append("\n");
                }
                texto.append("\n").append(context.getString(R.string.Total)).append(": ").append(moneda).append(" ").append(FormatNumber(pedido.getTotal()));
                if (!EsVacio(pedido.getObservaciones()))
                    texto.append("\n").append(context.getString(R.string.Observacion)).append(": ").append(pedido.getObservaciones());
                shareContent(texto.toString(), context.getString(R.string.CompartirPedido));
            } catch (Exception e) {
                SendMail(Cuenta, e);
                CrashlyticsLogException(e);
            }
        };
    }

    /**
     * Shares the product's name (and code when shown) with the price text the caller built, and
     * its photo when it is stored on the device.
     */
    public View.OnClickListener btnShareProductoClick(Productos producto, String texto) {
        return v -> {
            try {
                StringBuilder mensaje = new StringBuilder(FixNullString(producto.getNombre()));
                if (MostrarCodigo && !EsVacio(producto.getCodigoProducto()))
                    mensaje.append("\n").append(context.getString(R.string.EtiquetaCodigo)).append(": ").append(producto.getCodigoProducto());
                if (!EsVacio(texto))
                    mensaje.append("\n").append(texto);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, mensaje.toString());
                intent.setType("text/plain");
                File foto = DescargarImagen ? new File(producto.getFotos(true).get(0).getUrl()) : null;
                if (foto != null && foto.isFile()) {
                    Uri uri = Provider.getUriForFile(context, context.getPackageName() + ".funciones.Provider", foto);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("image/jpeg");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                Intent chooser = Intent.createChooser(intent, context.getString(R.string.CompartirProducto));
                if (getActivity() == null)
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
            } catch (Exception e) {
                SendMail(Cuenta, e);
                CrashlyticsLogException(e);
            }
        };
    }

    public void OcultarTeclado(View view) {
        if (view == null)
            return;
        InputMethodManager im = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null)
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    //endregion

    //region Controles, parámetros de diseño y pantalla
    /**
     * Callers pass either a theme attribute (R.attr.Link) or a style (R.style.FontSmall); the
     * resource type tells them apart.
     */
    private boolean EsEstilo(int recurso) {
        try {
            return "style".equals(context.getResources().getResourceTypeName(recurso));
        } catch (Exception e) {
            return false;
        }
    }

    private TextView CrearTextView(int estilo) {
        if (estilo == 0)
            return new TextView(context);
        return EsEstilo(estilo) ? new TextView(context, null, 0, estilo) : new TextView(context, null, estilo);
    }

    public TextView ControlLabel(String texto) {
        return ControlLabel(texto, Gravity.START);
    }

    public TextView ControlLabel(int texto) {
        return ControlLabel(texto == 0 ? "" : context.getString(texto), Gravity.START);
    }

    public TextView ControlLabel(int texto, int gravedad) {
        return ControlLabel(texto == 0 ? "" : context.getString(texto), gravedad);
    }

    public TextView ControlLabel(String texto, int gravedad) {
        return ControlLabel(texto, gravedad, false);
    }

    public TextView ControlLabel(String texto, int gravedad, boolean esHtml) {
        TextView textView = new TextView(context);
        textView.setText(esHtml ? HtmlCompat.fromHtml(FixNullString(texto), HtmlCompat.FROM_HTML_MODE_LEGACY) : FixNullString(texto));
        textView.setGravity(gravedad);
        return textView;
    }

    /** estilo: theme attribute or style. The drawables go at the start and end of the text. */
    public TextView ControlLabel(String texto, int gravedad, int estilo, int drawableInicio, int drawableFin) {
        return ControlLabel(texto, gravedad, estilo, drawableInicio, 0, drawableFin);
    }

    /** estilo: theme attribute or style. The drawables go at the start, top and end of the text. */
    public TextView ControlLabel(String texto, int gravedad, int estilo, int drawableInicio, int drawableArriba, int drawableFin) {
        TextView textView = CrearTextView(estilo);
        textView.setText(FixNullString(texto));
        textView.setGravity(gravedad);
        if (drawableInicio != 0 || drawableArriba != 0 || drawableFin != 0) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableInicio, drawableArriba, drawableFin, 0);
            textView.setCompoundDrawablePadding(getDipDensity(8));
        }
        return textView;
    }

    /** estilo: theme attribute (R.attr.BotonDefault) or style (R.style.Boton_Default). */
    public Button ControlButton(String texto, int estilo) {
        Button button;
        if (estilo == 0)
            button = new Button(context);
        else
            button = EsEstilo(estilo) ? new Button(context, null, 0, estilo) : new Button(context, null, estilo);
        button.setText(FixNullString(texto));
        return button;
    }

    public CheckBox ControlCheck(String texto, boolean esHtml) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(esHtml ? HtmlCompat.fromHtml(FixNullString(texto), HtmlCompat.FROM_HTML_MODE_LEGACY) : FixNullString(texto));
        return checkBox;
    }

    public EditText ControlEdit(String texto, int hint, int inputType, LinearLayout.LayoutParams lp) {
        EditText editText = new EditText(context);
        editText.setText(FixNullString(texto));
        if (hint != 0)
            editText.setHint(hint);
        editText.setInputType(inputType);
        if (lp != null)
            editText.setLayoutParams(lp);
        return editText;
    }

    /**
     * A clickable text, e.g. an amount filled by the numeric keypad. comoCampo gives it the look
     * of an input field.
     */
    public TextView ControlText(String texto, LinearLayout.LayoutParams lp, boolean comoCampo) {
        TextView textView = new TextView(context);
        textView.setText(FixNullString(texto));
        textView.setClickable(true);
        textView.setFocusable(true);
        if (lp != null)
            textView.setLayoutParams(lp);
        if (comoCampo) {
            TypedArray fondo = context.obtainStyledAttributes(new int[]{android.R.attr.editTextBackground});
            try {
                Drawable drawable = fondo.getDrawable(0);
                if (drawable != null)
                    textView.setBackground(drawable);
            } finally {
                fondo.recycle();
            }
        }
        return textView;
    }

    public ImageView ControlImage(int drawable) {
        ImageView imageView = new ImageView(context);
        if (drawable != 0)
            imageView.setImageResource(drawable);
        imageView.setClickable(true);
        imageView.setFocusable(true);
        return imageView;
    }

    // Every size and margin below is in pixels; callers convert with getPixelDensity when needed.

    /** MATCH_PARENT x WRAP_CONTENT. */
    public LinearLayout.LayoutParams params() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /** Width 0 with this weight, for rows that share the width. */
    public LinearLayout.LayoutParams params(float peso) {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, peso);
    }

    /** Same as params(float): params(1) shares the width with its siblings. */
    public LinearLayout.LayoutParams params(int peso) {
        return params((float) peso);
    }

    public LinearLayout.LayoutParams params(int izquierda, int arriba, int derecha, int abajo) {
        LinearLayout.LayoutParams lp = params();
        lp.setMargins(izquierda, arriba, derecha, abajo);
        return lp;
    }

    public LinearLayout.LayoutParams params(float peso, int izquierda, int arriba, int derecha, int abajo) {
        LinearLayout.LayoutParams lp = params(peso);
        lp.setMargins(izquierda, arriba, derecha, abajo);
        return lp;
    }

    /** Explicit size; MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through. */
    public LinearLayout.LayoutParams params(float ancho, float alto) {
        return new LinearLayout.LayoutParams((int) ancho, (int) alto);
    }

    public LinearLayout.LayoutParams params(int ancho, int alto) {
        return new LinearLayout.LayoutParams(ancho, alto);
    }

    /** Width and a height such as Resources.getDimension's. */
    public LinearLayout.LayoutParams params(int ancho, float alto) {
        return new LinearLayout.LayoutParams(ancho, (int) alto);
    }

    public LinearLayout.LayoutParams params(int ancho, int alto, float peso) {
        return new LinearLayout.LayoutParams(ancho, alto, peso);
    }

    /**
     * Placed by gravedad in its parent; anchoCompleto gives it the parent's width (the text's own
     * gravity then aligns it), otherwise it wraps its content.
     */
    public LinearLayout.LayoutParams params(int gravedad, boolean anchoCompleto) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                anchoCompleto ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = gravedad;
        return lp;
    }

    public LinearLayout.LayoutParams paramsOriginal(int ancho, int alto) {
        return new LinearLayout.LayoutParams(ancho, alto);
    }

    /** MATCH_PARENT x WRAP_CONTENT with the same margin on every side. */
    public LinearLayout.LayoutParams params_margin(int margen) {
        return params(margen, margen, margen, margen);
    }

    public LinearLayout.LayoutParams params_margin(float margen) {
        return params_margin((int) margen);
    }

    public LinearLayout.LayoutParams paramswrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public LinearLayout.LayoutParams paramswrap(int izquierda, int arriba, int derecha, int abajo) {
        LinearLayout.LayoutParams lp = paramswrap();
        lp.setMargins(izquierda, arriba, derecha, abajo);
        return lp;
    }

    public LinearLayout.LayoutParams paramswrap(int gravedad) {
        LinearLayout.LayoutParams lp = paramswrap();
        lp.gravity = gravedad;
        return lp;
    }

    /** dp to px, rounded. */
    public int getPixelDensity(float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int getPixelDensity(int dp) {
        return getPixelDensity((float) dp);
    }

    /** dp to px through TypedValue, truncated as Android does for dimensions. */
    public int getDipDensity(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public int getDipDensity(int dp) {
        return getDipDensity((float) dp);
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Size of the screen in pixels (x = width). */
    public static Point getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** The account uses the night theme (colour "oscuro"). */
    public boolean ModoOscuroActivado() {
        return Tema != null && Tema.Tema == R.style.AppThemeNight;
    }
    //endregion

    //region Imágenes y rutas
    /**
     * Decodes the image sampled down by powers of two while it stays at least anchoRequerido x
     * altoRequerido. Null when the file cannot be read.
     */
    public Bitmap DecodeFile(File archivo, int anchoRequerido, int altoRequerido) {
        try {
            BitmapFactory.Options opciones = new BitmapFactory.Options();
            opciones.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(archivo.getPath(), opciones);
            int muestra = 1;
            while (anchoRequerido > 0 && altoRequerido > 0
                    && opciones.outWidth / (muestra * 2) >= anchoRequerido
                    && opciones.outHeight / (muestra * 2) >= altoRequerido)
                muestra *= 2;
            opciones = new BitmapFactory.Options();
            opciones.inSampleSize = muestra;
            return BitmapFactory.decodeFile(archivo.getPath(), opciones);
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "DecodeFile: " + archivo, e);
            return null;
        }
    }

    /** The image as a drawable, sampled to the screen size; null when it cannot be read. */
    public Drawable DecodeFileToDrawable(File archivo) {
        Bitmap bitmap = DecodeFile(archivo, getScreenWidth(), getScreenHeight());
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** The bitmap cut to the largest centred circle. */
    public Bitmap getCircleBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        int lado = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap salida = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(salida);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(lado / 2f, lado / 2f, lado / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int x = (bitmap.getWidth() - lado) / 2;
        int y = (bitmap.getHeight() - lado) / 2;
        canvas.drawBitmap(bitmap, new Rect(x, y, x + lado, y + lado), new Rect(0, 0, lado, lado), paint);
        return salida;
    }

    /**
     * Writes the thumbnail of a downloaded photo, scaled to fit ancho x alto. "demo_42.jpg" gives
     * "demo_thumb_42.jpg": "thumb_" goes before the id, after the last '_', as subdomains may
     * contain '_'.
     */
    public void MakeImageThumb(String ruta, int ancho, int alto) {
        FileOutputStream salida = null;
        try {
            File archivo = new File(ruta);
            String nombre = archivo.getName();
            int separador = nombre.lastIndexOf('_');
            File miniatura = new File(archivo.getParentFile(), nombre.substring(0, separador + 1) + "thumb_" + nombre.substring(separador + 1));

            Bitmap bitmap = DecodeFile(archivo, ancho, alto);
            if (bitmap == null)
                return;
            float escala = Math.min(1f, Math.min((float) ancho / bitmap.getWidth(), (float) alto / bitmap.getHeight()));
            Bitmap reducida = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * escala)), Math.max(1, Math.round(bitmap.getHeight() * escala)), true);

            salida = new FileOutputStream(miniatura);
            reducida.compress(Bitmap.CompressFormat.JPEG, 85, salida);
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "MakeImageThumb: " + ruta, e);
        } finally {
            if (salida != null) {
                try {
                    salida.close();
                } catch (IOException e) {
                    Log.getStackTraceString(e);
                }
            }
        }
    }

    /** Absolute path of an app database file. */
    public String PathDB(String baseDatos) {
        return context.getDatabasePath(baseDatos).getPath();
    }
    //endregion

    //region Sincronización, servicios y versión
    /**
     * Starts SynchServices for the account, in the foreground from Android O on. Exceptions reach
     * the caller, which resets its sync state.
     */
    public void IniciarSynch(Context c, Cuentas cuenta, boolean forzarImagenes, boolean reintentar) {
        Context ctx = c != null ? c : context;
        Intent intent = new Intent(ctx, SynchServices.class);
        Bundle b = new Bundle();
        b.putInt("id", cuenta.getId());
        b.putInt("position", cuenta.getPosition());
        b.putInt("idnotification", GenerarID());
        b.putBoolean("stop", false);
        b.putBoolean("reintentar", reintentar);
        b.putBoolean("forzar_imagenes", forzarImagenes);
        intent.putExtras(b);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ctx.startForegroundService(intent);
        else
            ctx.startService(intent);
    }

    /**
     * Marks every account as syncing and starts the first one; SynchServices starts the next
     * marked account each time one finishes.
     */
    public void SynchAll(Context c, List<Cuentas> cuentas, AdapterCuentas adapter) {
        if (cuentas == null)
            return;
        List<Cuentas> marcadas = new ArrayList<>();
        try {
            for (Cuentas cuenta : cuentas) {
                if (cuenta != null && cuenta.getId() > 0) {
                    cuenta.setSincronizando(true, cuenta.getId());
                    marcadas.add(cuenta);
                }
            }
            if (!marcadas.isEmpty())
                IniciarSynch(c, marcadas.get(0), false, marcadas.get(0).Synch.Reintentar);
        } catch (Exception e) {
            // Nothing started, so no account stays marked.
            for (Cuentas cuenta : marcadas)
                cuenta.setSincronizando(false, cuenta.getId());
            SendMail(Cuenta, e);
            CrashlyticsLogException(e);
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    public boolean NoEsServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Since Android O this lists only the app's own services, which is all that is asked.
            for (ActivityManager.RunningServiceInfo servicio : manager.getRunningServices(Integer.MAX_VALUE))
                if (SynchServices.class.getName().equals(servicio.service.getClassName()))
                    return false;
        } catch (Exception e) {
            CrashlyticsLogException(e);
        }
        return true;
    }

    /**
     * True while the user sees the app. A foreground service (sync, GPS) alone does not count.
     */
    public boolean AppRunning() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /** Progress is reported every 20 steps of a loop (and at step 0). */
    public boolean ShowProgress(int paso) {
        return paso % 20 == 0;
    }

    /** A new non-zero notification id. */
    public static int GenerarID() {
        int id = ultimoID.incrementAndGet();
        if (id <= 0) {
            ultimoID.set(1);
            id = 1;
        }
        return id;
    }

    @SuppressWarnings("deprecation")
    public int getVersionCode(Context c) {
        Context ctx = c != null ? c : context;
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return BuildConfig.VERSION_CODE;
        }
    }

    /**
     * The published versions, as a JSON list like [{"type":"android","codigo":170}]. Network
     * call: run it off the UI thread. Empty on any failure.
     */
    public List<JsonApp.Mobile> getVersionOnline(Context c) {
        Context ctx = c != null ? c : context;
        List<JsonApp.Mobile> lista = new ArrayList<>();
        HttpsURLConnection conexion = null;
        try {
            conexion = getUrlConnection(new URL(URL_VERSION_APP + URLEncoder(ctx.getString(R.string.dortalia_api_key))));
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conexion.getInputStream(), StandardCharsets.UTF_8))) {
                String linea;
                while ((linea = reader.readLine()) != null)
                    sb.append(linea);
            }
            String respuesta = sb.toString().trim();
            JSONArray array = respuesta.startsWith("{") ? new JSONArray().put(new JSONObject(respuesta)) : new JSONArray(respuesta);
            for (int i = 0; i < array.length(); i++) {
                JSONObject objeto = array.optJSONObject(i);
                if (objeto == null)
                    continue;
                JsonApp.Mobile mobile = new JsonApp.Mobile();
                mobile.type = objeto.optString("type", "");
                mobile.codigo = objeto.optInt("codigo", 0);
                lista.add(mobile);
            }
        } catch (Exception e) {
            CrashlyticsLogException(e);
        } finally {
            if (conexion != null)
                conexion.disconnect();
        }
        return lista;
    }
    //endregion

    //region Errores
    /** Records the exception in Crashlytics. Null-safe and never throws. */
    public static void CrashlyticsLogException(Exception e) {
        if (e == null)
            return;
        try {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
        }
    }

    public static void CrashlyticsLogException(String mensaje) {
        if (mensaje == null)
            return;
        try {
            FirebaseCrashlytics.getInstance().log(mensaje);
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
        }
    }

    public void SendMail(Cuentas cuenta, Exception e) {
        SendMail(cuenta, e, "", "", null);
    }

    public void SendMail(Cuentas cuenta, Exception e, String sql) {
        SendMail(cuenta, e, "", sql, null);
    }

    public void SendMail(Cuentas cuenta, Exception e, String sql, String[] parametros) {
        SendMail(cuenta, e, "", sql, parametros);
    }

    /**
     * Reports an error to the developers through Crashlytics: the account (any of the
     * arguments may be null), the message, the SQL and its parameters, then the exception (or
     * the message as one). Never throws.
     */
    public void SendMail(Cuentas cuenta, Exception e, String mensaje, String sql, String[] parametros) {
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            // Without an account argument the report carries the current one, if any.
            if (cuenta == null && Cuenta != null && Cuenta.getId() > 0)
                cuenta = Cuenta;
            if (cuenta != null) {
                crashlytics.setUserId(String.valueOf(cuenta.getIdCuenta()));
                crashlytics.setCustomKey("Subdomain", FixNullString(cuenta.getSubDominio()));
                crashlytics.setCustomKey("Email", FixNullString(cuenta.getEmail()));
                crashlytics.setCustomKey("Perfil", FixNullString(cuenta.getPerfil()));
            }
            crashlytics.setCustomKey("Mensaje", FixNullString(mensaje));
            crashlytics.setCustomKey("SQL", FixNullString(sql));
            crashlytics.setCustomKey("Parametros", parametros == null ? "" : Arrays.toString(parametros));
            if (e != null)
                crashlytics.recordException(e);
            else if (!EsVacio(mensaje))
                crashlytics.recordException(new Exception(mensaje));
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
        }
    }
    //endregion

    //region Red
    private NetworkInfo getRedActiva(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) (c != null ? c : context).getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            CrashlyticsLogException(e);
            return null;
        }
    }

    /** A network is connected or connecting. */
    public boolean isNetworkAvailable(Context c) {
        return isNetworkAvailable(c, false);
    }

    /** With soloConectada, a network that is still connecting does not count. */
    public boolean isNetworkAvailable(Context c, boolean soloConectada) {
        NetworkInfo red = getRedActiva(c);
        if (red == null)
            return false;
        return soloConectada ? red.isConnected() : red.isConnectedOrConnecting();
    }

    public boolean isWifi() {
        NetworkInfo red = getRedActiva(context);
        return red != null && red.isConnected() && red.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isRoaming() {
        NetworkInfo red = getRedActiva(context);
        return red != null && red.isRoaming();
    }

    /**
     * An HTTPS connection, not yet connected, whose TLS trusts the platform's default trust
     * store. Timeouts: 30 s to connect, 60 s per read.
     */
    public HttpsURLConnection getUrlConnection(URL url) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);

        HttpsURLConnection conexion = (HttpsURLConnection) url.openConnection();
        conexion.setSSLSocketFactory(sslContext.getSocketFactory());
        conexion.setConnectTimeout(30000);
        conexion.setReadTimeout(60000);
        return conexion;
    }

    public static boolean isGooglePlayServicesAvailable(Context c) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            CrashlyticsLogException(e);
            return false;
        }
    }
    //endregion

    //region Mapas
    /** Switches the map between the normal and the satellite (hybrid) view. */
    public void ShowMapaSatelite(GoogleMap map) {
        if (map == null)
            return;
        map.setMapType(map.getMapType() == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
    }
    //endregion

    //region Diálogos: fechas, búsqueda, filtros, visitas, pedidos y sucursales
    //region Fechas, tipo de cambio y búsqueda
    /**
     * Date picker opened on the day of the label's LOCAL tag (today without one). The chosen day
     * keeps the current time: the label shows it in FormatoFechaCorta (the format FechaHoy gives),
     * LOCAL gets it as local "yyyy-MM-dd HH:mm:ss" and UTC as the same moment in UTC, the same
     * three values callers set before. A LOCAL tag that is not "yyyy-MM-dd..." throws
     * NumberFormatException, which callers catch.
     */
    public void DatePickerDialog(Context c, TextView tv) {
        Context ctx = c != null ? c : context;
        Calendar calendario = Calendar.getInstance();
        Object local = tv.getTag(R.string.LOCAL);
        if (local != null && local.toString().length() >= 10) {
            String fecha = local.toString();
            calendario.set(Integer.parseInt(fecha.substring(0, 4)), Integer.parseInt(fecha.substring(5, 7)) - 1, Integer.parseInt(fecha.substring(8, 10)));
        }
        dialog = new DatePickerDialog(ctx, (view, anio, mes, dia) -> {
            Calendar elegido = Calendar.getInstance();
            elegido.set(anio, mes, dia);
            Date fecha = elegido.getTime();
            SimpleDateFormat utc = new SimpleDateFormat(FORMATO_FECHA_HORA_DB, Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            tv.setText(Formatear(fecha, FormatoFechaCorta));
            tv.setTag(R.string.UTC, utc.format(fecha));
            tv.setTag(R.string.LOCAL, Formatear(fecha, FORMATO_FECHA_HORA_DB));
        }, calendario.get(Calendar.YEAR), calendario.get(Calendar.MONTH), calendario.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Asks for the exchange rate of the currency selected in the spinner, starting from valor.
     * Accept writes a rate above zero into destino with five decimals and no thousands
     * separators ("36.50000"); any other text keeps the dialog open. Cancel, Back or a touch
     * outside put valor (the stored rate) into destino, so the currency already chosen keeps a
     * rate of its own.
     */
    public void InputDialogMoneda(String titulo, String mensaje, String valor, AppCompatSpinner spinner, int hint, int inputType, TextView destino) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;
        String moneda = spinner == null || spinner.getSelectedItem() == null ? "" : spinner.getSelectedItem().toString();
        EditText edtTasa = ControlEdit(valor, hint, inputType, params());
        edtTasa.setSelectAllOnFocus(true);
        LinearLayout layout = new LinearLayout(activity);
        int margen = getDipDensity(16);
        layout.setPadding(margen, 0, margen, 0);
        layout.addView(edtTasa);

        AlertDialog ventana = new AlertDialog.Builder(activity)
                .setTitle(EsVacio(moneda) ? FixNullString(titulo) : FixNullString(titulo) + " " + moneda)
                .setMessage(FixNullString(mensaje))
                .setView(layout)
                .setPositiveButton(R.string.Aceptar, null)
                .setNegativeButton(R.string.Cancelar, (d, which) -> d.cancel())
                .create();
        ventana.setOnCancelListener(d -> destino.setText(valor));
        dialog = ventana;
        ventana.show();
        // Set after show, so that a wrong rate does not close the dialog.
        ventana.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            BigDecimal tasa = Numero(edtTasa.getText().toString());
            if (tasa == null || tasa.signum() <= 0) {
                MensajeCorto(activity, R.string.ErrorTipoCambio);
                return;
            }
            destino.setText(FormatNumber(tasa.doubleValue(), 5, true));
            OcultarTeclado(edtTasa);
            ventana.dismiss();
        });
    }

    /**
     * The search box: a text with suggestions and the choice between clients and products. Each
     * flag offers its kind of search (with neither flag, both are offered); when both are
     * offered, a search while taking an order starts on products, otherwise on clients. Accept,
     * Enter or the keyboard's search key open Search with the text (BuscarDesdeDialogo, BuscarConEnter).
     */
    public void AlertSearchDialog(Activity activity, boolean clientes, boolean productos, boolean tomarpedido, String idsession, long idempresa, String observaciones, String currency, double rate, long idempresasucursal) {
        if (activity == null || activity.isFinishing())
            return;
        View vista = LayoutInflater.from(activity).inflate(R.layout.dialogo_buscar, null, false);
        AutoCompleteTextView edtBuscar = vista.findViewById(R.id.edtDialogoBuscar);
        RadioButton rdbClientes = vista.findViewById(R.id.rdbDialogoBuscarCliente);
        RadioButton rdbProductos = vista.findViewById(R.id.rdbDialogoBuscarProducto);

        boolean ofrecerClientes = clientes || !productos;
        boolean ofrecerProductos = productos || !clientes;
        boolean buscarProductos = ofrecerProductos && (!ofrecerClientes || tomarpedido);
        rdbClientes.setVisibility(ofrecerClientes ? View.VISIBLE : View.GONE);
        rdbProductos.setVisibility(ofrecerProductos ? View.VISIBLE : View.GONE);
        (buscarProductos ? rdbProductos : rdbClientes).setChecked(true);
        SugerenciasBusqueda(activity, edtBuscar, buscarProductos);
        rdbClientes.setOnCheckedChangeListener((boton, marcado) -> {
            if (marcado) SugerenciasBusqueda(activity, edtBuscar, false);
        });
        rdbProductos.setOnCheckedChangeListener((boton, marcado) -> {
            if (marcado) SugerenciasBusqueda(activity, edtBuscar, true);
        });

        DialogoBuscarListener buscar = new DialogoBuscarListener(this, edtBuscar, rdbClientes, rdbProductos, activity,
                idsession, idempresa, observaciones, idempresasucursal, tomarpedido, currency, rate);
        AlertDialog ventana = new AlertDialog.Builder(activity)
                .setTitle(R.string.Buscar)
                .setView(vista)
                .setPositiveButton(R.string.Buscar, null)
                .setNegativeButton(R.string.Cancelar, (d, which) -> d.cancel())
                .setOnKeyListener(new DialogoBuscarTeclaListener(this, edtBuscar, rdbClientes, rdbProductos, activity,
                        idsession, idempresa, observaciones, idempresasucursal, tomarpedido, rate, currency))
                .create();
        edtBuscar.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                buscar.onClick(ventana, DialogInterface.BUTTON_POSITIVE);
                return true;
            }
            return false;
        });
        dialog = ventana;
        ventana.show();
        // Set after show, so that an empty text leaves the dialog open.
        ventana.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> buscar.onClick(ventana, DialogInterface.BUTTON_POSITIVE));
    }

    /** Names of the account's clients or products; none while no account database exists. */
    private void SugerenciasBusqueda(Activity activity, AutoCompleteTextView edtBuscar, boolean productos) {
        List<String> sugerencias = new ArrayList<>();
        if (TieneBaseDatos(Cuenta))
            sugerencias = new BaseDatos(activity, this, Cuenta).getSuggestions(productos ? Suggestions.Productos : Suggestions.Clientes);
        edtBuscar.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, sugerencias));
        edtBuscar.setHint(productos ? R.string.BuscarProducto : R.string.BuscarCliente);
    }

    /** Enter in the search dialog searches as its Accept button does; Enter is always consumed. */
    boolean BuscarConEnter(AutoCompleteTextView edtBuscar, RadioButton rdbClientes, RadioButton rdbProductos, Activity activity, String idsession, long idempresa,
                                String observaciones, long idempresasucursal, boolean tomarpedido, double rate, String currency, DialogInterface d, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER)
            return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            BuscarDesdeDialogo(edtBuscar, rdbClientes, rdbProductos, activity, idsession, idempresa, observaciones, idempresasucursal, tomarpedido, currency, rate, d, DialogInterface.BUTTON_POSITIVE);
        return true;
    }

    /**
     * Opens Search with the extras it reads (the same ones it passes itself when it searches
     * again) and closes the calling screen, which Search starts again on Back. soloStock is false:
     * the dialog has no stock filter. Empty text only shows a message.
     */
    void BuscarDesdeDialogo(AutoCompleteTextView edtBuscar, RadioButton rdbClientes, RadioButton rdbProductos, Activity activity, String idsession, long idempresa,
                             String observaciones, long idempresasucursal, boolean tomarpedido, String currency, double rate, DialogInterface d, int which) {
        String texto = edtBuscar.getText() == null ? "" : edtBuscar.getText().toString().trim();
        if (EsVacio(texto)) {
            MensajeCorto(activity, R.string.IngreseUnaPalabraBuscar);
            return;
        }
        Bundle b = new Bundle();
        b.putString("activityname", activity.getClass().getSimpleName());
        b.putString("buscar", texto);
        b.putString("opcion", rdbClientes.isChecked() ? Search.OPCION_EMPRESAS : rdbProductos.isChecked() ? Search.OPCION_PRODUCTOS : "");
        b.putBoolean("soloStock", false);
        b.putString("idsession", idsession);
        b.putLong("idempresa", idempresa);
        b.putBoolean("tomarpedido", tomarpedido);
        b.putString("observaciones", observaciones);
        b.putLong("idempresasucursal", idempresasucursal);
        b.putDouble("rate", rate);
        b.putString("currency", currency);
        Intent intent = new Intent(activity, Search.class);
        intent.putExtras(b);
        OcultarTeclado(edtBuscar);
        d.dismiss();
        activity.startActivity(intent);
        activity.finish();
    }
    //endregion

    //region Filtros del catálogo
    /**
     * Manufacturer filter of the calling screen. See AlertDialogFiltrar; the ids go in
     * "idfabricantes".
     */
    public void AlertDialogFiltrarxFabricante(List<Fabricantes> lista, ArrayList<String> seleccion, Class<?> destino, Bundle extras) {
        List<String> nombres = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (Fabricantes fabricante : lista) {
            nombres.add(fabricante.Nombre + " (" + fabricante.TotalProductos + ")");
            ids.add(String.valueOf(fabricante.IdFabricante));
        }
        AlertDialogFiltrar(R.string.FiltrarFabricante, nombres, ids, seleccion, "idfabricantes", destino, extras);
    }

    /** Brand filter of the calling screen. See AlertDialogFiltrar; the ids go in "idmarcas". */
    public void AlertDialogFiltrarxMarcas(List<Marcas> lista, ArrayList<String> seleccion, Class<?> destino, Bundle extras) {
        List<String> nombres = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (Marcas marca : lista) {
            nombres.add(marca.Nombre + " (" + marca.TotalProductos + ")");
            ids.add(String.valueOf(marca.IdMarca));
        }
        AlertDialogFiltrar(R.string.FiltrarMarcas, nombres, ids, seleccion, "idmarcas", destino, extras);
    }

    /**
     * Multiple choice with the ids in seleccion checked; id "0" is "Todos", checked when nothing
     * is selected, and it excludes the other entries. Apply starts destino again with extras
     * (a new bundle when null), where clave holds the chosen ids, or is removed for "Todos" or no
     * choice, and closes the calling screen.
     */
    private void AlertDialogFiltrar(int titulo, List<String> nombres, List<String> ids, ArrayList<String> seleccion, String clave, Class<?> destino, Bundle extras) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;
        boolean[] marcados = new boolean[ids.size()];
        boolean haySeleccion = false;
        for (int i = 0; i < ids.size(); i++) {
            marcados[i] = !ids.get(i).equals("0") && seleccion != null && seleccion.contains(ids.get(i));
            haySeleccion |= marcados[i];
        }
        for (int i = 0; i < ids.size(); i++)
            if (ids.get(i).equals("0"))
                marcados[i] = !haySeleccion;

        dialog = new AlertDialog.Builder(activity)
                .setTitle(titulo)
                .setMultiChoiceItems(nombres.toArray(new String[0]), marcados, (d, which, marcado) -> {
                    marcados[which] = marcado;
                    if (!marcado)
                        return;
                    ListView listView = ((AlertDialog) d).getListView();
                    for (int i = 0; i < ids.size(); i++) {
                        if (i != which && (ids.get(i).equals("0") || ids.get(which).equals("0"))) {
                            marcados[i] = false;
                            listView.setItemChecked(i, false);
                        }
                    }
                })
                .setPositiveButton(R.string.Aplicar, (d, which) -> {
                    ArrayList<String> elegidos = new ArrayList<>();
                    for (int i = 0; i < ids.size(); i++)
                        if (marcados[i] && !ids.get(i).equals("0"))
                            elegidos.add(ids.get(i));
                    Bundle b = extras != null ? extras : new Bundle();
                    if (elegidos.isEmpty())
                        b.remove(clave);
                    else
                        b.putStringArrayList(clave, elegidos);
                    Intent intent = new Intent(activity, destino);
                    intent.putExtras(b);
                    d.dismiss();
                    activity.startActivity(intent);
                    activity.finish();
                })
                .setNegativeButton(R.string.Cancelar, (d, which) -> d.cancel())
                .create();
        dialog.show();
    }

    /**
     * Options of the catalogue PDF for the client (0: none): price list, currency (currency, or
     * the base one, first), category, manufacturer, brand, order, filters and the data to show.
     * Accept opens the PDF (AbrirCatalogoPdf).
     */
    public void AlertDialogCatalogoPdf(long idempresa, String currency) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;
        View vista = LayoutInflater.from(activity).inflate(R.layout.dialogo_catalogo_pdf, null, false);
        AppCompatSpinner spnPrecio = vista.findViewById(R.id.spnCatalogoPdfPrecio);
        AppCompatSpinner spnMoneda = vista.findViewById(R.id.spnCatalogoPdfMoneda);
        AppCompatSpinner spnCategoria = vista.findViewById(R.id.spnCatalogoPdfCategoria);
        AppCompatSpinner spnFabricante = vista.findViewById(R.id.spnCatalogoPdfFabricante);
        AppCompatSpinner spnMarca = vista.findViewById(R.id.spnCatalogoPdfMarca);
        AppCompatSpinner spnOrden = vista.findViewById(R.id.spnCatalogoPdfOrden);
        String moneda = EsVacio(currency) ? MonedaBase : currency;

        // The first price entry is the client's own price list (an empty value).
        List<Valores> precios = new ArrayList<>();
        for (String precio : new BaseDatos(activity, this, Cuenta).getTipoCliente(false)) {
            String clave = precio.split("-")[0].trim().toLowerCase(Locale.ROOT);
            precios.add(NuevoValor(precio, precio.equals(activity.getString(R.string.PrecioDefault)) ? "" : clave));
        }
        if (precios.isEmpty())
            precios.add(NuevoValor(activity.getString(R.string.PrecioDefault), ""));
        LlenarSpinner(activity, spnPrecio, precios);

        List<Valores> monedas = new ArrayList<>();
        monedas.add(NuevoValor(moneda, moneda));
        if (!moneda.equals(MonedaBase))
            monedas.add(NuevoValor(MonedaBase, MonedaBase));
        if (EsMultiple && !EsMultipleDisabled)
            for (Monedas m : new Monedas(this).getLista())
                if (!m.ISO.equals(moneda) && !m.ISO.equals(MonedaBase))
                    monedas.add(NuevoValor(m.ISO, m.ISO));
        LlenarSpinner(activity, spnMoneda, monedas);

        // Each list starts with its "Todos" entry, id 0.
        List<Valores> categorias = new ArrayList<>();
        for (Categoria categoria : new BaseDatos(activity, this, Cuenta).getCategorias(idempresa, null, null))
            if (categoria.getIdCategoria() >= 0)
                categorias.add(NuevoValor(categoria.getNombre(), String.valueOf(categoria.getIdCategoria())));
        LlenarSpinner(activity, spnCategoria, categorias);

        List<Valores> fabricantes = new ArrayList<>();
        for (Fabricantes fabricante : new Fabricantes(activity, this, Cuenta).Listado(""))
            fabricantes.add(NuevoValor(fabricante.Nombre, String.valueOf(fabricante.IdFabricante)));
        LlenarSpinner(activity, spnFabricante, fabricantes);

        List<Valores> marcas = new ArrayList<>();
        for (Marcas marca : new Marcas(activity, this, Cuenta).Listado("", null))
            marcas.add(NuevoValor(marca.Nombre, String.valueOf(marca.IdMarca)));
        LlenarSpinner(activity, spnMarca, marcas);

        // The position is the sort code, as in CatalogoGrid (0, the prompt, sorts as 1).
        List<Valores> ordenes = new ArrayList<>();
        String[] textos = activity.getResources().getStringArray(R.array.ordenar_productos);
        for (int i = 0; i < textos.length; i++)
            ordenes.add(NuevoValor(textos[i], String.valueOf(i)));
        LlenarSpinner(activity, spnOrden, ordenes);

        Empresas empresa = new Empresas(activity, this, Cuenta, idempresa);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.CatalogoPersonalizado)
                .setView(vista)
                .setPositiveButton(R.string.AbrirDescargar, new CatalogoPdfListener(this, spnPrecio,
                        vista.findViewById(R.id.chkCatalogoPdfFoto), vista.findViewById(R.id.chkCatalogoPdfCodigo),
                        vista.findViewById(R.id.chkCatalogoPdfCodigoBarra), vista.findViewById(R.id.chkCatalogoPdfModelo),
                        vista.findViewById(R.id.chkCatalogoPdfFabricante), vista.findViewById(R.id.chkCatalogoPdfMarca),
                        vista.findViewById(R.id.chkCatalogoPdfExistencia), vista.findViewById(R.id.chkCatalogoPdfEmpaques),
                        vista.findViewById(R.id.chkCatalogoPdfImpuesto), vista.findViewById(R.id.chkCatalogoPdfDescuentos),
                        vista.findViewById(R.id.chkCatalogoPdfSoloExistencia), vista.findViewById(R.id.chkCatalogoPdfSoloPromocion),
                        empresa, idempresa, spnMoneda, vista.findViewById(R.id.chkCatalogoPdfMonedaBase), moneda,
                        spnCategoria, spnFabricante, spnMarca, spnOrden))
                .setNegativeButton(R.string.Cancelar, (d, which) -> d.cancel())
                .create();
        dialog.show();
    }

    private static Valores NuevoValor(String opcion, String valor) {
        Valores v = new Valores();
        v.Opcion = opcion;
        v.Valor = valor;
        return v;
    }

    /** Shows each option's text; the list stays in the spinner's tag for ValorSpinner. */
    private void LlenarSpinner(Context c, AppCompatSpinner spinner, List<Valores> valores) {
        List<String> textos = new ArrayList<>();
        for (Valores v : valores)
            textos.add(v.Opcion);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(c, R.layout.simple_spinner_item_left, textos);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setTag(valores);
    }

    /** The value of the option selected in a spinner filled by LlenarSpinner, or "". */
    @SuppressWarnings("unchecked")
    private String ValorSpinner(AppCompatSpinner spinner) {
        int posicion = spinner.getSelectedItemPosition();
        if (!(spinner.getTag() instanceof List) || posicion < 0 || posicion >= ((List<Valores>) spinner.getTag()).size())
            return "";
        return ((List<Valores>) spinner.getTag()).get(posicion).Valor;
    }

    /**
     * Opens {account url}/catalogo.pdf with the options as query parameters, in a PDF viewer
     * chosen by the user, as ClientesPerfil opens estado-cuenta.pdf: view=inline, ide (client),
     * moneda, lista (price list; the client's own, else the account default), idcategoria,
     * idfabricante, idmarca (0: all), orden, and 1/0 for monedabase, soloexistencia,
     * solopromocion, foto, codigo, codigobarra, modelo, fabricante, marca, existencia, empaques,
     * impuesto, descuentos.
     */
    void AbrirCatalogoPdf(AppCompatSpinner spnPrecio, CheckBox chkFoto, CheckBox chkCodigo, CheckBox chkCodigoBarra, CheckBox chkModelo,
                                 CheckBox chkFabricante, CheckBox chkMarca, CheckBox chkExistencia, CheckBox chkEmpaques, CheckBox chkImpuesto,
                                 CheckBox chkDescuentos, CheckBox chkSoloExistencia, CheckBox chkSoloPromocion, Empresas empresa, long idempresa,
                                 AppCompatSpinner spnMoneda, CheckBox chkMonedaBase, String currency, AppCompatSpinner spnCategoria,
                                 AppCompatSpinner spnFabricante, AppCompatSpinner spnMarca, AppCompatSpinner spnOrden, DialogInterface d, int which) {
        String moneda = ValorSpinner(spnMoneda);
        if (EsVacio(moneda))
            moneda = EsVacio(currency) ? MonedaBase : currency;
        String lista = ValorSpinner(spnPrecio);
        if (EsVacio(lista) && empresa != null)
            lista = FixNullString(empresa.getTipoPrecio());
        if (EsVacio(lista))
            lista = TipoPrecioDefault;

        String url = Cuenta.getUrl() + "/catalogo.pdf?view=inline"
                + "&ide=" + idempresa
                + "&moneda=" + URLEncoder(moneda)
                + "&lista=" + URLEncoder(lista)
                + "&idcategoria=" + URLEncoder(ValorSpinner(spnCategoria))
                + "&idfabricante=" + URLEncoder(ValorSpinner(spnFabricante))
                + "&idmarca=" + URLEncoder(ValorSpinner(spnMarca))
                + "&orden=" + URLEncoder(ValorSpinner(spnOrden))
                + "&monedabase=" + FixBoolean(chkMonedaBase.isChecked())
                + "&soloexistencia=" + FixBoolean(chkSoloExistencia.isChecked())
                + "&solopromocion=" + FixBoolean(chkSoloPromocion.isChecked())
                + "&foto=" + FixBoolean(chkFoto.isChecked())
                + "&codigo=" + FixBoolean(chkCodigo.isChecked())
                + "&codigobarra=" + FixBoolean(chkCodigoBarra.isChecked())
                + "&modelo=" + FixBoolean(chkModelo.isChecked())
                + "&fabricante=" + FixBoolean(chkFabricante.isChecked())
                + "&marca=" + FixBoolean(chkMarca.isChecked())
                + "&existencia=" + FixBoolean(chkExistencia.isChecked())
                + "&empaques=" + FixBoolean(chkEmpaques.isChecked())
                + "&impuesto=" + FixBoolean(chkImpuesto.isChecked())
                + "&descuentos=" + FixBoolean(chkDescuentos.isChecked());
        d.dismiss();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "application/pdf");
            Intent chooser = Intent.createChooser(intent, context.getString(R.string.DescargarArchivo));
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            CrashlyticsLogException(e);
            AlertDialog(R.string.DescargarLectorPDF);
        }
    }
    //endregion

    //region Visitas y pedidos del cliente
    /** Reasons of a visit, in the order of their rows in AlertMotivoVisitas. */
    private static final int[][] MOTIVOS_VISITA = {
            {R.string.MotivoRutina, R.drawable.ic_visit_64},
            {R.string.MotivoCobranza, R.drawable.ic_charge_64},
            {R.string.MotivoDevolucion, R.drawable.ic_return_64},
            {R.string.MotivoQuejasyReclamos, R.drawable.ic_bad_review_64}};

    /**
     * What to do with the client: record a visit for one of the reasons (RegistrarVisitaMotivo),
     * or, unless selling is blocked, take an order: one row per currency when the currency can
     * be chosen, else one in the base currency (TomarPedidoEnMoneda).
     */
    public void AlertMotivoVisitas(Activity activity, long idempresa) {
        if (activity == null || activity.isFinishing())
            return;
        int margen = getDipDensity(16);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(margen, margen / 2, margen, 0);
        for (int i = 0; i < MOTIVOS_VISITA.length; i++) {
            TextView motivo = ControlLabel(activity.getString(MOTIVOS_VISITA[i][0]), Gravity.START | Gravity.CENTER_VERTICAL, R.attr.Link, MOTIVOS_VISITA[i][1], 0);
            motivo.setTag(MOTIVOS_VISITA[i][0]);
            motivo.setClickable(true);
            motivo.setPadding(0, margen / 2, 0, margen / 2);
            motivo.setOnClickListener(new MotivoVisitaListener(this, i, layout, activity, idempresa));
            layout.addView(motivo, params());
        }
        if (!VenderBloqueado) {
            List<Monedas> monedas = new ArrayList<>();
            if (EsMultiple && !EsMultipleDisabled)
                monedas = new Monedas(this).getLista();
            if (monedas.isEmpty()) {
                Monedas base = new Monedas(this);
                base.ISO = MonedaBase;
                base.Rate = 1;
                monedas.add(base);
            }
            for (Monedas moneda : monedas) {
                String texto = activity.getString(R.string.TomarPedido) + (monedas.size() > 1 ? " (" + moneda.ISO + ")" : "");
                TextView pedido = ControlLabel(texto, Gravity.START | Gravity.CENTER_VERTICAL, R.attr.Link, R.drawable.ic_take_order_64, 0);
                pedido.setClickable(true);
                pedido.setPadding(0, margen / 2, 0, margen / 2);
                pedido.setOnClickListener(new TomarPedidoMonedaListener(this, activity, idempresa, moneda));
                layout.addView(pedido, params());
            }
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.MotivoVisita)
                .setView(scroll)
                .setNegativeButton(R.string.Cancelar, (d, which) -> d.cancel())
                .create();
        dialog.show();
    }

    /**
     * Opens General on the visit form of the reason in the row (its tag is the reason's string
     * id, which General reads as "motivo") and closes the calling screen; General returns to
     * Clientes.
     */
    void RegistrarVisitaMotivo(int posicion, LinearLayout layout, Activity activity, long idempresa, View v) {
        Bundle b = new Bundle();
        b.putLong("idempresa", idempresa);
        b.putInt("motivo", (Integer) layout.getChildAt(posicion).getTag());
        b.putString("idsession", getIdSession());
        Intent intent = new Intent(activity, General.class);
        intent.putExtras(b);
        if (dialog != null)
            dialog.dismiss();
        activity.startActivity(intent);
        activity.finish();
    }

    /** Takes an order for the client in the chosen currency (see TomarPedido). */
    void TomarPedidoEnMoneda(Activity activity, long idempresa, Monedas moneda, View v) {
        if (dialog != null)
            dialog.dismiss();
        TomarPedido(activity, Cuenta, idempresa, moneda);
    }

    /**
     * Takes an order for the client: the open basket if there is one, else a new order in the
     * base currency, or through General's currency picker when the currency can be chosen.
     */
    public void TomarPedido(Activity activity, Cuentas cuenta, long idempresa) {
        TomarPedido(activity, cuenta, idempresa, null);
    }

    /**
     * The client's open basket (in moneda, when given and several currencies are used) opens in
     * PedidoActual. Otherwise a new session starts: in moneda in Categorias when given, through
     * General ("show" = "monedas") when the currency can be chosen, else in the base currency in
     * Categorias. The calling screen is closed. Blocked selling only shows its message.
     */
    private void TomarPedido(Activity activity, Cuentas cuenta, long idempresa, Monedas moneda) {
        if (activity == null)
            return;
        if (VenderBloqueado) {
            AlertDialog(R.string.PermisoVenderBloqueado);
            return;
        }
        Cuentas c = cuenta != null ? cuenta : Cuenta;
        Bundle b = new Bundle();
        b.putLong("idempresa", idempresa);
        b.putBoolean("tomarpedido", true);
        Intent intent = null;
        for (CestasAbiertas abierta : BaseDatos.getCestasAbiertas(activity, this, c, idempresa)) {
            String currency = EsMultiple && !EsVacio(abierta.Currency) ? abierta.Currency : MonedaBase;
            if (moneda != null && EsMultiple && !currency.equals(moneda.ISO))
                continue;
            b.putString("idsession", abierta.IdSession);
            b.putString("currency", currency);
            b.putDouble("rate", EsMultiple && abierta.Rate > 0 ? abierta.Rate : 1);
            intent = new Intent(activity, PedidoActual.class);
            break;
        }
        if (intent == null) {
            b.putString("idsession", getIdSession());
            if (moneda == null && EsMultiple && !EsMultipleDisabled) {
                b.putString("show", "monedas");
                intent = new Intent(activity, General.class);
            } else {
                b.putString("currency", moneda != null ? moneda.ISO : MonedaBase);
                b.putDouble("rate", moneda != null && moneda.Rate > 0 ? moneda.Rate : 1);
                intent = new Intent(activity, Categorias.class);
            }
        }
        intent.putExtras(b);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Several delivery addresses of the client: choosing one opens its location in a navigation
     * app, as the one-address case does.
     */
    public void AlertDialogGoComoLlegar(Empresas empresa, Activity activity) {
        if (activity == null || activity.isFinishing())
            return;
        List<EmpresasSucursales> sucursales = empresa.getSucursalesList();
        String[] nombres = new String[sucursales.size()];
        for (int i = 0; i < sucursales.size(); i++) {
            EmpresasSucursales s = sucursales.get(i);
            nombres[i] = EsVacio(s.Direccion) ? s.Nombre : s.Nombre + "\n" + s.Direccion;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.DireccionEntrega)
                .setItems(nombres, (d, which) -> {
                    d.dismiss();
                    if (EsVacio(sucursales.get(which).Latlong))
                        MensajeCorto(activity, R.string.ErrorNoUbicacion);
                    else
                        GpsServices.ShowMapa(activity, this, sucursales.get(which).Latlong);
                })
                .setNegativeButton(R.string.Cancelar, (d, which) -> d.cancel())
                .create();
        dialog.show();
    }

    /**
     * With eliminar, asks before deleting the delivery address and removing it from the list;
     * otherwise shows its data.
     */
    public void AlertViewSucursal(Activity activity, EmpresasSucursales sucursal, AdapterSucursales adapter, int posicion, boolean eliminar) {
        if (activity == null || activity.isFinishing())
            return;
        if (!eliminar) {
            AlertDialog(sucursal.Nombre, FixNullString(sucursal.Direccion)
                    + (EsVacio(sucursal.Contacto) ? "" : "\n" + sucursal.Contacto)
                    + (EsVacio(sucursal.Observaciones) ? "" : "\n" + sucursal.Observaciones));
            return;
        }
        AlertDialogGo(activity.getString(R.string.Eliminar), activity.getString(R.string.PreguntaEliminarSucursal) + "\n\n" + sucursal.Nombre,
                R.string.Eliminar, 0, R.string.Cancelar,
                (d, which) -> {
                    sucursal.delete();
                    if (adapter != null && posicion >= 0)
                        adapter.remove(sucursal, posicion);
                    d.dismiss();
                }, null,
                (d, which) -> d.cancel());
    }
    //endregion

    //region Demo y contacto
    /** Invites to register a demo account and opens FormDemo. */
    public void DemoDialog(Context c) {
        Context ctx = c != null ? c : context;
        AlertDialogGo(ctx.getString(R.string.SVCMainTituloProbarDemo), ctx.getString(R.string.SVCMainTextoProbarDemo),
                R.string.Registrate, 0, R.string.Cancelar,
                (d, which) -> {
                    d.dismiss();
                    Intent intent = new Intent(ctx, FormDemo.class);
                    if (!(ctx instanceof Activity))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                }, null,
                (d, which) -> d.cancel());
    }

    /** Contact with the vendor at R.string.TelefonoContacto: a call (dialer) or a message. */
    public void WhastMeCallPhone() {
        String telefono = context.getString(R.string.TelefonoContacto);
        AlertDialogGo(context.getString(R.string.Contactar), context.getString(R.string.ContactarMensaje) + "\n" + telefono,
                R.string.Llamar, R.string.EnviarMensaje, R.string.Cancelar,
                (d, which) -> AbrirContacto(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telefono))),
                (d, which) -> AbrirContacto(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + telefono))),
                (d, which) -> d.cancel());
    }

    private void AbrirContacto(Intent intent) {
        try {
            if (getActivity() == null)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CrashlyticsLogException(e);
        }
    }
    //endregion
    //endregion

    //region Diálogos: producto, rangos de precio, saldos, contactos y teclado numérico
    //region Producto
    /**
     * Quantity dialog of a product for the order idsession. It adds a basket line, modifies the
     * line c (modificar with a loaded line) or, for a sold-out product with SolicitarAgotados on
     * and modificar false, records an out-of-stock request. The quantity goes through the same
     * checks, in the same order, as the catalogue's own add. After a change it refreshes what the
     * caller gave: the order total in tvActualizar, the card at posicion of ad, an add-to-basket
     * animation on vista; with none of them (the current order screen) the activity is recreated.
     * Cancelling unchecks chkAvisar.
     */
    public void AlertViewProducto(Activity a, String idsession, Empresas e, Productos p, Cestas c, boolean modificar, TextView tvActualizar,
                                  Object vista, AdapterCatalogo ad, int posicion, CheckBox chkAvisar, String observaciones, String currency,
                                  double rate, int idalmacen, int idempaque, long idempresasucursal, String tipoPrecio) {
        if (a == null || a.isFinishing() || e == null || p == null)
            return;
        try {
            if (EsVacio(currency))
                currency = MonedaBase;
            if (rate <= 0)
                rate = 1;
            final boolean solicitar = ProductoEsSolicitud(p, modificar, idalmacen, idempaque);
            final boolean esLinea = modificar && c != null && c.getIdCesta() > 0;
            final boolean fraccion = p.getPermitirfraccion(idempaque);
            // A one-element array, so the price-list spinner can change the price type that the
            // listeners read later.
            final String[] opciones = {ProductoTipoPrecio(a, e, esLinea && EsVacio(tipoPrecio) ? c.getTipoPrecio() : tipoPrecio)};
            final String moneda = currency;
            final double tasa = rate;
            double impuesto = p.getImpuesto(currency);

            LinearLayout contenedor = new LinearLayout(a);
            contenedor.setOrientation(LinearLayout.VERTICAL);
            int margen = getDipDensity(16);
            contenedor.setPadding(margen, margen / 2, margen, 0);

            if (MostrarCodigo && !EsVacio(p.getCodigoProducto()))
                contenedor.addView(ControlLabel(a.getString(R.string.EtiquetaCodigo) + ": " + p.getCodigoProducto()), params());

            TextView lblPrecio = ControlLabel(ProductoTextoPrecio(a, p, moneda, impuesto, tasa, idalmacen, idempaque, opciones[0]), Gravity.START, true);
            contenedor.addView(lblPrecio, params());

            if (CalcularInventario) {
                double stock = p.getStock(idalmacen, idempaque);
                contenedor.addView(ControlLabel(a.getString(R.string.FormularioProductoStockActual) + ": "
                        + (stock > 0 ? FormatNumber(stock, fraccion) : a.getString(R.string.Agotado))), params());
            }

            // Directors, managers and operators may always pick the price list; other profiles
            // need both permissions, as in the catalogue.
            String perfil = FixNullString(Cuenta.getPerfil());
            List<String> listaPrecios = new BaseDatos(a, this, Cuenta).getTipoCliente(false);
            if ((perfil.equalsIgnoreCase("director") || perfil.equalsIgnoreCase("gerente") || perfil.equalsIgnoreCase("operador")
                    || (PuedeCambiarListaPrecio && PuedeCambiarListaPrecioxProducto)) && listaPrecios.size() > 1) {
                AppCompatSpinner spinnerTipoPrecio = new AppCompatSpinner(a);
                ArrayAdapter<String> adapterPrecios = new ArrayAdapter<>(a, R.layout.simple_spinner_item_left, listaPrecios);
                adapterPrecios.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                spinnerTipoPrecio.setAdapter(adapterPrecios);
                int seleccion = 0;
                for (int i = 0; i < listaPrecios.size(); i++)
                    if (listaPrecios.get(i).split("-")[0].trim().equalsIgnoreCase(opciones[0]))
                        seleccion = i;
                spinnerTipoPrecio.setSelection(seleccion);
                spinnerTipoPrecio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        opciones[0] = ProductoTipoPrecio(a, e, String.valueOf(adapterView.getItemAtPosition(i)).split("-")[0].trim().toLowerCase(Locale.ROOT));
                        lblPrecio.setText(HtmlCompat.fromHtml(ProductoTextoPrecio(a, p, moneda, impuesto, tasa, idalmacen, idempaque, opciones[0]), HtmlCompat.FROM_HTML_MODE_LEGACY));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                contenedor.addView(spinnerTipoPrecio, params());
            }

            // More than one tier shows the link to the price ranges.
            if (DescuentosTipos.getList(a, this, p.getIdProducto(), idempaque, opciones[0]).size() > 1) {
                TextView lblRangos = ControlLabel(a.getString(R.string.DescuentoPorUnidades));
                lblRangos.setTextColor(Color.rgb(0xFF, 0x8C, 0x00));
                lblRangos.setPadding(0, margen / 2, 0, margen / 2);
                lblRangos.setOnClickListener(new ProductoRangosListener(this, e, p, moneda, impuesto, tasa, idalmacen, idempaque, opciones));
                contenedor.addView(lblRangos, params());
            }

            TextView lblVer = ControlLabel(a.getString(R.string.ProductoVer));
            lblVer.setTextColor(Color.rgb(0x19, 0x76, 0xD2));
            lblVer.setPadding(0, margen / 2, 0, margen / 2);
            lblVer.setOnClickListener(new ProductoVerListener(this, e, idsession, p, observaciones, idempresasucursal, moneda, tasa));
            contenedor.addView(lblVer, params());

            double inicial;
            if (esLinea) {
                inicial = c.getCantidad();
            } else if (solicitar) {
                ProductosAgotadosSolicitados solicitud = new ProductosAgotadosSolicitados(a, this, Cuenta);
                solicitud.getDatos(p.getIdProducto(), idsession, idalmacen, idempaque);
                inicial = solicitud.IdProducto > 0 ? solicitud.Cantidad : p.getCantidad();
            } else {
                inicial = p.getCantidad();
            }
            contenedor.addView(ControlLabel(solicitar ? R.string.ProductoCantidadSolicitar : R.string.Cantidad), params(0, margen / 2, 0, 0));
            EditText txtCantidad = ControlEdit(FormatNumber(inicial, fraccion), R.string.Cantidad,
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, params());
            // Fractions can be typed; a whole-number product rejects them when saving.
            txtCantidad.setFilters(new DecimalDigitsInputFilter(a, this).get(txtCantidad, true, false));
            txtCantidad.setImeOptions(EditorInfo.IME_ACTION_DONE);
            txtCantidad.setSingleLine(true);
            txtCantidad.setSelectAllOnFocus(true);
            contenedor.addView(txtCantidad);

            ScrollView scrollView = new ScrollView(a);
            scrollView.addView(contenedor);

            AlertDialog dialogo = new AlertDialog.Builder(a)
                    .setTitle(p.getNombre())
                    .setView(scrollView)
                    .setPositiveButton(solicitar ? R.string.Solicitar : (esLinea ? R.string.Modificar : R.string.Agregar), null)
                    .setNegativeButton(R.string.Cancelar, (d, which) -> d.cancel())
                    .create();
            // Without a saved request the "notify me" box goes back to unchecked.
            dialogo.setOnCancelListener(d -> {
                if (chkAvisar != null)
                    chkAvisar.setChecked(false);
            });
            InputMethodManager im = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            txtCantidad.setOnEditorActionListener(new ProductoCantidadListener(this, im, txtCantidad, a, dialogo, idsession, e, p, c, modificar,
                    tvActualizar, vista, ad, posicion, observaciones, moneda, tasa, idalmacen, idempaque, idempresasucursal, opciones));
            dialog = dialogo;
            dialogo.show();
            // Set after show, so a rejected quantity keeps the dialog open.
            dialogo.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (ProductoGuardar(txtCantidad, a, idsession, e, p, c, modificar, tvActualizar, vista, ad, posicion, moneda, tasa, idalmacen, idempaque, opciones)) {
                    OcultarTeclado(txtCantidad);
                    dialogo.dismiss();
                }
            });
        } catch (Exception ex) {
            SendMail(Cuenta, ex);
            CrashlyticsLogException(ex);
        }
    }

    /** The price ranges of the product, with the price type chosen in the dialog. */
    void VerRangosPrecio(Empresas e, Productos p, String moneda, double impuesto, double rate, int idalmacen, int idempaque, String[] opciones, View v) {
        AlertRangoPrecio(e, p, moneda, impuesto, rate, idalmacen, idempaque, opciones[0]);
    }

    /** Closes the dialog and opens the product in the catalogue, within the same order. */
    void VerProductoEnCatalogo(Empresas e, String idsession, Productos p, String observaciones, long idempresasucursal, String currency, double rate, View v) {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            Intent intent = new Intent(v.getContext(), Catalogo.class);
            Bundle extras = new Bundle();
            extras.putLong("idproducto", p.getIdProducto());
            extras.putLong("idempresa", e.getIdEmpresa());
            extras.putString("idsession", idsession);
            extras.putInt("idcategoria", 0);
            extras.putInt("idtemporada", 0);
            extras.putBoolean("tomarpedido", true);
            extras.putString("observaciones", observaciones);
            extras.putLong("idempresasucursal", idempresasucursal);
            extras.putString("currency", currency);
            extras.putDouble("rate", rate);
            intent.putExtras(extras);
            v.getContext().startActivity(intent);
        } catch (Exception ex) {
            CrashlyticsLogException(ex);
        }
    }

    /** The Done key of the quantity field saves like the dialog's button. */
    boolean ProductoGuardarConTeclado(InputMethodManager im, EditText txtCantidad, Activity a, AlertDialog d, String idsession, Empresas e, Productos p, Cestas c,
                                boolean modificar, TextView tvActualizar, Object vista, AdapterCatalogo ad, int posicion, String observaciones, String currency,
                                double rate, int idalmacen, int idempaque, long idempresasucursal, String[] opciones, TextView v, int actionId, KeyEvent ev) {
        boolean enter = ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        if (actionId != EditorInfo.IME_ACTION_DONE && !enter)
            return false;
        if (enter && ev.getAction() != KeyEvent.ACTION_DOWN)
            return true;
        if (ProductoGuardar(txtCantidad, a, idsession, e, p, c, modificar, tvActualizar, vista, ad, posicion, currency, rate, idalmacen, idempaque, opciones)) {
            if (im != null)
                im.hideSoftInputFromWindow(txtCantidad.getWindowToken(), 0);
            d.dismiss();
        }
        return true;
    }

    private boolean ProductoEsSolicitud(Productos p, boolean modificar, int idalmacen, int idempaque) {
        return !modificar && SolicitarAgotados && p.getStock(idalmacen, idempaque) <= 0;
    }

    /** Empty or placeholder price types mean the client's own, as in Cestas. */
    private String ProductoTipoPrecio(Context c, Empresas e, String tipoPrecio) {
        if (EsVacio(tipoPrecio) || tipoPrecio.equalsIgnoreCase(c.getString(R.string.PrecioDefault)) || tipoPrecio.equalsIgnoreCase(c.getString(R.string.SeleccionarPrecio)))
            return FixNullString(e.getTipoPrecio());
        return tipoPrecio;
    }

    /** Price of one packaging before tax, rate and discount, chosen as Cestas does. */
    private double ProductoPrecioEmpaque(Productos p, int idalmacen, int idempaque, String tipoPrecio) throws Exception {
        if (idempaque == 9999 && VentaxUnidad)
            return p.getPrecioxUnidad(tipoPrecio).getPrecio();
        if (VentaMultiEmpaque)
            return p.MultiEmpaque(idalmacen, idempaque).getPrecio(tipoPrecio);
        return p.getPrecio(tipoPrecio);
    }

    /** "Precio por caja: USD 23.20", with the discount of the price type, as HTML. */
    private String ProductoTextoPrecio(Context c, Productos p, String moneda, double impuesto, double rate, int idalmacen, int idempaque, String tipoPrecio) {
        String empaque = "";
        double precio = 0;
        try {
            if (idempaque == 9999)
                empaque = c.getString(R.string.UNIDAD);
            else if (VentaMultiEmpaque)
                empaque = p.MultiEmpaque(idalmacen, idempaque).Empaque().getNombre();
            else
                empaque = p.Empaque().getNombre();
            precio = ProductoPrecioEmpaque(p, idalmacen, idempaque, tipoPrecio) * ((impuesto / 100) + 1) * rate;
        } catch (Exception ex) {
            CrashlyticsLogException(ex);
        }
        DescuentosTipos dt = DescuentosTipos.get(c, this, p.getIdProducto(), idempaque, tipoPrecio, 0);
        String simbolo = EsMultiple ? moneda : Moneda();
        StringBuilder html = new StringBuilder(c.getString(R.string.PrecioEmpaque).replace("{Empaque}", FixNullString(empaque)));
        html.append(": <b>").append(simbolo).append(" ").append(FormatNumber(dt.SoloContado ? precio : precio * (1 - (dt.Porcentaje / 100)))).append("</b>");
        if (impuesto > 0)
            html.append(" <small>(").append(c.getString(R.string.ImpuestoIncluido)).append(")</small>");
        if (dt.Porcentaje > 0)
            html.append("<br/><small>").append(c.getString(dt.SoloContado ? R.string.DescuentoAplicadoSoloContado : R.string.DescuentoAplicado)
                    .replace("{descuento}", FormatNumber(dt.Porcentaje))).append("</small>");
        return html.toString();
    }

    /**
     * Checks the quantity and writes it. The order of the checks is the catalogue's: the 9999999
     * ceiling, the stock, the products per order, whole numbers, the minimum sale quantity, a
     * positive price. A modified line counts its own quantity as available stock and is not a
     * new product of the order. Returns true when something was written.
     */
    private boolean ProductoGuardar(EditText txtCantidad, Activity a, String idsession, Empresas e, Productos p, Cestas c, boolean modificar,
                                    TextView tvActualizar, Object vista, AdapterCatalogo ad, int posicion, String currency, double rate,
                                    int idalmacen, int idempaque, String[] opciones) {
        String tipoprecio = opciones[0];
        String texto = txtCantidad.getText() == null ? "" : txtCantidad.getText().toString();
        double cantidad = EsNumeroDecimal(texto) ? FixDouble(texto) : 0;
        boolean fraccion = p.getPermitirfraccion(idempaque);
        boolean entera = cantidad == (long) cantidad || (idempaque != 9999 && fraccion);
        boolean esLinea = modificar && c != null && c.getIdCesta() > 0;
        String minimo = FormatNumber(p.getCantidad(), fraccion);
        try {
            if (ProductoEsSolicitud(p, modificar, idalmacen, idempaque)) {
                if (cantidad > 9999999) {
                    AlertDialog(R.string.ErrorCantidadMaxima);
                } else if (!entera) {
                    AlertDialog(R.string.CaracterUnidadDecimalNoValido);
                } else if (cantidad <= 0) {
                    AlertDialog(R.string.ErrorCantidadProductosComprar);
                } else {
                    new ProductosAgotadosSolicitados(a, this, Cuenta).AddUpdate(p.getIdProducto(), e.getIdEmpresa(), cantidad, idsession, currency, rate, idalmacen, idempaque);
                    MensajeCorto(a, R.string.ProductoSolicitadoRegistrado);
                    ProductoRefrescar(a, idsession, p, currency, tvActualizar, vista, ad, posicion);
                    return true;
                }
                return false;
            }

            double inv = p.getStock(idalmacen, idempaque);
            // Cestas.Update puts the line's old quantity back before taking the new one.
            if (esLinea && CalcularInventario && c.getIdAlmacen() == idalmacen && c.getIdEmpaque() == idempaque)
                inv += c.getCantidad();
            double precio = VentaMultiEmpaque ? p.MultiEmpaque(idalmacen, idempaque).getPrecio(tipoprecio) : p.getPrecio(tipoprecio);

            if (cantidad > 9999999) {
                AlertDialog(R.string.ErrorCantidadMaxima);
            } else if (CalcularInventario && inv < cantidad) {
                String disponible = FormatNumber(inv, fraccion);
                AlertDialog(a.getString(R.string.ErrorCantidadMaxima).replace("9999999", disponible));
                txtCantidad.setText(disponible);
            } else if (!esLinea && MaximoProductosxPedido > 0 && BaseDatos.getNumeroProductos(a, this, Cuenta, idsession) >= MaximoProductosxPedido) {
                AlertDialog(R.string.NumeroMaximoProductoPedidosAlcanzado);
            } else if (!entera) {
                AlertDialog(R.string.CaracterUnidadDecimalNoValido);
            } else if (cantidad > 0 && cantidad < p.getCantidad()) {
                AlertDialog(a.getString(R.string.ErrorCantidadMinimaCompra).replace("{cantidad}", minimo));
                txtCantidad.setText(minimo);
            } else if (precio <= 0) {
                AlertDialog(R.string.ErrorPrecioProductoCero);
            } else if (cantidad <= 0) {
                AlertDialog(R.string.ErrorCantidadProductosComprar);
                txtCantidad.setText(minimo);
            } else if (CalcularInventario && inv <= 0) {
                AlertDialog(R.string.ErrorFormularioProductoStock);
            } else {
                if (esLinea) {
                    c.Update(e, p, cantidad, idalmacen, idempaque, tipoprecio);
                } else {
                    // A new object, so the caller's basket keeps what it had loaded.
                    Cestas cesta = new Cestas(a, this, Cuenta);
                    if (VentaxUnidad && p.getUnidades() > 1 && idempaque == 9999) {
                        // Units are split into whole packages and loose units, one line each: 27
                        // units packed by 12 give 2 packages and 3 units.
                        int empaques = (int) Math.floor(cantidad / p.getUnidades());
                        double unidades = cantidad % p.getUnidades();
                        if (empaques > 0)
                            cesta.Add(idsession, e, Cuenta.getIdCuenta(), p, empaques, currency, rate, idalmacen, p.getIdEmpaque(), tipoprecio);
                        if (unidades > 0)
                            cesta.Add(idsession, e, Cuenta.getIdCuenta(), p, unidades, currency, rate, idalmacen, idempaque, tipoprecio);
                        if (CalcularInventario) {
                            if (empaques > 0 && p.getStock(idalmacen, p.getIdEmpaque()) > 0)
                                p.UpdateStock(empaques * -1, idalmacen, p.getIdEmpaque());
                            if (unidades > 0)
                                p.UpdateStock(unidades * -1, idalmacen, idempaque);
                        }
                    } else {
                        cesta.Add(idsession, e, Cuenta.getIdCuenta(), p, cantidad, currency, rate, idalmacen, idempaque, tipoprecio);
                        if (CalcularInventario)
                            p.UpdateStock(cantidad * -1, idalmacen, idempaque);
                    }
                }
                DescuentosVolumen.Aplicar(a, this, idsession, false);
                ProductoRefrescar(a, idsession, p, currency, tvActualizar, vista, ad, posicion);
                return true;
            }
        } catch (Exception ex) {
            CrashlyticsLogException(ex);
            if (ex.getMessage() != null && ex.getMessage().toLowerCase(Locale.ROOT).contains("límite de crédito")) {
                // The catalogue's three ways out: a cash order, paying invoices in the client's
                // profile, or a credit order with a smaller quantity.
                Cestas pedido = c != null ? c : new Cestas(a, this, Cuenta, idsession);
                AlertDialogGo(a.getString(R.string.LimiteCredito), ex.getMessage(), R.string.Contado, R.string.PagarFacturas, R.string.ReducirCantidad, (d, i) -> {
                    pedido.Convertir(idsession, TipoPago.Contado, tipoprecio);
                    d.dismiss();
                }, (d, i) -> {
                    Intent intent = new Intent(a, ClientesPerfil.class);
                    Bundle extras = new Bundle();
                    extras.putString("idsession", getIdSession());
                    extras.putLong("idempresa", e.getIdEmpresa());
                    extras.putBoolean("showformulariocliente", true);
                    extras.putBoolean("tomarpedido", false);
                    intent.putExtras(extras);
                    d.dismiss();
                    a.startActivity(intent);
                    a.finish();
                }, (d, i) -> {
                    pedido.Convertir(idsession, TipoPago.Credito, tipoprecio);
                    d.dismiss();
                });
            } else {
                AlertDialog(ex.getMessage());
            }
        }
        return false;
    }

    private void ProductoRefrescar(Activity a, String idsession, Productos p, String currency, TextView tvActualizar, Object vista, AdapterCatalogo ad, int posicion) {
        if (tvActualizar != null) {
            Cestas pedido = new Cestas(a, this, Cuenta, idsession);
            tvActualizar.setText(HtmlCompat.fromHtml("<b>" + (EsMultiple ? currency : Moneda()) + " " + FormatNumber(pedido.getTotal()) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
        if (ad != null && posicion >= 0 && posicion < ad.getItemCount())
            ad.Refresh(p.getIdProducto(), posicion);
        if (vista instanceof View)
            ((View) vista).startAnimation(Animaciones.AddToBasket(-getScreenHeight()));
        // The current order lists its lines once, when it is created.
        if (tvActualizar == null && vista == null && ad == null)
            a.recreate();
    }
    //endregion

    //region Rango de precios
    /**
     * The discount tiers of the product for the price type: from which quantity, the discount
     * and the packaging price with tax and rate after that discount. A tier marked * applies
     * only to cash orders.
     */
    public void AlertRangoPrecio(Empresas e, Productos p, String moneda, double impuesto, double rate, int idalmacen, int idempaque, String tipoPrecio) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || p == null)
            return;
        try {
            String tipo = e == null ? FixNullString(tipoPrecio) : ProductoTipoPrecio(activity, e, tipoPrecio);
            if (rate <= 0)
                rate = 1;
            double precio = ProductoPrecioEmpaque(p, idalmacen, idempaque, tipo) * ((impuesto / 100) + 1) * rate;
            String simbolo = EsMultiple ? moneda : Moneda();
            boolean fraccion = p.getPermitirfraccion(idempaque);

            LinearLayout contenedor = new LinearLayout(activity);
            contenedor.setOrientation(LinearLayout.VERTICAL);
            int margen = getDipDensity(16);
            contenedor.setPadding(margen, margen / 2, margen, 0);
            contenedor.addView(ControlLabel(p.getNombre()), params(0, 0, 0, margen / 2));
            contenedor.addView(RangoPrecioFila(activity.getString(R.string.RangoPrecioDesde), activity.getString(R.string.Descuento), activity.getString(R.string.RangoPrecioPrecio), true));
            boolean soloContado = false;
            for (DescuentosTipos dt : DescuentosTipos.getList(activity, this, p.getIdProducto(), idempaque, tipo)) {
                soloContado |= dt.SoloContado;
                contenedor.addView(RangoPrecioFila(FormatNumber(dt.Cantidad, fraccion),
                        FormatNumber(dt.Porcentaje) + "%" + (dt.SoloContado ? " *" : ""),
                        simbolo + " " + FormatNumber(precio * (1 - (dt.Porcentaje / 100))), false));
            }
            if (soloContado)
                contenedor.addView(ControlLabel(R.string.RangoPrecioSoloContado), params(0, margen / 2, 0, 0));
            if (impuesto > 0)
                contenedor.addView(ControlLabel("(" + activity.getString(R.string.ImpuestoIncluido) + ")"), params(0, margen / 2, 0, 0));

            ScrollView scrollView = new ScrollView(activity);
            scrollView.addView(contenedor);
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.DescuentoPorUnidades)
                    .setView(scrollView)
                    .setPositiveButton(R.string.Cerrar, (d, which) -> d.dismiss())
                    .create();
            dialog.show();
        } catch (Exception ex) {
            SendMail(Cuenta, ex);
            CrashlyticsLogException(ex);
        }
    }

    private LinearLayout RangoPrecioFila(String desde, String descuento, String precio, boolean encabezado) {
        LinearLayout fila = new LinearLayout(context);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        int[] gravedades = {Gravity.START, Gravity.CENTER, Gravity.END};
        String[] textos = {desde, descuento, precio};
        for (int i = 0; i < textos.length; i++) {
            TextView celda = ControlLabel(encabezado ? "<b>" + TextUtils.htmlEncode(textos[i]) + "</b>" : TextUtils.htmlEncode(textos[i]), gravedades[i], true);
            celda.setPadding(0, getDipDensity(4), 0, getDipDensity(4));
            fila.addView(celda, params(1f));
        }
        return fila;
    }
    //endregion

    //region Saldos
    /**
     * An overpayment: records saldo as the client's credit balance (in the base currency, or the
     * account's currency when it has only one), tells the user whether it was recorded and then,
     * on Aceptar, continues as a payment without balance does, through ReciboPago.Generar. It
     * cannot be dismissed otherwise, since the payment is already saved.
     */
    public void AlertDialogSaldo(Activity a, Empresas e, BigDecimal saldo, String idtransaccion, String transaccion, boolean generarRecibo) {
        if (a == null || e == null || saldo == null)
            return;
        String moneda = EsMultiple ? MonedaBase : Moneda();
        boolean registrado = false;
        try {
            // Like the balance used by a payment, the remark carries the transaction id, so the
            // entries of one payment can be found together.
            registrado = EmpresasSaldos.AddAbono(a, this, Cuenta, e.getIdEmpresa(), moneda, saldo.setScale(5, RoundingMode.HALF_EVEN).doubleValue(),
                    "Saldo a favor del cobro IDT:" + idtransaccion + " registrado por: " + Cuenta.getNombreCompleto());
        } catch (Exception ex) {
            SendMail(Cuenta, ex);
            CrashlyticsLogException(ex);
        }
        try {
            dialog = new AlertDialog.Builder(a)
                    .setTitle(R.string.SaldoDisponible)
                    .setMessage(a.getString(registrado ? R.string.SaldoAFavorRegistrado : R.string.ErrorSaldoAFavorNoRegistrado).replace("{cliente}", FixNullString(e.getNombre())).replace("{monto}", moneda + " " + FormatNumber(saldo)))
                    .setPositiveButton(R.string.Aceptar, (d, which) -> {
                        d.dismiss();
                        ReciboPago.Generar(a, this, e, moneda, saldo, idtransaccion, transaccion, generarRecibo);
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();
        } catch (Exception ex) {
            CrashlyticsLogException(ex);
            ReciboPago.Generar(a, this, e, moneda, saldo, idtransaccion, transaccion, generarRecibo);
        }
    }

    /**
     * The client's balance movements, newest first: the credits (Abonos) or the amounts used
     * (Usados), switched by two buttons. An idempresa of 0 or less lists every client. Tapping a
     * movement shows its whole remark.
     */
    public void AlertDialogHistoricoSaldo(long idempresa, Class<?> clase, Bundle extras) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;
        try {
            LinearLayout contenedor = new LinearLayout(activity);
            contenedor.setOrientation(LinearLayout.VERTICAL);
            int margen = getDipDensity(16);
            contenedor.setPadding(margen, margen / 2, margen, 0);

            LinearLayout botones = new LinearLayout(activity);
            botones.setOrientation(LinearLayout.HORIZONTAL);
            Button btnAbonos = ControlButton(activity.getString(R.string.SaldoAbonos), 0);
            Button btnUsados = ControlButton(activity.getString(R.string.SaldoUsados), 0);
            botones.addView(btnAbonos, params(1f));
            botones.addView(btnUsados, params(1f));
            contenedor.addView(botones, params());

            LinearLayout listado = new LinearLayout(activity);
            listado.setOrientation(LinearLayout.VERTICAL);
            ScrollView scrollView = new ScrollView(activity);
            scrollView.addView(listado);
            contenedor.addView(scrollView, params());

            AtomicReference<Show> mostrar = new AtomicReference<>(Show.Abonos);
            HistoricoSaldoPestanaListener listener = new HistoricoSaldoPestanaListener(this, mostrar, clase, extras, idempresa, btnAbonos, btnUsados, listado);
            btnAbonos.setOnClickListener(listener);
            btnUsados.setOnClickListener(listener);
            btnAbonos.setEnabled(false);
            HistoricoSaldoListado(activity, listado, idempresa, Show.Abonos, clase, extras);

            dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.HistoricoSaldo)
                    .setView(contenedor)
                    .setPositiveButton(R.string.Cerrar, (d, which) -> d.dismiss())
                    .create();
            dialog.show();
        } catch (Exception ex) {
            SendMail(Cuenta, ex);
            CrashlyticsLogException(ex);
        }
    }

    /** A tab button: the list is filled again for its kind of movement, unless it shows it already. */
    @SuppressWarnings("unchecked")
    void HistoricoSaldoCambiarPestana(AtomicReference referencia, Class clase, Bundle extras, long idempresa, Button btnAbonos, Button btnUsados, LinearLayout listado, View v) {
        Show mostrar = v == btnUsados ? Show.Usados : Show.Abonos;
        if (mostrar == referencia.get())
            return;
        referencia.set(mostrar);
        btnAbonos.setEnabled(mostrar != Show.Abonos);
        btnUsados.setEnabled(mostrar != Show.Usados);
        HistoricoSaldoListado(v.getContext(), listado, idempresa, mostrar, clase, extras);
    }

    /** A movement's remark shows two lines; a tap shows it whole, another tap shortens it again. */
    void HistoricoSaldoAlternarObservacion(TextView observacion, Context c, Class clase, Bundle extras, View v) {
        boolean completa = observacion.getMaxLines() == Integer.MAX_VALUE;
        observacion.setMaxLines(completa ? 2 : Integer.MAX_VALUE);
    }

    private void HistoricoSaldoListado(Context c, LinearLayout listado, long idempresa, Show mostrar, Class<?> clase, Bundle extras) {
        listado.removeAllViews();
        List<EmpresasSaldos> movimientos = new Empresas(c, this, Cuenta, idempresa).getHistoricoSaldo(mostrar);
        if (movimientos.isEmpty()) {
            listado.addView(ControlLabel(R.string.SaldoSinMovimientos), params(0, getDipDensity(8), 0, 0));
            return;
        }
        for (EmpresasSaldos movimiento : movimientos) {
            boolean abono = movimiento.Abono > 0;
            LinearLayout fila = new LinearLayout(c);
            fila.setOrientation(LinearLayout.VERTICAL);
            fila.setPadding(0, getDipDensity(8), 0, getDipDensity(8));
            fila.addView(ControlLabel("<b>" + TextUtils.htmlEncode(getFecha(movimiento.Fecha, FormatoFechaCorta + " HH:mm")) + "</b>   "
                    + (abono ? "+" : "-") + TextUtils.htmlEncode(FixNullString(movimiento.Moneda)) + " "
                    + FormatNumber(abono ? movimiento.Abono : movimiento.Usado), Gravity.START, true), params());
            TextView observacion = ControlLabel(FixNullString(movimiento.Observaciones));
            observacion.setMaxLines(2);
            observacion.setEllipsize(TextUtils.TruncateAt.END);
            fila.addView(observacion, params());
            fila.setOnClickListener(new HistoricoSaldoObservacionListener(this, observacion, c, clase, extras));
            listado.addView(fila, params());
        }
    }
    //endregion

    //region Contactos
    /**
     * Adds or edits (eliminar false) a contact of the client idempresa, or asks before deleting
     * it (eliminar true). The form holds the name and surname in one field, as the other name
     * fields of the app, then the phone, the mobile, the e-mail, the job title and Sr./Sra. The
     * adapter, the list and the "Contactos: n" label are updated when given.
     */
    public void AlertViewContacto(Activity a, long idempresa, EmpresasContactos c, AdapterContactos ad, RecyclerView lista, TextView contador, int posicion, boolean eliminar) {
        if (a == null || a.isFinishing() || c == null)
            return;
        try {
            if (eliminar) {
                dialog = new AlertDialog.Builder(a)
                        .setTitle(R.string.Eliminar)
                        .setMessage(a.getString(R.string.PreguntaEliminarContacto).replace("{nombre}", c.NombreCompleto().trim()))
                        .setPositiveButton(R.string.Si, (d, which) -> {
                            c.delete();
                            if (ad != null && posicion >= 0 && posicion < ad.getItemCount())
                                ad.remove(c, posicion);
                            ContactosActualizar(a, ad, lista, contador, Math.max(posicion - 1, 0));
                            MensajeCorto(a, R.string.Eliminado);
                            d.dismiss();
                        })
                        .setNegativeButton(R.string.No, (d, which) -> d.dismiss())
                        .create();
                dialog.show();
                return;
            }
            boolean nuevo = c.idcontacto == 0;

            LinearLayout contenedor = new LinearLayout(a);
            contenedor.setOrientation(LinearLayout.VERTICAL);
            int margen = getDipDensity(16);
            contenedor.setPadding(margen, margen / 2, margen, 0);

            AppCompatSpinner spinnerSexo = new AppCompatSpinner(a);
            ArrayAdapter<String> adapterSexo = new ArrayAdapter<>(a, R.layout.simple_spinner_item_left, new String[]{a.getString(R.string.Sr), a.getString(R.string.Sra)});
            adapterSexo.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            spinnerSexo.setAdapter(adapterSexo);
            // Sexo 0 is a man, as the contact cards read it.
            spinnerSexo.setSelection(c.Sexo == 0 ? 0 : 1);
            contenedor.addView(spinnerSexo, params());

            EditText txtNombre = ControlEdit(c.NombreCompleto().trim(), R.string.ContactoNombreApellido, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, params());
            EditText txtTelefono = ControlEdit(c.Telefono, R.string.ContactoTelefono, InputType.TYPE_CLASS_PHONE, params());
            EditText txtMovil = ControlEdit(c.Movil, R.string.ContactoMovil, InputType.TYPE_CLASS_PHONE, params());
            EditText txtEmail = ControlEdit(c.Email, R.string.ContactoCorreo, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, params());
            EditText txtCargo = ControlEdit(c.Cargo, R.string.ContactoCargo, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, params());
            for (EditText campo : new EditText[]{txtNombre, txtTelefono, txtMovil, txtEmail, txtCargo}) {
                campo.setSingleLine(true);
                contenedor.addView(campo);
            }

            ScrollView scrollView = new ScrollView(a);
            scrollView.addView(contenedor);
            AlertDialog dialogo = new AlertDialog.Builder(a)
                    .setTitle(nuevo ? R.string.AgregarContacto : R.string.ContactoEditar)
                    .setView(scrollView)
                    .setPositiveButton(R.string.Guardar, null)
                    .setNegativeButton(R.string.Cancelar, (d, which) -> d.cancel())
                    .create();
            dialog = dialogo;
            dialogo.show();
            // Set after show, so a rejected form keeps the dialog open.
            dialogo.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ContactoGuardarListener(this, spinnerSexo, c, nuevo, ad, posicion,
                    txtNombre, txtTelefono, txtMovil, txtEmail, txtCargo, idempresa, contador, lista, dialogo));
        } catch (Exception ex) {
            SendMail(Cuenta, ex);
            CrashlyticsLogException(ex);
        }
    }

    /**
     * Saves the contact form. The first word of the name field is the name and the rest the
     * surname. EmpresasContactos checks the fields; its message is shown and the form stays open.
     */
    void GuardarContacto(AppCompatSpinner spinnerSexo, EmpresasContactos c, boolean nuevo, AdapterContactos ad, int posicion, EditText txtNombre,
                             EditText txtTelefono, EditText txtMovil, EditText txtEmail, EditText txtCargo, long idempresa, TextView contador,
                             RecyclerView lista, AlertDialog d, View v) {
        String completo = ContactoTexto(txtNombre).replaceAll("\\s+", " ");
        int espacio = completo.indexOf(' ');
        String nombre = espacio < 0 ? completo : completo.substring(0, espacio);
        String apellido = espacio < 0 ? "" : completo.substring(espacio + 1);
        boolean sexo = spinnerSexo.getSelectedItemPosition() == 1;
        try {
            if (nuevo) {
                c.add(idempresa, nombre, apellido, ContactoTexto(txtTelefono), ContactoTexto(txtMovil), ContactoTexto(txtEmail), ContactoTexto(txtCargo), sexo);
                if (ad != null)
                    ad.add(c);
            } else {
                c.update(nombre, apellido, ContactoTexto(txtTelefono), ContactoTexto(txtMovil), ContactoTexto(txtEmail), ContactoTexto(txtCargo), sexo);
                if (ad != null && posicion >= 0 && posicion < ad.getItemCount())
                    ad.refresh(c, posicion);
            }
            ContactosActualizar(v.getContext(), ad, lista, contador, nuevo && ad != null ? ad.getItemCount() - 1 : posicion);
            OcultarTeclado(txtNombre);
            MensajeCorto(v.getContext(), R.string.Guardado);
            d.dismiss();
        } catch (Exception ex) {
            AlertDialog(ex.getMessage());
        }
    }

    private String ContactoTexto(EditText campo) {
        return campo.getText() == null ? "" : campo.getText().toString().trim();
    }

    private void ContactosActualizar(Context c, AdapterContactos ad, RecyclerView lista, TextView contador, int posicion) {
        if (ad == null)
            return;
        if (contador != null)
            contador.setText(c.getString(R.string.Contactos) + ": " + ad.getItemCount());
        if (lista != null && posicion >= 0 && posicion < ad.getItemCount())
            lista.scrollToPosition(posicion);
    }
    //endregion

    //region Teclado numérico
    public void TecladoNumerico(String moneda, TextView monto, TextView tipoCambio, TextView debe, boolean permitirMayor) {
        TecladoNumerico(moneda, monto, tipoCambio, debe, null, null, null, permitirMayor);
    }

    /**
     * A keypad for the amount in monto, in moneda. The rate in tipoCambio (null: 1) converts it
     * to the base currency: base = amount / rate. Without permitirMayor the amount cannot exceed
     * the one it had when the keypad opened. On Aceptar monto shows the amount and keeps it in its
     * tags: MontoConvertido (in moneda), MontoBase (in the base currency), the plain tag (in the
     * base currency, as the document rows read it) and Cambiar "1" when it changed; all at scale
     * 5. debe, when given, shows what is left of its MontoConvertido. With listado, lblDebe and
     * lblTotalCobrar show the sum of the amounts of listado's rows (its tag "id→doc⧟…", each
     * amount a view with the id and the amount as plain tag), as the payment screen's undo does.
     */
    public void TecladoNumerico(String moneda, TextView monto, TextView tipoCambio, TextView debe, TextView lblDebe, TextView lblTotalCobrar, LinearLayout listado, boolean permitirMayor) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || monto == null)
            return;
        try {
            String iso = EsVacio(moneda) ? MonedaBase : moneda;
            BigDecimal tasa = tipoCambio == null ? BigDecimal.ONE : FixBigDecimal(String.valueOf(tipoCambio.getText()));
            if (tasa.compareTo(BigDecimal.ZERO) <= 0)
                tasa = BigDecimal.ONE;
            Object tag = monto.getTag(R.string.MontoConvertido) != null ? monto.getTag(R.string.MontoConvertido) : monto.getTag();
            BigDecimal inicial = (tag != null ? FixBigDecimal(tag.toString()) : FixBigDecimal(String.valueOf(monto.getText()))).setScale(2, RoundingMode.HALF_EVEN);

            LinearLayout contenedor = new LinearLayout(activity);
            contenedor.setOrientation(LinearLayout.VERTICAL);
            int margen = getDipDensity(16);
            contenedor.setPadding(margen, margen / 2, margen, 0);

            EditText txtValor = new EditText(activity);
            txtValor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            txtValor.setFilters(new DecimalDigitsInputFilter(activity, this).get(txtValor, true, false));
            txtValor.setShowSoftInputOnFocus(false);
            txtValor.setGravity(Gravity.END);
            txtValor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            txtValor.setText(inicial.toPlainString());
            // "0": the next key replaces the amount shown instead of adding to it.
            txtValor.setTag(R.string.Cambiar, "0");
            contenedor.addView(txtValor, params());

            // The amount in the base currency, shown only when there is a conversion.
            TextView lblBase = ControlLabel("", Gravity.END);
            lblBase.setTag(R.string.TipoCambio, tasa);
            lblBase.setVisibility(tasa.compareTo(BigDecimal.ONE) == 0 && iso.equalsIgnoreCase(MonedaBase) ? View.GONE : View.VISIBLE);
            contenedor.addView(lblBase, params());
            TecladoEquivalente(txtValor, lblBase);

            String[][] teclas = {{"7", "8", "9"}, {"4", "5", "6"}, {"1", "2", "3"}, {".", "0", activity.getString(R.string.TecladoBorrar)}};
            for (String[] fila : teclas) {
                LinearLayout linea = new LinearLayout(activity);
                linea.setOrientation(LinearLayout.HORIZONTAL);
                for (int i = 0; i < fila.length; i++) {
                    Button tecla = ControlButton(fila[i], 0);
                    tecla.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                    if (fila[i].equals(activity.getString(R.string.TecladoBorrar)))
                        tecla.setOnClickListener(new TecladoBorrarListener(this, txtValor, permitirMayor, lblBase, inicial));
                    else
                        tecla.setOnClickListener(new TecladoDigitoListener(this, txtValor, permitirMayor, lblBase, inicial));
                    linea.addView(tecla, params(1f));
                }
                contenedor.addView(linea, params());
            }

            BigDecimal tasaFinal = tasa;
            AlertDialog dialogo = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.Monto) + " " + iso)
                    .setView(contenedor)
                    .setPositiveButton(R.string.Aceptar, null)
                    .setNegativeButton(R.string.Cancelar, (d, which) -> d.cancel())
                    .create();
            dialog = dialogo;
            dialogo.show();
            // Set after show, so a rejected amount keeps the keypad open.
            dialogo.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                BigDecimal valor = FixBigDecimal(String.valueOf(txtValor.getText()));
                if (!permitirMayor && valor.compareTo(inicial) > 0) {
                    AlertDialog(activity.getString(R.string.TecladoMontoMaximo).replace("{monto}", iso + " " + FormatNumber(inicial)));
                    return;
                }
                TecladoAceptar(activity, iso, monto, tasaFinal, debe, lblDebe, lblTotalCobrar, listado, inicial, valor);
                dialogo.dismiss();
            });
        } catch (Exception ex) {
            SendMail(Cuenta, ex);
            CrashlyticsLogException(ex);
        }
    }

    /**
     * A digit or the point: it replaces the amount first shown, then is appended. Only one point
     * and two decimals; without permitirMayor a key that would pass maximo is refused.
     */
    void TecladoDigito(TextView txtValor, boolean permitirMayor, TextView lblBase, BigDecimal maximo, View v) {
        String tecla = ((TextView) v).getText().toString();
        String actual = "1".equals(txtValor.getTag(R.string.Cambiar)) ? String.valueOf(txtValor.getText()) : "";
        String nuevo;
        int punto = actual.indexOf('.');
        if (tecla.equals(".")) {
            if (punto >= 0)
                return;
            nuevo = (actual.isEmpty() ? "0" : actual) + tecla;
        } else if (punto >= 0 && actual.length() - punto > 2) {
            return;
        } else {
            nuevo = (actual.equals("0") ? "" : actual) + tecla;
        }
        if (!permitirMayor && maximo != null && FixBigDecimal(nuevo).compareTo(maximo) > 0) {
            MensajeCorto(v.getContext(), v.getContext().getString(R.string.TecladoMontoMaximo).replace("{monto}", FormatNumber(maximo)));
            return;
        }
        txtValor.setTag(R.string.Cambiar, "1");
        txtValor.setText(nuevo);
        TecladoEquivalente(txtValor, lblBase);
    }

    /** The delete key: the last character, or the whole amount first shown. */
    void TecladoBorrarUltimo(TextView txtValor, boolean permitirMayor, TextView lblBase, BigDecimal maximo, View v) {
        String actual = "1".equals(txtValor.getTag(R.string.Cambiar)) ? String.valueOf(txtValor.getText()) : "";
        txtValor.setTag(R.string.Cambiar, "1");
        txtValor.setText(actual.isEmpty() ? "" : actual.substring(0, actual.length() - 1));
        TecladoEquivalente(txtValor, lblBase);
    }

    private void TecladoEquivalente(TextView txtValor, TextView lblBase) {
        Object tasa = lblBase.getTag(R.string.TipoCambio);
        BigDecimal valor = FixBigDecimal(String.valueOf(txtValor.getText()));
        lblBase.setText(MonedaBase + " " + FormatNumber(valor.divide(tasa instanceof BigDecimal ? (BigDecimal) tasa : BigDecimal.ONE, 5, RoundingMode.HALF_EVEN)));
    }

    private void TecladoAceptar(Context c, String moneda, TextView monto, BigDecimal tasa, TextView debe, TextView lblDebe, TextView lblTotalCobrar,
                                LinearLayout listado, BigDecimal inicial, BigDecimal valor) {
        BigDecimal convertido = valor.setScale(5, RoundingMode.HALF_EVEN);
        BigDecimal base = convertido.divide(tasa, 5, RoundingMode.HALF_EVEN);
        monto.setText(FormatNumber(convertido));
        monto.setTag(base);
        monto.setTag(R.string.MontoConvertido, convertido);
        monto.setTag(R.string.MontoBase, base);
        if (convertido.compareTo(inicial) != 0)
            monto.setTag(R.string.Cambiar, "1");

        if (debe != null) {
            // What is left of the debt, in moneda, worded as the payment list words it.
            Object tagDebe = debe.getTag(R.string.MontoConvertido);
            BigDecimal resta = FixBigDecimal(tagDebe == null ? "" : tagDebe.toString()).subtract(convertido);
            if (resta.compareTo(BigDecimal.ZERO) < 0)
                debe.setText(c.getString(R.string.aFavor) + ": " + moneda + " " + FormatNumber(resta.negate()));
            else if (resta.compareTo(BigDecimal.ZERO) == 0)
                debe.setText(c.getString(R.string.AbonoCompletado));
            else
                debe.setText(c.getString(R.string.Debe) + ": " + moneda + " " + FormatNumber(resta));
        }

        if (listado != null && listado.getTag() != null) {
            BigDecimal total = BigDecimal.ZERO;
            for (String fila : listado.getTag().toString().split("⧟")) {
                String[] partes = fila.split("→");
                if (partes.length == 2) {
                    View vista = listado.findViewById(FixInt(partes[0]));
                    if (vista != null && vista.getTag() != null)
                        total = total.add(FixBigDecimal(vista.getTag().toString()));
                }
            }
            total = total.setScale(5, RoundingMode.HALF_EVEN);
            if (lblTotalCobrar != null) {
                lblTotalCobrar.setText(c.getString(R.string.TotalCobrar) + ": " + MonedaBase + " " + FormatNumber(total));
                lblTotalCobrar.setTag(total);
            }
            if (lblDebe != null) {
                lblDebe.setText(c.getString(R.string.Debe) + ": " + MonedaBase + " " + FormatNumber(total));
                lblDebe.setTag(total);
            }
        }
    }
    //endregion
    //endregion
}
