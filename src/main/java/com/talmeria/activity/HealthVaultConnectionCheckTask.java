/*
 * Checks for internet access off the UI thread. When there is none, onPostExecute passes the
 * no_connection text to com.android.a.a_2.a and also records an error for the activity.
 */
package com.talmeria.activity;

import android.os.AsyncTask;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

final class HealthVaultConnectionCheckTask extends AsyncTask<Object, Object, Void> {

	final ImportExportHealthVault vault;

	private Exception connectionException = null;

	HealthVaultConnectionCheckTask(ImportExportHealthVault vault) {
		this.vault = vault;
	}

	@Override
	protected Void doInBackground(Object... params) {
		if (AppUtil.isConnectedToInternet(vault) == false) {
			connectionException = new Exception(vault.getString(R.string.server_no_internet_connection));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (connectionException != null) {
			com.android.a.a_2.a(vault, vault.getString(R.string.no_connection), vault, com.android.a.a_2.b);
			// The error text is stored before postErrorDialog is called, so it is already set when
			// that call runs.
			vault.errorMessage = vault.getString(R.string.server_no_internet_connection);
			vault.postErrorDialog();
		}

	}

}
