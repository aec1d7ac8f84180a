/*
 * Data-access helpers over local SQLite databases: one shared connection to a setup database that
 * holds the account list, and one cached connection to the current account's database, which is
 * replaced whenever a caller asks for a different account. Static methods take the context, helper
 * and account as arguments, while instance methods use the ones given to the constructor. Most
 * queries build SQL text and a positional parameter array, run it through GetOpenConexion, and
 * turn each returned id into a domain object whose constructor loads the rest of its data. Most
 * query methods report failures through SendMail and CrashlyticsLogException and return an empty
 * or partial list, zero, false or an empty string. Every method closes its cursor in finally.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.dortalia.android.R;
import net.dortalia.android.enumeradores.Suggestions;

/**
 * Instances hold only the constructor arguments. Both connections are static, so every instance
 * and every static helper in the process shares them.
 */
public class BaseDatos {

    /**
     * Used to open connections and to read the string resources for the placeholder entries added
     * to the zone, segment and price lists.
     */
    private final Context context;
    /**
     * Its flags (EsMultiple, CalcularInventario, VentaxUnidad, VentaMultiEmpaque,
     * MultiAlmacenHabilitado) change which columns, joins, groupings and stock conditions the
     * queries below contain. The same call can therefore produce different SQL depending on how f
     * is set.
     */
    public final Funciones f;
    /**
     * Supplies the database name passed to GetOpenConexion and the profile string that selects
     * vendor filtering. It is also the account reported with every error.
     */
    private final Cuentas cuenta;
    /**
     * Created on first use by GetSetupConexion and kept afterwards. No code here closes or
     * replaces it.
     */
    private static Conexion ConnSetup;
    /**
     * The connection to the most recently requested account database. GetOpenConexion calls
     * close() on this object and replaces it when another account's database is requested, so a
     * reference kept across an account change points to the closed object.
     */
    public static Conexion Conn;
    public static final String TAG = "BaseDatos";

    /**
     * Static methods take these same three values as parameters, while instance methods read them
     * from these fields.
     */
    public BaseDatos(Context context, Funciones f, Cuentas cuenta) {
        this.context = context;
        this.f = f;
        this.cuenta = cuenta;
    }

    /**
     * Synchronized on the class so that two threads cannot both see null and open two setup
     * connections. Only the first call uses its context argument.
     */
    public static synchronized Conexion GetSetupConexion(Context context) {
        if (ConnSetup == null)
            ConnSetup = new Conexion(context, "setup.db");
        return ConnSetup;
    }

    /**
     * Reuses Conn when its database name matches the account's BASEDATOS, ignoring case; otherwise
     * it closes Conn and opens a new one. For example, with Conn on "a.db", a request for "A.DB"
     * returns the same object, while a request for "b.db" closes it first. The class lock keeps
     * the close and the reassignment together with respect to other callers of these two methods.
     */
    public static synchronized Conexion GetOpenConexion(Context context, Cuentas cuenta) throws Exception {

        if(Conn != null){
            String database = Conn.getDatabaseName();
            if(!cuenta.getBASEDATOS().equalsIgnoreCase(database)) {
                if(Conn != null)
                    Conn.close();

                Conn = new Conexion(context, cuenta.getBASEDATOS());
            }
        } else {
            Conn = new Conexion(context, cuenta.getBASEDATOS());
        }
        return Conn;
    }

    /**
     * Lists the baskets of a company that have not been sent. The result has one entry per session
     * id that has lines in cestas and no row in pedidosenviados. A failure is reported and returns
     * whatever was read before it.
     */
    public static List<CestasAbiertas> getCestasAbiertas(Context context, Funciones f, Cuentas cuenta, long idEmpresa) {
        List<CestasAbiertas> CestasAbiertas = new ArrayList<CestasAbiertas>();
        Cursor cr = null;

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            SQLParam param = new SQLParam();
            // The left join plus "pe.idsession is null" keeps only the sessions that are absent
            // from pedidosenviados. Grouping collapses a session's basket lines into one row. With
            // EsMultiple, currency and rate are bare columns under group by, so SQLite takes their
            // values from one of that session's rows.
            param.SQL = "select c.idsession"+ (f.EsMultiple ? ", c.moneda, c.tipocambio" : "") +" from cestas c left join pedidosenviados pe on c.idsession=pe.idsession where c.idempresa=? and pe.idsession is null group by c.idsession";
            param.Params = new String[]{String.valueOf(idEmpresa)};

            cr = db.rawQuery(param.SQL, oConn.setParams(param.Params));

            if (cr.moveToFirst()) {
                do {
                    CestasAbiertas oCestasAbiertas = new CestasAbiertas();

                    // Column indexes follow the select list. Index 0 is the session; indexes 1 and
                    // 2 exist only when EsMultiple added them, which is why they are read under
                    // the same flag.
                    oCestasAbiertas.IdSession = cr.getString(0);
                    if(f.EsMultiple) {
                        oCestasAbiertas.Currency = cr.getString(1);
                        oCestasAbiertas.Rate = cr.getDouble(2);
                    }

                    CestasAbiertas.add(oCestasAbiertas);

                } while (cr.moveToNext());
            }

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return CestasAbiertas;
    }

