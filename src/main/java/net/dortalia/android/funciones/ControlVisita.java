/*
 * Records visit-control entries in the controlvisitas table of the account database, each with a
 * company, user, motive text, observation and timestamp. Static Add and Delete overloads write or
 * remove rows directly. An instance built with the public constructor lists every row through
 * getListadosIdVisita, which loads one object per idvisita via the private constructor and Datos.
 * Failures are caught: the static methods mail and log them, and the instance methods show a short
 * message and log.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class ControlVisita {
	private long idempresa = 0;
	private long idvisita = 0;
	private String motivo = "";
	private String observacion = "";
	private String fecha = "";

	private final Funciones f;
	private final Cuentas cuenta;
	private final Context context;

	public ControlVisita(Context contexto, Funciones funciones, Cuentas cuentas) {
		f = funciones;
		cuenta = cuentas;
		context = contexto;
	}

	/**
	 * Private, so loaded instances come only from getListadosIdVisita.
	 */
	private ControlVisita(Context contexto, Funciones funciones, Cuentas cuentas, int idVisita) {
		f = funciones;
		cuenta = cuentas;
		context = contexto;
		getDatos(idVisita);
	}

	/**
	 * Removes this user's rows for the company whose motive contains the resolved text of idMotivo
	 * and whose observation contains observacion. Both terms go through FixSearch and are wrapped
	 * in %, so an empty observacion matches any non-null observation.
	 */
	public static void Delete(Context context, Funciones funciones, Cuentas cuentas, int idMotivo, long idempresa, String observacion) {
		try {
			Conexion conn = BaseDatos.GetOpenConexion(context, cuentas);
			SQLiteDatabase db = conn.getWritableDatabase();
			List<String> params = new ArrayList<>();
			params.add(String.valueOf(idempresa));
			params.add(String.valueOf(cuentas.getIdCuenta()));
			params.add("%" + funciones.FixSearch(context.getString(idMotivo)) + "%");
			params.add("%" + funciones.FixSearch(observacion) + "%");
			db.execSQL("delete from controlvisitas where idempresa=? and idusuario=? and motivo like ? and observacion like ?", params.toArray(new String[0]));
		} catch (Exception e) {
			funciones.SendMail(cuentas, e);
			Funciones.CrashlyticsLogException(e);
		}
	}

	public static void Add(Context context, Funciones funciones, Cuentas cuentas, int idMotivo, long idempresa, String observacion) {
		try {
			Conexion conn = BaseDatos.GetOpenConexion(context, cuentas);
			SQLiteDatabase db = conn.getWritableDatabase();
			List<String> params = new ArrayList<>();
			params.add(String.valueOf(idempresa));
			params.add(String.valueOf(cuentas.getIdCuenta()));
			// The motive is stored as the resolved text of the string resource, not its id; Delete
			// resolves the same id to match it, so rows saved under another device language no
			// longer match.
			params.add(context.getString(idMotivo));
			params.add(observacion);
			params.add(funciones.FechaHoraDB());
			db.execSQL("insert into controlvisitas (idempresa,idusuario,motivo,observacion,fecha) values (?,?,?,?,?)", params.toArray(new String[0]));
		} catch (Exception e) {
			funciones.SendMail(cuentas, e);
			Funciones.CrashlyticsLogException(e);
		}
	}

	/**
	 * Matches on observation alone, across all companies and users, without FixSearch, and uses
	 * funciones.Cuenta as the account.
	 */
	public static void Delete(Context context, Funciones funciones, String observacion) {
		try {
			Conexion conn = BaseDatos.GetOpenConexion(context, funciones.Cuenta);
			SQLiteDatabase db = conn.getWritableDatabase();
			db.execSQL("delete from controlvisitas where observacion like ?", conn.setParams("%" + observacion + "%"));
		} catch (Exception e) {
			funciones.SendMail(funciones.Cuenta, e);
			Funciones.CrashlyticsLogException(e);
		}
	}

	/**
	 * Removes exactly the rows with this id, whatever their user or company.
	 */
	public void Delete(long idvisita) {
		try {
			SQLiteDatabase db = BaseDatos.GetOpenConexion(context, cuenta).getWritableDatabase();
			List<String> params = new ArrayList<>();
			params.add(String.valueOf(idvisita));
			db.execSQL("delete from controlvisitas where idvisita=?", params.toArray(new String[0]));

		} catch (Exception e) {
			f.MensajeCorto(context, e.getMessage());
			Funciones.CrashlyticsLogException(e);
		}
	}

	/**
	 * @return the idvisita
	 */
	public long getIdVisita() {
		return idvisita;
	}

	/**
	 * @return the idempresa
	 */
	public long getIdEmpresa() {
		return idempresa;
	}

	/**
	 * @return the motivo
	 */
	public String getMotivo() {
		return motivo;
	}

	/**
	 * @return the observacion
	 */
	public String getObservacion() {
		return observacion;
	}

	/**
	 * @return the fecha
	 */
	public String getFecha() {
		return fecha;
	}

	public void getDatos(int idVisita) {
		// Datos reads select * by column position, so the table's column order matters.
		Datos("Select * from controlvisitas where idvisita=?", String.valueOf(idVisita));
	}

	/**
	 * Loads every row in the table regardless of user or company, and each row runs another query.
	 */
	public List<ControlVisita> getListadosIdVisita() {
		List<ControlVisita> list = new ArrayList<>();
		Cursor cursor = null;
		try {
			Conexion conexion = BaseDatos.GetOpenConexion(context, cuenta);
			SQLiteDatabase db = conexion.getReadableDatabase();
			cursor = db.rawQuery("Select idvisita from controlvisitas", null);
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					// getInt narrows the stored idvisita to int for the private constructor.
					list.add(new ControlVisita(context, f, cuenta, cursor.getInt(0)));
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			f.MensajeCorto(context, e.getMessage());
			Funciones.CrashlyticsLogException(e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return list;
	}

	private void Datos(String qry, String... parametros) {
		Cursor cursor = null;
		try {
			Conexion conexion = BaseDatos.GetOpenConexion(context, cuenta);
			SQLiteDatabase db = conexion.getReadableDatabase();
			cursor = db.rawQuery(qry, parametros);
			if (cursor.moveToFirst()) {
				// The loop overwrites the fields on each row, so if several rows match, the last
				// one wins.
				do {
					// Positions: 0 idvisita, 1 idempresa, 3 motivo, 4 observacion, 5 fecha; column
					// 2 is skipped.
					idvisita = cursor.getInt(0);
					idempresa = cursor.getLong(1);
					motivo = cursor.getString(3);
					observacion = cursor.getString(4);
					try {
						// The stored date is parsed with the pattern yyyy-MM-dd HH:mm:ss; if it
						// fails, fecha keeps its previous value (empty on a new object) and only
						// the parse error is logged.
						fecha = f.getFecha(cursor.getString(5), "yyyy-MM-dd HH:mm:ss");
					} catch (ParseException e) {
						Funciones.CrashlyticsLogException(e);
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			f.MensajeCorto(context, e.getMessage());
			Funciones.CrashlyticsLogException(e);
		} finally {
			if (cursor != null) cursor.close();
		}
	}
}
