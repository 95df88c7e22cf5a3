/*
 * Keeps the app running in the foreground: each start request posts a notification that reopens
 * the main activity and returns START_STICKY so the system recreates the service after killing it.
 */
package com.talmeria.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.talmeria.util.AppConfig;
import com.myfitnesscompanion.R;

public class MFCService extends Service {


    //Service members
    private final IBinder binder = new MFCServiceBinder(this); /*local binder for connecting to service*/

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            //run in the foreground with a notification that opens the application
            Context context = getApplicationContext();

            Intent notificationIntent = new Intent(this, AppConfig.MAIN_ACTIVITY);
            // CLEAR_TOP with SINGLE_TOP brings an existing main activity to the front instead of
            // stacking a new copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
            // so the tap always uses this intent.
            PendingIntent pi = PendingIntent.getActivity(this, 1008195,  notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
            notification.setContentIntent(pi)
                    .setSmallIcon(R.drawable.notification_mfc)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle("Wellness App")
                    .setContentText(context.getString(R.string.open_application));

            // If this throws, the catch below ignores it and START_STICKY is still returned, so
            // the service keeps running without a notification.
            startForeground(1337, notification.getNotification());
        } catch (Exception e){
            //cannot add service to foreground
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
    }

}
