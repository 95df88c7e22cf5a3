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
 * This class prepares a non-continuous reading (iop) for saving and broadcasts that to whomever is listening. The
 * caller should get the instance and call recordReading() upon receiving a new reading.
 */
public final class IopRecorder
{
	/**
	 * Static so the static broadcastReading can use it. The constructor sets it, which happens
	 * only on the first getInstance call.
	 */
	private static Context context;

	private static IopRecorder instance = null;

	private static String classification;

	private DataStore dataStore;

	private boolean showClassification;

	private Reading reading;

	private Speaker speech;

	private IopRecorder(Context context)
	{
		IopRecorder.context = context;
		dataStore = DataStore.getInstance(context);
		speech = Speaker.getInstance(context);
	}

	public static IopRecorder getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new IopRecorder(context);
		}
		return instance;
	}

	private static void broadcastReading(Reading reading)
	{
		// broadcast the processed reading to the app
		Intent intent = new Intent();
		intent.setAction("com.talmeria.action.reading.processed");
		intent.putExtra("com.talmeria.action.reading.processed", reading);
		context.sendBroadcast(intent);
	}

	public final void recordReading(Reading reading)
	{
		// get the monitor definition (10: iop) to determine if it is activated
		MeasurementType monitorDef = dataStore.getMonitor2(10);

		showClassification = monitorDef.isOutputShown();
		if (!monitorDef.isActive())
		{
			String monitorName = AppUtil.getArrayItem(context, R.array.monitors, monitorDef.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", monitorName));
		}
		else
		{
			this.reading = Reading.copyOf(reading);

			// sets new label for unit
			final double resultValue = AppUtil.stringToDouble(this.reading.getReading1());
			this.reading.setUnit1(R.string.unit_iop);
			// Rounded to one decimal for saving and speech. The classification below uses the
			// unrounded resultValue.
			this.reading.setReading1(AppUtil.doubleToStringRounded(resultValue, 1));
			// The monitor definition's unit is what ends up on the reading.
			this.reading.setUnit1(monitorDef.getUnit1());
			this.reading.setMonitorId(10);
			this.reading.setAnswer2(this.reading.isManual() ? context.getString(R.string.measurement_is_manual) : context
					.getString(R.string.measurement_is_automatic));

			final double upLimit = AppUtil.stringToDouble(monitorDef.getMaxValue());
			final double downLimit = AppUtil.stringToDouble(monitorDef.getMinValue());

			// Order matters. Zero counts as invalid, and the fixed bounds 21 and 5 are checked
			// before the configured limits. For example, with upLimit 25 a value of 23 is classed
			// as hypertension, not above threshold.
			if (resultValue == 0)
			{
				classification = context.getString(R.string.bloodpressure_invalidMeasurement);
			}
			else if (resultValue >= 21)
			{
				classification = context.getString(R.string.iop_hypertension);
			}
			else if (resultValue <= 5)
			{
				classification = context.getString(R.string.iop_hypotony);
			}
			else if (resultValue >= upLimit)
			{
				classification = context.getString(R.string.above_threshold);
			}
			else if (resultValue <= downLimit)
			{
				classification = context.getString(R.string.below_threshold);
			}
			else
			{
				// presumptive normal
				classification = context.getString(R.string.normal);
			}

			// Test readings already carry the rounded value, unit and completion flag, but get no
			// classification and are not saved.
			if (this.reading.isTest())
			{
				// test reading. update the ui and dont go forward
				AppUtil.showToast(context, context.getString(R.string.sensor_configuration_msg_test));
				broadcastReading(this.reading);
			}
			else
			{
				// update the reading with classification then save it
				this.reading.setAssessment(showClassification ? classification : "");

				boolean saved = dataStore.putReadingAndSave(this.reading);
				// Alarm id is 99999000 plus monitor id 10.
				AppUtil.removeAlarm(context, 99999010);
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
					String statement;
					// The classification is spoken only when it is also shown. Otherwise the fda
					// text carries just the value.
					if (showClassification)
					{
						statement = context.getString(R.string.iop_speak_youriop).replace("991", this.reading.getReading1());
						statement = statement.replace("992", classification);
					}
					else
					{
						statement = context.getString(R.string.iop_speak_youriop_fda).replace("991", this.reading.getReading1());
					}
					speech.speak(statement);
				}

				// broadcast the processed reading to the app
				broadcastReading(this.reading);
			}
		}
	}
}
