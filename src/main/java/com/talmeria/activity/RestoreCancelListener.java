/*
 * Sets the restore task's cancelled flag when its progress dialog is cancelled; the background
 * work checks that flag between steps, so a step already running still completes.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

import com.myfitnesscompanion.R;
import com.talmeria.util.AppUtil;

final class RestoreCancelListener
implements DialogInterface.OnCancelListener  {
		final RestoreTask task;
		RestoreCancelListener(RestoreTask task) { this.task = task; }
	   @Override
	   public final void onCancel (DialogInterface dialog) {
			task.cancelled = true;
			AppUtil.showToast(task.restoreActivity, task.restoreActivity.getString(R.string.cancelling));
		}
}
