/*
 * Handles the web server error broadcast that OathAuthTask and OauthRequestTask send on failure.
 * Resetting activeSwitch to account.active undoes a switch change whose linking did not complete.
 */
package com.talmeria.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the web server error broadcast while an OAuth account screen is shown: the progress
 * dialog closes and the Active switch returns to the account's state.
 */
final class OathErrorReceiver extends BroadcastReceiver {

	final ServerOathAccount account;

	OathErrorReceiver(ServerOathAccount account) {
		this.account = account;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if ("com.talmeria.webserver.error".equals(intent.getAction())) {
			if (account.progressDialog != null && account.progressDialog.isShowing()) {
				account.progressDialog.dismiss();
			}
			account.activeSwitch.setChecked(account.active);
		}
	}
}
