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
 * Imports Fitbit glucose entries and the daily HbA1c for each day from startDate through endDate.
 * Duplicates are detected by sync key against readings already stored for server 3.
 */
public final class FitBitBloodGlucoseImportTask extends AsyncTask {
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
	 * The Calendar objects are kept as passed and are advanced by the task, so the caller's
	 * instances change while it runs.
	 */
	public FitBitBloodGlucoseImportTask(Context context, FitbitClient client, Calendar startDate, Calendar endDate, Handler handler)
	{
		this.context = context;
		this.store = DataStore.getInstance(context);
		this.client = client;
		this.startDate = startDate;
		this.endDate = endDate;
		this.handler = handler;
	}
	
	private Void importGlucose() {
		try
		{
			// Moves the end one day later so the strict before() test still visits the end day.
			// Adding to DAY_OF_WEEK advances the date by one day.
			this.endDate.add(Calendar.DAY_OF_WEEK, 1);
			this.totalCount = AppUtil.daysBetween(this.startDate, this.endDate);

			String date = "";
			JSONObject fitBitResult; 
			JSONArray jsonArray;
			JSONObject json;
			double value = 0;
			double hba1c = 0;
			
			while (this.startDate.getTime().before(this.endDate.getTime())) {
				date = AppUtil.formatWithPattern(this.startDate, "yyyy-MM-dd");
				fitBitResult = this.client.getGlucose(date);
				jsonArray = fitBitResult.getJSONArray("glucose");
				// A missing HbA1c becomes 0, and 0 is never stored.
				hba1c = (!fitBitResult.isNull("hba1c") ? fitBitResult.getDouble("hba1c") : 0);
				
				// A day with no entries counts as processed. The post-increment sends the count
				// from before this day.
				if (jsonArray.length() == 0) {
					this.sendProgress(this.totalCount, this.processedCount++, this.newCount, this.duplicateCount, false);
				}
				// processedCount grows per stored or duplicate entry, not per day, so it can pass
				// the day-based totalCount.
				for (int i = 0; i < jsonArray.length(); i++) {
					json = jsonArray.getJSONObject(i);
					value = !json.isNull("glucose") ? AppUtil.stringToDouble(json.getString("glucose")) : 0;
					// Entries with a missing or non-positive glucose value are skipped and not
					// counted.
					if (value > 0) {
						this.addGlucoseReading(json, this.startDate);
					}
				}
				if (hba1c > 0) {
					this.checkForDuplicateHbA1c(this.startDate, hba1c);
				}
				this.startDate.add(Calendar.DAY_OF_WEEK, 1);
			}
		}
		catch(Exception e) {
			// Any exception here ends the whole loop, and the remaining days are not fetched.
			// onPostExecute still reports completion.
			EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null).getDescription("Fitbit: ImportBloodGlucose: doInBackground " + 
					e.getStackTrace(), e), 
					Boolean.valueOf(false)).build());
			Log.e("MFC", "importBloodGlucose: " + e.getMessage());
		}
		
		return null;
	}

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
	 * The incoming glucose is taken as unit 0, and the key is its one-decimal value followed by
	 * the yyyy-MM-dd date. This is the same format ReadingUploadTask uses for type 2, so readings
	 * uploaded from here match when imported back.
	 */
	private synchronized void addGlucoseReading(JSONObject json, Calendar date) {
		boolean duplicate = false;
		
		try {
			double convertedValue = 0;
			String ucum = "";
			String glucose = "";
			String userId = "";
			// reading type 2 (blood glucose) from server 3 (FitBit)
			ArrayList<Reading> readings = (ArrayList<Reading>)this.store.getReadingsByServer(DataStore.getPersonId(), 2, 3);
			glucose = json.getString("glucose");
			convertedValue = AppUtil.convertGlucose(0, 0, AppUtil.stringToDouble(glucose), true);
			userId = AppUtil.doubleToStringRounded(convertedValue, 1) + AppUtil.formatWithPattern(date, "yyyy-MM-dd");
			
			for (Reading reading : readings) {
				if (reading.getExternalId().equalsIgnoreCase(userId)) {
					if (AppConfig.DEBUG) {
						Log.d("MFC", "FitBit duplicate blood glucose: " + glucose + " " + AppUtil.formatDate(context, date)); 
					}
					duplicate = true;
					break;
				}
			}
			
			if (!duplicate) {
				// not stored yet: insert it as a new imported reading
				if (AppConfig.DEBUG) {
					Log.d("MFC", "FitBit new blood glucose: " + glucose + " " + AppUtil.formatDate(context, date)); 
				}
				Reading newReading = new Reading();
				newReading.setMonitorId(2);
				newReading.setPersonId(DataStore.getPersonId());
				MeasurementType measurement = DataStore.getMonitor2(2);
				
				double hba1cValue = 0;
				String label = "";
				String logTime = "";
				try
				{
					label = json.getString("tracker");
					// hba1cValue receives the glucose value here, in unit 0, until it is converted
					// to the monitor's unit below.
					hba1cValue = json.getDouble("glucose");
					// A missing time means midnight. If reading the fields throws, the empty
					// logTime makes the bare import date be used instead.
					logTime = (!json.isNull("time") ? json.getString("time") : "00:00");
				}
				catch(Exception e){
					EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null).getDescription("Fitbit: ImportBloodGlucose: addReadingGlucose " + 
							e.getStackTrace(), e), 
							Boolean.valueOf(false)).build());
					Log.e("MFC", "FitBit: addReadingGlucose: " + e.getMessage());
					logTime = "";
				}
				
				hba1cValue = AppUtil.convertGlucose(0, measurement.getUnit1(), hba1cValue, true);
				
				newReading.setReading1(AppUtil.formatOneDecimal(hba1cValue));
				newReading.setUnit1(measurement.getUnit1());
				if (logTime.length() > 0) {
					ucum = AppUtil.formatWithPattern(date, "yyyy-MM-dd") + " " + logTime;
					newReading.setDateTime(AppUtil.parseCalendar(ucum, "yyyy-MM-dd HH:mm"));
				} else {
					newReading.setDateTime(date);
				}

				// input type 1: imported
				newReading.setServerFitbit(true);
				newReading.setAnswer2(this.context.getString(R.string.measurement_is_imported));
				int labelIndex = AppUtil.indexOfInArray(this.context, R.array.category_bloodglucose, label); 
				// Only a positive index is kept; 0 and a not-found result both become -1.
				labelIndex = labelIndex > 0 ? labelIndex : -1;
				newReading.setCategory(labelIndex);
				newReading.setNote(label);
				newReading.setAnswer1(this.context.getString(R.string.server_fitbit));
				newReading.setExternalId(userId);
				newReading.setServerFitbit(true);
				
				this.store.putReadingAndSave(newReading);
				this.newCount++;
			}
			else {
				this.duplicateCount++;
			}
			
			this.processedCount++;
			this.sendProgress(this.totalCount, this.processedCount, this.newCount, this.duplicateCount, false);
			// This broadcast can fire before the last day, because processedCount also counts
			// individual entries.
			if (this.processedCount >= this.totalCount) {
				Intent intent = new Intent();
				intent.setAction("com.talmeria.action.import.completed");
				context.sendBroadcast(intent);
			}
		}
		catch(Exception e) {
			EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null).getDescription("Fitbit: ImportBloodGlucose: checkForDuplicateGlucose " + 
					e.getStackTrace(), e), 
					Boolean.valueOf(false)).build());
			Log.e("MFC", "FitBit ImportBloodGlucose: addNewBloodGlucose: ", e);
		}
	}
	
	/**
	 * Stores at most one HbA1c per day and value. This method does not change the counters or send
	 * progress.
	 */
	private void checkForDuplicateHbA1c(Calendar date, double hba1c) {
		String hba1cFormatted = "";
		
		try
		{
			// reading type 18 (HbA1c) from server 3 (FitBit)
			ArrayList<Reading> readings = (ArrayList<Reading>)this.store.getReadingsByServer(DataStore.getPersonId(), 18, 3);
			hba1cFormatted = AppUtil.doubleToStringRounded(hba1c, 1) + AppUtil.formatWithPattern(date, "yyyy-MM-dd");
			boolean duplicate = false;
			
			for (Reading reading : readings) {
				if (reading.getExternalId().equalsIgnoreCase(hba1cFormatted)) {
					if (AppConfig.DEBUG) {
						Log.d("MFC", "Duplicate FitBit HbA1c: " + hba1c + " " + AppUtil.formatDate(this.context, date));
					}
					duplicate = true;
					break;
				}
			}
			if (!duplicate) {
				if (AppConfig.DEBUG) {
					Log.d("MFC", "New FitBit HbA1c: " + hba1c + " " + AppUtil.formatDate(this.context, date));
				}
				Reading newReading = new Reading();
				newReading.setMonitorId(18);
				newReading.setPersonId(DataStore.getPersonId());
				MeasurementType measurement = DataStore.getMonitor2(18);
				
				// estimated average glucose derived from the HbA1c value
				newReading.setReading1(AppUtil.formatOneDecimal((hba1c - 2.15) * 10.929));
				newReading.setUnit1(measurement.getUnit1());
				newReading.setReading2(AppUtil.formatOneDecimal(hba1c));
				newReading.setDateTime(date);
				newReading.setServerFitbit(true);
				newReading.setAnswer2(this.context.getString(R.string.measurement_is_imported));
				newReading.setNote(this.context.getString(R.string.bloodglucose_type_wholeblood));
				newReading.setAnswer1(this.context.getString(R.string.server_fitbit));
				newReading.setExternalId(hba1cFormatted);
				newReading.setServerFitbit(true);
				
				this.store.putReadingAndSave(newReading);
			}
		}
		catch(Exception e) {
			EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null).getDescription("Fitbit: ImportBloodGlucose: checkForDuplicateHbA1c " + 
					e.getStackTrace(), e), 
					Boolean.valueOf(false)).build());
			Log.e("MFC", "FitBit ImportBloodGlucose: checkForDuplicateHbA1c: ", e);
		}
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		return this.importGlucose();
	}
	
	@Override
    protected final void onPostExecute(Object result) {
    	this.sendProgress(this.totalCount, this.processedCount, this.newCount, this.duplicateCount, true);
    	AppUtil.saveCurrentTime(this.context, "com.talmeria.bloodglucose.fitbit.last.sync");
		Intent intent = new Intent("com.talmeria.action.import.completed");
		context.sendBroadcast(intent);
    }
}
