package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Listener for processing Click events of buttons in dialog boxes.
 */
final class FatSecretCloseListener implements DialogInterface.OnClickListener {

	final ImportFatSecret secret;

	FatSecretCloseListener(ImportFatSecret secret) {
		this.secret = secret;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button closes the whole activity; which is ignored.
		secret.finish();
	}

}
