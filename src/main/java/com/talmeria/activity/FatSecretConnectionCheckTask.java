/*
 * Checks for internet access off the UI thread. When there is none, onPostExecute, back on the UI
 * thread, passes the activity and the no_connection text to com.android.a.a_2.a.
 */
package com.talmeria.activity;

import android.os.AsyncTask;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

final class FatSecretConnectionCheckTask extends AsyncTask<Object, Object, Void> {

	final ImportFatSecret secret;

	private Exception connectionException = null;

	FatSecretConnectionCheckTask(ImportFatSecret secret) {
		this.secret = secret;
	}

	@Override
	protected Void doInBackground(Object... params) {
		if (AppUtil.isConnectedToInternet(secret) == false) {
			// Only whether this is non-null matters later; its message is not shown here.
			connectionException = new Exception(secret.getString(R.string.server_no_internet_connection));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (connectionException != null) {
			com.android.a.a_2.a(secret, secret.getString(R.string.no_connection), secret, com.android.a.a_2.b);
		}

	}

}
