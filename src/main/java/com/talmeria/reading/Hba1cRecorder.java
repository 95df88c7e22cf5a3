/*
 * Turns an HbA1c reading into a classified record for monitor 18. recordReading checks the monitor
 * definition and copies the incoming reading. It classifies the reading's second value using the
 * monitor's diabetes interval. A test reading is then only broadcast; any other reading is
 * rounded, saved, optionally spoken, and broadcast. One shared instance is reused, and its reading
 * and static classification fields are overwritten on every call.
 */
package com.talmeria.reading;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.Speaker;
import com.myfitnesscompanion.R;

/**
 * This class prepares a non-continuous reading (hba1c) for saving and broadcasts that to whomever is listening. The
 * caller should get the instance and call recordReading() upon receiving a new reading.
 */
public final class Hba1cRecorder
{
	/**
	 * Static and reassigned on each recordReading call, so every call replaces the previous
	 * values.
	 */
	private static int category, statusCode, diabetesType;

	private static String classification, spokenMessage;

	private static Hba1cRecorder instance = null;

	private Context context;

	private boolean showClassification;

	private DataStore dataStore;

	private Reading reading;

	private Speaker speech;

	private Hba1cRecorder(Context context)
	{
		this.context = context;
		dataStore = DataStore.getInstance(context);
		speech = Speaker.getInstance(context);
	}

	/**
	 * Only the context passed on the first call is kept; later contexts are ignored.
	 */
	public static Hba1cRecorder getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new Hba1cRecorder(context);
		}
		return instance;
	}

	/**
	 * Listeners find the reading under an extra whose key is the same string as the action.
	 */
	private void broadcastReading(Reading reading)
	{
		// broadcast the processed reading to the app
		Intent intent = new Intent("com.talmeria.action.reading.processed");
		intent.putExtra("com.talmeria.action.reading.processed", reading);
		context.sendBroadcast(intent);
	}

	public final void recordReading(Reading reading)
	{
		// 18: hba1c monitor
		MeasurementType monitorDef = dataStore.getMonitor2(18);
		showClassification = monitorDef.isOutputShown();
		if (!monitorDef.isActive())
		{
			if (AppConfig.DEBUG)
			{
				Log.d("MFC", "HbA1c monitor is not activated. ignore reading");
			}
			String monitorName = AppUtil.getArrayItem(context, R.array.monitors, monitorDef.getMonitorId());
			// The "991" placeholder in the warning is replaced by the monitor's name from the
			// monitors array, and nothing is saved or broadcast.
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", monitorName));
		}
		else
		{
			this.reading = Reading.copyOf(reading);

			this.reading.setMonitorId(18);
			// Both values are parsed before any rounding, so classification uses the unrounded
			// second value.
			final double resultPercent = AppUtil.stringToDouble(this.reading.getReading1());
			final double resultMmol = AppUtil.stringToDouble(this.reading.getReading2());
			category = monitorDef.getDiabetesInterval();
			diabetesType = monitorDef.getDiabetesInterval();
			statusCode = this.reading.getStatus();
			// Kept only when no branch below matches, for example when the parsed second value is
			// NaN, since every comparison with NaN is false.
			classification = context.getString(R.string.unclassified);

			// category 0: non diabetic
			if (resultMmol < 6.0)
			{
				// presumptive normal
				classification = context.getString(R.string.normal);
			}
			else if (resultMmol <= 6.5 && category == 0)
			{
				// Branch order matters: for category 0, values from 6.0 to 6.5 inclusive land
				// here, so exactly 6.5 is slightly high rather than possible diabetes.
				classification = context.getString(R.string.bloodglucose_slightly_high);
			}
			else if (resultMmol >= 6.5 && category == 0)
			{
				classification = context.getString(R.string.bloodglucose_possible_diabetes);
			}
			else if (resultMmol <= 7.0 && category != 0)
			{
				// Applies to any non-zero category: 6.8 with category 1 is under control, while
				// 7.2 falls through to poorly controlled.
				classification = context.getString(R.string.bloodglucose_under_control);
			}
			else if (resultMmol > 7.0)
			{
				classification = context.getString(R.string.bloodglucose_poorly_controlled);
			}

			switch (category)
			{
			case 0:
				spokenMessage = context.getString(R.string.bloodglucose_speak_non_diabetic);
				break;
			case 1:
				spokenMessage = context.getString(R.string.bloodglucose_speak_earlystage_diabetic);
				break;
			case 2:
				spokenMessage = context.getString(R.string.bloodglucose_speak_diabetic);
				break;
			}

			// Test readings skip rounding, saving, alarm removal and speech; they are only
			// broadcast.
			if (this.reading.isTest())
			{
				// test reading. update the ui and dont go forward
				broadcastReading(this.reading);
			}
			else
			{
				// update the reading with classification then save it
				this.reading.setReading1(AppUtil.doubleToStringRounded(resultPercent, 0));
				// Reading1 is rounded to 0 decimals and reading2 to 1, so the saved, spoken and
				// broadcast values are these rounded strings.
				this.reading.setUnit1(monitorDef.getUnit1());
				this.reading.setReading2(AppUtil.doubleToStringRounded(resultMmol, 1));
				// The classification is stored only when the monitor shows output; otherwise the
				// assessment is empty.
				this.reading.setAssessment(showClassification ? classification : "");
				this.reading.setStatus(statusCode);
				this.reading.setAnswer2(this.reading.isManual() ? context.getString(R.string.measurement_is_manual) : context
						.getString(R.string.measurement_is_automatic));

				boolean saved = dataStore.putReadingAndSave(this.reading);
				AppUtil.removeAlarm(context, 99999018);
				AppUtil.showToast(context, saved ? context.getString(R.string.measurement_succesfully_recorded) : context
						.getString(R.string.measurement_not_recorded));

				if (monitorDef.getStatus() == 5)
				{
					// clear missed measurement status
					monitorDef.setStatus(6);
					dataStore.putMonitor(monitorDef, true);
				}

				if (monitorDef.isVoiceActivated())
				{
					// speak the your x is y statement.
					String statement = context.getString(R.string.hba1c_speak_fda).replace("991", this.reading.getReading1());
					// Placeholders 991, 992 and 993 become the rounded percentage, the spoken unit
					// and the rounded second value.
					statement = statement.replace("992", context.getString(R.string.unit_speak_hba1c));
					statement = statement.replace("993", this.reading.getReading2());
					speech.speak(statement);
				}
				broadcastReading(this.reading);
			}
		}
	}
}
