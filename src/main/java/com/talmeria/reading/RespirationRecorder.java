package com.talmeria.reading;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talmeria.data.BioReading;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.Speaker;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class prepares a continuous reading (respiration) for saving and broadcasts that to whomever is listening. The
 * caller should get the instance and call recordReading() upon receiving a new reading.
 */
public final class RespirationRecorder
{
	/**
	 * Static, so they are overwritten on every call and shared with any other instance.
	 */
	private static double upperThreshold, lowerThreshold, tertiaryThreshold;

	private static String classification;

	private static RespirationRecorder instance = null;

	/**
	 * Package-private because RespirationSampler reads context, dataStore, speech, recording,
	 * currentValue and samples from its own thread.
	 */
	Context context;

	DataStore dataStore;

	/**
	 * Stays true while the sampler loops. stopRecording clears it, and the sampler exits after its
	 * current sleep.
	 */
	boolean recording;

	private boolean showClassification;

	/**
	 * Latest value from recordReading. The sampler takes it and resets it to 0, so each value is
	 * sampled at most once.
	 */
	double currentValue;

	private Thread recordingThread;

	private Reading reading;

	Speaker speech;

	List<BioReading> samples;

	private RespirationRecorder(Context context)
	{
		this.context = context;
		dataStore = DataStore.getInstance(context);
		this.speech = Speaker.getInstance(context);
		samples = new ArrayList<BioReading>();
	}

