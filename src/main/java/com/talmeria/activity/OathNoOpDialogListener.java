/*
 * The empty onClick relies on the dialog closing itself after a button press, and no field of the
 * account changes.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Closes the reset dialog and leaves the account as it is.
 */
final class OathNoOpDialogListener implements DialogInterface.OnClickListener {

	final ServerOathAccount account;

	OathNoOpDialogListener(ServerOathAccount account) {
		this.account = account;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
