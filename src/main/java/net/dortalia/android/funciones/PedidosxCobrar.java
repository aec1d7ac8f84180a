/*
 * Reads and writes the pedidosxcobrar table of documents still owed (invoices, credit notes NC,
 * debit notes ND) and combines it with payments from pedidosabonados to compute balances. Each
 * instance represents one document. The private Datos method fills every field from a query whose
 * columns follow a fixed order, and both getDatos variants, the loading constructors and add go
 * through it. Listing methods first select the qualifying idpedido values and then build one
 * instance per id, so the amounts shown come from the per-document query. EsMultiple adds currency
 * columns, MostrarNotaCreditoSeparada decides whether linked credit notes are folded into their
 * invoice, and CobrarBloqueado empties the totals, getListado and getResumen.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.dortalia.android.enumeradores.TipoPago;

/**
 * One receivable document with its computed balance. Fields start at neutral defaults and are
 * overwritten only when Datos reads a row, so an instance from the short constructor, or after a
 * lookup that returns no row, reports id 0 and empty strings.
 */
public class PedidosxCobrar {
    private final Context context;
    private final Funciones f;
	private final Cuentas cuenta;
    /**
     * Primary key of the pedidosxcobrar row; 0 means nothing has been loaded.
     */
    private long idpedido = 0;
	/**
	 * Invoice this row belongs to; payments in pedidosabonados and related credit notes (through
	 * idrelacionado) are matched on this value.
	 */
	private long idpedidofacturado = 0;
    private long idempresa = 0;
	private String numero = "";
	/**
	 * Kept as the raw database text; getFecha parses it as yyyy-MM-dd and Datos passes it to
	 * f.addDiasFecha for the due date.
	 */
	private String fecha = "";
    private String documento = "";
    /**
     * currency and rate are filled only when f.EsMultiple is set; idsession limits credit-note
     * matching to invoices of the same session.
     */
    private String currency = "", formapago = "", idsession = "";
    /**
     * debe is derived in Datos as monto minus abono; rate defaults to 1, the same value add stores
     * when given 0.
     */
    private double debe = 0D, rate = 1f, abono = 0d, monto = 0d;
    private int diascredito;
    private Date fechaVencimiento;
    /**
     * True only when Datos computed a due date earlier than the current moment.
     */
    private boolean vencido = false;

    /**
     * Crear nueva instancia
     * @param context Contexto
     */
    public PedidosxCobrar(Context context, Funciones funciones, Cuentas cuenta){
        // Builds an empty instance with no database access; add and getNotasNuevas use it before
        // loading data into it.
        this.context = context;
        this.f = funciones;
		this.cuenta = cuenta;
    }

	/**
	 * Instancia con datos cargados por id
	 * @param context Contexto
	 */
    public PedidosxCobrar(Context context, Funciones funciones, Cuentas cuenta, long id){
		this.context = context;
		this.f = funciones;
		this.cuenta = cuenta;
		this.idpedido = id;
		// Folds related credit notes into the amount only when they are not shown separately, so
		// rows loaded this way by getListado follow the current listing mode.
		this.getDatos(id, !funciones.MostrarNotaCreditoSeparada);
    }

	/**
	 * Instancia con datos cargados por id, indicando si se suman las notas de crédito relacionadas
	 * @param context Contexto
	 */
	public PedidosxCobrar(Context context, Funciones funciones, Cuentas cuenta, long id, boolean mostrarnc){
		this.context = context;
		this.f = funciones;
		this.cuenta = cuenta;
		this.idpedido = id;
		// Passing false loads the row without folding or filtering credit notes, which getListado
		// needs for a stand-alone credit note with nuevanota 0 that the folding query would
		// exclude.
		this.getDatos(id, mostrarnc);
	}

