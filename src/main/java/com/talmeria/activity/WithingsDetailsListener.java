/*
 * On any button, sets three pieces of ServerOathAccount state: the active flag, the sync switch's
 * enabled state, and the user control's text, which takes userName.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Closes the Withings account details: the account is now linked, so Sync may be changed.
 */
final class WithingsDetailsListener implements DialogInterface.OnClickListener {

	final ServerOathAccount account;

	WithingsDetailsListener(ServerOathAccount account) {
		this.account = account;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		account.active = true;
		account.syncSwitch.setSwitchEnabled(true);
		account.userControl.setInput(account.userName);
	}
}
