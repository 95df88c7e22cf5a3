/*
 * Records an exercise entry for monitor 9 without any classification. recordExercise checks that
 * the monitor is active, copies the incoming reading, tags it as manual or automatic and saves it.
 * It then removes alarm 99999009 and moves a monitor in status 5 to 6. Finally it speaks a fixed
 * phrase when voice is on and broadcasts the stored copy.
 */
package com.talmeria.reading;

import android.content.Context;
import android.content.Intent;

import com.myfitnesscompanion.R;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;
import com.talmeria.util.Speaker;

public final class ExerciseRecorder 
{
	private static ExerciseRecorder instance = null;
	private static Context context;
	private DataStore database;
	private Speaker speaker;
	private Reading reading;

	private ExerciseRecorder (Context context) 
	{
		ExerciseRecorder.context = context;
		this.database = DataStore.getInstance(context);
		this.speaker = Speaker.getInstance(context);
	}

	/**
	 * Returns one shared instance; the context from the first call is the one kept in the static
	 * field.
	 */
	public static ExerciseRecorder getInstance(Context context) 
	{
		if (instance == null)
			instance = new ExerciseRecorder(context);

		return instance;
	}

	//----------------------------------------------------------------------------------------------
	public final void recordExercise(Reading item)
	{
		// check if monitor is enabled
		MeasurementType monitor = database.getMonitor2(9);

		// An inactive monitor gets a toast naming it, and the reading is dropped without saving.
		if (!monitor.isActive())
		{
			String monitorName = AppUtil.getArrayItem(context, R.array.monitors, monitor.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", monitorName));
			return;
		}

		//----------------------------------------------------------------------------------------------
		this.reading = Reading.copyOf(item);
		this.reading.setMonitorId(9);

		// enable immediate reporting

		// manual measurement
		this.reading.setAnswer2((this.reading.isManual()) ? context.getString(R.string.measurement_is_manual) 
				  						  : context.getString(R.string.measurement_is_automatic));

		// store manual readings
		database.putReadingAndSave(this.reading);

		// disable alarm
		AppUtil.removeAlarm(context, 99999009);

		// OneTime Sensor reading
		if (monitor.getStatus() == 5)
		{
			// The status change is written through putMonitor only after the reading has been
			// saved.
			monitor.setStatus(6);
			database.putMonitor(monitor, true); // update monitor status
		}

		// speak result
		if (monitor.isVoiceActivated())
			speaker.speak(context.getString(R.string.exercise_recorded));

		// update monitor
		Reading vReading = this.reading;

		// The action string is also the extra key, so receivers filtering on it find the reading
		// under that name.
		Intent vIntent = new Intent();
		vIntent.setAction("com.talmeria.action.reading.processed");
		vIntent.putExtra("com.talmeria.action.reading.processed", vReading);
		context.sendBroadcast(vIntent);
	}
}
