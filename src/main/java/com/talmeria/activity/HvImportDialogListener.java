/*
 * Broadcasts the import action with account.account as its extra, under a key equal to the action
 * name. The broadcast goes out before finish, so the request is sent even though the screen
 * closes.
 */
package com.talmeria.activity;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Asks the service to import from the saved HealthVault account, then closes the screen.
 */
final class HvImportDialogListener implements DialogInterface.OnClickListener {

	final ServerMicrosoftHVAccount account;

	HvImportDialogListener(ServerMicrosoftHVAccount account) {
		this.account = account;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent importIntent = new Intent("com.talmeria.action.import");
		importIntent.putExtra("com.talmeria.action.import", account.account);
		account.sendBroadcast(importIntent);
		account.finish();
	}
}
