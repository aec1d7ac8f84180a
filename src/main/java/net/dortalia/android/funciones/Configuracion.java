/*
 * Stores and reads key/value settings in the configuraciones table of the setup database rather
 * than an account database. The overloads map an enum to its string name and a position n to the
 * key "image_download_n", so position 2 uses "image_download_2". Writes use insert or replace, and
 * reads return an empty string when the key is missing or the query fails.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.dortalia.android.enumeradores.Config;

public class Configuracion {

	public static void set(Context context, Config config, String valor) {
		set(context, config.toString(), valor);
	}

	public static void set(Context context, int posicion, String valor) {
		set(context, "image_download_" + posicion, valor);
	}

	public static void set(Context context, String config, String valor) {
		try {
			SQLiteDatabase db = BaseDatos.GetSetupConexion(context).getWritableDatabase();
			List<String> params = new ArrayList<>();
			params.add(config);
			params.add(valor);
			// insert or replace lets a repeated set overwrite an existing row instead of failing
			// on a duplicate.
			db.execSQL("insert or replace into configuraciones (config, valor) values (?,?)", params.toArray(new String[0]));
		} catch (Exception e) {
			// The exception is not rethrown, so the caller gets no sign that the write failed.
			Log.getStackTraceString(e);
		}
	}

	public static String get(Context context, Config config) {
		return get(context, config.toString());
	}

	public static String get(Context context, int posicion) {
		return get(context, "image_download_" + posicion);
	}

	public static String get(Context context, String config) {
		// Stays empty when no row matches or the query throws, so callers cannot tell a stored
		// empty value from a missing key.
		String valor = "";
		Cursor cursor = null;
		try {
			Conexion conexion = BaseDatos.GetSetupConexion(context);
			cursor = conexion.getReadableDatabase().rawQuery("select valor from configuraciones where config=?", conexion.setParams(config));

			if (cursor.moveToFirst())
				valor = cursor.getString(0);

		} catch (Exception e) {
			Log.getStackTraceString(e);
		} finally {
			if (cursor != null) cursor.close();
		}
		return valor;
	}

}
