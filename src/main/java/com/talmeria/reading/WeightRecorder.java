/*
 * Turns a weight reading into a stored, spoken and broadcast result for monitor 0. The weight is
 * converted to the monitor's unit and BMI is derived from the profile. The weight is compared with
 * the monitor's target value and with the last stored reading, and the BMI is classified. Derived
 * figures live in static fields that each call overwrites. Test readings are only shown and
 * broadcast.
 */
package com.talmeria.reading;

import android.content.Context;
import android.content.Intent;

import com.myfitnesscompanion.R;

import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.PersonProfile;
import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;
import com.talmeria.util.Speaker;

public final class WeightRecorder 
{
	
	//Reference to the singleton instance of WeightRecorder
	private static WeightRecorder instance = null;
	
	//Reference to the current context
	private static Context context;
	
	//Reference to the database
	private DataStore database;
	
	//Reference to the Speaker instance
	private Speaker speaker;
	
	//Current reading
	private Reading reading;
	
	//BMI
	private static double bmi;
	
	//Classification
	private static String classification;	
	
	//BMI Speak
	private static String bmiSpeech;
	
	// Show Classification
	private boolean showClassification;
	
	//Weight Change
	private static double weightChange;
	
	//Weight Difference
	private static double targetDifference;
	
	//fat %
	private static double fatPercent;
	
	//muscle %
	private static double musclePercent;
	
	//leanMass
	private static double leanMass;
	
	/**
	 * Private constructor for the Singleton Pattern
	 * @param context The current context
	 */
	private WeightRecorder(Context context)
	{
		// The context is static and is set by the first getInstance call; the static
		// broadcastReading also uses it.
		WeightRecorder.context = context;
		this.database = DataStore.getInstance(context);
		this.speaker = Speaker.getInstance(context);
	}
		
	/**
	 * Returns a single instance of WeightRecorder
	 * @return a single instance of WeightRecorder
	 */
	public static WeightRecorder getInstance(Context context)
	{
		// Later calls return the same instance and ignore their context argument.
		if (instance == null)
			instance = new WeightRecorder(context);
		return instance;
	}
	
