/*
 * Builds and shows Android notifications, mainly for sync progress. Each constructor calls Crear,
 * which builds from a kept builder and posts at once under the given id; Update later changes that
 * same builder and either reposts or cancels it, and showButtonStopDownload adds a stop action
 * that appears only on the next post. Close(Cuentas, Bundle, boolean) posts a separate completion
 * or error notice keyed by the account id. The large icon is the account logo file, or the app
 * icon, cut into a circle.
 */
package net.dortalia.android.funciones;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;

import java.io.File;

import javax.annotation.Nullable;

import net.dortalia.android.App;
import net.dortalia.android.Main;
import net.dortalia.android.R;
import net.dortalia.android.services.SynchServices;

@SuppressWarnings("ALL")
public class NotificationHelp {

  private final Funciones f;
  private final Context context;
  /**
   * Key used for every post and cancel of the progress notification.
   */
  public final int idnotificacion;
  public Notification notification;
  /**
   * Kept so later updates change the same builder and keep what was set before, such as actions
   * and channel.
   */
  public NotificationCompat.Builder notificationBuilder;

  @Nullable private final Cuentas cuenta;

  /**
   * Conexion de notificacion de sincronización
   *
   * @param c                     Activity
   * @param cuentas               Cuenta
   * @param priority               Prioridad
   * @param idNotification         Id notificacion
   * @param classNotificationClick Clase de notificación
   */
  public NotificationHelp (
           Context c
          , @Nullable Cuentas cuentas
          , int priority
          , int idNotification
          , Class<?> classNotificationClick) {

    f = new Funciones(c);

    context = c;
    cuenta = cuentas;
    idnotificacion = idNotification;

    // Fixed preset for sync progress: channel "SynchRunService", ongoing, not auto-cancelled,
    // alerting only once, with the system sync icon.
    Crear(c.getText(R.string.Sincronizando),
            c.getText(R.string.SincronizarNotificacionPreparando),
            priority,
            "SynchRunService",
            NotificationCompat.CATEGORY_PROGRESS,
            false,
            true,
            true,
            android.R.drawable.stat_notify_sync,
            classNotificationClick);
  }

  /**
   * Conexion de notificaciones del sistema
   *
   * @param c                     Activity
   * @param cuentas               Cuenta
   * @param priority               Prioridad
   * @param idNotification         Id notificacion
   * @param title                 Título
   * @param description           Descripción/contenido
   * @param channel               Canal
   * @param category              Categoria
   * @param autoCancelable        Autocancelable
   * @param progresovar           Progreso indeterminado
   * @param alertaprimeravez      Alerta primera vez
   * @param smallicon             Icono
   * @param classNotificationClick Clase de notificación
   */
  public NotificationHelp(
            Context c
          , @Nullable Cuentas cuentas
          , int priority
          , int idNotification
          , CharSequence title
          , CharSequence description
          , String channel
          , String category
          , boolean autoCancelable
          , boolean progresovar
          , boolean alertaprimeravez
          , @DrawableRes int smallicon
          , Class<?> classNotificationClick) {

    f = new Funciones(c);

    cuenta = cuentas;
    context = c;
    idnotificacion = idNotification;

    Crear(title, description, priority, channel, category, autoCancelable, progresovar, alertaprimeravez, smallicon, classNotificationClick);
  }

  /**
   * Crear
   */
  private void Crear(
          CharSequence title
          , CharSequence description
          , int priority
          , String channel
          , String category
          , boolean autoCancelable
          , boolean progresovar
          , boolean alertaprimeravez
          , @DrawableRes int smallicon
          , Class<?> classNotificationClick) {

    Intent intent;
    // Actividad a abrir al presionar en la notificación
    intent = new Intent(context, classNotificationClick);
    intent.setPackage(context.getPackageName());
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    // Request code 0 is shared, so taps for the same target class reuse one PendingIntent,
    // refreshed by FLAG_UPDATE_CURRENT; FLAG_IMMUTABLE exists from API 23 and is added only there.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent
            , Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

    // A vibration pattern of a single 0 is only an initial delay, so nothing vibrates.
    notificationBuilder = new NotificationCompat.Builder(context, channel)
            .setLargeIcon(bitmap())
            .setPriority(priority)
            .setCategory(category)
            .setSmallIcon(smallicon)
            .setContentTitle(title)
            .setContentText(description)
            .setVibrate(new long[]{0L})
            .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
            .setShowWhen(true)
            .setAutoCancel(autoCancelable)
            .setOngoing(progresovar)
            .setOnlyAlertOnce(alertaprimeravez)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(pendingIntent);

    notification = notificationBuilder.build();

    // Posting under idnotificacion replaces any notification already shown with that id.
    App.notificationManager.notify(idnotificacion, notification);
  }

