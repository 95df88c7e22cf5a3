/*
 * Besides resetting the service, clears every field that described the chosen record and holder
 * and sets recordIndex to -1, outside any record list. It also sets active to false before
 * refreshControls redraws the screen from these values.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Resets the HealthVault connection and clears the chosen record.
 */
final class HvResetDialogListener implements DialogInterface.OnClickListener {

	final ServerMicrosoftHVAccount account;

	HvResetDialogListener(ServerMicrosoftHVAccount account) {
		this.account = account;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		account.healthVault.reset();
		account.recordId = "";
		account.recordName = "";
		account.recordIndex = -1;
		account.accountHolder = "";
		account.active = false;
		account.refreshControls();
	}
}
