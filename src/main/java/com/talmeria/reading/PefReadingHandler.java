/*
 * Handles one reading for monitor 16. It warns and stops if the monitor is inactive. Otherwise it
 * copies the reading, tags the copy with the monitor id and a manual or automatic note, moves
 * monitor status 5 to 6, and broadcasts the copy. No classification, storage or speech happens
 * here. The handler is a lazy singleton whose static Context comes from the first getInstance
 * call.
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

public final class PefReadingHandler {

	private static Context context;
	private static PefReadingHandler instance = null;
	
	private DataStore dbmanager;
	private Reading reading;
	private Speaker speaker;
	
	private PefReadingHandler(Context cxt){
		context = cxt;
		dbmanager = DataStore.getInstance(context);
		speaker = Speaker.getInstance(context);
	}
	
	public static PefReadingHandler getInstance(Context cxt){
		if(instance == null)
			instance = new PefReadingHandler(cxt);
		
		return instance;	
	}
	
	public void processReading(final Reading r){
		// get monitor
		MeasurementType monitor = dbmanager.getMonitor2(16);
		
		// check if monitor is active
		if(!monitor.isActive()) {			
			String name = AppUtil.getArrayItem(context, R.array.monitors, monitor.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", name));
			return;
		}
		
		reading = Reading.copyOf(r);
		// The broadcast copy carries monitor id 16 whatever id the incoming reading had.
		reading.setMonitorId(16);
		reading.setAnswer2(reading.isManual() ? context.getString(R.string.measurement_is_manual) : context.getString(R.string.measurement_is_automatic));
		
		// update monitor status
		if(monitor.getStatus() == 5){	
			// Only status 5 is changed and saved back; other statuses are left untouched.
			monitor.setStatus(6);	
			dbmanager.putMonitor(monitor, true);
		}

		monitor.isVoiceActivated();

		// notify listeners
		Intent in = new Intent();
		in.setAction("com.talmeria.action.reading.processed");
		in.putExtra("com.talmeria.action.reading.processed", reading);
		context.sendBroadcast(in);
	}
}
