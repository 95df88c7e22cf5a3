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
 * This class prepares a non-continuous reading (medication) for saving and broadcasts that to whomever is listening.
 * The caller should get the instance and call recordReading() upon receiving a new reading.
 */
public final class MedicationRecorder
{
	private static Context context;

	private static MedicationRecorder instance = null;

	private DataStore dataStore;

	private Reading reading;

	private Speaker speech;

	private MedicationRecorder(Context context)
	{
		// Static, and set only by the first getInstance call. Later contexts are ignored.
		MedicationRecorder.context = context;
		dataStore = DataStore.getInstance(context);
		speech = Speaker.getInstance(context);
	}

	public static MedicationRecorder getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new MedicationRecorder(context);
		}
		return instance;
	}

	public final void recordReading(Reading reading)
	{
		// get the monitor definition (19: medication) and check if it is activated
		MeasurementType monitorDef = dataStore.getMonitor2(19);
		if (!monitorDef.isActive())
		{
			String monitorName = AppUtil.getArrayItem(context, R.array.monitors, monitorDef.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", monitorName));
		}
		else
		{
			// There is no test-reading branch. Every reading on an activated monitor is saved.
			this.reading = Reading.copyOf(reading);
			// The monitor id is forced to 19 regardless of what the incoming reading carried.
			this.reading.setMonitorId(19);
			this.reading.setAnswer2(this.reading.isManual() ? context.getString(R.string.measurement_is_manual) : context
					.getString(R.string.measurement_is_automatic));
			// the medication assessment label is stored as classification
			this.reading.setAssessment(context.getString(R.string.medication_assessment));

			// save the reading
			final boolean saved = dataStore.putReadingAndSave(this.reading);
			AppUtil.showToast(context, saved ? context.getString(R.string.measurement_succesfully_recorded) : context
					.getString(R.string.measurement_not_recorded));

			if (monitorDef.getStatus() == 5)
			{
				// clear missed measurement status
				monitorDef.setStatus(6);
				dataStore.putMonitor(monitorDef, true);
			}

			// speak the your x is y statement.
			if (monitorDef.isVoiceActivated())
			{
				// A fixed confirmation is spoken. No value is included.
				speech.speak(context.getString(R.string.medication_speak_recorded));
			}

			// broadcast the processed reading to the app
			Intent intent = new Intent();
			intent.setAction("com.talmeria.action.reading.processed");
			intent.putExtra("com.talmeria.action.reading.processed", this.reading);

			// The broadcast is sent even when putReadingAndSave returned false.
			context.sendBroadcast(intent);
		}
	}
}
