/*
 * Queries readings off the UI thread, then on the UI thread binds them to the list and derives the
 * time range from them. An empty result instead stores a blank reading tagged with the account and
 * monitor.
 */
package com.talmeria.activity;

import android.content.Context;
import android.os.AsyncTask;

import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.Calendar;

final class LoadReadingsTask extends AsyncTask {
	final MonitorReadings readings;

	LoadReadingsTask(MonitorReadings activity) {
		readings = activity;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		MonitorReadings.queryReadings(readings);
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute((Long) result);
		readings.readingsAdapter = new ReadingAdapter(readings,
				(Context) readings, readings.readings);
		readings.listView.setAdapter(readings.readingsAdapter);
		// Free licenses get a warning toast once more than 50 readings are loaded.
		if (AppConfig.freeLicense && readings.readings.size() > 50) {
			AppUtil.showToastWithOptions((Context) readings,
					readings.getString(R.string.freeversion_limit), true, true);
		}
		if (readings.readings.size() > 0) {
			// always saving the latest time
			readings.database.putReading(
					(Reading) readings.readings.get(0),
					false);
			// Index 0 gives the end and the last index the start, so the list is taken as newest
			// first.
			readings.endTime = ((Reading) (Reading) readings.readings
					.get(0)).getDateTime().getTimeInMillis();
			readings.startTime = ((Reading) (Reading) readings.readings
					.get(readings.readings.size() - 1)).getDateTime()
					.getTimeInMillis();
			// The saved range only tracks unfiltered loads, so a filtered query does not overwrite
			// it.
			if (!readings.filterByTimeOfDay && !readings.filterByTime) {
				readings.savedStartTime = readings.startTime;
				readings.savedEndTime = readings.endTime;
			}
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(readings.startTime);
			// Fields 11 and 12 are hour of day and minute, so 7:05 in the evening becomes "19:05".
			readings.startTimeOfDay = String.format("%02d:%02d",
					calendar.get(11), calendar.get(12));
			calendar.setTimeInMillis(readings.endTime);
			readings.endTimeOfDay = String.format("%02d:%02d",
					calendar.get(11), calendar.get(12));
		} else {
			// no readings; save an empty reading for this account and monitor
			Reading reading = new Reading();
			reading.setPersonId(readings.accountId);
			reading.setMonitorId(readings.monitorType);
			readings.database.putReading(reading, false);
		}
	}
}
