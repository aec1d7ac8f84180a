/*
 * Records sent orders in the pedidosenviados table, one row per basket session, and turns pending
 * baskets (cestas sessions with no pedidosenviados row) into orders. An instance holds the fields
 * of the last row loaded by DatosPedido, so getters reflect whichever session the constructor,
 * getDatos or Add loaded last. setCerrarPedidos walks the pending sessions, picks cash or credit
 * from the client's credit limit, converts the basket, stores its global discount and calls Add.
 * setEliminarPedidosSinCerrar instead deletes those baskets and their visit and location records.
 * Delete removes the loaded order row, which makes its basket pending again.
 */
package net.dortalia.android.funciones;

import android.app.Activity;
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

public class PedidosEnviados {
    /**
     * Text fields of the loaded order; they stay empty strings until DatosPedido finds a row.
     */
    private String idsession = "",
                    observaciones = "",
                    formapago = "",
                    currency = "";

    /**
     * True only when the last DatosPedido call found a row; reset to false at the start of each
     * call.
     */
    private boolean existe = false;

    private int idalmacen = 0,
                diascredito = 0;

    private long idempresa = 0,
                 idempresasucursal = 0;

    /**
     * Rate defaults to 1. setCerrarPedidos overwrites currency and rate per session only when
     * EsMultiple is set; otherwise Add gets the defaults or the values of the last loaded order.
     */
    private double total = 0,
                   rate = 1;

    private final Context context;
    private final Cuentas cuenta;
    private final Funciones funciones;

    /**
     * Starts as the creation time and keeps its previous value when a stored date fails to parse.
     */
    private Date fecha = new Date();

    /**
     * Loads nothing; fields keep their defaults until getDatos or Add runs.
     */
    public PedidosEnviados(Context c, Funciones p, Cuentas cuentas) {
        context = c;
        this.cuenta = cuentas;
        this.funciones = p;
    }

    /**
     * Loads the row for idsession at once; if there is none, getExiste returns false and the
     * fields keep their defaults.
     */
    public PedidosEnviados(Context c, Funciones p, Cuentas cuentas, String idsession) {
        context = c;
        this.cuenta = cuentas;
        this.funciones = p;

        DatosPedido("Select * from pedidosenviados where idsession=?", idsession);
    }