	/**
     * Agrega un nuevo documento por cobrar
     * @param funciones Instancia de clase de Funciones
     * @param cuenta Cuenta usuario
     * @return Objeto agregado
     */
    public PedidosxCobrar add(Context context, Funciones funciones, Cuentas cuenta, long idpedidofacturado, long idempresa, String documento, String numero,
								double monto, double abono, String currency, double rate, String idsession){
		// A zero rate is replaced by 1, the same default the field uses.
		if(rate == 0) rate = 1.0f;
		// add works on a fresh instance, not on this one; only the returned object receives the
		// new row.
		PedidosxCobrar item = new PedidosxCobrar(context, funciones, cuenta);
		String query;
		List<String> args = new ArrayList<>();
		// Values are added in the column order of the INSERT below. The first ten are shared by
		// both statements, so any new column must go at the matching position in args and in both
		// column lists.
		args.add(String.valueOf(idpedidofacturado));
		args.add(String.valueOf(idempresa));
		args.add(documento);
		args.add(numero);
		args.add(funciones.FechaDB());
		args.add(String.valueOf(funciones.FormatNumberDB(monto)));
		args.add(String.valueOf(funciones.FormatNumberDB(abono)));
		// New documents are always Contado with 0 credit days and nuevanota 1. delete and
		// getNotasNuevas act only on rows with that flag.
		args.add("Contado");
		args.add("0");
		args.add("1");
		// Currency and rate columns are written only in multi-currency mode; otherwise the INSERT
		// leaves them out.
		if(funciones.EsMultiple){
			args.add(String.valueOf(currency));
			args.add(String.valueOf(funciones.FormatNumberDB(rate)));
			args.add(idsession);
			query = "INSERT INTO pedidosxcobrar (idpedidofacturado,idempresa,documento,numero,fecha,monto,abono,formapago,diascredito,nuevanota," +
					"moneda,tipocambio,idsession) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";
		} else {
			args.add(idsession);
			query = "INSERT INTO pedidosxcobrar (idpedidofacturado,idempresa,documento,numero,fecha,monto,abono,formapago,diascredito,nuevanota,idsession) "
					+ "VALUES (?,?,?,?,?,?,?,?,?,?,?);";
		}
		Cursor cur = null;
		try{
			//Conexión a la base de datos
			Conexion conn = BaseDatos.GetOpenConexion(context, cuenta);
			SQLiteDatabase db = conn.getWritableDatabase();
			// The INSERT runs only when the current thread does not already hold the database
			// lock; otherwise the statement is not executed.
			if(!db.isDbLockedByCurrentThread()){
				db.execSQL(query, args.toArray(new String[0]));
			}
			// last_insert_rowid gives the idpedido assigned to the last inserted row on this
			// connection. The row is then reloaded through getDatos, so monto and abono come back
			// rounded to two decimals, with related payments added.
			cur = db.rawQuery("select last_insert_rowid()", null);
			if(cur.moveToFirst()) item.getDatos(cur.getLong(0), !funciones.MostrarNotaCreditoSeparada);
		}catch(Exception ex){
            // On any failure the error is mailed and logged, and the returned item keeps its
            // defaults with idpedido 0.
            funciones.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally{
			if(cur!=null) cur.close();
		}
		return item;
	}

	/**
	 * Removes the row only if nuevanota is 1, so documents with nuevanota 0 are never removed by
	 * this method.
	 */
	public static void delete(Context context, Funciones funciones, Cuentas cuenta, int idpedido){
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(idpedido));
        String query = "Delete from pedidosxcobrar where idpedido=? and nuevanota=1";
        try{
            //Conexión a la base de datos
            Conexion conn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = conn.getWritableDatabase();
            // As in add, the delete is skipped when the current thread already holds the database
            // lock.
            if(!db.isDbLockedByCurrentThread()){
                db.execSQL(query, args.toArray(new String[0]));
            }
        }catch(Exception ex){
            funciones.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }
    }

    /**
     * Marks this instance's own row as used, by the idpedido loaded into it; an unloaded instance
     * (id 0) matches no row.
     */
    public void setUsage(){
        setUsage(context, f, idpedido);
    }

    /**
     * Sets usado to 1 on one row. A used credit note stops being added into invoice amounts by
     * getDatos and getListado, and deleteNotasNuevasSinCobrar no longer deletes it. The connection
     * is opened with funciones.Cuenta, as there is no separate account argument.
     */
    public static void setUsage(Context context, Funciones funciones, long idpedido){
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(idpedido));
        try{
            //Conexión a la base de datos
            Conexion conn = BaseDatos.GetOpenConexion(context, funciones.Cuenta);
            SQLiteDatabase db = conn.getWritableDatabase();
            db.execSQL("update pedidosxcobrar set usado=1 where idpedido=?", args.toArray(new String[0]));
        }catch(Exception ex){
            funciones.SendMail(funciones.Cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }
    }

	/**
	 * Deletes leftover new notes that were never marked used through setUsage; errors are mailed
	 * and logged instead of being thrown.
	 */
	public static void deleteNotasNuevasSinCobrar(Context context, Funciones f, Cuentas cuenta){
		try{
			//Conexión a la base de datos
			Conexion conn = BaseDatos.GetOpenConexion(context, cuenta);
			SQLiteDatabase db = conn.getWritableDatabase();
			//Borrar notas de crédito con número que empieza con "PP" y notas de débito con número que empieza con "AI" que no hayan sido usadas
			db.execSQL("delete from pedidosxcobrar where idpedido in (select pc.idpedido from pedidosxcobrar pc where (pc.documento='NC' and pc.numero like 'PP%' and pc.usado = 0) or (pc.documento='ND' and pc.numero like 'AI%' and pc.usado = 0))");
		}catch(Exception ex){
			f.SendMail(cuenta, ex);
			Funciones.CrashlyticsLogException(ex);
		}
	}

