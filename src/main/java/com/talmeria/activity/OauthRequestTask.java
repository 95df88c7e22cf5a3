/*
 * First OAuth step for ServerOathAccount. With a connection, it asks the provider chosen by
 * authType for a request token and gets the authorize URL, storing the request token or the
 * consumer and provider on the account for the later steps. onPostExecute then takes one of three
 * paths. Offline shows the no-connection bar and resets the switch. A null URL broadcasts the web
 * server error. A URL opens OathVerification. An unknown auth type or any exception yields a null
 * URL.
 */
package com.talmeria.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.talmeria.fatsecret.FatSecretApi;
import com.talmeria.fitbit.FitbitClient;
import com.talmeria.util.AppUtil;
import com.talmeria.withings.WithingsApi;
import com.myfitnesscompanion.R;

import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Gets an OAuth request token and opens the provider's authorize page (request 100). FatSecret
 * uses its own client; Fitbit and Withings go through signpost's consumer and provider, which
 * FitBitAuthTask and AccountAuthTask use again for the access token.
 */
final class OauthRequestTask extends AsyncTask<Object, Object, String> {

	// The provider sends the browser here with oauth_token and oauth_verifier (and, for Withings,
	// userid) in the query; OauthWebViewClient picks them up.
	static final String CALLBACK = "http://localhost/oauth_callback";

	final ServerOathAccount account;

	/**
	 * Set on the worker thread and read in onPostExecute, to tell a missing connection apart from
	 * a failed request, since both return null.
	 */
	private boolean offline = false;

	OauthRequestTask(ServerOathAccount account) {
		this.account = account;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		account.progressDialog = ProgressDialog.show(account, "", account.getString(R.string.progress_dialog_connecting), true, true);
	}

	@Override
	protected String doInBackground(Object... params) {
		// Checked before any network call, so an offline device never contacts a provider.
		if (!AppUtil.isConnectedToInternet(account)) {
			offline = true;
			return null;
		}
		try {
			switch (account.authType) {
			case 1:
				Map<String, String> tokens = account.fatSecretClient.getRequestToken();
				// For FatSecret, the token and secret go on the account because OathAuthTask
				// exchanges them later.
				account.requestToken = tokens.get("oauth_token");
				account.requestSecret = tokens.get("oauth_token_secret");
				if (account.requestToken != null) {
					// For example, a request token T gives authHost followed by
					// /oauth/authorize?oauth_token=T.
					return FatSecretApi.authHost + "/oauth/authorize?oauth_token=" + account.requestToken;
				}
				// A null request token breaks out to the null return, which becomes the error
				// broadcast.
				break;
			case 3:
				account.consumer = new CommonsHttpOAuthConsumer("YOUR_FITBIT_CONSUMER_KEY", "YOUR_FITBIT_CONSUMER_SECRET");
				account.provider = new CommonsHttpOAuthProvider(FitbitClient.apiHost + "/oauth/request_token",
						FitbitClient.apiHost + "/oauth/access_token", FitbitClient.authHost + "/oauth/authorize");
				// signpost returns the authorize URL carrying the request token, and keeps the
				// token and secret on the consumer for the access step.
				return account.provider.retrieveRequestToken(account.consumer, CALLBACK);
			case 6:
				account.consumer = new CommonsHttpOAuthConsumer("YOUR_WITHINGS_CONSUMER_KEY", "YOUR_WITHINGS_CONSUMER_SECRET");
				account.provider = new CommonsHttpOAuthProvider(WithingsApi.authHost + "/account/request_token",
						WithingsApi.authHost + "/account/access_token", WithingsApi.authHost + "/account/authorize");
				return account.provider.retrieveRequestToken(account.consumer, CALLBACK);
			}
		} catch (Exception e) {
			Log.e("MFC", "ServerOathAccount: OauthRequestTask", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String url) {
		if (account.progressDialog != null && account.progressDialog.isShowing()) {
			account.progressDialog.dismiss();
		}
		if (offline) {
			// The undo bar's retry runs the authentication again.
			account.authAction = ServerOathAccount.AUTHENTICATION;
			// The switch returns to the stored state because no link was made.
			account.activeSwitch.setChecked(account.active);
			com.android.a.a_2.a(account, account.getString(R.string.no_connection), account, com.android.a.a_2.b);
		} else if (url == null) {
			account.sendBroadcast(new Intent("com.talmeria.webserver.error"));
		} else {
			Intent intent = new Intent(account, OathVerification.class);
			intent.putExtra("com.talmeria.activity.server", account.authType);
			intent.putExtra("com.talmeria.oauth.url", url);
			// Request code 100 lets ServerOathAccount's result handling match the reply from this
			// screen.
			account.startActivityForResult(intent, 100);
		}
	}
}
