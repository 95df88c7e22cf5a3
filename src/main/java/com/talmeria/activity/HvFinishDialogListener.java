/*
 * Any button of this dialog finishes the account activity; nothing is saved or broadcast first.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Closes the HealthVault account screen.
 */
final class HvFinishDialogListener implements DialogInterface.OnClickListener {

	final ServerMicrosoftHVAccount account;

	HvFinishDialogListener(ServerMicrosoftHVAccount account) {
		this.account = account;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		account.finish();
	}
}
