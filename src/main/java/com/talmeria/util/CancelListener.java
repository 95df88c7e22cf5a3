/*
 * Uses cancel rather than dismiss, so the dialog's OnCancelListener runs as well as its dismissal.
 */
package com.talmeria.util;

import android.content.DialogInterface;

/**
 * Cancels the dialog whose button was pressed.
 */
final class CancelListener implements DialogInterface.OnClickListener {

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
