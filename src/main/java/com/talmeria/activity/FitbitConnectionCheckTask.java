/*
 * Checks for internet access off the UI thread. When there is none, onPostExecute, back on the UI
 * thread, passes the activity and the no_connection text to com.android.a.a_2.a.
 */
package com.talmeria.activity;

import android.os.AsyncTask;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

final class FitbitConnectionCheckTask extends AsyncTask<Object, Object, Void> {

	final ImportExportFitbit fitbit;

	private Exception connectionException = null;

	FitbitConnectionCheckTask(ImportExportFitbit fitbit) {
		this.fitbit = fitbit;
	}

	@Override
	protected Void doInBackground(Object... params) {
		if (AppUtil.isConnectedToInternet(fitbit) == false) {
			// Only whether this is non-null matters later; its message is not shown here.
			connectionException = new Exception(fitbit.getString(R.string.server_no_internet_connection));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (connectionException != null) {
			com.android.a.a_2.a(fitbit, fitbit.getString(R.string.no_connection), fitbit, com.android.a.a_2.b);
		}

	}

}
