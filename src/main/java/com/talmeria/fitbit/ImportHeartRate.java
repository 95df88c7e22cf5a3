/*
 * Runs as an AsyncTask. doInBackground walks the range one day at a time, fetches that day's heart
 * entries from FitbitClient, and passes each entry that has a logId to addHeartRateReading. That
 * method stores the entry as a cardio Reading unless a stored server-3 reading already carries its
 * sync key. The four counters are shared by the background loop and the progress messages sent to
 * the Handler. onPostExecute sends the last message with completed set, saves the sync time and
 * broadcasts the end. Both Calendar fields are changed as the loop runs.
 */
package com.talmeria.fitbit;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports the Fitbit heart rate entries of each day from startDate through endDate as cardio
 * readings. Duplicates are detected by sync key against readings already stored for server 3.
 */
public final class ImportHeartRate extends AsyncTask {
	/**
	 * Result of AppUtil.daysBetween over the range after endDate has moved one day on; sent as
	 * records_max in every message.
	 */
	private int totalCount;
	/**
	 * Counts empty days and every stored or duplicate entry, so a day with several entries adds
	 * more than one and the count can pass totalCount.
	 */
	private int processedCount;
	private int newCount;
	private int duplicateCount;
	
	private FitbitClient client;
	private Context context;
	private DataStore store; 
	private Calendar startDate;
	private Calendar endDate;
	/**
	 * May be null; sendProgress then sends nothing, and the import still runs.
	 */
	private Handler handler;
	
	/**
	 * The Calendar objects are kept as passed and advanced by the task, so the caller's instances
	 * change.
	 */
	public ImportHeartRate(Context context, FitbitClient client, Calendar startDate, Calendar endDate, Handler handler) {
		this.context = context;
		this.store = DataStore.getInstance(context);
		this.client = client;
		this.startDate = startDate;
		this.endDate = endDate;
		this.handler = handler;
	}
	
