/*
 * On cancel of the report dialog, this flags the ReadingReportTask as cancelled and shows a
 * cancelling toast. It then empties and drops the task's report rows if any exist.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

final class ReportCancelListener implements DialogInterface.OnCancelListener {
	final ReadingReportTask task;

	ReportCancelListener(ReadingReportTask task) {
		this.task = task;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		task.cancelled = true;
		AppUtil.showToast(task.context, task.context.getString(R.string.cancelling));
		if (task.reportRows != null) {
			task.reportRows.clear();
			task.reportRows = null;
		}
	}
}
