/*
 * Moves the report task's progress dialog from posted counts and stores the latest maximum on the
 * task. A zero or missing maximum leaves the dialog's maximum unchanged.
 */
package com.talmeria.activity;

import android.os.Handler;
import android.os.Message;

final class ReportProgressHandler extends Handler {

	final GenerateReportTask task;
	
	ReportProgressHandler(GenerateReportTask task) {
		this.task = task;
	}

	@Override
	public void handleMessage(Message msg) {
		int i = msg.getData().getInt("records_processed");
		task.maxRecords = msg.getData().getInt("records_max");
		task.progressDialog.setProgress(i);
		if (task.maxRecords > 0) task.progressDialog.setMax(task.maxRecords);
	}

}
