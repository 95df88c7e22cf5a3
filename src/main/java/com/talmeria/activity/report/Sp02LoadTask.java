/*
 * Reads a reading's bio-data file into ReportPieSp02Distribution.readings in the background. The
 * rest runs on the UI thread in onPostExecute: computing the distribution, redrawing the pie chart
 * and filling the summary table. initRows runs before any row is written. calculateDistribution is
 * called before updateChart and before the summary and per-band string fields are copied into the
 * rows. With no readings, only the freshly initialised rows and a no-data toast appear.
 */
package com.talmeria.activity.report;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

/*-----------------------------------
 * Async task for doInBackground processing
 *-----------------------------------
 */
final class Sp02LoadTask extends AsyncTask<Reading, Void, Void> {
    final ReportPieSp02Distribution distribution;
    private Context context;
    private ProgressDialog progressDialog;

    Sp02LoadTask(ReportPieSp02Distribution ps) {
		distribution = ps;
	}

	@Override
    protected final Void doInBackground(Reading... readings) {
		Reading reading = readings[0];
		// Only the file read runs off the UI thread; all calculation happens later in
		// onPostExecute.
		distribution.readings = AppUtil.readBioDataFromFile(reading.getBioDataFile());
		return null;
    }
	
    @Override
    protected final void onPostExecute(Void result) {
    	try {
	        super.onPostExecute(result);
	        
	        ReportPieSp02Distribution.initRows(distribution);

        	if (distribution.readings.size() == 0) {
		        progressDialog.dismiss();
		        Toast.makeText(context, context.getString(R.string.no_data),
		                Toast.LENGTH_LONG).show();
		        // The early return skips the final dismiss, so the dialog is closed only once.
		        return;
        	}
        	
        	ReportPieSp02Distribution.calculateDistribution(distribution, distribution.readings);
        	distribution.updateChart();
        	
        	distribution.titleView.setText(distribution.summary);

        	// Tokens 991, 992 and 993 in the max_min_avg template are replaced by the maximum,
        	// minimum and average. The left cell gets the Sp02 values and the right cell gets the
        	// pulse values.
        	distribution.row2Left.setText(distribution.getString(R.string.max_min_avg)
        		.replace("991", distribution.maxSp02)
        		.replace("992", distribution.minSp02)
        		.replace("993", distribution.avgSp02));
        	distribution.row2Right.setText(distribution.getString(R.string.max_min_avg)
            		.replace("991", distribution.maxPulse)
            		.replace("992", distribution.minPulse)
            		.replace("993", distribution.avgPulse));

        	// Rows 3 to 8 each pair a percentage (middle cell) with a time (right cell) for one
        	// band, in the order normal, low, mild, moderate, moderate1, severe.
        	distribution.row3Middle.setText(distribution.normalPercent);
        	distribution.row3Right.setText(distribution.normalTime);
        	distribution.row4Middle.setText(distribution.lowPercent);
        	distribution.row4Right.setText(distribution.lowTime);
        	distribution.row5Middle.setText(distribution.mildPercent);
        	distribution.row5Right.setText(distribution.mildTime);
        	distribution.row6Middle.setText(distribution.moderatePercent);
        	distribution.row6Right.setText(distribution.moderateTime);
        	distribution.row7Middle.setText(distribution.moderate1Percent);
        	distribution.row7Right.setText(distribution.moderate1Time);
        	distribution.row8Middle.setText(distribution.severePercent);
        	distribution.row8Right.setText(distribution.severeTime);
        } catch (Exception e1) {
        	// A failure in any step leaves the later rows as initRows set them, and control still
        	// reaches the dismiss below.
        	Log.e("MFC", "ReportPieSp02Distribution: onPostExecute: " + e1);
        }

        progressDialog.dismiss();
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        context = distribution;
        progressDialog = ProgressDialog.show(context,
                 "", distribution.getString(R.string.loading_data), true, true);
    }
}
