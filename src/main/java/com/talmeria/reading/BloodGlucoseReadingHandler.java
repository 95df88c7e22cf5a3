/*
 * Handles one reading for monitor 2. It converts the glucose value into the monitor's unit and
 * computes its difference from the target and from the last stored reading. A range picked by the
 * reading's category then classifies the value, and fixed extreme bounds can override that result.
 * Test readings are only broadcast. Other readings are rounded, filled in, checked for duplicates
 * among the stored readings and saved. A duplicate stops processing with a toast. A saved reading
 * can update the monitor status, be spoken and is finally broadcast. The classification, remarks,
 * limits and deltas sit in static fields that each call overwrites.
 */
package com.talmeria.reading;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.myfitnesscompanion.R;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.Speaker;

import java.util.List;

public final class BloodGlucoseReadingHandler {

	private Context context;
	private DataStore database;
	private static BloodGlucoseReadingHandler instance = null;

	/**
	 * Static, so these fields are shared across calls; remarks keeps the previous call's text when
	 * a category matches no switch case.
	 */
	private static String classification, remarks;
	private static double primaryLimit, secondaryLimit, baseline;
	private static int measurementTag, flags, unitCode;
	private static double lowerDelta, upperDelta;
	
	private Reading reading;
	private Speaker speaker;
	private boolean showClassification;
	
	private BloodGlucoseReadingHandler(Context context){
		this.context = context;
		database = DataStore.getInstance(context);
		speaker = Speaker.getInstance(this.context);		
	}
	
	/**
	 * Lazy singleton without synchronization; the Context of the first call is kept and later ones
	 * are ignored.
	 */
	public static BloodGlucoseReadingHandler getInstance(Context cxt){
		if(instance == null)
			instance = new BloodGlucoseReadingHandler(cxt);
		
		return instance;
	}
	
	/**
	 * Both bounds are inclusive for the normal range. With 80 and 120, the value 79.9 is low, 120
	 * is normal and 120.1 is high. The result goes into the static classification field.
	 */
	private void classifyGlucose(double gval, int min, int max){
		if(gval < min)
			classification = context.getString(R.string.bloodglucose_low);
		else if(gval >= min && gval <= max)
			classification = context.getString(R.string.normal);
		else
			classification = context.getString(R.string.bloodglucose_heigh);		
	}
	
	private void broadcastReading(Reading r){
		Intent in = new Intent();
		in.setAction("com.talmeria.action.reading.processed");
		in.putExtra("com.talmeria.action.reading.processed", r);
		context.sendBroadcast(in);			
	}
	
