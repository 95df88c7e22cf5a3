/*
 * Button handler that sets RESULT_OK on ServerOathAccount and finishes it, so the caller sees a
 * change even though no import is requested.
 */
package com.talmeria.activity;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the saved account screen without importing.
 */
final class OathFinishDialogListener implements DialogInterface.OnClickListener {

	final ServerOathAccount account;

	OathFinishDialogListener(ServerOathAccount account) {
		this.account = account;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		account.setResult(Activity.RESULT_OK);
		account.finish();
	}
}
