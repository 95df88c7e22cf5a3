/*
 * Records a food entry for monitor 15. recordFood checks that the monitor is active, copies the
 * incoming reading, tags it as manual or automatic and attaches a fixed assessment text. It then
 * saves the reading, removes alarm 99999015 and shows a toast with the save outcome. A monitor in
 * status 5 moves to 6, a fixed phrase is spoken when voice is on, and the stored copy is
 * broadcast.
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

public final class FoodRecorder 
{
	private static FoodRecorder instance = null;
	private static Context context;
	private DataStore database;
	private Speaker speaker;
	private Reading reading;

	private FoodRecorder (Context context) 
	{
		FoodRecorder.context = context;
		this.database = DataStore.getInstance(context);
		this.speaker = Speaker.getInstance(context);
	}

	/**
	 * Returns one shared instance; the context from the first call is the one kept in the static
	 * field.
	 */
	public static FoodRecorder getInstance(Context context) 
	{
		if (instance == null)
			instance = new FoodRecorder(context);

		return instance;
	}

	//----------------------------------------------------------------------------------------------
	public final void recordFood(Reading item)
	{
		// check if monitor is enabled
		MeasurementType monitor = database.getMonitor2(15);

		// An inactive monitor gets a toast naming it, and the reading is dropped without saving.
		if (!monitor.isActive())
		{
			String monitorName = AppUtil.getArrayItem(FoodRecorder.context, R.array.monitors, monitor.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", monitorName));
			return;
		}

		//----------------------------------------------------------------------------------------------
		this.reading = Reading.copyOf(item);
		this.reading.setMonitorId(15);

		// enable immediate reporting

		// manual measurement
		this.reading.setAnswer2((this.reading.isManual()) ? context.getString(R.string.measurement_is_manual) 
				  						  : context.getString(R.string.measurement_is_automatic));

		// food assessment
		this.reading.setAssessment(context.getString(R.string.food_assessment));

		// store manual readings
		boolean success = database.putReadingAndSave(this.reading);

		// disable alarm
		AppUtil.removeAlarm(context, 99999015);
		// The toast reflects what putReadingAndSave reported; the status update, speech and
		// broadcast below run either way.
		AppUtil.showToast(context, (success) ? context.getString(R.string.measurement_succesfully_recorded)
                                             : context.getString(R.string.measurement_not_recorded));

		// OneTime Sensor reading
		if (monitor.getStatus() == 5)
		{
			// Status 5 moves to 6 only after the save, and the monitor is persisted with the new
			// status.
			monitor.setStatus(6);
			database.putMonitor(monitor, true); // update monitor status
		}

		// speak result
		if (monitor.isVoiceActivated())
		{
			// The spoken phrase is fixed and includes no values from the reading.
			String message = context.getString(R.string.food_speak_yourfood);
			speaker.speak(message);
		}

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