    /**
     * Parses the stored text as yyyy-MM-dd in a US locale. If parsing fails, the current date and
     * time is returned, so callers cannot tell a bad value from today.
     */
    public Date getFecha(){
        SimpleDateFormat fmt_db = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date date = new Date();
        try {
            date = fmt_db.parse(this.fecha);
        } catch (ParseException ex) {
            Funciones.CrashlyticsLogException(ex);
            ex.printStackTrace();
        }
        return date;
    }

    public long getIdPedido(){
        return idpedido;
    }

	public long getIdPedidoFacturado(){
		return idpedidofacturado;
	}

    public long getIdEmpresa() {
        return idempresa;
    }

    public String getDocumento(){ return documento; }

    public String getNumero(){ return numero; }

    /**
     * Balance set by Datos as monto minus abono, e.g. 150.00 owed and 40.00 paid gives 110.00; 0
     * until data is loaded.
     */
    public double getDebe(){
        return debe;
    }

    public double getMonto(){ return monto; }

    public double getAbono(){ return abono; }

    public String getCurrency(){ return currency; }

    /**
     * Stays 1 unless the row was loaded in multi-currency mode.
     */
    public double getRate(){
        return rate;
    }

    public String getFormapago(){ return formapago; }

    public int getDiascredito(){
        return diascredito;
    }

    /**
     * Null until Datos manages to compute it.
     */
    public Date getFechaVencimiento(){ return fechaVencimiento; }

    public boolean getVencido(){
        return vencido;
    }

    public String getIdSession() { return idsession; }

    /**
     * Obtiene total de empresas con cuentas por cobrar
     * @return Total de cuentas por cobrar
     */
    public int getTotalxCobrar(){
        // Counts invoices whose balance is not zero. Non-NC rows are grouped per
        // idpedidofacturado, and credit notes of the same session with idrelacionado equal to the
        // invoice and nuevanota 0 are added. Abono is subtracted and the total rounded, then the
        // summed pedidosabonados payments are subtracted. Example: an invoice of 100 with abono 0,
        // no notes and 100 paid yields 0 and is not counted.
        int total = 0;
        Cursor cur = null;
        try
        {
            // Sentencia SQL
            String query = "select " +
                    "count(debe) " +
                    "from " +
                    "(SELECT " +
                    "total-ifnull(abono,0) as debe " +
                    "FROM " +
                    "(select idpedidofacturado, " +
                        "round(sum(monto) + ifnull((select sum(monto) from pedidosxcobrar where idsession=a.idsession and documento='NC' and idrelacionado=a.idpedidofacturado and nuevanota=0),0)-sum(abono),2) as total " +
                        "from pedidosxcobrar a " +
                        "where not a.documento='NC' " +
                        "group by idpedidofacturado) pc " +
                    "left join (SELECT idpedidofacturado, ifnull(round(sum(monto),2),0) as abono FROM pedidosabonados group by idpedidofacturado) pa " +
                    "on pc.idpedidofacturado=pa.idpedidofacturado)s where s.debe!=0";
            // Recupera la base de datos
            if(!f.CobrarBloqueado) {
                //conexión a la base de datos
                Conexion conn = BaseDatos.GetOpenConexion(context, cuenta);
                // Ejecuta
                cur = conn.getReadableDatabase().rawQuery(query, null);
                // count always yields one row, so total is read from it. With CobrarBloqueado set,
                // the query is skipped and 0 is returned.
                if (cur.moveToFirst()) {
                    total = cur.getInt(0);
                }
            }
        }catch(Exception ex){
            // Errors are logged and shown as a short message, and the method returns the total
            // reached so far, normally 0.
            Funciones.CrashlyticsLogException(ex);
            f.MensajeCorto(context, ex.getMessage());
        }finally{
            if(cur!=null) cur.close();
        }
        return total;
    }

