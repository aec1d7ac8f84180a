/*
 * Records device positions as rows of a local locations table and reads them back. The static set
 * starts the GPS service and listens for its UPDATE_GPS broadcast; the first point that arrives
 * ends the listening and is inserted as a "lat,lng" string. Delete removes rows by a substring of
 * their notes. getList returns every row, each loaded by the id constructor through its own query.
 * Database errors go to Crashlytics and are not rethrown.
 */
package net.dortalia.android.funciones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.dortalia.android.interfaces.MyLatLng;
import net.dortalia.android.services.GpsReceiver;
import net.dortalia.android.services.GpsServices;

@SuppressWarnings("ALL")
public class Locations implements MyLatLng {
  private static final String TAG = "Locations";

  private final Context context;
  private final Funciones f;

  public long IdEmpresa;
  public long IdUsuario;
  public Date Fecha;
  public String Observaciones = "";
  public String Location = "";

  /**
   * Loads the row with the given id at once; when no row matches, the ids stay 0, Fecha stays null
   * and the strings stay empty.
   */
  public Locations(@NonNull Context context, @NonNull Funciones funciones, @NonNull int idLocation) {
    this.context = context;
    this.f = funciones;
    
    SQLParam sql = new SQLParam();
    sql.SQL = "select * from locations where idlocation=?";
    sql.Params = new String[]{String.valueOf(idLocation)};

    Datos(sql);
  }

  /**
   * Starts the GPS service and registers a receiver on the UPDATE_GPS action, on the application so
   * that it outlives the calling screen. The next non-null point stops the service, removes the
   * receiver and inserts one row. The row holds the account id as user, the given company, the
   * current UTC date and "lat,lng".
   */
  public static void set(@NonNull Activity activity
          , @NonNull Funciones funciones
          , long idEmpresa
          , String observaciones) {

    GpsServices.Initialize(activity, funciones);

    //BroadCast
    GpsReceiver[] gpsReceiver = new GpsReceiver[1];
    gpsReceiver[0] = new GpsReceiver(activity.getApplicationContext(), funciones, (latLng, completo) -> {
      try {
        if (latLng != null) {
          // detener el servicio de GPS al recibir un punto
          GpsServices.Stop(activity.getApplicationContext());
          // Unregistering on the first point means later broadcasts from this request insert no
          // further rows.
          activity.getApplicationContext().unregisterReceiver(gpsReceiver[0]);

          // For example latitude 40.5 and longitude -3.25 are stored as "40.5,-3.25", in Java's
          // default double-to-string form.
          String location = latLng.latitude + "," + latLng.longitude;

          SQLParam sql = new SQLParam();
          sql.SQL = "INSERT INTO locations " +
                  "(idusuario, idempresa, fecha, observaciones, location) " +
                  "VALUES (?, ?, ?, ?, ?)";

          sql.Params = new String[]{String.valueOf(funciones.Cuenta.getIdCuenta())
                  , String.valueOf(idEmpresa)
                  , funciones.getFechaUTC()
                  , observaciones
                  , location}; // ubicacion

          Conexion bd = BaseDatos.GetOpenConexion(activity.getApplicationContext(), funciones.Cuenta);

          bd.getWritableDatabase().execSQL(sql.SQL, sql.Params);

        }
        if (completo) {
          // detener el servicio de GPS al completar
          GpsServices.Stop(activity.getApplicationContext());
        }
      } catch (Exception e) {
        // Failures are only logged; if the insert throws after the receiver was removed, the point
        // is lost and nothing retries.
        Funciones.CrashlyticsLogException(e);
      }
    }) {
      @Override
      public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // GpsReceiver passes no callback for a completion without a point (no permission, no GPS,
        // a failed request), so the receiver is removed here; the service has already stopped.
        if (intent.getParcelableExtra("location") == null && intent.getBooleanExtra("complete", false))
          activity.getApplicationContext().unregisterReceiver(this);
      }
    };

    // Registrar BroadCast
    activity.getApplicationContext().registerReceiver(gpsReceiver[0], new IntentFilter("net.dortalia.android.UPDATE_GPS"));

  }

  /**
   * LIKE with wildcards on both sides makes this a substring match, so "abc" also deletes rows
   * whose notes are "xabcx", and an empty argument matches every row with non-null notes. Errors
   * are logged and not reported to the caller.
   */
  public static void Delete(@NonNull Context context, @NonNull Funciones f, @NonNull String observaciones) {
    try {
      Conexion bd = BaseDatos.GetOpenConexion(context, f.Cuenta);
      bd.getWritableDatabase().execSQL("delete from locations where observaciones like ?"
              , new String[]{"%" + observaciones + "%"});
    } catch (Exception e) {
      Funciones.CrashlyticsLogException(e);
    }
  }

  public static List<Locations> getList(@NonNull Context context, @NonNull Funciones funciones) {
    List<Locations> list = new ArrayList<>();

    Cursor c = null;
    try {

      Conexion bd = BaseDatos.GetOpenConexion(context, funciones.Cuenta);
      // Only ids are read here; the constructor loads each id again with its own query, so n rows
      // cost n+1 queries.
      c = bd.getReadableDatabase().rawQuery("select idlocation from locations", null);

      if (c.moveToFirst()) {
        do {
          list.add(new Locations(context, funciones, c.getInt(0)));
        } while (c.moveToNext());
      }

      // The finally block closes the cursor before this return; on an exception the rows read so
      // far are returned.
      return list;

    } catch (Exception e) {
      Funciones.CrashlyticsLogException(e);
    } finally {
      if (c != null) c.close();
    }

    return list;
  }

  private void Datos(SQLParam sql) {
    Cursor c = null;
    try {

      Conexion bd = BaseDatos.GetOpenConexion(context, this.f.Cuenta);
      c = bd.getReadableDatabase().rawQuery(sql.SQL, sql.Params);

      if (c.moveToFirst()) {
        do {
          // Columns are read by position 1 to 5 from select *, so the table's column order must
          // match; if several rows matched, the last one wins.
          IdUsuario = c.getLong(1);
          IdEmpresa = c.getLong(2);
          Fecha = this.f.getFechaOriginal(c.getString(3), "yyyy-MM-dd HH:mm:ss");
          Observaciones = c.getString(4);
          Location = c.getString(5);
        } while (c.moveToNext());
      }

    } catch (Exception e) {
      Funciones.CrashlyticsLogException(e);
    } finally {
      if (c != null) c.close();
    }

  }

  @Override
  public void onCallBackLatLng(LatLng latLng, boolean completo) {
    // Only logs, and only when a point is present; a completion without a point prints nothing.
    if (latLng != null) {
      Log.d(TAG, "************************************");
      Log.d(TAG, "latitud: " + latLng.latitude);
      Log.d(TAG, "longitud: " + latLng.longitude);
      Log.d(TAG, "Complete: " + completo);
      Log.d(TAG, "************************************");
    }
  }
}