    /**
     * Runs a caller-supplied query against the current account's database and reports whether it
     * returned at least one row. The SQL and arguments are used as given, without setParams.
     * Errors are reported and return false, so false can mean either no rows or a failed query.
     */
    public static boolean Existe(Context context, Funciones f, Cuentas cuenta, String sql, String... params) {
        boolean existe = false;
        Cursor cr = null;

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(sql, params);
            existe = cr.moveToFirst();
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
            e.printStackTrace();
            Log.getStackTraceString(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return existe;
    }

    /**
     * Counts basket lines (rows in cestas) for one session, not the sum of their quantities. It
     * returns 0 for an unknown session or on error.
     */
    public static int getNumeroProductos(Context context, Funciones f, Cuentas cuenta, String idSession) {
        int total = 0;
        Cursor cr = null;

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery("select count(idcesta) from cestas where idsession=?", oConn.setParams(idSession));

            if (cr.moveToFirst())
                total = cr.getInt(0);

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return total;
    }

    /**
     * Repairs the priority column of the account list in setup.db so that accounts can be ordered
     * by it. If there are fewer distinct priorities than distinct ids, every priority is reset to
     * the account id. Then, if any account had priority 0 when counted, all accounts are
     * renumbered 1, 2, 3... in priority order. Exceptions are only sent to Crashlytics.
     */
    public static void FixPositionAccount(Context context) {
        Conexion oConn = null;
        Cursor cr = null;

        try {
            oConn = BaseDatos.GetSetupConexion(context);
            SQLiteDatabase db = oConn.getWritableDatabase();

            // Produces three numbers in a single row: the number of distinct priority values, the
            // number of distinct ids, and the number of rows with priority 0. The first two are
            // distinct counts, obtained by counting the groups of a group by.
            cr = db.rawQuery("Select " +
                        "(select count(*) from (select count(priority) as total from cuentas group by priority) s ) as oo," +
                        "(select count(*) from (select count(id) as total from cuentas group by id) s ) cc, " +
                        "(select count(*) as total from cuentas where priority=0) cero", null);

            int total = 0, cuentas = 0, ceros = 0;
            // A select made only of scalar subqueries returns exactly one row, so this loop runs
            // once.
            if(cr.moveToFirst())
                do {
                    total = cr.getInt(0);
                    cuentas = cr.getInt(1);
                    ceros = cr.getInt(2);
                } while (cr.moveToNext());

            cr.close();

            // Fewer distinct priorities than distinct ids means some accounts share a priority.
            // For example, ids 1, 2, 3 with priorities 0, 0, 5 give 2 against 3, so the priorities
            // become 1, 2, 3.
            if(total != cuentas) {
                db.execSQL("update cuentas set priority=id;");
            }

            // ceros was read before the reset above. In that example its value of 2 still triggers
            // renumbering although no zero remains, and the pass writes 1, 2, 3 again in the same
            // order.
            if(ceros > 0){
                cr = db.rawQuery("Select id from cuentas order by priority", null);

                // Starting at 1 means that no account keeps priority 0 after this pass.
                int x = 1;
                if(cr.moveToFirst())
                    do {
                        db.execSQL("update cuentas set priority=? where id=?", oConn.setParams(String.valueOf(x), String.valueOf(cr.getInt(0))));
                        x++;
                    } while (cr.moveToNext());
             }

        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }
    }

    /**
     * Builds one Cuentas per account in setup.db, ordered by priority, so the numbering from
     * FixPositionAccount decides the list order. There is no catch here: a database error reaches
     * the caller, and finally still closes the cursor.
     */
    public static List<Cuentas> getCuentas(Context context, Funciones f) {
        List<Cuentas> items = new ArrayList<Cuentas>();
        Conexion oConnSetup = GetSetupConexion(context);
        Cursor cr = null;

        try {
            SQLiteDatabase db = oConnSetup.getReadableDatabase();

            cr = db.rawQuery("Select id from cuentas order by priority", null);

            if(cr.moveToFirst())
                do {
                    items.add(new Cuentas(context, f, cr.getInt(0)));
                }while(cr.moveToNext());

        } finally {
            if(cr != null)
                cr.close();
        }

        return items;
    }

    /**
     * Builds "id - name" entries from the zonas table. With todas, a "0 - " entry using the Zona
     * string resource comes first, which shifts every zone's list position by one.
     */
    public List<String> ListadoZonas(boolean todas) {
        List<String> lista = new ArrayList<String>();
        Cursor cr = null;

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            // select * relies on column order: column 0 is read as the id and column 1 as the
            // name. The order by idzona fixes the list order.
            cr = db.rawQuery("Select * from zonas order by idzona", null);
            if(todas)
                lista.add("0 - " + context.getString(R.string.Zona));
            if(cr.moveToFirst())
                do {
                    lista.add(cr.getString(0) + " - " + cr.getString(1));
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return lista;
    }

    /**
     * Returns price entries from the status table as "NAME - DESCRIPTION" in upper case. When
     * anything is added, the optional SeleccionarPrecio header comes first, then PrecioDefault.
     * The account profile decides which status rows are used.
     */
    public List<String> getTipoCliente(boolean todos) {
        List<String> items = new ArrayList<String>();
        Cursor cr = null;
        Conexion oConn = null;

        try {
            oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            // For these three profiles, compared ignoring case, the allowed price names come from
            // the observaciones text of the status row named 'precios', read as a comma-separated
            // list.
            if(cuenta.getPerfil().equalsIgnoreCase("vendedor") || cuenta.getPerfil().equalsIgnoreCase("supervisor") || cuenta.getPerfil().equalsIgnoreCase("cliente")) {
                cr = db.rawQuery("Select observaciones from status where nombre='precios' order by nombre", null);

                String[] precios = null;
                if(cr.moveToFirst())
                    do {
                        // If several rows match, the last one wins. The text is split on commas
                        // only, so "precio1,precio2" looks up exactly "precio1" and "precio2", and
                        // any spaces stay part of a name.
                        precios = cr.getString(0).split(",");
                    }while(cr.moveToNext());
                cr.close();

                // Without a 'precios' row, nothing is added, not even the default entry. With one,
                // the default entries are added even if none of the names matches a status row.
                if(precios != null) {

                    if(todos)
                        items.add(context.getString(R.string.SeleccionarPrecio));
                    items.add(context.getString(R.string.PrecioDefault));

                    for(String precio : precios){
                        // Each name is queried on its own, so entries follow the order of the
                        // comma list rather than being sorted. A name with no status row adds
                        // nothing.
                        cr = db.rawQuery("Select nombre, observaciones from status where nombre=?", oConn.setParams(precio));
                        if(cr.moveToFirst())
                            do {
                                items.add(cr.getString(0).toUpperCase(Locale.ROOT) + " - " + cr.getString(1).toUpperCase(Locale.ROOT));
                            }while(cr.moveToNext());
                        cr.close();
                    }
                }
            } else {
                // Other profiles see every status row whose name starts with 'precio', except the
                // 'precios' list row itself, sorted by name. SQLite's LIKE ignores ASCII case
                // here.
                cr = db.rawQuery("Select nombre, observaciones from status where nombre like 'precio%' and not nombre='precios' order by nombre", null);
                // In this branch the leading entries are added only when at least one price row
                // exists, so an empty table gives an empty list.
                if(cr.moveToFirst()) {
                    if(todos)
                        items.add(context.getString(R.string.SeleccionarPrecio));
                    items.add(context.getString(R.string.PrecioDefault));
                    do {
                        items.add(cr.getString(0).toUpperCase(Locale.ROOT) + " - " + cr.getString(1).toUpperCase(Locale.ROOT));
                    } while (cr.moveToNext());
                }
            }

        } catch(Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return items;
    }

    /**
     * Formats one status row as "NAME - DESCRIPTION" in upper case. It returns an empty string
     * when id matches nothing or the query fails.
     */
    public String getTipoCliente(String id) {
        String item = "";
        Cursor cr = null;
        Conexion oConn = null;

        try {
            oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();
            cr = db.rawQuery("Select nombre, observaciones from status where nombre=?", oConn.setParams(id));
            if(cr.moveToFirst()) {
                do {
                    item = cr.getString(0).toUpperCase(Locale.ROOT) + " - " + cr.getString(1).toUpperCase(Locale.ROOT);
                } while (cr.moveToNext());
            }
        } catch(Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return item;
    }

    /**
     * Same shape as ListadoZonas, over the segmentos table: "id - name" entries ordered by id,
     * with an optional leading "0 - " entry built from the Segmento string resource.
     */
    public List<String> ListadoSegmentos(boolean todos) {
        List<String> lista = new ArrayList<String>();
        Cursor cr = null;

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery("Select * from segmentos order by idsegmento", null);
            if(todos)
                lista.add("0 - " + context.getString(R.string.Segmento));
            if(cr.moveToFirst())
                do {
                    lista.add(cr.getString(0) + " - " + cr.getString(1));
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return lista;
    }

    /**
     * Returns one page of products as Productos built from their id alone. The SQL is assembled in
     * stages: a base query chosen by mode and stock flags, optional filters with matching entries
     * in parametros, an order clause chosen by orderBy, and a limit. getTotalProducto with the
     * same filter arguments builds the matching count.
     */
    public List<Productos> getProductos(int idCategoria, int idTemporada, long idEmpresa, int orderBy, int pagina, int registros, boolean conStock, ArrayList<String> marcas, ArrayList<String> fabricantes){

        List<Productos> productos = new ArrayList<Productos>();
        Cursor cr = null;

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            ArrayList<String> parametros = new ArrayList<String>();
            String sql;

            // idCategoria -1 with a company selects that company's llegaronproductos rows that are
            // not marked eliminado. In this mode conStock, idTemporada, marcas and fabricantes are
            // not applied.
            if(idCategoria == -1 && idEmpresa > 0) {
                parametros.add(String.valueOf(idEmpresa));
                sql = "select p.idproducto from llegaronproductos lp, productos p{tables} where lp.idproducto=p.idproducto and lp.eliminado=0 and lp.idempresa=?";

            } else {

                // Stock filtering takes three forms. With CalcularInventario, a product needs a
                // positive productos_stock row, or with VentaxUnidad it may instead qualify
                // through productos_unidadstock. Without CalcularInventario, the productos.stock
                // column must be positive.
                if(conStock)
                    if(f.CalcularInventario)
                        if(f.VentaxUnidad)
                            sql = "Select p.idproducto from productos p{tables} where p.idproducto>0 and (p.idproducto in (select idproducto from productos_stock where stock>0) or p.idproducto in (select idproducto from productos_unidadstock where stock>0))";
                        else
                            sql = "Select p.idproducto from productos p{tables} where p.idproducto>0 and p.idproducto in (select idproducto from productos_stock where stock>0)";
                    else
                        sql = "Select p.idproducto from productos p{tables} where p.idproducto>0 and p.stock>0";
                else
                    sql = "Select p.idproducto from productos p{tables} where p.idproducto>0";

                // Placeholders are appended in the same order as their values: category, season,
                // brands, then manufacturers. Adding a filter out of this order would bind values
                // to the wrong ?.
                if(idCategoria > 0) {
                    sql += " and p.idcategoria=?";
                    parametros.add(String.valueOf(idCategoria));
                }

                if(idTemporada> 0) {
                    sql += " and p.idtemporada=?";
                    parametros.add(String.valueOf(idTemporada));
                }

                // Brands are ORed together, and the group is ANDed with the other filters. For
                // marcas ["3", "7"], the builder holds "p.idmarca=? or p.idmarca=? or ", which
                // becomes " and (p.idmarca=? or p.idmarca=?)", with "3" and "7" added to
                // parametros.
                if(marcas != null)
                    if(marcas.size() > 0) {
                        StringBuilder builder = new StringBuilder();
                        for (String idMarca : marcas){
                            builder.append("p.idmarca=? or ");
                            parametros.add(idMarca);
                        }

                        // Cutting 4 characters drops the trailing " or ". A non-empty list always
                        // makes the builder longer than 4 characters, so the length check only
                        // guards the substring.
                        sql += builder.length() > 4 ? " and (" + builder.substring(0, builder.length() - 4) + ")" : "";
                    }

                if(fabricantes != null)
                    if(fabricantes.size() > 0) {
                        StringBuilder builder = new StringBuilder();
                        for (String idFabricante : fabricantes){
                            builder.append("p.idfabricante=? or ");
                            parametros.add(idFabricante);
                        }

                        sql += builder.length() > 4 ? " and (" + builder.substring(0, builder.length() - 4) + ")" : "";
                    }

            }

            // orderBy values 2 to 17 choose a column and direction; any other value, 1 included,
            // falls back to p.prioridad. Orders by a related table's name replace the {tables}
            // marker with a left join. Products without a match are therefore kept and sort with a
            // null name.
            switch (orderBy) {
                case 2:
                    sql += " order by p.idproducto";
                    break;
                case 3:
                    sql += " order by p.idproducto desc";
                    break;
                case 4:
                    // With VentaMultiEmpaque, the price comes from productos_empaques, where a
                    // product can have several rows. Grouping by product keeps one row per
                    // product, and ordering by the bare pe.precio1 uses one of that product's
                    // package prices.
                    if(f.VentaMultiEmpaque)
                        sql = sql.replace("{tables}", " left join productos_empaques pe on p.idproducto=pe.idproducto ") + " group by p.idproducto order by pe.precio1";
                    else
                        sql += " order by p.precio1";
                    break;
                case 5:
                    if(f.VentaMultiEmpaque)
                        sql = sql.replace("{tables}", " left join productos_empaques pe on p.idproducto=pe.idproducto ") + " group by p.idproducto order by pe.precio1 desc";
                    else
                        sql += " order by p.precio1 desc";
                    break;
                case 6:
                    sql += " order by p.nombre";
                    break;
                case 7:
                    sql += " order by p.nombre desc";
                    break;
                case 8:
                    sql += " order by p.codigoproducto";
                    break;
                case 9:
                    sql += " order by p.codigoproducto desc";
                    break;
                case 10:
                    // The join alias f for fabricantes exists only in the SQL text and is
                    // unrelated to the Funciones field f.
                    sql = sql.replace("{tables}", " left join fabricantes f on p.idfabricante=f.idfabricante ") + " order by f.fabricante";
                    break;
                case 11:
                    sql = sql.replace("{tables}", " left join fabricantes f on p.idfabricante=f.idfabricante ") + " order by f.fabricante desc";
                    break;
                case 12:
                    sql = sql.replace("{tables}", " left join marcas m on p.idmarca=m.idmarca ") + " order by m.marca";
                    break;
                case 13:
                    sql = sql.replace("{tables}", " left join marcas m on p.idmarca=m.idmarca ") + " order by m.marca desc";
                    break;
                case 14:
                    sql = sql.replace("{tables}", " left join categorias c on p.idcategoria=c.idcategoria ") + " order by c.categoria";
                    break;
                case 15:
                    sql = sql.replace("{tables}", " left join categorias c on p.idcategoria=c.idcategoria ") + " order by c.categoria desc";
                    break;
                case 16:
                    sql = sql.replace("{tables}", " left join temporadas t on p.idtemporada=t.idtemporada ") + " order by t.temporada";
                    break;
                case 17:
                    sql = sql.replace("{tables}", " left join temporadas t on p.idtemporada=t.idtemporada ") + " order by t.temporada desc";
                    break;
                default:
                    sql += " order by p.prioridad";
                    break;
            }

            // SQLite reads "limit a, b" as offset a and count b, so pagina is a row offset, not a
            // page number. pagina 50 with registros 25 returns rows 51 to 75 of the ordered
            // result.
            sql += " limit " + pagina + ", " + registros;
            // Runs after the switch so that orders which added no join still remove the marker.
            // Removing it earlier would leave the join replacements nothing to replace.
            sql = sql.replace("{tables}", "");

            cr = db.rawQuery(sql, parametros.toArray(new String[0]));

            if(cr.moveToFirst())
                do {
                    // Only the id column is selected, so every other product detail comes from the
                    // Productos constructor.
                    productos.add(new Productos(context, f, cuenta, cr.getLong(0)));
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return productos;
    }

    /**
     * Counts the rows the text search would return by wrapping the query from SQLSearchProducto in
     * a count. The total therefore applies the same words and stock conditions as
     * getProductos(busqueda, cstock).
     */
    public long getTotalProductos(String busqueda, boolean cstock) {
        long total = 0;
        Cursor cr = null;

        SQLParam param = SQLSearchProducto(busqueda, cstock);

        String sql = "select count(idproducto) as total from (" + param.SQL + ") b";

        // With no search text and no stock filter, the count is taken straight from productos.
        // That count includes every row with a non-null idproducto and lacks the idproducto>0
        // condition of the search query. param.Params is still passed, and it holds no values
        // because no words were added.
        if(f.EsVacio(busqueda) && !cstock)
            sql = "select count(idproducto) as total from productos";

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(sql, param.Params);

            if(cr.moveToFirst())
                do {
                    total = cr.getLong(0);
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return total;
    }

    /**
     * Returns every product that matches the search, without ordering or paging, as Productos
     * built from the first column of productos.
     */
    public List<Productos> getProductos(String busqueda, boolean cstock){
        List<Productos> productos = new ArrayList<Productos>();
        Cursor cr = null;

        SQLParam param = SQLSearchProducto(busqueda, cstock);

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(param.SQL, param.Params);

            if(cr.moveToFirst())
                do {
                    productos.add(new Productos(context, f, cuenta, cr.getLong(0)));
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return productos;
    }

    /**
     * Like Existe, but only for an account whose id is above 0, and through a Conexion created for
     * this call instead of the shared Conn. Accounts with id 0 or less get false without any
     * database being opened.
     */
    public boolean getExiste(String sql, String... params) {
        boolean existe = false;
        Conexion oConn = null;
        SQLiteDatabase db = null;
        Cursor cr = null;

        try {
            if (cuenta.getId() > 0) {
                try {
                    // Using a separate instance means the close calls below act on this call's own
                    // connection object, not on the cached one returned by GetOpenConexion.
                    oConn = new Conexion(context, cuenta.getBASEDATOS());
                    db = oConn.getReadableDatabase();
                    cr = db.rawQuery(sql, params);
                    if (cr.moveToFirst())
                        existe = true;
                } catch (Exception e) {
                    f.SendMail(cuenta, e);
                    e.printStackTrace();
                    Log.getStackTraceString(e);
                    Log.e(TAG, "getExiste: *******************\n\nERROR\n\n**********************************", e);
                    Funciones.CrashlyticsLogException(e);
                }

            }
        } finally {

            // Resources are released in reverse order of creation: cursor, database, then
            // connection. Each is null-checked because the failure may have come before it was
            // created.
            if(cr != null)
                cr.close();

            if(db != null)
                db.close();

            if(oConn != null)
                oConn.close();
        }

        return existe;
    }

    /**
     * Returns the companies due for a visit on the given day. The due date is derived from each
     * company's last visit (ultimavisita), its frequency in weeks (frecuencia) and a weekday
     * number (dias_semana), which is compared against strftime %w values, where 0 is Sunday.
     */
    public List<Empresas> getEmpresasByVisita(Date dia){
        List<Empresas> empresas = new ArrayList<Empresas>();

        List<String> parametros = new ArrayList<String>();
        // The query has three date(?) placeholders, and each takes the same formatted day.
        parametros.add(f.FormatFecha(dia));
        parametros.add(f.FormatFecha(dia));
        parametros.add(f.FormatFecha(dia));

        // Example: last visit on a Monday, frecuencia 2, dias_semana 3. proximafecha is 14 days
        // later, also a Monday (diasemana 1). Because 1 is less than 3, the due date is the last
        // visit plus 2 + 14 = 16 days, a Wednesday. The company is then returned on or after that
        // date when dia is a Wednesday, or a Monday, the weekday of the last visit plus 7 days.
        SQLParam param = new SQLParam();
        // The inner query adds, per company, proximafecha (last visit + frecuencia × 7 days), its
        // weekday diasemana, and ultimodiasemana (the weekday of last visit + 7 days). The outer
        // case picks the due date. A negative dias_semana gives last visit + 7 days. A smaller
        // diasemana moves forward by the gap plus frecuencia weeks. An equal one keeps
        // proximafecha, and a larger one moves proximafecha back by the gap. A company is kept
        // when its due date is on or before dia and dia's weekday equals dias_semana or
        // ultimodiasemana.
        param.SQL = "select * from (select *, case when a.dias_semana<0 then date(ultimavisita,'+7 days') else case when a.diasemana<dias_semana then date(ultimavisita,'+' || (abs(a.dias_semana-a.diasemana)+frecuencia*7) || ' days') else case when a.diasemana=dias_semana then date(proximafecha) else date(proximafecha,'-' || (a.diasemana-a.dias_semana) || ' days') end end end as fechaProximaVisita from (select *, cast (strftime('%w', date(ultimavisita,'+7 days')) as integer) as ultimodiasemana, date(ultimavisita, '+' || ((frecuencia)*7) || ' days' ) as proximafecha, cast (strftime('%w', date(ultimavisita, '+' || (frecuencia*7) || ' days' )) as integer) as diasemana from empresas order by ultimavisita desc ) a) a where a.fechaProximaVisita<=date(?) and (a.dias_semana=cast(strftime('%w', date(?)) as integer) or ultimodiasemana=cast(strftime('%w', date(?)) as integer))";

        param.Params = parametros.toArray(new String[0]);
        Cursor cr = null;

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(param.SQL, param.Params);

            if(cr.moveToFirst())
                do {
                    // Column 0 of select * over the derived tables is the first column of
                    // empresas, read here as the company id.
                    empresas.add(new Empresas(context, f, cuenta, cr.getLong(0)));
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return empresas;
    }

    /**
     * Counts companies either through the word search (tipo true) or through a filter that the
     * caller passes as raw SQL text (tipo false).
     */
    public long getTotalEmpresas(String busqueda, boolean tipo){
        long total = 0;
        SQLParam param = new SQLParam();
        ArrayList<String> parametros = new ArrayList<String>();
        Cursor cr = null;

        if(tipo)
            param = SQLSearchEmpresa(busqueda, true);
        else {
            param.SQL = "Select count(idempresa) as total from empresas where idempresa>0";

            // This profile comparison is case-sensitive, unlike the equalsIgnoreCase check in
            // getTipoCliente. Only exactly "vendedor" limits the count to rows whose idvendedor
            // equals the account's getIdCuenta().
            if(cuenta.getPerfil().equals("vendedor")) {
                param.SQL+=" and idvendedor=?";
                parametros.add(String.valueOf(cuenta.getIdCuenta()));
            }

            // busqueda is appended verbatim, with no separator. The caller's text must therefore
            // start with its own " and ..." and contain no ? placeholders, because parametros
            // holds only the vendor id.
            if(!f.EsVacio(busqueda))
                param.SQL+=busqueda;

            param.Params = parametros.toArray(new String[0]);
        }

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(param.SQL, param.Params);


            if(cr.moveToFirst())
                do {
                    total = cr.getLong(0);
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return total;
    }

    /**
     * Returns companies as Empresas built from column 0. The word-search path returns every match
     * without order or paging. The raw-filter path adds an order chosen by orden and a fixed page
     * of 25 rows.
     */
    public List<Empresas> getEmpresas(String busqueda, boolean tipo, int orden, int paginacion){
        List<Empresas> empresas = new ArrayList<Empresas>();
        ArrayList<String> parametros = new ArrayList<String>();
        SQLParam param = new SQLParam();
        Cursor cr = null;

        if(tipo)
            param =  SQLSearchEmpresa(busqueda, false);
        else {
            param.SQL = "Select idempresa from empresas where idempresa>0";

            if(cuenta.getPerfil().equals("vendedor")) {
                param.SQL+=" and idvendedor=?";
                parametros.add(String.valueOf(cuenta.getIdCuenta()));
            }

            if(!f.EsVacio(busqueda))
                param.SQL+=busqueda;

            // orden 1 is oldest visit first; 3 and 4 sort by name, 5 and 6 by zone. Value 2 and
            // any unlisted value fall back to most recent visit first.
            switch (orden) {
                case 1:
                    param.SQL+=" order by ultimavisita";
                    break;
                case 3:
                    param.SQL+=" order by nombre";
                    break;
                case 4:
                    param.SQL+=" order by nombre desc";
                    break;
                case 5:
                    param.SQL+=" order by idzona";
                    break;
                case 6:
                    param.SQL+=" order by idzona desc";
                    break;
                default:
                    param.SQL+=" order by ultimavisita desc";
                    break;
            }
            // As in getProductos, paginacion is a row offset: 0 gives rows 1 to 25, and 25 gives
            // rows 26 to 50.
            param.SQL+=" limit " + paginacion + ",25";

            param.Params = parametros.toArray(new String[0]);
        }

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(param.SQL, param.Params);

            if(cr.moveToFirst())
                do {
                    empresas.add(new Empresas(context, f, cuenta, cr.getLong(0)));
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return empresas;
    }

    /**
     * Counts products under the brand and manufacturer filters only, with no stock, category or
     * season conditions. Values within each group are ORed, and the two groups are ANDed.
     */
    int getTotalProducto(ArrayList<String> marcas, ArrayList<String> fabricantes){
        List<String> parametros = new ArrayList<String>();
        int total = 0;
        SQLParam param = new SQLParam();
        Cursor cr = null;

        param.SQL = "Select count(idproducto) as total from productos p where idproducto>0";
        param.Params = null;

        if(marcas != null){
            if(marcas.size() > 0){
                StringBuilder builder = new StringBuilder();
                for (String idMarca : marcas){
                    builder.append("p.idmarca=? or ");
                    parametros.add(idMarca);
                }
                // No length check is needed because size > 0 guarantees at least one "p.idmarca=?
                // or " before the trailing " or " is cut.
                param.SQL+= " and (" + builder.substring(0, builder.length()-4) + ")";
            }
        }

        if(fabricantes != null){
            if(fabricantes.size() > 0){
                StringBuilder builder = new StringBuilder();
                for (String idFabricante : fabricantes){
                    builder.append("p.idfabricante=? or ");
                    parametros.add(idFabricante);
                }
                param.SQL+= " and (" + builder.substring(0, builder.length()-4) + ")";
            }
        }

        // Replaces the null set above with the collected values; the array is empty when no filter
        // was given.
        param.Params = parametros.toArray(new String[0]);

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(param.SQL, param.Params);

            if(cr.moveToFirst())
                total = cr.getInt(0);
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return total;
    }

    /**
     * Counts what getProductos would list for the same category, season, company, brand,
     * manufacturer and stock arguments, without ordering or paging.
     */
    public int getTotalProducto(int idCategoria, int idTemporada, long idEmpresa, ArrayList<String> marcas, ArrayList<String> fabricantes, boolean cstock){
        int total = 0;
        String sql;
        Cursor cr = null;

        ArrayList<String> parametros = new ArrayList<String>();

        if(idCategoria == -1 && idEmpresa > 0) {
            parametros.add(String.valueOf(idEmpresa));
            // In the company mode this counts llegaronproductos rows directly, without the join to
            // productos that getProductos uses. A row whose product is missing from productos is
            // therefore counted but not listed.
            sql = "select count(idproducto) as total from llegaronproductos where idempresa=? and eliminado=0";
        } else {

            // The stock conditions and the order of filter placeholders mirror getProductos. A
            // change to either query needs the same change in the other to keep totals and pages
            // consistent.
            if(cstock)
                if(f.CalcularInventario)
                    if(f.VentaxUnidad)
                        sql = "Select count(idproducto) as total from productos p where idproducto>0 and (p.idproducto in (select idproducto from productos_stock where stock>0) or p.idproducto in (select idproducto from productos_unidadstock where stock>0))";
                    else
                        sql = "Select count(idproducto) as total from productos p where idproducto>0 and p.idproducto in (select idproducto from productos_stock where stock>0)";
                else
                    sql = "Select count(idproducto) as total from productos p where idproducto>0 and p.stock>0";
            else
                sql = "Select count(idproducto) as total from productos p where idproducto>0";

            if(idCategoria > 0) {
                sql += " and idcategoria=?";
                parametros.add(String.valueOf(idCategoria));
            }

            if(idTemporada > 0) {
                sql += " and idtemporada=?";
                parametros.add(String.valueOf(idTemporada));
            }

            if(marcas != null)
                if(marcas.size() > 0){
                    StringBuilder builder = new StringBuilder();
                    for (String idMarca : marcas){
                        builder.append("p.idmarca=? or ");
                        parametros.add(idMarca);
                    }
                    sql+= builder.length() > 4 ? " and (" + builder.substring(0, builder.length()-4) + ")" : "";
                }

            if(fabricantes != null)
                if(fabricantes.size() > 0){
                    StringBuilder builder = new StringBuilder();
                    for (String idFabricante : fabricantes){
                        builder.append("p.idfabricante=? or ");
                        parametros.add(idFabricante);
                    }
                    sql+= builder.length() > 4 ? " and (" + builder.substring(0, builder.length()-4) + ")" : "";
                }
        }

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(sql, parametros.toArray(new String[0]));

            if(cr.moveToFirst())
                total = cr.getInt(0);
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return total;
    }

    /**
     * Lists products that arrived for a company and are not yet in that company's basket. The left
     * join on company and product, with "ce.idempresa is null", removes any product already in
     * cestas.
     */
    public List<ProductosSolicitados> getLlegaronProductos(){
        List<ProductosSolicitados> llegaronProductos = new ArrayList<ProductosSolicitados>();
        Cursor cr = null;
        SQLParam param = new SQLParam();
        param.SQL = "Select ll.idproducto, ll.idempresa, ll.idalmacen, ll.idempaque from llegaronproductos ll left join cestas ce on ll.idempresa=ce.idempresa and ll.idproducto=ce.idproducto where ll.eliminado=0 and ce.idempresa is null group by ll.idproducto";
        // Grouping widens with the feature flags: per product, then also per warehouse with
        // MultiAlmacenHabilitado, then per package with VentaxUnidad. Without a flag, the
        // corresponding column is a bare column, so its value comes from one of the grouped rows.
        if(f.MultiAlmacenHabilitado)
            param.SQL+=", ll.idalmacen";
        if(f.VentaxUnidad)
            param.SQL+=", ll.idempaque";

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(param.SQL, param.Params);

            if(cr.moveToFirst())
                do {
                    // Columns are read by position: product, company, warehouse and package.
                    llegaronProductos.add(new ProductosSolicitados(context, f, cuenta, cr.getLong(0), cr.getLong(1), cr.getInt(2), cr.getInt(3)));
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return llegaronProductos;
    }

    /**
     * Session basket total at the stored prices. Each line is quantity × price, less its line
     * discount, plus tax; the lines are summed and then reduced by the session's global discount
     * if cestas_descuentoglobal has a row for it (ifnull falls back to 1). One line of 2 at 10.0,
     * with a 10.0 discount and 16.0 tax, gives 2 × 10 × 0.9 × 1.16 = 20.88. A 5.0 global discount
     * brings it to 19.836.
     */
    public double getTotalOriginalCesta(String idSession){
        double total = 0;
        String sql = "Select sum(cantidad*precio*(1-descuento/100)*(1+impuesto/100)) * ifnull(1-d.descuento_unico/100,1) as total from cestas c left join cestas_descuentoglobal d on c.idsession=d.idsession where c.idsession=?";
        Cursor cr = null;

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(sql, oConn.setParams(idSession));

            if(cr.moveToFirst())
                do {
                    total = cr.getDouble(0);
                }while(cr.moveToNext());
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return total;
    }

    /**
     * Same total as getTotalOriginalCesta, except that with EsMultiple each line is also
     * multiplied by its own tipocambio before summing. Without EsMultiple both methods compute the
     * same value. In the example above, a rate of 2 gives 41.76 before the global discount.
     */
    public double getTotalCesta(String idSession){
        double total = 0;
        String sql = "Select sum(cantidad*precio*(1+impuesto/100)*(1-descuento/100)" + (f.EsMultiple ? "*tipocambio":"") + ") * ifnull(1-d.descuento_unico/100,1) as total from cestas c left join cestas_descuentoglobal d on c.idsession=d.idsession where c.idsession=?";
        Cursor cr = null;

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(sql, oConn.setParams(idSession));

            if(cr.moveToFirst())
                do {
                    total = cr.getDouble(0);
                }while(cr.moveToNext());
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return total;
    }

    /**
     * Returns every company name or every product name, in table order and with duplicates kept.
     */
    public List<String> getSuggestions(Suggestions suggestion){

        List<String> suggestions = new ArrayList<String>();
        String sql = "";

        // Only the Clientes and Productos values set a query.
        switch (suggestion){
            case Clientes:
                sql = "select nombre from empresas";
                break;
            case Productos:
                sql = "select nombre from productos";
                break;
        }

        Cursor cr = null;
        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(sql, null);

            if(cr.moveToFirst())
                do {
                    suggestions.add(cr.getString(0));
                }while(cr.moveToNext());
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return suggestions;
    }

    /**
     * Builds the category list in this order: an entry built with the true flag, then an entry
     * built from the company when it has requested products. After those comes each category whose
     * Categoria has a non-empty name and a total above 0, with promoted categories first and the
     * rest by name.
     */
    public List<Categoria> getCategorias(long idEmpresa, ArrayList<String> marcas, ArrayList<String> fabricantes){
        List<Categoria> categorias = new ArrayList<Categoria>();
        // {marcas} and {fabricantes} sit inside the count subquery in the select list and are
        // filled in once the filters are known. With no filters, both become empty strings and the
        // where clause stays idcategoria>0.
        String sql = "select *, (select count(*) as total from productos p where p.idcategoria=c.idcategoria{marcas}{fabricantes}) as total from categorias c where idcategoria>0";
        String strSQLMarcas = "";
        String strSQLFabricantes = "";

        // Parameters of the {marcas}/{fabricantes} subquery come before those of the where clause
        List<String> parametrosTotal = new ArrayList<String>();
        List<String> parametros = new ArrayList<String>();

        if(marcas != null){
            if(marcas.size() > 0){
                StringBuilder builderT = new StringBuilder();
                StringBuilder builder = new StringBuilder();
                for (String idMarca : marcas){
                    builder.append("p.idmarca=? or ");
                    builderT.append("p.idmarca=? or ");
                    parametros.add(idMarca);
                    parametrosTotal.add(idMarca);
                }
                strSQLMarcas = " and (" + builderT.substring(0,builderT.length()-4) + ")";
                // The statement is rebuilt with a where condition that keeps only categories
                // holding at least one product of the chosen brands. The builderT copy becomes the
                // same condition for the count subquery.
                sql = "select *, (select count(*) as total from productos p where p.idcategoria=c.idcategoria{marcas}{fabricantes}) as total from categorias c where idcategoria>0 and idcategoria in (select idcategoria from productos p where p.idproducto>0 and (" + builder.substring(0,builder.length()-4) + "))";
            }
        }

        if(fabricantes != null){
            if(fabricantes.size() > 0){
                // The manufacturer condition is added to whatever where clause exists. With both
                // filters, a category must hold a product of a chosen brand and a product of a
                // chosen manufacturer, not necessarily the same product.
                sql += " and idcategoria in (select idcategoria from productos p where p.idproducto>0 and (";
                StringBuilder builder = new StringBuilder();
                StringBuilder builderT = new StringBuilder();
                for (String idFabricante : fabricantes){
                    builder.append("p.idfabricante=? or ");
                    builderT.append("p.idfabricante=? or ");
                    parametros.add(idFabricante);
                    parametrosTotal.add(idFabricante);
                }
                strSQLFabricantes = " and (" + builderT.substring(0,builderT.length()-4) + ")";
                sql+= builder.substring(0,builder.length()-4) + "))";
            }
        }
        sql+=" order by c.promocion desc, c.categoria";

        sql = sql.replace("{marcas}", strSQLMarcas).replace("{fabricantes}", strSQLFabricantes);

        // Placeholders bind by position in the SQL text, and the subquery's placeholders come
        // first. With marcas ["3"] and fabricantes ["9"], the array is ["3", "9", "3", "9"]: brand
        // and manufacturer for the count, then brand and manufacturer for the where clause.
        parametrosTotal.addAll(parametros);

        Cursor cr = null;
        try {

            // Built before any query. The size of its requested-products list decides whether the
            // company entry is added, and an exception here leaves the returned list empty.
            Empresas empresa = new Empresas(context, f, cuenta, idEmpresa);
            int total = empresa.getProductosSolicitados().size();

            categorias.add(new Categoria(context, f, cuenta, true, marcas, fabricantes));

            if(total > 0)
                categorias.add(new Categoria(context, f, cuenta, empresa));

            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(sql, parametrosTotal.toArray(new String[0]));

            if(cr.moveToFirst())
                do {
                    // Each Categoria is built from column 0 with the same filters, and only
                    // entries with a name and a total above 0 are kept.
                    Categoria item = new Categoria(context, f, cuenta, cr.getInt(0), marcas, fabricantes);
                    if(!f.EsVacio(item.getNombre()))
                        if(item.getTotal()>0)
                            categorias.add(item);
                }while(cr.moveToNext());
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return categorias;
    }

    /**
     * Same structure as getCategorias, for seasons. An entry built with the true flag comes first,
     * then each season under the filters, ordered by name, using the same subquery-first parameter
     * order.
     */
    public List<Temporadas> getTemporadas(ArrayList<String> marcas, ArrayList<String> fabricantes){
        List<Temporadas> temporadas = new ArrayList<Temporadas>();

        // Parameters of the {marcas}/{fabricantes} subquery come before those of the where clause
        List<String> parametrosTotal = new ArrayList<String>();
        List<String> parametros = new ArrayList<String>();

        SQLParam param = new SQLParam();
        param.SQL = "select *, (select count(idproducto) as total from productos p where p.idtemporada=t.idtemporada{marcas}{fabricantes}) as total from temporadas t where idtemporada>0";
        param.Params = null;

        String strSQLMarcas = "";
        String strSQLFabricantes = "";

        if(marcas != null){
            if(marcas.size() > 0){

                StringBuilder builderT = new StringBuilder();
                StringBuilder builder = new StringBuilder();
                // Unlike getCategorias, the brand condition is appended rather than rebuilding the
                // statement. Here builderT feeds this where clause and builder feeds the count
                // subquery; both hold the same text.
                param.SQL+= " and idtemporada in (select idtemporada from productos p where idproducto>0 and (";

                for (String idMarca : marcas){
                    builderT.append("p.idmarca=? or ");
                    builder.append("p.idmarca=? or ");
                    parametrosTotal.add(idMarca);
                    parametros.add(idMarca);
                }
                strSQLMarcas = " and (" + builder.substring(0,builder.length()-4) + ")";
                param.SQL+= builderT.substring(0,builderT.length()-4) + " ))";
            }
        }

        if(fabricantes != null){
            if(fabricantes.size() > 0){
                param.SQL+= " and idtemporada in (select idtemporada from productos p where idproducto>0 and (";
                StringBuilder builder = new StringBuilder();
                StringBuilder builderT = new StringBuilder();
                for (String idFabricante : fabricantes){
                    builder.append("p.idfabricante=? or ");
                    builderT.append("p.idfabricante=? or ");
                    parametrosTotal.add(idFabricante);
                    parametros.add(idFabricante);
                }
                strSQLFabricantes = " and (" + builder.substring(0,builder.length()-4) + ")";
                param.SQL+= builderT.substring(0,builderT.length()-4) + "))";
            }
        }

        param.SQL+=" order by temporada";

        param.SQL = param.SQL.replace("{marcas}", strSQLMarcas).replace("{fabricantes}", strSQLFabricantes);

        // With marcas ["3", "5"] and no manufacturers, the final array is ["3", "5", "3", "5"].
        parametrosTotal.addAll(parametros);
        param.Params = parametrosTotal.toArray(new String[0]);

        Cursor cr = null;
        // Added before the try, so this entry is present even when the query fails.
        temporadas.add(new Temporadas(context, f, cuenta, true, marcas, fabricantes));
        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(param.SQL, param.Params);

            if(cr.moveToFirst())
                do {
                    Temporadas item = new Temporadas(context, f, cuenta, cr.getInt(0), marcas, fabricantes);
                    if(!f.EsVacio(item.getNombre()))
                        if(item.getTotal()>0)
                            temporadas.add(item);
                }while(cr.moveToNext());
        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return temporadas;
    }

    /**
     * One Cestas per basket line across all sessions, each built from its idcesta.
     */
    public List<Cestas> getCestasAll(){
        List<Cestas> cestas = new ArrayList<Cestas>();
        Cursor cr = null;
        String sql = "Select idcesta from cestas";

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(sql, null);

            if(cr.moveToFirst())
                do {
                    cestas.add(new Cestas(context, f, cuenta, cr.getLong(0)));
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return cestas;
    }

    /**
     * One Cestas per distinct session, built through the constructor that takes a session id
     * string instead of a line id.
     */
    public List<Cestas> getCestas(){
        List<Cestas> cestas = new ArrayList<Cestas>();
        Cursor cr = null;
        String sql = "Select idsession from cestas group by idsession";

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(sql, null);

            if(cr.moveToFirst())
                do {
                    cestas.add(new Cestas(context, f, cuenta, cr.getString(0)));
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return cestas;
    }

    /**
     * Every out-of-stock request row, each built from its own id.
     */
    public List<ProductosAgotadosSolicitados> getProductosAgotadosSolicitadosAll(){
        List<ProductosAgotadosSolicitados> productos = new ArrayList<ProductosAgotadosSolicitados>();

        Cursor cr = null;
        String sql = "Select idproductoagotadosolicitado from productos_agotados_solicitados";

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(sql, null);

            if(cr.moveToFirst())
                do {
                    productos.add(new ProductosAgotadosSolicitados(context, f, cuenta, cr.getLong(0)));
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return productos;
    }

    /**
     * One object per distinct session in the out-of-stock request table, built through the
     * session-id constructor.
     */
    public List<ProductosAgotadosSolicitados> getProductosAgotadosSolicitados(){
        List<ProductosAgotadosSolicitados> productos = new ArrayList<ProductosAgotadosSolicitados>();

        Cursor cr = null;
        String sql = "Select idsession from productos_agotados_solicitados group by idsession";

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(sql, null);

            if(cr.moveToFirst())
                do {
                    productos.add(new ProductosAgotadosSolicitados(context, f, cuenta, cr.getString(0)));
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return productos;
    }

    /**
     * Only an empty session id is thrown to the caller, before any database work. Database errors
     * are reported and return an empty or partial list, as in the other methods.
     */
    public List<ProductosAgotadosSolicitados> getProductosAgotadosSolicitados(String idSession) throws Exception{
        List<ProductosAgotadosSolicitados> productos = new ArrayList<ProductosAgotadosSolicitados>();

        if(f.EsVacio(idSession))
            throw new Exception("Error no se ha detectado el pedido");

        Cursor cr = null;

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            String sql = "Select idproductoagotadosolicitado from productos_agotados_solicitados where idsession=?";

            cr = db.rawQuery(sql, oConn.setParams(idSession));

            if(cr.moveToFirst())
                do {
                    productos.add(new ProductosAgotadosSolicitados(context, f, cuenta, cr.getLong(0)));
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return productos;
    }

    /**
     * Basket lines of one session. As above, only an empty session id is thrown to the caller.
     */
    public List<Cestas> getCestas(String idSession) throws Exception{
        List<Cestas> cestas = new ArrayList<Cestas>();

        if(f.EsVacio(idSession))
            throw new Exception("Error no se ha detectado el pedido");

        ArrayList<String> parametros = new ArrayList<String>();
        parametros.add(idSession);

        Cursor cr = null;
        String sql = "Select idcesta from cestas where idsession=?";
        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(sql, parametros.toArray(new String[0]));

            if(cr.moveToFirst())
                do {
                    cestas.add(new Cestas(context, f, cuenta, cr.getLong(0)));
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return cestas;
    }

    /**
     * Builds one PedidosEnviados per sent-order row from column 1 of select *, so it depends on
     * the table's second column being the value that constructor accepts.
     */
    public List<PedidosEnviados> getPedidosEnviados(){
        List<PedidosEnviados> pedidosEnviados = new ArrayList<PedidosEnviados>();
        Cursor cr = null;
        String sql = "Select * from pedidosenviados";

        try {
            Conexion oConn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = oConn.getReadableDatabase();

            cr = db.rawQuery(sql, null);
            if(cr.moveToFirst())
                do {
                    pedidosEnviados.add(new PedidosEnviados(context, f, cuenta, cr.getString(1)));
                }while(cr.moveToNext());

        } catch (Exception e) {
            f.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if(cr != null)
                cr.close();
        }

        return pedidosEnviados;
    }

    /**
     * Builds the product text search: every word must match, and a word matches when it appears
     * anywhere in nombre, codigoproducto or modelo. Assuming FixSearch leaves the words unchanged,
     * "perno 12" adds two groups of three LIKE tests. The parameters are "%perno%" three times,
     * then "%12%" three times.
     */
    private SQLParam SQLSearchProducto(String busqueda, boolean cstock) {
        String sql = "Select * from productos p where idproducto>0";
        ArrayList<String> parametros = new ArrayList<String>();

        if(!f.EsVacio(busqueda))
            for(String palabra : busqueda.split(" ")){
                palabra = f.FixSearch(palabra);
                if(!f.EsVacio(palabra)) {
                    sql += " and (nombre like ? or codigoproducto like ? or modelo like ?)";
                    parametros.add("%" + palabra + "%");
                    parametros.add("%" + palabra + "%");
                    parametros.add("%" + palabra + "%");
                }
            }

        // The stock conditions have no placeholders, so appending them after the word groups keeps
        // parametros aligned. They are the same three stock forms used in getProductos.
        if(cstock)
            if(f.CalcularInventario)
                if(f.VentaxUnidad)
                    sql+=" and (p.idproducto in (select idproducto from productos_stock where stock>0) or p.idproducto in (select idproducto from productos_unidadstock where stock>0))";
                else
                    sql+=" and p.idproducto in (select idproducto from productos_stock where stock>0)";
            else
                sql+=" and p.stock>0";

        // Because of select *, column 0 is the first productos column. getProductos(busqueda,
        // cstock) reads it as the id, and getTotalProductos counts the rows through idproducto.
        SQLParam param = new SQLParam();
        param.SQL = sql;
        param.Params = parametros.toArray(new String[0]);

        return param;
    }

    /**
     * Company text search: with cantidad the statement counts rows, otherwise it selects whole
     * rows. A "vendedor" profile adds the account id filter first, so that id is the first
     * parameter. Each search word then adds an OR group over nombre, comercial and codigoempresa,
     * and every word must match.
     */
    private SQLParam SQLSearchEmpresa(String busqueda, boolean cantidad) {
        StringBuilder sql = new StringBuilder();
        ArrayList<String> parametros = new ArrayList<String>();

        if(cantidad)
            sql.append("Select count(idempresa) as total from empresas");
        else
            sql.append("Select * from empresas");

        sql.append(" where idempresa>0");

        if(cuenta.getPerfil().equals("vendedor")) {
            sql.append(" and idvendedor=?");
            parametros.add(String.valueOf(cuenta.getIdCuenta()));
        }

        if(!f.EsVacio(busqueda))
            for(String palabra : busqueda.split(" ")){
                palabra = f.FixSearch(palabra);
                if(!f.EsVacio(palabra)) {
                    sql.append(" and (nombre like ? or comercial like ? or codigoempresa like ?)");
                    parametros.add("%" + palabra + "%");
                    parametros.add("%" + palabra + "%");
                    parametros.add("%" + palabra + "%");
                }
            }

        SQLParam param = new SQLParam();
        param.SQL = sql.toString();
        param.Params = parametros.toArray(new String[0]);

        return param;
    }

}
