/*
 * Receives the messages sent through the handler that ReadingReportTask gives to the export calls,
 * and mirrors their counts onto the task's progress dialog.
 */
package com.talmeria.activity;

import android.os.Handler;
import android.os.Message;

final class ReadingReportProgressHandler extends Handler {
	final ReadingReportTask task;

	ReadingReportProgressHandler(ReadingReportTask task) {
		this.task = task;
	}
	
	/**
	 * Applies export progress to the dialog. A missing "records_max" reads as 0, and the maximum
	 * is only replaced when the value is positive.
	 */
	@Override
	public final void handleMessage(Message msg) {
		int recordsProcessed = msg.getData().getInt("records_processed");
		int recordsMax = msg.getData().getInt("records_max");
		// Progress is set before the maximum, so in one message it is first measured against the
		// old maximum.
		task.progressDialog.setProgress(recordsProcessed);
		if (recordsMax > 0) {
			task.progressDialog.setMax(recordsMax);
		}
	}
}
