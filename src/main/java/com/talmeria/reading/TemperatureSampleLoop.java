/*
 * Samples for TemperatureRecorder on its own thread, using the recorder's static context. It
 * announces the start, then, while the owner's recording flag is set, stores the latest converted
 * temperature every interval milliseconds.
 */
package com.talmeria.reading;

import com.myfitnesscompanion.R;

import com.talmeria.data.BioReading;
import com.talmeria.data.MeasurementType;
import com.talmeria.util.AppUtil;

final class TemperatureSampleLoop implements Runnable
{   
	TemperatureRecorder owner;
	int interval;

    public TemperatureSampleLoop(TemperatureRecorder owner, int interval)
    {
    	this.owner = owner;
    	this.interval = interval;
    }

	public final void run()
    {
		
		
		try 
     	{
     	    MeasurementType monitor = owner.database.getMonitor2(5);
     		String message = TemperatureRecorder.context.getString(R.string.start_recording) + " " + TemperatureRecorder.context.getString(R.string.monitor_temperature);
     		owner.speaker.speak(message, monitor.isVoiceActivated(), false);
			AppUtil.broadcastToast(TemperatureRecorder.context, message);
		
			while (owner.recording)
     		{
	     		// Zeroing the temperature after storing it keeps each value once, so a pass with
	     		// no new reading adds no sample.
	     		if (owner.temperature > 0)
	     		{
		     		owner.samples.add(new BioReading(5, System.currentTimeMillis(), owner.temperature));	     				
	     			owner.temperature = 0.0;
	     		}	
	     		Thread.sleep(interval);
     		}
 		}
 		catch (InterruptedException e) 
     	{
 		}
        
    }
}
