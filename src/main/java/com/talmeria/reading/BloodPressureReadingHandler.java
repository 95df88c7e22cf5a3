package com.talmeria.reading;

import android.content.Context;
import android.content.Intent;

import com.myfitnesscompanion.R;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;
import com.talmeria.util.Speaker;

/**
 * Singleton for monitor 1. It converts pressures to the monitor's unit, classifies them in mmHg,
 * stores the reading, then may speak and broadcast it.
 */
public final class BloodPressureReadingHandler {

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
	
	/**
	 * The Context of the first call is kept. Later calls ignore their argument.
	 */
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
		
		showClassification = monitor.isShowClassification();
		
		// check if monitor is active
		if(!monitor.isActivated()){
			String name = AppUtil.getArrayItem(context, R.array.monitors, monitor.getIndex());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", name));
			return;
		}
		
		reading = Reading.copyOf(r);
		
		// get new measurement values
		double systolic = AppUtil.convertPressure(reading.getUnit(), monitor.getUnit(), AppUtil.stringToDouble(reading.getSystolicValue()));
		// Systolic and diastolic are converted from the reading's unit to the monitor's unit.
		double diastolic = AppUtil.convertPressure(reading.getUnit(), monitor.getUnit(), AppUtil.stringToDouble(reading.getDiastolicValue()));
		double pulse = AppUtil.stringToDouble(reading.getPulseValue());
	
		// calculate and store primary value
		double primary = AppUtil.convertPressure(reading.getUnit(), monitor.getUnit(), AppUtil.stringToDouble(reading.getValue()));
		
		// save new measurement values
		reading.setPrimaryUnit(R.string.bloodpressure_map);
		reading.setSecondaryUnit(R.string.bloodpressure_pulse);
		
		reading.setValue(AppUtil.formatRounded(primary, 1));
		reading.setPrimaryUnit(monitor.getUnit());
		// Unit code 0 is shown as whole numbers. Other units keep one decimal.
		reading.setSecondaryValue(monitor.getUnit() == 0 ? AppUtil.formatRounded(systolic, 0) : AppUtil.formatRounded(systolic, 1));
		reading.setTertiaryUnit(monitor.getUnit());
		reading.setTertiaryValue(monitor.getUnit() == 0 ? AppUtil.formatRounded(diastolic, 0) : AppUtil.formatRounded(diastolic, 1));
		reading.setQuaternaryUnit(monitor.getUnit());
		
		reading.setMonitorType(1);
		reading.setProcessed(true);	
		reading.setMeasurementLabel(reading.isManual() ? context.getString(R.string.measurement_is_manual) : context.getString(R.string.measurement_is_automatic));
		
		// get current monitor settings
		double primaryLimit = AppUtil.stringToDouble(monitor.getPrimaryLimit());
		double secondaryLimit = AppUtil.stringToDouble(monitor.getSecondaryLimit());
		
		// classification is done on mmHg values
		double sys_mmhg = AppUtil.convertPressure(reading.getUnit(), 0, systolic);
		double dia_mmhg = AppUtil.convertPressure(reading.getUnit(), 0, diastolic);
		
		// If either pressure is zero, the reading is marked invalid and no range is tested.
		if(sys_mmhg != 0 && dia_mmhg != 0){
			// The branches are tried in order and the first match wins. Example: 140/90 fits both
			// the stage 1 and the stage 0 box, so it is stage 1. Stage 4 needs both values above
			// its bounds.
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
			// In this branch speechText keeps its previous value.
			classification = context.getString(R.string.bloodpressure_invalidMeasurement);
		}	
		
		// check if this is a test reading and don't record it
		if(reading.isTestReading()){
			// A test reading is classified and broadcast only. It is not stored, the alarm stays,
			// and the monitor status is unchanged.
			AppUtil.showToast(context, context.getString(R.string.sensor_configuration_msg_test));

			// notify listeners			
			broadcastReading(reading);				
			
			// return here without further action
			return;
		}
		
		// set measurement details
		reading.setDescription(showClassification ? classification : "");
				
		// store reading; 
		boolean success = dbmanager.putReadingAndSave(reading);
		
		// remove alarm if any
		AppUtil.removeAlarm(context, 99999001);	
		
		// inform user about the result of the operation
		AppUtil.showToast(context, success ? context.getString(R.string.measurement_succesfully_recorded) : context.getString(R.string.measurement_not_recorded));
		
		// update monitor status
		if(monitor.getStatus() == 5){	
			// Runs whether or not the store succeeded.
			monitor.setStatus(6);				
			dbmanager.putMonitor(monitor, true);
		}
		
		// speak results
		if(monitor.isSpeakEnabled()) {
			// speak the blood pressure
			String speech = context.getString(R.string.bloodpressure_speak_yourbp).replace("991", reading.getSystolicValue()).replace("992", reading.getDiastolicValue());
			speaker.speak(speech);
			
			// speak the pulse
			if(pulse > 0){
				// Pulse is spoken only when it is above zero.
				speech = context.getString(R.string.cardio_speak_yourcardio_fda).replace("991", reading.getPulseValue());
				speaker.speak(speech);	
			}
			
			// speak the classification
			if(showClassification) speaker.speak(speechText); 
		}
		
		// share to social networks
		if(monitor.isShareEnabled()){
			boolean result = reading.shareToFacebook();
			
			String message = context.getString(R.string.facebook_bloodpressure_caption);
			// The share text is built from r, the caller's reading, not from the converted copy.
			String unit = AppUtil.getUnitName(context, r.getMonitorType(), r.getPrimaryUnit());			
			String bp = String.format(context.getString(R.string.format_bloodpressure), r.getSystolicValue(), r.getDiastolicValue(), unit);
			String description = context.getString(R.string.facebook_bloodpressure_description).replace("991", bp);
		}

		// notify listeners			
		broadcastReading(reading);											
	}
}
