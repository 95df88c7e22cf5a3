/*
 * Long-running service that keeps the CPU awake and stays in the foreground during a workout.
 * onCreate takes a partial wake lock and posts a notification that reopens the Exercise screen,
 * and each start command posts it again. onDestroy releases the wake lock, so the lock lasts
 * exactly as long as the service.
 */
package com.talmeria.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.talmeria.activity.Exercise;
import com.talmeria.util.AppConfig;
import com.myfitnesscompanion.R;

public class WorkoutService extends Service {
    
	private final IBinder binder = new WorkoutBinder(this);
	/**
	 * Acquired in onCreate and released in onDestroy; a partial lock keeps the CPU running while
	 * the screen may turn off.
	 */
	private PowerManager.WakeLock wakeLock;
        
    @Override
	public IBinder onBind(Intent intent) {
    	return binder;
	}	
	
	@Override
	public void onCreate() {
		// Failures are only logged, so the service still starts without a wake lock or
		// notification.
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myFitnessCompanion");
	        wakeLock.acquire();
	    
	        showForegroundNotification();
		}
		catch (Exception e) {
			Log.d ("MFC","WorkoutService: onCreate", e);
		} 
	}
	
	private void showForegroundNotification() {

		try
		{
            Intent notificationIntent = new Intent(this, Exercise.class);
            // Clear top and single top bring an existing Exercise screen forward instead of
            // stacking a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_CANCEL_CURRENT cancels any earlier pending intent with this request code before
            // creating a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1008195, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    		
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentIntent(pendingIntent)
	                .setSmallIcon(R.drawable.notification_mfc)
	                .setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle("myFitnessCompanion")
			        .setContentText(this.getString(R.string.open_application));
	        	        
	        // Sticky Notification
	        startForeground(1337, builder.getNotification());
		}
		catch (Exception e)
		{
			Log.d ("MFC","WorkoutService: initialise", e);
		}
	}
	
    @Override
    public void onDestroy() {
    	wakeLock.release();
    }
   
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (AppConfig.debugLogging)
	    	Log.d("MFC", "WorkoutService: onStartCommand");

	    showForegroundNotification();
	    
	    // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
	    // may then get a null intent, which is not read here.
	    return Service.START_STICKY;
	}
}
