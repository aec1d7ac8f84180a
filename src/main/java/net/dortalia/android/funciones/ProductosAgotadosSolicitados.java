/*
 * Keeps, per session, the products that were requested while out of stock, stored as rows of
 * productos_agotados_solicitados. An instance acts both as a loaded record and as a helper: Datos
 * fills its public fields from the first matching row, while AddUpdate and Delete write rows
 * directly. Rows are keyed by product and session, plus warehouse when multi-warehouse is enabled
 * and package when per-unit or multi-package sales are enabled. The lookup, update and key-based
 * delete methods all build that same key from the flags in Funciones. Errors are mailed through
 * Funciones and logged rather than thrown.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductosAgotadosSolicitados {
    /**
     * These fields mirror one table row and keep their defaults when no row matches.
     */
    public long IdProductoAgotadoSolicitado = 0;
    public long IdProducto = 0;
    public long IdEmpresa = 0;
    public long IdUsuario = 0;
    public double Cantidad = 0;
    public int IdAlmacen = 0;
    public int IdEmpaque = 0;
    public String IdSession = "";
    /**
     * Null until a row is loaded. It is set to the current time when the stored date is empty.
     */
    public java.util.Date Fecha;
    public String Currency = "";
    /**
     * Exchange rate saved with the request, 1 by default.
     */
    public double Rate = 1;
    private final Context context;
    private final Funciones f;
    private final Cuentas cuenta;
    /**
     * A single Productos instance that every Producto() call reuses.
     */
    private final Productos producto;

    public ProductosAgotadosSolicitados(Context context, Funciones funciones, Cuentas cuentas) {
        this.context =  context;
        this.f = funciones;
        this.cuenta = cuentas;
        this.producto = new Productos(context, funciones, cuentas);
    }

    /**
     * Loads the row with the given record id.
     */
    ProductosAgotadosSolicitados(Context context, Funciones funciones, Cuentas cuentas, long idProductoAgotadoSolicitado) {
        this.context =  context;
        this.f = funciones;
        this.cuenta = cuentas;
        this.producto = new Productos(context, funciones, cuentas);
        getDatos(idProductoAgotadoSolicitado);
    }

    /**
     * Loads the first row found for the session; later rows for the same session are not read.
     */
    ProductosAgotadosSolicitados(Context context, Funciones funciones, Cuentas cuentas, String idSession) {
        this.context =  context;
        this.f = funciones;
        this.cuenta = cuentas;
        this.producto = new Productos(context, funciones, cuentas);
        getDatosPedidos(idSession);
    }

    /**
     * Builds a new Empresas for the loaded company id on every call.
     */
    public Empresas Empresa() {
        return new Empresas(context, f, cuenta, IdEmpresa);
    }

    /**
     * Reloads product data into the shared instance on each call, so references returned earlier
     * by this method see the new data too.
     */
    public Productos Producto() {
        this.producto.getDatos(IdProducto);
        return this.producto;
    }

    /**
     * Saves the requested quantity. If a row with the same key exists, its cantidad is replaced
     * rather than added to. Otherwise a new row is inserted with the account id as user, the
     * database date from Funciones, the currency and the rate. An existing row keeps its original
     * currency, rate and date.
     */
    void AddUpdate(long IdProducto, long IdEmpresa, double Cantidad, String IdSession, String Currency, double Rate, int IdAlmacen, int IdEmpaque) {
        String SQL;
        // Parameters are appended in placeholder order: product, session, then warehouse, then
        // package.
        List<String> pendApro = new ArrayList<String>();
        pendApro.add(String.valueOf(IdProducto));
        pendApro.add(IdSession);
        if (f.MultiAlmacenHabilitado) {
            pendApro.add(String.valueOf(IdAlmacen));
            SQL = "select * from productos_agotados_solicitados where idproducto=? and idsession=? and idalmacen=?";
        }
        else
            SQL = "select * from productos_agotados_solicitados where idproducto=? and idsession=?";

        if (f.VentaxUnidad || f.VentaMultiEmpaque) {
            SQL += " and idempaque=?";
            pendApro.add(String.valueOf(IdEmpaque));
        }
        Cursor c = null;
        // If the existence query fails, exist stays false and the method goes on to insert.
        boolean exist = false;
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase();
            c = db.rawQuery(SQL, pendApro.toArray(new String[0]));
            boolean datos = c.moveToFirst();
            if (datos)
                exist = true;
        } catch (Exception err) {
            f.SendMail(cuenta, err);
            Funciones.CrashlyticsLogException(err);
        } finally {
            if (c != null)
                c.close();
        }

        List<String> newPedidoTemp = new ArrayList<String>();
        // Update parameters start with the new quantity because cantidad=? is the first
        // placeholder, followed by the key values in key order.
        if (exist) {
            newPedidoTemp.add(String.valueOf(Cantidad));
            newPedidoTemp.add(String.valueOf(IdProducto));
            newPedidoTemp.add(String.valueOf(IdSession));

            if (f.MultiAlmacenHabilitado) {
                newPedidoTemp.add(String.valueOf(IdAlmacen));
                SQL = "update productos_agotados_solicitados set cantidad=? where idproducto=? and idsession=? and idalmacen=?";
            }
            else
                SQL = "update productos_agotados_solicitados set cantidad=? where idproducto=? and idsession=?";

            if (f.VentaxUnidad || f.VentaMultiEmpaque) {
                SQL += " and idempaque=?";
                newPedidoTemp.add(String.valueOf(IdEmpaque));
            }
        }
        else {
            // The optional warehouse and package columns are appended in the same order as their
            // values below, which keeps the eight base placeholders aligned with the first eight
            // values.
            String campos = "idproducto,idempresa,idusuario,cantidad,idsession,fecha,moneda,tipocambio";
            String values = "?,?,?,?,?,?,?,?";
            if (f.MultiAlmacenHabilitado) {
                campos += ",idalmacen";
                values += ",?";
            }
            if (f.VentaxUnidad || f.VentaMultiEmpaque) {
                campos += ", idempaque";
                values += ",?";
            }
            SQL = "insert into productos_agotados_solicitados (" + campos + ") values (" + values + ")";
            newPedidoTemp.add(String.valueOf(IdProducto));
            newPedidoTemp.add(String.valueOf(IdEmpresa));
            newPedidoTemp.add(String.valueOf(cuenta.getIdCuenta()));
            newPedidoTemp.add(String.valueOf(Cantidad));
            newPedidoTemp.add(IdSession);
            newPedidoTemp.add(f.FechaDB());
            newPedidoTemp.add(Currency);
            newPedidoTemp.add(String.valueOf(Rate));
            if (f.MultiAlmacenHabilitado) {
                newPedidoTemp.add(String.valueOf(IdAlmacen));
            }
            if (f.VentaxUnidad || f.VentaMultiEmpaque) {
                newPedidoTemp.add(String.valueOf(IdEmpaque));
            }
        }
        // Write failures are reported and swallowed, so callers get no signal that the row was not
        // saved.
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(context, cuenta).getWritableDatabase();
            db.execSQL(SQL, newPedidoTemp.toArray(new String[0]));
        } catch (Exception err) {
            f.SendMail(cuenta, err);
            Funciones.CrashlyticsLogException(err);
        }
    }

    /**
     * Loads the row for the same key that AddUpdate uses. If nothing matches, the fields keep
     * their previous values.
     */
    public void getDatos(long IdProducto, String IdSession, int IdAlmacen, int IdEmpaque) {
        String SQL;
        List<String> datos = new ArrayList<String>();
        datos.add(String.valueOf(IdProducto));
        datos.add(IdSession);

        if (f.MultiAlmacenHabilitado) {
            datos.add(String.valueOf(IdAlmacen));
            SQL = "SELECT * FROM productos_agotados_solicitados where idproducto=? and idsession=? and idalmacen=?";
        }
        else
            SQL = "SELECT * FROM productos_agotados_solicitados where idproducto=? and idsession=?";

        if (f.VentaxUnidad || f.VentaMultiEmpaque) {
            SQL += " and idempaque=?";
            datos.add(String.valueOf(IdEmpaque));
        }

        Datos(SQL, datos.toArray(new String[0]));
    }

    public void getDatos(long IdProductoAgotadoSolicitado) {
        String SQL;
        SQL = "SELECT * FROM productos_agotados_solicitados where idproductoagotadosolicitado=?";
        Datos(SQL, String.valueOf(IdProductoAgotadoSolicitado));
    }

    private void getDatosPedidos(String IdSession) {
        String SQL;
        SQL = "SELECT * FROM productos_agotados_solicitados where idsession=?";
        Datos(SQL, IdSession);
    }

    /**
     * Uses the key held in the fields, so after a load it removes that record's key. With the
     * defaults it matches product 0 and an empty session id.
     */
    public void Delete() {
        Delete(IdProducto, IdSession, IdAlmacen, IdEmpaque);
    }

    /**
     * Deletes one row by its record id, regardless of the warehouse and package flags.
     */
    public void Delete(long IdProductoAgotadoSolicitado) {
        List<String> pendApro = new ArrayList<String>();
        pendApro.add(String.valueOf(IdProductoAgotadoSolicitado));
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(context, cuenta).getWritableDatabase();
            db.execSQL("Delete from productos_agotados_solicitados where idproductoagotadosolicitado=?", pendApro.toArray(new String[0]));
        } catch (Exception err) {
            f.SendMail(cuenta, err);
            Funciones.CrashlyticsLogException(err);
        }
    }

    /**
     * Removes every row that matches the key built from the current flags. When a flag is off, the
     * rows for all warehouses or packages of that product and session are removed together.
     */
    public void Delete(long IdProducto, String IdSession, int IdAlmacen, int IdEmpaque) {
        String SQL;
        List<String> pendApro = new ArrayList<String>();
        pendApro.add(String.valueOf(IdProducto));
        pendApro.add(IdSession);

        if (f.MultiAlmacenHabilitado) {
            pendApro.add(String.valueOf(IdAlmacen));
            SQL = "Delete from productos_agotados_solicitados where idproducto=? and idsession=? and idalmacen=?";
        }
        else
            SQL = "Delete from productos_agotados_solicitados where idproducto=? and idsession=?";

        if (f.VentaxUnidad || f.VentaMultiEmpaque) {
            SQL += " and idempaque=?";
            pendApro.add(String.valueOf(IdEmpaque));
        }
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(context, cuenta).getWritableDatabase();
            db.execSQL(SQL, pendApro.toArray(new String[0]));
        } catch (Exception err) {
            f.SendMail(cuenta, err);
            Funciones.CrashlyticsLogException(err);
        }
    }

    /**
     * Copies the first result row into the fields by column position, so the table's column order
     * must match. The order is id, product, company, user, quantity, session and date, then
     * currency at 8, rate at 9, warehouse at 10 and package at 11. Column 7 is not read.
     */
    private void Datos(String sql, String... datos) {
        Cursor c = null;
        try {
            SQLiteDatabase db = BaseDatos.GetOpenConexion(context, cuenta).getReadableDatabase();
            c = db.rawQuery(sql, datos);
            if (c.moveToFirst()) {
                this.IdProductoAgotadoSolicitado = c.getLong(0);
                this.IdProducto = c.getLong(1);
                this.IdEmpresa = c.getLong(2);
                this.IdUsuario = c.getLong(3);
                this.Cantidad = c.getDouble(4);
                this.IdSession = c.getString(5);
                // The date is parsed as yyyy-MM-dd in the US locale. Text that cannot be parsed
                // leaves Fecha unchanged and is reported, and loading goes on with the remaining
                // columns.
                try {
                    if (!f.EsVacio(c.getString(6)))
                        this.Fecha = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(c.getString(6));
                    else
                        this.Fecha = new java.util.Date();
                } catch (ParseException e) {
                    f.SendMail(cuenta, e);
                    Funciones.CrashlyticsLogException(e);
                }
                this.Currency = c.getString(8);
                this.Rate = c.getDouble(9);
                this.IdAlmacen = c.getInt(10);
                this.IdEmpaque = c.getInt(11);
            }
        } catch (Exception err) {
            // Any other failure stops the copy part-way, so fields read before the error keep
            // their new values.
            f.SendMail(cuenta, err);
            Funciones.CrashlyticsLogException(err);
        } finally {
            if (c != null)
                c.close();
        }
    }
}
