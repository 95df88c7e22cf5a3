/*
 * Decides on a background thread whether a server import can start for the activity's current
 * list, and if so sends the import broadcast. The integer result then picks what onPostExecute
 * shows. The checks run in a fixed order, so a list whose server menu item is hidden reports 1
 * even when the premium or connection checks would also fail.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.talmeria.data.DataStore;
import com.talmeria.data.PatientRecord;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

final class ImportCheckTask extends AsyncTask<Void, Void, Integer> {
	
	final SelectionListItems listItems;

	private ImportCheckTask(SelectionListItems activity) {
		listItems = activity;
	}

	// Package-level entry point to the private constructor
	ImportCheckTask(SelectionListItems activity, byte dummy) {
		this(activity);
	}

	@Override
	protected final void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// Result 0 returns before the pullToRefresh call below; ImportCompletedReceiver makes that
		// call when the completion broadcast arrives.
		switch (result) {
			case 0:
				return;
			case 1:
				AppUtil.showToastWithOptions(listItems, listItems.getString(R.string.no_server_configured), false, true);
				break;
			case 2:
			    AppUtil.showToastWithOptions(listItems, listItems.getString(R.string.available_to_premium_subscribers), false, true);
			    break;
			case 3:
				SelectionListItems.showNoConnection(listItems);
				break;
		    default:
		    	break;
	    }
        if (Build.VERSION.SDK_INT > 13) {
	        listItems.pullToRefresh.c();
        }
	}

	// 0 = import started, 1 = no server, 2 = premium only, 3 = no connection
	@Override
	protected final Integer doInBackground(Void... params) {
		// A hidden menu item 1 is read as no server configured; a null menu skips this check
		// entirely.
		if (listItems.menu != null && !listItems.menu.getItem(1).isVisible()) {
		    return 1;
		}
	    if (!AppConfig.premiumLicense && listItems.monitor == 30) {
	    	return 2;
	    }
		if (AppUtil.isConnectedToInternet(listItems)) {
			Intent importIntent = new Intent("com.talmeria.action.import");
			importIntent.putExtra("com.talmeria.activity.monitor", listItems.monitor);
			// Result 0 is returned even when the server from getServer2(2) is inactive, in which
			// case no broadcast is sent.
			PatientRecord server = DataStore.getServer2(2);
			if (server.isActive()) {
				importIntent.putExtra("com.talmeria.action.import", server);
				listItems.sendBroadcast(importIntent);
			}
			return 0;
		}
		return 3;
	}
}
