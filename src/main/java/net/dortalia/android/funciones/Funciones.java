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

    /** Amounts for display: two decimals and thousands separators, e.g. "1,234.56". */
    public String FormatNumber(double numero) {
        return Formato("#,##0.00").format(numero);
    }

    public String FormatNumber(BigDecimal numero) {
        return Formato("#,##0.00").format(numero == null ? BigDecimal.ZERO : numero);
    }

    /**
     * Quantities: whole numbers unless fractions are allowed (then up to three decimals). No
     * thousands separators, so the text can be read back with FixDouble.
     */
    public String FormatNumber(double numero, boolean permitirFraccion) {
        return Formato(permitirFraccion ? "0.###" : "0").format(numero);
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
        return Formato(patron.toString()).format(numero);
    }

    /** Numbers for SQL and JSON: '.' as decimal separator, no grouping, up to five decimals. */
    public String FormatNumberDB(double numero) {
        return Formato("0.#####").format(numero);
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
}
