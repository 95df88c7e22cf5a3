/*
 * Runs when the reset is confirmed. It clears the in-memory account fields and the client's
 * tokens, then writes the emptied record back through dataManager.putServer and blanks the user
 * control.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Unlinks the account: clears its tokens and user, stores it as not active and turns the
 * switches off.
 */
final class OathResetDialogListener implements DialogInterface.OnClickListener {

	final ServerOathAccount account;

	OathResetDialogListener(ServerOathAccount account) {
		this.account = account;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		account.active = false;
		// Turning Active off also turns Sync off, which ends a subscription while the user id is
		// still known.
		account.activeSwitch.setChecked(false);
		account.accessToken = "";
		account.accessSecret = "";
		account.userId = "";
		account.userName = "";
		// fatSecretClient can be null here, so its tokens are cleared only when it exists.
		if (account.fatSecretClient != null) {
			account.fatSecretClient.setToken("");
			account.fatSecretClient.setTokenSecret("");
		}
		// Server and person ids are written again so the stored record stays tied to this provider
		// and the current person after its other fields are blanked.
		account.account.setServerId(account.authType);
		account.account.setPersonId(account.dataManager.getPersonId());
		account.account.setActive(false);
		account.account.setAutoSync(false);
		account.account.setToken("");
		account.account.setTokenSecret("");
		account.account.setAccountHolder("");
		account.account.setRecordName("");
		account.dataManager.putServer(account.account);
		account.userControl.setInput("");
	}
}
