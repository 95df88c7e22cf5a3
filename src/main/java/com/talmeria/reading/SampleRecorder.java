package com.talmeria.reading;

import com.myfitnesscompanion.R;
import com.talmeria.data.BioReading;
import com.talmeria.data.MeasurementType;
import com.talmeria.util.AppUtil;

/**
 * Polls the owner's latest heart rate every intervalMillis while owner.sampling is true and
 * appends samples to owner.samples.
 */
final class SampleRecorder implements Runnable
{
	int intervalMillis;
	final CardioRecorder owner;

	public SampleRecorder(CardioRecorder cardio, int milliseconds) 
	{
		owner = cardio;
		intervalMillis = milliseconds; // heart rate sampling interval
	}

	@Override
	public final void run()
	{
		try
		{
			MeasurementType monitor = owner.database.getMonitor2(4);
			String message = owner.context.getString(R.string.start_recording) + " " + owner.context.getString(R.string.monitor_cardio);
			owner.speaker.speak(message, monitor.isVoiceActivated(), false);
			AppUtil.broadcastToast(owner.context, message);

			while (owner.sampling)
			{
				// Only rates above 0 and below 220 are kept. Zeroing afterwards stores a rate once
				// unless a new reading arrives before the next pass.
				if (owner.heartRate > 0 && owner.heartRate < 220) // save heart rate within range
				{
					if (owner.intervals.size() > 0)
					{
						// Adds one sample per positive interval, all with the same time, rate and
						// stress score.
						for (Integer p2pinterval : owner.intervals) 
							if (p2pinterval > 0) // do not save zero stroke (p2p) times
								owner.samples.add(new BioReading(System.currentTimeMillis(), owner.heartRate, owner.stressScore, p2pinterval));
					}
					else // P2P interval unknown, save default
						owner.samples.add(new BioReading(4, System.currentTimeMillis(), owner.heartRate, owner.stressScore));

					owner.heartRate = 0; // zero rate so we can detect a null reading
				}

				// sampling is checked only after the sleep, so stopping can take up to one
				// interval.
				Thread.sleep(this.intervalMillis);
			}
		}
		catch (InterruptedException e) { };
	}
}
