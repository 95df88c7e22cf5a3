/*
 * Classifies heart-rate readings for monitor 4 and either saves them at once or collects them into
 * a timed recording. processReading copies the incoming reading and derives a threshold range, a
 * stress band and a workout zone. It then picks a path: test readings are only broadcast, the
 * first automatic reading and every manual one go through finishReading, and later automatic
 * readings on a continuous monitor start a SampleRecorder thread. That thread reads heartRate,
 * stressScore, intervals and sampling from this singleton and appends to samples. stopRecording
 * clears sampling and saves the collected samples into the current reading.
 */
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

public final class CardioRecorder 
{
	private static CardioRecorder instance = null;
	Speaker speaker;
	Context context;
	private boolean speechEnabled; // report values
	private Reading reading;
	private String rangeLabel, stressLabel, zoneLabel, summary;
	/**
	 * Latest values parsed by processReading; SampleRecorder reads both and zeroes heartRate after
	 * each stored pass, so the loop records again only after processReading sets a new rate.
	 */
	double heartRate, stressScore;
	private double upperThreshold, lowerThreshold;
	DataStore database;
	/**
	 * RR intervals of the latest reading; the sampler stores one sample per positive entry, or a
	 * single default sample when the list is empty.
	 */
	ArrayList<Integer> intervals;
	List<BioReading> samples;
	private Thread recordingThread;
	/**
	 * Loop condition of the sampling thread, set just before the thread starts and cleared by
	 * stopRecording.
	 */
	boolean sampling;

	/**
	 * The samples list is created once here and reused across recordings; stopRecording empties it
	 * after saving.
	 */
	private CardioRecorder(Context context) 
	{
		this.context = context;
		this.database = DataStore.getInstance(context);
		this.speaker = Speaker.getInstance(context);
		this.samples = new ArrayList<BioReading>();		
	}

	/**
	 * The first caller's context is kept for the life of the singleton; contexts passed on later
	 * calls are ignored.
	 */
	public static CardioRecorder getInstance(Context context) 
	{
		if (instance == null)
			instance = new CardioRecorder(context);

		return instance;
	}

	/**
	 * Saves first and broadcasts last, so listeners only hear about a reading that has already
	 * gone to storage; the message is spoken only when the monitor is voice-activated.
	 */
	private void finishReading(MeasurementType item, String message)
	{
		database.putReadingAndSave(reading);
		AppUtil.removeAlarm(context, 99999004);

		if (item.getStatus() == 5)	// OneTime Sensor Reading
		{
			item.setStatus(6);
			database.putMonitor(item, true); // update monitor status
		}

		AppUtil.broadcastToast(context, message);

		if (item.isVoiceActivated()) // speak nondynamics
			speaker.speak(message);

		broadcastReading(reading);
	}

	/**
	 * The action string doubles as the extra key, so receivers read the reading under the same
	 * name they filter on.
	 */
	private void broadcastReading(Reading item) 
	{
		Intent vIntent = new Intent();
		vIntent.setAction("com.talmeria.action.reading.processed");
		vIntent.putExtra("com.talmeria.action.reading.processed", item);
		context.sendBroadcast(vIntent);
	}

