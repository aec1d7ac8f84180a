/*
 * Loads the ten per-unit prices of one product and picks one of them as the unit price. The
 * constructor runs a single query through Datos, which fills precio1 to precio10. getPrecio then
 * chooses among those stored values without going back to the database. For each level the query
 * prefers the explicit unit price from productos_unidadprecio, and when that is 0 it falls back to
 * the product price divided by its units. The choice depends first on the price type passed at
 * construction and otherwise on the default type held in Funciones.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreciosxUnidad {
    private final Funciones f;
    private final Cuentas cuenta;
    private final Context context;

    /**
     * Per-unit price levels, filled once by Datos. They stay 0 when the product has no matching
     * row or the query fails.
     */
    private double precio1;
    private double precio2;
    private double precio3;
    private double precio4;
    private double precio5;
    private double precio6;
    private double precio7;
    private double precio8;
    private double precio9;
    private double precio10;

    /**
     * Price type asked for by the caller. Only the exact values "precio1" to "precio10" select a
     * level directly; anything else defers to the default type.
     */
    private final String tipoPrecio;

    public PreciosxUnidad(Context context, Funciones funciones, Cuentas cuentas, long IdProducto, String tipoPrecio) {
        this.f = funciones;
        this.cuenta = cuentas;
        this.context = context;
        this.tipoPrecio = tipoPrecio;
        // The inner join means a product without a row in productos_unidadprecio yields no row at
        // all, so every level stays 0. Example: pu.precio1 = 0, p.precio1 = 12 and p.unidades = 6
        // give precio1 = 2.
        Datos("select p.idproducto, p.unidades, " +
                "case when pu.precio1=0 then p.precio1/p.unidades else pu.precio1 end as precio1, " +
                "case when pu.precio2=0 then p.precio2/p.unidades else pu.precio2 end as precio2, " +
                "case when pu.precio3=0 then p.precio3/p.unidades else pu.precio3 end as precio3, " +
                "case when pu.precio4=0 then p.precio4/p.unidades else pu.precio4 end as precio4, " +
                "case when pu.precio5=0 then p.precio5/p.unidades else pu.precio5 end as precio5, " +
                "case when pu.precio6=0 then p.precio6/p.unidades else pu.precio6 end as precio6, " +
                "case when pu.precio7=0 then p.precio7/p.unidades else pu.precio7 end as precio7, " +
                "case when pu.precio8=0 then p.precio8/p.unidades else pu.precio8 end as precio8, " +
                "case when pu.precio9=0 then p.precio9/p.unidades else pu.precio9 end as precio9, " +
                "case when pu.precio10=0 then p.precio10/p.unidades else pu.precio10 end as precio10 " +
                "from productos p, productos_unidadprecio pu where p.idproducto=pu.idproducto and p.idproducto=?", String.valueOf(IdProducto));
    }

    /**
     * Returns the chosen per-unit price. It never returns 0 while any level is positive, because a
     * 0 choice is replaced at the end.
     */
    public double getPrecio() {
        // An empty default type is treated as "masalto". That value reaches the inner default
        // branch, which picks the highest positive level.
        String TipoPrecio = f.TipoPrecioDefault;
        if (f.EsVacio(TipoPrecio))
            TipoPrecio = "masalto";

        // Only positive levels take part in the min and max choices, so levels left at 0 are
        // ignored.
        List<Double> precios = new ArrayList<>();
        if (this.precio1 > 0)
            precios.add(this.precio1);
        if (this.precio2 > 0)
            precios.add(this.precio2);
        if (this.precio3 > 0)
            precios.add(this.precio3);
        if (this.precio4 > 0)
            precios.add(this.precio4);
        if (this.precio5 > 0)
            precios.add(this.precio5);
        if (this.precio6 > 0)
            precios.add(this.precio6);
        if (this.precio7 > 0)
            precios.add(this.precio7);
        if (this.precio8 > 0)
            precios.add(this.precio8);
        if (this.precio9 > 0)
            precios.add(this.precio9);
        if (this.precio10 > 0)
            precios.add(this.precio10);

        double Precio;

        // The caller's explicit level wins over the configured default; only unrecognised values
        // fall through to the default type.
        switch (tipoPrecio) {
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
                switch (TipoPrecio) {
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
                    // "bajo" picks the lowest positive level, so levels 10, 0 and 8 give 8. It
                    // falls back to precio1 when no level is positive.
                    case "bajo":
                        if (precios.size() > 0) {
                            Precio = Collections.min(precios);
                        }
                        else {
                            Precio = this.precio1;
                        }
                        break;
                    // Any other default type, including "masalto", picks the highest positive
                    // level, so levels 10, 0 and 8 give 10.
                    default:
                        if (precios.size() > 0) {
                            Precio = Collections.max(precios);
                        }
                        else {
                            Precio = this.precio1;
                        }
                        break;
                }
                break;
        }
        // A selected level of 0 is replaced by the highest positive level. For example, asking for
        // "precio2" when precio2 = 0, precio1 = 10 and precio3 = 8 returns 10.
        if (Precio == 0 && precios.size() > 0)
            Precio = Collections.max(precios);
        else if (Precio == 0)
            Precio = this.precio1;

        return Precio;
    }

    /**
     * Copies the first result row into the ten price fields by column position, from 2 to 11.
     * Positions 0 and 1 hold idproducto and unidades and are not stored.
     */
    private void Datos(String sql, String... args) {
        Cursor c = null;
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase();
            c = db.rawQuery(sql, args);
            if (c.moveToFirst()) {
                this.precio1 = c.getDouble(2);
                this.precio2 = c.getDouble(3);
                this.precio3 = c.getDouble(4);
                this.precio4 = c.getDouble(5);
                this.precio5 = c.getDouble(6);
                // Levels 6 to 10 are checked for NULL by column name and read by position, with
                // NULL turned into 0. This relies on the select list keeping precio6 to precio10
                // at positions 7 to 11.
                this.precio6 = (!c.isNull(c.getColumnIndexOrThrow("precio6")) ? c.getDouble(7) : (double) 0);
                this.precio7 = (!c.isNull(c.getColumnIndexOrThrow("precio7")) ? c.getDouble(8) : (double) 0);
                this.precio8 = (!c.isNull(c.getColumnIndexOrThrow("precio8")) ? c.getDouble(9) : (double) 0);
                this.precio9 = (!c.isNull(c.getColumnIndexOrThrow("precio9")) ? c.getDouble(10) : (double) 0);
                this.precio10 = (!c.isNull(c.getColumnIndexOrThrow("precio10")) ? c.getDouble(11) : (double) 0);
            } else {
                // With no row, all levels are reset to 0, and getPrecio then returns 0 through its
                // precio1 fallback.
                this.precio1 = 0;
                this.precio2 = 0;
                this.precio3 = 0;
                this.precio4 = 0;
                this.precio5 = 0;
                this.precio6 = 0;
                this.precio7 = 0;
                this.precio8 = 0;
                this.precio9 = 0;
                this.precio10 = 0;
            }

        } catch (Exception err) {
            // On failure the user sees a short message with the error text and the exception is
            // logged. The price fields keep whatever values they already had.
            f.MensajeCorto(context, err.getMessage());
            Funciones.CrashlyticsLogException(err);
        } finally {
            if (c != null)
                c.close();
        }
    }
}
