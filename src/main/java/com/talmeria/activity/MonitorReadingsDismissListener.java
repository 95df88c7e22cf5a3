/*
 * Dialog button handler that closes the dialog whose button was pressed, whichever button it was.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

final class MonitorReadingsDismissListener implements DialogInterface.OnClickListener {
	final MonitorReadings readings;

	MonitorReadingsDismissListener(MonitorReadings readings) {
		this.readings = readings;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