    /**
     * Reads the global discount for the session held in this.idsession, so an order must be loaded
     * first. Column 1 gives the percentage text and column 2 the single discount; if several rows
     * match, the last one wins. With no row or on error, a fresh DescuentoGlobal is returned.
     */
    public DescuentoGlobal getDescuentoGlobal() {
        DescuentoGlobal descuento = new DescuentoGlobal();
        Cursor c = null;

        try {
            Conexion conexionCestas = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase dbCestas = conexionCestas.getReadableDatabase();

            c = dbCestas.rawQuery("select * from cestas_descuentoglobal where idsession=?",conexionCestas.setParams(idsession));
            if (c.moveToFirst()) {
                do {
                    descuento.Porcentaje = c.getString(1);
                    descuento.Unico = c.getDouble(2);
                } while (c.moveToNext());
            }

        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return descuento;
    }

    public int getIdAlmacen() {
        return this.idalmacen;
    }


    /**
     * The left join puts no condition on cestas, so each llegaronproductos row of the company gets
     * eliminado=1 whether or not a basket holds the product.
     */
    public void setCerrarProductosSolicitadosEliminados(long IdEmpresa) {
        Cursor c = null;
        try {
            Conexion conexion = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = conexion.getReadableDatabase();

            c = db.rawQuery("select ll.idempresa, ll.idproducto from llegaronproductos ll left join cestas ce on ll.idempresa=ce.idempresa and ll.idproducto=ce.idproducto where ll.idempresa=?",conexion.setParams(String.valueOf(IdEmpresa)));

            if (c.moveToFirst()) {
                do {
                    db.execSQL("update llegaronproductos set eliminado=1 where idempresa=? and idproducto=?", conexion.setParams(c.getString(0), c.getString(1)));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
    }

    public String getCurrency() {
        return this.currency;
    }

    public double getRate() {
        return this.rate;
    }

    public boolean getExiste() {
        return this.existe;
    }

    public String getIdsession() {
        return this.idsession;
    }

    public String getObservaciones() {
        return this.observaciones;
    }

    public String getFormaPago() {
        return this.formapago;
    }

    public int getDiasCredito() {
        return this.diascredito;
    }

    public long getIdEmpresa() {
        return this.idempresa;
    }

    public long getIdEmpresaSucursal() {
        return this.idempresasucursal;
    }

    /**
     * Builds a new branch object from idempresasucursal on every call; it is 0 until an order is
     * loaded.
     */
    public EmpresasSucursales Sucursal() {
        return new EmpresasSucursales(this.context, this.funciones, this.idempresasucursal);
    }

    /**
     * Uses the given cuentas for the connection rather than the field. The session ids are
     * collected before the delete, because after it the basket rows that identify the sessions are
     * gone and the visit and location cleanup still needs them.
     */
    public void setEliminarPedidosSinCerrar(Cuentas cuentas) {
        Cursor c = null;
        try {
            Conexion cestas = BaseDatos.GetOpenConexion(context, cuentas);
            SQLiteDatabase dbCestas = cestas.getWritableDatabase();

            c = dbCestas.rawQuery("select ce.idsession, ce.idempresa from cestas ce left join pedidosenviados pe on ce.idsession=pe.idsession where pe.idsession is null group by ce.idsession", null);
            String session = "";
            List<String> sessiones = new ArrayList<>();

            if (c.moveToFirst()) {
                do {
                    session = c.getString(0);
                    sessiones.add(session);
                } while (c.moveToNext());
            }
            // Closed before the writes; the finally block closes it again on any path.
            c.close();

            // Same pending-session subquery as the select above, so it removes every basket row of
            // the collected sessions.
            dbCestas.execSQL("delete from cestas where idsession in (select ce.idsession from cestas ce left join pedidosenviados pe on ce.idsession=pe.idsession where pe.idsession is null group by ce.idsession)");

            for (String str_session : sessiones) {
                ControlVisita.Delete(context, funciones, str_session);
                Locations.Delete(context, funciones, str_session);
            }

            // Shown only when every step succeeded; any exception skips it and is mailed and
            // logged instead.
            this.funciones.MensajeCorto(context, R.string.MensajePedidosSinCerrarEliminados);
        } catch (Exception e) {
            funciones.SendMail(cuentas, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (c != null)
                c.close();
        }
    }

    public void setCerrarPedidos(Cuentas cuentas) {
        // The count check avoids the main query when nothing is pending; on a count error it
        // returns 0 and nothing is closed.
        int registros = this.getHayPedidosSinCerrar();
        if (registros > 0) {
            String query = "select ce.idsession";

            // With EsMultiple, columns 1 and 2 hold the basket's currency and exchange rate.
            if (funciones.EsMultiple) {
                query += ", ce.moneda, ce.tipocambio";
            }

            query += " from cestas ce left join pedidosenviados pe on ce.idsession = pe.idsession where pe.idsession is null group by ce.idsession";

            Cursor c = null;
            try {
                Conexion cestas = BaseDatos.GetOpenConexion(context, cuentas);
                SQLiteDatabase dbpedidos = cestas.getReadableDatabase();

                c = dbpedidos.rawQuery(query, null);
                String session = "";

                if (c.moveToFirst()) {
                    do {
                        session = c.getString(0);
                        if (funciones.EsMultiple) {
                            currency = c.getString(1);
                            rate = c.getDouble(2);
                        }

                        Cestas ce = new Cestas(context, funciones, cuentas, session);

                        Empresas empresas = ce.Empresa();
                        LimiteCredito limite = empresas.getLimiteCredito();

                        // Credit is chosen only when the client has credit days and the basket
                        // total fits the available amount. Example: Dias 30, Disponible 500, total
                        // 450 gives Credito with 30 days; a total of 600 gives Contado with 0
                        // days.
                        TipoPago formapago = TipoPago.Contado;
                        int dias = 0;
                        if (limite.Dias > 0) {
                            if (ce.getTotalOriginal() <= limite.Disponible) {
                                formapago = TipoPago.Credito;
                                dias = limite.Dias;
                            }
                        }
                        // The basket is converted with the chosen payment type and the client's
                        // price type before its total is read for Add.
                        ce.Convertir(session, formapago, empresas.getTipoPrecio());
                        // Writes the client's current global discounts for this session, replacing
                        // any earlier row for it.
                        this.setDescuentoGlobal(session, empresas.getPorcentajeDescuentoGlobal(), empresas.getDescuentoUnico());
                        // The stored total is the basket's, which already applies the global
                        // discount row. Add throws on a zero total or a zero user; that session
                        // is reported and the loop goes on with the later sessions.
                        try {
                            // Orders closed here carry no notes and branch 0.
                            Add(session, "", formapago.toString(), dias, empresas.getIdEmpresa(), ce.getIdUsuario(), ce.getTotalOriginal(), currency, rate, ce.getIdAlmacen(), 0);
                        } catch (Exception e) {
                            this.funciones.SendMail(cuentas, e);
                            Funciones.CrashlyticsLogException(e);
                        }
                    } while (c.moveToNext());
                }
                // Shown even when some sessions failed in Add, since those errors are caught
                // inside the loop.
                this.funciones.MensajeCorto(context, R.string.MensajePedidosSinCerrarFinalizados);
            } catch (Exception e) {
                this.funciones.SendMail(cuentas, e);
                Funciones.CrashlyticsLogException(e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Counts distinct basket sessions with no pedidosenviados row; returns 0 when there are none
     * or on error.
     */
    public int getHayPedidosSinCerrar() {
        int valor = 0;
        Cursor c = null;

        try {
            Conexion cestas = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase dbpedidos = cestas.getReadableDatabase();

            c = dbpedidos.rawQuery("select count(*) as total from (select * from cestas group by idsession) ce left join pedidosenviados pe on ce.idsession=pe.idsession where pe.idsession is null", null);
            if (c.moveToFirst()) {
                valor = c.getInt(0);
            }

        } catch (Exception e) {
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return valor;
    }

    public Date getFecha() {
        return this.fecha;
    }

    public double getTotal() {
        return this.total;
    }

    /**
     * Reloads all fields from the row for session; existe tells whether one was found.
     */
    public void getDatos(String session) {
        DatosPedido("Select * from pedidosenviados where idsession=?", session);
    }

    /**
     * Maps the account profile, ignoring case: vendedor and supervisor give "vendedor", cliente
     * gives "internet", any other profile gives "gerencia".
     */
    private String getTipoEnvio() {
        if (this.cuenta.getPerfil().equalsIgnoreCase("vendedor") || this.cuenta.getPerfil().equalsIgnoreCase("supervisor")) {
            return "vendedor";
        } else if (this.cuenta.getPerfil().equalsIgnoreCase("cliente")) {
            return "internet";
        }

        return "gerencia";
    }

    /**
     * Errors are mailed and logged, not thrown, so callers go on without the discount row. The
     * single discount is stored as text, so 5 becomes "5.0".
     */
    public void setDescuentoGlobal(String idsession, String descuento_sucesivo, double descuento_unico) {
        List<String> parametros = new ArrayList<>();
        parametros.add(idsession);
        parametros.add(descuento_sucesivo);
        parametros.add(String.valueOf(descuento_unico));

        try {
            Conexion conexionCestas = BaseDatos.GetOpenConexion(context,cuenta);
            SQLiteDatabase dbCestas = conexionCestas.getWritableDatabase();

            dbCestas.execSQL("insert or replace into cestas_descuentoglobal (idsession, descuento_sucesivo, descuento_unico) values (?,?,?)", parametros.toArray(new String[0]));
        } catch (Exception e) {
            this.funciones.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        }
    }

    /**
     * Checks run in order and the first failure throws with a localized message. For example,
     * formapago "Credito" with 0 days fails on the days check even if idempresa is also 0. The
     * "Credito" match is case-sensitive. If the session already has an order, nothing is written
     * and no error is raised. The parameters are not copied into this object's fields.
     */
    public void Add(String session,
                    String observaciones,
                    String formapago,
                    int diascredito,
                    long idempresa,
                    int idusuario,
                    double total,
                    String currency,
                    double rate,
                    int idalmacen,
                    long idempresasucursal) throws Exception {

        if (this.funciones.EsVacio(session)) {
            throw new Exception(context.getString(R.string.ErrorSeleccionarPedido));
        } else if (this.funciones.EsVacio(formapago)) {
            throw new Exception(context.getString(R.string.ErrorSeleccionarFormaPago));
        } else if (formapago.equals("Credito") && diascredito == 0) {
            throw new Exception(context.getString(R.string.ErrorDiasCreditos));
        } else if (idempresa == 0) {
            throw new Exception(context.getString(R.string.ErrorSeleccionarClientePedido));
        } else if (idusuario == 0) {
            throw new Exception(context.getString(R.string.ErrorReIniciarSesion));
        } else if (total == 0) {
            throw new Exception(context.getString(R.string.ErrorTotalPedido));
        }

        // Loads any existing row for the session; other fields from an earlier load stay in place when
        // no row is found.
        getDatos(session);

        if (!getExiste()) {
            List<String> parametros = new ArrayList<>();
            parametros.add(session);
            // The date comes from FechaDB and the total is formatted by FormatNumberDB before
            // being stored as text.
            parametros.add(this.funciones.FechaDB());
            parametros.add(observaciones);
            parametros.add(formapago);
            parametros.add(String.valueOf(diascredito));
            // The delivery type follows the profile of the account held by this object.
            parametros.add(getTipoEnvio());
            parametros.add(String.valueOf(idempresa));
            parametros.add(String.valueOf(idusuario));
            parametros.add(String.valueOf(this.funciones.FormatNumberDB(total)));
            parametros.add(currency);
            parametros.add(String.valueOf(rate));
            parametros.add(String.valueOf(idalmacen));
            parametros.add(String.valueOf(idempresasucursal));

            // A failed insert is reported and rethrown, so the visit log and location below
            // are not written.
            try {
                Conexion cestas = BaseDatos.GetOpenConexion(this.context, cuenta);
                SQLiteDatabase dbCestas = cestas.getWritableDatabase();

                dbCestas.execSQL("insert into pedidosenviados (idsession,fecha,observaciones,formapago,diascredito,tipoenvio,idempresa,idusuario,total,moneda,tipocambio,idalmacen,idempresasucursal) values (?,?,?,?,?,?,?,?,?,?,?,?,?)", parametros.toArray(new String[0]));
            } catch (Exception e) {
                this.funciones.SendMail(cuenta, e, "insert into pedidosenviados (idsession,fecha,observaciones,formapago,diascredito,tipoenvio,idempresa,idusuario,total,moneda,tipocambio,idalmacen,idempresasucursal) values (?,?,?,?,?,?,?,?,?,?,?,?,?)", parametros.toArray(new String[0]));
                Funciones.CrashlyticsLogException(e);
                throw e;
            }

            // The visit entry is always written after a successful insert; the location is
            // recorded only when the context is an Activity.
            ControlVisita.Add(context, this.funciones, cuenta, R.string.TomarPedido, idempresa, context.getString(R.string.Pedido) + " #" + session);
            if (this.context instanceof Activity) {
                Locations.set((Activity)this.context, this.funciones, idempresa, context.getString(R.string.TomarPedido) + ", IDS: " + session);
            }
        }
    }

    /**
     * Reads the first row by column position: 1 session, 2 date, 3 notes, 4 payment type, 5 credit
     * days, 7 company, 9 to 13 total, currency, rate, warehouse and branch; columns 0, 6 and 8 are
     * not read. When no row matches or the query fails, existe stays false and the other fields
     * keep their earlier values.
     */
    private void DatosPedido(String query, String... args) {
        existe = false;
        Cursor c = null;
        try {
            Conexion cestas = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase dbCestas = cestas.getReadableDatabase();

            c = dbCestas.rawQuery(query, args);
            if (c.moveToFirst()) {
                idsession = c.getString(1);

                try {
                    // Only the year-month-day part is required; parse stops after it, so trailing
                    // text such as a time is ignored.
                    fecha = new SimpleDateFormat("yyyy-MM-dd",Locale.US).parse(c.getString(2));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                observaciones = c.getString(3);

                formapago = c.getString(4);
                diascredito = c.getInt(5);

                idempresa = c.getLong(7);

                total = c.getDouble(9);
                currency = c.getString(10);
                rate = c.getDouble(11);
                idalmacen = c.getInt(12);
                idempresasucursal = c.getLong(13);

                existe = true;
            }
        } catch (Exception e) {
            funciones.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Acts on this.idsession, so an order must be loaded first. With Relacionados, location and
     * visit records go first, before any database work here.
     */
    public void Delete(boolean Relacionados) {
        if (Relacionados) {
            Locations.Delete(context, this.funciones, this.idsession);
            ControlVisita.Delete(context, this.funciones, this.idsession);
        }
        Cursor c = null;
        try {
            Conexion cestas = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase dbCestas = cestas.getWritableDatabase();

            dbCestas.execSQL("Delete from pedidosenviados where idsession=?", cestas.setParams(this.idsession));
            // A reopened order (Relacionados) keeps its basket's global discounts.
            if (!Relacionados)
                dbCestas.execSQL("Delete from cestas_descuentoglobal where idsession=?", cestas.setParams(this.idsession));

            // For each basket product, picks the cash-only flag of the price list set on the
            // client (precio1 to precio10). Products without a productos_descuentos row are left
            // out by the inner join.
            c = dbCestas.rawQuery("select c.idproducto, case when e.precio='precio1' then d.precio1_solocontado when e.precio='precio2' then d.precio2_solocontado when e.precio='precio3' then d.precio3_solocontado when e.precio='precio4' then d.precio4_solocontado when e.precio='precio5' then d.precio5_solocontado " +
                    "when e.precio='precio6' then d.precio6_solocontado when e.precio='precio7' then d.precio7_solocontado when e.precio='precio8' then d.precio8_solocontado when e.precio='precio9' then d.precio9_solocontado when e.precio='precio10' then d.precio10_solocontado end as 'solocontado'" +
                    " from cestas c, productos_descuentos d, empresas e where c.idsession=? and c.idproducto=d.idproducto and c.idempresa=e.idempresa", cestas.setParams(this.idsession));

            if (c.moveToFirst()) {
                do {
                    // Products sold only in cash lose their discount
                    if (c.getString(1).equalsIgnoreCase("1")) {
                        dbCestas.execSQL("update cestas set descuento='0' where idsession=? and idproducto=?", cestas.setParams(this.idsession, String.valueOf(c.getLong(0))));
                    }

                } while (c.moveToNext());
            }
        } catch (Exception e) {
            funciones.SendMail(cuenta, e);
            Funciones.CrashlyticsLogException(e);
        } finally {
            if (c != null)
                c.close();
        }
    }
}
