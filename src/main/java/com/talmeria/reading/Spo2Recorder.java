package com.talmeria.reading;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.myfitnesscompanion.R;

import com.talmeria.data.BioReading;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.Speaker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Singleton recorder for monitor 3. processReading classifies each SpO2 value, then saves it,
 * broadcasts it, or feeds a recording loop. stopRecording folds the loop's samples into one saved
 * reading.
 */
public final class Spo2Recorder 
{
	
	//Reference to the singleton instance of Spo2Recorder
	private static Spo2Recorder instance = null;
	
	//Reference to the current context
	Context context;
	
	//Reference to the database
	DataStore database;
	
	//Reference to the Speaker instance
	Speaker speaker;
	
	//Recording Samples in Continuous Mode
	List<BioReading> samples;
	
	//Current reading
	private Reading reading;
	
	//Sp02
	double spo2;
	
	//Heart Rate
	double heartRate ;
	
	//Threshold
	private static double threshold;
	
	//Classification
	private static String classification;
	
	// Show Classification
	private boolean showClassification;
	
	//Boolean Recording
	boolean recording;
	
	//Sampling Thread in case of Recording
	private Thread recordingThread;

	/**
	 * Private constructor for the Singleton Pattern
	 * @param context The current context
	 */
	private Spo2Recorder(Context context)
	{
		this.context = context;
		this.database = DataStore.getInstance(context);
		this.speaker = Speaker.getInstance(context);
		this.samples = new ArrayList<BioReading>();
	}
		
	/**
	 * Returns a single instance of Spo2Recorder
	 * @return a single instance of Spo2Recorder
	 */
	public static Spo2Recorder getInstance(Context context)
	{
		// The context from the first call is kept for the life of the instance; contexts passed
		// later are ignored.
		if (instance == null)
			instance = new Spo2Recorder(context);
		return instance;
	}
	
	/**
	 * Saves the reading and broadcasts a message to the activity
	 */	
	private void saveAndNotify(MeasurementType monitor, String message)
	{
		database.putReadingAndSave(reading);
		// Clears the pending alarm with this fixed id once a reading has been stored.
		AppUtil.removeAlarm(context, 99999003);
		// Only status 5 is moved, to 6, after a save; any other status is left as it is.
		if (monitor.getStatus() == 5)
		{
			monitor.setStatus(6);
			database.putMonitor(monitor, true);
		}
		AppUtil.broadcastToast(context, message);	
		if (monitor.isVoiceActivated()) speaker.speak(message);
		broadcastReading(reading);
	}
	
	/**
	 * Broadcasts a reading to the activities
	 * @param reading
	 */
	private void broadcastReading(Reading reading)
	{
		Intent intent = new Intent();
		intent.setAction("com.talmeria.action.reading.processed");
		intent.putExtra("com.talmeria.action.reading.processed", reading);
		context.sendBroadcast(intent);	
	}
	
	/**
	 * Stops sample recording
	 */
	public void stopRecording()
	{
		try
		{
			MeasurementType monitor = database.getMonitor2(3);
			monitor.setRecording(false);
			database.putMonitor(monitor, false);
			
			// Clearing the flag makes the sample loop exit after its current sleep. The thread is
			// kept, so the next automatic reading builds a new one only once this one has ended.
			recording = false;
			
			// With no samples nothing is saved; only the monitor's recording flag is reset.
			if (samples.size() != 0)
			{	
				// The last sample supplies the stored values. The first sample supplies the date,
				// and the first-to-last span supplies the duration.
				double spo2 = samples.get(samples.size() - 1).getValue1();
				double heartRate = samples.get(samples.size() - 1).getValue2();
				reading.setReading1(AppUtil.formatOneDecimal(spo2));
				reading.setReading2(AppUtil.formatOneDecimal(heartRate));
				reading.setManual(false);
				reading.setAnswer2(context.getString(R.string.measurement_is_automatic));
		
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(samples.get(0).getTime());
				reading.setDateTime(calendar);
				
				// These overwrite the live/complete flags set above, so the saved reading is
				// complete and not live.
				reading.setBioData(samples);
				reading.setReading16(AppUtil.diffBetweenTwoDates(samples.get(samples.size()-1).getTime(), samples.get(0).getTime()));
				reading.setAssessment("");
				reading.setAnswer1(context.getString(R.string.server_mfc));
				saveAndNotify(monitor, samples.size() + " " + context.getString(R.string.monitor_sp02) + " " +
						context.getString(R.string.measurements_recorded));	
			}
			// Emptied after saving so the next recording starts from no samples.
			samples.clear();
		}
		catch (Exception e)
		{
			Log.e("MFC", "Sp02: " + "stopRecording " + e.getMessage());
		}		
	}
	
