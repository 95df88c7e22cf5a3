/*
 * Marks the running BackupTask as cancelled when its progress dialog is cancelled, and shows a
 * cancelling toast; the task checks that flag before each step.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

final class BackupCancelListener implements DialogInterface.OnCancelListener {

    final BackupTask task;

    BackupCancelListener(BackupTask task) {
        this.task = task;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        task.cancelled = true;
        AppUtil.showToast(task.restore, task.restore.getString(R.string.cancelling));
    }
}
