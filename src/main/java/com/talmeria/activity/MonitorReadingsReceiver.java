/*
 * Broadcast receiver bound to a MonitorReadings screen that reacts to app broadcasts by their
 * action string. Processed or downloaded readings replace the screen's reading list and trigger
 * loadReadings. Import, upload and sync-failure actions reload the list, call c() on the
 * pull-to-refresh attacher or show toasts. The processed-reading check stands apart from the
 * following if/else chain, which matches each remaining action at most once.
 */
package com.talmeria.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.talmeria.data.BioReading;
import com.talmeria.data.DataStore;
import com.talmeria.data.PatientRecord;
import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.ArrayList;

final class MonitorReadingsReceiver extends BroadcastReceiver {
	final MonitorReadings readings;
	
	MonitorReadingsReceiver(MonitorReadings monitorReadings) {
		readings = monitorReadings;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.talmeria.action.reading.processed")) {
			Reading myReading = (Reading) intent.getExtras().getSerializable("com.talmeria.action.reading.processed");
			// The progress dialog is closed only when one is open and the processed reading
			// belongs to this screen's monitor type. The downloaded list carried in the same
			// intent then replaces the screen's readings.
			if ((readings.progressDialog != null) && (myReading.getMonitorId() == readings.monitorType)) {
				readings.progressDialog.cancel();
				MonitorReadings.clearProgressDialog(readings);
				ArrayList<Reading> downloadedReadings = (ArrayList<Reading>) intent.getExtras().getSerializable("com.talmeria.action.downloaded.readings");
				readings.readings = downloadedReadings;
				readings.loadReadings();
			}
			// Monitor type 8 may show a zone dialog for the processed value
			if (myReading.getMonitorId() == 8) {
				if (DataStore.getMonitor2(8).isActionPlanActive()) {
					AppUtil.showAsthmaZoneDialog(readings, AppUtil.stringToInt(myReading.getReading1()));
				}
			}
		}
		if (intent.getAction().equals("com.talmeria.action.downloaded.readings")) {
			ArrayList<Reading> downloadedReadings = (ArrayList<Reading>) intent.getExtras().getSerializable("com.talmeria.action.downloaded.readings");
			readings.readings = downloadedReadings;
			readings.loadReadings();
		} else if (intent.getAction().equals("com.talmeria.action.import.completed")) {
			readings.loadReadings();
			// HONEYCOMB_MR2 is API 13, so the attacher is only touched on API 14 and above.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				readings.pullToRefreshAttacher.c();
			}
		} else if (intent.getAction().equals("com.talmeria.action.reading.uploaded")) {
			AppUtil.showToast(readings, readings.getString(R.string.server_succesfully_uploaded_measurement));
		} else if (intent.getAction().equals("com.talmeria.action.reading.notuploaded")) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				readings.pullToRefreshAttacher.c();
			}
			AppUtil.showToast(readings, readings.getString(R.string.server_can_not_sync_data));
		} else if (intent.getAction().equals("com.talmeria.server.user.not.authenticated")) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				readings.pullToRefreshAttacher.c();
			}
			AppUtil.showToast(readings, readings.getString(R.string.healthvault_user_not_authenticated));
		} else if (intent.getAction().equals("com.talmeria.action.validated.account")) {
			PatientRecord patient=null;
			patient = (PatientRecord)intent.getExtras().getSerializable("com.talmeria.action.validated.account");
			// A visit count of 2 gives no toast, and any other count shows the patient's message.
			switch (patient.getVisitCount()) {
			case 2:
				// nothing to report
				break;
			default:
				AppUtil.showToast(context, patient.getMessage());
				break;
			}
		} else if (intent.getAction().equals("com.talmeria.action.show.toast")) {
			// The message is read from an extra whose key is the same string as the action.
			String msg = intent.getExtras().getString("com.talmeria.action.show.toast");
			AppUtil.showToast(context, msg);
		}
	}
}
