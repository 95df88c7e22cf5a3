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
		distribution.readings = AppUtil.readReadingsFromFile(reading.getFilePath());
		return null;
    }
	
    @Override
    protected final void onPostExecute(Void result) {
    	try {
	        super.onPostExecute(result);
	        
	        ReportPieSp02Distribution.resetViews(distribution);

        	if (distribution.readings.size() == 0) {
		        progressDialog.dismiss();
		        Toast.makeText(context, context.getString(R.string.no_data),
		                Toast.LENGTH_LONG).show();
		        return;
        	}
        	
        	ReportPieSp02Distribution.applyDistribution(distribution, distribution.readings);
        	distribution.renderChart();
        	
        	distribution.titleView.setText(distribution.titleText);

        	distribution.spo2StatsView.setText(distribution.getString(R.string.max_min_avg)
        		.replace("991", distribution.maxSpo2)
        		.replace("992", distribution.minSpo2)
        		.replace("993", distribution.avgSpo2));
        	distribution.pulseStatsView.setText(distribution.getString(R.string.max_min_avg)
            		.replace("991", distribution.maxPulse)
            		.replace("992", distribution.minPulse)
            		.replace("993", distribution.avgPulse));

        	distribution.valueView1.setText(distribution.valueText1);
        	distribution.valueView2.setText(distribution.valueText2);
        	distribution.valueView3.setText(distribution.valueText3);
        	distribution.valueView4.setText(distribution.valueText4);
        	distribution.valueView5.setText(distribution.valueText5);
        	distribution.valueView6.setText(distribution.valueText6);
        	distribution.valueView7.setText(distribution.valueText7);
        	distribution.valueView8.setText(distribution.valueText8);
        	distribution.valueView9.setText(distribution.valueText9);
        	distribution.valueView10.setText(distribution.valueText10);
        	distribution.valueView11.setText(distribution.valueText11);
        	distribution.valueView12.setText(distribution.valueText12);
        } catch (Exception e1) {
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
