/*
 * Runs in three steps. onPreExecute, on the UI thread, binds context to the MeasurementDetail
 * screen and shows a horizontal progress dialog. doInBackground loads the reading's bio rows from
 * its file and exports a report to reportPath. onPostExecute frees the rows, closes the dialog and
 * starts the share chooser with that file. Progress travels from the export through
 * progressHandler to the dialog, and the cancelled flag decides whether export and sharing happen.
 */
package com.talmeria.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.talmeria.data.BioReading;
import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a report for one reading in the background and then offers it through a share chooser.
 * Cancelling the progress dialog sets cancelled.
 */
final class ReadingReportTask extends AsyncTask<Reading, String, Void> {
	Context context;
	private String reportPath;
	ProgressDialog progressDialog;
	/**
	 * Set in doInBackground and read in onPostExecute for the monitor label; distinct from
	 * detail.reading, which only sizes the dialog.
	 */
	private Reading reading;
	List<BioReading> reportRows;
	boolean cancelled;
	@SuppressLint("HandlerLeak")
	private final Handler progressHandler = new ReadingReportProgressHandler(this);
	final MeasurementDetail detail;

	ReadingReportTask(MeasurementDetail detail) {
		this.detail = detail;
	}

	@Override
	protected Void doInBackground(Reading... readingRecords) {
		// Only the first reading passed to execute is used.
		reading = readingRecords[0];
		// Rows are read even when the dialog was already cancelled; they are simply released in
		// onPostExecute.
		reportRows = AppUtil.readBioDataFromFile(reading.getBioDataFile());
		// Cancellation is checked only here, after the rows are read. An export that has already
		// started runs to the end.
		if (!cancelled) {
			reading.setBioData(reportRows);
			// A reading with stored rows gets a single-reading report. Otherwise it is wrapped in
			// a one-element list and exported as a monitor report.
			if (reportRows.size() > 0) {
				reportPath = AppUtil.exportSingleReport(context, progressHandler, detail.monitorType, reading);
			} else {
				ArrayList<Reading> reportReadings = new ArrayList<Reading>(1);
				reportReadings.add(reading);
				reportPath = AppUtil.exportMonitorReport(context, progressHandler, detail.store, detail.monitorType, reportReadings);
			}
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Void result) {
		try {
			super.onPostExecute(result);
			// Rows are released once the report is done. The cancel listener may already have set
			// them to null.
			if (reportRows != null) {
				reportRows.clear();
				reportRows = null;
			}
			progressDialog.dismiss();
			if (!cancelled) {
				// Any exception while sharing is logged, not rethrown.
				String tags = AppUtil.getArrayItem(context, R.array.monitors, reading.getMonitorId());
				// The chooser offers the apps that handle ACTION_SEND for text/html, with the
				// report file as EXTRA_STREAM and the monitor name appended to the subject and
				// used as body.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/html");
				String subject = context.getString(R.string.mail_subject_readings) + " " + tags;
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				// reportPath is only set when the export ran, which this branch's check on
				// cancelled pairs with the one in doInBackground.
				Uri uri = Uri.fromFile(new File(reportPath));
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.putExtra(Intent.EXTRA_TEXT, tags);
				context.startActivity(Intent.createChooser(intent, context.getString(R.string.mail_title)));
			}
		} catch (Exception e) {
			Log.e("MFC", "GenerateReport: onPostExecute: " + e);
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		// The context is set here on the UI thread before doInBackground runs, because the export
		// there needs it.
		context = detail;
		progressDialog = new ProgressDialog(context);
		// Cancelable, so the back key can cancel the dialog while the export runs.
		progressDialog.setCancelable(true);
		progressDialog.setMessage(context.getString(R.string.generating_report));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		// The starting maximum is the record count narrowed to int. Progress messages may replace
		// it later.
		progressDialog.setMax((int) detail.reading.getBioDataSize());
		progressDialog.show();
		progressDialog.setOnCancelListener(new ReportCancelListener(this));
	}

}
