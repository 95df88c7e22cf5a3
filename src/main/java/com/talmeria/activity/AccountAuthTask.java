/*
 * Runs the Withings sign-in step for ServerOathAccount in three phases. A progress dialog opens
 * first. The background phase fills the account's token, secret, user id, client and user name.
 * The UI phase closes the dialog and then either broadcasts the web server error or shows the
 * account details. The fields are written on the background thread and read afterwards in
 * onPostExecute.
 */
package com.talmeria.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.talmeria.util.AppUtil;
import com.talmeria.withings.WithingsApi;
import com.myfitnesscompanion.R;

import org.json.JSONObject;

/**
 * Withings: trades the verifier for the access token, then reads the user returned with the
 * verifier for the account details dialog.
 */
final class AccountAuthTask extends AsyncTask<Object, Object, JSONObject> {

	final ServerOathAccount account;

	private final String verifier;

	private final String userId;

	AccountAuthTask(ServerOathAccount account, String verifier, String userId) {
		this.account = account;
		this.verifier = verifier;
		this.userId = userId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		account.progressDialog = ProgressDialog.show(account, "", account.getString(R.string.progress_dialog_retrieve_user), true, true);
	}

	@Override
	protected JSONObject doInBackground(Object... params) {
		try {
			account.provider.retrieveAccessToken(account.consumer, verifier);
			account.accessToken = account.consumer.getToken();
			account.accessSecret = account.consumer.getTokenSecret();
			account.userId = userId;
			account.withingsClient = new WithingsApi(account, "YOUR_WITHINGS_CONSUMER_KEY", "YOUR_WITHINGS_CONSUMER_SECRET",
					account.accessToken, account.accessSecret, userId);
			// Takes the first entry of body.users. A missing key or an empty array throws, which
			// ends in the catch with a null result.
			JSONObject user = account.withingsClient.getUser(userId).getJSONObject("body").getJSONArray("users").getJSONObject(0);
			account.userName = user.getString("firstname") + " " + user.getString("lastname");
			return user;
		} catch (Exception e) {
			Log.e("MFC", "ServerOathAccount: AccountAuthTask", e);
		}
		// Null tells onPostExecute that the step failed. Account fields written before the failure
		// stay written.
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject user) {
		if (account.progressDialog != null && account.progressDialog.isShowing()) {
			account.progressDialog.dismiss();
		}
		if (user == null) {
			account.sendBroadcast(new Intent("com.talmeria.webserver.error"));
			return;
		}
		// The birth date comes in seconds since 1970.
		account.showWithingsDetails(user.optString("id"), account.userName, AppUtil.formatDate(account, user.optLong("birthdate") * 1000L));
	}
}
