/*
 * Reads and writes account rows in a shared setup database and mirrors one row in the instance
 * fields. Datos fills those fields from a cursor by column position, and most update methods call
 * getDatos again after writing so the fields match the stored row. Each account's business data
 * lives in its own database file, named from the subdomain and id, which getBASEDATOS and Delete
 * both rely on. IniciarSession and CerrarSession switch the iniciada flag, and setSincronizando
 * switches the sync flag. The static error handlers parse a server message that names an order
 * session and a product, then rewrite or remove that product's basket lines and show the outcome
 * in a TextView.
 */
package net.dortalia.android.funciones;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dortalia.android.App;
import net.dortalia.android.MenuPrincipal;
import net.dortalia.android.R;

public class Cuentas {
    private String empresa = "";
    private String apellido = "";
    private String nombre = "";
    private String subdominio = "";
    private String url = "";
    private String email = "";
    private String pass = "";
    private String perfil = "";
    private String fecha = "";
    /**
     * Shared scratch for statement text: several methods overwrite it, so it only ever holds the
     * most recent statement.
     */
    private String SQL = "";
    private String fechacuenta = "";
    private String tipoenvio = "";
    /**
     * Zero means no account is loaded; Datos resets it to zero when no row matches, and several
     * methods skip their work for ids of zero or less.
     */
    private int id = 0;
    private int idcuenta = 0;
    /**
     * Ordering key for accounts; Add sets it to the new row's id through UpdatePriority, and
     * getPosition ranks accounts by it.
     */
    private int priority = 0;
    private boolean iniciada = false;
    private boolean sincronizando = false;
    final private Context context;
    final private Funciones f;
    /**
     * Its Activo flag is filled by Datos from the same column as sincronizando, so both change
     * together on every reload.
     */
    public final Synchronization Synch = new Synchronization();

