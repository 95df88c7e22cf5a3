/*
 * Uses dismiss without cancel, so any OnCancelListener of the dialog is not called.
 */
package com.talmeria.util;

import android.content.DialogInterface;

/**
 * Closes the dialog whose button was pressed.
 */
final class DismissListener implements DialogInterface.OnClickListener {

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
