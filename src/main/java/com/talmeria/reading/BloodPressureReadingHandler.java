/*
 * Handles one reading for monitor 1. It converts the main, systolic and diastolic values into the
 * monitor's pressure unit and writes them back rounded. It then converts systolic and diastolic to
 * unit 0 to classify them against fixed ranges, using the monitor's min and max values as
 * fallbacks. Test readings are only broadcast. Others are stored, their alarm is cleared, the
 * monitor status may advance, and the values, pulse and classification may be spoken before the
 * broadcast. The handler is a lazy singleton with a static Context and static classification and
 * speech fields.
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

public final class BloodPressureReadingHandler {

	/**
	 * Set only by the first constructor call; the static broadcastReading relies on it.
	 */
	private static Context context;
	private static BloodPressureReadingHandler instance = null;
	
	private DataStore dbmanager;
	private Reading reading;
	private Speaker speaker;
	private boolean showClassification;
	
	private static String classification, speechText;
	
	private BloodPressureReadingHandler(Context cxt){
		context = cxt;
		dbmanager = DataStore.getInstance(context);
		speaker = Speaker.getInstance(context);
	}
	
	public static BloodPressureReadingHandler getInstance(Context cxt){
		if(instance == null)
			instance = new BloodPressureReadingHandler(cxt);
		
		return instance;	
	}
	
	private static void broadcastReading(Reading r){
		Intent in = new Intent();
		in.setAction("com.talmeria.action.reading.processed");
		in.putExtra("com.talmeria.action.reading.processed", r);			
		context.sendBroadcast(in);
	}
	
	public void processReading(final Reading r){
		// get monitor
		MeasurementType monitor = dbmanager.getMonitor2(1);
		
		showClassification = monitor.isOutputShown();
		
		// check if monitor is active
		if(!monitor.isActive()){
			String name = AppUtil.getArrayItem(context, R.array.monitors, monitor.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", name));
			return;
		}
		
		// Conversions below read the unit from this copy before its unit fields are overwritten.
		reading = Reading.copyOf(r);
		
		// get new measurement values
		double systolic = AppUtil.convertPressure(reading.getUnit1(), monitor.getUnit1(), AppUtil.stringToDouble(reading.getReading3()));
		double diastolic = AppUtil.convertPressure(reading.getUnit1(), monitor.getUnit1(), AppUtil.stringToDouble(reading.getReading4()));
		double pulse = AppUtil.stringToDouble(reading.getReading2());
	
		// calculate and store primary value
		double primary = AppUtil.convertPressure(reading.getUnit1(), monitor.getUnit1(), AppUtil.stringToDouble(reading.getReading1()));
		
		// save new measurement values
		reading.setUnit1(R.string.bloodpressure_map);
		reading.setUnit2(R.string.bloodpressure_pulse);
		
		// The main value keeps one decimal. Systolic and diastolic are whole numbers when the
		// monitor unit is 0 and keep one decimal otherwise.
		reading.setReading1(AppUtil.doubleToStringRounded(primary, 1));
		reading.setUnit1(monitor.getUnit1());
		reading.setReading3(monitor.getUnit1() == 0 ? AppUtil.doubleToStringRounded(systolic, 0) : AppUtil.doubleToStringRounded(systolic, 1));
		reading.setUnit3(monitor.getUnit1());
		reading.setReading4(monitor.getUnit1() == 0 ? AppUtil.doubleToStringRounded(diastolic, 0) : AppUtil.doubleToStringRounded(diastolic, 1));
		reading.setUnit4(monitor.getUnit1());
		
		reading.setMonitorId(1);
		reading.setAnswer2(reading.isManual() ? context.getString(R.string.measurement_is_manual) : context.getString(R.string.measurement_is_automatic));
		
		// get current monitor settings
		double primaryLimit = AppUtil.stringToDouble(monitor.getMinValue());
		double secondaryLimit = AppUtil.stringToDouble(monitor.getMaxValue());
		
		// classification is done on mmHg values
		double sys_mmhg = AppUtil.convertPressure(reading.getUnit1(), 0, systolic);
		double dia_mmhg = AppUtil.convertPressure(reading.getUnit1(), 0, diastolic);
		
		// A zero systolic or diastolic value skips all ranges and marks the measurement invalid.
		if(sys_mmhg != 0 && dia_mmhg != 0){
			// The first matching branch wins. For example, 150/95 is stage 1. For 135/70, the
			// stage 0, normal and hypotension tests fail, but the second high-normal clause
			// matches.
			if(sys_mmhg > 210.0 && dia_mmhg > 120.0){
				// stage 4 hypertension
				classification = context.getString(R.string.bloodpressure_stage4_Hypertension);
				speechText = context.getString(R.string.bloodpressure_speak_stage4_hypertension);
				
			} else if((sys_mmhg > 180.0 && sys_mmhg <= 210.0) && (dia_mmhg > 110.0 && dia_mmhg <= 120.0)) {
				// stage 3 hypertension
				classification = context.getString(R.string.bloodpressure_stage3_Hypertension);
				speechText = context.getString(R.string.bloodpressure_speak_stage3_hypertension);
					
			} else if((sys_mmhg > 160.0 && sys_mmhg <= 180.0) && (dia_mmhg >= 100.0 && dia_mmhg <= 110.0)) {
				// stage 2 hypertension
				classification = context.getString(R.string.bloodpressure_stage2_Hypertension);
				speechText = context.getString(R.string.bloodpressure_speak_stage2_hypertension);
					
			} else if((sys_mmhg >= 140.0 && sys_mmhg <= 160.0) && (dia_mmhg >= 90.0 && dia_mmhg <= 100.0)) {
				// stage 1 hypertension
				classification = context.getString(R.string.bloodpressure_stage1_Hypertension);
				speechText = context.getString(R.string.bloodpressure_speak_stage1_hypertension);
					
			} else if((sys_mmhg >= 130.0 && sys_mmhg <= 140.0) && (dia_mmhg >= 80.0 && dia_mmhg <= 90.0)) {
				// stage 0 hypertension
				classification = context.getString(R.string.bloodpressure_stage0_Hypertension);
				speechText = context.getString(R.string.bloodpressure_speak_stage0_hypertension);
										
			} else if((sys_mmhg >= 90.0 && sys_mmhg <= 130.0) && (dia_mmhg >= 60.0 && dia_mmhg <= 85.0)) {
				// normal blood pressure
				classification = context.getString(R.string.normal);
				speechText = context.getString(R.string.bloodpressure_speak_normal);
					
			} else if(sys_mmhg <= 90.0 && dia_mmhg <= 60.0) {
				// hypotension
				classification = context.getString(R.string.bloodpressure_Hypotension);
				speechText = context.getString(R.string.bloodpressure_speak_Hypotension);
					
			} else if((sys_mmhg >= 90.0 && sys_mmhg <= 140.0) && (dia_mmhg > 85.0 && dia_mmhg <= 90.0) ||
						(sys_mmhg > 130.0 && sys_mmhg <= 140.0) && (dia_mmhg > 60.0 && dia_mmhg <= 90.0)) {
				// high-normal blood pressure
				classification = context.getString(R.string.bloodpressure_high_normal);
				speechText = context.getString(R.string.bloodpressure_speak_high_normal);			
			} else if(dia_mmhg >= 90.0){
				// isolated diastolic hypertension
				classification = context.getString(R.string.bloodpressure_stage1_Hypertension);
				speechText = context.getString(R.string.bloodpressure_speak_stage1_hypertension);
						
			} else if(sys_mmhg > primaryLimit){
				// systolic over threshold
				classification = context.getString(R.string.bloodpressure_systolic_overthreshold);
				speechText = context.getString(R.string.bloodpressure_speak_systolic_overthreshold);
				
			} else if(dia_mmhg > secondaryLimit){
				// diastolic over threshold
				classification = context.getString(R.string.bloodpressure_diastolic_overthreshold);
				speechText = context.getString(R.string.bloodpressure_speak_diastolic_overthreshold);
					
			} else {
				// unknown
				classification = context.getString(R.string.bloodpressure_unknown);
				speechText = context.getString(R.string.bloodpressure_speak_unknown);			
			}
			
		} else {
			// In this branch the invalid-measurement text is also used as speechText.
			classification = context.getString(R.string.bloodpressure_invalidMeasurement);
			// The invalid-measurement text is reused as speech so speechText is always set for
			// this call.
			speechText = classification;
		}	
		
		// check if this is a test reading and don't record it
		if(reading.isTest()){
			// A test reading keeps its classification but is not stored and does not change the
			// alarm or the monitor status.
			AppUtil.showToast(context, context.getString(R.string.sensor_configuration_msg_test));

			// notify listeners			
			broadcastReading(reading);				
			
			// return here without further action
			return;
		}
		
		// set measurement details
		reading.setAssessment(showClassification ? classification : "");
				
		// store reading; 
		boolean success = dbmanager.putReadingAndSave(reading);
		
		// remove alarm if any
		AppUtil.removeAlarm(context, 99999001);	
		
		// inform user about the result of the operation
		AppUtil.showToast(context, success ? context.getString(R.string.measurement_succesfully_recorded) : context.getString(R.string.measurement_not_recorded));
		
		// update monitor status
		if(monitor.getStatus() == 5){	
			monitor.setStatus(6);				
			dbmanager.putMonitor(monitor, true);
		}
		
		// speak results
		if(monitor.isVoiceActivated()) {
			// speak the blood pressure
			String speech = context.getString(R.string.bloodpressure_speak_yourbp).replace("991", reading.getReading3()).replace("992", reading.getReading4());
			// Speaks the rounded systolic and diastolic strings first, then the pulse only when it
			// is above 0, and the classification only when output is shown.
			speaker.speak(speech);
			
			// speak the pulse
			if(pulse > 0){
				speech = context.getString(R.string.cardio_speak_yourcardio_fda).replace("991", reading.getReading2());
				speaker.speak(speech);	
			}
			
			// speak the classification
			if(showClassification) speaker.speak(speechText); 
		}
		
		// share to social networks
		if(monitor.isFacebook()){
			
			String message = context.getString(R.string.facebook_bloodpressure_caption);
			String unit = AppUtil.getUnitName(context, r.getMonitorId(), r.getUnit1());			
			String bp = String.format(context.getString(R.string.format_bloodpressure), r.getReading3(), r.getReading4(), unit);
			String description = context.getString(R.string.facebook_bloodpressure_description).replace("991", bp);
		}

		// notify listeners			
		broadcastReading(reading);											
	}
}
