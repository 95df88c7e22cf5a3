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
 * Imports Fitbit blood pressure entries for each day from startDate through endDate. Duplicates
 * are detected by sync key against readings already stored for server 3.
 */
public final class FitBitBloodPressureImportTask extends AsyncTask {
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
	public FitBitBloodPressureImportTask(Context context, FitbitClient client, Calendar startDate, Calendar endDate, Handler handler) {
		this.context = context;
		this.store = DataStore.getInstance(context);
		this.client = client;
		this.startDate = startDate;
		this.endDate = endDate;
		this.handler = handler;
	}
	
	private Void importBloodPressure() {
		try
		{
			// One day is added so the strict before() test includes the end day.
			this.endDate.add(Calendar.DAY_OF_WEEK, 1);
			this.totalCount = AppUtil.daysBetween(this.startDate, this.endDate);

			String date = "";
			JSONObject fitBitResult;
			JSONArray jsonArray;
			JSONObject json;
			
			while (this.startDate.getTime().before(this.endDate.getTime())) {
				date = AppUtil.formatWithPattern(this.startDate, "yyyy-MM-dd");
				fitBitResult = this.client.getBloodPressure(date);
				jsonArray = fitBitResult.getJSONArray("bp");
				
				if (jsonArray.length() == 0) {
					// A day with no entries counts as processed. The post-increment sends the
					// count from before this day.
					this.sendProgress(this.totalCount, this.processedCount++, this.newCount, this.duplicateCount, false);
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					json = jsonArray.getJSONObject(i);
					// Entries without a logId are skipped and not counted.
					if (!json.isNull("logId")) {
						this.addBloodPressureReading(json, this.startDate);
					}
				}
				this.startDate.add(Calendar.DAY_OF_WEEK, 1);
			}
		}
		catch(Exception e) {
			// Any exception stops the loop for all remaining days. onPostExecute still reports
			// completion.
			EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null).getDescription("Fitbit: ImportBloodPressure: doInBackground " + 
					e.getStackTrace(), e), 
					Boolean.valueOf(false)).build());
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
	
	private synchronized void addBloodPressureReading(JSONObject json, Calendar date) {
		boolean duplicate = false;
		
		try
		{
			int systolicValue = json.getInt("systolic");
			int diastolicValue = json.getInt("diastolic");
			String dateString = AppUtil.formatWithPattern(date, "yyyy-MM-dd");
			// The key is systolic-diastolic followed by the yyyy-MM-dd date, e.g. 120/80 gives
			// "120-80" plus the date. This is the same format ReadingUploadTask builds.
			String userId = systolicValue + "-" + diastolicValue + dateString;
			// reading type 1 (blood pressure) from server 3 (FitBit)
			ArrayList<Reading> readings = (ArrayList<Reading>)this.store.getReadingsByServer(DataStore.getPersonId(), 1, 3);
			
			for (Reading reading : readings) {
				if (reading.getExternalId().equalsIgnoreCase(userId)) {
					if (AppConfig.DEBUG) {
						Log.d("MFC", "FitBit duplicate blood pressure: " + systolicValue + "/" + diastolicValue + " " + dateString);
					}
					duplicate = true;
					break;
				}
			}
			
			if (!duplicate) {
				if (AppConfig.DEBUG) {
					Log.d("MFC", "FitBit new blood pressure: " + systolicValue + "/" + diastolicValue + " " + dateString);
				}
				
				Reading newReading = new Reading();
				newReading.setMonitorId(1);
				newReading.setPersonId(DataStore.getPersonId());
				MeasurementType measurement = DataStore.getMonitor2(1);
				
				double convertedSystolicValue = 0;
				double convertedDiastolicValue = 0;
				int systolic = 0;
				int diastolic = 0;
				String logTime = "";
				try
				{
					systolic = json.getInt("systolic");
					diastolic = json.getInt("diastolic");
					// A missing time means midnight. If reading the fields throws, the empty
					// logTime makes the bare import date be used.
					logTime = (!json.isNull("time") ? json.getString("time") : "00:00");
				}
				catch(Exception e)
				{
					EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null).getDescription("Fitbit: ImportBloodPressure: addReading " + 
							e.getStackTrace(), e), 
							Boolean.valueOf(false)).build());
					Log.e("MFC", "FitBit: addBloodPressureReading: " + e.getMessage());
					logTime = "";
				}
				
				// Fitbit values are taken as unit 0 and converted to the monitor's unit, then
				// stored rounded to one decimal.
				convertedSystolicValue = AppUtil.convertPressure(0, measurement.getUnit1(), systolic);
				convertedDiastolicValue = AppUtil.convertPressure(0, measurement.getUnit1(), diastolic);

				newReading.setUnit1(measurement.getUnit1());
				newReading.setReading3(AppUtil.doubleToStringRounded(convertedSystolicValue, 1));
				newReading.setUnit1(measurement.getUnit1());
				newReading.setReading4(AppUtil.doubleToStringRounded(convertedDiastolicValue, 1));
				newReading.setUnit1(measurement.getUnit1());

				if (logTime.length() > 0) {
					String logDate = AppUtil.formatWithPattern(date, "yyyy-MM-dd");
					newReading.setDateTime(AppUtil.parseCalendar(logDate + " " + logTime, "yyyy-MM-dd HH:mm"));
				} else {
					newReading.setDateTime(date);
				}
				
				newReading.setServerFitbit(true);
				newReading.setNote(this.context.getString(R.string.measurement_is_imported));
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
			//send broadcast notification
			if (this.processedCount >= this.totalCount) {
				Intent intent = new Intent();
				intent.setAction("com.talmeria.action.import.completed");
				context.sendBroadcast(intent);
			}
		}
		catch(Exception e) {
			EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null).getDescription("Fitbit: ImportBloodPressure: addNewBloodPressure " + 
					e.getStackTrace(), e), 
					Boolean.valueOf(false)).build());
			Log.e("MFC", "FitBit ImportBloodPressure: addNewBloodPressure: ", e);
		}
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		return this.importBloodPressure();
	}
	
	@Override
    protected final void onPostExecute(Object result) {
		this.sendProgress(this.totalCount, this.processedCount, this.newCount, this.duplicateCount, true);
		AppUtil.saveCurrentTime(this.context, "com.talmeria.bloodpressure.fitbit.last.sync");
		Intent intent = new Intent("com.talmeria.action.import.completed");
		context.sendBroadcast(intent);
    }
}