	public static RespirationRecorder getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new RespirationRecorder(context);
			if (AppConfig.DEBUG)
			{
				Log.d("MFC", "Cardio: getInstance()");
			}
		}
		return instance;
	}

	/**
	 * Saves the this.reading field, not a parameter, so callers must set it first. The save result
	 * is ignored, and the statement is used for both toast and speech.
	 */
	private void finishRecording(MeasurementType monitorDef, String statement)
	{
		// save the finalized reading
		dataStore.putReadingAndSave(reading);
		AppUtil.removeAlarm(context, 99999006);

		if (monitorDef.getStatus() == 5)
		{
			// clear missed status
			monitorDef.setStatus(6);
			dataStore.putMonitor(monitorDef, true);
		}

		// show a toast
		AppUtil.broadcastToast(context, statement);

		// speak the your x is y statement
		if (monitorDef.isVoiceActivated())
		{
			speech.speak(statement);
		}

		// update the ui
		broadcastReading(reading);
	}

	private void broadcastReading(Reading reading)
	{
		// send the reading to the ui
		Intent intent = new Intent();
		intent.setAction("com.talmeria.action.reading.processed");
		intent.putExtra("com.talmeria.action.reading.processed", reading);
		context.sendBroadcast(intent);
	}

	public final void stopRecording()
	{
		try
		{
			// update the measurement definition (6: respiration)
			MeasurementType monitorDef = dataStore.getMonitor2(6);
			monitorDef.setRecording(false);
			dataStore.putMonitor(monitorDef, false);
			recording = false;
			// The thread is kept, so the next continuous reading builds a new one only once this
			// one has ended.

			// only build a reading when samples were collected
			if (samples.size() != 0)
			{
				final double lastValue = samples.get(samples.size() - 1).getValue1();
				// This is the last reading stored by recordReading. Samples only exist after
				// recordReading has started the sampler, so it is set by then.
				reading.setReading3(AppUtil.formatOneDecimal(lastValue));
				Calendar start = Calendar.getInstance();
				start.setTimeInMillis(samples.get(0).getTime());
				reading.setDateTime(start);
				// The start time is stored as a Calendar, the end time as an epoch-millis string.
				reading.setBioDataLastReading(samples.get(samples.size() - 1).getTime());
				reading.setBioData(samples);
				// Duration runs from the first to the last sample, so a single sample gives zero
				// elapsed time.
				reading.setReading16(AppUtil.diffBetweenTwoDates(samples.get(samples.size() - 1).getTime(), samples.get(0).getTime()));
				reading.setAssessment("");
				reading.setAnswer1(context.getString(R.string.server_mfc));
				// Example: 12 samples give "12 " + monitor name + " " + the recorded text.
				final String statement = Integer.toString(samples.size()) + " " + context.getString(R.string.monitor_respiration)
						+ " " + context.getString(R.string.measurements_recorded);
				finishRecording(monitorDef, statement);
			}
			samples.clear();
		}
		catch (Exception e)
		{
			// Any exception is logged and swallowed. If it is thrown before clear(), the samples
			// remain for the next stop.
			Log.e("MFC", "Respiration: stopRecording " + e.getMessage());
		}
	}

	public final void recordReading(Reading reading)
	{
		// get the threshold from the measurement definition (6: respiration)
		MeasurementType monitorDef = dataStore.getMonitor2(6);

		showClassification = monitorDef.isOutputShown();
		if (!monitorDef.isActive())
		{
			String monitorName = AppUtil.getArrayItem(context, R.array.monitors, monitorDef.getMonitorId());
			AppUtil.showToast(context, context.getString(R.string.monitor_not_activated_warning).replace("991", monitorName));
		}
		else
		{
			final Reading previousReading = this.reading;
			this.reading = Reading.copyOf(reading);
			this.reading.setMonitorId(6);

			// get the current value and monitor limits
			currentValue = AppUtil.stringToDouble(this.reading.getReading3());
			upperThreshold = AppUtil.stringToDouble(monitorDef.getMaxValue());
			lowerThreshold = AppUtil.stringToDouble(monitorDef.getMinValue());
			tertiaryThreshold = AppUtil.stringToDouble(monitorDef.getTargetValue());

			this.reading.setAnswer2(this.reading.isManual() ? context.getString(R.string.measurement_is_manual) : context
					.getString(R.string.measurement_is_automatic));

			// Zero for either limit is treated as unset. The comparisons below are strict, so a
			// value equal to a limit is normal.
			if (currentValue == 0 || upperThreshold == 0 || lowerThreshold == 0 || Double.isInfinite(currentValue))
			{
				classification = context.getString(R.string.unclassified);
			}
			else if (currentValue > upperThreshold)
			{
				classification = context.getString(R.string.above_threshold);
			}
			else if (currentValue < lowerThreshold)
			{
				classification = context.getString(R.string.below_threshold);
			}
			else
			{
				classification = context.getString(R.string.normal);
			}

			this.reading.setAssessment(showClassification ? classification : "");

			if (this.reading.isTest())
			{
				// test reading. update the ui and dont go forward
				AppUtil.showToast(context, context.getString(R.string.sensor_configuration_msg_test));
				broadcastReading(this.reading);
			}
			else
			{
				// Codes 1 to 10 put the monitor into status 7. Codes 1 to 3 also end an active
				// recording session.
				final int statusCode = this.reading.getStatus();

				// a status code from 1 to 10 indicates a sensor error
				if (statusCode > 0 && statusCode <= 10)
				{
					// set the monitor in error status (7)
					dataStore.setMonitorStatus2(6, 7);
					// critical error indicator. stop the recording session
					if (statusCode <= 3 && recording)
					{
						// Saves the samples collected so far as a finished reading, before this
						// reading is processed further.
						final Reading incomingReading = this.reading;
						this.reading = previousReading;
						stopRecording();
						this.reading = incomingReading;
					}

				}
				else if ((statusCode == 0 || statusCode > 10) && monitorDef.getStatus() == 7)
				{
					// clear the error state
					dataStore.setMonitorStatus2(6, 6);
				}

				// one time sensor reading (background service)
				if (!this.reading.isManual() && !AppConfig.oneTimeReadingDone)
				{
					// only the first automatic reading is recorded as a one time reading
					AppConfig.oneTimeReadingDone = true;
					if (AppConfig.DEBUG)
					{
						Log.d("MFC", "Respiration: OneTime Sensor Reading");
					}

					// Only the first automatic reading while AppConfig.oneTimeReadingDone is false
					// is saved here. Later automatic readings go to the continuous branch, and on
					// a non-continuous monitor they are neither saved nor broadcast.
					this.reading.setManual(false);
					this.reading.setAnswer2(context.getString(R.string.measurement_is_automatic));

					String statement;
					// Here the classification is spoken only when both limits are set, independent
					// of showClassification.
					if (lowerThreshold != 0 && upperThreshold != 0)
					{
						statement = context.getString(R.string.respiration_speak_yourrespiration).replace("991",
								this.reading.getReading3());
						statement = statement.replace("992", context.getString(R.string.unit_speak_respiration));
						statement = statement.replace("993", classification);
					}
					else
					{
						statement = context.getString(R.string.respiration_speak_yourrespiration_fda).replace("991",
								this.reading.getReading3());
						statement = statement.replace("992", context.getString(R.string.unit_speak_respiration));
					}
					finishRecording(monitorDef, statement);
				}
				// manual reading (one time reading)
				else if (this.reading.isManual())
				{
					if (AppConfig.DEBUG)
					{
						Log.d("MFC", "Respiration: Manual Reading");
					}
					this.reading.setManual(true);
					this.reading.setAnswer2(context.getString(R.string.measurement_is_manual));

					String statement;
					if (showClassification)
					{
						statement = context.getString(R.string.respiration_speak_yourrespiration).replace("991",
								this.reading.getReading3());
						statement = statement.replace("992", context.getString(R.string.unit_speak_respiration));
						statement = statement.replace("993", classification);
					}
					else
					{
						statement = context.getString(R.string.respiration_speak_yourrespiration_fda).replace("991",
								this.reading.getReading3());
						statement = statement.replace("992", context.getString(R.string.unit_speak_respiration));
					}
					// Saved before the sharing texts are built.
					finishRecording(monitorDef, statement);

					// facebook sharing texts
					if (monitorDef.isFacebook())
					{
						String caption = context.getString(R.string.facebook_respiration_caption);
						String description = context.getString(R.string.facebook_respiration_description).replace("991",
								this.reading.getReading3());
						description = description.replace("992", context.getString(R.string.unit_speak_respiration));
					}
				}
				// continuous reading (service)
				else if (monitorDef.isContinuous() && !this.reading.isManual())
				{
					// recording is enabled only with a positive interval
					monitorDef.setAutoRecording(monitorDef.isContinuous() && monitorDef.getRecordingInterval() > 0);
					// recordingEnabled is true only for a continuous monitor with an interval
					// above 0.
					dataStore.putMonitor(monitorDef, false);

					// start the recording thread
					if (monitorDef.isAutoRecording() && monitorDef.getRecordingInterval() > 0 && !(statusCode > 0 && statusCode <= 3))
					{
						if (recordingThread == null || !recordingThread.isAlive())
						{
							// The interval is in seconds and converted to milliseconds, for
							// example 5 becomes 5000.
							recordingThread = new Thread(new RespirationSampler(this, monitorDef.getRecordingInterval() * 1000));
						}
						// The thread is started only when it is not alive, so a running one is never
						// started twice.
						if (!recordingThread.isAlive())
						{
							recording = true;
							recordingThread.start();
						}
					}

					// mark the reading as a continuous sample
					this.reading.setManual(false);
					this.reading.setAnswer2(context.getString(R.string.measurement_is_automatic));
					// Continuous samples stay incomplete and are not saved here. stopRecording
					// saves the collected set.

					// broadcast only readings with a value
					if (currentValue > 0)
					{
						// Zero values are dropped from the UI broadcast.
						broadcastReading(this.reading);
					}
				}
			}
		}
	}
}
