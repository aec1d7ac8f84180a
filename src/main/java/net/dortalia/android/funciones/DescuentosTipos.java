/*
 * Reads quantity discount tiers from the descuentos_tipos table for a product, packaging and price
 * type, leaving out rows whose expiry date has passed. getList returns all matching tiers in
 * ascending quantity order. get returns the single tier with the highest quantity threshold that
 * the requested quantity reaches. Both open the account's connection through BaseDatos, copy
 * columns 4 to 7 into new instances and close the cursor in finally.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dortalia.android.R;

/**
 * Each instance holds one tier; the zero and false defaults mean no discount, which is what get
 * returns when no row matches.
 */
public class DescuentosTipos {
    public double Porcentaje;
    public double Cantidad;
    public boolean SoloContado;
    public boolean TieneVencimiento;

    public DescuentosTipos(){
        super();
        this.Porcentaje=0;
        this.Cantidad=0;
        this.SoloContado =false;
        this.TieneVencimiento =false;
    }

    public static List<DescuentosTipos> getList(Context ctx, Funciones funciones, long idProducto, int idEmpaque, String tipoPrecio){
        List<DescuentosTipos> list = new ArrayList<>();
        SQLParam dt=new SQLParam();
        dt.SQL  = "select * from descuentos_tipos";
        dt.SQL += " where idproducto=?";
        dt.SQL += " and idempaque=?";
        dt.SQL += " and lower(tipoprecio)=?";
        dt.SQL += " and (vencimiento is null or vencimiento='' or vencimiento>=?)";
        dt.SQL += " order by cantidad";
        // The price type is lowercased with Locale.ROOT so it matches lower(tipoprecio) on any
        // device locale; a null or empty vencimiento counts as never expiring.
        dt.Params = new String[] {String.valueOf(idProducto), String.valueOf(idEmpaque), tipoPrecio.toLowerCase(Locale.ROOT), funciones.FechaDB()};
        Cursor c = null;
        try {
            Conexion database = BaseDatos.GetOpenConexion(ctx, funciones.Cuenta);
            c = database.getReadableDatabase().rawQuery(dt.SQL, dt.Params);
            if (c.moveToFirst()) {
                do{
                    DescuentosTipos descuento=new DescuentosTipos();
                    // Columns are read by position from select *, so this depends on the table's
                    // column order; the two flags count as true only when stored as "1".
                    descuento.Cantidad =c.getDouble(4);
                    descuento.Porcentaje =c.getDouble(5);
                    descuento.SoloContado =(c.getString(6).equalsIgnoreCase("1"));
                    descuento.TieneVencimiento =(c.getString(7).equalsIgnoreCase("1"));
                    list.add(descuento);
                }while (c.moveToNext());
            }
        }
        catch (Exception ex) {
            // On failure the error is reported with its SQL and parameters, and whatever tiers
            // were read before it are still returned.
            funciones.SendMail(funciones.Cuenta, ex, dt.SQL, dt.Params);
            Funciones.CrashlyticsLogException(ex);
        } finally {
            if (c != null){
                c.close();
            }
        }
        return list;
    }

    public static DescuentosTipos get(Context ctx, Funciones funciones, long idProducto, int idEmpaque, String tipoPrecio, double cantidad) {
        return get(ctx, funciones, idProducto, idEmpaque, tipoPrecio, cantidad, false);
    }

    public static DescuentosTipos get(Context ctx, Funciones funciones, long idProducto, int idEmpaque, String tipoPrecio, double cantidad, boolean soloContado) {
        DescuentosTipos descuento = new DescuentosTipos();
        SQLParam dt = new SQLParam();
        String sql;
        List<String> params = new ArrayList<>();
        Conexion database;

        // Empty input or either placeholder price label falls back to the account's default price
        // type.
        if (funciones.EsVacio(tipoPrecio) || tipoPrecio.equalsIgnoreCase(ctx.getString(R.string.SeleccionarPrecio)) || tipoPrecio.equalsIgnoreCase(ctx.getString(R.string.PrecioDefault))) {
            tipoPrecio = funciones.TipoPrecioDefault;
        }

        dt.SQL = "select * from descuentos_tipos";
        dt.SQL += " where idproducto=?";
        dt.SQL += " and lower(tipoprecio)=?";
        // Rows with cantidad 0 always qualify; with tiers 0, 10 and 50 and a quantity of 20, rows
        // 0 and 10 pass and the descending order picks 10.
        dt.SQL += " and (cantidad=0 or cantidad<=?)";
        dt.SQL += " and (vencimiento is null or vencimiento='' or vencimiento>=?)";

        params.add(String.valueOf(idProducto));
        params.add(funciones.EsVacio(tipoPrecio) ? tipoPrecio : tipoPrecio.toLowerCase(Locale.ROOT));
        params.add(String.valueOf(cantidad));
        params.add(funciones.FechaDB());

        // A packaging id of zero or less drops this filter, so tiers for any packaging can match.
        if (idEmpaque > 0) {
            dt.SQL += " and idempaque=?";
            params.add(String.valueOf(idEmpaque));
        }

        if (soloContado) {
            dt.SQL += " and solocontado=1";
        }

        // The list order must follow the placeholder order, which is why the packaging id is added
        // after the date.
        String[] paramsArray = params.toArray(new String[0]);
        dt.Params = paramsArray;
        dt.SQL += " order by cantidad desc limit 1";

        sql = dt.SQL;
        Cursor c = null;
        try {
            database = BaseDatos.GetOpenConexion(ctx, funciones.Cuenta);
            c = database.getReadableDatabase().rawQuery(sql, paramsArray);
            if (c.moveToFirst()) {
                // Because of limit 1 this loop runs at most once.
                do {
                    descuento.Cantidad = c.getDouble(4);
                    descuento.Porcentaje = c.getDouble(5);
                    descuento.SoloContado = c.getString(6).equalsIgnoreCase("1");
                    descuento.TieneVencimiento = c.getString(7).equalsIgnoreCase("1");
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            // On any error a fresh zeroed instance replaces values that may be only partly filled.
            descuento = new DescuentosTipos();
            Funciones.CrashlyticsLogException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return descuento;
    }
}
