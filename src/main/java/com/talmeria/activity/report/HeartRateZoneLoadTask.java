/*
 * Reads a reading's bio-data file in the background and has ReportPieHeartRateZone compute
 * heart-rate zone statistics from it. The zone table and pie chart are then shown on the UI
 * thread. The parsed entries are kept in a field so onPostExecute can test whether anything was
 * read. context is set in onPreExecute and used only for the no-data toast.
 */
package com.talmeria.activity.report;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.talmeria.data.BioReading;
import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.List;

/*-----------------------------------
 * Async task for doInBackground processing
 *-----------------------------------
 */
final class HeartRateZoneLoadTask extends AsyncTask<Reading, Void, Void> {
    final ReportPieHeartRateZone zone;
    private Context context;
    private List<BioReading> entries;
    private ProgressDialog progressDialog;

    HeartRateZoneLoadTask(ReportPieHeartRateZone hrz) {
		zone = hrz;
	}

	@Override
    protected final Void doInBackground(Reading... readings) {
		Reading reading = readings[0];
		zone.getApplicationContext();
		entries = AppUtil.readBioDataFromFile(reading.getBioDataFile());
		zone.computeZoneStats(entries);
		return null;
    }
	
    @Override
    protected final void onPostExecute(Void result) {
    	try {
	        super.onPostExecute(result);
	        
	        // The zone table is shown even when no entries were read; only drawChart is skipped in
	        // that case.
	        zone.showZoneTable();

        	if (entries.size() == 0) {
		        progressDialog.dismiss();
		        Toast.makeText(context, context.getString(R.string.no_data),
		                Toast.LENGTH_LONG).show();
		        // Returning here skips the dismiss at the end of the method, so the dialog is
		        // dismissed exactly once.
		        return;
        	}
        	
        	zone.drawChart();
        } catch (Exception e1) {
        	Log.e("MFC", "ReportChartHeartRateZone: onPostExecute: " + e1);
        }

        progressDialog.dismiss();
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        context = zone;
        progressDialog = ProgressDialog.show(zone,
                zone.getString(R.string.progress_dialog_wait),
                zone.getString(R.string.progress_dialog_retrieving_data), true, true);
    }
}