    /**
     * With id of zero or less the flag is cleared on every account row; with a positive id only
     * that row changes. Failures are logged and never thrown to the caller.
     */
    public static void CerrarSession(Context contexto, int id) {
        try {
            String sql = "update cuentas set iniciada=0 where id>0";
            SQLiteDatabase db = BaseDatos.GetSetupConexion(contexto).getWritableDatabase();
            ArrayList<String> conexionParametros = new ArrayList<>();

            if (id > 0) {
                sql = "update cuentas set iniciada=0 where id>0 and id=?";
                conexionParametros.add(String.valueOf(id));
            }

            // When id is not positive the parameter array is empty, matching the unfiltered
            // statement with no placeholders.
            db.execSQL(sql, conexionParametros.toArray(new String[]{}));
        } catch (Exception e) {
            Log.e("Cuentas", Log.getStackTraceString(e));
        }
    }
    /**
     * Handles a server message saying an ordered product's quantity was cut. It sets that
     * product's basket lines to the quantity still available, reapplies volume discounts and shows
     * a grey notice. Any exception is shown in red, mailed and logged.
     */
    public static void ErrorPedidoProductoModificado(
            final Context context,
            final Funciones f,
            final Cuentas cuenta,
            final String mensajeServidor,
            final TextView txtProgreso
    ) {
        try {
            f.checkConfig(cuenta);

            // Captures: the session id after '#' up to whitespace, the code inside "producto
            // (...)" followed by whitespace, the number after "hay", and the word after that
            // number ending in a period. For "... #AB-12 ... producto (P001) ... hay 3,5 cajas."
            // they give AB-12, P001, "3,5" and "cajas".
            String regexIdSession = "#([\\w\\-]+?)\\s";
            String regexCodigoProducto = "producto\\s*\\((.+?)\\)\\s";
            String regexSobrante = "hay\\s([\\d,.]+)";
            String regexEmpaque = "hay\\s[\\d,.]++\\s?(\\w+)\\.";

            Matcher mIdSession = Pattern.compile(regexIdSession).matcher(mensajeServidor);
            Matcher mCodigoProducto = Pattern.compile(regexCodigoProducto).matcher(mensajeServidor);
            Matcher mSobrante = Pattern.compile(regexSobrante).matcher(mensajeServidor);
            Matcher mEmpaque = Pattern.compile(regexEmpaque).matcher(mensajeServidor);

            // Session, code and quantity are required; the packaging word is optional and empaque
            // stays empty when it is missing.
            if (mIdSession.find() && mCodigoProducto.find() && mSobrante.find()) {
                String idSession = mIdSession.group(1);
                String codigoProducto = mCodigoProducto.group(1);

                String empaque = "";
                if (mEmpaque.find()) {
                    String empaqueAux = mEmpaque.group(1);
                    if (!f.EsVacio(empaqueAux) && empaqueAux != null) {
                        empaque = empaqueAux;
                    }
                }

                // The captured number text may contain commas or dots; f.FixDouble turns it into
                // the double used as the new quantity.
                double sobrante = f.FixDouble(mSobrante.group(1));

                Cestas cesta;

                PedidosEnviados session = new PedidosEnviados(context, f, cuenta, idSession);
                Productos producto = new Productos(context, f, cuenta, codigoProducto);

                int idEmpaque;
                // Packaging choice: 9999 when the word contains "unidad" and unit sales are on.
                // Otherwise, with multi-packaging on, the id is looked up by product and word,
                // else the product's own packaging. For example, "hay 2 unidades." with
                // VentaxUnidad set gives 9999.
                if (empaque.toLowerCase(Locale.ROOT).contains("unidad") && f.VentaxUnidad)
                    idEmpaque = 9999;
                else
                    idEmpaque = f.VentaMultiEmpaque ? new Empaques(context, f, cuenta).getIdEmpaque(producto.getIdProducto(), empaque) : producto.getIdEmpaque();

                // A quantity of zero or less changes nothing and leaves the progress text as it
                // was.
                if (sobrante > 0 && idSession != null && codigoProducto != null) {
                    List<Almacenes> listadoAlmacenes = new Cestas(context, f, cuenta, idSession).Listado();
                    // With multi-warehouse on and warehouses present in the session's basket, each
                    // warehouse's line is updated; otherwise a single line with warehouse 0 is
                    // updated.
                    if (listadoAlmacenes.size() > 0 && f.MultiAlmacenHabilitado) {
                        for (Almacenes almacen : listadoAlmacenes) {
                            cesta = new Cestas(context, f, cuenta, idSession, producto.getIdProducto(), almacen.IdAlmacen, idEmpaque);
                            cesta.Update(cesta.Empresa(), producto, sobrante, almacen.IdAlmacen, idEmpaque, cesta.getTipoPrecio());
                        }
                    }
                    else {
                        cesta = new Cestas(context, f, cuenta, idSession, producto.getIdProducto(), 0, idEmpaque);
                        cesta.Update(cesta.Empresa(), producto, sobrante, 0, idEmpaque, cesta.getTipoPrecio());
                    }

                    // Discounts are recomputed after the quantity change; the flag is true when
                    // the session's payment form equals "contado", ignoring case.
                    DescuentosVolumen.Aplicar(context, f, idSession, session.getFormaPago().equalsIgnoreCase("contado"));
                    txtProgreso.setText(HtmlCompat.fromHtml("<font color=\"gray\">" + context.getString(R.string.PedidoProductoModificadoSincronizar).replace("{codigoproducto}", codigoProducto).replace("{idsession}", idSession) + "</font>", 0));
                }
            } else {
                // Reached when any of the three required parts is missing from the message.
                txtProgreso.setText(HtmlCompat.fromHtml("<font color=\"red\">" + context.getString(R.string.ConflictoApp) + "</font>", 0));
            }
        } catch (Exception e) {
            txtProgreso.setText(HtmlCompat.fromHtml("<font color=\"red\">" + e.getMessage() + "</font>", 0));
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        }
    }
    /**
     * Handles a server message saying an ordered product is out of stock. It removes that
     * product's lines from the session's basket. If nothing remains, it deletes the basket and the
     * sent order; otherwise it reapplies discounts. If either pattern fails to match, nothing is
     * shown, and exceptions inside are only logged.
     */
    public static void ErrorPedidoProductosAgotados(
            final Context context,
            final Funciones f,
            final Cuentas cuenta,
            final String mensajeServidor,
            final TextView txtProgreso
    ) {
        f.checkConfig(cuenta);

        String regexIdSession = "#([\\w\\-]+?)\\s";
        String regexCodigoProducto = "producto\\s*\\((.+?)\\)\\s";

        Matcher mIdSession = Pattern.compile(regexIdSession).matcher(mensajeServidor);
        Matcher mCodigoProducto = Pattern.compile(regexCodigoProducto).matcher(mensajeServidor);

        if (mIdSession.find() && mCodigoProducto.find()) {
            String idSession = mIdSession.group(1);
            String codigoProducto = mCodigoProducto.group(1);

            if (idSession != null && codigoProducto != null) {
                Productos artConError = new Productos(context, f, cuenta);
                // The basket lines are matched by product id, so the code from the message is
                // first resolved into a product record.
                artConError.getDatos(codigoProducto);

                try {
                    List<Cestas> cestas = new BaseDatos(context, f, cuenta).getCestas(idSession);
                    for(Cestas cestaTmp:cestas) {
                        if (cestaTmp.getIdProducto() == artConError.getIdProducto()) {
                            cestaTmp.Delete();
                        }
                    }

                    // The basket is read again after the deletions to see whether any line
                    // remains.
                    cestas = new BaseDatos(context, f, cuenta).getCestas(idSession);

                    PedidosEnviados sessionAgotado = new PedidosEnviados(context, f, cuenta, idSession);

                    if (cestas.size() == 0) {
                        // es que queda vacia, tons borrem la cesta i el pedidoenviado
                        new Cestas(context, f, cuenta, idSession).DeleteAll();
                        sessionAgotado.Delete(true);

                        txtProgreso.setText(HtmlCompat.fromHtml("<font color=\"gray\">" +
                                context.getString(R.string.PedidoEliminadoSincronizar)
                                        .replace("{idsession}", idSession) +
                                "</font>", 0));

                    } else {
                        txtProgreso.setText(HtmlCompat.fromHtml("<font color=\"gray\">" +
                                context.getString(R.string.PedidoProductoEliminadoSincronizar)
                                        .replace("{codigoproducto}", codigoProducto)
                                        .replace("{idsession}", idSession) +
                                "</font>", 0));

                        // Discounts are only recomputed when lines remain, since an empty order
                        // has just been deleted.
                        DescuentosVolumen.Aplicar(context, f, idSession, sessionAgotado.getFormaPago().equalsIgnoreCase("contado"));
                    }

                } catch (Exception e) {
                    Funciones.CrashlyticsLogException(e);
                }
            } else {
                txtProgreso.setText(HtmlCompat.fromHtml("<font color=\"red\">" + context.getString(R.string.ConflictoApp) + "</font>", 0));
            }
        }
    }
    /**
     * Writes position directly into the priority column of row id; nothing is renumbered, so other
     * rows may end up sharing the value.
     */
    public static void setPosition(Context context, int id, int position) {
        var setupDb = BaseDatos.GetSetupConexion(context);

        setupDb
                .getWritableDatabase()
                .execSQL("update cuentas set priority=? where id=?",
                        setupDb.setParams(String.valueOf(position), String.valueOf(id)));
    }
    /**
     * A null context falls back to App.GlobalContext.get(), so later database and resource calls
     * still have a context.
     */
    public Cuentas(Context c, Funciones at) {
        if (c == null) c = App.GlobalContext.get();
        context = c;
        f = at;
    }
    /**
     * Loads the row for id at once; an id of zero or less leaves every field at its initial value.
     */
    public Cuentas(Context c, Funciones at, int id) {
        if (c == null) c = App.GlobalContext.get();
        context = c;
        f = at;
        getDatos(id);
    }
    public int getId() {
        return id;
    }
    /**
     * Reads the colour setting from the account's own database, from the status row named
     * configuracion_movil_colorapp. It returns "Default" when no account is loaded, no such row
     * exists, or an error occurs.
     */
    public String getTema() {
        if (id == 0)
            return "Default";

        Cursor cursor = null;
        String str = "Default";

        try {
            if (id > 0) {
                var myBase = BaseDatos.GetOpenConexion(context, this).getReadableDatabase();
                cursor = myBase.rawQuery("select observaciones from status where nombre='configuracion_movil_colorapp'", null);
                if (cursor.moveToFirst())
                    str = cursor.getString(0);
            }
        } catch (Exception e) {
            f.SendMail(this, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return str;
    }
    /**
     * Returns the zero-based rank of this account's priority, counting the rows whose priority is
     * lower. With priorities 3, 7 and 9 and this priority 7, the count is 1. It returns 0 if no
     * row holds this priority.
     */
    public int getPosition() {
        var setupDb = BaseDatos.GetSetupConexion( context);
        var cursor =  setupDb
                .getReadableDatabase()
                .rawQuery("SELECT (SELECT COUNT(*) FROM cuentas as T2 WHERE T2.priority < T1.priority ORDER BY T2.priority) AS posicion " +
                        "FROM cuentas as T1 " +
                        "where t1.priority=? " +
                        "ORDER BY T1.priority",
                        setupDb.setParams(String.valueOf(priority)));
        int position = 0;
        if (cursor.moveToFirst()) {
            position = cursor.getInt(0);
        }
        cursor.close();
        return position;
    }
    public int getIdCuenta() {
        return idcuenta;
    }
    public String getEmpresa() {
        return empresa;
    }
    /**
     * Returns the per-account file name only if that file exists, else "0.db". For subdomain
     * "demo" and id 4 the name is "demo4.db".
     */
    public String getBASEDATOS() {
        if (!f.EsVacio(subdominio) && id > 0 && context.getDatabasePath(subdominio + id + ".db").exists())
            return subdominio + id + ".db";
        else return "0.db";
    }
    public String getNombreCompleto() {
        return nombre + " " + apellido;
    }
    public String getSubDominio() {
        return subdominio;
    }
    public String getUrl() {
        return url;
    }
    public String getEmail() {
        return email;
    }
    public String getPass() {
        return pass;
    }
    public String getPerfil() {
        // Lowercased with the default locale, so comparisons against it should use lowercase text.
        return perfil.toLowerCase();
    }
    /**
     * True when the last sync date is older than N days. N comes from f.DiasForzarSincronizacion
     * when that is above 1, otherwise it is 5. With N 5 and today the 10th, a sync on the 4th is
     * before the 5th, so the result is true. An empty or unparsable date becomes 1901, which also
     * gives true.
     */
    public boolean getNecesitaSincronizar() {
        Date d;
        if (getFecha() == null) return true;

        int diasSincronizar = 5;

        try {
            diasSincronizar = f.DiasForzarSincronizacion > 1 ? f.DiasForzarSincronizacion : 5;
        } catch(Exception e) {
            Funciones.CrashlyticsLogException(e);
        }

        d = new Date();
        var c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DAY_OF_YEAR, (diasSincronizar * (-1)));
        return getFecha().before(c.getTime());
    }
    /**
     * Parses the sync timestamp in full date-and-time form. An empty or unparsable value,
     * including the "0001-01-01" set by Datos when no row is found, yields 1901-01-01 00:00:00.
     */
    public Date getFecha() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String d = fecha;
        Date date = new Date();

        try {
            if (!f.EsVacio(fecha)) date = sdf.parse(d);
            else date = sdf.parse("1901-01-01 00:00:00");
        } catch (ParseException e) {
            try {
                date = sdf.parse("1901-01-01 00:00:00");
            } catch (ParseException parseException) {
                parseException.printStackTrace();
            }
        }

        return date;
    }
    /**
     * Date-only parse. An empty or unparsable value yields the current time, while "0001-01-01"
     * parses to year 1.
     */
    public Date getFechaCuenta() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String d = fechacuenta;
        Date date = new Date();

