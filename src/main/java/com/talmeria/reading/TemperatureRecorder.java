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
 * Singleton recorder for monitor 5. It converts each temperature to the monitor's unit, classifies
 * it against the high and low thresholds, and handles sensor alarm statuses. It either saves the
 * reading or feeds a recording loop.
 */
public final class TemperatureRecorder 
{
	
	//Reference to the singleton instance of TemperatureRecorder
	private static TemperatureRecorder instance = null;
	
	//Reference to the current context
	static Context context;
	
	//Reference to the database
	DataStore database;
	
	//Reference to the Speaker instance
	Speaker speaker;
	
	//Recording Samples in Continuous Mode
	List<BioReading> samples;
	
	//Current reading
	private Reading reading;
	
	//Temperature
	double temperature;
	
	//High Threshold
	private static double highThreshold;
	
	//Low Threshold
	private static double lowThreshold;
	private static double extraThreshold;	
	
	//Classification
	private static String classification;
	
	// Unit Speak
	private String unitSpeech;
	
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
	private TemperatureRecorder(Context context)
	{
		TemperatureRecorder.context = context;
		this.database = DataStore.getInstance(context);
		this.speaker = Speaker.getInstance(context);
		this.samples = new ArrayList<BioReading>();
	}
		
	/**
	 * Returns a single instance of TemperatureRecorder
	 * @return a single instance of TemperatureRecorder
	 */
	public static TemperatureRecorder getInstance(Context context)
	{
		// The context from the first call is kept in a static field; later contexts are ignored.
		if (instance == null) 
			instance = new TemperatureRecorder(context);
		return instance;
	}
	
