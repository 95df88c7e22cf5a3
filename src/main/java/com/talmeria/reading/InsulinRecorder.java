package com.talmeria.reading;

import android.content.Context;
import android.content.Intent;

import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;
import com.talmeria.util.Speaker;
import com.myfitnesscompanion.R;

/**
 * This class prepares a non-continuous reading (insulin) for saving and broadcasts that to whomever is listening. The
 * caller should get the instance and call recordReading() upon receiving a new reading.
 */
public final class InsulinRecorder
{
	/**
	 * Static, and set only by the constructor, so it stays the context from the first getInstance
	 * call.
	 */
	private static Context context;

	private static InsulinRecorder instance = null;

	private DataStore dataStore;

	private Reading reading;

	private Speaker speech;

	private InsulinRecorder(Context context)
	{
		InsulinRecorder.context = context;
		dataStore = DataStore.getInstance(context);
		speech = Speaker.getInstance(context);
	}

	public static InsulinRecorder getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new InsulinRecorder(context);
		}
		return instance;
	}

	public final void recordReading(Reading reading)
	{
		// get the monitor definition (14: insulin) and check if it is activated
		MeasurementType monitorDef = dataStore.getMonitor2(14);
		if (!monitorDef.isActive())
		{
			String monitorName = AppUtil.getArrayItem(context, R.array.monitors, monitorDef.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", monitorName));
		}
		else
		{
			// There is no test-reading branch. Every reading on an activated monitor is saved.
			this.reading = Reading.copyOf(reading);
			this.reading.setMonitorId(14);
			this.reading.setAnswer2(this.reading.isManual() ? context.getString(R.string.measurement_is_manual) : context
					.getString(R.string.measurement_is_automatic));
			// The third value is stored as the classification whether or not the monitor shows
			// classifications.
			this.reading.setAssessment(this.reading.getReading3());

			// save the reading
			final boolean saved = dataStore.putReadingAndSave(this.reading);
			// Alarm id is 99999000 plus monitor id 14.
			AppUtil.removeAlarm(context, 99999014);
			AppUtil.showToast(context, saved ? context.getString(R.string.measurement_succesfully_recorded) : context
					.getString(R.string.measurement_not_recorded));

			if (monitorDef.getStatus() == 5)
			{
				// clear missed measurement status
				monitorDef.setStatus(6);
				dataStore.putMonitor(monitorDef, true);
			}

			// speak the your x is y statement
			if (monitorDef.isVoiceActivated())
			{
				// A fixed confirmation is spoken. The reading's value is not included.
				String statement = context.getString(R.string.insulin_speak_yourinsulin);
				speech.speak(statement);
			}

			// broadcast the processed reading to the app
			Intent intent = new Intent();
			intent.setAction("com.talmeria.action.reading.processed");
			intent.putExtra("com.talmeria.action.reading.processed", this.reading);
			// The broadcast happens whether or not the save succeeded.
			context.sendBroadcast(intent);
		}
	}
}
