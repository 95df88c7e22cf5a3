/*
 * onClick has no body. The dialog's own dismissal after the click is the whole effect, and no
 * field of the account changes.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Closes the reset dialog and leaves the account as it is.
 */
final class HvCloseDialogListener implements DialogInterface.OnClickListener {

	final ServerMicrosoftHVAccount account;

	HvCloseDialogListener(ServerMicrosoftHVAccount account) {
		this.account = account;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
