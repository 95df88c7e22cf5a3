/*
 * Works in three stages. onPreExecute builds and shows a non-cancelable horizontal progress dialog
 * sized to the activity's reading list. doInBackground hands the readings, the database and a
 * progress handler to AppUtil.exportMonitorReport and keeps the path it returns. onPostExecute
 * dismisses the dialog and sends the file as a text/html attachment through a chooser. While the
 * export runs, MonitorReportProgressHandler updates the same dialog. Any exception in the last
 * stage is sent to the analytics tracker and logged instead of propagating.
 */
package com.talmeria.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.io.File;

/**
 * Exports a monitor report off the UI thread behind a progress dialog, then offers the file
 * through a share chooser.
 */
final class MonitorReportTask extends AsyncTask {
	/**
	 * Created in onPreExecute and also updated by MonitorReportProgressHandler. It is null until
	 * the task starts.
	 */
	ProgressDialog progressDialog;
	/**
	 * The owning activity, which supplies the database, the reading list and the tracker.
	 */
	final MonitorReadings readings;
	/**
	 * Created with the task, so it is bound to the looper of the thread that constructs the task.
	 */
	private final Handler progressHandler = new MonitorReportProgressHandler(this);
	/**
	 * Written on the worker thread in doInBackground and read in onPostExecute, which AsyncTask
	 * runs after it.
	 */
	private int monitorType;
	private Context context;
	/**
	 * The path the export returned, used for the file attached to the share intent.
	 */
	private String reportPath;

	MonitorReportTask(MonitorReadings activity) {
		readings = activity;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		// Must be started with an Integer array whose first element is the monitor type.
		monitorType = ((Integer[]) params)[0];
		// context is set in onPreExecute, which always runs before this method.
		reportPath = AppUtil.exportMonitorReport(context, progressHandler,
				readings.database, monitorType, readings.readings);
		// The return value is not used because onPostExecute reads reportPath instead.
		return null;

	}

	@Override
	protected final void onPostExecute(Object result) {
		// Always null, because doInBackground returns null.
		Void void1 = (Void) result;
		// A null reportPath makes new File throw, so it ends up here; a failure before dismiss
		// leaves the dialog showing.
		try {
			super.onPostExecute(void1);
			progressDialog.dismiss();
			String monitorName = AppUtil.getArrayItem(context,
					R.array.monitors, monitorType);
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/html");
			// The subject is the readings mail subject, a space, then the monitor's name from
			// R.array.monitors at index monitorType.
			sendIntent.putExtra(
					Intent.EXTRA_SUBJECT,
					(new StringBuilder(String.valueOf(context.getString(R.string.mail_subject_readings))))
							.append(" ").append(monitorName).toString());
			sendIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(reportPath)));
			sendIntent.putExtra(Intent.EXTRA_TEXT, monitorName);
			context.startActivity(Intent.createChooser(sendIntent,
					context.getString(R.string.mail_title)));
		} catch (Exception ee) {
			// Reports the exception to analytics as non-fatal (false) before it is logged.
			readings.tracker.send(MapBuilder.createException(
					new StandardExceptionParser(readings, null).getDescription(
							(new StringBuilder(
									"MonitorReadings-GenerateReport-doInBackground: "))
									.append(ee.getStackTrace()).toString(), ee),
					Boolean.valueOf(false)).build());
			Log.e("MFC",
					(new StringBuilder("GenerateReport: onPostExecute: "))
							.append(ee).toString());
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		// The activity is the context for the dialog, the monitor name lookup and the chooser.
		context = (Context) (readings);
		progressDialog = new ProgressDialog(context);
		progressDialog
				.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(readings.getString(R.string.generating_report));
		// The reading count is the starting maximum, and the handler may replace it with
		// records_max.
		progressDialog.setMax(readings.readings.size());
		// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
}
