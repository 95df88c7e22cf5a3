/*
 * Loads the bio readings of one Reading in the background and hands them to a MeasurementDetail
 * screen. onPreExecute shows an indeterminate progress dialog that cannot be cancelled.
 * doInBackground fills detail.items and detail.stats from the first Reading passed to execute.
 * onPostExecute then dismisses the dialog and has the detail build its rows for that reading's
 * monitor.
 */
package com.talmeria.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.talmeria.data.BioReading;
import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.ArrayList;

final class LoadDataTask extends AsyncTask<Reading, Void, Void> {
	private ProgressDialog progressDialog;
	Reading reading;
	final MeasurementDetail detail;

	LoadDataTask(MeasurementDetail detail) {
		this.detail = detail;
	}

	@Override
	protected Void doInBackground(Reading... readingArray) {
		reading = readingArray[0];
		if (reading.getBioDataFile() != null) {
			detail.getApplicationContext();
			detail.items = AppUtil.readBioDataFromFile(reading.getBioDataFile());
		} else {
			detail.items = new ArrayList<BioReading>();
		}
		detail.stats = AppUtil.summarizeBioReadings(detail.items);
		return null;
	}

	@Override
	protected final void onPostExecute(Void result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		detail.populateRows(reading.getMonitorId());
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(detail, "", detail.getString(R.string.loading_data), true, false);
	}

}