    /**
     * Obtiene total de monto total por cobrar
     * @return Monto total por cobrar
     */
    public BigDecimal getMontoTotalxCobrar(){
        // Sums the outstanding amount row by row, without grouping by invoice. Each row adds its
        // monto plus same-session linked credit notes with nuevanota 0, minus the payments summed
        // for its invoice and minus its own abono. Rows whose own balance, without notes, rounds
        // to zero are skipped. Credit notes tied to an invoice (nuevanota 0, idrelacionado above
        // 0) are excluded, as their amount is already added through that invoice's row.
        BigDecimal total = BigDecimal.ZERO;
        Cursor cur = null;
        try
        {
            // Sentencia SQL
            String query = "SELECT " +
                    "round(sum(pc.monto + ifnull((select sum(monto) from pedidosxcobrar where idsession=pc.idsession and documento='NC' and idrelacionado=pc.idpedidofacturado and nuevanota=0),0)-ifnull(pa.monto,0)-pc.abono),2) as total " +
                    "FROM pedidosxcobrar pc " +
                    "left join (SELECT pa.idpedidofacturado, sum(monto) as monto FROM pedidosabonados pa group by pa.idpedidofacturado) pa " +
                    "on pc.idpedidofacturado=pa.idpedidofacturado " +
                    "where round(pc.monto-ifnull(pa.monto,0)-pc.abono,2)!=0 " +
                    "and not (pc.documento='NC' and pc.nuevanota=0 and ifnull(pc.idrelacionado,0)>0)";
            // Recupera la base de datos
            if(!f.CobrarBloqueado) {
                //conexión a la base de datos
                Conexion conn = BaseDatos.GetOpenConexion(context, cuenta);
                // Ejecuta
                cur = conn.getReadableDatabase().rawQuery(query, null);
                // The double is wrapped in BigDecimal after SQLite rounded it to two decimals;
                // with CobrarBloqueado set, the initial zero is returned.
                if (cur.moveToFirst()) {
                    total = BigDecimal.valueOf(cur.getDouble(0));
                }
            }
        }catch(Exception ex){
            Funciones.CrashlyticsLogException(ex);
            f.MensajeCorto(context, ex.getMessage());
        }finally{
            if(cur!=null) cur.close();
        }
        return total;
    }

    /**
     * Devuelve una lista de cuentas por cobrar
     * @param idempresa Código de empresa opcional para filtrar por la misma
	 * @param moneda Código de moneda opcional para filtrar por la misma
     * @return List Generic de Cuentas
     */
    public List<PedidosxCobrar> getListado(long idempresa, String moneda){
        // Picks the ids to list, then loads every document again through the four-argument
        // constructor. The amounts shown therefore come from getDatos with the current
        // MostrarNotaCreditoSeparada setting, not from the columns selected here.
        String query;
        List<String> args = new ArrayList<>();
        Cursor cur = null;
        List<PedidosxCobrar> lista = new ArrayList<>();
        // When notes are folded, NC rows are left out of the main selection and the unused linked
        // notes of the same session are added to each invoice's monto. Rows with nuevanota 1 count
        // as abono 0. The outer filter keeps balances other than zero when notes are separate, and
        // only positive ones otherwise. Example: an invoice of 200 with abono 50 and no payments
        // has balance 150 and is kept; one paid in full gives 0 and is dropped.
        try
        {
            // Sentencia SQL
            query = "SELECT * FROM " +
                    "(SELECT " +
                    "pc.idpedido,pc.idpedidofacturado,pc.idempresa,pc.documento,pc.numero," +
                    "pc.fecha,round(sum(pc.monto" + (f.MostrarNotaCreditoSeparada? "" : " + ifnull((select sum(monto) from pedidosxcobrar where idsession=pc.idsession and documento='NC' and idrelacionado=pc.idpedidofacturado and usado=0),0)") + ")," +
                    "2) as monto,case when pc.nuevanota=1 then 0 else round(pc.abono+ifnull(pa.monto,0), 2) end as abono,pc.formapago,pc.diascredito,pc.idsession" + (f.EsMultiple? ", pc.moneda" : "" ) + " FROM pedidosxcobrar pc " +
                    "left join (SELECT pa.idpedidofacturado, sum(monto) as monto FROM pedidosabonados pa group by pa.idpedidofacturado) pa " +
                    "on pc.idpedidofacturado=pa.idpedidofacturado " +
                    "where pc.idpedidofacturado>0" + (f.MostrarNotaCreditoSeparada? "" : " and not pc.documento='NC'") + (idempresa> 0? " and pc.idempresa=? " : "") + (!f.EsVacio(moneda)? " and pc.moneda=? " : "") +
                    " group by pc.idpedidofacturado order by pc.idsession, pc.idpedidofacturado) s" + (f.MostrarNotaCreditoSeparada? " WHERE (monto-abono)!=0" : " WHERE (monto-abono)>0");
            // Arguments must follow the order of their placeholders, company first and then
            // currency, and each is added only when its clause was appended. An empty moneda per
            // f.EsVacio adds no currency filter.
            if(idempresa>0) args.add(String.valueOf(idempresa));
			if(!f.EsVacio(moneda)) args.add(moneda);
            // Recupera la base de datos
            if(!f.CobrarBloqueado) {
				//conexión a la base de datos
				Conexion conn = BaseDatos.GetOpenConexion(context, cuenta);
				SQLiteDatabase db = conn.getReadableDatabase();
				// Ejecuta
				cur = db.rawQuery(query, args.toArray(new String[0]));
				// Column 0 is idpedido, which is all that is taken from this query.
				if (cur.moveToFirst()) {
					// Recorre el cursor con los resultados
					do {
						// Agrega
						lista.add(new PedidosxCobrar(context, f, cuenta, cur.getInt(0)));
					} while (cur.moveToNext());
				}
				// The first cursor is closed here because cur is reassigned below, and the finally
				// block closes only the last one.
				cur.close();

				//Agregar notas de crédito que son el único documento de su sesión para la empresa
				if(!f.MostrarNotaCreditoSeparada && idempresa>0){
					// Groups the company's rows by session and keeps sessions whose single row is
					// a credit note. These are loaded with mostrarnc false, because the default
					// loading would filter out an NC with nuevanota 0. This runs only for a
					// specific company with notes folded, since in separate mode such notes are
					// already in the main selection.
					query = "select idpedido from pedidosxcobrar where idempresa=? group by idsession having count(idsession)=1 and documento='NC'";
					cur = db.rawQuery(query, new String[]{String.valueOf(idempresa)});
					if (cur.moveToFirst()) {
						// Recorre el cursor con los resultados
						do {
							// Agrega nota de crédito por separado, que no forma parte de ninguna factura
							lista.add(new PedidosxCobrar(context, f, cuenta, cur.getInt(0), false));
						} while (cur.moveToNext());
					}
				}
			}
        }catch(Exception ex){
            Funciones.CrashlyticsLogException(ex);
            f.MensajeCorto(context, ex.getMessage());
        }finally{
            if(cur!=null) cur.close();
        }
        return lista;
    }

