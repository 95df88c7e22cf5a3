/*
 * Reloads readings for the chart's time range and draws them as a line chart on a ReportChart
 * screen. onPreExecute shows a cancelable wait dialog and finds the chart container, painting it
 * black. doInBackground adjusts startTime and endTime, writes them back to chart, loads readings
 * with the chart's time and time-of-day filters and prepares the chart data. onPostExecute runs on
 * the UI thread: it builds a view from chart.dataset, swaps it into the container, refreshes the
 * summary and toasts the reading count. Failures in either phase are sent to chart.tracker and
 * logged, and the dialog is dismissed in both cases.
 */
package com.talmeria.activity.report;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.myfitnesscompanion.R;

import java.util.Calendar;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;

/*-----------------------------------
 * Async task for doInBackground processing
 *-----------------------------------
 */
final class GenerateChartTask extends AsyncTask<Object, Void, Void> {
	final ReportChart chart;
    private ProgressDialog progressDialog;

    GenerateChartTask(ReportChart rc) {
		chart = rc;
	}

	@Override
    protected final Void doInBackground(Object... params) {
    	return generateChart();
    }
	
	private Void generateChart() {
		try {
			// Start of the first day
			Calendar startCal = Calendar.getInstance();
			// Hour, minute and millisecond are cleared. The result replaces chart.startTime, which
			// both loadReadings and setSummaryText read later.
			startCal.setTimeInMillis(chart.startTime);
			startCal.set(Calendar.HOUR_OF_DAY, 0);
			startCal.set(Calendar.MINUTE, 0);
			startCal.set(Calendar.MILLISECOND, 0);
			chart.startTime = startCal.getTimeInMillis();
			// End of the last day
			Calendar endCal = Calendar.getInstance();
			endCal.setTimeInMillis(chart.endTime);
			endCal.set(Calendar.HOUR_OF_DAY, 23);
			endCal.set(Calendar.MINUTE, 60);
			endCal.set(Calendar.MILLISECOND, 0);
			// The adjusted end replaces chart.endTime, so loading and the summary text use the
			// same bounds.
			chart.endTime = endCal.getTimeInMillis();
			int reportType = chart.reportType;
			int monitorType = chart.monitorType;
			chart.loadReadings(chart.startTime, chart.endTime, chart.filterByTime
					, chart.filterByTimeOfDay, chart.startTimeText, chart.endTimeText);
			// Loading and preparing the data run here, off the UI thread. Creating and attaching
			// the view is left to onPostExecute, which runs on the UI thread.
			chart.generateChart(chart.readings);
		} catch (Exception e) {
        	// Track errors
            chart.tracker.send(MapBuilder
                    .createException(new StandardExceptionParser(chart, null)
		                   .getDescription("ReportChart-GenerateChart-doInBackground: " 
		                   + e.getStackTrace(), e), false).build());
			Log.e("MFC", "GetReadings: ", e);
		}
    	return null;
    }
	
    @Override
    protected final void onPostExecute(Void result) {
    	try {
	        super.onPostExecute(result);
			GraphicalView mChartView = ChartFactory.getLineChartView(chart,
					chart.dataset, chart.buildRenderer());
			// Old views are removed first, so a rerun replaces the previous chart instead of
			// adding a second one to the container.
			chart.chartContainer.removeAllViews();
			chart.chartContainer.addView(mChartView);
			mChartView.repaint();
			chart.setSummaryText(chart.summary, chart.startTime,
					chart.endTime);
			Toast.makeText(
					chart,
					chart.getString(R.string.activity_title_monitor_readings) 
							+ ": " + chart.readings.size(), Toast.LENGTH_SHORT).show();
    	} catch (Exception e) {
        	// Track errors
            chart.tracker.send(MapBuilder
                    .createException(new StandardExceptionParser(chart, null)
		                   .getDescription("ReportChart-GenerateChart-onPostExecute: " 
		                   + e.getStackTrace(), e), false).build());
    		Log.e("MFC", "ReportChart: onPostExecute: " + e);
    	}

        // Reached both on success and after a caught exception, so the dialog closes either way.
        progressDialog.dismiss();
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(chart,
                chart.getString(R.string.progress_dialog_wait),
                chart.getString(R.string.progress_dialog_retrieving_data), true, true);
        chart.chartContainer = (LinearLayout) chart.findViewById(R.id.report_chart_graph);
        chart.chartContainer.setBackgroundColor(Color.BLACK);
    }
}