	/**
	 * Processes meter readings
	 * @param reading
	 */
	public void processReading(Reading reading)
	{
		MeasurementType monitor = database.getMonitor2(3);
		showClassification = monitor.isOutputShown();
		
		if (!(monitor.isActive()))
		{
			String monitorName = AppUtil.getArrayItem(context, R.array.monitors, monitor.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", monitorName));
			return;
		}
		
		// Works on a copy, so the caller's reading is not modified.
		this.reading = Reading.copyOf(reading);
		spo2 = AppUtil.stringToDouble(reading.getReading1());
		heartRate = AppUtil.stringToDouble(reading.getReading2());
		// The low threshold is the only user setting used in the classification below.
		threshold = AppUtil.stringToDouble(monitor.getMinValue());
		
		this.reading.setMonitorId(3);
		this.reading.setAnswer2(this.reading.isManual()? 
    			context.getString(R.string.measurement_is_manual) : 
    			context.getString(R.string.measurement_is_automatic));
		
		//Classify and set spoken result
		if (spo2 == 0 || Double.isInfinite(spo2))
		{
			classification = context.getString(R.string.unclassified);
		}
		else
		if (spo2 <= 80)
		{
			classification = context.getString(R.string.sp02_hypoxemia);
		}
		else
		if (spo2 <= threshold)
		{
			classification = context.getString(R.string.below_threshold);
		}
		else
		if (spo2 < 95)
		{
			classification = context.getString(R.string.sp02_low); 
		}
		else
		if (spo2 >= 95)
		{
			classification = context.getString(R.string.normal);
		}
		// When classification is hidden, the stored value is an empty string.
		this.reading.setAssessment(showClassification? classification : "");
    	
		/* SENSOR TEST */		
    	if (this.reading.isTest())
		{ 
			AppUtil.showToast(context, context.getString(R.string.sensor_configuration_msg_test));
			broadcastReading(this.reading);
		}    	
		else
		
    	//For first time auto measurement
    	if (!this.reading.isManual() && !AppConfig.sp02)
		{
    		// The flag makes only the first automatic reading get saved as complete. Later
    		// automatic readings take the live branch below.
    		AppConfig.sp02 = true;
    		if (AppConfig.DEBUG_MEASUREMENT)
			{
    			Log.d("MFC", "Sp02: " + "OneTime Sensor Reading");
			}
    		this.reading.setAnswer2(context.getString(R.string.measurement_is_automatic));
    		
    		// A zero threshold selects the sentence without classification.
    		String line = threshold == 0?
    				context.getString(R.string.sp02_speak_yoursp02_fda).replace("991", this.reading.getReading1())
    				:
    				context.getString(R.string.sp02_speak_yoursp02).replace("991", this.reading.getReading1()).replace("992", classification);
    		
    		saveAndNotify(monitor, line);
		}
    	
    	//Manual measurement
		else
		if (this.reading.isManual())
		{
			if (AppConfig.DEBUG_MEASUREMENT)
			{
				Log.d("MFC", "Sp02: " + "Manual Reading");
			}				
			this.reading.setManual(true);
			this.reading.setAnswer2(context.getString(R.string.measurement_is_manual));
			
			String line = showClassification?
					context.getString(R.string.sp02_speak_yoursp02).replace("991", this.reading.getReading1()).replace("992", classification)
					:
					context.getString(R.string.sp02_speak_yoursp02_fda).replace("991", this.reading.getReading1());
							
			saveAndNotify(monitor, line);
			
			if (monitor.isFacebook())
			{
				String caption = context.getString(R.string.facebook_sp02_caption);
				String description = context.getString(R.string.facebook_sp02_description).replace("991", this.reading.getReading1());
			}
		}
	    	
		//Start automatic measurement
    	else
        if (monitor.isContinuous() && !this.reading.isManual())
		{
        	database.putMonitor(monitor, false);
        	
        	//If Recording Mode
        	if (monitor.isAutoRecording() && (monitor.getRecordingInterval() > 0))
        	{	   
				// A thread is built when there is none or the last one has ended, with the interval
				// converted from seconds to milliseconds (e.g. 5 becomes 5000). The isAlive check
				// keeps start from being called on a running thread.
				if (recordingThread == null || !recordingThread.isAlive())
				{	
					recordingThread = new Thread(new Spo2SampleLoop(this, monitor.getRecordingInterval()*1000));
				}
				if (!recordingThread.isAlive())
				{
					recording = true;
					recordingThread.start();
				}
			}
        	
        	this.reading.setManual(false);
			this.reading.setAnswer2(context.getString(R.string.measurement_is_automatic));
			// Live readings are broadcast only, never saved here, and only when SpO2 is positive.
			if (spo2 > 0)
			{
				broadcastReading(this.reading);
			}
		}
	}
}
