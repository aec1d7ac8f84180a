/*
 * Manages the lines of a sales basket stored in the local SQLite table cestas, where every line
 * belongs to an order session (idsession) and ties a customer, user, product, warehouse and
 * packaging to a quantity, price, discount and tax. An instance either mirrors one stored line
 * (loaded through Datos) or holds totals grouped over a whole session (loaded through
 * DatosPedido), and its instance methods then work on that loaded idsession or idcesta. Add and
 * Update validate input and price a line through getCalculoCantidad, and Descuento decides whether
 * the looked-up discount applies. Convertir and CambiarTipoPrecio reprice every line of a session
 * and then call DescuentosVolumen.Aplicar. Most database failures are caught and reported through
 * f.SendMail and CrashlyticsLogException, and the method then returns a default value.
 */
package net.dortalia.android.funciones;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.dortalia.android.R;
import net.dortalia.android.enumeradores.TipoPago;

/**
 * Its fields keep their initial defaults until a loading constructor, getDatos or DatosPedido
 * fills them. Methods such as getDescuentoUnico, Listado, esContado, DeleteAll and Update read the
 * loaded idsession or idcesta, so they need a loaded instance.
 */
public class Cestas {

    private double cantidad=0.0;
    private long idcesta=0, idempresa=0, idproducto=0;
    /**
     * registros is set only by DatosPedido, as the number of basket rows in the session.
     */
    private int registros=0, idusuario=0, idalmacen=0, idempaque=0;
    private boolean existe=false;
    /**
     * idsession is the key that ties this object to its rows in cestas and to the related cestas_*
     * tables.
     */
    private String idsession="", currency="", tipoPrecio="";
    private Date fecha=new Date();
    /**
     * rate starts at 1.0 so the totals keep their value when no exchange rate is loaded. total
     * includes discount, tax and rate; totalOriginal leaves out the rate; totalSinDescuento leaves
     * out the discount.
     */
    private double total=0.0, totalOriginal=0.0, totalSinDescuento=0.0, precio=0.0,  rate=1.0, descuento=0.0, impuesto=0.0;

    //Objetos de la clase
    private final Context context;
    /**
     * f supplies the feature flags (EsMultiple, VentaxUnidad, VentaMultiEmpaque,
     * MultiAlmacenHabilitado, CalcularInventario, SolicitarAgotados) and the error reporting;
     * cuenta picks the connection passed to BaseDatos.GetOpenConexion.
     */
    private final Funciones f;
    private final Cuentas cuenta;

    /**
     * Builds an empty instance with every field at its default and runs no query. getCestaBy uses
     * it before it loads a line by product.
     */
    public Cestas(Context context, Funciones f, Cuentas cuenta) {
        this.context=context;
        this.f=f;
        this.cuenta=cuenta;
    }

    /**
     * Loads a single line by its primary key through Datos. When no row matches, Datos resets the
     * fields to empty values, so getIdsession returns "". Delete(long) relies on this to find the
     * session of the line it removes.
     */
    Cestas(Context context, Funciones f, Cuentas cuenta, long idcesta) {
        this.context=context;
        this.cuenta=cuenta;
        this.f=f;

        SQLParam sqlParam=new SQLParam();
        sqlParam.SQL="Select * from cestas where idcesta=?";
        sqlParam.Params=new String[]{String.valueOf(idcesta)};
        Datos(sqlParam);
    }

    //Constructor con los datos agrupados de un pedido segun el idsession
    public Cestas(Context context, Funciones f, Cuentas cuenta, String idsession) {
        this.context=context;
        this.cuenta=cuenta;
        this.f=f;

        // getDatosPedido skips the query when idsession is empty, so the fields then keep their
        // defaults.
        getDatosPedido(idsession);
    }

    //Constructor obteniendo los datos segun el idproducto y el idsession
    public Cestas(Context context, Funciones f, Cuentas cuenta, String idsession, long idproducto, int idalmacen, int idempaque) {
        this.context=context;
        this.cuenta=cuenta;
        this.f=f;

        // Matches all four keys exactly, whatever the warehouse and packaging feature flags are.
        // getDatos(long, String, int, int) and productoExisteCesta add those filters only when the
        // flags are on.
        SQLParam sqlParam=new SQLParam();
        sqlParam.SQL="Select * from cestas where idsession=? and idproducto=? and idalmacen=? and idempaque=?";
        sqlParam.Params=new String[]{idsession,String.valueOf(idproducto),String.valueOf(idalmacen),String.valueOf(idempaque)};
        Datos(sqlParam);
    }

    /**
     * Static, so it needs no loaded instance. It returns one entry per packaging, with the
     * quantities of the session summed. The list is empty when there are no rows or the query
     * fails.
     */
    public static List<EmpaquesPedidos> getEmpaquesPedidos(Context context, Funciones f, Cuentas cuenta, String idsession){
        List<EmpaquesPedidos> lista=new ArrayList<>();
        Cursor cursor=null;

        try{
            Conexion Conexion= BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = Conexion.getReadableDatabase();
            // The query labels the packaging id 9999 as 'UNIDAD' and looks up the other packaging
            // names in empaques. Example: two lines with idempaque 9999 and quantities 2 and 3
            // give one entry ('UNIDAD', 5.0).
            cursor=db.rawQuery("select case when c.idempaque=9999 then 'UNIDAD' else (select empaque from empaques where idempaque=c.idempaque) end as empaque, sum(cantidad) as cantidad from cestas c where idsession=? group by idempaque",Conexion.setParams(idsession));
            if (cursor.moveToFirst()){
                do {
                    EmpaquesPedidos empaquesPedidos=new EmpaquesPedidos();
                    empaquesPedidos.Nombre=cursor.getString(0);
                    empaquesPedidos.Cantidad=cursor.getDouble(1);
                    lista.add(empaquesPedidos);
                }while (cursor.moveToNext());
            }
        }catch (Exception ex){
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }

        return lista;
    }

