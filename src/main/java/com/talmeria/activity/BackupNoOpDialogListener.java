/*
 * onClick has no body, so a press has only the dialog's own effect of closing it.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Cancel button of the restore confirmation: the dialog closes and nothing is restored.
 */
final class BackupNoOpDialogListener implements DialogInterface.OnClickListener {
	final BackupRestore restore;

	BackupNoOpDialogListener(BackupRestore restore) {
		this.restore = restore;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
