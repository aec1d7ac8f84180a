/*
 * Loads, validates, creates and updates one customer company row of the local SQLite table
 * empresas, and answers queries about that company: contacts, branches, baskets, requested
 * products, balances and used credit. Datos copies one row into the private fields by column
 * position, and every instance query then filters on idempresa, so an instance is only meaningful
 * after the id constructor, getDatos, Add or UpdateNuevaEmpresa has run. Each query opens its
 * connection through BaseDatos.GetOpenConexion and closes its cursor in finally. Read methods
 * catch errors, pass them to f.SendMail and Funciones.CrashlyticsLogException, and return their
 * starting value. Add and Update instead throw.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.dortalia.android.R;
import net.dortalia.android.enumeradores.TipoPago;

/**
 * The fields hold a copy of the last row read by Datos. Add, Update and UpdateNuevaEmpresa write
 * to the database and then reload this copy, so after a write the getters show stored values, not
 * the arguments passed in.
 */
public class Empresas {
    private long idempresa = 0;
    private double limitecreditomonto = 0.0;
    private String nombre = "";
    private String comercial = "";
    private String rif = "";
    private String telefono = "";
    private String direccion = "";
    private String direcciondespacho = "";
    private String email = "";
    private String contacto = "";
    private String precio = "";
    private String codigoempresa = "";
    private String mapa_latlong = "";
    private String telefono1 = "";
    private String telefono2 = "";
    private String telefono3 = "";
    /**
     * Kept as text because it may hold several percentages joined by "+", such as "10+5".
     * getDescuentoUnico turns it into one number.
     */
    private String descuento_global = "";

    private Context context;
    private Funciones f;
    private Cuentas cuenta;
    private int idvendedor = 0;
    private int zoom = 0;
    private int idzona = 0;
    private int limitecreditodias;
    private int bloqueada = 0;
    private int idsegmento = 0;
    private int frecuencia = 0;
    /**
     * -1 means no visit weekday is set. Datos also stores -1 when the column is NULL, and Add and
     * Update only apply the frequency check when this is above -1.
     */
    private int dia_semana = -1;

    /**
     * Only a non-NULL column changes this flag, so a NULL keeps the value from the previous load.
     * getEsNueva also requires codigoempresa to be empty.
     */
    private boolean esnueva = false;
    private boolean contribuyente = false;
    /**
     * Holds the construction time until Datos parses ultimavisita. If the stored date cannot be
     * parsed, the earlier value stays.
     */
    private Date fechaultimavisita = new Date();

    /**
     * Loads nothing, so idempresa stays 0 and the text fields stay empty. Use this form before
     * Add, or when only the static-like helpers such as RifExiste are needed.
     */
    public Empresas(Context _contex, Funciones _f, Cuentas _cuenta) {
        context = _contex;
        cuenta = _cuenta;
        f = _f;
    }

    /**
     * Fills the fields at once through getDatos. If no row has this id, the defaults remain and
     * idempresa stays 0.
     */
    public Empresas(Context _contex, Funciones _f, Cuentas _cuenta, long id) {
        context = _contex;
        cuenta = _cuenta;
        f = _f;
        getDatos(id);
    }