    /**
     * REPLACE INTO overwrites any existing row that collides on a unique key of
     * cestas_observaciones. Any exception is caught here and the call returns without reporting
     * it.
     */
    public static void setObservacion(Context context, Funciones f, String idsession, String observaciones){
        try{
            Conexion Conexion=BaseDatos.GetOpenConexion(context,f.Cuenta);
            SQLiteDatabase db=Conexion.getWritableDatabase();
            db.execSQL("REPLACE INTO cestas_observaciones (idsession, observacion) VALUES (?, ?)", Conexion.setParams(idsession, observaciones));
        }catch (Exception ex){
            Log.getStackTraceString(ex);
        }
    }

    /**
     * Returns "" when the session has no observation or the query fails. If several rows match,
     * the loop leaves the value of the last one read.
     */
    public static String getObservaciones(Context context, Funciones f, String idsession){
        String observaciones="";
        Cursor cursor=null;
        try{
            Conexion Conexion= BaseDatos.GetOpenConexion(context, f.Cuenta);
            SQLiteDatabase db = Conexion.getReadableDatabase();
            cursor=db.rawQuery("Select observacion from cestas_observaciones where idsession=?",Conexion.setParams(idsession));
            if (cursor.moveToFirst()){
                do {
                    observaciones=cursor.getString(0);
                }while (cursor.moveToNext());
            }
        }catch (Exception ex){
            f.SendMail(f.Cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }
        return observaciones;
    }

    /**
     * Reads the single discount that Add stores for the loaded session, and returns 0.0 when there
     * is no row or the query fails.
     */
    public double getDescuentoUnico(){
        double descuentoGlobal=0.0;

        SQLParam sqlParam=new SQLParam();
        sqlParam.SQL="select descuento_unico from cestas_descuentoglobal where idsession=?";
        sqlParam.Params=new String[]{idsession};

        Cursor cursor=null;
        try{
            SQLiteDatabase db= BaseDatos.GetOpenConexion(context,cuenta).getReadableDatabase();
            cursor=db.rawQuery(sqlParam.SQL,sqlParam.Params);

            if (cursor.moveToFirst()){
                descuentoGlobal=cursor.getDouble(0);
            }
        }catch (Exception ex){
            f.SendMail(cuenta, ex, sqlParam.SQL, sqlParam.Params);
            Funciones.CrashlyticsLogException(ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }

        return descuentoGlobal;
    }

    public String getTipoPrecio(){
        return tipoPrecio;
    }

    /**
     * Validates in a fixed order, so the first failing check decides the message the caller sees.
     * A rate of 0 is replaced with 1 before the checks, so the later rate<=0 check only rejects
     * negative rates.
     */
    public void Add(String idsession, Empresas empresas, long idusuario, Productos productos, double cantidad, String currency, double rate, int idalmacen, int idempaque, String tipoprecio) throws Exception{
        if (rate==0){
            rate=1;
        }
        
        // The date is stored as yyyy-MM-dd text. Datos and DatosPedido parse it back with the same
        // pattern.
        String fecha=new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date());

        if (f.EsVacio(idsession)){
            throw new Exception(context.getString(R.string.ErrorGenerarNumeroPedido));
        }

        if (empresas.getIdEmpresa()<=0){
            throw new Exception(context.getString(R.string.ErrorSeleccionarCliente));
        }

        if (idusuario<=0){
            throw new Exception(context.getString(R.string.ErrorReIniciarSesion));
        }

        if (productos.getIdProducto()<=0){
            throw new Exception(context.getString(R.string.ErrorSeleccionarProducto));
        }

        if (cantidad<=0){
            // The message fills {cantidad} with the product's quantity and packaging name, for
            // example "6 CAJA".
            String msg=context.getString(R.string.ErrorCantidadMinimaCompra).replace("{cantidad}",productos.getCantidad() + " " + productos.Empaque().getNombre());
            throw new Exception(msg);
        }

        // Prices the line and may throw the credit limit message, because revisarlimiten is true.
        // The price check below runs on the result, so a price of 0 from any source stops the add.
        ObtenerxCantidad obtenerxCantidad=getCalculoCantidad(idsession, empresas, productos, cantidad, idalmacen, idempaque, true, tipoprecio);

        double preciounitario=obtenerxCantidad.Precio;

        if (preciounitario<=0){
            throw new Exception(context.getString(R.string.ErrorPrecioProductoCero));
        }

        // Currency and exchange rate are only required when f.EsMultiple is on.
        if (f.EsVacio(currency) && f.EsMultiple){
            throw new Exception(context.getString(R.string.ErrorSeleccionarMoneda));
        }

        if (rate<=0 && f.EsMultiple){
            throw new Exception(context.getString(R.string.ErrorTipoCambio));
        }

        List<String> args=new ArrayList<>();

        long existe;
        String SQL;

        // Returns the idcesta of an existing line for the same product and session, narrowed by
        // warehouse and packaging depending on the flags, or 0 when there is none.
        existe=productoExisteCesta(idsession, productos.getIdProducto(), idalmacen, idempaque);

        // An existing line is merged. Its quantity grows by the new amount, and price and discount
        // are overwritten with fresh values; currency, rate, price type and tax keep their stored
        // values. Example: stored 2 plus an added 3 gives 5.
        if (existe>0){

            args.add(String.valueOf(cantidad));
            args.add(String.valueOf(obtenerxCantidad.Precio));
            args.add(String.valueOf(Descuento(obtenerxCantidad)));
            args.add(String.valueOf(existe));

            SQL="update cestas set cantidad=cantidad+?, precio=?, descuento=? where idcesta=?";
        }else {

            // The order of these arguments must match the column list of the insert statement
            // below, one value per placeholder.
            args.add(idsession);
            args.add(String.valueOf(empresas.getIdEmpresa()));
            args.add(String.valueOf(idusuario));
            args.add(String.valueOf(productos.getIdProducto()));
            args.add(String.valueOf(cantidad));
            args.add(fecha);
            args.add(String.valueOf(obtenerxCantidad.Precio));
            args.add(String.valueOf(Descuento(obtenerxCantidad)));
            args.add(currency);
            args.add(String.valueOf(rate));
            args.add(String.valueOf(idalmacen));
            args.add(String.valueOf(idempaque));
            args.add(obtenerxCantidad.TipoPrecio);
            args.add(String.valueOf(productos.getImpuesto(currency)));

            SQL="insert into cestas (idsession,idempresa,idusuario,idproducto,cantidad,fecha,precio,descuento,moneda,tipocambio,idalmacen,idempaque,tipoprecio,impuesto) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        }

        Cursor cursor=null;
        try{
            SQLiteDatabase db=BaseDatos.GetOpenConexion(context,cuenta).getWritableDatabase();
            db.execSQL(SQL, args.toArray(new String[]{}));

            // last_insert_rowid is read on the same connection right after the insert, so existe
            // becomes the id of the new row and getDatos can reload it.
            if (existe==0){
                cursor=db.rawQuery("select last_insert_rowid()",null);
                if (cursor.moveToFirst()){
                    existe=cursor.getLong(0);
                }
            }

            // On every add, the session's global discounts are rewritten from the current company
            // values, so the latest customer settings win.
            db.execSQL("insert or replace into cestas_descuentoglobal (idsession, descuento_sucesivo, descuento_unico) values (?,?,?)",new String[]{idsession, empresas.getPorcentajeDescuentoGlobal(), String.valueOf(empresas.getDescuentoUnico())});

        }catch (Exception ex){
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }

        // Refreshes this instance from the stored line, so the getters return the merged or
        // inserted values.
        getDatos(existe);
    }

    /**
     * Works out the unit price, the discount percentage and the cash flags for one line without
     * writing anything. Add, Update and CambiarTipoPrecio all depend on it. It throws only for the
     * credit limit check; a failure while reading cestas_credito leaves PedidoEsContado false.
     */
    public ObtenerxCantidad getCalculoCantidad(String idsession, Empresas empresas, Productos productos, double cantidad, int idalmacen, int idempaque, boolean revisarlimiten, String tipoprecio) throws Exception {
        Cursor cursor=null;
        ObtenerxCantidad obtenerxCantidad=new ObtenerxCantidad();

        // The placeholder choices (the default price and the "select a price" entry) and an empty
        // value all fall back to the company's own price type.
        if (tipoprecio.equalsIgnoreCase(context.getString(R.string.PrecioDefault)) || tipoprecio.equalsIgnoreCase(context.getString(R.string.SeleccionarPrecio)) || f.EsVacio(tipoprecio)){
            tipoprecio=empresas.getTipoPrecio();
        }

        double preciounitario;

        // The price source is chosen in order. Packaging 9999 with unit selling on uses the unit
        // price; otherwise multi-packaging mode uses the warehouse and packaging price; otherwise
        // the product's base price for the type is used.
        if (idempaque==9999 && f.VentaxUnidad){
            preciounitario=productos.getPrecioxUnidad(tipoprecio).getPrecio();
        }else {
            if (f.VentaMultiEmpaque){
                preciounitario=productos.MultiEmpaque(idalmacen, idempaque).getPrecio(tipoprecio);
            }else {
                preciounitario=productos.getPrecio(tipoprecio);
            }
        }

        try{
            Conexion Conexion=BaseDatos.GetOpenConexion(context,cuenta);
            SQLiteDatabase db=Conexion.getReadableDatabase();
            // The order counts as cash when cestas_credito holds a row for the session whose
            // lowercased formapago equals the lowercased name of TipoPago.Contado. Convertir
            // writes that row.
            cursor=db.rawQuery("select * from cestas_credito where idsession=? and lower(formapago)=?",Conexion.setParams(idsession, TipoPago.Contado.toString().toLowerCase(Locale.ROOT)));
            obtenerxCantidad.PedidoEsContado=cursor.moveToFirst();
        }catch (Exception ex){
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }

        // Looks up the type discount for this product, packaging, price type and quantity. Its
        // Porcentaje and SoloContado are copied into the result below.
        DescuentosTipos descuentosTipos=DescuentosTipos.get(context,f,productos.getIdProducto(), idempaque,tipoprecio,cantidad);

        LimiteCredito limiteCredito=empresas.getLimiteCredito();
        // Checks only this line's amount, price times quantity, against the available credit, and
        // only when a credit limit exists, the order is not cash and the check is requested.
        // Example: price 10, quantity 30 is 300; with Monto 1000 and Disponible 250 it throws.
        if (preciounitario*cantidad>limiteCredito.Disponible && limiteCredito.Monto>0 && !obtenerxCantidad.PedidoEsContado && revisarlimiten){
            String mensajeLimiteCredito=context.getString(R.string.ErrorLimiteCredito).replace("{monto}", f.Moneda() + " " + f.FormatNumber(limiteCredito.Monto)).replace("{usado}", f.Moneda() + " " + f.FormatNumber(limiteCredito.Usado));

            mensajeLimiteCredito=mensajeLimiteCredito.replace("{porcentaje}",f.FormatNumber(limiteCredito.Porcentaje) + "%").replace("{disponible}",f.Moneda() + " " + f.FormatNumber(limiteCredito.Disponible));

            double pedidos_almacen=empresas.getMontoPedidosAlmacen();
            // {pedidos_almacen} becomes a sentence with the pending warehouse orders when there
            // are any, and is removed otherwise.
            if (pedidos_almacen>0){
                mensajeLimiteCredito=mensajeLimiteCredito.replace("{pedidos_almacen}",context.getString(R.string.ErrorLimiteCreditoPedidosPendientes).replace("{monto_pedidos}",f.Moneda() + " " + f.FormatNumber(pedidos_almacen)));
            }else {
                mensajeLimiteCredito=mensajeLimiteCredito.replace("{pedidos_almacen}","");
            }

            throw new Exception(mensajeLimiteCredito);
        }

        // Descuento holds the raw percentage. Callers pass the result through Descuento(), or the
        // matching expression in CambiarTipoPrecio, to decide whether it applies.
        obtenerxCantidad.Precio=preciounitario;
        obtenerxCantidad.Descuento=descuentosTipos.Porcentaje;
        obtenerxCantidad.SoloContado=descuentosTipos.SoloContado;
        obtenerxCantidad.TipoPrecio=tipoprecio;

        return obtenerxCantidad;
    }

    /**
     * Reprices every line of the session with a new price type, without the credit check, and then
     * reapplies volume discounts. Any failure stops the loop, and the statements not yet run are
     * dropped.
     */
    public void CambiarTipoPrecio(String idsession, Empresas empresas, String tipoPrecio){
        Cursor cursor=null;
        try{
            Conexion Conexion=BaseDatos.GetOpenConexion(context,cuenta);
            SQLiteDatabase db=Conexion.getReadableDatabase();
            cursor=db.rawQuery("select idcesta, idproducto, cantidad, idalmacen, idempaque from cestas where idsession=?",Conexion.setParams(idsession));
            if (cursor.moveToFirst()){
                List<String> sqlList=new ArrayList<>();
                do {
                    ObtenerxCantidad obtenerxCantidad=getCalculoCantidad(idsession, empresas, new Productos(context,f,cuenta,cursor.getLong(1)), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), false, tipoPrecio);
                    //Las comillas simples del tipo de precio se duplican para no romper el literal SQL
                    String SQL="update cestas set precio=" + obtenerxCantidad.Precio + ", descuento=" + ((obtenerxCantidad.PedidoEsContado && obtenerxCantidad.SoloContado || obtenerxCantidad.SoloContado==false)?obtenerxCantidad.Descuento:0) + ", tipoprecio='" + String.valueOf(obtenerxCantidad.TipoPrecio).replace("'", "''") + "' where idcesta=" + cursor.getInt(0);
                    // The discount expression gives the same result as Descuento(): a cash-only
                    // discount is kept only when the order is cash, and any other discount is
                    // always kept.
                    sqlList.add(SQL);
                }while (cursor.moveToNext());

                // The updates are collected first and run only after the read loop ends, so the
                // cursor over cestas is never walked while its rows are changing.
                db=Conexion.getWritableDatabase();
                for (String SQL:sqlList){
                    db.execSQL(SQL);
                }
            }

            // Runs even when the session has no lines, and always passes false as the last
            // argument, unlike Convertir.
            DescuentosVolumen.Aplicar(context,f,idsession,false);
        }catch (Exception ex){
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }
    }

    /**
     * Returns the idcesta of the first matching line, or 0 when there is none or the query fails.
     * The warehouse filter is added only for a positive idalmacen with multi-warehouse on; the
     * packaging filter only with unit or multi-packaging selling. The parameters are added in the
     * same order as the placeholders.
     */
    private long productoExisteCesta(String idsession, long idproducto, int idalmacen, int idempaque){
        String SQL;
        List<String> params=new ArrayList<>();
        params.add(String.valueOf(idproducto));
        params.add(String.valueOf(idsession));

        if (idalmacen>0 && f.MultiAlmacenHabilitado){
            SQL="Select idcesta from cestas where idproducto=? and idsession=? and idalmacen=?";
            params.add(String.valueOf(idalmacen));
        }else {
            SQL="Select idcesta from cestas where idproducto=? and idsession=?";
        }

        if (f.VentaxUnidad || f.VentaMultiEmpaque){
            SQL+=" and idempaque=?";
            params.add(String.valueOf(idempaque));
        }

        Cursor cursor=null;
        long idcesta=0;

        try{
            SQLiteDatabase db=BaseDatos.GetOpenConexion(context,cuenta).getReadableDatabase();
            cursor=db.rawQuery(SQL, params.toArray(new String[]{}));
            if (cursor.moveToFirst()){
                idcesta=cursor.getLong(0);
            }
        }catch (Exception ex){
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }

        return idcesta;
    }

    /**
     * Adds up the cash discount the loaded session could still gain. It looks only at lines with
     * no discount yet and asks DescuentosTipos with its extra true argument. Example: price 5,
     * quantity 4, rate 1 and 10 percent add 2.0.
     */
    public double getDescuentoContadoPosible(String tipoPrecio){
        if (tipoPrecio.equalsIgnoreCase(context.getString(R.string.PrecioDefault)) || tipoPrecio.equalsIgnoreCase(context.getString(R.string.SeleccionarPrecio)) || f.EsVacio(tipoPrecio)){
            // The fallback price type comes from Empresa(), which is the company of the loaded
            // instance.
            tipoPrecio=Empresa().getTipoPrecio();
        }

        double descuentoContado=0;
        Cursor cursor=null;
        try{
            Conexion conexion=BaseDatos.GetOpenConexion(context,cuenta);
            SQLiteDatabase db=conexion.getReadableDatabase();

            cursor=db.rawQuery("select c.idproducto, c.cantidad, c.precio, c.idempaque, c.descuento, c.moneda, c.tipocambio from cestas c where c.idsession=?",conexion.setParams(idsession));

            if (cursor.moveToFirst()){
                do {
                    Productos productos=new Productos(context,f,cuenta,cursor.getLong(0));
                    double cantidad=cursor.getDouble(1);
                    double precio=cursor.getDouble(2);
                    double descuento=cursor.getDouble(4);
                    int idempaque=cursor.getInt(3);
                    // The subtotal uses this instance's rate field, read from the loaded data and
                    // forced to 1.0 when it is 0. It does not use each row's own tipocambio
                    // column.
                    if (rate==0.0){rate=1.0;}
                    double subtotal=precio*cantidad*rate;
                    if (descuento==0){
                        DescuentosTipos descuentosTipos=DescuentosTipos.get(context, f, productos.getIdProducto(), idempaque, tipoPrecio, cantidad, true);
                        double dto=descuentosTipos.Porcentaje;
                        descuentoContado+=subtotal*dto/100;
                    }
                }while (cursor.moveToNext());
            }
        }catch (Exception ex){
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }
        return descuentoContado;
    }

    /**
     * Returns one Almacenes object per distinct warehouse in the loaded session. The list is empty
     * when there are no lines or the query fails.
     */
    public List<Almacenes> Listado(){
        List<Almacenes> list=new ArrayList<>();
        Cursor cursor=null;

        try{
            Conexion conexion=BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = conexion.getReadableDatabase();
            cursor=db.rawQuery("Select idalmacen from cestas where idsession=? group by idalmacen", conexion.setParams(idsession));
            if (cursor.moveToFirst()){
                do {
                    list.add(new Almacenes(context, f, cuenta, cursor.getInt(0)));
                }while (cursor.moveToNext());
            }
        }catch (Exception ex){
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }

        return list;
    }

    public boolean getExiste(){
        return existe;
    }

    public int getIdAlmacen(){
        return idalmacen;
    }

    public int getIdEmpaque(){
        return idempaque;
    }

    /**
     * The currency columns are added only when f.EsMultiple is on. This keeps them in sync with
     * DatosPedido, which reads columns 6 and 7 only under the same flag.
     */
    void getDatosPedido(String idsession){
        String SQL="Select idsession,idempresa,idusuario,fecha,count(*) as registros,sum(cantidad) as cantidad "+(f.EsMultiple?",moneda,tipocambio":"")+" from cestas where idsession=? group by idsession";
        if (!f.EsVacio(idsession)){
            DatosPedido(SQL, idsession);
        }
    }

    /**
     * Loads the matching line into a new instance and returns it; this instance is left unchanged.
     */
    public Cestas getCestaBy(long idproducto, String idsession, int idalmacen, int idempaque){
        Cestas cestas=new Cestas(context,f,cuenta);
        cestas.getDatos(idproducto,idsession,idalmacen,idempaque);
        return cestas;
    }

    private void getDatos(long idcesta){
        SQLParam sqlParam=new SQLParam();
        sqlParam.SQL="select * from cestas where idcesta=?";
        sqlParam.Params=new String[]{String.valueOf(idcesta)};
        Datos(sqlParam);
    }

    /**
     * Unlike productoExisteCesta, the warehouse filter here depends only on the multi-warehouse
     * flag, not on idalmacen being positive.
     */
    private void getDatos(long idproducto, String idsession, int idalmacen, int idempaque){
        SQLParam sqlParam=new SQLParam();
        sqlParam.SQL="select * from cestas where idsession=? and idproducto=?";

        List<String> params=new ArrayList<>();
        params.add(idsession);
        params.add(String.valueOf(idproducto));

        if (f.MultiAlmacenHabilitado){
            sqlParam.SQL+=" and idalmacen=?";
            params.add(String.valueOf(idalmacen));
        }

        if (f.VentaxUnidad || f.VentaMultiEmpaque){
            sqlParam.SQL+=" and idempaque=?";
            params.add(String.valueOf(idempaque));
        }

        sqlParam.Params=params.toArray(new String[]{});
        Datos(sqlParam);
    }

    //Obtener el numero de registros de productos agregados al pedido
    public int getCount() {return registros;}

    public String getIdsession(){return idsession;}

    public long getIdCesta() {
        return idcesta;
    }

    public long getIdEmpresa() {
        return idempresa;
    }

    public int getIdUsuario() {
        return idusuario;
    }

    public long getIdProducto() {
        return idproducto;
    }

    public String getCurrency() {
        return currency;
    }

    public double getRate() {
        return rate;
    }

    /**
     * Uses the same cash test as getCalculoCantidad, on the loaded session. It returns false when
     * there is no row or the query fails.
     */
    public boolean esContado(){
        boolean contado=false;
        Cursor cursor=null;
        try{
            Conexion conexion=BaseDatos.GetOpenConexion(context,cuenta);
            SQLiteDatabase db = conexion.getReadableDatabase();
            cursor=db.rawQuery("select * from cestas_credito where idsession=? and lower(formapago)=?",conexion.setParams(idsession, TipoPago.Contado.toString().toLowerCase(Locale.ROOT)));
            contado=cursor.moveToFirst();
        }catch (Exception ex){
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }

        return contado;
    }

    /**
     * Recomputes the discounts of every line of the session for a new payment type, reapplies
     * volume discounts with a cash flag, and then records the payment type. A blank price type or
     * one of the placeholders falls back to the company's price type.
     */
    public void Convertir(String idsession, TipoPago formapago, String tipoPrecio){
        Cursor cursor=null;

        if (tipoPrecio.equalsIgnoreCase(context.getString(R.string.PrecioDefault)) || tipoPrecio.equalsIgnoreCase(context.getString(R.string.SeleccionarPrecio)) || f.EsVacio(tipoPrecio)){
            tipoPrecio=Empresa().getTipoPrecio();
        }

        try{
            Conexion Conexion=BaseDatos.GetOpenConexion(context,cuenta);
            SQLiteDatabase db=Conexion.getWritableDatabase();
            cursor=db.rawQuery("select c.idcesta, c.idproducto, c.idempaque, c.cantidad from cestas c where idsession=?",Conexion.setParams(idsession));
            if (cursor.moveToFirst()){
                do {
                    String SQL="";
                    String[] args=null;

                    DescuentosTipos descuentosTipos=DescuentosTipos.get(context,f,cursor.getLong(1), cursor.getInt(2),tipoPrecio, cursor.getDouble(3));

                    switch (formapago){
                        // Todas and Credito share this branch. Only cash-only discounts are
                        // cleared; other discounts stay as stored.
                        case Todas:
                        case Credito:
                            if (descuentosTipos.SoloContado==true){
                                //El descuento es solo de contado, y el pedido no se esta marcando como contado
                                //borra el descuento
                                SQL="update cestas set descuento=0 where idproducto=? and idsession=?;";
                                // The update matches by product and session, so every line of that
                                // product in the session loses its discount, whatever its
                                // packaging.
                                args=Conexion.setParams(String.valueOf(cursor.getLong(1)), idsession);
                            }
                            break;
                        case Contado:
                            // For a cash order, the discount looked up for the row is written to
                            // that single line, so cash-only discounts come back.
                            SQL="update cestas set descuento='"+descuentosTipos.Porcentaje+"' where idcesta='"+cursor.getLong(0)+"';";
                            break;
                        default:break;
                    }

                    // An empty statement means this row needs no change.
                    if (!f.EsVacio(SQL)){
                        if (args!=null){
                            db.execSQL(SQL, args);
                        }else {
                            db.execSQL(SQL);
                        }
                    }

                }while (cursor.moveToNext());
            }

            // The cash flag is true only for TipoPago.Contado.
            DescuentosVolumen.Aplicar(context,f,idsession,formapago.equals(TipoPago.Contado));

            // Stores the enum's toString. esContado and getCalculoCantidad compare it lowercased.
            db.execSQL("insert or replace into cestas_credito (idsession, formapago) values (?,?)",Conexion.setParams(idsession, formapago.toString()));
        }catch (Exception ex){
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }
    }

    /**
     * Uses the same filters as getDatos(long, String, int, int) but takes the highest idcesta, so
     * with duplicate lines the newest one wins. It returns 0 when nothing matches.
     */
    public long getLastIdCesta(String idsession, long idproducto, int idalmacen, int idempaque){
        String SQL;
        List<String> params=new ArrayList<>();

        params.add(idsession);
        params.add(String.valueOf(idproducto));

        if (f.MultiAlmacenHabilitado){
            SQL="Select idcesta from cestas where idsession=? and idproducto=? and idalmacen=?";
            params.add(String.valueOf(idalmacen));
        }else {
            SQL="Select idcesta from cestas where idsession=? and idproducto=?";
        }

        if (f.VentaxUnidad || f.VentaMultiEmpaque){
            SQL+=" and idempaque=?";
            params.add(String.valueOf(idempaque));
        }

        SQL+=" order by idcesta desc limit 1";

        Cursor cursor=null;
        long idcesta=0;

        try{
            SQLiteDatabase db=BaseDatos.GetOpenConexion(context,cuenta).getReadableDatabase();
            cursor=db.rawQuery(SQL,params.toArray(new String[]{}));
            if (cursor.moveToFirst()){
                idcesta=cursor.getLong(0);
            }
        }catch (Exception ex){
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }

        return idcesta;
    }

    public double getCantidad() {
        return cantidad;
    }

    public Date getFecha() {
        return fecha;
    }

    public double getPrecio() {
        return precio;
    }

    public double getDescuento() {
        return descuento;
    }

    public double getTotalSinDescuento(){
        return totalSinDescuento;
    }

    public double getImpuesto(){return impuesto;}

    public double getTotal() {
        return total;
    }

    //Total con descuento, sin aplicar el tipo de cambio
    public double getTotalOriginal() {
        return totalOriginal;
    }

    /**
     * Each call builds and loads a new Empresas from the stored idempresa; nothing is cached.
     */
    public Empresas Empresa(){
        return new Empresas(context,f,cuenta, idempresa);
    }

    /**
     * Each call builds a new Productos for the stored idproducto.
     */
    public Productos Producto(){
        return new Productos(context,f,cuenta,idproducto);
    }

    /**
     * Reads the first grouped row. The totals come from BaseDatos helpers rather than from the
     * row, and a session with no rows resets most fields to empty defaults.
     */
    private void DatosPedido(String SQL, String... args){
        Cursor cursor=null;
        try{
            Conexion conexion= BaseDatos.GetOpenConexion(context,cuenta);
            SQLiteDatabase db=conexion.getReadableDatabase();
            cursor=db.rawQuery(SQL,args);
            if (cursor.moveToFirst()){
                // moveToFirst already proved there is a row, so existe is always true on this
                // branch.
                existe = cursor.getCount() > 0;
                idsession = cursor.getString(0);
                idempresa = cursor.getLong(1);
                idusuario = cursor.getInt(2);
                try {
                    // A date that fails to parse leaves fecha at its previous value and shows a
                    // short message. The cast requires the context to be an Activity.
                    fecha = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(cursor.getString(3));
                } catch (ParseException e) {
                    f.MensajeCorto((Activity) context,Log.getStackTraceString(e));
                    Funciones.CrashlyticsLogException(e);
                }
                registros = cursor.getInt(4);
                cantidad = cursor.getDouble(5);
                total = new BaseDatos(context, f, cuenta).getTotalCesta(idsession);
                totalOriginal = new BaseDatos(context, f, cuenta).getTotalOriginalCesta(idsession);
                if (f.EsMultiple) {
                    currency = cursor.getString(6);
                    rate = cursor.getDouble(7);
                }
            }else {
                idcesta=0;
                idsession="";
                idempresa=0;
                idusuario=0;
                idproducto=0;
                cantidad=0;
                fecha=null;
                existe=false;
                precio=0;
                totalOriginal=0;
                total=0;
                currency="";
                rate=1;
            }
        }catch (Exception ex){
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }
    }

    /**
     * Reads select * by column position, so it depends on cestas being ordered as idcesta,
     * idsession, idempresa, idusuario, idproducto, cantidad, fecha, precio, moneda, tipocambio,
     * idalmacen, idempaque, descuento, tipoprecio, impuesto.
     */
    private void Datos(SQLParam sqlParam){
        Cursor cursor=null;
        try{
            Conexion conexion=BaseDatos.GetOpenConexion(context,cuenta);
            SQLiteDatabase db=conexion.getReadableDatabase();
            cursor=db.rawQuery(sqlParam.SQL,sqlParam.Params);
            if (cursor.moveToFirst()){
                idcesta=cursor.getLong(0);
                idsession=cursor.getString(1);
                idempresa=cursor.getLong(2);
                idusuario=cursor.getInt(3);
                idproducto=cursor.getLong(4);
                cantidad=cursor.getDouble(5);
                try {
                    fecha=new SimpleDateFormat("yyyy-MM-dd",Locale.US).parse(cursor.getString(6));
                } catch (ParseException e) {
                    Funciones.CrashlyticsLogException(e);
                    f.MensajeCorto((Activity) context,Log.getStackTraceString(e));
                }
                precio=cursor.getDouble(7);
                currency=cursor.getString(8);
                rate=cursor.getDouble(9);
                idalmacen=cursor.getInt(10);
                idempaque=cursor.getInt(11);
                descuento=cursor.getDouble(12);
                tipoPrecio=cursor.getString(13);
                impuesto=cursor.getDouble(14);
                // Example: price 10, quantity 3, 10 percent discount, 16 percent tax, rate 2 give
                // total 10*3*0.9*1.16*2 = 62.64, totalSinDescuento 69.6 and totalOriginal 31.32.
                total=precio*cantidad*(1-(descuento/100))*((impuesto/100)+1)*rate;
                totalSinDescuento=precio*cantidad*((impuesto/100)+1)*rate;
                totalOriginal=precio*cantidad*(1-(descuento/100))*((impuesto/100)+1);
            }else {
                idcesta=0;
                idsession="";
                idempresa=0;
                idusuario=0;
                idproducto=0;
                cantidad=0;
                fecha=null;
                totalSinDescuento=0;
                precio=0;
                total=0;
                totalOriginal=0;
                currency="";
                rate=1;
                idalmacen=0;
                idempaque=0;
                descuento=0;
                tipoPrecio="";
                impuesto=0;
            }
        }catch (Exception ex){
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }
    }

    /**
     * Empties the loaded session. When inventory is tracked, each line's quantity is first
     * returned to stock, which must happen while the rows still exist. Then the session's rows are
     * deleted from every related table.
     */
    public void DeleteAll(){
        //Recorrer los productos de la cesta y sumar los pedidos al stock, si se calcula inventario
        if (f.CalcularInventario){

            Productos productos=new Productos(context,f,cuenta);
            Cursor cursor=null;//Recorrer productos y sumar al stock

            try{
                Conexion conexion=BaseDatos.GetOpenConexion(context,cuenta);
                SQLiteDatabase db=conexion.getReadableDatabase();
                cursor=db.rawQuery("Select idproducto, cantidad, idalmacen, idempaque from cestas where idsession=?",conexion.setParams(idsession));
                if (cursor.moveToFirst()){
                    do {
                        // A null warehouse or packaging is passed to UpdateStock as 0.
                        int idalmacen=!cursor.isNull(2)?cursor.getInt(2):0;
                        int idempaque=!cursor.isNull(3)?cursor.getInt(3):0;

                        // A single Productos object is reused and reloaded for each row before its
                        // stock is updated.
                        productos.getDatos(cursor.getLong(0));
                        productos.UpdateStock(cursor.getDouble(1), idalmacen, idempaque);

                    }while (cursor.moveToNext());
                }
            }catch (Exception ex){
                f.SendMail(cuenta, ex);
                Funciones.CrashlyticsLogException(ex);
            }finally {
                if (cursor!=null){
                    cursor.close();
                }
            }
        }

        try{

            Conexion Conexion=BaseDatos.GetOpenConexion(context,cuenta);
            SQLiteDatabase db = Conexion.getWritableDatabase();
            
            if (f.SolicitarAgotados){
                //Borrar de productos agotados solicitados
                db.execSQL("Delete from productos_agotados_solicitados where idsession=?",Conexion.setParams(idsession));
            }

            // Each delete runs on its own, so a failure stops the remaining deletes after it.
            db.execSQL("Delete from cestas where idsession=?",Conexion.setParams(idsession));
            db.execSQL("Delete from cestas_credito where idsession=?",Conexion.setParams(idsession));
            db.execSQL("Delete from cestas_descuentoglobal where idsession=?",Conexion.setParams(idsession));
            db.execSQL("Delete from pedidosenviados where idsession=?",Conexion.setParams(idsession));
            db.execSQL("Delete from cestas_observaciones where idsession=?",Conexion.setParams(idsession));
            // locations and controlvisitas are matched by substring, so any observation containing
            // the session id text is removed.
            db.execSQL("Delete from locations where observaciones like ?",Conexion.setParams("%"+idsession+"%"));
            db.execSQL("Delete from controlvisitas where observacion like ?",Conexion.setParams("%"+idsession+"%"));
        }catch (Exception ex){
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }
    }

    /**
     * Removes the line loaded into this instance.
     */
    public void Delete(){
        Delete(idcesta);
    }

    public void Delete(long idcesta){
        // The session is looked up before the delete so that volume discounts can be recomputed
        // for it afterwards.
        String idsession=new Cestas(context,f,cuenta,idcesta).getIdsession();

        //Recorrer productos y sumar al stock, si se calcula inventario
        if (f.CalcularInventario){

            Productos productos=new Productos(context,f,cuenta);
            Cursor cursor=null;

            try{
                Conexion Conexion=BaseDatos.GetOpenConexion(context,cuenta);
                SQLiteDatabase db=Conexion.getReadableDatabase();
                cursor=db.rawQuery("Select idproducto, cantidad, idalmacen, idempaque, idsession from cestas where idcesta=?",Conexion.setParams(String.valueOf(idcesta)));
                if (cursor.moveToFirst()){
                    int idalmacen=!cursor.isNull(2)?cursor.getInt(2):0;
                    int idempaque=!cursor.isNull(3)?cursor.getInt(3):0;
                    productos.getDatos(cursor.getLong(0));
                    productos.UpdateStock(cursor.getDouble(1), idalmacen, idempaque);
                    idsession=cursor.getString(4);
                }
            }catch (Exception ex){
                f.SendMail(cuenta, ex);
                Funciones.CrashlyticsLogException(ex);
            }finally {
                if (cursor!=null){
                    cursor.close();
                }
            }
        }

        try{
            Conexion Conexion=BaseDatos.GetOpenConexion(context,cuenta);
            SQLiteDatabase db = Conexion.getWritableDatabase();
            db.execSQL("Delete from cestas where idcesta=?",Conexion.setParams(String.valueOf(idcesta)));
        }catch (Exception ex){
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }

        // Runs even if the delete failed, using the session found above, which is "" when the line
        // was missing.
        DescuentosVolumen.Aplicar(context,f,idsession,false);
    }

    /**
     * Changes the quantity of the loaded line (idcesta) and reprices it with the credit check. It
     * throws before touching anything when the quantity is not positive or the credit limit is
     * exceeded.
     */
    public void Update(Empresas empresas, Productos productos, double cantidad, int idalmacen, int idempaque, String tipoprecio) throws Exception {
        if (cantidad<=0){
            throw new Exception(context.getString(R.string.ErrorCantidadProductosComprar));
        }

        ObtenerxCantidad obtenerxCantidad=getCalculoCantidad(idsession, empresas, productos, cantidad, idalmacen, idempaque, true, tipoprecio);

        Cursor cursor=null;
        try{
            Conexion Conexion=BaseDatos.GetOpenConexion(context,cuenta);
            SQLiteDatabase db=Conexion.getWritableDatabase();

            cursor=db.rawQuery("Select cantidad from cestas where idcesta=?", Conexion.setParams(String.valueOf(idcesta)));
            if (cursor.moveToFirst()){
                // Stock is adjusted by the difference through two calls. Example: old quantity 5
                // and new 3 add 5 and then subtract 3, a net return of 2 units.
                if (f.CalcularInventario){
                    //Sumar la cantidad anterior al stock
                    productos.UpdateStock(cursor.getDouble(0),idalmacen,idempaque);
                    //Restar la nueva cantidad del producto al stock
                    productos.UpdateStock(cantidad*-1,idalmacen,idempaque);
                }

                // Only quantity, price, discount and price type change; currency, rate and tax
                // keep their stored values.
                db.execSQL("Update cestas set cantidad=?, precio=?, descuento=?, tipoprecio=? where idcesta=?",Conexion.setParams(String.valueOf(cantidad), String.valueOf(obtenerxCantidad.Precio), String.valueOf(Descuento(obtenerxCantidad)), obtenerxCantidad.TipoPrecio, String.valueOf(idcesta)));
            }
        }catch (Exception ex){
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }
    }

    /**
     * Decides whether the looked-up discount applies. A discount without the cash-only mark always
     * applies; a cash-only one applies only when the order is cash. Example: 8 percent cash-only
     * on a credit order gives 0.
     */
    private double Descuento(ObtenerxCantidad obtenerxCantidad){
        double dto;

        if (obtenerxCantidad.PedidoEsContado && obtenerxCantidad.SoloContado==true){
            //Pedido al contado y producto con solo descuento contado, aplicar descuento
            dto=obtenerxCantidad.Descuento;
        }else {
            if (obtenerxCantidad.SoloContado==false){
                //Producto no tiene descuento solo contado, puede aplicar al credito
                dto=obtenerxCantidad.Descuento;
            }else {
                //Producto con solo descuento al contado y pedido al credito
                dto=0;
            }
        }

        return dto;
    }
}
