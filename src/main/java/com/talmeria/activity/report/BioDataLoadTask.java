/*
 * Loads a reading's bio-data file off the UI thread and turns it into a chart on the owning
 * ReportChartBioData screen, which also serves as the Context. onPreExecute runs first on the UI
 * thread: it shows a cancelable spinner and paints the chart container black. doInBackground reads
 * the file into chart.readings, stores it on chart.reading and builds the series. onPostExecute
 * then shows either a no-data toast or the chart, and always dismisses the spinner. Every result
 * passes through fields of chart, never through the task's return value.
 */
package com.talmeria.activity.report;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

/*-----------------------------------
 * Async task for doInBackground processing
 *-----------------------------------
 */
final class BioDataLoadTask extends AsyncTask<Reading, Void, Void> {
	final ReportChartBioData chart;
    private Context context;
    private ProgressDialog progressDialog;

    BioDataLoadTask(ReportChartBioData rc) {
		chart = rc;
	}

	@Override
    protected final Void doInBackground(Reading... readings) {
		// Only the first argument is used, so execute must be given at least one Reading.
		Reading reading = readings[0];
		chart.readings = AppUtil.readBioDataFromFile(reading.getBioDataFile());
		chart.reading.setBioData(chart.readings);
		chart.loadSeries(chart.readings);
		return null;
    }
	
    @Override
    protected final void onPostExecute(Void result) {
    	try {
	        super.onPostExecute(result);
	        // Any exception here, including a null readings list, is only logged, and control
	        // still reaches the dismiss below.
	        if (chart.readings.size() == 0) {
	        	Toast.makeText(context, context.getString(R.string.no_data), Toast.LENGTH_LONG).show();
	        }
	        else {
		        chart.generateChart();
	        }
    	} catch (Exception e1) {
    		Log.e("MFC", "ReportChart: onPostExecute: " + e1);
    	}

        progressDialog.dismiss();
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        context = chart;
        progressDialog = ProgressDialog.show(context,
                 "", chart.getString(R.string.loading_data), true, true);
        chart.chartLayout = (LinearLayout) chart.findViewById(R.id.report_chart_graph);
        chart.chartLayout.setBackgroundColor(Color.BLACK);
    }
}