	/**
	 * Broadcasts a reading to the activities
	 * @param reading
	 */
	private static void broadcastReading(Reading reading)
	{
		Intent intent = new Intent();
		intent.setAction("com.talmeria.action.reading.processed");
		intent.putExtra("com.talmeria.action.reading.processed", reading);
		context.sendBroadcast(intent);	
	}
	
	
	/**
	 * Processes meter readings
	 * @param reading
	 */	
	public void processReading(Reading reading)
	{
		MeasurementType monitor = database.getMonitor2(0);
		
		// An inactive monitor gets only a warning toast naming it from R.array.monitors; nothing
		// is saved or broadcast.
		if (!(monitor.isActive()))
		{
			String monitorName = AppUtil.getArrayItem(context, R.array.monitors, monitor.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", monitorName));
			return;
		}
						
		this.reading = Reading.copyOf(reading);
		this.reading.setMonitorId(0);
    	
		// The raw text is parsed with the reading's own unit before it is converted to the
		// monitor's unit below.
		double weight = AppUtil.parseStoneOrNumber(this.reading.getReading1(), this.reading.getUnit1());

		this.showClassification = monitor.isOutputShown();
		// The monitor's max, min and target values are read as numbers; leanMass, the target
		// value, enters weightChange below.
		fatPercent = AppUtil.stringToDouble(monitor.getMaxValue());
		musclePercent = AppUtil.stringToDouble(monitor.getMinValue());
		leanMass = AppUtil.stringToDouble(monitor.getTargetValue());
		
		//Convert weight
		weight = AppUtil.convertWeight(this.reading.getUnit1(), monitor.getUnit1(), weight);
		
		//Calculate BMI
		PersonProfile profile = database.getProfile2();
		bmi = AppUtil.calculateBmi(monitor.getUnit1(), weight, profile.getHeight(), profile.getUnits());
		
		//Calculate Weight Change
		int measureUnit =  monitor.getUnit1();
		// The previous reading is fetched before this one is saved further down, and it is
		// converted to the same unit so that the difference is in one unit.
		Reading previousReading = database.getReading(monitor.getMonitorId());
		double previousRawWeight = AppUtil.stringToDouble(previousReading.getReading1());
		double previousWeight = AppUtil.convertWeight(previousReading.getUnit1(), measureUnit, previousRawWeight);
		// E.g. weight 80, target value 75 and previous weight 81 give weightChange 5 and
		// targetDifference -1.
		weightChange = weight-leanMass;
		targetDifference = weight-previousWeight;
				
		measureUnit =  monitor.getUnit1();
		double fat = fatPercent;
		double muscle = musclePercent;
		double lean = leanMass;
		
		//Classify and set spoken result
		if (bmi == 0 || Double.isInfinite(bmi)) classification = context.getString(R.string.unclassified);
		else 
		if (bmi < 18.5) classification = context.getString(R.string.weight_underweight);
		else
		if (bmi <= 24.99) classification = context.getString(R.string.normal);
		else
		if (bmi <= 29.99) classification = context.getString(R.string.weight_overweight);
		else
		if (bmi <= 100) classification = context.getString(R.string.weight_obese);
		else
		classification = context.getString(R.string.unclassified);
					
		// The BMI bands are: below 18.5 underweight, up to 24.99 normal, up to 29.99 overweight,
		// up to 100 obese; 0, infinite or above 100 is unclassified. A BMI of 27 reads overweight.
		// This phrase is spoken only for matching readings with output shown.
		bmiSpeech = context.getString(R.string.weight_speak_yourbmi).replace("991", AppUtil.formatOneDecimal(bmi)).replace("992", classification);
		
		
		/* SENSOR TEST */	
		if (this.reading.isTest())  
		{ 
			// Test readings skip reformatting, saving and speech, and are broadcast with their raw
			// values.
			AppUtil.showToast(context, context.getString(R.string.sensor_configuration_msg_test));
			broadcastReading(this.reading);
		}    	
		else
		
		{
			// Values are stored to one decimal in the monitor's unit, and units 3 and 4 follow
			// that converted unit1.
			this.reading.setReading1(AppUtil.formatOneDecimal(weight));
			this.reading.setUnit1(monitor.getUnit1());
			
			this.reading.setReading2(AppUtil.formatOneDecimal(bmi));
			this.reading.setUnit2(3);
			// Reading3 is blanked when output is hidden, while reading4 is always filled.
			this.reading.setReading3(showClassification? AppUtil.formatOneDecimal(weightChange) : "");
			this.reading.setUnit3(this.reading.getUnit1());
			this.reading.setReading4(AppUtil.formatOneDecimal(targetDifference));
			this.reading.setUnit4(this.reading.getUnit1());
			this.reading.setAssessment(showClassification? classification : "");
									
			this.reading.setAnswer2(this.reading.isManual()?
	    			context.getString(R.string.measurement_is_manual) : 
	    			context.getString(R.string.measurement_is_automatic));
			
			if (this.reading.isManual())
			{
			}
			
			// Only readings that match the device are saved, clear alarm 99999000 and move a
			// monitor at status 5 to 6; the others are still broadcast below.
			if (this.reading.isMatchesDevice())      
			{ 
		    	boolean saved = this.database.putReadingAndSave(this.reading);
		    	AppUtil.removeAlarm(context, 99999000);
				AppUtil.showToast(context, saved?
						context.getString(R.string.measurement_succesfully_recorded) :
							context.getString(R.string.measurement_not_recorded));
				
				if (monitor.getStatus() == 5)
				{
					monitor.setStatus(6);
					database.putMonitor(monitor, true);
				}
			}
			String unit = "";
			String unitSpeech = "";
			// A unit outside 0 to 2 leaves both strings empty, so the spoken line carries no unit.
			switch (this.reading.getUnit1())
	    	{
			case (0): {unitSpeech = context.getString(R.string.unit_speak_kilogram); unit = unitSpeech; break;}
			case (1): {unitSpeech = context.getString(R.string.unit_speak_pounds); unit = unitSpeech; break;}
			case (2): {unitSpeech = context.getString(R.string.unit_speak_stones); unit = unitSpeech; break;}
	    	}
							
			if (monitor.isVoiceActivated())
			{
				String line = context.getString(R.string.weight_speak_yourweight).replace("991", this.reading.getReading1()).replace("992", unitSpeech);
				// A mismatched reading speaks a wrong-profile message instead of the weight.
				if (this.reading.isMatchesDevice())
				{
					speaker.speak(line);
			    	if (showClassification) speaker.speak(bmiSpeech);		
				}
				else speaker.speak(context.getString(R.string.weight_speak_wrong_profile));
			}   	
			
			if (monitor.isFacebook())
			{
				String caption = context.getString(R.string.facebook_weight_caption);
				String description = context.getString(R.string.facebook_weight_description).replace("991", AppUtil.formatOneDecimal(weightChange)).replace("992", unit);
			}
			    	
			// The broadcast happens whether or not the reading was saved.
			broadcastReading(this.reading);
		}
	}
}
