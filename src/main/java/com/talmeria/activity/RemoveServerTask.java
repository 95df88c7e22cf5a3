/*
 * doInBackground checks connectivity, then calls the client that matches account.authType and
 * turns its answer into a Boolean. onPostExecute either broadcasts a PatientRecord naming the
 * server id and account holder, or sets authAction to REVOKE before showing the no-connection
 * text.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.talmeria.data.PatientRecord;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import org.json.JSONObject;

/**
 * Ends the Fitbit or Withings change notifications of the account and then asks the service to
 * unregister the account. Offline or refused, the undo bar offers a retry.
 */
final class RemoveServerTask extends AsyncTask<Object, Object, Boolean> {

	final ServerOathAccount account;

	// Taken when the task is made, so a reset that follows does not change what is revoked.
	private final String userId;

	RemoveServerTask(ServerOathAccount account) {
		this.account = account;
		this.userId = account.userId;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		if (!AppUtil.isConnectedToInternet(account)) {
			return false;
		}
		try {
			// Only authType 3, through fitbitClient, and authType 6, through withingsClient, are
			// handled; any other type falls through to false.
			switch (account.authType) {
			case 3:
				return account.fitbitClient.removeSubscription(userId);
			case 6:
				JSONObject withings = account.withingsClient.revokeSubscription();
				// A missing status counts as -1, so only an explicit status of 0 means success.
				return withings.optInt("status", -1) == 0;
			}
		} catch (Exception e) {
			// An exception from either client is logged and reported as false, which leads to the
			// retry path.
			Log.e("MFC", "ServerOathAccount: RemoveServerTask", e);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean removed) {
		if (removed) {
			PatientRecord server = new PatientRecord();
			server.setServerId(account.authType);
			server.setAccountHolder(userId);
			Intent intent = new Intent("com.talmeria.remove.server.notification");
			intent.putExtra("com.talmeria.remove.server.notification", server);
			account.sendBroadcast(intent);
		} else {
			account.authAction = ServerOathAccount.REVOKE;
			com.android.a.a_2.a(account, account.getString(R.string.no_connection), account, com.android.a.a_2.b);
		}
	}
}
