/*
 * Classifies a cholesterol panel for monitor 7 and records it. recordCholesterol copies the
 * incoming reading and converts total, HDL, LDL and triglyceride values into the monitor's chosen
 * unit when the reading's unit differs. It then derives mg/dl copies for every threshold test and
 * builds a total-cholesterol classification plus a report with one line per value. For non-test
 * readings it writes the converted values and unit back, saves, shows a toast, updates the
 * one-time status, optionally speaks and finally broadcasts. The context sits in a static field so
 * the static broadcastReading can use it.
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

public final class CholesterolRecorder 
{
	private static CholesterolRecorder instance = null;
	/**
	 * Static so the static broadcastReading can reach it; assigned in the constructor, which runs
	 * only for the first getInstance call.
	 */
	private static Context context;
	private DataStore database;
	private Speaker speaker;
	private Reading reading;
	/**
	 * Taken from isOutputShown; decides whether the report becomes the assessment and which spoken
	 * template is used.
	 */
	private boolean includeSummary;
	private String classification, report;

	private CholesterolRecorder (Context context) 
	{
		CholesterolRecorder.context = context;
		this.database = DataStore.getInstance(context);
		this.speaker = Speaker.getInstance(context);
	}

	/**
	 * Returns one shared instance; the context from the first call is the one kept.
	 */
	public static CholesterolRecorder getInstance(Context context) 
	{
		if (instance == null)
			instance = new CholesterolRecorder(context);

		return instance;
	}

	//----------------------------------------------------------------------------------------------
	private static void broadcastReading(Reading item) 
	{
		// The action string is also the extra key, so receivers find the reading under the name
		// they filter on.
		Intent vIntent = new Intent();
		vIntent.setAction("com.talmeria.action.reading.processed");
		vIntent.putExtra("com.talmeria.action.reading.processed", item);
		context.sendBroadcast(vIntent);
	}

	//----------------------------------------------------------------------------------------------
	public final void recordCholesterol(Reading item)
	{
		MeasurementType monitor = database.getMonitor2(7); 
		this.includeSummary = monitor.isOutputShown();

		// An inactive monitor ends the call with a toast; nothing is stored or broadcast.
		if (!monitor.isActive())
		{
			String monitorName = AppUtil.getArrayItem(context, R.array.monitors, monitor.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", monitorName));
			return;
		}

		//------------------------------------------------------------------------------------------
		// init
		this.reading = Reading.copyOf(item);
		this.reading.setMonitorId(7);

		// measurement for ranges are always in mg/dl.
		double cholesterol = AppUtil.stringToDouble(this.reading.getReading1());
		double hdl = AppUtil.stringToDouble(this.reading.getReading2());
		double ldl = AppUtil.stringToDouble(this.reading.getReading3());
		// Values are parsed in the reading's own unit; the block below rescales them only when
		// that unit differs from the monitor's.
		double triglyceride = AppUtil.stringToDouble(this.reading.getReading4());

		// convert reading into userselected unit
		if (monitor.getUnit1() != this.reading.getUnit1())
		{
			if (monitor.getUnit1() == 1) // user selected mg/dl, values in mmol/L
			{
				// Total, HDL and LDL share the factor 38.6598 while triglycerides use 88.57; for
				// example 5.2 mmol/L total becomes about 201.0 mg/dl.
				cholesterol = cholesterol * 38.6598;
				hdl = hdl * 38.6598;
				ldl = ldl * 38.6598;
				triglyceride = triglyceride * 88.57;
			}
			else // user selected mmol/L, values in mg/dl
			{
				// The reverse direction divides by the same factors, so 201 mg/dl total gives
				// about 5.2 mmol/L.
				cholesterol = cholesterol / 38.6598;
				hdl = hdl / 38.6598;
				ldl = ldl / 38.6598;
				triglyceride = triglyceride / 88.57;
			}
		}

		// unit the values are now in
		int unit = monitor.getUnit1();

		// threshold values (not used for the classification)
		AppUtil.stringToDouble(monitor.getMaxValue());
		AppUtil.stringToDouble(monitor.getMinValue());

		// determine cholesterol classification
		int gender = database.getProfile2().getGender();
		// The classification starts as unclassified and is replaced by the total-cholesterol band;
		// gender 0 or 1 from the profile selects the HDL bands below.
		this.classification = context.getString(R.string.unclassified);

		// threshold always on mg/dl basis
		double adjustedCholesterol = cholesterol;
		// These copies hold mg/dl values for the fixed thresholds, while the unadjusted values
		// keep the display unit for the write-back.
		double adjustedHdl = hdl;
		double adjustedLdl = ldl;
		double adjustedTriglyceride = triglyceride;

		if (unit == 0) // mmol/L, convert to mg/dl
		{
			// Unit 0 means the values are now in mmol/L, so they are scaled up again; with unit 1
			// the copies already equal the mg/dl values.
			adjustedCholesterol = cholesterol * 38.6598;
			adjustedHdl = hdl * 38.6598;
			adjustedLdl = ldl * 38.6598;
			adjustedTriglyceride = triglyceride * 88.57;
		}

		// cholesterol
		if (adjustedCholesterol < 200)
			this.classification = context.getString(R.string.cholesterol_desirable);
		else if (adjustedCholesterol >= 200 && adjustedCholesterol < 239)
			this.classification = context.getString(R.string.cholesterol_borderline_high);
		else this.classification = context.getString(R.string.cholesterol_high);

		// The report begins with the total line, and each later section appends a newline and its
		// own line in the order HDL, LDL, triglycerides.
		this.report = String.format(context.getString(R.string.format_cholesterol),
				                    context.getString(R.string.cholesterol_total),
				                    this.classification);

		// HDL
		if (gender == 0 && adjustedHdl < 40)
			this.report += "\n" + String.format(context.getString(R.string.format_cholesterol),
					                            context.getString(R.string.cholesterol_hdl),
					                            context.getString(R.string.cholesterol_high));
		else if (gender == 0 && adjustedHdl >= 40 && adjustedHdl < 50)
			this.report += "\n" + String.format(context.getString(R.string.format_cholesterol),
					                            context.getString(R.string.cholesterol_hdl),
					                            context.getString(R.string.cholesterol_better));
		else if (gender == 1 && adjustedHdl < 50)
			this.report += "\n" + String.format(context.getString(R.string.format_cholesterol),
					                            context.getString(R.string.cholesterol_hdl),
					                            context.getString(R.string.cholesterol_high));
		else if (adjustedHdl >= 50 && adjustedHdl <= 59)
			this.report += "\n" + String.format(context.getString(R.string.format_cholesterol),
					                            context.getString(R.string.cholesterol_hdl),
					                            context.getString(R.string.cholesterol_better));
		else if (adjustedHdl >= 60)
			this.report += "\n" + String.format(context.getString(R.string.format_cholesterol),
							                    context.getString(R.string.cholesterol_hdl),
							                    context.getString(R.string.cholesterol_desirable));

		// LDL
		if (adjustedLdl < 130)
			this.report += "\n" + String.format(context.getString(R.string.format_cholesterol),
							                    context.getString(R.string.cholesterol_ldl),
							                    context.getString(R.string.cholesterol_desirable));
		else if (adjustedLdl >= 130 && adjustedLdl < 160)
			this.report += "\n" + String.format(context.getString(R.string.format_cholesterol),
												context.getString(R.string.cholesterol_ldl),
												context.getString(R.string.cholesterol_borderline_high));
		else if (adjustedLdl >= 160 && adjustedLdl < 190)
			this.report += "\n" + String.format(context.getString(R.string.format_cholesterol),
												context.getString(R.string.cholesterol_ldl),
												context.getString(R.string.cholesterol_high));
		else this.report += "\n" + String.format(context.getString(R.string.format_cholesterol),
												 context.getString(R.string.cholesterol_ldl),
												 context.getString(R.string.cholesterol_very_high));

		// triglycerides
		if (adjustedTriglyceride < 150)
			this.report += "\n" + String.format(context.getString(R.string.format_cholesterol),
												context.getString(R.string.cholesterol_trigs),
												context.getString(R.string.cholesterol_desirable));
		else if (adjustedTriglyceride >= 150 && adjustedTriglyceride < 200)
			this.report += "\n" + String.format(context.getString(R.string.format_cholesterol),
												context.getString(R.string.cholesterol_trigs),
												context.getString(R.string.cholesterol_borderline_high));
		else if (adjustedTriglyceride >= 200 && adjustedTriglyceride < 499)
			this.report += "\n" + String.format(context.getString(R.string.format_cholesterol),
												context.getString(R.string.cholesterol_trigs),
												context.getString(R.string.cholesterol_high));
		else this.report += "\n" + String.format(context.getString(R.string.format_cholesterol),
												 context.getString(R.string.cholesterol_trigs),
												 context.getString(R.string.cholesterol_very_high));

		//------------------------------------------------------------------------------------------
		// Monitor test measurement
		//------------------------------------------------------------------------------------------

		if (this.reading.isTest())
		{
			// Test readings return before the write-back, so the broadcast copy keeps the original
			// values and units and carries no assessment.
			AppUtil.showToast(context, context.getString(R.string.sensor_configuration_msg_test));
			broadcastReading(this.reading); // send for dashboard display
			return;
		}
	
		//------------------------------------------------------------------------------------------
		// rest of data
		//------------------------------------------------------------------------------------------

		// onetime reading

		// manual measurement
		this.reading.setAnswer2((this.reading.isManual()) ? context.getString(R.string.measurement_is_manual) 
				  						  : context.getString(R.string.measurement_is_automatic));

		// update measurements (here we convert back to mmol/l if setting is 'mmol/L')
		this.reading.setReading1(AppUtil.formatOneDecimal(cholesterol));
		// All four units are set to the monitor's unit, matching the converted values formatted to
		// one decimal.
		this.reading.setUnit1(monitor.getUnit1());
		this.reading.setReading2(AppUtil.formatOneDecimal(hdl));
		this.reading.setUnit2(monitor.getUnit1());
		this.reading.setReading3(AppUtil.formatOneDecimal(ldl));
		this.reading.setUnit3(monitor.getUnit1());
		this.reading.setReading4(AppUtil.formatOneDecimal(triglyceride));
		this.reading.setUnit4(monitor.getUnit1());

		this.reading.setAssessment(this.includeSummary ? this.report : "");

		// store onetime readings
		boolean success = database.putReadingAndSave(this.reading);

		// disable alarm
		AppUtil.removeAlarm(context, 99999007);
		// The toast reflects what putReadingAndSave reported; the steps after it run whether or
		// not the save succeeded.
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
			// The spoken unit follows the unit just written back: 0 selects the mmol/L phrase and
			// any other value the mg/dl phrase.
			String spokenUnit = (this.reading.getUnit1() == 0) ? context.getString(R.string.unit_speak_mmoll) 
				  								  					       : context.getString(R.string.unit_speak_mgdl);
			String message;

			if (this.includeSummary)
			{
				// Tokens 991 to 998 take each value followed by its unit, and 999 takes the
				// total-cholesterol classification; the other template leaves the classification
				// out.
				message = context.getString(R.string.cholesterol_speak_yourcholesterol)
						  .replace("991", this.reading.getReading1()).replace("992", spokenUnit)
						  .replace("993", this.reading.getReading2()).replace("994", spokenUnit)
						  .replace("995", this.reading.getReading3()).replace("996", spokenUnit)
						  .replace("997", this.reading.getReading4()).replace("998", spokenUnit)
						  .replace("999", this.classification);
			}
			else
			{
				message = context.getString(R.string.cholesterol_speak_yourcholesterol_fda)
						  .replace("991", this.reading.getReading1()).replace("992", spokenUnit)
						  .replace("993", this.reading.getReading2()).replace("994", spokenUnit)
						  .replace("995", this.reading.getReading3()).replace("996", spokenUnit)
						  .replace("997", this.reading.getReading4()).replace("998", spokenUnit);
			}

			speaker.speak(message);
		}

		if (monitor.isFacebook()) // post to facebook
		{
			context.getString(R.string.facebook_cholesterol_caption);
			context.getString(R.string.facebook_cholesterol_description).replace("991", this.classification);
		} // post to Facebook

		// update monitor
		broadcastReading(this.reading);
	}
}