        try {
            if (!f.EsVacio(fechacuenta)) date = sdf.parse(d);
        } catch (ParseException e) {
            date = new Date();
        }

        return date;
    }
    public boolean getIniciada() {
        return iniciada;
    }
    public String getTipoEnvio() {
        return tipoenvio;
    }
    public boolean getSincronizando() {
        // Re-reads the row so that a flag changed elsewhere is picked up; with id 0 getDatos does
        // nothing and the stored value is returned.
        getDatos(id);
        return sincronizando;
    }
    /**
     * Writes the flag for the account id passed in, not necessarily this instance, and does not
     * reload the fields.
     */
    public void setSincronizando(boolean value, int cuenta) {
        SQL = "update cuentas set sincronizando=? where id=?";
        var setupDb =  BaseDatos.GetSetupConexion( context);

        setupDb
                .getWritableDatabase()
                .execSQL(SQL, setupDb.setParams(value ? "1" : "0", String.valueOf(cuenta)));
    }
    /**
     * The join finds basket lines whose session has no sent-order row, meaning baskets not yet
     * sent. With checkService true the query runs only when f.NoEsServiceRunning() is true;
     * otherwise the result is false.
     */
    public boolean getHayPedidosAbiertos(boolean checkService) {
        boolean res = false;
        String sql;

        if (checkService) {
            if (f.NoEsServiceRunning()) {
                sql = "select * from cestas c left join pedidosenviados pe on c.idsession=pe.idsession where pe.idsession is null";
                res = new BaseDatos(context, f, this).getExiste(sql);
            }
        } else {
            sql = "select * from cestas c left join pedidosenviados pe on c.idsession=pe.idsession where pe.idsession is null";
            res = new BaseDatos(context, f, this).getExiste(sql);
        }

        return res;
    }
    /**
     * The checks run in order and stop at the first hit: any sent-order row, any company with
     * esnuevo above 0, then any row in pedidosabonados. The result is always false while
     * f.NoEsServiceRunning() is false.
     */
    public boolean getHayDatosSinEnviar() {
        var res = false;

        if (f.NoEsServiceRunning()) {
            res = new BaseDatos(context, f, this).getExiste("Select * from pedidosenviados");

            if (!res)
                res = new BaseDatos(context, f, this).getExiste("select * from empresas where ifnull(esnuevo,0)>0");

            if (!res)
                res = new BaseDatos(context, f, this).getExiste("select * from pedidosabonados");

        }

        return res;
    }
    /**
     * Exact match on all three values; if nothing matches, Datos clears the fields and id becomes
     * 0.
     */
    public void getDatos(String subdominio, String email, String pass) {
        SQL = "Select * from cuentas where subdominio=? and email=? and pass=?";
        Datos(SQL, subdominio, email, pass);
    }
    /**
     * Prefix match: LIKE with a trailing '%' means subdomain "demo" also matches a stored "demo2".
     * SQLite LIKE ignores ASCII case, and any '%' or '_' in the input acts as a wildcard.
     */
    boolean Existe(String subdominio, String email) {
        var setupDb =  BaseDatos.GetSetupConexion( context);
        var cursor =  setupDb
                .getReadableDatabase()
                .rawQuery("Select * from cuentas where subdominio like ? and email like ?",
                        setupDb.setParams(subdominio + "%", email + "%"));
        var exist = cursor.moveToFirst();

        cursor.close();

        return exist;
    }
    /**
     * Ids of zero or less leave the fields untouched instead of clearing them.
     */
    public void getDatos(int id) {
        if (id > 0) {
            SQL = "Select * from cuentas where id=?";

            Datos(SQL, String.valueOf(id));
        }
    }
    /**
     * Shows a password prompt for the loaded account. On a match it sets iniciada, reloads the
     * row, hides the keyboard, opens MenuPrincipal with id, idcuenta and nombre, then finishes the
     * current screen. The context must be an Activity because of the casts.
     */
    public void IniciarSession() {
        var alertDialog = new AlertDialog.Builder(context).create();
        var layout = new LinearLayout(context);

        layout.setOrientation(LinearLayout.VERTICAL);

        var lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

        lp.setMargins(10, 10, 10, 10);
        layout.setLayoutParams(lp);

        var myLabel = f.ControlLabel(R.string.SistemaCerradoIngresePassword, Gravity.START);
        myLabel.setLayoutParams(lp);

        var edtPass = f.ControlEdit("", R.string.Password, InputType.TYPE_TEXT_VARIATION_PASSWORD, lp);
        edtPass.setId(R.id.edtPass);
        edtPass.setTransformationMethod(PasswordTransformationMethod.getInstance());

        layout.addView(myLabel);
        layout.addView(edtPass, lp);

        var scrollView = new ScrollView(context);
        scrollView.addView(layout);

        alertDialog.setView(scrollView);
        alertDialog.setTitle(context.getString(R.string.IniciarSesion));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.Entrar), (dialog, which) -> {
            // AlertDialog buttons close the dialog after the click, so after an empty or wrong
            // entry IniciarSession has to be called again.
            if (f.EsVacio(edtPass)) f.MensajeCorto((Activity) context, R.string.ErrorIngresarPassword);
            else {
                // Compared against the pass field loaded by the last getDatos, so the instance
                // must hold the account's row.
                if (edtPass.getText().toString().equals(pass)) {
                    var setupDb =  BaseDatos.GetSetupConexion( context);

                    setupDb
                            .getWritableDatabase()
                            .execSQL("update cuentas set iniciada=1 where id=?",
                                    setupDb.setParams(String.valueOf(id)));

                    getDatos(id);

                    InputMethodManager im;
                    // From API 23 the service can be fetched by class; older versions use the
                    // string name and a cast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        im = context.getSystemService(InputMethodManager.class);
                    } else {
                        im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    }
                    if (im != null) {
                        im.hideSoftInputFromWindow(edtPass.getWindowToken(), 0);
                    }

                    var b = new Bundle();
                    var i = new Intent(context, MenuPrincipal.class);

                    // The global id is set before the menu starts, so that screen can rely on it.
                    App.setID(id);
                    b.putInt("id", id);
                    b.putInt("idcuenta", idcuenta);
                    b.putString("nombre", nombre);

                    i.putExtras(b);
                    context.startActivity(i);
                    ((Activity) context).finish();
                } else f.MensajeCorto((Activity) context, R.string.ErrorUsuarioPassword);
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.Cancelar), (dialog, which) -> {
            InputMethodManager im;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                im = context.getSystemService(InputMethodManager.class);
            } else {
                im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            if (im != null) {
                im.hideSoftInputFromWindow(edtPass.getWindowToken(), 0);
            }
            dialog.cancel();
        });

        alertDialog.show();
    }
    public void Add(String subdominio, String email, String pass) throws Exception {
        String url = subdominio.trim().toLowerCase();
        url = url.replace("https://", "");
        url = url.replace("http://", "");
        url = url.replace(".cuentas-app.example", "");
        subdominio = url;
        url = "https://" + url + ".cuentas-app.example";

        if (f.EsVacio(subdominio)) throw new Exception(context.getString(R.string.ErrorSubDominio));
        if (f.EsVacio(email)) throw new Exception(context.getString(R.string.ErrorFormularioClienteEmail));
        if (f.EsVacio(pass)) throw new Exception(context.getString(R.string.ErrorIngresarPassword));
        // Uses the prefix match in Existe, so a subdomain and email that only begin like an
        // existing account are also refused.
        if (Existe(subdominio, email)) throw new Exception(context.getString(R.string.ErrorCuentaExiste));

        SQL = "insert into cuentas (subdominio,url,email,pass,iniciada,fechacuenta) values (?,?,?,?,?,?)";

        var setupDb = BaseDatos.GetSetupConexion( context);
        var db = setupDb.getWritableDatabase();
        var conexionParametros = new ArrayList<String>();

        conexionParametros.add(subdominio);
        conexionParametros.add(url);
        conexionParametros.add(email);
        conexionParametros.add(pass);
        // New accounts start already signed in, with the account date set to now.
        conexionParametros.add("1");
        conexionParametros.add(f.FechaDB());

        db.execSQL(SQL, conexionParametros.toArray(new String[]{}));

        // The priority is set to the new row's id; the row is then reloaded by the same three
        // values so the fields and id reflect it.
        UpdatePriority(subdominio, email, pass);

        getDatos(subdominio, email, pass);
    }
    private void UpdatePriority(String subdominio, String email, String pass) {
        var conexionParametros = new ArrayList<String>();
        // Matches by subdomain, email and password, so every row sharing those values gets its own
        // id as priority.
        SQL = "update cuentas set priority=id where subdominio=? and email=? and pass=?";

        conexionParametros.add(subdominio);
        conexionParametros.add(email);
        conexionParametros.add(pass);

        BaseDatos.GetSetupConexion( context).getWritableDatabase().execSQL(SQL, conexionParametros.toArray(new String[]{}));
    }
    /**
     * Stores the current date as fechacuenta and reloads, so getFechaCuenta then reports now.
     */
    public void UpdateFechaEvaluarMasTarde() {
        SQL = "update cuentas set fechacuenta=? where id=?";
        var setupDb =  BaseDatos.GetSetupConexion( context);

        setupDb
                .getWritableDatabase()
                .execSQL(SQL, setupDb.setParams(f.FechaDB(), String.valueOf(id)));

        getDatos(id);
    }
    /**
     * Stores the evaluado flag as 1 or 0 for the loaded account, then reloads the row.
     */
    public void UpdateEvaluacion(boolean evaluo) {
        SQL = "update cuentas set evaluado=? where id=?";
        var setupDb =  BaseDatos.GetSetupConexion( context);

        setupDb
                .getWritableDatabase()
                .execSQL(SQL, setupDb.setParams(evaluo ? "1" : "0", String.valueOf(id)));

        getDatos(id);
    }
    /**
     * Applies the same subdomain and URL normalisation as Add, and also requires a valid email
     * format. Unlike Add, it does not check for duplicate accounts before writing.
     */
    void Update(int id, String subdominio, String email, String pass) throws Exception {
        String sub = subdominio;
        sub = sub.trim().toLowerCase();
        sub = sub.replace("https://", "");
        sub = sub.replace("http://", "");

        sub = sub.replace(".cuentas-app.example", "");
        subdominio = sub;
        sub = String.format("https://%s.cuentas-app.example", sub);

        if (f.EsVacio(email) || f.NoEsEmail(email)) throw new Exception(context.getString(R.string.ErrorFormularioNoEsCorreo));
        if (f.EsVacio(pass)) throw new Exception(context.getString(R.string.ErrorIngresarPassword));
        if (f.EsVacio(subdominio)) throw new Exception(context.getString(R.string.ErrorSubDominio));

        var conexionParametros = new ArrayList<String>();
        SQL = "update cuentas set subdominio=?, email=?, pass=?, url=? where id=?";

        conexionParametros.add(subdominio);
        conexionParametros.add(email);
        conexionParametros.add(pass);
        conexionParametros.add(sub);
        conexionParametros.add(String.valueOf(id));

        BaseDatos.GetSetupConexion(context).getWritableDatabase().execSQL(SQL, conexionParametros.toArray(new String[]{}));

        getDatos(id);
    }
    void Delete(int id) {
        // The row is loaded first so subdominio is known, since it forms the database file name.
        getDatos(id);

        var error = false;
        var dbPath = f.PathDB(subdominio + id + ".db");
        var dbFile = new File(dbPath);

        if(dbFile.exists()) {
            // If the file exists but cannot be removed, an alert is shown and the account row and
            // images are kept.
            if (!context.deleteDatabase(subdominio + id + ".db")) {
                error = true;
                f.AlertDialog("Error", context.getString(R.string.ErrorEliminandoBaseDatos));
            }
        }

        // The row and image cleanup only run when the file was deleted or never existed.
        if (!error) {
            var setupDb = BaseDatos.GetSetupConexion(context);

            setupDb
                    .getWritableDatabase()
                    .execSQL("delete from cuentas where id=?",
                            setupDb.setParams(String.valueOf(id)));

            var productosFotos = new ProductosFotos(context, f, this);

            productosFotos.DeleteImages(R.string.Limpiado, subdominio);
        }
    }
    /**
     * Reads the first matching row by column position, so the cuentas column order must match
     * indexes 0 to 15; column 13 is not read. tipoenvio is derived from perfil: "vendedor" or
     * "supervisor" give "vendedor", "cliente" gives "internet", and anything else gives
     * "gerencia".
     */
    private void Datos(String sql, String ...params) {
        var setupDb =  BaseDatos.GetSetupConexion( context);
        var cursor =  setupDb.getReadableDatabase().rawQuery(sql, params);
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
            idcuenta = cursor.getInt(1);
            empresa = cursor.getString(2);
            apellido = cursor.getString(3);
            nombre = cursor.getString(4);
            subdominio = cursor.getString(5);
            // Stored URLs using http are upgraded to https whenever they are loaded.
            url = cursor.getString(6).replace("http://", "https://");
            email = cursor.getString(7);
            pass = cursor.getString(8);
            perfil = cursor.getString(9);
            iniciada = cursor.getInt(10) == 1;
            sincronizando = cursor.getInt(11) == 1;
            Synch.Activo = cursor.getInt(11) == 1;
            fecha = cursor.getString(12);
            fechacuenta = cursor.getString(14);
            priority  = cursor.getInt(15);
            if (perfil.equalsIgnoreCase("vendedor") || perfil.equalsIgnoreCase("supervisor")) {
                tipoenvio = "vendedor";
            } else if (perfil.equalsIgnoreCase("cliente")) {
                tipoenvio = "internet";
            } else {
                tipoenvio = "gerencia";
            }
        } else {
            id = 0;
            idcuenta = 0;
            empresa = "";
            apellido = "";
            nombre = "";
            subdominio = "";
            url = "";
            email = "";
            pass = "";
            perfil = "";
            iniciada = false;
            sincronizando = false;
            // This value fails getFecha's full date-time pattern, so getFecha returns 1901 and a
            // sync is reported as needed.
            fecha = "0001-01-01";
            fechacuenta = "0001-01-01";
            tipoenvio = "vendedor";
            priority = 0;
        }
        cursor.close();
    }
}
