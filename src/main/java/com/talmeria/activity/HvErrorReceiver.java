/*
 * On the web server error action, calls a_2.a with the no-connection text and then
 * refreshControls, so the screen is redrawn from the account's current fields. Other actions are
 * ignored.
 */
package com.talmeria.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.myfitnesscompanion.R;

/**
 * Receives the web server error broadcast while the HealthVault account screen is shown.
 */
final class HvErrorReceiver extends BroadcastReceiver {

	final ServerMicrosoftHVAccount account;

	HvErrorReceiver(ServerMicrosoftHVAccount account) {
		this.account = account;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if ("com.talmeria.webserver.error".equals(intent.getAction())) {
			com.android.a.a_2.a(account, account.getString(R.string.no_connection), account, com.android.a.a_2.b);
			account.refreshControls();
		}
	}
}
