/*
 * Builds a monitor report in the background and then offers it for sending by mail. onPreExecute
 * binds the context and shows a horizontal progress dialog. doInBackground passes the
 * ExportExcel's data manager and records to AppUtil.exportMonitorReport, along with a
 * ReportProgressHandler that moves the dialog. onPostExecute closes the dialog, opens a send
 * chooser with the report file attached and hides the status control.
 */
package com.talmeria.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.io.File;

/**
 * Task for generating a report.
 */
final class GenerateReportTask extends AsyncTask<Integer, Object, Void> {

	ProgressDialog progressDialog;
	
	private Context context;
	private int monitorIndex;
	private String reportPath;
	int maxRecords;
	final ExportExcel exportExcel;
	/**
	 * Created together with the task, so this handler is bound to the Looper of the thread that
	 * constructs the task.
	 */
	private final Handler progressHandler = new ReportProgressHandler(this);

	GenerateReportTask(ExportExcel exportExcel) {
		this.exportExcel = exportExcel;
	}

	@Override
	protected Void doInBackground(Integer... params) {
		// params[0] is the monitor index; onPostExecute reads it again to look up the monitor's
		// name.
		monitorIndex = params[0];
		reportPath = AppUtil.exportMonitorReport(context, progressHandler, exportExcel.dataManager, monitorIndex, exportExcel.records);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		try {
			super.onPostExecute(result);
			progressDialog.dismiss();

			String monitorName = AppUtil.getArrayItem(context, R.array.monitors, monitorIndex);
			// An empty name falls back to the combined_report text.
			if (monitorName.length() <= 0)
				monitorName = exportExcel.getString(R.string.combined_report);

			//
			// Send mail with the file as attachment
			//
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/html");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, new StringBuilder(context.getString(R.string.mail_subject_readings)).append(" ").append(monitorName).toString());
			// A null reportPath makes new File throw. The catch below only logs it, and by then
			// the dialog is already dismissed.
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(reportPath)));
			sendIntent.putExtra(Intent.EXTRA_TEXT, monitorName);
			context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.mail_title)));
			
			exportExcel.statusControl.setVisibility(View.GONE);
			
		} catch (Exception ex) {
			Log.e("MFC", "GenerateReport: onPostExecute: " + ex);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// This must run before doInBackground, which passes this context on to the export.
		this.context = exportExcel;
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(exportExcel.getString(R.string.generating_report));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
}