	/**
	 * Devuelve una lista de cuentas por cobrar
	 * @param idempresa Código de empresa opcional para filtrar por la misma
	 * @return List Generic de Cuentas
	 */
	public List<PedidosxCobrar> getListado(long idempresa){
		// Same selection as getListado(long, String) but without the currency filter, so only the
		// company argument can be bound; the two queries must be kept in step.
		String query;
		List<String> args;
		Cursor cur = null;
		List<PedidosxCobrar> lista = new ArrayList<>();
		try
		{
			// Sentencia SQL
			query = "SELECT * FROM " +
					"(SELECT " +
					"pc.idpedido,pc.idpedidofacturado,pc.idempresa,pc.documento,pc.numero," +
					"pc.fecha,round(sum(pc.monto" + (f.MostrarNotaCreditoSeparada? "" : " + ifnull((select sum(monto) from pedidosxcobrar where idsession=pc.idsession and documento='NC' and idrelacionado=pc.idpedidofacturado and usado=0),0)") + ")," +
					"2) as monto,case when pc.nuevanota=1 then 0 else round(pc.abono+ifnull(pa.monto,0), 2) end as abono,pc.formapago,pc.diascredito,pc.idsession" + (f.EsMultiple? ", pc.moneda" : "" ) + " FROM pedidosxcobrar pc " +
					"left join (SELECT pa.idpedidofacturado, sum(monto) as monto FROM pedidosabonados pa group by pa.idpedidofacturado) pa " +
					"on pc.idpedidofacturado=pa.idpedidofacturado " +
					"where pc.idpedidofacturado>0" + (f.MostrarNotaCreditoSeparada? "" : " and not pc.documento='NC'") + (idempresa> 0? " and pc.idempresa=? " : "") +
					" group by pc.idpedidofacturado order by pc.idsession, pc.idpedidofacturado) s" + (f.MostrarNotaCreditoSeparada? " WHERE (monto-abono)!=0" : " WHERE (monto-abono)>0");
			args = new ArrayList<>();
			// The single placeholder exists only when idempresa is positive, so otherwise the
			// argument list stays empty.
			if(idempresa>0) args.add(String.valueOf(idempresa));
			// Recupera la base de datos
			if(!f.CobrarBloqueado) {
				//conexión a la base de datos
				Conexion conn = BaseDatos.GetOpenConexion(context, cuenta);
				SQLiteDatabase db = conn.getReadableDatabase();
				// Ejecuta
				cur = db.rawQuery(query, args.toArray(new String[0]));
				if (cur.moveToFirst()) {
					// Recorre el cursor con los resultados
					do {
						// Agrega
						lista.add(new PedidosxCobrar(context, f, cuenta, cur.getInt(0)));
					} while (cur.moveToNext());
				}
				// Closed before the cursor variable is reused for the stand-alone credit notes.
				cur.close();

				//Agregar notas de crédito que son el único documento de su sesión para la empresa
				if(!f.MostrarNotaCreditoSeparada && idempresa>0){
					// Stand-alone credit notes of the company, loaded without folding so the NC
					// row itself is returned.
					query = "select idpedido from pedidosxcobrar where idempresa=? group by idsession having count(idsession)=1 and documento='NC'";
					cur = db.rawQuery(query, new String[]{String.valueOf(idempresa)});
					if (cur.moveToFirst()) {
						// Recorre el cursor con los resultados
						do {
							// Agrega nota de crédito por separado, que no forma parte de ninguna factura
							lista.add(new PedidosxCobrar(context, f, cuenta, cur.getInt(0), false));
						} while (cur.moveToNext());
					}
				}
			}
		}catch(Exception ex){
			Funciones.CrashlyticsLogException(ex);
			f.MensajeCorto(context, ex.getMessage());
		}finally{
			if(cur!=null) cur.close();
		}
		return lista;
	}

