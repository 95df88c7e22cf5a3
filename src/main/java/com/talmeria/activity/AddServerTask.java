/*
 * Runs after an account is linked in ServerOathAccount. The background step checks the connection
 * and calls the client that authType selects. The UI step then either broadcasts a PatientRecord
 * carrying authType and the captured user id, or records SUBSCRIBE in authAction before calling
 * a_2.a with the no-connection text.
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
 * Subscribes the Fitbit or Withings account to the provider's change notifications and then asks
 * the service to register the account for them. Offline or refused, the undo bar offers a retry.
 */
final class AddServerTask extends AsyncTask<Object, Object, Boolean> {

	final ServerOathAccount account;

	// Taken when the task is made, so a reset that follows does not change what is subscribed.
	private final String userId;

	AddServerTask(ServerOathAccount account) {
		this.account = account;
		this.userId = account.userId;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		if (!AppUtil.isConnectedToInternet(account)) {
			return false;
		}
		try {
			switch (account.authType) {
			// Case 3 uses fitbitClient, and success means the answer has a non-null
			// subscriptionId.
			case 3:
				JSONObject fitbit = account.fitbitClient.addSubscription(userId);
				return !fitbit.isNull("subscriptionId");
			case 6:
				JSONObject withings = account.withingsClient.addSubscription();
				// A missing status reads as -1, so only an explicit status of 0 counts as success.
				return withings.optInt("status", -1) == 0;
			}
		} catch (Exception e) {
			Log.e("MFC", "ServerOathAccount: AddServerTask", e);
		}
		// Any other authType, and any exception, ends here as false.
		return false;
	}

	@Override
	protected void onPostExecute(Boolean added) {
		if (added) {
			PatientRecord server = new PatientRecord();
			server.setServerId(account.authType);
			server.setAccountHolder(userId);
			Intent intent = new Intent("com.talmeria.add.server.notification");
			intent.putExtra("com.talmeria.add.server.notification", server);
			account.sendBroadcast(intent);
		} else {
			account.authAction = ServerOathAccount.SUBSCRIBE;
			com.android.a.a_2.a(account, account.getString(R.string.no_connection), account, com.android.a.a_2.b);
		}
	}
}
