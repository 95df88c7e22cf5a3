/*
 * Dialog button handler that makes Start run determineNumberOfUsers2 on any click, whichever
 * button was pressed.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener {
	final Start start;

	CancelDialogClickListener(Start start) {
		this.start = start;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		start.determineNumberOfUsers2();
	}
}
