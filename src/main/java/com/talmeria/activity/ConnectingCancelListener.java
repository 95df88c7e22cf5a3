/*
 * Clears connecting first. Then it cancels discoveryTask and readingTask with interruption
 * allowed, calls disconnectAllSensors and dismisses the spinner.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Cancel of the connecting spinner: the test connection is given up and the sensors are
 * disconnected.
 */
final class ConnectingCancelListener implements DialogInterface.OnClickListener
{
	final SensorConfiguration configuration;

	ConnectingCancelListener(SensorConfiguration configuration)
	{
		this.configuration = configuration;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		configuration.connecting = false;
		// Either task may never have been started; a null task is skipped.
		if (configuration.discoveryTask != null)
			configuration.discoveryTask.cancel(true);
		if (configuration.readingTask != null)
			configuration.readingTask.cancel(true);
		configuration.disconnectAllSensors();
		dialog.dismiss();
	}
}
