/*
 * Samples for Spo2Recorder on its own thread. It announces the start, then, while the owner's
 * recording flag is set, copies the latest SpO2 and heart rate into the owner's sample list every
 * interval milliseconds.
 */
package com.talmeria.reading;

import com.myfitnesscompanion.R;

import com.talmeria.data.BioReading;
import com.talmeria.data.MeasurementType;
import com.talmeria.util.AppUtil;

final class Spo2SampleLoop implements Runnable
{   
	Spo2Recorder owner;
	int interval;

    public Spo2SampleLoop(Spo2Recorder owner, int interval)
    {
    	this.owner = owner;
    	this.interval = interval;
    }

	public final void run()
    {
		
		try 
     	{
			
			MeasurementType monitor = owner.database.getMonitor2(3);
     		String message = owner.context.getString(R.string.start_recording) + " " + owner.context.getString(R.string.monitor_sp02);
     		owner.speaker.speak(message, monitor.isVoiceActivated(), false);
			AppUtil.broadcastToast(owner.context, message);
			
			
			while (owner.recording)
     		{
	     		// Heart rate must lie strictly between 0 and 220. Zeroing spo2 makes each value
	     		// count once, until processReading sets a new one.
	     		if (owner.spo2 > 0 && owner.heartRate > 0 && owner.heartRate < 220)
	     		{
	     			owner.samples.add(new BioReading(3, System.currentTimeMillis(), owner.spo2, owner.heartRate));	     				
	     			owner.spo2 = 0.0;
	     		}	
	     		Thread.sleep(interval);
     		}		
     	}
 		catch (InterruptedException e) 
     	{
 		}
        
    }
}
