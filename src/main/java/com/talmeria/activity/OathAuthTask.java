/*
 * Second OAuth step for FatSecret. onPreExecute shows a cancelable progress dialog. doInBackground
 * exchanges the request token stored by OauthRequestTask, plus the verifier, for access tokens and
 * stores them on both the account and its fatSecretClient. onPostExecute dismisses the dialog and
 * either shows the profile's weight details or broadcasts the web server error. Any failure in the
 * background step ends in that error broadcast, which OathErrorReceiver handles.
 */
package com.talmeria.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.myfitnesscompanion.R;

import java.util.Map;

/**
 * FatSecret: trades the request token and verifier for the access token, then reads the profile
 * for the account details dialog.
 */
final class OathAuthTask extends AsyncTask<Object, Object, Map<String, String>> {

	final ServerOathAccount account;

	private final String verifier;

	OathAuthTask(ServerOathAccount account, String verifier) {
		this.account = account;
		this.verifier = verifier;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		account.progressDialog = ProgressDialog.show(account, "", account.getString(R.string.progress_dialog_retrieve_user), true, true);
	}

	@Override
	protected Map<String, String> doInBackground(Object... params) {
		try {
			Map<String, String> tokens = account.fatSecretClient.getAccessToken(account.requestToken, account.requestSecret, verifier);
			// A missing oauth_token means the exchange failed. Nothing is stored, and the error
			// path runs.
			if (tokens.get("oauth_token") == null) {
				return null;
			}
			account.accessToken = tokens.get("oauth_token");
			account.accessSecret = tokens.get("oauth_token_secret");
			// The access token and secret are set on the client before getProfile is called on
			// that same client.
			account.fatSecretClient.setToken(account.accessToken);
			account.fatSecretClient.setTokenSecret(account.accessSecret);
			return account.fatSecretClient.getProfile();
		} catch (Exception e) {
			Log.e("MFC", "ServerOathAccount: OathAuthTask", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Map<String, String> profile) {
		// The dialog may already be gone, because it was shown as cancelable and the user may have
		// dismissed it.
		if (account.progressDialog != null && account.progressDialog.isShowing()) {
			account.progressDialog.dismiss();
		}
		if (profile == null) {
			account.sendBroadcast(new Intent("com.talmeria.webserver.error"));
			return;
		}
		// A profile without a weight answers no values.
		account.showFatSecretDetails(text(profile, "weight_measure"), text(profile, "last_weight_date_int"), text(profile, "last_weight_kg"));
	}

	/**
	 * A missing key becomes an empty string rather than null.
	 */
	private static String text(Map<String, String> profile, String key) {
		return profile.containsKey(key) ? profile.get(key) : "";
	}
}