  /**
   * Boton de cancelación
   */
  public void showButtonStopDownload() {

    Intent intentb = new Intent(context, SynchServices.class);
    intentb.setPackage(context.getPackageName());
    Bundle b = new Bundle();
    // Without an account the bundle stays empty, yet the stop action is still added.
    if (cuenta != null) {
      b.putInt("id", cuenta.getId());
      b.putInt("position", cuenta.getPosition());
      b.putInt("idnotification", idnotificacion);
      b.putBoolean("stop", true);
    }
    intentb.putExtras(b);
    intentb.setAction("net.dortalia.andoid.STOP_SYNCH");
    // The notification id is the request code, so each progress notification gets its own
    // PendingIntent; extras alone would not tell them apart, and FLAG_UPDATE_CURRENT refreshes
    // them.
    PendingIntent pendingCancel = PendingIntent.getService(context, idnotificacion, intentb
            , Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

    // Only the builder changes; the button appears when Update next builds and posts.
    notificationBuilder.addAction(R.drawable.ic_stop_dark, context.getString(R.string.DetenerDescarga), pendingCancel);
  }

  /**
   * Actualizar notificación
   *
   * @param icon             Icono
   * @param title            Título
   * @param ContentText      Descripción
   * @param ContentInfo      Porcentaje en la parte superior derecha
   * @param porcentajeNumero Porcentaje númerico
   */
  public void Update(int icon, CharSequence title, String ContentText, String ContentInfo, int porcentajeNumero) {

    // Only the upper end is clamped: 150 becomes 100, which then cancels the notification below.
    if (porcentajeNumero > 100) porcentajeNumero = 100;

    // title and ContentText must be non-null, since toString and concat are called on them; values
    // EsVacio reports empty leave the current text as it is.
    if (!f.EsVacio(title.toString())) notificationBuilder.setContentTitle(title);
    if (!f.EsVacio(ContentText)) notificationBuilder.setContentText(ContentText);
    if (icon > 0) notificationBuilder.setSmallIcon(icon);

    // For 40 the info shows "40%"; at 0 a non-empty ContentInfo other than "0%" is shown,
    // otherwise the info is cleared.
    if (porcentajeNumero > 0)
      notificationBuilder.setContentInfo(porcentajeNumero + "%");
    else if (!f.EsVacio(ContentInfo) && !ContentInfo.equalsIgnoreCase("0%"))
      notificationBuilder.setContentInfo(ContentInfo);
    else
      notificationBuilder.setContentInfo("");

    // A 0 percentage shows an indeterminate bar; the big text appends the percentage, so "Items"
    // with 40 becomes "Items 40%".
    notificationBuilder
            .setLargeIcon(bitmap())
            .setProgress(100, porcentajeNumero, porcentajeNumero == 0)
            .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(ContentText.concat(" ").concat(porcentajeNumero > 0 ? porcentajeNumero + "%" : ""))
            );

    notification = notificationBuilder.build();
    // When NoEsServiceRunning returns true or the percentage is 100, the built notification is
    // cancelled instead of posted.
    if (f.NoEsServiceRunning() || porcentajeNumero == 100) {
      App.notificationManager.cancel(idnotificacion);
    } else
      App.notificationManager.notify(idnotificacion, notification);
  }

