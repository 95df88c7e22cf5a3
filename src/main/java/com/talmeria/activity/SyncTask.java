/*
 * Runs the import of pending data for the activity's monitor type off the main thread, or settles
 * on a code that explains why it did not. doInBackground picks one of four result codes and
 * onPostExecute shows the matching message. Before any of this, onPreExecute calls b() on the
 * adapter's undoBar when an adapter exists.
 */
package com.talmeria.activity;

import android.os.AsyncTask;
import android.os.Build;

import com.myfitnesscompanion.R;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

//sync pending data to server
final class SyncTask extends AsyncTask<Object, Object, Object> {
	final MonitorReadings readings;
	
	SyncTask(MonitorReadings readings) {
		this.readings = readings;
	}
	
    @Override
	protected final Object doInBackground(Object... params) {	
    	int result; int success = 0; int noserver = 1; int premium = 2;int nonews = 3;
    	// Checks run in order: a hidden 11th options-menu item gives 1, monitor type 19 without a
    	// premium license gives 2, a connection runs the import and gives 0, and no connection
    	// gives 3.
    	if (!this.readings.optionsMenu.getItem(10).isVisible()) result = noserver;
    	else if (!AppConfig.premiumLicense && this.readings.monitorType == 19) result = premium; //only premium users allowed
    	else if (AppUtil.isConnectedToInternet(this.readings)) {
    		AppUtil.importPendingData(this.readings, this.readings.monitorType);
    		result = success;
    	} else result = nonews; //no internet available
	    return result; //look at this result in onpostexecute        	
	}
    
    @Override
	protected final void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Result 0 returns early and skips the refresh call at the end, so only codes 1 to 3 reach
        // it.
        switch ((Integer)result) {
        	case 0: return;
        	case 1:
            	AppUtil.showToastWithOptions(this.readings, this.readings.getString(R.string.no_server_configured), false, true);
        		break;
        	case 2:
        		AppUtil.showToastWithOptions(this.readings, this.readings.getString(R.string.available_to_premium_subscribers), false, true);
        		break;
        	case 3:
        		MonitorReadings.showNoConnection(this.readings);
		    	break;
        }
        if (Build.VERSION.SDK_INT > 13) readings.pullToRefreshAttacher.c();
    }
    
    @Override
    protected final void onPreExecute() { //clean out the undo cache
		super.onPreExecute();
		if (this.readings.readingsAdapter != null) this.readings.readingsAdapter.undoBar.b();
    }
}