	public final void stopRecording()
	{
		try
		{
			// The monitor's recording flag is cleared before the sample check, so it is reset even
			// when nothing was collected.
			MeasurementType monitor = database.getMonitor2(4); 
			monitor.setRecording(false);
			database.putMonitor(monitor, false); 

			// The loop sees the cleared flag after its current sleep. The reference is kept so
			// processReading builds a new thread only once this one has ended.
			sampling = false;

			// With no samples nothing is saved or broadcast; only the flag and the list are reset.
			if(this.samples.size() != 0)
			{
				// heart rate
				double maximum = this.samples.get(this.samples.size() - 1).getValue1();
				// Heart rate and stress come from the newest sample, while the reading's date
				// comes from the oldest; duration is computed from those same two sample times.
				this.reading.setReading2(AppUtil.formatOneDecimal(maximum));

				// stress level
				maximum = this.samples.get(this.samples.size() - 1).getValue2();
				this.reading.setReading5(AppUtil.formatOneDecimal(maximum));

				// reading time
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(this.samples.get(0).getTime());
				this.reading.setDateTime(cal);

				// reading time unix
				this.reading.setBioDataLastReading(this.samples.get(samples.size() - 1).getTime());

				// stress level text
				this.reading.setQuestion7("");			

				// heart rate zone
				this.reading.setQuestion8("");			

				// interval



				// samples
				this.reading.setBioData(samples);

				// duration
				reading.setReading16(AppUtil.diffBetweenTwoDates(this.samples.get(this.samples.size() - 1).getTime(), this.samples.get(0).getTime()));

				// context data
				this.reading.setAssessment("");

				// server
				this.reading.setAnswer1(context.getString(R.string.server_mfc));

				// The count can exceed the number of sampling passes, because each positive RR
				// interval in a pass adds its own sample.
				this.finishReading(monitor, 
								  this.samples.size() + " " + context.getString(R.string.heartrate) + " " 
								+ context.getString(R.string.measurements_recorded));
			}

			// Runs only when nothing above threw; after an exception the samples stay in the list
			// for the next stop.
			this.samples.clear();
		}
		catch (Exception e) 
		{ 
			// Any exception is logged with its message and swallowed, so callers never see a
			// failure.
			Log.e("MFC", "Cardio: stopRecording " + e.getMessage()); 
		}
	}

