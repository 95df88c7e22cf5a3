/*
 * Fitbit sign-in step for ServerOathAccount, run in three phases. A progress dialog opens first.
 * The background phase exchanges the verifier for the token and reads the profile. The UI phase
 * then either broadcasts the web server error or calls showFitbitDetails. Token, secret, client,
 * user id and user name are written straight into account, where AddServerTask later reads the
 * client and user id.
 */
package com.talmeria.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.talmeria.fitbit.FitbitClient;
import com.myfitnesscompanion.R;

import org.json.JSONObject;

/**
 * Fitbit: trades the verifier for the access token, then reads the user's profile for the account
 * details dialog.
 */
final class FitBitAuthTask extends AsyncTask<Object, Object, JSONObject> {

	final ServerOathAccount account;

	private final String verifier;

	FitBitAuthTask(ServerOathAccount account, String verifier) {
		this.account = account;
		this.verifier = verifier;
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
			account.fitbitClient = new FitbitClient(account, "YOUR_FITBIT_CONSUMER_KEY", "YOUR_FITBIT_CONSUMER_SECRET",
					account.accessToken, account.accessSecret);
			// Unlike the Withings step, the user id here comes from the profile's encodedId and
			// not from the caller.
			JSONObject user = account.fitbitClient.getProfile().getJSONObject("user");
			account.userId = user.getString("encodedId");
			account.userName = user.getString("fullName");
			return user;
		} catch (Exception e) {
			Log.e("MFC", "ServerOathAccount: FitBitAuthTask", e);
		}
		// A null result, from any exception along the way, makes onPostExecute broadcast the web
		// server error.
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
		account.showFitbitDetails(user.optString("memberSince"), account.userName, user.optString("dateOfBirth"));
	}
}
