/*
 * Checks for an internet connection off the UI thread and acts on a missing connection once back
 * on the UI thread. doInBackground returns nothing; the outcome is carried in a field.
 */
package com.talmeria.activity;

import android.os.AsyncTask;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

final class WithingsImportTask extends AsyncTask<Object, Object, Void> {

	final ImportWithings withings;

	/**
	 * Written in doInBackground and read in onPostExecute. AsyncTask orders these two calls, so
	 * the field needs no locking.
	 */
	private Exception connectionException = null;

	WithingsImportTask(ImportWithings withings) {
		this.withings = withings;
	}

	@Override
	protected Void doInBackground(Object... params) {
		// Runs off the UI thread. Only the presence of the exception is checked later.
		if (AppUtil.isConnectedToInternet(withings) == false) {
			connectionException = new Exception(withings.getString(R.string.server_no_internet_connection));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread, so it may open the no-connection prompt.
		super.onPostExecute(result);

		if (connectionException != null) {
			com.android.a.a_2.a(withings, withings.getString(R.string.no_connection), withings, com.android.a.a_2.b);
		}

	}

}