	/**
	 * Always returns null. With startDate on day 1 and endDate on day 3, endDate becomes day 4 and
	 * the loop requests days 1, 2 and 3, stopping when startDate reaches day 4.
	 */
	private Void importHeartRate() {
		try
		{
			// One day is added so the strict before() test includes the end day.
			this.endDate.add(Calendar.DAY_OF_WEEK, 1);
			this.totalCount = AppUtil.daysBetween(this.startDate, this.endDate);

			String date = "";
			JSONArray jsonArray;
			JSONObject json;
			
			while (this.startDate.getTime().before(this.endDate.getTime())) {
				// The day is sent to the client as yyyy-MM-dd text.
				date = AppUtil.formatWithPattern(this.startDate, "yyyy-MM-dd");
				// getJSONArray throws when the response has no "heart" array, and that ends the
				// import for all later days.
				jsonArray = this.client.getHeartRate(date).getJSONArray("heart");
				
				if (jsonArray.length() == 0) {
					// A day with no entries counts as processed.
					this.sendProgress(this.totalCount, this.processedCount++, this.newCount, this.duplicateCount, false);
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					json = jsonArray.getJSONObject(i);
					// Entries without a logId are skipped and not counted.
					if (!json.isNull("logId")) {
						this.addHeartRateReading(json, this.startDate);
					}
				}
				// Adding to DAY_OF_WEEK moves the date by one day and rolls month and year as
				// needed.
				this.startDate.add(Calendar.DAY_OF_WEEK, 1);
			}
		}
		catch(Exception e) {
			// Any exception stops the loop for all remaining days. onPostExecute still reports
			// completion.
			EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null).getDescription("Fitbit: ImportHeartRate: doInBackground " + 
					e.getStackTrace(), e), 
					Boolean.valueOf(false)).build());
		}

		return null;
	}
	
	/**
	 * The message comes from the handler, so it is delivered on that handler's thread, not on the
	 * background thread.
	 */
	private void sendProgress(int recordsMax, int processed, int newRecords, int duplicateRecords, boolean completed) {
	    if (this.handler != null) {
	    	Message message = handler.obtainMessage();
	    	Bundle bundle = new Bundle();
	    	bundle.putInt("records_max", recordsMax);
	    	bundle.putInt("records_processed", processed);
	    	bundle.putInt("records_new", newRecords);
	    	bundle.putInt("records_duplicate", duplicateRecords);
	    	bundle.putBoolean("records_completed", completed);
	    	message.setData(bundle);
			handler.sendMessage(message);
	    }
	}
	
	/**
	 * Reads all server-3 cardio readings of the current person on every call and compares sync
	 * keys without regard to case. The key holds no time, so two entries on one day with the same
	 * rate, such as 72 at two different times, count the second as a duplicate.
	 */
	private synchronized void addHeartRateReading(JSONObject json, Calendar date) {
		boolean duplicate = false;
		
		try
		{
			// A missing or non-numeric heartRate throws. The catch below then skips this entry
			// without counting it, and the day loop goes on.
			int heartRate = json.getInt("heartRate");
			String dateString = AppUtil.formatWithPattern(date, "yyyy-MM-dd");
			// The key is the heart rate followed by the yyyy-MM-dd date, the same format
			// ReadingUploadTask builds.
			String syncKey = heartRate + dateString;
			// reading type 4 (cardio) from server 3 (FitBit)
			ArrayList<Reading> readings = (ArrayList<Reading>)this.store.getReadingsByServer(DataStore.getPersonId(), 4, 3);
			
			for (Reading reading : readings) {
				if (reading.getExternalId().equalsIgnoreCase(syncKey)) {
					if (AppConfig.DEBUG) {
						Log.d("MFC", "FitBit duplicate heart rate: " + heartRate + " " + dateString);
					}
					duplicate = true;
					break;
				}
			}
			
			if (!duplicate) {
				if (AppConfig.DEBUG) {
					Log.d("MFC", "FitBit new heart rate: " + heartRate + " " + dateString);
				}
				
				Reading newReading = new Reading();
				newReading.setMonitorId(4);
				newReading.setPersonId(DataStore.getPersonId());
				// Supplies the unit that the stored reading copies.
				MeasurementType measurement = DataStore.getMonitor2(4);
				
				String label = json.optString("tracker");
				// A missing time means midnight.
				String logTime = !json.isNull("time") ? json.getString("time") : "00:00";

				newReading.setReading2(AppUtil.safeIntToString(heartRate));
				newReading.setUnit1(measurement.getUnit1());
				newReading.setDateTime(AppUtil.parseCalendar(dateString + " " + logTime, "yyyy-MM-dd HH:mm"));
				// Looks up the tracker name among the general category labels.
				int labelIndex = AppUtil.indexOfInArray(this.context, R.array.category_general, label);
				// Only a positive index is kept; 0 and a not-found result both become -1.
				newReading.setCategory(labelIndex > 0 ? labelIndex : -1);
				newReading.setNote(label);
				
				// These marks identify the reading as imported from Fitbit. The external id is
				// what the duplicate test of later runs compares.
				newReading.setServerFitbit(true);
				newReading.setAnswer2(this.context.getString(R.string.measurement_is_imported));
				newReading.setAnswer1(this.context.getString(R.string.server_fitbit));
				newReading.setExternalId(syncKey);

				this.store.putReadingAndSave(newReading);
				this.newCount++;
			}
			else {
				this.duplicateCount++;
			}

			// Reached for both new and duplicate entries, so each stored or skipped entry moves
			// progress by one.
			this.processedCount++;
			this.sendProgress(this.totalCount, this.processedCount, this.newCount, this.duplicateCount, false);
		}
		catch(Exception e) {
			// A failure here is reported and logged only. It does not stop the day loop, unlike a
			// failure in importHeartRate.
			EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null).getDescription("Fitbit: ImportHeartRate: addHeartRateReading " + 
					e.getStackTrace(), e), 
					Boolean.valueOf(false)).build());
			Log.e("MFC", "FitBit ImportHeartRate: addHeartRateReading: ", e);
		}
	}
	
	/**
	 * The execute parameters are ignored; all input comes from the constructor.
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		return this.importHeartRate();
	}
	
	/**
	 * Runs on the UI thread after the loop ends, whether it finished or stopped on an exception.
	 * The counts sent are whatever was reached.
	 */
	@Override
    protected final void onPostExecute(Object result) {
		this.sendProgress(this.totalCount, this.processedCount, this.newCount, this.duplicateCount, true);
		// Preference key under which the time of this sync is saved.
		AppUtil.saveCurrentTime(this.context, "com.talmeria.cardio.fitbit.last.sync");
		Intent intent = new Intent("com.talmeria.action.import.completed");
		context.sendBroadcast(intent);
    }
}
