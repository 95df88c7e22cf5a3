/*
 * Receives the progress messages posted during report export. It moves MonitorReportTask's dialog
 * to records_processed and resizes the dialog when records_max is given.
 */
package com.talmeria.activity;

import android.os.Handler;
import android.os.Message;

final class MonitorReportProgressHandler extends Handler {
	final MonitorReportTask task;

	MonitorReportProgressHandler(MonitorReportTask reporttask) {
		task = reporttask;
	}

	@Override
	public final void handleMessage(Message msg) {
		int processed = msg.getData().getInt("records_processed");
		int max = msg.getData().getInt("records_max");
		task.progressDialog.setProgress(processed);
		// A missing or zero records_max reads as 0 and keeps the current maximum.
		if (max > 0) {
			task.progressDialog.setMax(max);
		}
	}
}
