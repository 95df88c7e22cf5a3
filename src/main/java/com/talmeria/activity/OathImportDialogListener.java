/*
 * Picks a fixed set of monitor numbers for the account's authType and sends one import broadcast
 * per monitor, each carrying the account and that monitor, before it returns RESULT_OK.
 */
package com.talmeria.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Asks the service to import each monitor the saved account serves, then closes the screen.
 */
final class OathImportDialogListener implements DialogInterface.OnClickListener {

	final ServerOathAccount account;

	OathImportDialogListener(ServerOathAccount account) {
		this.account = account;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The monitors each import of ImportDataTask serves; there Fitbit's 18 comes with 2.
		int[] monitors;
		// For example, authType 3 sends four broadcasts, for monitors 0, 1, 2 and 4. An unknown
		// type sends none but still closes with RESULT_OK.
		switch (account.authType) {
		case 1:
			monitors = new int[] { 15, 9 };
			break;
		case 3:
			monitors = new int[] { 0, 1, 2, 4 };
			break;
		case 6:
			monitors = new int[] { 0, 1, 9 };
			break;
		default:
			monitors = new int[0];
		}
		for (int monitor : monitors) {
			Intent importIntent = new Intent("com.talmeria.action.import");
			importIntent.putExtra("com.talmeria.action.import", account.account);
			importIntent.putExtra("com.talmeria.activity.monitor", monitor);
			account.sendBroadcast(importIntent);
		}
		account.setResult(Activity.RESULT_OK);
		account.finish();
	}
}