    /**
     * Counts every row of empresas, whatever its id or salesperson, unlike getSize. Returns 0 when
     * cuenta is null or the query fails.
     */
    public static long Total(Context context, Funciones f, Cuentas cuenta) {
        long total = 0;
        Cursor cursor = null;
        try {
            if (cuenta != null) {
                Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
                SQLiteDatabase sqlDB = db.getReadableDatabase();
                cursor = sqlDB.rawQuery("Select count(*) as total from empresas", null);
                if (cursor.moveToFirst()) {
                    do {
                        total = cursor.getLong(0);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return total;
    }

    /**
     * Runs one query for the ids, then builds an EmpresasContactos per id, and each of those may
     * run its own query. Returns an empty list when nothing matches or on error.
     */
    public List<EmpresasContactos> getContactosList() {
        List<EmpresasContactos> contactos = new ArrayList<>();
        SQLParam q = new SQLParam();
        q.SQL = "Select idcontacto from empresas_contactos where idempresa=?";
        q.Params = new String[]{String.valueOf(idempresa)};
        Cursor cursor = null;
        try {
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getReadableDatabase();
            cursor = sqlDB.rawQuery(q.SQL, q.Params);
            if (cursor.moveToFirst()) {
                do {
                    contactos.add(new EmpresasContactos(context, f, cursor.getLong(0)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            f.SendMail(cuenta, e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return contactos;
    }

    /**
     * Follows the same pattern as getContactosList, but over empresas_sucursales. A failure
     * part-way returns the branches built so far.
     */
    public List<EmpresasSucursales> getSucursalesList() {
        List<EmpresasSucursales> sucursales = new ArrayList<>();
        SQLParam q = new SQLParam();
        q.SQL = "Select idempresasucursal from empresas_sucursales where idempresa=?";
        q.Params = new String[]{String.valueOf(idempresa)};
        Cursor cursor = null;
        try {
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getReadableDatabase();
            cursor = sqlDB.rawQuery(q.SQL, q.Params);
            if (cursor.moveToFirst()) {
                do {
                    sucursales.add(new EmpresasSucursales(context, f, cursor.getLong(0)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            f.SendMail(cuenta, e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return sucursales;
    }

    public int getDiaSemana() {
        return dia_semana;
    }

    public int getFrecuencia() {
        return frecuencia;
    }

    /**
     * Looks up the price type in the status table and formats it as "NAME - OBSERVATIONS" in upper
     * case. For example, a row ("precio2", "mayorista") gives "PRECIO2 - MAYORISTA". If no row
     * matches or the lookup fails before the first row, the raw f.TipoPrecioDefault is returned
     * unformatted.
     */
    public String getTipoCliente() {
        String tipoCliente = f.TipoPrecioDefault;
        Cursor cursor = null;
        try {
            SQLParam q = new SQLParam();
            List<String> lstParams = new ArrayList<>();
            // An unsaved company, with id 0, has no price of its own, so the default price type is
            // looked up instead.
            if (this.idempresa == 0) {
                lstParams.add(f.TipoPrecioDefault);
            } else {
                lstParams.add(this.precio.toLowerCase(Locale.ROOT));
            }
            q.SQL = "select nombre, observaciones from status where nombre=?";
            q.Params = lstParams.toArray(new String[0]);

            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getReadableDatabase();
            cursor = sqlDB.rawQuery(q.SQL, q.Params);
            if (cursor.moveToFirst()) {
                do {
                    // Only the last matching row survives the loop. status.nombre is compared with
                    // the lower-cased price, the same case that Add and Update store.
                    tipoCliente = cursor.getString(0).toUpperCase(Locale.ROOT) + " - " + cursor.getString(1).toUpperCase(Locale.ROOT);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return tipoCliente;
    }

    /**
     * Returns true at the first required field that is missing or invalid. Each check except the
     * name check applies only when its f.Requerir* switch is on. This rule is stricter than Add
     * and Update: it also checks zone, segment and phone length.
     */
    public boolean getRequiereActualizarDatos() {
        if (f.RequerirRif && f.EsVacio(rif)) return true;
        if (f.EsVacio(nombre)) return true;
        // A phone of 8 characters or fewer counts as missing. "0212-123" (8 characters) needs
        // updating, while "02121234567" passes.
        if (((telefono.length() <= 8) || f.EsVacio(telefono)) && f.RequerirTelefono) return true;
        if ((f.EsVacio(email) || f.NoEsEmail(email)) && f.RequerirEmail) return true;
        if (idzona == 0 && f.RequerirZona) return true;
        if (idsegmento == 0 && f.RequerirSegmento) return true;
        return f.EsVacio(direccion) && f.RequerirDireccion;
    }

    /**
     * Compares tax ids only after stripping letters (including Latin-1 accented ones), whitespace
     * and the listed punctuation from both sides. "J-12345678-9" and "j 12345678 9" both become
     * "123456789" and therefore match. Every company row is read into memory first, and the
     * comparison runs afterwards.
     */
    public Existe RifExiste(String _rif) {
        Existe existe = new Existe();
        _rif = _rif.replaceAll("[a-zA-ZÀ-ÖØ-öø-ÿ\\-_,*+.\\\\/\\s!·#$%&()=\"]+", "");
        List<Id> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLParam q = new SQLParam();
            // Only rows with a positive id are checked.
            q.SQL = "select idempresa, rif from empresas e where e.idempresa>0";
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getReadableDatabase();
            cursor = sqlDB.rawQuery(q.SQL, null);
            if (cursor.moveToFirst()) {
                do {
                    Id id = new Id();
                    id.Id = cursor.getLong(0);
                    id.RIf = cursor.getString(1).replaceAll("[a-zA-ZÀ-ÖØ-öø-ÿ\\-_,*+.\\\\/\\s!·#$%&()=\"]+", "");
                    ids.add(id);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        // The first match in query order wins. An input that strips down to nothing never matches,
        // so "J-" reports Existe false.
        for (Id i : ids) {
            if (i.RIf.equals(_rif) && !f.EsVacio(_rif)) {
                existe.Existe = true;
                existe.IdEmpresa = i.Id;
                break;
            }
        }
        return existe;
    }

    /**
     * Passing "" excludes no real basket session, and only orders whose payment form is "Credito"
     * are counted.
     */
    public LimiteCredito getLimiteCredito() {
        return getLimiteCredito("", false);
    }

    /**
     * Reads the precomputed pending-orders amount from the credito table. Returns 0 when the
     * company has no row there, and the last row wins if there are several.
     */
    public double getMontoPedidosAlmacen() {
        List<String> lstParams = new ArrayList<>();
        lstParams.add(String.valueOf(idempresa));
        double monto_pedidos = 0.0;
        Cursor cursor = null;
        try {
            SQLParam q = new SQLParam();
            q.SQL = "select monto_pedidos from credito c where c.idempresa=?";
            q.Params = lstParams.toArray(new String[0]);
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getReadableDatabase();
            cursor = sqlDB.rawQuery(q.SQL, q.Params);
            if (cursor.moveToFirst()) {
                do {
                    monto_pedidos = cursor.getDouble(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return monto_pedidos;
    }

    /**
     * Used credit is the credito amount, plus the outstanding receivables from PedidosxCobrar,
     * plus the totals of the open credit baskets. For example, a limit of 1000 with 100 in pending
     * orders, 150 in receivables and 50 in baskets gives Usado 300, Porcentaje 30 and Disponible
     * 700. With a limit of 0, the percentage is a double division by zero, so it comes out as
     * Infinity, or NaN when Usado is also 0.
     */
    public LimiteCredito getLimiteCredito(String sessionExcluida, boolean mostrarTodosLosEstatus) {
        LimiteCredito limiteCredito = new LimiteCredito();
        limiteCredito.Dias = limitecreditodias;
        limiteCredito.Monto = limitecreditomonto;
        PedidosxCobrar pedidosxCobrar = new PedidosxCobrar(context, f, cuenta);
        double monto_pedidos = getMontoPedidosAlmacen();
        double pedidos = monto_pedidos;
        List<Resumen> resumen = pedidosxCobrar.getResumen(idempresa, TipoPago.Credito);
        for (Resumen r : resumen) {
            // Unless mostrarTodosLosEstatus is set, summary rows whose formaPago is anything other
            // than "Credito" are skipped.
            if (!r.formaPago.equals("Credito") && !mostrarTodosLosEstatus) continue;
            if (f.EsMultiple) {
                // In multi-currency mode, each debt is divided by its own rate. A sumDebe of 500
                // at rate 50 adds 10.
                pedidos += r.sumDebe / r.rate;
            } else {
                pedidos += r.sumDebe;
            }
        }
        List<Cestas> cestasList = getCestas(TipoPago.Credito);
        for (Cestas c : cestasList) {
            // Leaves out the basket being edited, so its old total is not counted next to the
            // amount the caller is checking.
            if (c.getIdsession().equals(sessionExcluida)) continue;
            pedidos += c.getTotalOriginal();
        }

        limiteCredito.Usado = pedidos;
        // The percentage and the available amount both use the loaded limit. The limit is not
        // re-read, so a stale instance gives stale results.
        limiteCredito.Porcentaje = (pedidos * 100) / limitecreditomonto;
        limiteCredito.Disponible = limitecreditomonto - pedidos;
        return limiteCredito;
    }

    public long getIdEmpresa() {
        return idempresa;
    }

    /**
     * Counts companies with a positive id. For a "vendedor" profile, the count is limited to rows
     * whose idvendedor equals the account id.
     */
    public long getSize() {
        List<String> lstParams = new ArrayList<>();
        String sql = "select count(idempresa) from empresas e where e.idempresa>0";
        if (cuenta.getPerfil().equals("vendedor")) {
            lstParams.add(String.valueOf(cuenta.getIdCuenta()));
            sql += " and e.idvendedor=?";
        }
        long total = 0;
        Cursor cursor = null;
        try {
            SQLParam q = new SQLParam();
            q.SQL = sql;
            q.Params = lstParams.toArray(new String[0]);
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getReadableDatabase();
            cursor = sqlDB.rawQuery(q.SQL, q.Params);
            if (cursor.moveToFirst()) {
                do {
                    total = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return total;
    }

    /**
     * Gives the 1-based position of this company in ascending id order within the same salesperson
     * scope. It counts rows with an id at or below the current one, so ids 3, 7 and 9 give
     * position 2 for id 7. This count has no positive-id filter.
     */
    public long getPosition() {
        List<String> lstParams = new ArrayList<>();
        lstParams.add(String.valueOf(idempresa));
        // The count query yields a single row, so the appended order and limit do not change the
        // result.
        String sql = "select count(e.idempresa) from empresas e where e.idempresa<=?";
        if (cuenta.getPerfil().equals("vendedor")) {
            lstParams.add(String.valueOf(cuenta.getIdCuenta()));
            sql += " and e.idvendedor=?";
        }
        sql += " order by e.idempresa desc limit 1";
        long posicion = 0;
        Cursor cursor = null;
        try {
            SQLParam q = new SQLParam();
            q.SQL = sql;
            q.Params = lstParams.toArray(new String[0]);
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getReadableDatabase();
            cursor = sqlDB.rawQuery(q.SQL, q.Params);
            if (cursor.moveToFirst()) {
                do {
                    posicion = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return posicion;
    }

    /**
     * Returns the smallest id greater than the current one within the salesperson scope, or 0 when
     * this is the last one. Together with getIdBack it is used to step through records.
     */
    public long getIdNext() {
        List<String> lstParams = new ArrayList<>();
        lstParams.add(String.valueOf(idempresa));
        String sql = "select e.idempresa from empresas e where e.idempresa>?";
        if (cuenta.getPerfil().equals("vendedor")) {
            lstParams.add(String.valueOf(cuenta.getIdCuenta()));
            sql += " and e.idvendedor=?";
        }
        sql += " order by e.idempresa limit 1";
        long id = 0;
        Cursor cursor = null;
        try {
            SQLParam q = new SQLParam();
            q.SQL = sql;
            q.Params = lstParams.toArray(new String[0]);
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getReadableDatabase();
            cursor = sqlDB.rawQuery(q.SQL, q.Params);
            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return id;
    }

    /**
     * Mirrors getIdNext: returns the largest id below the current one, or 0 when there is none.
     */
    public long getIdBack() {
        List<String> lstParams = new ArrayList<>();
        lstParams.add(String.valueOf(idempresa));
        String sql = "select e.idempresa from empresas e where e.idempresa<?";
        if (cuenta.getPerfil().equals("vendedor")) {
            lstParams.add(String.valueOf(cuenta.getIdCuenta()));
            sql += " and e.idvendedor=?";
        }
        sql += " order by e.idempresa desc limit 1";
        long id = 0;
        Cursor cursor = null;
        try {
            SQLParam q = new SQLParam();
            q.SQL = sql;
            q.Params = lstParams.toArray(new String[0]);
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getReadableDatabase();
            cursor = sqlDB.rawQuery(q.SQL, q.Params);
            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return id;
    }

    /**
     * Double quotes are removed from the display value only. The stored name keeps them.
     */
    public String getNombre() {
        return nombre.replace("\"", "");
    }

    public String getComercial() {
        return comercial.replace("\"", "");
    }

    public String getTipoPrecio() {
        return precio;
    }

    public String getRif() {
        return rif;
    }

    public String getEmail() {
        return email;
    }

    public String getTelefono2() {
        return telefono2;
    }

    public String getTelefono3() {
        return telefono3;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getTelefono1() {
        return telefono1;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getDireccionDespacho() {
        return direcciondespacho;
    }

    public String getPorcentajeDescuentoGlobal() {
        return descuento_global;
    }

    public double getDescuentoUnico() { //Convierte los descuentos en porcentajes en un valor unicos para realizar el calculo de los descuentos
        double descuento = 0;
        if (!f.EsVacio(descuento_global)) {
            if (descuento_global.contains("+")) {
                String[] descuentos = descuento_global.split("\\+");
                // Applies the parts in turn: "10+5" gives 10 + 5 - 10 × 5 / 100 = 14.5, the same as
                // 1 - 0.90 × 0.95. Parts that are not numbers are left out.
                for (String s : descuentos) {
                    if (f.EsNumeroDecimal(s)) {
                        descuento += f.FixDouble(s) - descuento * f.FixDouble(s) / 100;
                    }
                }
            } else {
                // A single value with no "+" is used as is. Text that is not a number gives 0.
                if (f.EsNumeroDecimal(descuento_global)) {
                    descuento = f.FixDouble(descuento_global);
                }
            }
        }
        return descuento;
    }

    public String getCodigoEmpresa() {
        return codigoempresa;
    }

    public int getBloqueada() {
        return bloqueada;
    }

    public int getIdVendedor() {
        return idvendedor;
    }

    public int getIdZona() {
        return idzona;
    }

    public int getIdSegmento() {
        return idsegmento;
    }

    /**
     * Normalises an empty coordinate value to "".
     */
    public String getMapaLatLong() {
        return !f.EsVacio(mapa_latlong) ? mapa_latlong : "";
    }

    public int getZoom() {
        return zoom;
    }

    public String getContacto() {
        return contacto;
    }

    /**
     * Lists the product requests for this company that are not marked as deleted. The id,
     * quantity, warehouse and package come straight from each row.
     */
    public List<ProductosSolicitados> getProductosSolicitados() {
        List<ProductosSolicitados> agotados = new ArrayList<>();
        Cursor cursor = null;
        try {
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getReadableDatabase();
            cursor = sqlDB.rawQuery("select idproducto, idempresa, cantidad, idalmacen, idempaque from llegaronproductos where idempresa=? and eliminado=0", db.setParams(String.valueOf(idempresa)));
            if (cursor.moveToFirst()) {
                do {
                    agotados.add(new ProductosSolicitados(context, f, cuenta, cursor.getLong(0), cursor.getLong(1), cursor.getDouble(2), cursor.getInt(3), cursor.getInt(4)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return agotados;
    }

    /**
     * A company counts as new only while it is flagged esnuevo and has not yet received a company
     * code.
     */
    public boolean getEsNueva() {
        return esnueva && f.EsVacio(codigoempresa);
    }

    public boolean getEsContribuyente() {
        return contribuyente;
    }

    /**
     * Creates a new object each time it is called, and it is not cached. Zone 0 is passed through
     * unchanged when none is set.
     */
    public Zonas getZona() {
        return new Zonas(context, f, cuenta, idzona);
    }

    public Segmentos getSegmento() {
        return new Segmentos(context, f, cuenta, idsegmento);
    }

    /**
     * Balance converted to the requested currency. Building the object each time means the latest
     * stored balance is used.
     */
    public EmpresasSaldos getSaldo(String currencyTo) {
        return new EmpresasSaldos(context, f, cuenta, idempresa, currencyTo);
    }

    public List<EmpresasSaldos> getHistoricoSaldo(Show mostrar) {
        return EmpresasSaldos.getHistorico(context, f, cuenta, idempresa, mostrar);
    }

    public Date getFechaUltimaVisita() {
        return fechaultimavisita;
    }

    /**
     * The selected columns are mapped by position in Datos, so any change to the column order of
     * empresas changes which field gets which value.
     */
    public void getDatos(long id) {
        Datos("Select * from empresas where idempresa=?", String.valueOf(id));
    }

    /**
     * Selects baskets by payment form. The left joins let a basket with no cestas_credito or
     * pedidosenviados row pass both the Contado and Credito filters, because its form is NULL.
     * group by returns each session once.
     */
    public List<Cestas> getCestas(TipoPago tipoPago) {
        List<Cestas> cestas = new ArrayList<>();
        SQLParam q = new SQLParam();
        List<String> lstParams = new ArrayList<>();
        switch (tipoPago) {
            case Contado:
                q.SQL = "select c.idsession from (select * from (select * from cestas where idempresa=?) c left join cestas_credito cc on c.idsession=cc.idsession where cc.formapago='Contado' or cc.formapago is null ) c left join pedidosenviados pe on c.idsession=pe.idsession where pe.formapago='Contado' or pe.formapago is null group by c.idsession";
                break;
            case Credito:
                q.SQL = "select c.idsession from (select * from (select * from cestas where idempresa=?) c left join cestas_credito cc on c.idsession=cc.idsession where cc.formapago='Credito' or cc.formapago is null ) c left join pedidosenviados pe on c.idsession=pe.idsession where pe.formapago='Credito' or pe.formapago is null group by c.idsession";
                break;
            default:
                // Any other payment type returns every basket of the company, with no payment-form
                // filter.
                q.SQL = "select c.idsession from cestas c where c.idempresa=? group by c.idsession";
                break;
        }

        lstParams.add(String.valueOf(idempresa));
        q.Params = lstParams.toArray(new String[0]);

        Cursor cursor = null;
        try {
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getReadableDatabase();
            cursor = sqlDB.rawQuery(q.SQL, q.Params);
            if (cursor.moveToFirst()) {
                do {
                    cestas.add(new Cestas(context, f, cuenta, cursor.getString(0)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return cestas;
    }

    /**
     * Validates the input, inserts a new row and reloads it. The row is marked new and blocked,
     * and today is stored as its last visit. Validation messages come from string resources and
     * are thrown as Exception. Database errors are wrapped and rethrown, so on any failure the
     * fields stay as they were.
     */
    public void Add(int idvendedor, String rif, String nombre, String comercial, String telefono, String direccion, String contacto, String email, String direccionDespacho, boolean contribuyente, int idzona, int idsegmento, String precio, int dia_semana, int frecuencia) throws Exception {
        List<String> lstParams = new ArrayList<>();
        // If no price type is given, the default is used. If the default is also empty, the fixed
        // value "precio1" is used.
        if (f.EsVacio(precio)) precio = f.TipoPrecioDefault;
        if (f.EsVacio(precio)) precio = "precio1";

        lstParams.add(String.valueOf(idvendedor));
        lstParams.add(rif);
        lstParams.add(nombre);
        lstParams.add(comercial);
        lstParams.add(telefono);
        lstParams.add(direccion);
        lstParams.add(contacto);
        lstParams.add(precio.toLowerCase(Locale.ROOT));
        lstParams.add(direccionDespacho);
        lstParams.add(email);
        // The positions in lstParams must match the column list of the insert. This "1" fills
        // esnuevo.
        lstParams.add("1");
        lstParams.add(String.valueOf(f.FixBoolean(contribuyente)));
        // This "1" fills bloqueo, so a newly added company starts blocked.
        lstParams.add("1");
        lstParams.add(String.valueOf(idzona));
        lstParams.add(String.valueOf(idsegmento));
        lstParams.add(f.FechaDB());
        lstParams.add(String.valueOf(dia_semana));
        lstParams.add(String.valueOf(frecuencia));

        // The checks run in this order and the first failure throws. An empty email is reported
        // before an invalid one.
        if (f.RequerirRif && f.EsVacio(rif)) throw new Exception(context.getString(R.string.ErrorFormularioClienteRif));
        if (f.EsVacio(nombre)) throw new Exception(context.getString(R.string.ErrorFormularioClienteNombreRazon));
        if (f.EsVacio(telefono) && f.RequerirTelefono)
            throw new Exception(context.getString(R.string.ErrorFormularioClienteTelefono));
        if (f.EsVacio(direccion) && f.RequerirDireccion)
            throw new Exception(context.getString(R.string.ErrorFormularioClienteDireccionFiscal));
        if (f.EsVacio(email) && f.RequerirEmail)
            throw new Exception(context.getString(R.string.ErrorFormularioClienteEmailVacio));
        if (f.NoEsEmail(email) && f.RequerirEmail)
            throw new Exception(context.getString(R.string.ErrorFormularioClienteEmail));
        // A visit weekday (0 or more) needs a positive frequency when visit frequency is enabled.
        // For example, dia_semana 2 with frecuencia 0 is rejected.
        if ((dia_semana > -1) && (frecuencia <= 0) && f.FrecuenciaVisitaActivada)
            throw new Exception(context.getString(R.string.ErrorFrecuenciaVisitaDias));

        Cursor cursor = null;
        try {
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getWritableDatabase();
            sqlDB.execSQL("insert into empresas (idvendedor,rif,nombre,comercial,telefono,direccion,contacto,precio,direcciondespacho,email,esnuevo,contribuyente,bloqueo,idzona,idsegmento,ultimavisita,dias_semana,frecuencia) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", lstParams.toArray(new String[0]));
            // last_insert_rowid() is read on the same database handle right after the insert, and
            // its value becomes idempresa for the reload.
            cursor = sqlDB.rawQuery("select last_insert_rowid();", null);
            if (cursor.moveToFirst()) {
                idempresa = cursor.getLong(0);
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        // Reloads the row so the fields reflect the stored values, including the lower-cased price
        // and the derived telefono1 to telefono3.
        getDatos(idempresa);
    }

    /**
     * Replaces a locally assigned company id with the id the server returned. The change covers
     * the company row and every listed table that refers to it, and it clears the new flag. It
     * only runs when both ids are positive. Afterwards the instance always reloads under
     * idServidor, whether the update ran or not.
     */
    public void UpdateNuevaEmpresa(long idTemporal, long idServidor) {
        try {
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getWritableDatabase();
            if ((idTemporal > 0) && (idServidor > 0)) {
                String[] params = db.setParams(String.valueOf(idServidor), String.valueOf(idTemporal));
                // If a row with the server id already exists, the temporary row is not renamed.
                // Only its new flag is cleared, and its related rows keep the temporary id.
                if (!getExiste(idServidor)) {
                    sqlDB.execSQL("update empresas set idempresa=?, esnuevo=0 where idempresa=?", params);
                    sqlDB.execSQL("update cestas set idempresa=? where idempresa=?", params);
                    sqlDB.execSQL("update controlvisitas set idempresa=? where idempresa=?", params);
                    sqlDB.execSQL("update pedidosabonados set idempresa=? where idempresa=?", params);
                    sqlDB.execSQL("update pedidosenviados set idempresa=? where idempresa=?", params);
                    sqlDB.execSQL("update pedidosxcobrar set idempresa=? where idempresa=?", params);
                    sqlDB.execSQL("update productos_agotados_solicitados set idempresa=? where idempresa=?", params);
                    sqlDB.execSQL("update empresas_saldos set idempresa=? where idempresa=?", params);
                    sqlDB.execSQL("update empresas_contactos set idempresa=? where idempresa=?", params);
                    sqlDB.execSQL("update empresas_sucursales set idempresa=? where idempresa=?", params);
                    sqlDB.execSQL("update locations set idempresa=? where idempresa=?", params);
                } else {
                    sqlDB.execSQL("update empresas set esnuevo=0 where idempresa=?", db.setParams(String.valueOf(idTemporal)));
                }
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        }
        // If the server id has no row, for example when the ids were not positive, Datos finds
        // nothing and the previously loaded fields remain.
        getDatos(idServidor);
    }

    /**
     * Runs the same required-field checks as Add, then overwrites the row and reloads it.
     * Validation runs even when id is 0 or lower, but then nothing is written. The last-visit date
     * is set to today on every update.
     */
    public void Update(long id, String rif, String nombre, String comercial, String telefono, String direccion, String contacto, String email, String direccionDespacho, boolean contribuyente, int idzona, int idsegmento, String tipoprecio, int dia_semana, int frecuencia) throws Exception {
        List<String> lstParams = new ArrayList<>();
        lstParams.add(rif);
        lstParams.add(nombre);
        lstParams.add(comercial);
        lstParams.add(telefono);
        lstParams.add(direccion);
        lstParams.add(contacto);
        lstParams.add(tipoprecio.toLowerCase(Locale.ROOT));
        lstParams.add(email);
        // This "1" fills esnuevo, so every successful update flags the row as new again.
        lstParams.add("1");
        lstParams.add(direccionDespacho);
        lstParams.add(String.valueOf(f.FixBoolean(contribuyente)));
        lstParams.add(String.valueOf(idzona));
        lstParams.add(String.valueOf(idsegmento));
        lstParams.add(String.valueOf(f.FechaDB()));
        lstParams.add(String.valueOf(dia_semana));
        lstParams.add(String.valueOf(frecuencia));
        lstParams.add(String.valueOf(id));

        if (f.RequerirRif && f.EsVacio(rif)) throw new Exception(context.getString(R.string.ErrorFormularioClienteRif));
        if (f.EsVacio(nombre)) throw new Exception(context.getString(R.string.ErrorFormularioClienteNombreRazon));
        // Slashes are ignored here, so a phone value of "//" from empty split slots counts as
        // empty.
        if (f.EsVacio(telefono.replace("/", "")) && f.RequerirTelefono)
            throw new Exception(context.getString(R.string.ErrorFormularioClienteTelefono));
        if (f.EsVacio(direccion) && f.RequerirDireccion)
            throw new Exception(context.getString(R.string.ErrorFormularioClienteDireccionFiscal));
        if (f.EsVacio(email) && f.RequerirEmail)
            throw new Exception(context.getString(R.string.ErrorFormularioClienteEmailVacio));
        if (f.NoEsEmail(email) && f.RequerirEmail)
            throw new Exception(context.getString(R.string.ErrorFormularioClienteEmail));
        if ((dia_semana > -1) && (frecuencia <= 0) && f.FrecuenciaVisitaActivada)
            throw new Exception(context.getString(R.string.ErrorFrecuenciaVisitaDias));

        try {
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getWritableDatabase();
            if (id > 0)
                sqlDB.execSQL("update empresas set rif=?,nombre=?,comercial=?,telefono=?,direccion=?,contacto=?,precio=?,email=?,esnuevo=?,direcciondespacho=?,contribuyente=?,idzona=?,idsegmento=?,ultimavisita=?, dias_semana=?, frecuencia=? where idempresa=?", lstParams.toArray(new String[0]));
        } catch (Exception e) {
            throw new Exception(e);
        }
        // This reload runs even when id is not positive. In that case no row matches and the
        // fields keep their earlier values.
        getDatos(id);
    }

    /**
     * Copies the columns of each returned row, by position 0 to 24, into the fields. When several
     * rows match, the last one wins. When none match, nothing changes. An exception part-way
     * leaves the fields that were already set.
     */
    private void Datos(String sql, String... args) {
        Cursor cursor = null;
        try {
            SQLParam q = new SQLParam();
            q.SQL = sql;
            q.Params = args;
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getReadableDatabase();
            cursor = sqlDB.rawQuery(q.SQL, q.Params);
            if (cursor.moveToFirst()) {
                do {
                    idempresa = cursor.getLong(0);
                    idvendedor = cursor.getInt(1);
                    codigoempresa = cursor.getString(2);
                    rif = cursor.getString(3);
                    nombre = cursor.getString(4);
                    comercial = cursor.getString(5);
                    telefono = cursor.getString(6);
                    direccion = cursor.getString(7);
                    contacto = cursor.getString(8);
                    precio = cursor.getString(9);
                    mapa_latlong = cursor.getString(10);
                    zoom = cursor.getInt(11);
                    direcciondespacho = cursor.getString(12);
                    email = cursor.getString(13);

                    // A NULL flag column leaves the previous flag value instead of resetting it to
                    // false.
                    if (!cursor.isNull(14))
                        esnueva = cursor.getInt(14) > 0;
                    if (!cursor.isNull(15))
                        contribuyente = cursor.getInt(15) > 0;

                    bloqueada = cursor.getInt(16);
                    idzona = cursor.getInt(17);

                    try {
                        // ultimavisita is expected as "yyyy-MM-dd". A parse failure only prints
                        // the stack trace, and loading continues with the earlier date.
                        fechaultimavisita = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(cursor.getString(18));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    idsegmento = cursor.getInt(19);
                    limitecreditodias = cursor.getInt(20);
                    limitecreditomonto = cursor.getDouble(21);
                    descuento_global = (!cursor.isNull(22)) ? cursor.getString(22) : "";
                    // The weekday is read as text and converted with f.FixInt. A NULL becomes -1,
                    // meaning not set.
                    dia_semana = (!cursor.isNull(23)) ? f.FixInt(cursor.getString(23)) : -1;
                    frecuencia = (!cursor.isNull(24)) ? cursor.getInt(24) : 0;

                    // Splits telefono on "/" and keeps only the first three segments longer than 6
                    // characters, each in its own slot. For "02121234567/123/04141234567",
                    // telefono1 and telefono3 are set and telefono2 is left empty.
                    telefono1 = "";
                    telefono2 = "";
                    telefono3 = "";
                    String[] contactos = telefono.split("/");
                    for (int i = 0; i < contactos.length; i++) {
                        if (!f.EsVacio(contactos[i]) && contactos[i].length() > 6 && i == 0)
                            telefono1 = contactos[i];
                        else if (!f.EsVacio(contactos[i]) && contactos[i].length() > 6 && i == 1)
                            telefono2 = contactos[i];
                        else if (!f.EsVacio(contactos[i]) && contactos[i].length() > 6 && i == 2)
                            telefono3 = contactos[i];
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Builds a fully loaded Empresas for every row still flagged esnuevo=1. Each one runs its own
     * query, so this is the list used to look for companies whose ids still need remapping through
     * UpdateNuevaEmpresa.
     */
    public List<Empresas> getListadosIdEmpresasNuevas() {
        List<Empresas> clientes = new ArrayList<>();
        Cursor cursor = null;
        try {
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getReadableDatabase();
            cursor = sqlDB.rawQuery("Select idempresa from empresas where esnuevo=1", null);
            if (cursor.moveToFirst()) {
                do {
                    clientes.add(new Empresas(context, f, cuenta, cursor.getLong(0)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return clientes;
    }

    /**
     * True when any row has this id. The columns are not read. It returns false both when no row
     * is found and when the query fails.
     */
    public boolean getExiste(long id) {
        boolean existe = false;
        SQLParam q = new SQLParam();
        List<String> lstParams = new ArrayList<>();
        q.SQL = "Select * from empresas where idempresa=?";
        lstParams.add(String.valueOf(id));
        q.Params = lstParams.toArray(new String[0]);
        Cursor cursor = null;
        try {
            Conexion db = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase sqlDB = db.getReadableDatabase();
            cursor = sqlDB.rawQuery(q.SQL, q.Params);
            if (cursor.moveToFirst()) {
                do {
                    existe = true;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return existe;
    }

    /**
     * Result of RifExiste. IdEmpresa stays 0 when Existe is false.
     */
    public static class Existe {
        public long IdEmpresa = 0;
        public boolean Existe = false;
    }

    /**
     * Holds a stored company id together with its tax id, already stripped to the form used for
     * comparison in RifExiste.
     */
    static class Id {
        String RIf = "";
        long Id = 0;
    }
}
