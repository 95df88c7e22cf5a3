/*
 * Runs on its own thread and samples the respiration recorder's latest value once per interval,
 * for as long as the owner's recording flag stays true.
 */
package com.talmeria.reading;

import com.talmeria.data.BioReading;
import com.talmeria.data.MeasurementType;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

final class RespirationSampler implements Runnable {
	final RespirationRecorder owner;

	int intervalMillis;

	public RespirationSampler(RespirationRecorder owner, int intervalMillis) {
		super();
		this.owner = owner;
		this.intervalMillis = intervalMillis;
	}

	@Override
	public final void run() {
		try {
			// 6: respiration monitor
			MeasurementType monitorDef = owner.dataStore.getMonitor2(6);

			final String statement = owner.context.getString(R.string.start_recording) + " "
					+ owner.context.getString(R.string.monitor_respiration);
			// The start is spoken only if the monitor's voice setting allows it, but it is always
			// shown as a toast.
			owner.speech.speak(statement, monitorDef.isVoiceActivated(), false);
			AppUtil.broadcastToast(owner.context, statement);

			// take one sample per interval while recording
			while (owner.recording) {
				// The value is reset to 0 after sampling, so an interval without a new positive
				// value adds no sample.
				if (owner.currentValue > 0) {
					owner.samples.add(new BioReading(6, System.currentTimeMillis(), owner.currentValue));
					owner.currentValue = 0;
				}
				Thread.sleep(intervalMillis);
			}
		} catch (InterruptedException e) {
			// ignore
		}
	}
}