	/**
	 * Saves the reading and broadcasts a message to the activity
	 */	
	private void saveAndNotify(MeasurementType monitor, String message)
	{
		database.putReadingAndSave(reading);
		// Clears the pending alarm with this fixed id once a reading has been stored.
		AppUtil.removeAlarm(context, 99999005);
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
	private static void broadcastReading(Reading reading)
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
			MeasurementType monitor = database.getMonitor2(5);
			monitor.setRecording(false);
			database.putMonitor(monitor, false);
			
			recording = false;
			// The thread is kept, so the next automatic reading builds a new one only once this
			// one has ended.
			
			// With no samples nothing is saved; only the monitor's recording flag is reset.
			if (samples.size() != 0)
			{	
				// The first sample's time becomes the date, and the last sample's epoch
				// milliseconds become the end time.
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(samples.get(0).getTime());
				reading.setDateTime(calendar);
				
				double temp = samples.get(samples.size() - 1).getValue1();			
				reading.setReading1(AppUtil.formatOneDecimal(temp));
				reading.setUnit1(monitor.getUnit1());
				reading.setBioDataLastReading(samples.get(samples.size() - 1).getTime());
				reading.setBioData(samples);
				reading.setReading16(AppUtil.diffBetweenTwoDates(samples.get(samples.size()-1).getTime(), samples.get(0).getTime()));
				reading.setAssessment("");
				reading.setAnswer1(context.getString(R.string.server_mfc));
				saveAndNotify(monitor, samples.size() + " " + context.getString(R.string.monitor_temperature) + " " +
						context.getString(R.string.measurements_recorded));		
			}		
			// Emptied after saving so the next recording starts from no samples.
			samples.clear();
		}
		catch (Exception e)
		{
			Log.e("MFC", "Temperature: " + "stopRecording " + e.getMessage());
		}
		
	}
	
	/**
	 * Processes meter readings
	 * @param reading
	 */
	public void processReading(Reading reading)
	{
		MeasurementType monitor = database.getMonitor2(5);
		showClassification = monitor.isOutputShown();
		
		if (!(monitor.isActive()))
		{
			String monitorName = AppUtil.getArrayItem(context, R.array.monitors, monitor.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", monitorName));
			return;
		}
		
		// Works on a copy, so the caller's reading is not modified.
		final Reading previousReading = this.reading;
		this.reading = Reading.copyOf(reading);
		this.reading.setMonitorId(5);
    					
		//Get preferences
		double temperature = AppUtil.stringToDouble(this.reading.getReading1()); 
		highThreshold = AppUtil.stringToDouble(monitor.getMaxValue());
		lowThreshold = AppUtil.stringToDouble(monitor.getMinValue());
		extraThreshold = AppUtil.stringToDouble(monitor.getTargetValue());		
		
		//Convert temperature units
		this.temperature = AppUtil.convertTemperature(this.reading.getUnit1(), monitor.getUnit1(), temperature);
		// Unit 0 is spoken as Celsius; any other unit as Fahrenheit.
		unitSpeech = monitor.getUnit1() == 0? context.getString(R.string.unit_speak_celcius) : context.getString(R.string.unit_speak_fahrenheit);
		
		// The high threshold is tested before the low one. E.g. high 37.5 and low 36.0 give 38.0
		// above, 35.5 below and 36.8 normal.
		if (this.temperature == 0 || Double.isInfinite(this.temperature) ) 
		{
			classification = context.getString(R.string.unclassified);
		}
		else
		if (this.temperature > highThreshold)
		{
			classification = context.getString(R.string.above_threshold);
		}
		else
		if (this.temperature < lowThreshold)
		{
			classification = context.getString(R.string.below_threshold);
		}
		else
		{ 
			classification = context.getString(R.string.normal);
		}
		
		
		/* SENSOR TEST */		
    	if (this.reading.isTest())
		{ 
			// Sensor tests are only shown and broadcast, never saved.
			AppUtil.showToast(context, context.getString(R.string.sensor_configuration_msg_test));
			broadcastReading(this.reading);
		}    	
		else
		
		{
			// Zero or negative values are stored as "0"; others are rounded to one decimal.
			this.reading.setReading1(this.temperature > 0? AppUtil.doubleToStringRounded(this.temperature,1) : "0");
			this.reading.setUnit1(monitor.getUnit1());
			this.reading.setAssessment(showClassification? classification : "");
			this.reading.setAnswer2(this.reading.isManual()?
	    			context.getString(R.string.measurement_is_manual) : 
	    			context.getString(R.string.measurement_is_automatic));

	    	/*SENSOR STATUS*/
	    	int sensorStatus = this.reading.getStatus();		
	    	boolean alarmStopped = sensorStatus > 0 && sensorStatus <= 3;
			/*Status 1 - 10: alarm; status 1 - 3 also stops the recording*/
			if (sensorStatus > 0 && sensorStatus <= 10)
			{
				database.setMonitorStatus2(5, 7);
				if (sensorStatus <= 3 && recording)
				{
					// The samples are saved with the last reading, not this one.
					final Reading incomingReading = this.reading;
					this.reading = previousReading;
					stopRecording();
					this.reading = incomingReading;
				}
			}
			
			/*Status undefined and of alarm class - reset to intermediate*/
			else 
			if ((sensorStatus == 0 || sensorStatus > 10) && 
					(monitor.getStatus() == 7))
			{
				// A status of 0 or above 10 clears alarm status 7 back to 6; other monitor
				// statuses are left as they are.
				database.setMonitorStatus2(5, 6);
			}    
			
				
			//For first time auto measurement
			if (!this.reading.isManual() && !AppConfig.temperature)
			{
				// The flag makes only the first automatic reading get saved as complete. Later
				// automatic readings take the live branch below.
				AppConfig.temperature = true;
				if (AppConfig.DEBUG_MEASUREMENT)
				{
					Log.d("MFC", "Temperature: " + "OneTime Sensor Reading");
				}
				this.reading.setManual(false);
				this.reading.setAnswer2(context.getString(R.string.measurement_is_automatic));
				
				
				// If either threshold is 0, the sentence without classification is spoken.
				String line = highThreshold == 0 || lowThreshold == 0 ?
						context.getString(R.string.temperature_speak_yourtemperature_fda)
						.replace("991", this.reading.getReading1())
						.replace("992", unitSpeech)
						:
						context.getString(R.string.temperature_speak_yourtemperature)
						.replace("991", this.reading.getReading1())
						.replace("992", unitSpeech)
						.replace("993", classification);
				saveAndNotify(monitor, line);
			}
			
			//Manual measurement
			else
			if (this.reading.isManual())
			{
				if (AppConfig.DEBUG_MEASUREMENT)
				{
					Log.d("MFC", "Temperature: " + "Manual Reading");
				}				
				this.reading.setManual(true);
				this.reading.setAnswer2(context.getString(R.string.measurement_is_manual));
								
				String line = showClassification?
						context.getString(R.string.temperature_speak_yourtemperature)
						.replace("991", this.reading.getReading1())
						.replace("992", unitSpeech)
						.replace("993", classification)
						:
						context.getString(R.string.temperature_speak_yourtemperature_fda)
						.replace("991", this.reading.getReading1())
						.replace("992", unitSpeech);
										
				saveAndNotify(monitor, line);
	    					
				if (monitor.isFacebook())
				{
					String caption = context.getString(R.string.facebook_temperature_caption);
					String description = context.getString(R.string.facebook_temperature_description).replace("991", this.reading.getReading1()).
							replace("992", this.reading.getUnit1() == 0? context.getString(R.string.unit_celcius) : context.getString(R.string.unit_fahrenheit));
				}
			}
			
			//Start Automatic measurement
	    	else
	        if (monitor.isContinuous() && !this.reading.isManual())
			{
	        	database.putMonitor(monitor, false);
	        	
	        	if (monitor.isAutoRecording() && (monitor.getRecordingInterval() > 0) && !alarmStopped)
	        	{	   
					if (recordingThread == null || !recordingThread.isAlive())
					{	
						// A thread is built when there is none or the last one has ended, with the
						// interval converted from seconds to milliseconds. The isAlive check keeps
						// start from being called on a running thread.
						recordingThread = new Thread(new TemperatureSampleLoop(this, monitor.getRecordingInterval()*1000));
					}
					if (!recordingThread.isAlive())
					{
						recording = true;
						recordingThread.start();
					}
				}
	        	
	        	this.reading.setManual(false);
				this.reading.setAnswer2(context.getString(R.string.measurement_is_automatic));
				// Live readings are broadcast only, never saved here, and only when the
				// temperature is positive.
				if (this.temperature > 0)
				{
					broadcastReading(this.reading);
				}
	        }
		}	
    }

}
