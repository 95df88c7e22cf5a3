/*
 * Shows the connecting dialog and sleeps in one-second steps in the background. It then closes the
 * dialog and, if connecting is still true, clears it and shows the not-connected dialog. The
 * shared connecting flag is the handshake with SensorReadingReceiver, which sets it false when a
 * reading arrives.
 */
package com.talmeria.activity;

import android.os.AsyncTask;

/**
 * Test connection, second step: a spinner waits up to readingDuration seconds for a reading of the
 * sensor. SensorReadingReceiver ends the wait when one comes; otherwise the not-connected dialog
 * shows.
 */
final class SensorDelayTask extends AsyncTask<Void, Void, Void>
{
	final SensorConfiguration configuration;

	SensorDelayTask(SensorConfiguration configuration)
	{
		this.configuration = configuration;
	}

	@Override
	protected final void onPreExecute()
	{
		configuration.showConnectingDialog(configuration.statusMessage);
	}

	@Override
	protected final Void doInBackground(Void... params)
	{
		// The loop checks connecting and cancellation each second; for example, readingDuration 10
		// waits at most ten seconds and stops within a second of the flag dropping.
		for (int second = 0; second < configuration.readingDuration && configuration.connecting && !isCancelled(); second++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Void result)
	{
		if (configuration.progressDialog != null)
			configuration.progressDialog.dismiss();
		if (configuration.connecting) {
			configuration.connecting = false;
			configuration.showNotConnectedDialog();
		}
	}
}