    /**
     * Obtiene datos de cuenta por cobrar
     * @param idpedido id de cuenta
     */
    public void getDatos(long idpedido, boolean mostrarnc){
        // With mostrarnc, monto gains unused credit notes of the same session that reference this
        // invoice and have nuevanota 0, unless the row is itself a new credit note. NC rows with
        // nuevanota 0 are then excluded from the lookup. abono adds pedidosabonados payments
        // joined by idpedido. Because sum() is used without GROUP BY, SQLite returns one row even
        // when no document matches, and Datos reads that row of nulls.
        Datos(
        "SELECT pc.idpedido,pc.idpedidofacturado,pc.idempresa,pc.documento,pc.numero," +
                "pc.fecha,round(pc.monto" + (mostrarnc? " + case when pc.documento='NC' and pc.nuevanota=1 then 0 else ifnull((select sum(monto) from pedidosxcobrar where idsession=pc.idsession and documento='NC' and idrelacionado=pc.idpedidofacturado and nuevanota=0 and usado=0),0) end" : "" ) + ", " +
                    "2) as monto,round(pc.abono + ifnull(sum(pa.monto),0), 2) as abono, pc.formapago,pc.diascredito,pc.idsession" + (f.EsMultiple? ", pc.moneda, pc.tipocambio" : "") + " FROM pedidosxcobrar pc " +
                    "left join pedidosabonados pa on pc.idpedido=pa.idpedido " +
                    "where pc.idpedido=? " + (mostrarnc? " and (not pc.documento='NC' or pc.nuevanota=1)" : ""),
                String.valueOf(idpedido));
    }

	/**
     * Obtiene datos de cuenta por cobrar
     * @param idempresa Código de empresa
	 * @param idpedido Código de cuenta
     */
    public void getDatos(long idempresa, long idpedido){
        // Arguments are added idpedido first, then idempresa, matching the order of the optional
        // clauses; a value of 0 drops its clause.
        List<String> args = new ArrayList<>();
        if(idpedido>0) args.add(String.valueOf(idpedido));
        if(idempresa>0) args.add(String.valueOf(idempresa));
        // Always folds unused linked credit notes into monto and adds payments summed per invoice.
        // It returns no row when the balance is zero, so a settled document leaves the fields
        // untouched; for example, a new note of 80 with abono 80 gives 0 and is not loaded. NC
        // rows are found only when nuevanota is 1.
        Datos("SELECT * FROM (SELECT pc.idpedido,pc.idpedidofacturado,pc.idempresa,pc.documento,pc.numero," +
                    "pc.fecha,round(pc.monto + case when pc.documento='NC' and pc.nuevanota=1 then 0 else ifnull((select sum(monto) from pedidosxcobrar where idsession=pc.idsession and documento='NC' and idrelacionado=pc.idpedidofacturado and nuevanota=0 and usado=0),0) end,2) as monto," +
                    "round(pc.abono+ifnull(pa.monto,0),2) as abono,pc.formapago,pc.diascredito,pc.idsession" + (f.EsMultiple? ", pc.moneda, pc.tipocambio" : "") + " FROM pedidosxcobrar pc " +
                    "left join (SELECT pa.idpedidofacturado, sum(monto) as monto FROM pedidosabonados pa group by pa.idpedidofacturado) pa " +
                    "on pc.idpedidofacturado=pa.idpedidofacturado " +
                    "where pc.idpedidofacturado>0 and (not pc.documento='NC' or pc.nuevanota=1) " +
                    (idpedido>0? " and pc.idpedido=?" : "") + (idempresa>0? " and pc.idempresa=?" : "") +
                    " group by pc.idpedidofacturado) s WHERE monto-abono!=0",
                args.toArray(new String[0]));
    }

