/*
 * Reads and writes rows of the local SQLite table pedidosabonados, which holds payments applied to
 * invoiced orders. Every database call opens a connection through BaseDatos.GetOpenConexion for
 * the account in the Cuentas object, runs its statements and catches any exception: instance
 * methods show a short message and log to Crashlytics, while the static methods mail the error and
 * log it. An instance filled by getDatos or the private constructor mirrors one row in its fields.
 * Add inserts a row and, when asked, also applies pending credit notes by calling itself twice per
 * note, with the currency columns written only when Funciones.EsMultiple is set.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.dortalia.android.R;
import net.dortalia.android.enumeradores.TiposTransacciones;

public class PedidosAbonos {
    private long idpedidoabono, idempresa, idpedidofacturado;
    /**
     * Rates start at 1 and currencies at empty, and keep those values until Datos copies them from
     * a matching row.
     */
    private double monto, rate=1, rate_pago=1;
    private String documento, transaccion, fecha, idtransaccion;
    final private Funciones Funciones;
    private String currency="", currency_pago="";
    private final Cuentas Cuenta;
    private final Context context;

    /**
     * Leaves every field at zero or empty; nothing is read from the database until getDatos is
     * called.
     */
    public PedidosAbonos(Context mcontext, Funciones funcs, Cuentas cuenta){
        idpedidoabono=0L;idempresa=0L;idpedidofacturado=0L;monto=0d;
        documento="";transaccion="";fecha="";idtransaccion="";
        Funciones=funcs;Cuenta=cuenta;context=mcontext;
    }
    /**
     * The parameter hides the field, so the field is reset to 0 first and then filled by getDatos;
     * if no row matches, it stays 0.
     */
    private PedidosAbonos(Context mcontext, Funciones funcs, Cuentas cuenta,long idpedidoabono){
        this.idpedidoabono=0L;idempresa=0L;idpedidofacturado=0L;monto=0d;
        documento="";transaccion="";fecha="";idtransaccion="";
        Funciones=funcs;Cuenta=cuenta;context=mcontext;
        getDatos(idpedidoabono);
    }
    /**
     * Moves the payment rows of one documento from the old invoiced-order id to the new one, e.g.
     * arguments 12, 7, "FA" turn rows with idpedidofacturado 7 and documento FA into 12. Errors
     * are mailed and logged, not rethrown, so the caller cannot tell whether the update ran.
     */
    public static void UpdateIdPedidoFacturadoAbono(Context context, net.dortalia.android.funciones.Funciones funcs, Cuentas cuenta, long newidpedidofacturado, long oldidpedidofacturado, String documento){
        Conexion BDatos;
        ArrayList<String> param=new ArrayList<>();
        param.add(String.valueOf(newidpedidofacturado));
        param.add(String.valueOf(oldidpedidofacturado));
        param.add(documento);
        try{
            BDatos=BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase DB=BDatos.getWritableDatabase();
            DB.execSQL("update pedidosabonados set idpedidofacturado=? where idpedidofacturado=? and documento=?", param.toArray(new String[param.size()]));
        }catch(Exception ex){
            funcs.SendMail(cuenta, ex);
            net.dortalia.android.funciones.Funciones.CrashlyticsLogException(ex);
        }
    }
    /**
     * Builds one PedidosxCobrar per distinct idpedido paid in the given transaction, reading only
     * column 0 of the grouped query and taking the account from funcs.Cuenta. An empty result or a
     * failure yields an empty list.
     */
    public static List<PedidosxCobrar> getListaCobrados(Context context, net.dortalia.android.funciones.Funciones funcs, String idtransaccion){
        List<PedidosxCobrar> items = new ArrayList<>();
        SQLParam param=new SQLParam();
        param.SQL="select idpedido, sum(monto) from pedidosabonados where idtransaccion=? group by idpedido";
        param.Params=new String[]{idtransaccion};
        Conexion BDatos;
        Cursor rs=null;
        try{
            BDatos=BaseDatos.GetOpenConexion(context, funcs.Cuenta);
            SQLiteDatabase DB=BDatos.getReadableDatabase();
            rs=DB.rawQuery(param.SQL, param.Params);
            if(rs.moveToFirst()){
               do{
                   items.add(new PedidosxCobrar(context, funcs, funcs.Cuenta, rs.getLong(0), false));
               }while (rs.moveToNext());
           }
        }catch(Exception ex){
           funcs.SendMail(funcs.Cuenta, ex, param.SQL, param.Params);
           net.dortalia.android.funciones.Funciones.CrashlyticsLogException(ex);
        }finally {
            // The cursor is closed on both the success and the failure path.
            if(rs!=null)rs.close();
        }
        return items;
    }
    public long getIdEmpresa() {
        return idempresa;
    }
    public long getIdPedidoAbono() {
        return idpedidoabono;
    }
    public double getMonto() {
        return monto;
    }
    public long getIdPedidoFacturado() {
        return idpedidofacturado;
    }
    public String getDocumento() {
        return documento;
    }
    public String getTransaccion() {
        return transaccion;
    }
    public String getFecha() {
        return fecha;
    }
    public String getIdTransaccion() {
        return idtransaccion;
    }
    public String getCurrency(){return currency;}
    public double getRate(){return rate;}
    public String getCurrency_pago(){
        return currency_pago;
    }
    public double getRate_pago() {
        return rate_pago;
    }
    /**
     * Inserts one payment row; numero is only consulted when get is true, to decide whether to
     * apply pending credit notes of the paid order.
     */
    public void Add(long idpedidofacturado, long idempresa, String documento, String numero, String transaccion, String fecha, double monto, String idtransaccion, String currency, double rate, String currency_pago, double rate_pago, long idpedido, boolean get){
        String sql;
        ArrayList<String> param=new ArrayList<>();
        Conexion BDatos;
        Cursor rs=null;
        try{
            // In multi-currency mode both currencies are required; otherwise the exception jumps
            // to the catch below, a short message is shown and nothing is inserted.
            if(Funciones.EsMultiple && (Funciones.EsVacio(currency) || Funciones.EsVacio(currency_pago)))throw new Exception(context.getString(R.string.ErrorMonedaCobro));

            BDatos=BaseDatos.GetOpenConexion(context, Cuenta);
            SQLiteDatabase DB=BDatos.getWritableDatabase();
            // Columns and placeholders grow by the same four entries, so the param.add calls below
            // must follow this exact column order.
            sql="insert into pedidosabonados (idpedidofacturado,idempresa,idusuario,documento,transaccion,fecha,monto,idtransaccion,idpedido"+(Funciones.EsMultiple ? ",moneda,tipocambio,moneda_pago,tipocambio_pago":"")+") values (?,?,?,?,?,?,?,?,?"+(Funciones.EsMultiple ? ",?,?,?,?":"")+")";
            param.add(String.valueOf(idpedidofacturado));
            param.add(String.valueOf(idempresa));
            // The idusuario column receives the account id.
            param.add(String.valueOf(Cuenta.getIdCuenta()));
            param.add(documento);
            param.add(transaccion);
            param.add(fecha);
            param.add(String.valueOf(monto));
            param.add(idtransaccion);
            param.add(String.valueOf(idpedido));
            if(Funciones.EsMultiple) {
                param.add(currency);
                param.add(String.valueOf(rate));
                param.add(currency_pago);
                param.add(String.valueOf(rate_pago));
            }
            DB.execSQL(sql, param.toArray(new String[param.size()]));
            // The recursive calls below pass get=false, so applying a credit note never starts
            // another credit-note lookup.
            if(get) {
                // A numero containing PP- or AI- skips credit-note application, and the query also
                // leaves out credit notes whose numero starts with PP or AI.
                if (!(numero.contains("PP-") || numero.contains("AI-"))) {
                    param.clear();
                    param.add(String.valueOf(idpedidofacturado));
                    // Finds unused credit notes (documento NC, usado 0) linked through
                    // idrelacionado to the invoiced order just paid; columns 0 to 5 are read by
                    // position below.
                    rs = DB.rawQuery("select idpedidofacturado, idempresa, documento, numero, monto, idpedido from pedidosxcobrar where documento='NC' and not (numero like 'PP%' or numero like 'AI%') and idrelacionado=? and usado=0", param.toArray(new String[param.size()]));
                    if (rs.moveToFirst()) {
                        String _documento;
                        String wreason;
                        do {
                            // Today's date as dd/MM/yyyy is the date text embedded in the
                            // formatted transaction string.
                            _documento = Funciones.getFecha(new Date(), "dd/MM/yyyy");
                            wreason = rs.getString(3);
                            double wamount = rs.getDouble(4);
                            double wrate = 1.0d;
                            String reason = "Nota de crédito aplicado al documento:" + documento+ " " + numero;
                            // The first entry records the credit note's own amount in the base
                            // currency at rate 1.
                            String wreferenced = Transacciones.formatTransaccion(TiposTransacciones.o, reason, _documento, "0", wamount, Funciones.MonedaBase, wrate);
                            long widpedidofacturado=rs.getLong(0);
                            long widempresa=idempresa;
                            String wdocumento=rs.getString(2);
                            String wtransaccion=Funciones.FechaHoraDB();
                            double wmonto=wamount;
                            String widtransaccion=idtransaccion;
                            String wcurrency=Funciones.MonedaBase;
                            double wrate0=1.0d;
                            String wcurrency_pago=Funciones.MonedaBase;
                            double wrate_pago0=1.0d;
                            long widpedido=rs.getLong(5);
                            // The argument order puts wreferenced into the transaccion column and
                            // the FechaHoraDB timestamp into fecha; wreason, the credit note's
                            // numero, fills the numero parameter, which is ignored because get is
                            // false.
                            Add(widpedidofacturado, widempresa, wdocumento, wreason, wreferenced, wtransaccion, wmonto, widtransaccion, wcurrency, wrate0, wcurrency_pago, wrate_pago0, widpedido,false);
                            // Passes the credit note's idpedido, column 5, to setUsage.
                            PedidosxCobrar.setUsage(context, Funciones, rs.getLong(5));
                            // ahora abonamos a la nota de credito
                            reason = "Nota de crédito usada en el documento: " + documento+ " " + numero;
                            wrate = 1.0d;
                            // The second entry negates the amount and charges the paid order: a
                            // credit note of 50 gives its own order a row of 50 and the paid order
                            // a row of -50, both under the same idtransaccion.
                            wamount=wamount*-1;
                            wreferenced = Transacciones.formatTransaccion(TiposTransacciones.o, reason, _documento, "0", wamount, Funciones.MonedaBase, wrate);
                            widpedidofacturado=idpedidofacturado;
                            widempresa=idempresa;
                            wdocumento=documento;
                            wtransaccion=Funciones.FechaHoraDB();
                            wmonto=wamount;
                            widtransaccion=idtransaccion;
                            wcurrency=Funciones.MonedaBase;
                            wrate0=1.0d;
                            wcurrency_pago=Funciones.MonedaBase;
                            wrate_pago0=1.0d;
                            widpedido=idpedido;

                            Add(widpedidofacturado, widempresa, wdocumento, wreason, wreferenced, wtransaccion, wmonto, widtransaccion, wcurrency, wrate0, wcurrency_pago, wrate_pago0, widpedido,false);
                            // Passes the paid order's idpedido to setUsage after the offsetting
                            // row is written.
                            PedidosxCobrar.setUsage(context, Funciones, idpedido);
                        } while (rs.moveToNext());
                    }
                }
            }
        }catch(Exception ex){
            // A failure partway through the loop leaves earlier inserts in place, since each
            // execSQL runs as its own statement.
            Funciones.MensajeCorto(context, ex.getMessage());
            Funciones.CrashlyticsLogException(ex);
        }finally{
            if(rs!=null)rs.close();
        }
    }
    public void getDatos(long idpedidoabono) {
        Datos("Select * from pedidosabonados where idpedidoabono=?", String.valueOf(idpedidoabono));
    }
    /**
     * idtransaccion is a String, so this calls Delete(String) and removes every row sharing this
     * instance's transaction id, not only this row.
     */
    public void DeleteTransaccion(){
        Delete(idtransaccion);
    }
    /**
     * Removes a single row by its idpedidoabono key.
     */
    public void Delete(long id) {
        Conexion BDatos;
        String sql;
        ArrayList<String> param=new ArrayList<>();
        try{
            BDatos=BaseDatos.GetOpenConexion(context, Cuenta);
            SQLiteDatabase DB=BDatos.getWritableDatabase();
            sql="delete from pedidosabonados where idpedidoabono=?";
            param.add(String.valueOf(id));
            DB.execSQL(sql, param.toArray(new String[param.size()]));
        }catch(Exception ex){
            Funciones.MensajeCorto(context, ex.getMessage());
            Funciones.CrashlyticsLogException(ex);
        }
    }
    /**
     * Removes all rows of one transaction, including the credit-note pairs that Add wrote under
     * the same idtransaccion.
     */
    public void Delete(String idtransaccion) {
        Conexion BDatos;
        String sql;
        ArrayList<String> param=new ArrayList<>();
        try{
            BDatos=BaseDatos.GetOpenConexion(context, Cuenta);
            SQLiteDatabase DB=BDatos.getWritableDatabase();
            sql="delete from pedidosabonados where idtransaccion=?";
            param.add(idtransaccion);
            DB.execSQL(sql, param.toArray(new String[param.size()]));
        }catch(Exception ex){
            Funciones.MensajeCorto(context, ex.getMessage());
            Funciones.CrashlyticsLogException(ex);
        }
    }
    /**
     * Returns one loaded instance per row in the table; each element runs its own query through
     * the private constructor, so the number of queries grows with the table.
     */
    public List<PedidosAbonos> getListadosIdPedidos() {
        Conexion BDatos;
        Cursor rs=null;
        List<PedidosAbonos> items = new ArrayList<>();
        try{
            BDatos=BaseDatos.GetOpenConexion(context, Cuenta);
            SQLiteDatabase DB=BDatos.getReadableDatabase();
            String qry="Select idpedidoabono from pedidosabonados";
            rs=DB.rawQuery(qry, null);
            if(rs.moveToFirst()){
                do{
                    items.add(new PedidosAbonos(context, Funciones, Cuenta, rs.getLong(0)));
                }while (rs.moveToNext());
            }
        }catch(Exception ex){
            Funciones.MensajeCorto(context, ex.getMessage());
            Funciones.CrashlyticsLogException(ex);
        }finally{
            if(rs!=null)rs.close();
        }
        return items;
    }
    /**
     * Copies the first matching row by column position from select *, so it depends on the table's
     * column order; column 3 is skipped. With no match the fields keep their previous values.
     */
    private void Datos(String query, String... selectionArgs) {
        Conexion BDatos;
        Cursor rs=null;
        try{
            BDatos=BaseDatos.GetOpenConexion(context, Cuenta);
            SQLiteDatabase DB=BDatos.getReadableDatabase();
            String qry=query;
            rs=DB.rawQuery(qry, selectionArgs);
            if(rs.moveToFirst()){
                idpedidoabono= rs.getInt(0);
                idpedidofacturado= rs.getInt(1);
                idempresa=rs.getLong(2);
                documento=rs.getString(4);
                transaccion=rs.getString(5);
                fecha=rs.getString(6);
                monto=rs.getDouble(7);
                idtransaccion=rs.getString(8);
                currency=rs.getString(9);
                rate=rs.getDouble(10);
                currency_pago=rs.getString(11);
                rate_pago=rs.getDouble(12);
            }
        }catch(Exception ex){
            Funciones.MensajeCorto(context, ex.getMessage());
            Funciones.CrashlyticsLogException(ex);
        }finally{
            if(rs!=null)rs.close();
        }
    }
}
