/*
 * Wraps one catalogue product read from the account's SQLite database. Every constructor fills the
 * fields through Datos; all later queries key off the loaded idproducto, and prioridad when the
 * catalogue is ordered by priority. On top of that row it offers catalogue paging (first, next,
 * previous, position and count under category, season, brand and maker filters), stock reads and
 * writes across packages, units and warehouses, price and tax selection, and factories for related
 * records. Query failures are caught, reported through SendMail and Crashlytics, and leave
 * defaults, so callers get zeros or empty strings instead of exceptions.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dortalia.android.R;
import net.dortalia.android.adapters.EmpaqueStock;
import net.dortalia.android.enumeradores.Config;

@SuppressWarnings("ALL")
public class Productos {

    /**
     * Result holder for the stock lookups; when no matching row is found it keeps Cantidad 0 and
     * empty Empaque and Almacen, which is how a caller can tell that nothing was located.
     */
    public static class Ubicacion
    {
        public double Cantidad = 0;
        public String Empaque = "";
        public String Almacen = "";
    }

    /**
     * The context, account and helper are handed to every database call and to every related
     * object this class builds, so all of them read from the same account's data.
     */
    private final Context context;
    private final Cuentas cuenta;
    private final Funciones funciones;
    /**
     * Built once in each constructor from the configuration at that moment, so a later change to
     * the catalogue ordering does not affect an instance that already exists.
     */
    final Sort sort;

    /**
     * Holds SQL fragments that each end in a single ? placeholder, all on the same column, so the
     * paging queries can swap the ordering column without changing their own text. Callers check
     * whether a fragment contains prioridad to decide whether the bound value is the product's
     * prioridad or its idproducto.
     */
    private class Sort
    {
        public String mayorQue;
        public String menorQue;
        public String mayorIgualQue;
        public String menorIgualQue;
        public String orderByAsc;
        public String orderByDesc;
    }

    /**
     * Loads whatever row SQLite returns first from productos; the query has no order by, so which
     * product that is depends on the table's storage order.
     */
    public Productos(Context context, Funciones funciones, Cuentas cuenta)
    {
        this.context = context;
        this.cuenta = cuenta;
        this.funciones = funciones;
        this.sort = getSort(context, funciones);

        // Datos also runs the unidades fix-up, so even an empty table leaves unidades at 1.
        Datos("Select * from productos limit 0,1");
    }

    /**
     * Loads the product by primary key through the OBTENER query; an id with no row leaves every
     * field reset by Datos.
     */
    public Productos(Context context, Funciones funciones, Cuentas cuenta, long IdProducto)
    {
        this.context = context;
        this.cuenta = cuenta;
        this.funciones = funciones;
        this.sort = getSort(context, funciones);

        Datos(Productos.OBTENER, String.valueOf(IdProducto));
    }

    /**
     * Loads the product by its product code through the CODIGO query; codes with no match reset
     * the fields as in the id constructor.
     */
    public Productos(Context context, Funciones funciones, Cuentas cuenta, String CodigoProducto)
    {
        this.context = context;
        this.cuenta = cuenta;
        this.funciones = funciones;
        this.sort = getSort(context, funciones);

        Datos(Productos.CODIGO, CodigoProducto);
    }

    /**
     * Chooses the ordering column from the catalogue_orderby setting: an empty setting or the
     * value 1 selects p.prioridad, any other value selects p.idproducto.
     */
    public Sort getSort(Context context, Funciones funciones)
    {
        Sort sort = new Sort();
        String orderby = Configuracion.get(context, Config.catalogo_orderby);
        // The setting is read twice, once to test for empty and once for FixInt; for example an
        // empty value yields 1 and thus priority order, while "2" yields id order.
        int OrderBy = (funciones.EsVacio(orderby) ? 1 : funciones.FixInt(Configuracion.get(context, Config.catalogo_orderby)));
        if(OrderBy == 1) {
            sort.mayorQue = "p.prioridad>?";
            sort.menorQue = "p.prioridad<?";
            sort.mayorIgualQue = "p.prioridad>=?";
            sort.menorIgualQue = "p.prioridad<=?";
            sort.orderByAsc = " order by p.prioridad";
            sort.orderByDesc = " order by p.prioridad desc";
        }
        else {
            sort.mayorQue = "p.idproducto>?";
            sort.menorQue = "p.idproducto<?";
            sort.mayorIgualQue = "p.idproducto>=?";
            sort.menorIgualQue = "p.idproducto<=?";
            sort.orderByAsc = " order by p.idproducto";
            sort.orderByDesc = " order by p.idproducto desc";
        }
        return sort;
    }

    /**
     * Primary key of the loaded product; 0 when no row was found, and it is the bound value for
     * nearly every query in this class.
     */
    private long idproducto = 0;
    /**
     * Sort key used instead of idproducto by the paging queries when the catalogue is ordered by
     * priority.
     */
    private long prioridad = 0 ;
    /**
     * Set true when the source column is null or holds anything other than 1, so only an explicit
     * 1 makes this false.
     */
    private boolean noespromocion = false;
    private boolean permitirventaunidad = false;
    private boolean permitirfraccion = false;
    /**
     * Read from column 10 of the product row and exposed through getCantidad; it is independent of
     * stock.
     */
    private double cantidad = 0;
    /**
     * Starts as column 15 of the product row; getStock overwrites it when inventory calculation is
     * on, and returns it unchanged otherwise.
     */
    private double stock = 0;
    /**
     * Datos replaces 0 with 1 after every load, so after construction this is never 0.
     */
    private int unidades = 0;
    private int idcategoria = 0;
    private int idtemporada = 0;
    private int idempaque = 0;
    private int idmarca = 0;
    private int idfabricante = 0;
    private String nombre = "";
    private String peso = "";
    private String codigoproducto = "";
    private String observaciones;
    private String codbarra = "";
    private String modelo = "";
    /**
     * The ten price levels; getPrecio treats only positive values as candidates when it falls back
     * to the lowest or highest price.
     */
    private double precio1 = 0;
    private double precio2 = 0;
    private double precio3 = 0;
    private double precio4 = 0;
    private double precio5 = 0;
    private double precio6 = 0;
    private double precio7 = 0;
    private double precio8 = 0;
    private double precio9 = 0;
    private double precio10 = 0;

    /**
     * Package stock and unit stock are looked up separately, so each may report a different
     * warehouse. The lowest warehouse id with stock wins, and 0 is kept when none has stock.
     */
    public Posiciones getPrimerAlmacenConStock() {
        Posiciones pos = new Posiciones();

        List<String> Params = new ArrayList<>();
        Params.add(String.valueOf(idproducto));

        // Limit 1 with order by idalmacen picks the lowest-numbered warehouse that has package
        // stock above zero.
        String Sql = "select idalmacen, stock as stockEmpaque from productos_stock T1 where stock>0 and idproducto=? order by idalmacen limit 1";
        Cursor c = null;
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase();
            c = db.rawQuery(Sql, Params.toArray(new String[]{}));
            int idAlmacen = 0;
            if(c.moveToFirst())
            {
                    idAlmacen = (c.isNull(0) ? 0 : c.getInt(0));
                    pos.StockEmpaque = (c.isNull(1) ? 0 : c.getDouble(1));
            }
            // The first cursor is closed here because the same variable is reused for the second
            // query; the finally block only sees the last one assigned.
            c.close();

            pos.AlmacenEmpaque = idAlmacen;

            // Same search against the unit stock table, so AlmacenUnidad can differ from
            // AlmacenEmpaque, for example packages in warehouse 2 and loose units in warehouse 1.
            Sql = "select idalmacen, stock as stockUnidades from productos_unidadstock T1 where stock>0 and idproducto=? order by idalmacen limit 1";
            c = db.rawQuery(Sql, Params.toArray(new String[]{}));
            idAlmacen = 0;
            if(c.moveToFirst())
            {
                idAlmacen = (c.isNull(0) ? 0 : c.getInt(0));
                pos.StockUnidad = (c.isNull(1) ? 0 : c.getDouble(1));
            }
            c.close();

            pos.AlmacenUnidad = idAlmacen;

        } catch (Exception ex) {
            Funciones.CrashlyticsLogException(ex);
        } finally {
            // If either query throws, the Posiciones fields not yet assigned keep the values the
            // object was created with.
            if (c != null) {
                c.close();
            }
        }
        return pos;
    }
    /**
     * Picks one of three stock queries by the multi-warehouse flag, the package id and esUnidad,
     * reads only the first row, then names the warehouse and the package for display. With no row
     * found the returned Ubicacion keeps its defaults.
     */
    public Ubicacion getUbicacion(int idAlmacen, int idEmpaque, boolean esUnidad)
    {
        SQLParam param = new SQLParam();
        Ubicacion a = new Ubicacion();
        Cursor c = null;
        try {
            // Multi-warehouse package lookup: searches for a different warehouse than idAlmacen
            // that still has stock.
            if(funciones.MultiAlmacenHabilitado && idEmpaque != 9999 && !esUnidad)
            {
                // Converts each warehouse's stock to whole packages: (packages times unidades plus
                // loose units) divided by unidades, cast to integer. For example 2 packages of 12
                // plus 5 units gives 29 / 12, which ends as 2; warehouses whose result is 0 are
                // skipped.
                param.SQL = "select cast(ifnull((ps.stock*p.unidades+ifnull(pu.stock,0))/p.unidades,0) as integer) as stockResult, ps.idalmacen from productos p left join productos_stock ps on p.idproducto=ps.idproducto left join productos_unidadstock pu on ps.idproducto=pu.idproducto and ps.idalmacen=pu.idalmacen where ps.idproducto=? and not ps.idalmacen=? and stockResult>0 limit 1";
                param.Params = new String[]{ String.valueOf(idproducto), String.valueOf(idAlmacen) };
            }
            else if(idEmpaque != 9999 && esUnidad)
            {
                // Unit lookup stays in the same warehouse idAlmacen and returns its loose unit
                // stock when it is above zero.
                param.SQL = "select stock, idalmacen from productos_unidadstock where idproducto=? and idalmacen=? and stock>0";
                param.Params = new String[]{ String.valueOf(idproducto), String.valueOf(idAlmacen) };
            }
            else
            {
                // The fallback reads package stock from any warehouse and reports warehouse id 0,
                // so the Almacenes object is built for id 0.
                param.SQL = "select stock, 0 as idalmacen from productos_stock where idproducto=? and stock>0";
                param.Params = new String[]{ String.valueOf(idproducto) };
            }

            c = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase().rawQuery(param.SQL, param.Params);
            if(c.moveToFirst())
            {
                a.Cantidad = c.getDouble(0);
                // The second column is the warehouse id from whichever branch ran, and it is
                // resolved to a name through a separate Almacenes object.
                a.Almacen = new Almacenes(context, funciones, cuenta, c.getInt(1)).Nombre;
                // In multi-package mode the package name comes from the product's package record
                // for this warehouse and package, not from the product's own idempaque.
                if(funciones.VentaMultiEmpaque) {
                    a.Empaque = MultiEmpaque(idAlmacen, idEmpaque).Empaque().getNombre();
                }
                else
                {
                    // Unit stock above 1 uses the plural resource, so exactly 1 or a fraction
                    // below it shows the singular label.
                    if(esUnidad)
                        a.Empaque = (c.getDouble(0) > 1 ? context.getString(R.string.UNIDADES) : context.getString(R.string.UNIDAD));
                    else
                        a.Empaque = Empaque().getNombre();
                }
            }
        } catch (Exception ex) {
            funciones.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return a;
    }

    /**
     * Finds another warehouse-and-package combination with stock, excluding the pair that was
     * passed in, and returns its warehouse name, package name and stock expressed in that package.
     */
    public Ubicacion getUbicacionMultiEmpaque(int idAlmacen, int idEmpaque)
    {
        Ubicacion a = new Ubicacion();

        List<String> Params = new ArrayList<>();
        Params.add(String.valueOf(idproducto));
        Params.add(String.valueOf(idEmpaque));
        Params.add(String.valueOf(idAlmacen));

        // The inner query converts raw stock into each package: with inversa=1 stock is multiplied
        // by equivalencia, otherwise divided by it, with 0 treated as 1. For example stock 24 with
        // equivalencia 12 gives 2 packages, or 288 when inversa=1. The outer query drops the
        // excluded pair and rows at zero.
        String Sql = "select * from (" +
                        "select ps.idalmacen, idempaque, (select nombre from almacenes where idalmacen=ps.idalmacen) as almacen, (select empaque from empaques where idempaque=pe.idempaque) as empaque, cast(case when inversa=1 then stock*equivalencia else stock/(case when equivalencia=0 then 1 else equivalencia end) end as int) as stock from productos_stock ps, productos_empaques pe where ps.idproducto=? and ps.idproducto=pe.idproducto group by ps.idalmacen, pe.idempaque" +
                     ") u where not (u.idempaque=? and u.idalmacen=?) and stock>0 limit 1";

        Cursor c = null;
        try {
            c = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase().rawQuery(Sql, Params.toArray(new String[]{}));
            if(c.moveToFirst())
            {
                // With limit 1 this loop reads at most one row.
                do {
                    a.Almacen = c.getString(2);
                    a.Empaque = c.getString(3);
                    a.Cantidad = c.getDouble(4);
                } while(c.moveToNext());
            }
        } catch (Exception ex) {
            funciones.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return a;
    }

    /**
     * Builds a new package record for this product in the given warehouse and package each time it
     * is called, so every call reads the database again.
     */
    public ProductosEmpaques MultiEmpaque(int idAlmacen, int idEmpaque)
    {
        return new ProductosEmpaques(context, funciones, cuenta, idAlmacen, idproducto, idEmpaque);
    }

    /**
     * Returns the company ids that registered interest in this product, keeping only rows not
     * marked as deleted and only companies that have no basket row for the product yet.
     */
    public List<Long> getInteresados()
    {
        List<Long> pedidos = new ArrayList<>();

        Cursor c = null;

        try {
            Conexion conexion = BaseDatos.GetOpenConexion(context, cuenta);
            // The left join with the is null test keeps companies without this product in their
            // basket, and group by makes each company appear once even if it has several rows.
            c = conexion.getReadableDatabase().rawQuery("select ll.idempresa from llegaronproductos ll left join cestas ce on ll.idempresa=ce.idempresa and ll.idproducto=ce.idproducto where ll.idproducto=? and ll.eliminado=0 and ce.idproducto is null group by ll.idempresa", conexion.setParams(String.valueOf(idproducto)));
            if (c.moveToFirst()) {
                do {
                    pedidos.add(c.getLong(0));
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            funciones.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return pedidos;
    }

    /**
     * Returns the products listed for this one in the promociones table, each fully loaded through
     * the id constructor, so each row costs one more query.
     */
    public List<Productos> EnPromocion()
    {
        List<Productos> pedidos = new ArrayList<>();

        Cursor c = null;

        try {
            Conexion conexion = BaseDatos.GetOpenConexion(context, cuenta);
            c = conexion.getReadableDatabase().rawQuery("select idproductospromocion from promociones where idproducto=?", conexion.setParams(String.valueOf(idproducto)));
            if (c.moveToFirst()) {
                do {
                    pedidos.add(new Productos(context, funciones, cuenta, c.getLong(0)));
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            funciones.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return pedidos;
    }

    /**
     * Each call creates a new Promociones object for this product id.
     */
    public Promociones Promocion()
    {
        return new Promociones(context, funciones, cuenta, idproducto);
    }

    public long getIdProducto()
    {
        return this.idproducto;
    }

    /**
     * The single idempaque is refused in multi-package mode because there the package depends on
     * the product's package list instead of one column.
     */
    public int getIdEmpaque() throws Exception {
        if(funciones.VentaMultiEmpaque) {
            throw new Exception(context.getString(R.string.ErrorMultiEmpaque));
        }
        return this.idempaque;
    }

    /**
     * Counts the products that match the filters, with the same filter rules as the paging methods
     * so a caller can show a total next to getPosition. Parameters are appended in the same order
     * as their placeholders, which the bound array depends on.
     */
    public long getSize(int IdCategoria, int IdTemporada, long IdEmpresa, ArrayList<String> Marcas, ArrayList<String> Fabricantes, boolean SoloConStock)
    {
        ArrayList<String> Params = new ArrayList<>();
        long cantidad = 0;
        String Sql;

        // Category -1 together with a positive company id switches to that company's product list
        // and ignores every other filter, including SoloConStock.
        if(IdCategoria == -1 && IdEmpresa > 0) {
            Params.add(String.valueOf(IdEmpresa));
            Sql = "select count(idproducto) from llegaronproductos where idempresa=? and eliminado=0";
        }
        else {
            // The stock filter has three forms: with inventory calculation and unit sales a
            // product counts if either package or unit stock is above zero, with inventory
            // calculation alone only package stock counts, and without it the product's own stock
            // column is used.
            if (SoloConStock) {
                if (funciones.CalcularInventario) {
                    if(funciones.VentaxUnidad)
                        Sql = "select count(idproducto) from productos p " +
                                "where p.idproducto>0 and " +
                                "(p.idproducto in (select idproducto from productos_stock where stock>0) or p.idproducto in (select idproducto from productos_unidadstock where stock>0))";
                    else
                        Sql = "select count(idproducto) from productos p where p.idproducto>0 and p.idproducto in (select idproducto from productos_stock where stock>0)";
                }
                else {
                    // Without inventory calculation the stock column on productos is the only
                    // source checked.
                    Sql = "select count(idproducto) from productos p where p.idproducto>0 and p.stock>0";
                }
            } else {
                Sql = "select count(idproducto) from productos p where p.idproducto>0";
            }

            if (IdCategoria > 0) {
                Sql += " and p.idcategoria=?";
                Params.add(String.valueOf(IdCategoria));
            }

            if (IdTemporada > 0) {
                Sql += " and p.idtemporada=?";
                Params.add(String.valueOf(IdTemporada));
            }

            // Brands are combined with OR among themselves and the group is joined to the rest
            // with AND; the same holds for makers below.
            if (Marcas != null && Marcas.size() > 0) {
                StringBuilder WhereMarcas = new StringBuilder();
                for (String s : Marcas) {
                    WhereMarcas.append("p.idmarca=? or ");
                    Params.add(s);
                }
                // The trailing " or " is four characters long and is cut off; for two brands
                // "p.idmarca=? or p.idmarca=? or " becomes " and (p.idmarca=? or p.idmarca=?)".
                Sql += WhereMarcas.length() > 4 ? " and (" + WhereMarcas.substring(0, WhereMarcas.length() - 4) + ")" : "";
            }

            if (Fabricantes != null && Fabricantes.size() > 0) {
                StringBuilder WhereFabricantes = new StringBuilder();
                for (String s : Fabricantes) {
                    WhereFabricantes.append("p.idfabricante=? or ");
                    Params.add(s);
                }
                Sql += WhereFabricantes.length() > 4 ? " and (" + WhereFabricantes.substring(0, WhereFabricantes.length() - 4) + ")" : "";
            }
        }

        Cursor c = null;
        try {
            Conexion conexion = BaseDatos.GetOpenConexion(context, cuenta);
            c = conexion.getReadableDatabase().rawQuery(Sql, Params.toArray(new String[]{}));
            if (c.moveToFirst()) {
                do {
                    cantidad = c.getLong(0);
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            funciones.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cantidad;
    }

    /**
     * Returns how many filtered products have a sort key at or below the current product's key,
     * which is its 1-based place in the ascending catalogue; with priorities 5, 10 and 15 and the
     * current one at 10 the result is 2.
     */
    public int getPosition(int IdCategoria, int IdTemporada, long IdEmpresa, ArrayList<String> Marcas, ArrayList<String> Fabricantes)
    {
        ArrayList<String> Params = new ArrayList<>();
        int cantidad = 0;
        String Sql;

        // In company mode this counts every row of the company's list, without the current product
        // being used at all.
        if(IdCategoria == -1 && IdEmpresa > 0) {
            Params.add(String.valueOf(IdEmpresa));
            Sql = "select count(idproducto) from llegaronproductos where idempresa=?";
        }
        else {
            // The counted column follows the sort column, chosen by looking for prioridad in the
            // fragment, and the fragment supplies the <=? comparison.
            Sql = "select count(" + (sort.menorIgualQue.toLowerCase(Locale.ROOT).contains("prioridad") ? "p.prioridad" : "p.idproducto") + ") from productos p where " + sort.menorIgualQue;
            // The bound value must be the same field as the compared column, otherwise priorities
            // would be compared against ids.
            if(sort.menorIgualQue.toLowerCase(Locale.ROOT).contains("prioridad"))
                Params.add(String.valueOf(prioridad));
            else
                Params.add(String.valueOf(idproducto));

            if (IdCategoria > 0) {
                Sql += " and p.idcategoria=?";
                Params.add(String.valueOf(IdCategoria));
            }

            if (IdTemporada > 0) {
                Sql += " and p.idtemporada=?";
                Params.add(String.valueOf(IdTemporada));
            }

            if (Marcas != null && Marcas.size() > 0) {
                StringBuilder WhereMarcas = new StringBuilder();
                for (String s : Marcas) {
                    WhereMarcas.append("p.idmarca=? or ");
                    Params.add(s);
                }
                Sql += WhereMarcas.length() > 4 ? " and (" + WhereMarcas.substring(0, WhereMarcas.length() - 4) + ")" : "";
            }

            if (Fabricantes != null && Fabricantes.size() > 0) {
                StringBuilder WhereFabricantes = new StringBuilder();
                for (String s : Fabricantes) {
                    WhereFabricantes.append("p.idfabricante=? or ");
                    Params.add(s);
                }
                Sql += WhereFabricantes.length() > 4 ? " and (" + WhereFabricantes.substring(0, WhereFabricantes.length() - 4) + ")" : "";
            }

            Sql += sort.orderByDesc;
        }

        Cursor c = null;

        try {
            Conexion conexion = BaseDatos.GetOpenConexion(context, cuenta);
            c = conexion.getReadableDatabase().rawQuery(Sql, Params.toArray(new String[]{}));

            if (c.moveToFirst()) {
                do {
                    cantidad = c.getInt(0);
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            funciones.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cantidad;
    }

    /**
     * Photos live in the setup database rather than the account database, so they are keyed by the
     * account's subdomain as well as the product id.
     */
    public List<ProductosFotos> getFotos(boolean SoloLaPrimera)
    {
        List<ProductosFotos> fotos = new ArrayList<>();
        String Sql = (SoloLaPrimera ? "Select * from productos_fotos where subdominio=? and idproducto=? order by idproductofoto limit 1" : "Select * from productos_fotos where subdominio=? and idproducto=? order by idproductofoto");
        // Unlike the other queries this one has no try block, so an error here reaches the caller.
        Conexion conexion = BaseDatos.GetSetupConexion(context);
        Cursor c = conexion.getReadableDatabase().rawQuery(Sql, conexion.setParams(cuenta.getSubDominio(), String.valueOf(idproducto)));
        if (c.moveToFirst()) {
            do {
                fotos.add(new ProductosFotos(context, funciones, cuenta, c.getInt(c.getColumnIndex("idproductofoto"))));
            } while (c.moveToNext());
        }
        else {
            // With no photos a ProductosFotos for id 0 is added, so the list always holds at least
            // one entry.
            fotos.add(new ProductosFotos(context, funciones, cuenta, 0L));
        }
        c.close();
        return fotos;
    }

    /**
     * Returns the id of the next product after the current one in the chosen sort order under the
     * same filters, or 0 when the current product is the last.
     */
    public long getIdNext(int IdCategoria, int IdTemporada, long IdEmpresa, ArrayList<String> Marcas, ArrayList<String> Fabricantes)
    {
        ArrayList<String> Params = new ArrayList<>();
        long cantidad = 0;
        String Sql;

        // Company mode steps by idproducto within the company's list, whatever ordering the
        // catalogue is set to.
        if(IdCategoria == -1 && IdEmpresa > 0) {
            Params.add(String.valueOf(idproducto));
            Params.add(String.valueOf(IdEmpresa));
            Sql = "select idproducto from llegaronproductos where idproducto>? and idempresa=? limit 1";
        }
        else {
            // The strict greater-than fragment, the ascending order and limit 1 together pick the
            // immediate successor.
            Sql = "select idproducto from productos p where " + sort.mayorQue;
            if(sort.mayorQue.toLowerCase(Locale.ROOT).contains("prioridad"))
                Params.add(String.valueOf(prioridad));
            else
                Params.add(String.valueOf(idproducto));

            if (IdCategoria > 0) {
                Sql += " and p.idcategoria=?";
                Params.add(String.valueOf(IdCategoria));
            }

            if (IdTemporada > 0) {
                Sql += " and p.idtemporada=?";
                Params.add(String.valueOf(IdTemporada));
            }

            if (Marcas != null && Marcas.size() > 0) {
                StringBuilder WhereMarcas = new StringBuilder();
                for (String s : Marcas) {
                    WhereMarcas.append("p.idmarca=? or ");
                    Params.add(s);
                }
                Sql += WhereMarcas.length() > 4 ? " and (" + WhereMarcas.substring(0, WhereMarcas.length() - 4) + ")" : "";
            }

            if (Fabricantes != null && Fabricantes.size() > 0) {
                StringBuilder WhereFabricantes = new StringBuilder();
                for (String s : Fabricantes) {
                    WhereFabricantes.append("p.idfabricante=? or ");
                    Params.add(s);
                }
                Sql += WhereFabricantes.length() > 4 ? " and (" + WhereFabricantes.substring(0, WhereFabricantes.length() - 4) + ")" : "";
            }

            // Order and limit are appended after all filters so the WHERE clause is complete
            // first.
            Sql += sort.orderByAsc;
            Sql += " limit 1";
        }

        Cursor c = null;
        try {
            c = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase().rawQuery(Sql, Params.toArray(new String[] {}));
            if (c.moveToFirst()) {
                do {
                    cantidad = c.getLong(0);
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            funciones.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cantidad;
    }

    /**
     * Finds the first product in sort order that matches the filters and loads it into this
     * instance, replacing the current product.
     */
    public void SelectFirst(long IdProducto, int IdCategoria, int IdTemporada, long IdEmpresa, ArrayList<String> Marcas, ArrayList<String> Fabricantes)
    {
        ArrayList<String> Params = new ArrayList<>();
        long cantidad = 0;
        String Sql;

        if(IdCategoria == -1 && IdEmpresa > 0) {
            Params.add(String.valueOf(IdEmpresa));
            Sql = "select idproducto from llegaronproductos where idempresa=? limit 1";
        }
        else {
            // Binding 0 to the >= fragment lets any non-negative key pass, and it serves as the
            // first condition for the filters to join with AND.
            Sql = "select idproducto from productos p where " + sort.mayorIgualQue;
            Params.add(String.valueOf(0));

            // A positive IdProducto narrows the search to that one product, so the call loads it
            // only if it also passes the filters.
            if(IdProducto > 0) {
                Sql += " and p.idproducto=?";
                Params.add(String.valueOf(IdProducto));
            }

            if (IdCategoria > 0) {
                Sql += " and p.idcategoria=?";
                Params.add(String.valueOf(IdCategoria));
            }

            if (IdTemporada > 0) {
                Sql += " and p.idtemporada=?";
                Params.add(String.valueOf(IdTemporada));
            }

            if (Marcas != null && Marcas.size() > 0) {
                StringBuilder WhereMarcas = new StringBuilder();
                for (String s : Marcas) {
                    WhereMarcas.append("p.idmarca=? or ");
                    Params.add(s);
                }
                Sql += WhereMarcas.length() > 4 ? " and (" + WhereMarcas.substring(0, WhereMarcas.length() - 4) + ")" : "";
            }

            if (Fabricantes != null && Fabricantes.size() > 0) {
                StringBuilder WhereFabricantes = new StringBuilder();
                for (String s : Fabricantes) {
                    WhereFabricantes.append("p.idfabricante=? or ");
                    Params.add(s);
                }
                Sql += WhereFabricantes.length() > 4 ? " and (" + WhereFabricantes.substring(0, WhereFabricantes.length() - 4) + ")" : "";
            }

            Sql += sort.orderByAsc;
            Sql += " limit 1";
        }

        Cursor c = null;
        try {
            c = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase().rawQuery(Sql, Params.toArray(new String[] {}));
            if (c.moveToFirst()) {
                do {
                    cantidad = c.getLong(0);
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            funciones.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // When no row matched, cantidad is still 0 and getDatos(0) runs, which resets the fields
        // unless a product with id 0 exists.
        getDatos(cantidad);
    }

    /**
     * Returns the id of the previous product before the current one, or 0 when the current product
     * is the first.
     */
    public long getIdBack(int IdCategoria, int IdTemporada, long IdEmpresa, ArrayList<String> Marcas, ArrayList<String> Fabricantes)
    {
        ArrayList<String> Params = new ArrayList<>();
        long cantidad = 0;
        String Sql;

        if(IdCategoria == -1 && IdEmpresa > 0) {
            Params.add(String.valueOf(idproducto));
            Params.add(String.valueOf(IdEmpresa));
            Sql = "select idproducto from llegaronproductos where idproducto<? and idempresa=? order by idproducto desc limit 1";
        }
        else {
            // A strict less-than test paired with descending order and limit 1 picks the nearest
            // smaller key.
            Sql = "select idproducto from productos p where " + sort.menorQue;
            if(sort.menorQue.toLowerCase(Locale.ROOT).contains("prioridad"))
                Params.add(String.valueOf(prioridad));
            else
                Params.add(String.valueOf(idproducto));

            if (IdCategoria > 0) {
                Sql += " and p.idcategoria=?";
                Params.add(String.valueOf(IdCategoria));
            }
            if (IdTemporada > 0) {
                Sql += " and p.idtemporada=?";
                Params.add(String.valueOf(IdTemporada));
            }

            if (Marcas != null && Marcas.size() > 0) {
                StringBuilder WhereMarcas = new StringBuilder();
                for (String s : Marcas) {
                    WhereMarcas.append("p.idmarca=? or ");
                    Params.add(s);
                }
                Sql += WhereMarcas.length() > 4 ? " and (" + WhereMarcas.substring(0, WhereMarcas.length() - 4) + ")" : "";
            }

            if (Fabricantes != null && Fabricantes.size() > 0) {
                StringBuilder WhereFabricantes = new StringBuilder();
                for (String s : Fabricantes) {
                    WhereFabricantes.append("p.idfabricante=? or ");
                    Params.add(s);
                }

                Sql += WhereFabricantes.length() > 4 ? " and (" + WhereFabricantes.substring(0, WhereFabricantes.length() - 4) + ")" : "";
            }

            // Descending order is what makes limit 1 return the closest predecessor instead of the
            // very first product.
            Sql += sort.orderByDesc;
            Sql += " limit 1";
        }

        Cursor c = null;
        try {
            c = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase().rawQuery(Sql, Params.toArray(new String[] {}));
            if (c.moveToFirst()) {
                do {
                    cantidad = c.getLong(0);
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            funciones.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cantidad;
    }

    public String getObservaciones()
    {
        return this.observaciones;
    }

    public boolean getNoEsPromocion()
    {
        return this.noespromocion;
    }

    public String getCodigoProducto()
    {
        return this.codigoproducto;
    }

    public String getCodigoBarra()
    {
        return this.codbarra;
    }

    /**
     * Both queries select every column, and Datos reads many of them by position, so the productos
     * column order must stay as Datos expects.
     */
    private static final String OBTENER = "Select * from productos p where p.idproducto=?";
    private final static  String CODIGO = "Select * from productos p where p.codigoproducto=?";

    public String getNombre()
    {
        return this.nombre;
    }

    /**
     * Picks a price from the ten levels. A recognised TipoPrecio such as "precio3" is used
     * directly; otherwise the default setting decides, where a named level, "bajo" for the lowest
     * positive price or anything else for the highest positive price are supported. A result of 0
     * is then replaced as described below.
     */
    public double getPrecio(String TipoPrecio) throws Exception {
        if(funciones.VentaMultiEmpaque) {
            throw new Exception(context.getString(R.string.ErrorPrecioMultiEmpaque));
        }

        // Which default is used depends on whether a TipoPrecio was given: an empty one uses
        // PrecioDefault, a non-empty one uses TipoPrecioDefault.
        String PrecioPorDefecto;
        if(funciones.EsVacio(TipoPrecio))
            PrecioPorDefecto = funciones.PrecioDefault;
        else
            PrecioPorDefecto = funciones.TipoPrecioDefault;

        // With neither default configured, "alto" is used, which reaches the highest-price branch.
        if(funciones.EsVacio(PrecioPorDefecto))
            PrecioPorDefecto = "alto";

        // Only positive prices are candidates, so a level at 0 can never be the minimum picked by
        // "bajo".
        List<Double> preciosEnLista = new ArrayList<>();
        if(this.precio1 > 0) preciosEnLista.add(this.precio1);
        if(this.precio2 > 0) preciosEnLista.add(this.precio2);
        if(this.precio3 > 0) preciosEnLista.add(this.precio3);
        if(this.precio4 > 0) preciosEnLista.add(this.precio4);
        if(this.precio5 > 0) preciosEnLista.add(this.precio5);
        if(this.precio6 > 0) preciosEnLista.add(this.precio6);
        if(this.precio7 > 0) preciosEnLista.add(this.precio7);
        if(this.precio8 > 0) preciosEnLista.add(this.precio8);
        if(this.precio9 > 0) preciosEnLista.add(this.precio9);
        if(this.precio10 > 0) preciosEnLista.add(this.precio10);

        double Precio;

        // A TipoPrecio such as "precio4" is used even if that level is 0, leaving the zero check
        // below to replace it.
        switch(TipoPrecio) {
            case "precio1":
                Precio = this.precio1;
                break;
            case "precio2":
                Precio = this.precio2;
                break;
            case "precio3":
                Precio = this.precio3;
                break;
            case "precio4":
                Precio = this.precio4;
                break;
            case "precio5":
                Precio = this.precio5;
                break;
            case "precio6":
                Precio = this.precio6;
                break;
            case "precio7":
                Precio = this.precio7;
                break;
            case "precio8":
                Precio = this.precio8;
                break;
            case "precio9":
                Precio = this.precio9;
                break;
            case "precio10":
                Precio = this.precio10;
                break;
            default:
                // Sin tipo de precio reconocido se usa el precio por defecto
                switch (PrecioPorDefecto) {
                    case "precio1":
                        Precio = this.precio1;
                        break;
                    case "precio2":
                        Precio = this.precio2;
                        break;
                    case "precio3":
                        Precio = this.precio3;
                        break;
                    case "precio4":
                        Precio = this.precio4;
                        break;
                    case "precio5":
                        Precio = this.precio5;
                        break;
                    case "precio6":
                        Precio = this.precio6;
                        break;
                    case "precio7":
                        Precio = this.precio7;
                        break;
                    case "precio8":
                        Precio = this.precio8;
                        break;
                    case "precio9":
                        Precio = this.precio9;
                        break;
                    case "precio10":
                        Precio = this.precio10;
                        break;
                    // For example positive prices 8 and 12 give 8; with no positive price precio1
                    // is returned as it is.
                    case "bajo":
                        Precio = (preciosEnLista.size() > 0 ? Collections.min(preciosEnLista) : this.precio1);
                        break;
                    default:
                        // This also covers "alto" and any unknown value; positive prices 8 and 12
                        // give 12.
                        Precio = (preciosEnLista.size() > 0 ? Collections.max(preciosEnLista) : this.precio1);
                        break;
                }
                break;
        }

        // Como fue dada la posibilidad de seleccionar un precio y el mismo este en cero, entoces el precio seteado es el mayor de los precios (si existe)
        if(Precio == 0 && preciosEnLista.size() > 0)
            Precio = Collections.max(preciosEnLista);
        else if(Precio == 0)
            Precio=this.precio1;
        return Precio;
    }

    public String getPesoUnidad() {
        return this.peso;
    }

    /**
     * Extracts the leading number from the weight text, for example "1,5kg" yields "1,5" for
     * FixDouble, and returns 0 when the text has no number followed by a word character.
     */
    public double getPeso() {
        // The pattern is compiled on each call; group 1 is the number with an optional separator,
        // group 2 the unit suffix.
        Pattern p = Pattern.compile("(\\d+[.|,]?\\d*)(\\w+)");

        Matcher m = p.matcher(this.peso);
        // find looks anywhere in the text, so "aprox 500g" still yields 500.
        if(m.find()) {
            return funciones.FixDouble(m.group(1));
        }
        return 0;
    }

    public int getUnidades() { return this.unidades; }
    public double getCantidad() { return this.cantidad; }
    public String getModelo()
    {
        return this.modelo;
    }

    /**
     * Returns the tax rate for this product. In multi-currency mode the product's rate class is
     * mapped to the rate of the given currency; otherwise the rate is read from status rows. Any
     * unmatched case leaves 0.
     */
    public double getImpuesto(String MonedaDefault)
    {
        double Impuesto = 0;

        // Si estoy en un modelo multi moneda, entonces debo buscar el impuesto de la moneda seleccionada (MonedaDefault) y no el impuesto general de la empresa
        if (funciones.EsMultiple) {
            Monedas monedas = new Monedas(funciones);
            monedas.getDatos(MonedaDefault);
            Cursor c = null;
            // Starts as "exento", which matches none of the branches below, so a missing product
            // row yields 0 tax.
            String tasa = "exento";
            try {
                Conexion conexion = BaseDatos.GetOpenConexion(context, cuenta);
                c = conexion.getReadableDatabase().rawQuery("select tasa from productos p where p.idproducto=?", conexion.setParams(String.valueOf(idproducto)));
                if (c.moveToFirst()) {
                    tasa = c.getString(0);
                }
            } catch (Exception ex) {
                funciones.SendMail(cuenta, ex);
                Funciones.CrashlyticsLogException(ex);
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // The class names are compared ignoring case, so "Normal" and "normal" give the same
            // rate.
            if(tasa.equalsIgnoreCase("reducida1")) {
                Impuesto = monedas.TasaReducida1;
            }
            else if(tasa.equalsIgnoreCase("reducida2")) {
                Impuesto = monedas.TasaReducida2;
            }
            else if(tasa.equalsIgnoreCase("normal")) {
                Impuesto = monedas.TasaNormal;
            }
        }
        else
        {
            Cursor c = null;
            try {
                Conexion conexion = BaseDatos.GetOpenConexion(context, cuenta);
                // Status rows named with a "tasa" prefix hold the rate value in observaciones; the
                // product's class is prefixed the same way to match, for example class "normal"
                // matches the row named "tasanormal".
                c = conexion.getReadableDatabase().rawQuery("select ss.valor from productos p, (select s.nombre as tasa, observaciones as valor from status s where nombre like 'tasa%') as ss where p.idproducto=? and 'tasa' || p.tasa=ss.tasa", conexion.setParams(String.valueOf(idproducto)));
                if (c.moveToFirst()) {
                    // Only the first matching status row is used.
                    Impuesto = c.getDouble(0);
                }
            } catch (Exception ex) {
                funciones.SendMail(cuenta, ex);
                Funciones.CrashlyticsLogException(ex);
            } finally {
                if (c != null) {
                    c.close();
                }
            }

        }
        return Impuesto;
    }

    /**
     * Each of these builds a fresh related object from the stored id on every call; category and
     * season get empty brand and maker filter lists.
     */
    public Categoria categoria() { return new Categoria(context, funciones, cuenta, this.idcategoria, new ArrayList<String>(), new ArrayList<String>()); }
    public Marcas Marca() { return new Marcas(context, funciones, cuenta, this.idmarca); }
    public Fabricantes Fabricante() { return new Fabricantes(context, funciones, cuenta, this.idfabricante); }
    public Temporadas Temporada() { return new Temporadas(context, funciones, cuenta, this.idtemporada, new ArrayList<String>(), new ArrayList<String>()); }
    /**
     * In multi-package mode this throws, so callers in that mode must use MultiEmpaque instead.
     */
    public Empaques Empaque() throws Exception {
        if(funciones.VentaMultiEmpaque) {
            throw new Exception(context.getString(R.string.ErrorMultiEmpaque));
        }
        return new Empaques(context, funciones, cuenta, this.idempaque);
    }

    /**
     * Returns stock for the given warehouse and package, with the query chosen from the inventory,
     * unit-sale, multi-package and multi-warehouse flags in that order. The result is also stored
     * in the stock field. Without inventory calculation nothing is queried and the loaded stock is
     * returned.
     */
    public double getStock(int IdAlmacen, int IdEmpaque)
    {
        String Sql;

        // Each branch below builds its own parameter list, ordered to match its placeholders.
        if(funciones.CalcularInventario) {
            List<String> Params = new ArrayList<>();

            // Unit sale with package id 9999 reports total loose units: unit stock plus package
            // stock times unidades, for example 2 packages of 12 plus 5 units gives 29.
            if (funciones.VentaxUnidad && IdEmpaque == 9999) {
                if (funciones.MultiAlmacenHabilitado) {
                    Params.add(String.valueOf(IdAlmacen));
                    Params.add(String.valueOf(IdAlmacen));
                    // The warehouse id is bound twice, once inside the subquery and once in the
                    // join, followed by the product id for the final where, matching the three
                    // placeholders in order.
                    Sql = "select ifnull(pu.stock, 0)+ifnull(ps.stock*ps.unidades, 0) as unidadesstock from (select ps.idproducto, ps.stock, p.unidades from productos p, productos_stock ps where p.idproducto=ps.idproducto and ps.idalmacen=?) ps left join productos_unidadstock pu on ps.idproducto=pu.idproducto and pu.idalmacen=? where ps.idproducto=?";
                } else {
                    // Without multi-warehouse no warehouse filter applies, so only the first
                    // joined row is read.
                    Sql = "select ifnull(pu.stock, 0)+ifnull(ps.stock*ps.unidades, 0) as unidadesstock from (select ps.idproducto, ps.stock, p.unidades from productos p, productos_stock ps where p.idproducto=ps.idproducto) ps left join productos_unidadstock pu on ps.idproducto=pu.idproducto where ps.idproducto=?";
                }
                Params.add(String.valueOf(idproducto));
            }
            else if (funciones.VentaMultiEmpaque)
            {
                // Product, then package, then the optional warehouse, in the order the
                // placeholders appear.
                Params.add(String.valueOf(idproducto));
                Params.add(String.valueOf(IdEmpaque));

                // A positive warehouse limits the conversion to that warehouse; otherwise the
                // first matching row from any warehouse is used.
                if(IdAlmacen > 0) {
                    Params.add(String.valueOf(IdAlmacen));
                    Sql = "select cast(ifnull(case when inversa=1 then stock * equivalencia else stock/(case when equivalencia=0 then 1 else equivalencia end) end,0) as int) from productos_stock ps left join productos_empaques pe on ps.idproducto=pe.idproducto where ps.idproducto=? and pe.idempaque=? and ps.idalmacen=?";
                }
                else {
                    Sql = "select cast(ifnull(case when inversa=1 then stock * equivalencia else stock/(case when equivalencia=0 then 1 else equivalencia end) end,0) as int) from productos_stock ps left join productos_empaques pe on ps.idproducto=pe.idproducto where ps.idproducto=? and pe.idempaque=?";
                }
            }
            else if (funciones.MultiAlmacenHabilitado && IdAlmacen > 0) {
                // Raw package stock for one warehouse with no unit conversion.
                Params.add(String.valueOf(idproducto));
                Params.add(String.valueOf(IdAlmacen));
                Sql = "Select stock from productos_stock where idproducto=? and idalmacen=?";
            }
            else {
                // Unit sale without the 9999 package expresses stock in packages: packages plus
                // loose units divided by unidades.
                if (funciones.VentaxUnidad) {
                    // With fractions allowed the result keeps its fraction, for example 2.5
                    // packages; the cast form truncates the same value to 2.
                    Sql = (this.permitirfraccion ?
                            "select ifnull(ps.stock + ifnull(pu.stock,0)/ps.unidades,0) from (select ps.idproducto, ps.stock, p.unidades from productos p, productos_stock ps where p.idproducto=? and p.idproducto=ps.idproducto) ps left join productos_unidadstock pu on ps.idproducto=pu.idproducto;" :
                            "select cast(ifnull(ps.stock + ifnull(pu.stock,0)/ps.unidades,0) as int) from (select ps.idproducto, ps.stock, p.unidades from productos p, productos_stock ps where p.idproducto=? and p.idproducto=ps.idproducto) ps left join productos_unidadstock pu on ps.idproducto=pu.idproducto;");
                    Params.add(String.valueOf(idproducto));
                } else {
                    Params.add(String.valueOf(idproducto));
                    Sql = "Select stock from productos_stock where idproducto=?";
                }
            }

            Cursor c = null;
            try {
                c = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase().rawQuery(Sql, Params.toArray(new String[]{}));
                if (c.moveToFirst()) {
                    // Only the first row is read; no row at all sets the stock to 0, while an
                    // exception leaves the previous value in place.
                    stock = c.getDouble(0);
                } else
                    stock = 0;
            } catch (Exception ex) {
                funciones.SendMail(cuenta, ex);
                Funciones.CrashlyticsLogException(ex);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // Values below 0.009, negatives included, are treated as no stock.
            if (stock < 0.009)
                stock = 0;
        }
        // Rounding to five decimals with HALF_EVEN removes floating-point noise, so a value such
        // as 2.4999999999 returns as 2.5.
        return new BigDecimal(stock).setScale(5, RoundingMode.HALF_EVEN).doubleValue();
    }

    /**
     * Returns the first package or unit with available stock together with its quantity, for
     * display. When no row matches, the EmpaqueStock keeps its initial values.
     */
    public EmpaqueStock getFindStock()
    {
        EmpaqueStock Empaque = new EmpaqueStock();

        Cursor c = null;
        String Sql;

        if(funciones.VentaMultiEmpaque)
        {
            // Multi-package mode converts stock into each package and orders by equivalencia then
            // inversa, so the first package with stock above zero is the one listed first under
            // that order.
            Sql = "select (select empaque from empaques where idempaque=pe.idempaque) as empaque, cast(ifnull(case when inversa=1 then stock * equivalencia else stock/(case when equivalencia=0 then 1 else equivalencia end) end,0) as int) as disponible from productos_stock ps left join productos_empaques pe where ps.idproducto=pe.idproducto and ps.idproducto=? and ps.stock>0 group by pe.idempaque having disponible>0 order by equivalencia, inversa limit 1";
        }
        else if (funciones.VentaxUnidad) {
            // In unit-sale mode a positive package stock is reported with the package name;
            // otherwise the literal label UNIDAD with the loose unit stock.
            Sql = "select case when empaque>0 then (select empaque from empaques where idempaque=a.idempaque) else 'UNIDAD' end as nombre, case when empaque>0 then empaque else unidades end as stock from (select p.idempaque, ps.stock as empaque, pu.stock as unidades from productos_unidadstock pu left join productos_stock ps on pu.idproducto=ps.idproducto, productos p where p.idproducto=? and (ps.idproducto=p.idproducto or pu.idproducto=p.idproducto)) a";
        }
        else
        {
            // The plain mode uses the stock column on productos and the name of the product's own
            // package.
            Sql = "select (select empaque from empaques where idempaque=p.idempaque) as nombre, stock from productos p where p.idproducto=?";
        }

        try {
            c = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase().rawQuery(Sql, new String[]{ String.valueOf(idproducto) });
            if(c.moveToFirst())
            {
                Empaque.Nombre = c.getString(0);
                Empaque.Stock = c.getDouble(1);
            }
        } catch (Exception ex) {
            // The query text is sent with the error report so the failing branch can be told
            // apart.
            funciones.SendMail(cuenta, ex, Sql);
            Funciones.CrashlyticsLogException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return Empaque;
    }

    // Carga los datos del producto por su Id

    public void getDatos(long IdProducto) {
        Datos(Productos.OBTENER, String.valueOf(IdProducto));
    }

    // Carga los datos del producto por su código

    public void getDatos(String CodigoProducto) {
        Datos(Productos.CODIGO, CodigoProducto);
    }

    /**
     * Each call creates a new per-unit price object for this product and price type.
     */
    public PreciosxUnidad getPrecioxUnidad(String TipoPrecio)
    {
        return new PreciosxUnidad(context, funciones, cuenta, idproducto, TipoPrecio);
    }

    /**
     * Adds cantidad to the stock row chosen by package and warehouse, inserting the row when none
     * exists in the unit and multi-warehouse branches. The product is reloaded afterwards, even
     * when the write failed.
     */
    public void UpdateStock(double cantidad, int IdAlmacen, int IdEmpaque)
    {
        try {
            Conexion conexion = BaseDatos.GetOpenConexion(context, cuenta);
            String Sql;

            List<String> Params = new ArrayList<>();
            // The first two parameters are shared by every branch: amount then product, matching
            // stock=stock+? and idproducto=? as well as the column order of the inserts.
            Params.add(String.valueOf(cantidad));
            Params.add(String.valueOf(idproducto));

            // Package id 9999 always writes to the unit stock table, whatever the other flags say.
            if (IdEmpaque == 9999) {
                String ExisteSql = "Select * from productos_unidadstock where idproducto=?";
                List<String> ParamsExiste = new ArrayList<>();
                ParamsExiste.add(String.valueOf(idproducto));
                // With no warehouse given, the existence check accepts any row for the product.
                if (IdAlmacen > 0) {
                    ExisteSql = "Select * from productos_unidadstock where idproducto=? and idalmacen=?";
                    ParamsExiste.add(String.valueOf(IdAlmacen));
                }

                // Decides between adding to the existing row and creating it with cantidad as its
                // starting stock.
                if (BaseDatos.Existe(context, funciones, cuenta, ExisteSql, ParamsExiste.toArray(new String[]{}))) {
                    Sql = "update productos_unidadstock set stock=stock+? where idproducto=? and idalmacen=?";
                } else {
                    Sql = "INSERT INTO productos_unidadstock (stock, idproducto, idalmacen) VALUES (?,?,?);";
                }
                // The warehouse is appended last for both the update and the insert, matching
                // their third placeholder.
                Params.add(String.valueOf(IdAlmacen));
            }
            else if (funciones.VentaMultiEmpaque)
            {
                String SqlJoin = "select * from productos_empaques pe where idproducto=? and idempaque=?";
                List<String> ParamsJoin = new ArrayList<>();
                ParamsJoin.add(String.valueOf(idproducto));
                ParamsJoin.add(String.valueOf(IdEmpaque));

                // In multi-warehouse mode the package row for that warehouse is used when the
                // product has one there; otherwise the row stored under warehouse 0.
                if(funciones.MultiAlmacenHabilitado && IdAlmacen > 0) {
                    // The warehouse id is bound twice, once for the exists test and once for the
                    // value chosen by then.
                    SqlJoin = "select * from productos_empaques pe where idproducto=? and idempaque=? and idalmacen=case when exists(select * from productos_empaques where idproducto=pe.idproducto and idalmacen=?) then ? else 0 end";
                    ParamsJoin.add(String.valueOf(IdAlmacen));
                    ParamsJoin.add(String.valueOf(IdAlmacen));
                }

                double equivalencia = 0;
                boolean inversa =false;

                Cursor c = conexion.getReadableDatabase().rawQuery(SqlJoin, ParamsJoin.toArray(new String[]{}));
                if(c.moveToFirst())
                {
                    do {
                        // Columns 4 and 5 are read by position as equivalencia and inversa; when
                        // several rows match, the last one wins.
                        equivalencia = c.getDouble(4);
                        inversa = (c.getString(5).equalsIgnoreCase("1"));
                    } while(c.moveToNext());
                }

                // A missing or non-positive equivalencia becomes 1, so the amount is written
                // unconverted instead of being multiplied by 0 or divided by 0.
                if(equivalencia <= 0)
                    equivalencia = 1;

                // Convierte la cantidad del empaque a la unidad de stock segun la equivalencia
                double cantidadStock = (inversa ? cantidad * (1 / equivalencia) : cantidad * equivalencia);
                c.close();

                // The parameter list is rebuilt because the converted amount replaces cantidad;
                // adding 2 packages with equivalencia 12 and no inversa adds 24, which getStock
                // divides back to 2.
                if(funciones.MultiAlmacenHabilitado) {
                    Params = new ArrayList<>();
                    Params.add(String.valueOf(cantidadStock));
                    Params.add(String.valueOf(idproducto));
                    Params.add(String.valueOf(IdAlmacen));
                    Sql = "update productos_stock set stock=stock+? where idproducto=? and idalmacen=?";
                }
                else {
                    Params = new ArrayList<>();
                    Params.add(String.valueOf(cantidadStock));
                    Params.add(String.valueOf(idproducto));
                    Sql = "update productos_stock set stock=stock+? where idproducto=?";
                }
            }
            else if(funciones.MultiAlmacenHabilitado) {
                String ExisteSql = "Select * from productos_stock where idproducto=?";
                List<String> ParamsExiste = new ArrayList<>();
                ParamsExiste.add(String.valueOf(idproducto));
                if(IdAlmacen > 0) {
                    ExisteSql = "Select * from productos_stock where idproducto=? and idalmacen=?";
                    ParamsExiste.add(String.valueOf(IdAlmacen));
                }

                // Update or insert, chosen as in the unit branch but on the package stock table.
                if(BaseDatos.Existe(context, funciones, cuenta, ExisteSql, ParamsExiste.toArray(new String[]{})))
                {
                    Sql = "update productos_stock set stock=stock+? where idproducto=? and idalmacen=?";
                }
                else {
                    Sql = "INSERT INTO productos_stock (stock, idproducto, idalmacen) VALUES (?,?,?);";
                }
                Params.add(String.valueOf(IdAlmacen));
            }
            else {
                // Without multiple warehouses the amount is added to every stock row of the
                // product.
                Sql = "update productos_stock set stock=stock+? where idproducto=?";
            }

            // execSQL runs the chosen statement on the writable database; all branches reach here
            // with a parameter list matching their placeholders.
            conexion.getWritableDatabase().execSQL(Sql, Params.toArray(new String[] {}));
        } catch (Exception ex) {
            funciones.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }
        // Recarga los datos del producto tras modificar el stock
        getDatos(idproducto);
    }

    /**
     * Runs one product query and copies the first row into the fields; with no row every field is
     * reset, and on an exception the fields keep their previous values. Most columns are read by
     * fixed position, so productos must keep the column layout that the select * returns.
     */
    private void Datos(String SQL, String... Params)
    {
        Cursor c = null;
        try {
            c = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase().rawQuery(SQL, Params);

            // Only the first row is used, so a product code shared by several rows loads just one
            // of them.
            if (c.moveToFirst()) {
                idproducto = c.getInt(0);
                codigoproducto = c.getString(1);
                nombre = (!c.isNull(2) ? c.getString(2).trim() : "");
                precio1 = c.getDouble(3);
                precio2 = c.getDouble(4);
                precio3 = c.getDouble(5);
                precio4 = c.getDouble(6);
                precio5 = c.getDouble(7);
                peso = (!c.isNull(8) ? c.getString(8).trim() : "");
                unidades = c.getInt(9);
                cantidad = c.getDouble(10);
                codbarra = c.getString(11);
                idcategoria = c.getInt(12);
                idtemporada = c.getInt(13);
                // A null flag counts as not 1, so the product is then treated as not in promotion.
                noespromocion = (!c.isNull(14) ? c.getInt(14) != 1 : true);
                stock = c.getDouble(15);
                prioridad=c.getInt(16);
                observaciones = (!c.isNull(17) ? c.getString(17).trim() : "");
                // Null is tested through the named column while the value is read at a fixed
                // position, so each name and its position must refer to the same column.
                precio6 = (!c.isNull(c.getColumnIndex("precio6")) ? c.getDouble(19) : 0);
                precio7 = (!c.isNull(c.getColumnIndex("precio7")) ? c.getDouble(20) : 0);
                precio8 = (!c.isNull(c.getColumnIndex("precio8")) ? c.getDouble(21) : 0);
                precio9 = (!c.isNull(c.getColumnIndex("precio9")) ? c.getDouble(22) : 0);
                precio10 = (!c.isNull(c.getColumnIndex("precio10")) ? c.getDouble(23) : 0);
                idempaque = (!c.isNull(c.getColumnIndex("idempaque")) ? c.getInt(24) : 0);
                // Fractional sales are allowed only when the variable3 column holds exactly 1.
                permitirfraccion = (!c.isNull(c.getColumnIndex("variable3")) ? c.getInt(27) == 1 : false);
                idmarca = (!c.isNull(c.getColumnIndex("idmarca")) ? c.getInt(30) : 0);
                idfabricante = (!c.isNull(c.getColumnIndex("idfabricante")) ? c.getInt(31) : 0);

                // Sale by unit is read only when unit sales are enabled; otherwise the field keeps
                // the value it had before this load.
                if(funciones.VentaxUnidad) {
                    permitirventaunidad = (!c.isNull(c.getColumnIndex("ventaunidad")) ? c.getInt(32) > 0 : false);
                }

                if(!c.isNull(c.getColumnIndex("modelo"))) {
                    this.modelo = c.getString(33);
                }

            } else {
                // Resets everything so a failed lookup never leaves fields of a previous product
                // behind.
                idproducto = 0; prioridad = 0; noespromocion = false; cantidad = 0; stock = 0; unidades = 0;
                idcategoria = 0; idtemporada = 0; idempaque = 0; idmarca = 0; idfabricante = 0; modelo = "";
                nombre = ""; peso = ""; codigoproducto = "";
                observaciones = ""; codbarra = ""; permitirfraccion = false;
                precio1 = 0; precio2 = 0; precio3 = 0; precio4 = 0; precio5 = 0;
                precio6 = 0; precio7 = 0; precio8 = 0; precio9 = 0; precio10 = 0; permitirventaunidad = false;
            }
        } catch (Exception ex) {
            funciones.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Runs after the finally block, so it applies on success, on no row and on error alike.
        if (this.unidades == 0)
            this.unidades = 1;
    }

    /**
     * Package id 9999 never allows fractions, whatever the product's own setting holds.
     */
    public boolean getPermitirfraccion(int IdEmpaque) {
        if(IdEmpaque == 9999)
            return false;
        return this.permitirfraccion;
    }

    public boolean getPermitirVentaxUnidad() {
        return this.permitirventaunidad;
    }

}