	public final void processReading(Reading item)
	{
		MeasurementType monitor = database.getMonitor2(4);
		// speechEnabled decides whether the summary is stored as the assessment and which spoken
		// template a manual reading uses.
		this.speechEnabled = monitor.isOutputShown();

		// An inactive monitor gets a toast and an early return, leaving this.reading and all
		// derived fields from the previous call.
		if (!monitor.isActive())
		{
			String monitorName = AppUtil.getArrayItem(context, R.array.monitors, monitor.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", monitorName));
			return;
		}

		// init reading
		final Reading previousReading = this.reading;
		// previousReading holds the reading that a running recording belongs to; the status check
		// below needs it.
		this.reading = Reading.copyOf(item);
		this.reading.setMonitorId(4);

		// calculate variables
		this.heartRate = AppUtil.stringToDouble(this.reading.getReading2());
		this.stressScore = AppUtil.stringToDouble(this.reading.getReading5());
		intervals = this.reading.getRrIntervals();
		this.upperThreshold = AppUtil.stringToDouble(monitor.getMaxValue());
		// Range bounds are inclusive: with thresholds 50 and 100, a rate of 50 is below threshold,
		// 100 is above and 75 is normal; a rate or either threshold of 0 gives unclassified.
		this.lowerThreshold = AppUtil.stringToDouble(monitor.getMinValue());

		//------------------------------------------------------------------------------------------
		// threshold
		//------------------------------------------------------------------------------------------
		// init values
		this.rangeLabel = ""; this.zoneLabel = ""; this.stressLabel = "";

		// threshold range
		if (this.heartRate == 0 || this.lowerThreshold == 0 || this.upperThreshold == 0 || Double.isInfinite(heartRate))
			this.rangeLabel = context.getString(R.string.unclassified);

		else if (this.heartRate <= this.lowerThreshold)
			this.rangeLabel = context.getString(R.string.below_threshold);

		else if (this.heartRate >= this.upperThreshold)
			this.rangeLabel = context.getString(R.string.above_threshold);

		else this.rangeLabel = context.getString(R.string.normal);

		// stress level
		if (this.stressScore > 0)
		{
			// Higher scores mean less stress: 70 maps to stress-free, 42 to moderate (35 up to 50)
			// and 3 to very high; zero or negative scores leave the label empty.
			if (this.stressScore >= 65)
				this.stressLabel = context.getString(R.string.stress_free);
			else if (this.stressScore >= 50 && this.stressScore < 65)
				this.stressLabel = context.getString(R.string.stress_low);
			else if (this.stressScore >= 35 && this.stressScore < 50)
				this.stressLabel = context.getString(R.string.stress_moderate);
			else if (this.stressScore >= 20 && this.stressScore < 35)
				this.stressLabel = context.getString(R.string.stress_fairlyhigh);
			else if (this.stressScore >= 5 && this.stressScore < 20)
				this.stressLabel = context.getString(R.string.stress_high);
			else if (this.stressScore > 0 && this.stressScore < 5)
				this.stressLabel = context.getString(R.string.stress_veryhigh);
		}

		// workout zone
		if (this.heartRate > 0)
		{
			// The zone uses the profile age; 0 or any value outside 1 to 6 leaves zoneLabel empty
			// from the reset above.
			int zone = AppUtil.heartRateZone(database.getProfile2().getAge(), this.heartRate);

			switch (zone) 
			{
				case 0: this.zoneLabel = ""; break; // no zone
				case 1: this.zoneLabel = context.getString(R.string.workout_zone1); break;
				case 2: this.zoneLabel = context.getString(R.string.workout_zone2); break;
				case 3: this.zoneLabel = context.getString(R.string.workout_zone3); break;
				case 4: this.zoneLabel = context.getString(R.string.workout_zone4); break;
				case 5: this.zoneLabel = context.getString(R.string.workout_zone5); break;
				case 6: this.zoneLabel = context.getString(R.string.workout_zone6); break;
			}
		}

		// summary
		if (this.stressLabel.length() > 0)
			this.summary = String.format(context.getString(R.string.format_bpm_zone_hrv),
					                     this.rangeLabel, this.zoneLabel, this.stressLabel);

		else this.summary = String.format(context.getString(R.string.format_bpm_zone), this.rangeLabel, this.zoneLabel);

		// update reading
		this.reading.setQuestion7(this.stressLabel);
		// The stress and zone labels are stored on the reading before the test check, so test
		// readings carry them too.
		this.reading.setQuestion8(this.zoneLabel);

		// Test readings are labelled and broadcast but never saved, and get no assessment or
		// manual/automatic tag.
		if (this.reading.isTest())
		{
			AppUtil.showToast(context, context.getString(R.string.sensor_configuration_msg_test));
			broadcastReading(this.reading); // send for dashboard display
			return;
		}

		//------------------------------------------------------------------------------------------
		// context data
		//------------------------------------------------------------------------------------------

		this.reading.setAssessment(this.speechEnabled ? this.summary : "");

		// manual measurement
		this.reading.setAnswer2((this.reading.isManual()) ? context.getString(R.string.measurement_is_manual) 
										  : context.getString(R.string.measurement_is_automatic));


		//------------------------------------------------------------------------------------------
		// status
		//------------------------------------------------------------------------------------------

		int status = this.reading.getStatus();

		// Statuses 1 to 10 put monitor 4 into status 7, and statuses 1 to 3 also end a running
		// recording; a later status of 0 or above 10 moves a monitor still in 7 back to 6.
		if (status > 0 && status <= 10) // probe needs attention
		{
			database.setMonitorStatus2(4, 7);

			// stop an active recording
			if (status <= 3) 
				if (this.sampling)
				{
					// The samples are saved with the last reading, not this one.
					final Reading incomingReading = this.reading;
					// The swap is required because stopRecording writes into whatever this.reading
					// holds at the time.
					this.reading = previousReading;
					this.stopRecording();
					// Restored so the branches below work on the incoming reading.
					this.reading = incomingReading;
				}
		}
		// monitor waiting, but new status detected - reset monitor status
		else if ((status == 0 || status > 10) && monitor.getStatus() == 7)
		{
			database.setMonitorStatus2(4, 6);
		}

		// OneTime Sensor Reading
		if(!this.reading.isManual() && !AppConfig.oneTimeReadingDone)
		{
			// The flag is global and nothing in this class resets it, so only the first automatic
			// reading takes this path; later ones fall through to the continuous branch.
			AppConfig.oneTimeReadingDone = true; // init trigger

			if (AppConfig.debug) Log.d("MFC", "Cardio: OneTime Sensor Reading");

			this.reading.setAnswer2(context.getString(R.string.measurement_is_automatic));
			String message;

			// The summary is spoken only when both thresholds are set; otherwise the template gets
			// the rate alone.
			if (this.upperThreshold != 0 && this.lowerThreshold != 0)
				message = context.getString(R.string.cardio_speak_yourcardio)
						  .replace("991", reading.getReading2()).replace("992", this.summary);
			else
				message = context.getString(R.string.cardio_speak_yourcardio_fda)
						  .replace("991", reading.getReading2());

			// finishReading saves and broadcasts here, so this reading does not start a recording.
			this.finishReading(monitor, message);
		}

		//------------------------------------------------------------------------------------------
		// manual entry
		//------------------------------------------------------------------------------------------
		else if (this.reading.isManual()) // manual entry
		{
			if (AppConfig.debug) Log.d("MFC", "Cardio: Manual Reading");

			this.reading.setManual(true);
			this.reading.setAnswer2(context.getString(R.string.measurement_is_manual));

			String message;

			// Unlike the one-time path, the template choice depends on speechEnabled and inserts
			// the range label rather than the full summary.
			if (this.speechEnabled)
				message = context.getString(R.string.cardio_speak_yourcardio)
						  .replace("991", reading.getReading2()).replace("992", this.rangeLabel);
			else
				message = context.getString(R.string.cardio_speak_yourcardio_fda)
						  .replace("991", reading.getReading2());

			this.finishReading(monitor, message);

			//----------------------------------------------------------------------------------------------
			if (monitor.isFacebook()) // post to facebook
			{
				context.getString(R.string.facebook_cardio_caption);
				context.getString(R.string.facebook_cardio_description).replace("991", this.reading.getReading2())
						.replace("992", context.getString(R.string.unit_pulse));
			} // post to Facebook

			//----------------------------------------------------------------------------------------------

		} // manual reading

		//------------------------------------------------------------------------------------------
		// automatic sensor reading
		//------------------------------------------------------------------------------------------
		else if (monitor.isContinuous() && !this.reading.isManual()) // optional
		{
			// set onetime reading
			monitor.setAutoRecording(monitor.isContinuous() && monitor.getRecordingInterval() > 0);
			// autoRecording is stored as true only for continuous monitors with a positive
			// interval, and the monitor is saved before the thread check.
			database.putMonitor(monitor, false);

			// create recording object
			if(monitor.isAutoRecording() && monitor.getRecordingInterval() > 0 && !(status > 0 && status <= 3))
			{
				// The interval is in seconds, so 5 gives a 5000 ms sampling period. A new thread is
				// built only when there is none or the previous one has ended.
				if (this.recordingThread == null || !this.recordingThread.isAlive())
					this.recordingThread = new Thread(new SampleRecorder(this, monitor.getRecordingInterval() * 1000));

				// A thread still alive is left running; further readings only refresh heartRate,
				// stressScore and intervals, which it picks up on its next pass.
				if (!this.recordingThread.isAlive())
				{
					// sampling must be true before start, or the loop would exit on its first
					// check.
					this.sampling = true;
					this.recordingThread.start();
				}
			}

			this.reading.setManual(false);
			// Continuous readings are broadcast only with a positive rate and are not saved one by
			// one; in this class they reach storage only through stopRecording.
			this.reading.setAnswer2(context.getString(R.string.measurement_is_automatic));

			// send for display by dashboard
			if (this.heartRate > 0)
				broadcastReading(this.reading);
		}
	}
}
