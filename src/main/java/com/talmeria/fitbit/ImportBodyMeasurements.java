/*
 * Runs on a background thread to fetch each day's Fitbit body data and store new weight readings.
 * doInBackground walks the days from startDate through endDate, asking the client for each date,
 * and hands any positive weight to addWeightReading. That method skips duplicates by sync key and
 * saves the rest. Counters shared between these methods feed progress messages to the optional
 * handler. onPostExecute sends the final message, records the sync time and broadcasts completion.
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

import org.json.JSONObject;

/**
 * Imports the Fitbit body weight (with body fat and BMI) of each day from startDate through
 * endDate. Fitbit answers in kg; duplicates are detected by sync key against readings already
 * stored for server 3.
 */
public final class ImportBodyMeasurements extends AsyncTask {
	/**
	 * totalCount is the day span and processedCount the days handled; newCount and duplicateCount
	 * split the weights that were found.
	 */
	private int totalCount;
	private int processedCount;
	private int newCount;
	private int duplicateCount;
	
	private FitbitClient client;
	private Context context;
	private DataStore store; 
	private Calendar startDate;
	private Calendar endDate;
	private Handler handler;
	
	/**
	 * The Calendar objects are kept as passed and advanced by the task, so the caller's instances
	 * change.
	 */
	public ImportBodyMeasurements(Context context, FitbitClient client, Calendar startDate, Calendar endDate, Handler handler) {
		this.context = context;
		// The store is taken once here and reused for every lookup and save.
		this.store = DataStore.getInstance(context);
		this.client = client;
		this.startDate = startDate;
		this.endDate = endDate;
		this.handler = handler;
	}
	
	private Void importBodyMeasurements() {
		try
		{
			// One day is added so the strict before() test includes the end day.
			this.endDate.add(Calendar.DAY_OF_WEEK, 1);
			// Measured after endDate is extended, so a range of one day D runs the loop once, from
			// D up to D+1.
			this.totalCount = AppUtil.daysBetween(this.startDate, this.endDate);

			String date = "";
			JSONObject body;
			
			while (this.startDate.getTime().before(this.endDate.getTime())) {
				date = AppUtil.formatWithPattern(this.startDate, "yyyy-MM-dd");
				// A missing "body" object throws here and ends the import for all remaining days.
				body = this.client.getBodyMeasurements(date).getJSONObject("body");
				
				// A day without a weight counts as processed.
				if (body.optDouble("weight", 0) > 0) {
					this.addWeightReading(body, this.startDate);
				} else {
					// The post-increment sends the count before this day is added, while
					// addWeightReading increments before it sends.
					this.sendProgress(this.totalCount, this.processedCount++, this.newCount, this.duplicateCount, false);
				}
				// Adding one DAY_OF_WEEK advances the calendar by one day, rolling over months and
				// years.
				this.startDate.add(Calendar.DAY_OF_WEEK, 1);
			}
		}
		catch(Exception e) {
			// Any exception stops the loop for all remaining days. onPostExecute still reports
			// completion.
			EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null).getDescription("Fitbit: ImportBodyMeasurements: doInBackground " + 
					e.getStackTrace(), e), 
					Boolean.valueOf(false)).build());
		}

		// The result is not used; onPostExecute ignores it.
		return null;
	}
	
	/**
	 * Does nothing without a handler; the bundle keys are what the receiver reads.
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
	 * An exception here is caught locally, so one bad day leaves the loop running but is not
	 * counted as processed.
	 */
	private synchronized void addWeightReading(JSONObject body, Calendar date) {
		boolean duplicate = false;
		
		try
		{
			double weight = body.getDouble("weight");
			String dateString = AppUtil.formatWithPattern(date, "yyyy-MM-dd");
			// The key is the kg weight to one decimal followed by the yyyy-MM-dd date, the same
			// format ReadingUploadTask builds.
			String syncKey = AppUtil.doubleToStringRounded(weight, 1) + dateString;
			// reading type 0 (weight) from server 3 (FitBit)
			ArrayList<Reading> readings = (ArrayList<Reading>)this.store.getReadingsByServer(DataStore.getPersonId(), 0, 3);
			
			// All stored Fitbit weights are scanned for every day, and the match ignores case.
			for (Reading reading : readings) {
				if (reading.getExternalId().equalsIgnoreCase(syncKey)) {
					if (AppConfig.DEBUG) {
						Log.d("MFC", "FitBit duplicate weight: " + weight + " " + dateString);
					}
					duplicate = true;
					break;
				}
			}
			
			if (!duplicate) {
				if (AppConfig.DEBUG) {
					Log.d("MFC", "FitBit new weight: " + weight + " " + dateString);
				}
				
				Reading newReading = new Reading();
				// Monitor 0 is the weight monitor whose unit getMonitor2(0) supplies below.
				newReading.setMonitorId(0);
				newReading.setPersonId(DataStore.getPersonId());
				MeasurementType measurement = DataStore.getMonitor2(0);
				
				// Fitbit values are in kg (unit 0) and converted to the monitor's unit.
				newReading.setReading1(AppUtil.doubleToStringRounded(AppUtil.convertWeight(0, measurement.getUnit1(), weight), 1));
				newReading.setUnit1(measurement.getUnit1());
				// Fat and BMI are stored only when positive; otherwise those reading fields stay
				// unset.
				if (body.optDouble("fat", 0) > 0) {
					newReading.setReading11(AppUtil.doubleToStringRounded(body.getDouble("fat"), 1));
				}
				if (body.optDouble("bmi", 0) > 0) {
					newReading.setReading2(AppUtil.doubleToStringRounded(body.getDouble("bmi"), 1));
				}
				// Fitbit gives no time for the day's weight.
				newReading.setDateTime((Calendar)date.clone());
				
				newReading.setServerFitbit(true);
				newReading.setAnswer2(this.context.getString(R.string.measurement_is_imported));
				newReading.setAnswer1(this.context.getString(R.string.server_fitbit));
				// Saving the sync key as the external id is what lets the next import see this
				// weight as a duplicate.
				newReading.setExternalId(syncKey);

				this.store.putReadingAndSave(newReading);
				this.newCount++;
			}
			else {
				this.duplicateCount++;
			}

			// Both new and duplicate weights count as processed.
			this.processedCount++;
			this.sendProgress(this.totalCount, this.processedCount, this.newCount, this.duplicateCount, false);
		}
		catch(Exception e) {
			EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null).getDescription("Fitbit: ImportBodyMeasurements: addWeightReading " + 
					e.getStackTrace(), e), 
					Boolean.valueOf(false)).build());
			Log.e("MFC", "FitBit ImportBodyMeasurements: addWeightReading: ", e);
		}
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		return this.importBodyMeasurements();
	}
	
	@Override
    protected final void onPostExecute(Object result) {
		// Runs even when the loop stopped early, so the sync time is saved and completion is
		// broadcast after a partial import too.
		this.sendProgress(this.totalCount, this.processedCount, this.newCount, this.duplicateCount, true);
		AppUtil.saveCurrentTime(this.context, "com.talmeria.weight.fitbit.last.sync");
		Intent intent = new Intent("com.talmeria.action.import.completed");
		context.sendBroadcast(intent);
    }
}
