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
 * Singleton recorder for monitor 12. Every activated reading is saved at once as complete, with a
 * fixed classification text and no thresholds.
 */
public final class StoolRecorder 
{
	
	//Reference to the singleton instance of StoolRecorder
	private static StoolRecorder instance = null;
	
	//Reference to the current context
	private static Context context;
	
	//Reference to the database
	private DataStore database;
	
	//Reference to the Speaker instance
	private Speaker speaker;
	
	//Current reading
	private Reading reading;
	
	/**
	 * Private constructor for the Singleton Pattern
	 * @param context The current context
	 */
	private StoolRecorder(Context context)
	{
		StoolRecorder.context = context;
		this.database = DataStore.getInstance(context);
		this.speaker = Speaker.getInstance(context);
	}
		
	/**
	 * Returns a single instance of StoolRecorder
	 * @return a single instance of StoolRecorder
	 */
	public static StoolRecorder getInstance(Context context)
	{
		// The context from the first call is kept; later contexts are ignored.
		if (instance == null)
			instance = new StoolRecorder(context);
		return instance;
	}
	
	/**
	 * Processes meter readings
	 * @param reading
	 */
	public void processReading(Reading reading)
	{
		MeasurementType monitor = database.getMonitor2(12);
		if (!(monitor.isActive()))
		{
			String monitorName = AppUtil.getArrayItem(context, R.array.monitors, monitor.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", monitorName));
			return;
		}
			
		this.reading = Reading.copyOf(reading);
		this.reading.setMonitorId(12);
		this.reading.setAnswer2(this.reading.isManual()?
    			context.getString(R.string.measurement_is_manual) : 
    			context.getString(R.string.measurement_is_automatic));
		
		this.reading.setAssessment(context.getString(R.string.stool_assessment));
    	// The save result only changes the toast text; the status update, speech and broadcast run
    	// either way.
    	boolean saved = this.database.putReadingAndSave(this.reading);
    	AppUtil.removeAlarm(context, 99999012);
		AppUtil.showToast(context, saved?
				context.getString(R.string.measurement_succesfully_recorded) :
					context.getString(R.string.measurement_not_recorded));
		
		// Only status 5 is moved, to 6; other statuses stay.
		if (monitor.getStatus() == 5)
		{
			monitor.setStatus(6);
			database.putMonitor(monitor, true);
		}
		
		if (monitor.isVoiceActivated())
		{
			// The spoken line is a fixed sentence and does not include the reading's value.
			String line = context.getString(R.string.stool_speak_yourstool);
			speaker.speak(line);
		}
		
		//Broadcast the reading to the activities
		Intent intent = new Intent();
		// Broadcast even when the save failed.
		intent.setAction("com.talmeria.action.reading.processed");
		intent.putExtra("com.talmeria.action.reading.processed", this.reading);
		context.sendBroadcast(intent);	
	}
}
