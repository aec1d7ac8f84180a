/*
 * Sets up app-wide state when the process starts: it registers three notification channels, keeps
 * a weak reference to the application context for static helpers, and asks SynchWork to schedule
 * the sync. getID and setID read and write an integer session id in the private "idsession"
 * preferences through that reference, so they can only be called once onCreate has run.
 */
package net.dortalia.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.lang.ref.WeakReference;

import net.dortalia.android.services.SynchWork;

public class App extends MultiDexApplication {

    /**
     * Weak, so this static field does not keep the context alive. It stays null until onCreate
     * sets it, and getID/setID dereference it without a check.
     */
    public static WeakReference<Context> GlobalContext;
    public static final String CHANNEL_RUN = "SynchRunService";
    public static final String GPSCHANNEL_RUN = "GpsRunService";
    public static final String CHANNEL_STOP = "SynchStopService";
    public static NotificationManager notificationManager ;

    @Override
    protected void attachBaseContext(Context base) {
        MultiDex.install(this);
        super.attachBaseContext(base);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before anything else in startup, so the channels already exist when the sync or
        // location work posts its first notification.
        App.this.createNotificationChannel();
        GlobalContext=new WeakReference<>(getApplicationContext());
        // Scheduled sync of every account (SynchWork), enqueued once under its tag.
        SynchWork.getLaunchRequest(this, SynchWork.TAG);
    }

    public static int getID(){
        // Returns 0 when no id has been stored yet, so callers get 0 until setID is first called.
        SharedPreferences prf = GlobalContext.get().getSharedPreferences("idsession",MODE_PRIVATE);
        return prf.getInt("id",0);
    }

    public static void setID(int ID){
        SharedPreferences.Editor prf = GlobalContext.get().getSharedPreferences("idsession",MODE_PRIVATE).edit();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getID right after this already sees the new value.
        prf.putInt("id",ID);
        prf.apply();
    }

    private void createNotificationChannel() {
        // The getSystemService(Class) overload exists only from API 23; older devices look the
        // service up by its string name.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            notificationManager = this.getSystemService(NotificationManager.class);
        }else{
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }


        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.Sincronizar);
            String description = getString(R.string.SincronizandoDispositivo);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_RUN, name, importance);
            // Null sound keeps this high-importance channel silent while it can still show
            // heads-up and lock-screen notifications.
            channel.setSound(null,null);
            channel.setDescription(description);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                channel.setAllowBubbles(true);
            }




            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);


            CharSequence name2 = getString(R.string.SincronizacionCompleta);
            String description2 = getString(R.string.ChannelSincronizacionCompletada);
            // Low importance shows the completion notice without sound or a heads-up popup.
            int importance2 = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel2 = new NotificationChannel(CHANNEL_STOP, name2, importance2);
            channel2.setDescription(description2);
            channel2.setSound(null,null);
            channel2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel2);

            CharSequence name3 = getString(R.string.Localizacion);
            String description3 = getString(R.string.LocalizacionDescription);
            int importance3 = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel3 = new NotificationChannel(GPSCHANNEL_RUN, name3 ,importance3);
            channel3.setSound(null,null);
            channel3.setDescription(description3);
            channel3.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel3.setShowBadge(false);
            // setAllowBubbles exists only from API 29, hence the nested version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                channel3.setAllowBubbles(false);
            }
            notificationManager.createNotificationChannel(channel3);
        }
    }
}
