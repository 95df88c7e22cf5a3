/*
 * Picks a recorder singleton by monitor id and tells it to stop, then asks MainOverview for a
 * background tile refresh. The refresh is called only after stopRecording has returned.
 */
package com.talmeria.activity;

import com.talmeria.reading.CardioRecorder;
import com.talmeria.reading.RespirationRecorder;
import com.talmeria.reading.Spo2Recorder;
import com.talmeria.reading.TemperatureRecorder;

/**
 * Ends the running recording of one monitor: its recorder stores the collected samples as one
 * reading. Runs off the UI thread; the tiles are refreshed afterwards.
 */
final class StoreRecordingTask implements Runnable
{
	final MainOverview overview;
	/**
	 * Fixed at construction, so one task instance serves exactly one monitor.
	 */
	private final int monitorId;

	StoreRecordingTask(MainOverview overview, int monitorId)
	{
		this.overview = overview;
		this.monitorId = monitorId;
	}

	@Override
	public final void run()
	{
		// Ids 3 to 6 select the SpO2, cardio, temperature and respiration recorders. Any other id
		// stops nothing, but the tiles are still refreshed.
		switch (monitorId)
		{
			case 3:
				Spo2Recorder.getInstance(overview.getApplicationContext()).stopRecording();
				break;

			case 4:
				CardioRecorder.getInstance(overview.getApplicationContext()).stopRecording();
				break;

			case 5:
				TemperatureRecorder.getInstance(overview.getApplicationContext()).stopRecording();
				break;

			case 6:
				RespirationRecorder.getInstance(overview.getApplicationContext()).stopRecording();
				break;
		}

		overview.updateViewInBackground();
	}
}
