/*
 * Loads one packaging row of a product from the local SQLite table productos_empaques and works
 * out prices from its ten price columns. The constructor calls getDatos, which builds a
 * parameterized query; Datos then copies the matching row into the instance fields. getPrecio
 * reads only those fields. getPrecioUnidad, getListadoSpinner and getEmpaques query the database
 * again, using the stored idproducto and, for getPrecioUnidad, the stored idalmacen. getIdEmpaque
 * resolves a packaging name to an id and reloads the fields through getDatos. Database errors are
 * caught and reported through funciones.SendMail rather than thrown, so callers receive default or
 * partially filled values.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("Convert2Diamond")
public class ProductosEmpaques {
    private final Context context;
    private final Funciones funciones;
    private final Cuentas cuenta;
    /**
     * Package-private flag. Datos sets it from the loaded row's principal column, and it stays
     * false if no row was ever found.
     */
    boolean principal = false;
    /**
     * getDatos sets these ids before it queries. Datos then replaces idempaque with the packaging
     * id of the row it actually read.
     */
    private int idalmacen = 0;
    private int idempaque = 0;
    private long idproducto = 0;
    /**
     * The ten prices of the loaded row. getPrecio treats a value of zero or less as "not set" when
     * it picks a minimum, a maximum or a fallback.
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
     * Stays null until Datos reads a row. It is not normalized to an empty string, unlike
     * EquivalenciasEmpaques.Detalle.
     */
    private String detalle;

    /**
     * Loads the data right away, so the fields reflect the database as it was at construction; use
     * getDatos or getIdEmpaque to refresh them.
     */
    public ProductosEmpaques(Context cntx, Funciones fnc, Cuentas cnt, int IdAlmacen, long IdProducto, int IdEmpaque) {
        context = cntx;
        funciones = fnc;
        cuenta = cnt;

        getDatos(IdAlmacen, IdProducto, IdEmpaque);
    }

    public String getDetalle() {
        return detalle;
    }

    public boolean getEsPrincipal() {
        return principal;
    }

    /**
     * Builds the query incrementally, and every appended placeholder gets its value appended to
     * Param in the same order. The SQL text and the parameter array must stay aligned.
     */
    public void getDatos(int IdAlmacen, long IdProducto, int IdEmpaque) {
        SQLParam SQL = new SQLParam();
        SQL.SQL = "Select * from productos_empaques pe where pe.idproducto=?";
        List<String> Param = new ArrayList<String>();
        Param.add(String.valueOf(IdProducto));

        // An IdEmpaque of zero or less means "any packaging", so no packaging filter is added.
        if (IdEmpaque > 0) {
            SQL.SQL += " and pe.idempaque=?";
            Param.add(String.valueOf(IdEmpaque));
        }

        if (IdAlmacen > 0) {
            // The warehouse filter applies only when multi-warehouse is enabled. The CASE keeps
            // rows of the requested warehouse if the product has any there, and otherwise falls
            // back to warehouse 0. Example: the product has rows for warehouses 0 and 3;
            // IdAlmacen=3 matches idalmacen=3, while IdAlmacen=5 matches idalmacen=0. The same id
            // is bound twice because the placeholder appears twice.
            if (funciones.MultiAlmacenHabilitado) {
                SQL.SQL += " and pe.idalmacen=case when exists(select idalmacen from productos_empaques where idproducto=pe.idproducto and idalmacen=?) then ? else 0 end";

                Param.add(String.valueOf(IdAlmacen));
                Param.add(String.valueOf(IdAlmacen));
            }
        }

        if (IdEmpaque == 0) {
            // With no packaging given, only one row is kept so Datos loads a single packaging, the
            // principal one first.
            SQL.SQL += " order by principal desc limit 1";
        }

        SQL.Params = Param.toArray(new String[0]);

        // These are stored before Datos runs so the other methods can reuse them. When IdEmpaque
        // is 0, Datos overwrites idempaque with the principal packaging's id. When no row matches,
        // every field keeps its earlier value.
        idproducto = IdProducto;
        idalmacen = IdAlmacen;

        idempaque = IdEmpaque;

        Datos(SQL);
    }

    //retorna instancia de empaques
    public Empaques Empaque() {
        // Builds a new Empaques for the current idempaque, which is 0 if the constructor found no
        // row.
        return new Empaques(context, funciones, cuenta, idempaque);
    }

    /**
     * Returns the name of each packaging of the product, one per idempaque (group by): the
     * principal one first, then the rest by ascending equivalencia. No warehouse filter is
     * applied, and the list is empty on no rows or on error.
     */
    public List<String> getListadoSpinner() {
        List<String> empaques = new ArrayList<>();

        SQLParam SQL = new SQLParam();
        SQL.SQL = "select empaque from productos_empaques pe, empaques e where pe.idproducto=? and pe.idempaque=e.idempaque group by pe.idempaque order by principal desc, equivalencia";

        List<String> Param = new ArrayList<String>();
        Param.add(String.valueOf(idproducto));

        SQL.Params = Param.toArray(new String[0]);

        Cursor dtRegistros = null;

        try {
            Conexion conn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase dbData = conn.getReadableDatabase();

            dtRegistros = dbData.rawQuery(SQL.SQL, SQL.Params);

            if (dbData.isOpen() && dtRegistros.moveToFirst()) {
                do {
                    empaques.add(dtRegistros.getString(0));
                } while (dtRegistros.moveToNext());
            }
        } catch (Exception e) {
            funciones.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (dtRegistros != null) dtRegistros.close();
        }

        return empaques;
    }

    /**
     * Uses the same warehouse-or-warehouse-0 fallback as getDatos, but applies it whatever
     * MultiAlmacenHabilitado says. It uses the IdAlmacen argument rather than the stored
     * idalmacen.
     */
    public List<EquivalenciasEmpaques> getEmpaques(int IdAlmacen) {
        List<EquivalenciasEmpaques> empaques = new ArrayList<>();

        SQLParam SQL = new SQLParam();
        SQL.SQL = "select (select empaque from empaques where idempaque=pe.idempaque) as empaque, principal, inversa, equivalencia, detalle from productos_empaques pe where idproducto=? and idalmacen=case when exists(select idalmacen from productos_empaques where idproducto=pe.idproducto and idalmacen=?) then ? else 0 end group by idempaque order by principal desc";

        List<String> Param = new ArrayList<String>();
        Param.add(String.valueOf(idproducto));
        Param.add(String.valueOf(IdAlmacen));
        Param.add(String.valueOf(IdAlmacen));

        SQL.Params = Param.toArray(new String[0]);

        Cursor dtRegistros = null;

        try {
            Conexion conn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase dbData = conn.getReadableDatabase();

            dtRegistros = dbData.rawQuery(SQL.SQL, SQL.Params);

            if (dtRegistros.moveToFirst()) {
                do {
                    EquivalenciasEmpaques empaque = new EquivalenciasEmpaques();
                    empaque.Nombre = dtRegistros.getString(0);
                    // principal and inversa are read as text and compared with "1", so any other
                    // stored value gives false.
                    empaque.EsPrincipal = dtRegistros.getString(1).equals("1");
                    empaque.Inversa = dtRegistros.getString(2).equals("1");
                    empaque.Equivalencia = dtRegistros.getDouble(3);
                    // An empty detalle is stored as "" so callers get a string rather than
                    // whatever the column held.
                    empaque.Detalle = funciones.EsVacio(dtRegistros.getString(4)) == false ? dtRegistros.getString(4) : "";

                    empaques.add(empaque);
                } while (dtRegistros.moveToNext());
            }
        } catch (Exception e) {
            funciones.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (dtRegistros != null) dtRegistros.close();
        }

        return empaques;
    }

    /**
     * Resolves a price from the loaded fields. If Lista names a column ("precio1".."precio10"),
     * that price is used. Otherwise the default list is used: PrecioDefault when Lista is empty,
     * TipoPrecioDefault when it is not, and "alto" when that default is empty. A default of "bajo"
     * takes the lowest positive price; any other unmatched name takes the highest.
     */
    public double getPrecio(String Lista) {
        String PrecioLista;
        String ValorLista;

        if (funciones.EsVacio(Lista) == true) {
            PrecioLista = funciones.PrecioDefault;
        } else {
            PrecioLista = funciones.TipoPrecioDefault;
        }

        if (funciones.EsVacio(PrecioLista) == true) {
            PrecioLista = "alto";
        }

        //precios no-cero
        List<Double> precios = new ArrayList<Double>();
        // Only positive prices are collected, so zero or negative prices never take part in the
        // min and max choices below.
        if (precio1 > 0) {
            precios.add(precio1);
        }
        if (precio2 > 0) {
            precios.add(precio2);
        }
        if (precio3 > 0) {
            precios.add(precio3);
        }
        if (precio4 > 0) {
            precios.add(precio4);
        }
        if (precio5 > 0) {
            precios.add(precio5);
        }
        if (precio6 > 0) {
            precios.add(precio6);
        }
        if (precio7 > 0) {
            precios.add(precio7);
        }
        if (precio8 > 0) {
            precios.add(precio8);
        }
        if (precio9 > 0) {
            precios.add(precio9);
        }
        if (precio10 > 0) {
            precios.add(precio10);
        }

        // The explicit list name wins. The default list from above is consulted only when Lista is
        // not one of the ten column names.
        switch (Lista) {
            case "precio1":
                ValorLista = String.valueOf(precio1);
                break;
            case "precio2":
                ValorLista = String.valueOf(precio2);
                break;
            case "precio3":
                ValorLista = String.valueOf(precio3);
                break;
            case "precio4":
                ValorLista = String.valueOf(precio4);
                break;
            case "precio5":
                ValorLista = String.valueOf(precio5);
                break;
            case "precio6":
                ValorLista = String.valueOf(precio6);
                break;
            case "precio7":
                ValorLista = String.valueOf(precio7);
                break;
            case "precio8":
                ValorLista = String.valueOf(precio8);
                break;
            case "precio9":
                ValorLista = String.valueOf(precio9);
                break;
            case "precio10":
                ValorLista = String.valueOf(precio10);
                break;
            default:
                switch (PrecioLista) {
                    case "precio1":
                        ValorLista = String.valueOf(precio1);
                        break;
                    case "precio2":
                        ValorLista = String.valueOf(precio2);
                        break;
                    case "precio3":
                        ValorLista = String.valueOf(precio3);
                        break;
                    case "precio4":
                        ValorLista = String.valueOf(precio4);
                        break;
                    case "precio5":
                        ValorLista = String.valueOf(precio5);
                        break;
                    case "precio6":
                        ValorLista = String.valueOf(precio6);
                        break;
                    case "precio7":
                        ValorLista = String.valueOf(precio7);
                        break;
                    case "precio8":
                        ValorLista = String.valueOf(precio8);
                        break;
                    case "precio9":
                        ValorLista = String.valueOf(precio9);
                        break;
                    case "precio10":
                        ValorLista = String.valueOf(precio10);
                        break;
                    case "bajo":
                        // Example: prices 10, 0 and 8 with the rest zero give precios=[10, 8], so
                        // "bajo" yields 8. With no positive price, precio1 is used as is.
                        ValorLista = String.valueOf((precios.size() > 0) ? (double) Collections.min(precios) : precio1);
                        break;
                    default:
                        // This branch covers "alto" and any unrecognised default name. Example:
                        // [10, 8] yields 10.
                        ValorLista = String.valueOf((precios.size() > 0) ? (double) Collections.max(precios) : precio1);
                        break;
                }

                break;
        }

        // The chosen value was stored as a string only to share the switch paths; it is parsed
        // back here.
        double ValorLista1 = Double.valueOf(ValorLista);

        //en caso el precio asignado sea 0, se otorga el mayor de todos
        if (ValorLista1 == 0 && precios.size() > 0) {
            // Example: Lista="precio2" with precio2=0 and precios=[10, 8] returns 10 instead of 0.
            ValorLista1 = Collections.max(precios);
        } else if (ValorLista1 == 0) {
            // This is reached only when no price is positive, so the result is precio1, which is
            // zero or negative.
            ValorLista1 = precio1;
        }

        return ValorLista1;
    }

    /**
     * Applies the same selection rules as getPrecio, but to per-unit prices. They are read fresh
     * from the principal packaging row and not from the loaded packaging. Each price is divided by
     * productos.unidades, with 0 units treated as 1. Example: precio1=120 with unidades=12 gives
     * 10.
     */
    public double getPrecioUnidad(String Lista) {
        String PrecioLista;
        String ValorLista;

        //preciounidad
        double preciounidad1 = 0;
        double preciounidad2 = 0;
        double preciounidad3 = 0;
        double preciounidad4 = 0;
        double preciounidad5 = 0;
        double preciounidad6 = 0;
        double preciounidad7 = 0;
        double preciounidad8 = 0;
        double preciounidad9 = 0;
        double preciounidad10 = 0;

        String SQL = "select pe.precio1/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad1, pe.precio2/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad2,pe.precio3/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad3,pe.precio4/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad4,pe.precio5/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad5,pe.precio6/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad6,pe.precio7/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad7,pe.precio8/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad8,pe.precio9/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad9,pe.precio10/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad10 from productos_empaques pe, productos p where pe.idproducto=p.idproducto and pe.principal=1 and pe.idproducto=?";

        List<String> Param = new ArrayList<String>();
        Param.add(String.valueOf(idproducto));

        // With a stored warehouse, this matches that exact idalmacen with no fallback to warehouse
        // 0 and without checking MultiAlmacenHabilitado. If no row matches, all per-unit prices
        // stay 0 and the method returns 0.
        if (idalmacen > 0) {
            SQL = "select pe.precio1/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad1, pe.precio2/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad2,pe.precio3/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad3,pe.precio4/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad4,pe.precio5/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad5,pe.precio6/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad6,pe.precio7/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad7,pe.precio8/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad8,pe.precio9/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad9,pe.precio10/(case when p.unidades=0 then 1 else p.unidades end) as preciounidad10 from productos_empaques pe, productos p where pe.idproducto=p.idproducto and pe.principal=1 and pe.idproducto=? and pe.idalmacen=?";
            Param.add(String.valueOf(idalmacen));
        }

        Cursor dtRegistros = null;

        try {
            Conexion conn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase dbData = conn.getReadableDatabase();

            dtRegistros = dbData.rawQuery(SQL, Param.toArray(new String[0]));

            // If several principal rows match, the loop leaves the values of the last one read.
            if (dtRegistros.moveToFirst()) {
                do {
                    preciounidad1 = dtRegistros.getDouble(0);
                    preciounidad2 = dtRegistros.getDouble(1);
                    preciounidad3 = dtRegistros.getDouble(2);
                    preciounidad4 = dtRegistros.getDouble(3);
                    preciounidad5 = dtRegistros.getDouble(4);
                    preciounidad6 = dtRegistros.getDouble(5);
                    preciounidad7 = dtRegistros.getDouble(6);
                    preciounidad8 = dtRegistros.getDouble(7);
                    preciounidad9 = dtRegistros.getDouble(8);
                    preciounidad10 = dtRegistros.getDouble(9);
                } while (dtRegistros.moveToNext());
            }
        } catch (Exception e) {
            // Errors are only mailed here, not logged to Crashlytics, and the zero defaults flow
            // into the selection below.
            funciones.SendMail(cuenta, e);
        } finally {
            if (dtRegistros != null) dtRegistros.close();
        }

        if (funciones.EsVacio(Lista) == true) {
            PrecioLista = funciones.PrecioDefault;
        } else {
            PrecioLista = funciones.TipoPrecioDefault;
        }

        if (funciones.EsVacio(PrecioLista) == true) {
            PrecioLista = "alto";
        }

        //precios no-cero
        List<Double> precios = new ArrayList<Double>();
        if (preciounidad1 > 0) {
            precios.add(preciounidad1);
        }
        if (preciounidad2 > 0) {
            precios.add(preciounidad2);
        }
        if (preciounidad3 > 0) {
            precios.add(preciounidad3);
        }
        if (preciounidad4 > 0) {
            precios.add(preciounidad4);
        }
        if (preciounidad5 > 0) {
            precios.add(preciounidad5);
        }
        if (preciounidad6 > 0) {
            precios.add(preciounidad6);
        }
        if (preciounidad7 > 0) {
            precios.add(preciounidad7);
        }
        if (preciounidad8 > 0) {
            precios.add(preciounidad8);
        }
        if (preciounidad9 > 0) {
            precios.add(preciounidad9);
        }
        if (preciounidad10 > 0) {
            precios.add(preciounidad10);
        }

        switch (Lista) {
            case "precio1":
                ValorLista = String.valueOf(preciounidad1);
                break;
            case "precio2":
                ValorLista = String.valueOf(preciounidad2);
                break;
            case "precio3":
                ValorLista = String.valueOf(preciounidad3);
                break;
            case "precio4":
                ValorLista = String.valueOf(preciounidad4);
                break;
            case "precio5":
                ValorLista = String.valueOf(preciounidad5);
                break;
            case "precio6":
                ValorLista = String.valueOf(preciounidad6);
                break;
            case "precio7":
                ValorLista = String.valueOf(preciounidad7);
                break;
            case "precio8":
                ValorLista = String.valueOf(preciounidad8);
                break;
            case "precio9":
                ValorLista = String.valueOf(preciounidad9);
                break;
            case "precio10":
                ValorLista = String.valueOf(preciounidad10);
                break;
            default:
                switch (PrecioLista) {
                    case "precio1":
                        ValorLista = String.valueOf(preciounidad1);
                        break;
                    case "precio2":
                        ValorLista = String.valueOf(preciounidad2);
                        break;
                    case "precio3":
                        ValorLista = String.valueOf(preciounidad3);
                        break;
                    case "precio4":
                        ValorLista = String.valueOf(preciounidad4);
                        break;
                    case "precio5":
                        ValorLista = String.valueOf(preciounidad5);
                        break;
                    case "precio6":
                        ValorLista = String.valueOf(preciounidad6);
                        break;
                    case "precio7":
                        ValorLista = String.valueOf(preciounidad7);
                        break;
                    case "precio8":
                        ValorLista = String.valueOf(preciounidad8);
                        break;
                    case "precio9":
                        ValorLista = String.valueOf(preciounidad9);
                        break;
                    case "precio10":
                        ValorLista = String.valueOf(preciounidad10);
                        break;
                    case "bajo":
                        ValorLista = String.valueOf((precios.size() > 0) ? (double) Collections.min(precios) : preciounidad1);
                        break;
                    default:
                        ValorLista = String.valueOf((precios.size() > 0) ? (double) Collections.max(precios) : preciounidad1);
                        break;
                }

                break;
        }

        double ValorLista1 = Double.valueOf(ValorLista);

        //en caso el precio asignado sea 0, se otorga el mayor de todos
        if (ValorLista1 == 0 && precios.size() > 0) {
            ValorLista1 = Collections.max(precios);
        } else if (ValorLista1 == 0) {
            ValorLista1 = preciounidad1;
        }

        return ValorLista1;
    }

    /**
     * Reads the row by column position from "select *": idempaque at 2, principal at 3, prices at
     * 6 to 15 and detalle at 16. Changing the column order of productos_empaques breaks this
     * mapping. When several rows are returned, the last one wins, which is why getDatos limits the
     * query to one row when no packaging is given.
     */
    private void Datos(SQLParam SQL) {
        Cursor dtRegistros = null;

        try {
            Conexion conn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase dbData = conn.getReadableDatabase();

            dtRegistros = dbData.rawQuery(SQL.SQL, SQL.Params);

            if (dbData.isOpen() && dtRegistros.moveToFirst()) {
                do {
                    idempaque = dtRegistros.getInt(2);
                    // Comparing the text with "1" sets principal to false for any other stored
                    // value.
                    principal = dtRegistros.getString(3).equalsIgnoreCase("1");
                    precio1 = dtRegistros.getDouble(6);
                    precio2 = dtRegistros.getDouble(7);
                    precio3 = dtRegistros.getDouble(8);
                    precio4 = dtRegistros.getDouble(9);
                    precio5 = dtRegistros.getDouble(10);
                    precio6 = dtRegistros.getDouble(11);
                    precio7 = dtRegistros.getDouble(12);
                    precio8 = dtRegistros.getDouble(13);
                    precio9 = dtRegistros.getDouble(14);
                    precio10 = dtRegistros.getDouble(15);
                    detalle = dtRegistros.getString(16);
                } while (dtRegistros.moveToNext());
            }
        } catch (Exception e) {
            funciones.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (dtRegistros != null) dtRegistros.close();
        }
    }

    /**
     * Finds a packaging id by exact name in empaques, keeping the last match, or 0 if none is
     * found. It then reloads this instance for that packaging and warehouse. The local idempaque
     * shadows the field, so the returned id comes from the name lookup even when Datos loads a
     * different packaging.
     */
    public int getIdEmpaque(int IdAlmacen, String Empaque) {
        Conexion conn;
        SQLiteDatabase dbData;
        Cursor dtRegistros = null;
        int idempaque = 0;

        try {
            conn = BaseDatos.GetOpenConexion(context, cuenta);
            dbData = conn.getReadableDatabase();

            String SQL = "select idempaque from empaques where empaque=?";

            dtRegistros = dbData.rawQuery(SQL, conn.setParams(Empaque));

            if (dbData.isOpen() && dtRegistros.moveToFirst()) {
                do {
                    idempaque = dtRegistros.getInt(0);
                } while (dtRegistros.moveToNext());
            }

            //cargar tambien
            getDatos(IdAlmacen, idproducto, idempaque);
        } catch (Exception e) {
            funciones.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (dtRegistros != null) dtRegistros.close();
        }

        return idempaque;
    }
}