  /**
   * Actualizar notificación
   *
   * @param contentText      Descripción
   * @param contentInfo      Porcentaje
   * @param porcentajeNumero Porcentaje númerico
   */
  public void Update(String contentText, String contentInfo, int porcentajeNumero) {
    // Clearing contentInfo at 0 or below makes the full Update clear the info slot rather than
    // show a leftover value.
    if (porcentajeNumero <= 0) contentInfo = "";

    @DrawableRes int smallicon = android.R.drawable.stat_sys_download;

    // Always swaps the small icon to the system download icon.
    Update(smallicon, "", contentText, contentInfo, porcentajeNumero);
  }

  /**
   * Cerrar / Eliminar notificación
   */
  public void Close() {
    App.notificationManager.cancel(idnotificacion);
  }

  /**
   * Mostrar notificación
   *
   * @param cuenta                 Cuenta
   * @param b                     Parametros
   * @param openActivity          Abrir actividad
   */
  public void Close(Cuentas cuenta, Bundle b, boolean openActivity) {
    // cuenta and b must be non-null, as both are dereferenced.
    NotificationCompat.Builder builder;

    Intent notificationIntent;

    // Open Main.Class clic
    notificationIntent = new Intent(context, Main.class);

    notificationIntent.setPackage(context.getPackageName());
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // The caller's extras travel to Main when the notice is tapped.
    notificationIntent.putExtras(b);

    // The account id is the request code, so each account keeps its own PendingIntent; with
    // openActivity false no content intent is set and a tap opens nothing.
    PendingIntent contentIntent = openActivity ? PendingIntent.getActivity(context, cuenta.getId(), notificationIntent
            , Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT) : null;

    builder = new NotificationCompat.Builder(context, "SynchStopService");
    builder.setLargeIcon(bitmap());
    builder.setContentIntent(contentIntent);
    builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);//Sonido cuando se cierra
    builder.setVibrate(new long[] { 0 });

    // The "error" extra selects a red-light warning notice; otherwise a green-light completion
    // notice with the app's default icon.
    if (b.getBoolean("error")) {
      builder.setPriority(4);
      builder.setCategory(NotificationCompat.CATEGORY_ERROR);
      builder.setLights(Color.RED, 500, 500);
      builder.setSilent(false);
      builder.setSmallIcon(android.R.drawable.stat_sys_warning);
      builder.setContentText(context.getString(R.string.ErrorSincronizar));
      builder.setStyle(new NotificationCompat.BigTextStyle()
              .bigText(context.getString(R.string.ErrorSincronizarMsn) + " " + cuenta.getEmail()));
    } else {
      builder.setPriority(NotificationCompat.PRIORITY_MAX);
      builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
      builder.setLights(Color.GREEN, 500, 500);
      builder.setSmallIcon(R.drawable.icon_dortalia_default);
      builder.setContentText(context.getString(R.string.SincronizacionCompleta));
      builder.setStyle(new NotificationCompat.BigTextStyle()
              .bigText(context.getString(R.string.SincronizacionCompletada) + " " + cuenta.getEmail()));
    }

    builder.setAutoCancel(true);
    builder.setShowWhen(true);
    notification = builder.build();

    // Keyed by the account id rather than idnotificacion, so each account keeps one such notice,
    // replaced on its next close.
    App.notificationManager.notify(cuenta.getId(), notification);
  }

  /**
   * Returns the circular large icon, or null if anything throws, which leaves no large icon.
   */
  private Bitmap bitmap() {

    Bitmap bitmap = null, bitmapc = null;

    try {
      Resources res = context.getResources();

      int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
      int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

      if (cuenta != null) {
        // The system large-icon size bounds only the decoding of this logo file; the fallback app
        // icon is decoded at its resource size.
        File file = new File(f.PathIMG + cuenta.getSubDominio() + "_logo.jpg");
        if (file.exists()) {

          bitmap = f.DecodeFile(file, width, height);

          bitmapc = f.getCircleBitmap(bitmap);

        } else {
          bitmap = BitmapFactory.decodeResource(res, R.drawable.icon);
          bitmapc = f.getCircleBitmap(bitmap);
        }
      } else {
        bitmap = BitmapFactory.decodeResource(res, R.drawable.icon);
        bitmapc = f.getCircleBitmap(bitmap);
      }
    } catch (Exception ex) {
      Funciones.CrashlyticsLogException(ex);
      ex.printStackTrace();
    }

    return bitmapc;
  }

}