	/**
     * Obtiene datos de cuenta por cobrar
     * @param query Consulta SQL
	 * @param args Argumentos opcionales
     */
    private void Datos(String query, String... args){
        Cursor cur = null;
        try{
            //Conexión a la base de datos
            Conexion conn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = conn.getReadableDatabase();
            cur = db.rawQuery(query, args);
            // Only the first row is read. Every query passed here must give columns 0 to 10 in
            // this order, with moneda and tipocambio at 11 and 12 when EsMultiple is set.
            if(cur.moveToFirst()){
                idpedido = cur.getLong(0);
				idpedidofacturado = cur.getLong(1);
                idempresa = cur.getLong(2);
                documento = cur.getString(3);
                numero = cur.getString(4);
                fecha = cur.getString(5);
                monto = cur.getDouble(6);
                abono = cur.getDouble(7);
                formapago = cur.getString(8);
                diascredito = cur.getInt(9);
                idsession = cur.getString(10);
                if(f.EsMultiple){
                    currency = cur.getString(11);
                    rate = cur.getDouble(12);
                    // A stored rate of exactly 1 on a currency other than f.MonedaBase is replaced
                    // by the rate Monedas reports for that currency.
                    if(rate==1 && !currency.equals(f.MonedaBase)){
                        Monedas moneda = new Monedas(f);
                        moneda.getDatos(currency);
                        rate = moneda.Rate;
                    }
                }
				// Example: monto 150.00 and abono 40.00 give debe 110.00.
				debe = monto - abono;
				try{
                    // The due date comes from f.addDiasFecha with fecha and diascredito. vencido
                    // is true only when that date is before the current moment, so a document due
                    // right now is not overdue. Any failure here leaves vencido false without
                    // affecting the loaded amounts.
                    fechaVencimiento = f.addDiasFecha(fecha, diascredito);
                    vencido = !(fechaVencimiento.compareTo(new Date())>=0);
                }catch(Exception ex){
				    Funciones.CrashlyticsLogException(ex);
                    vencido = false;
                }
            }
        }catch(Exception ex){
            Funciones.CrashlyticsLogException(ex);
            // Errors are logged and shown briefly; fields assigned before the failure keep their
            // new values.
            f.MensajeCorto(context, ex.getMessage());
        }finally{
            if(cur!=null) cur.close();
        }
    }

