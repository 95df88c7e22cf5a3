/*
 * Runs SettingMonitor.convertStoredMeasurements in the background with the second and third
 * Integer parameters while an indeterminate, cancelable one-moment dialog is shown. It then
 * dismisses the dialog and finishes SettingMonitor.
 */
package com.talmeria.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.myfitnesscompanion.R;

final class SettingMonitorSaveTask extends AsyncTask {
	final SettingMonitor monitor;
	private ProgressDialog progressDialog;

	private SettingMonitorSaveTask(SettingMonitor monitor) {
		super();
		this.monitor = monitor;
	}

	SettingMonitorSaveTask(SettingMonitor monitor, byte ignored) {
		this(monitor);
	}

	@Override
	protected final Object doInBackground(Object... params) {
		// Callers must pass at least three Integers. Index 0 is still unboxed, so a null there
		// throws.
		Integer[] parameters = (Integer[]) params;
		// the first parameter is only unboxed, not passed on
		parameters[0].intValue();
		SettingMonitor.convertStoredMeasurements(monitor, parameters[1], parameters[2]);
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute((Void) result);
		progressDialog.dismiss();
		monitor.finish();
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(monitor, "", monitor.getString(R.string.one_moment), true, true);
	}
}
