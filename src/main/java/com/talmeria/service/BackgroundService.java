/*
 * Handles each reminder intent. It builds the message text from the monitor name and the optional
 * description, posts the sound and notification work to a Handler, and opens the popup in a new
 * task. playSound keeps at most one SoundPool, which is released before a new one is made and
 * again in onDestroy.
 */
package com.talmeria.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.talmeria.activity.ReminderPopup;
import com.myfitnesscompanion.R;

/**
 * Takes a due reminder from IncomingReceiver ("com.talmeria.action.reminder"): shows its
 * notification and plays the reminder sound (the pillbox sound for medication, monitor 19), and
 * opens ReminderPopup with the reminder's extras.
 */
public class BackgroundService extends Service {

	/* local binder for connecting to service */
	private final IBinder binder = new BackgroundBinder(this);

	/**
	 * Null until the first playSound.
	 */
	SoundPool soundPool;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or any other action is ignored.
		if (intent != null && "com.talmeria.action.reminder".equals(intent.getAction())) {
			Bundle extra = intent.getExtras();
			// A missing extra reads as 0, which selects the first monitor name. An id past the end
			// of the monitors array throws.
			int monitor = extra.getInt("com.talmeria.activity.monitor");
			String description = extra.getString("com.talmeria.reminder.description");
			// For monitor 19 with a description, the text becomes the monitor's name, a colon and
			// the description; with no description, only the name.
			String text = getResources().getStringArray(R.array.monitors)[monitor];
			if (description != null && description.length() > 0)
				text += ": " + description;

			// notification and sound
			new Handler().post(new BackgroundSoundTask(this, text, monitor));

			// The popup reads the reminder's extras; ACTION_PACKAGE_RESTARTED tells it whether the
			// app's services already run (then it hands its reading to MonitorService).
			Intent popup = new Intent(this, ReminderPopup.class);
			popup.putExtras(extra);
			popup.putExtra(Intent.ACTION_PACKAGE_RESTARTED, isServiceRunning(MonitorService.class));
			popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(popup);
		}
		// The service is not restarted with a null intent after the process is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Loads the sound; SoundLoadListener plays it once loaded.
	 */
	void playSound(int resId) {
		if (soundPool != null)
			soundPool.release();
		// Plays one stream at a time on the music stream.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		int soundId = soundPool.load(this, resId, 1);
		soundPool.setOnLoadCompleteListener(new SoundLoadListener(this, soundId));
	}

	/**
	 * Matches the class name against every running service that ActivityManager reports.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(info.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * Frees the sound resources held by the pool.
	 */
	@Override
	public void onDestroy() {
		if (soundPool != null)
			soundPool.release();
	}
}
