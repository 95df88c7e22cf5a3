/*
 * Handles one reading for monitor 8. It stops with a warning toast if the monitor is inactive.
 * Otherwise it sorts a copy's first value into a zone using percentages of the monitor's base
 * value. Test readings are then only broadcast. Other readings are stored, their alarm is cleared,
 * the monitor status may advance, and the result may be spoken before the broadcast. The handler
 * is a lazy singleton, and each call overwrites the zone text and code held in static fields.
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

public final class AsthmaReadingHandler {

	/**
	 * Static, so it is set once by the first constructor call and used by the static
	 * broadcastReading. Context arguments passed on later getInstance calls are ignored.
	 */
	private static Context context;
	private static AsthmaReadingHandler instance = null;
	
	private DataStore dbmanager;
	private Reading reading;
	private Speaker speaker;
	private boolean showClassification;
	
	private static String zoneName, classification, zoneAdvice;
	private static int zoneCode;
	
	private AsthmaReadingHandler(Context cxt){
		context = cxt;
		dbmanager = DataStore.getInstance(context);
		speaker = Speaker.getInstance(context);
	}

	/**
	 * Builds the handler on the first call only, without synchronization; every later call returns
	 * that same object.
	 */
	public static AsthmaReadingHandler getInstance(Context cxt){
		if(instance == null)
			instance = new AsthmaReadingHandler(cxt);
		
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
		MeasurementType monitor = dbmanager.getMonitor2(8);
		
		// Only decides whether the classification text is saved in the assessment field and
		// whether the zone is named in speech.
		showClassification = monitor.isOutputShown();
		
		// check if monitor is active
		if(!monitor.isActive()){
			String name = AppUtil.getArrayItem(context, R.array.monitors, monitor.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", name));
			return;
		} 
		
		reading = Reading.copyOf(r);
		
		// get new measurement values
		double pef = AppUtil.stringToDouble(reading.getReading1());
		double pulse = AppUtil.stringToDouble(reading.getReading2());
		
		// get current monitor settings
		double pefBase = AppUtil.stringToDouble(monitor.getMinValue());
		double dummyBase = AppUtil.stringToDouble(monitor.getMaxValue());
		double green = AppUtil.stringToDouble(monitor.getSetting13());
		double yellow = AppUtil.stringToDouble(monitor.getSetting14());
					
		// save new measurement values	
		reading.setMonitorId(8);
		reading.setAnswer2(reading.isManual() ? context.getString(R.string.measurement_is_manual) : context.getString(R.string.measurement_is_automatic));		
		classification = context.getString(R.string.unclassified);	
		
		// Both limits are percentages of the base value. With base 400, green 80 and yellow 50,
		// greenLim is 320 and yellowLim is 200, so a value of 250 lands in the yellow zone with
		// code 4.
		double greenLim = green / 100.0 * pefBase;
		double yellowLim = pefBase * (yellow / 100.0);
		
		// Zones are tested from the top down. Codes are 2 for green, 4 for yellow and 3 for red,
		// and the code is later stored as text in the fourth reading slot.
		if(pef >= greenLim){
			// pef in green zone
			zoneName = context.getString(R.string.asthma_green_zone);
			classification = context.getString(R.string.asthma_good);
			zoneAdvice = context.getString(R.string.asthma_under_control);
			zoneCode = 2;
						
		} else if((pef < greenLim) && (pef >= yellowLim)){
			// pef in yellow zone
			zoneName = context.getString(R.string.asthma_yellow_zone);
			classification = context.getString(R.string.asthma_caution);
			zoneAdvice = context.getString(R.string.asthma_getting_worse);
			zoneCode = 4;
			
		} else if(pef < yellowLim){
			// pef in red zone
			zoneName = context.getString(R.string.asthma_red_zone);
			classification = context.getString(R.string.asthma_danger);
			zoneAdvice = context.getString(R.string.asthma_is_severe);
			zoneCode = 3;
		}
		
		// check if this is a test reading and don't record it
		if(reading.isTest()){
			// A test reading still gets a zone but skips storage, alarm removal and the status
			// update; listeners still receive it.
			AppUtil.showToast(context, context.getString(R.string.sensor_configuration_msg_test));

			// notify listeners			
			broadcastReading(reading);				
			
			// return here without further action
			return;
		}
						
		// set measurement details
		reading.setAssessment(showClassification ? classification : "");
		reading.setReading4(AppUtil.safeIntToString(zoneCode));
		
		// store reading; 
		boolean success = dbmanager.putReadingAndSave(reading);
		
		// remove alarm if any
		AppUtil.removeAlarm(context, 99999008);	
		
		// inform user about the result of the operation
		AppUtil.showToast(context, success ? context.getString(R.string.measurement_succesfully_recorded) : context.getString(R.string.measurement_not_recorded));
		
		// update monitor status
		if(monitor.getStatus() == 5){	
			// Only status 5 advances to 6 and is saved back; any other status is left as it is.
			monitor.setStatus(6);				
			dbmanager.putMonitor(monitor, true);
		}
		
		// speak results
		if(monitor.isVoiceActivated()){
			String speech;
			
			if(showClassification) {			
				// Placeholders 991, 992 and 993 become the unrounded first reading, the spoken
				// unit and the zone name; the other template has no zone.
				speech = context.getString(R.string.asthma_speak_yourasthma).replace("991", reading.getReading1()).replace("992", context.getString(R.string.unit_speak_pef)).replace("993", zoneName);
				
			} else {
				speech = context.getString(R.string.asthma_speak_yourasthma_fda).replace("991", reading.getReading1()).replace("992", context.getString(R.string.unit_speak_pef));
			}
						
			speaker.speak(speech);			
		}
		
		// share to social networks
		if(monitor.isFacebook()){
			
			String message = context.getString(R.string.facebook_asthma_caption);
		}
		
		// notify listeners			
		broadcastReading(reading);			
	}
}
