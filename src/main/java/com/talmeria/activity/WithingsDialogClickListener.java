/*
 * Holds the ImportWithings activity so that a dialog button can call finish on it. This ends the
 * activity rather than only closing the dialog.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Listener for processing Click events of buttons in dialog boxes.
 */
final class WithingsDialogClickListener implements DialogInterface.OnClickListener {

	final ImportWithings withings;

	WithingsDialogClickListener(ImportWithings withings) {
		this.withings = withings;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button closes the whole activity; which is ignored.
		withings.finish();
	}

}