	public void processReading(final Reading reading){
		// get monitor
		MeasurementType monitor = database.getMonitor2(2);
		
		showClassification = monitor.isOutputShown();		
		
		// check if monitor is active
		if(!monitor.isActive()){			
			if(AppConfig.debug)
				Log.d("MFC", "Blood glucose monitor is not activated. ignore reading");
			
			String name = AppUtil.getArrayItem(context, R.array.monitors, monitor.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", name));
			return;
		} 
		
		// Later steps modify this copy and then store and broadcast it.
		this.reading = Reading.copyOf(reading);
		this.reading.setMonitorId(2);
		
		String glucosestr = this.reading.getReading1();						
		double glucose = AppUtil.stringToDouble(glucosestr);
		
		// get current monitor settings for baseline
		primaryLimit = AppUtil.stringToDouble(monitor.getMinValue());
		secondaryLimit = AppUtil.stringToDouble(monitor.getMaxValue());
		baseline = AppUtil.stringToDouble(monitor.getTargetValue());		
		flags = monitor.getDiabetesInterval();
		
		unitCode = database.getProfile2().getUnits();
		
		// read glucose marker
		measurementTag = this.reading.getCategory();
		
		// convert glucose to the unit of the monitor
		glucose = AppUtil.convertGlucose(this.reading.getUnit1(), monitor.getUnit1(), glucose, true);
			
		// get last reading
		double last_glucose;
		Reading last_reading = database.getReading(monitor.getMonitorId());

		// get last glucose
		String last_glucosestr = last_reading.getReading1();						
		last_glucose = AppUtil.stringToDouble(last_glucosestr);
		
		// Both values are now in the monitor's unit, so the deltas below compare like with like.
		last_glucose = AppUtil.convertGlucose(last_reading.getUnit1(), monitor.getUnit1(), last_glucose, false);
		
		// get deltas
		lowerDelta = (double) glucose- baseline;
		// With glucose 110, a target of 100 and a last reading of 95, lowerDelta is 10 and
		// upperDelta is 15. Both are saved later, rounded to one decimal.
		upperDelta = glucose - last_glucose;
		
		int marker = measurementTag;
		int glucose_unit = monitor.getUnit1();
		double high;

		classification = context.getString(R.string.unclassified);		

		// in case the glucose measurement is saved as mmol/L
		high = (glucose_unit == 0) ? 18 * glucose : glucose;
		
        // Each category picks its remarks text and its range. Classification starts as
        // unclassified and stays that way for a category with no case. The value is first scaled
        // by 18 when the unit code is 0, so 6.0 becomes 108, which is high for category 32 (range
        // 70 to 100).
        switch (marker) {
	        case 128:
	            remarks = context.getString(R.string.bloodglucose_before_breakfast);
	            classifyGlucose(high, 80, 120);
	            break;
	        case 16:
	        case 125:
	            remarks = context.getString(R.string.bloodglucose_before_meal);
	            classifyGlucose(high, 80, 120);
	            break;
	        case 8:
	            remarks = context.getString(R.string.bloodglucose_after_meal);
	            classifyGlucose(high, 0, 170);
	            break;
	        case 5:	        
	            remarks = context.getString(R.string.bloodglucose_before_medication);
	            classifyGlucose(high, 80, 120);
	            break;
	        case 4:	        
	            remarks = context.getString(R.string.bloodglucose_after_medication);
	            classifyGlucose(high, 80, 120);
	            break;
	        case 32:	        
	            remarks = context.getString(R.string.bloodglucose_fasting);
	            classifyGlucose(high, 70, 100);
	            break;
	        case 1:	        
	            remarks = context.getString(R.string.bloodglucose_control_solution_test);
	            classifyGlucose(high, 80, 120);
	            break;
	        case 3:	        
	            remarks = context.getString(R.string.bloodglucose_before_exercise);
	            classifyGlucose(high, 100, 250);
	            break;
	        case 2:	        
	            remarks = context.getString(R.string.bloodglucose_after_exercise);
	            classifyGlucose(high, 80, 120);
	            break;
	        case 64:	        
	            remarks = context.getString(R.string.bloodglucose_bedtime);
	        	classifyGlucose(high, 100, 140);
	            break;	            
	        case -1:	        
	            remarks = context.getString(R.string.remarks_other);	           
	            classifyGlucose(high, 80, 120);
	            break;
	        case 0:
	            remarks = context.getString(R.string.bloodglucose_unfiled);	            
	            classifyGlucose(high, 80, 120);
	            break;
	        case 123:	        
	        case 127:	        
	            classifyGlucose(high, 0, 170);
	            remarks = context.getString(R.string.bloodglucose_after_meal);	            
	            break;	            
        }		        		
	        
        // Overrides the range result using the scaled value: 0 or infinity is unclassified, 45 or
        // below is extremely low, and above 200 is extremely high. For example, 210 is extremely
        // high whatever the category.
        if(high == 0 || Double.isInfinite(high)){
        	classification = context.getString(R.string.unclassified);
        } else if(high <= 45){
        	classification = context.getString(R.string.bloodglucose_extremelylow);
        } else if(high > 200){
        	classification = context.getString(R.string.bloodglucose_extremelyhigh);
        }
                	         
        // check if this is a test reading and don't record it
		if(this.reading.isTest()){
			// notify listeners
			broadcastReading(this.reading);
				
			// return here without further action
			return;
		}		
		
        // round glucose value to 1 decimal place
        String temp = AppUtil.formatOneDecimal(glucose);
		// The stored value is the converted glucose, rounded to one decimal, with the monitor's
		// unit. The duplicate check below compares this rounded value.
		this.reading.setReading1(temp);
		
		this.reading.setUnit1(monitor.getUnit1());		
		this.reading.setReading2(AppUtil.formatOneDecimal(lowerDelta));
		this.reading.setUnit3(this.reading.getUnit1());
		this.reading.setReading3(AppUtil.formatOneDecimal(upperDelta));
		this.reading.setUnit4(this.reading.getUnit1());
		this.reading.setAssessment(showClassification ? classification : "");
		this.reading.setCategory(measurementTag);		
		this.reading.setAnswer2(this.reading.isManual() ? context.getString(R.string.measurement_is_manual) : context.getString(R.string.measurement_is_automatic));
		
		// detect duplicate reading
		boolean isDuplicate = false;
		// A reading counts as a duplicate only if a stored reading for monitor 2 and the current
		// person has the same numeric value and the same date and time. The loop stops at the
		// first match.
		Reading current = this.reading;
		
		// get readings from the database 
		List<Reading> prev_readings = database.getReadingsForMonitor(database.getPersonId(), 2);
		
		// search for duplicates in the set of previous readings for that monitor
		for(Reading r : prev_readings){
			double val = AppUtil.stringToDouble(r.getReading1());
			double vcu = AppUtil.stringToDouble(current.getReading1());
			
			isDuplicate = (val == vcu) && AppUtil.isSameDateTime(r.getDateTime(), current.getDateTime());			
			
			if(isDuplicate) break;			
		}
		
		boolean success = false;
		
		// The alarm is removed only after a save attempt, whether or not the save succeeded.
		if(!isDuplicate){									
			success = database.putReadingAndSave(this.reading);		
			
			// remove alarm if any
			AppUtil.removeAlarm(context, 99999002);
			
			// inform user about the result of the operation
			AppUtil.showToast(context, success ? context.getString(R.string.measurement_succesfully_recorded) : context.getString(R.string.measurement_not_recorded));			
		} else {
			// A duplicate ends processing here, so the status update, speech and broadcast are all
			// skipped.
			AppUtil.showToast(context, context.getString(R.string.measurement_duplicate));
			return;
		}		
		
		// update monitor status
		if(monitor.getStatus() == 5){	
			monitor.setStatus(6);				
			database.putMonitor(monitor, true);
		}
		
		// Unit code 0 is spoken with the mmol/L unit and any other code with mg/dL.
		String b2 = this.reading.getUnit1() == 0 ? context.getString(R.string.unit_speak_mmoll) : context.getString(R.string.unit_speak_mgdl);
					
		// speak results
		if(monitor.isVoiceActivated()){
			String speech;
			
			if(showClassification) {				
				// Placeholders 991 to 994 become the rounded value, the unit, the classification
				// and the category remarks.
				speech = context.getString(R.string.bloodglucose_speak_your_glucose).replace("991", this.reading.getReading1()).replace("992", b2).replace("993", classification).replace("994", remarks);				
			} else {
				speech = context.getString(R.string.bloodglucose_speak_your_glucose_fda).replace("991", this.reading.getReading1()).replace("992", b2);				
			}			
			
			speaker.speak(speech);
		}		
		
		if(monitor.isFacebook()){
			
			String u2 = this.reading.getUnit1() == 0 ? context.getString(R.string.unit_mmoll) : context.getString(R.string.unit_mgdl);			
			String message = context.getString(R.string.facebook_bloodglucose_caption);						
			String description = context.getString(R.string.facebook_bloodglucose_description).replace("991", this.reading.getReading1()).replace("992", u2);
		}		
		
		// notify listeners
		broadcastReading(this.reading);
	}	
}