    /**
     * Obtiene un resumen de deuda por empresa
     * @return Lista de resúmenes por empresa
     */
    public List<Resumen> getResumen(long idempresa, TipoPago FormaPago) {
        String query;
        List<String> args;
        Cursor cur = null;
        List<Resumen> lista = new ArrayList<>();
        try
        {
            // Sentencia SQL
            if(!f.CobrarBloqueado) {
                // Per company, deuda is the rounded sum of monto minus abono over rows with an
                // invoice, minus all payments recorded for the company, and companies whose net is
                // zero are dropped. The multi-currency form also selects moneda and tipocambio and
                // groups by currency.
                if(f.EsMultiple) {
                    query = "SELECT " +
                            "pc.idempresa, (SELECT nombre FROM empresas WHERE idempresa = pc.idempresa) AS nombre, documentos, sum(deuda - ifnull(abono, 0) ) AS deuda, formapago, moneda, tipocambio " +
                            "FROM " +
                            "(SELECT idempresa, " +
                            (f.MostrarNotaCreditoSeparada? "count(idempresa)" : "(select count(px.idempresa) from (select * from pedidosxcobrar where idempresa=a.idempresa) px left join (select * from pedidosxcobrar) b on px.idpedidofacturado=b.idrelacionado where px.idrelacionado=0 and ifnull(px.monto,0)-ifnull(px.abono,0)+ifnull(b.monto,0)+ifnull(b.abono,0)>0)") + " as documentos, " +
                            "formapago, moneda, tipocambio, idpedidofacturado, round(sum(monto - abono), 2) AS deuda " +
                            "FROM pedidosxcobrar a WHERE idpedidofacturado>0 " + (idempresa <= 0 ? "" : " and idempresa=?") + "" + (FormaPago.equals(TipoPago.Todas) ? "" : " and formapago=?") + " GROUP BY idempresa) pc " +
                            "LEFT JOIN (SELECT idempresa, sum(monto) AS abono FROM pedidosabonados GROUP BY idempresa) pa ON pc.idempresa = pa.idempresa where ifnull(deuda,0)-ifnull(abono,0)!=0 " +
                            "GROUP BY pc.idempresa, pc.moneda";
                }else {
                    // With notes folded, documentos counts the company's rows with idrelacionado 0
                    // whose balance is above zero, after adding the amount and abono of rows that
                    // reference them through idrelacionado; in separate mode it is a plain row
                    // count.
                    query = "SELECT " +
                            "pc.idempresa, (SELECT nombre FROM empresas WHERE idempresa = pc.idempresa) AS nombre, documentos, sum(deuda - ifnull(abono, 0) ) AS deuda, formapago " +
                            "FROM " +
                            "(SELECT idempresa, " +
                            (f.MostrarNotaCreditoSeparada? "count(idempresa)" : "(select count(px.idempresa) from (select * from pedidosxcobrar where idempresa=a.idempresa) px left join (select * from pedidosxcobrar) b on px.idpedidofacturado=b.idrelacionado where px.idrelacionado=0 and ifnull(px.monto,0)-ifnull(px.abono,0)+ifnull(b.monto,0)+ifnull(b.abono,0)>0)") + " as documentos, " +
                            "formapago, idpedidofacturado, round(sum(monto - abono), 2) AS deuda " +
                            "FROM pedidosxcobrar a WHERE idpedidofacturado>0 " + (idempresa <= 0 ? "" : " and idempresa=?") + "" + (FormaPago.equals(TipoPago.Todas) ? "" : " and formapago=?") + " GROUP BY idempresa) pc " +
                            "LEFT JOIN (SELECT idempresa, sum(monto) AS abono FROM pedidosabonados GROUP BY idempresa) pa ON pc.idempresa = pa.idempresa where ifnull(deuda,0)-ifnull(abono,0)!=0 " +
                            "GROUP BY pc.idempresa";
                }
                //conexión a la base de datos
                Conexion conn = BaseDatos.GetOpenConexion(context, cuenta);
                SQLiteDatabase db = conn.getReadableDatabase();
                args = new ArrayList<>();
                // Company comes before payment type to match the placeholder order. TipoPago.Todas
                // disables the formapago filter; any other value is bound by its toString text.
                if(idempresa>0) args.add(String.valueOf(idempresa));
                if(!FormaPago.equals(TipoPago.Todas)) args.add(FormaPago.toString());
                // Ejecuta
                cur = db.rawQuery(query, args.toArray(new String[0]));
                if (cur.moveToFirst()) {
                    // Recorre el cursor con los resultados
                    do {
                        // Agrega
                        if(cur.getLong(0)>0) {
                            Resumen item = new Resumen();
                            item.idEmpresa = cur.getLong(0);
                            item.nombreEmpresa = cur.getString(1);
                            item.numerosDocumentos = cur.getInt(2);
                            item.sumDebe = cur.getDouble(3);
                            item.formaPago = cur.getString(4);
                            // Columns 5 and 6 exist only in the multi-currency query.
                            if (f.EsMultiple) {
                                item.currency = cur.getString(5);
                                item.rate = cur.getDouble(6);
                            }
                            lista.add(item);
                        }
                    } while (cur.moveToNext());
                }
            }
        }catch(Exception ex){
            Funciones.CrashlyticsLogException(ex);
            f.MensajeCorto(context, ex.getMessage());
        }finally{
            if(cur!=null) cur.close();
        }
        return lista;
    }

    /**
     * Obtiene notas nuevas
     * @return List generic de notas nuevas
     */
    public List<PedidosxCobrar> getNotasNuevas(){
        String query;
        Cursor cur = null;
        List<PedidosxCobrar> lista = new ArrayList<>();
        try
        {
            // Runs even when CobrarBloqueado is set.
            query = "Select idpedido from pedidosxcobrar where nuevanota=1";
            //conexión a la base de datos
            Conexion conn = BaseDatos.GetOpenConexion(context, cuenta);
            SQLiteDatabase db = conn.getReadableDatabase();
            // Ejecuta
            cur = db.rawQuery(query, null);
            if (cur.moveToFirst()) {
                // Recorre el cursor con los resultados
                do {
                    PedidosxCobrar item = new PedidosxCobrar(context, f, cuenta);
                    // Each note is loaded through getDatos with no company filter, which returns
                    // no row for a note whose balance is zero. Such a note is still added, with
                    // default fields and idpedido 0.
                    item.getDatos(0, cur.getLong(0));
                    lista.add(item);
                } while (cur.moveToNext());
            }
        }catch(Exception ex){
            // Unlike the listing methods, errors are mailed instead of being shown to the user.
            f.SendMail(cuenta, ex);
            Funciones.CrashlyticsLogException(ex);
        }finally{
            if(cur!=null) cur.close();
        }
        return lista;
    }
}
