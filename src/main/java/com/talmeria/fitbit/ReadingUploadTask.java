/*
 * Uploads locally stored health readings to Fitbit on an AsyncTask background thread through a
 * FitbitClient built from the stored patient token pair. Each reading is sent to a logging call
 * chosen by its monitor id, and most calls check the value echoed in the response. The reading's
 * Fitbit flag and external id are then saved through the DataStore. The range constructor reports
 * progress to a Handler after each reading and once at the end. The list constructor instead sends
 * a broadcast per reading.
 */
package com.talmeria.fitbit;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talmeria.data.DataStore;
import com.talmeria.data.PatientRecord;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReadingUploadTask extends AsyncTask {
	private FitbitClient client;
	private Context context;
	private DataStore store; 
	private int userId;
	private long startTime;
	private long endTime;
	private int readingType;
	/**
	 * Cast to ArrayList in both constructors, so callers must supply an ArrayList or construction
	 * throws ClassCastException.
	 */
	private ArrayList<Reading> readings;
	private Handler handler;
	/**
	 * Chooses the reporting mode: true means broadcast intents per reading, false means Handler
	 * progress messages.
	 */
	private boolean broadcastResults;
	
	/**
	 * Queries readings of one type for the current person between startTime and endTime here, so
	 * the set to upload is fixed before execute() runs.
	 */
	public ReadingUploadTask(Context context, long startTime, long endTime, Handler handler, int readingType) {
		this.context = context;
		this.store = DataStore.getInstance(context);
		// 3 is the FitBit server
		PatientRecord patientRecord = DataStore.getServer2(3);
		this.client = new FitbitClient(context, "YOUR_FITBIT_CONSUMER_KEY", "YOUR_FITBIT_CONSUMER_SECRET", patientRecord.getToken(), patientRecord.getTokenSecret());
		this.startTime = startTime;
		this.endTime = endTime;
		this.handler = handler;
		this.readingType = readingType;
		this.userId = DataStore.getPersonId();
		this.readings = (ArrayList<Reading>)store.getReadingsInRange(this.userId, this.readingType, this.startTime, this.endTime);
		this.broadcastResults = false;
	}
	
	/**
	 * Leaves handler null and sets broadcasting on, so results go out only as intents.
	 */
	public ReadingUploadTask(Context context, List<Reading> readings) {
		this.context = context;
		this.store = DataStore.getInstance(context);
		// 3 is the FitBit server
		PatientRecord patientRecord = DataStore.getServer2(3);
		this.client = new FitbitClient(context, "YOUR_FITBIT_CONSUMER_KEY", "YOUR_FITBIT_CONSUMER_SECRET", patientRecord.getToken(), patientRecord.getTokenSecret());
		this.userId = DataStore.getPersonId();
		this.readings = (ArrayList<Reading>)readings;
		this.broadcastResults = true;
	}
	
	/**
	 * Counts successes and failures across the whole list, and every non-throwing reading has its
	 * Fitbit flag persisted whether or not it uploaded.
	 */
	private Void uploadReadings() {
		boolean uploaded;
		int maxRecords = this.readings.size();
		int recordsUploaded = 0;
		int recordsFailed = 0;

		Calendar dateTime;
		String category;
		double value = 0;
		int type = 0;
		
		for (Reading reading : this.readings) {
			// Any exception, including one from the store update, counts the reading as failed and
			// skips saving its flag.
			try {
				dateTime = reading.getDateTime();
				switch(reading.getMonitorId()) {
				case 1: // blood pressure
					int systolic = AppUtil.stringToInt(reading.getReading3());
					int diastolic = AppUtil.stringToInt(reading.getReading4());
					// Both pressures are converted from the reading's unit to unit 0 and truncated
					// to int before sending, so the uploaded and id values match.
					int systolic2 = (int)AppUtil.convertPressure(reading.getUnit1(), 0, systolic);
					int diastolic2 = (int)AppUtil.convertPressure(reading.getUnit1(), 0, diastolic);
					
					uploaded = verifyBloodPressure(dateTime, AppUtil.safeIntToString(systolic2), AppUtil.safeIntToString(diastolic2));
					
					// External id is the converted pair plus the date, for example systolic 120
					// and diastolic 80 give "120-80" followed by the yyyy-MM-dd date.
					reading.setExternalId(systolic2 + "-" + diastolic2 + AppUtil.formatWithPattern(dateTime, "yyyy-MM-dd"));
					break;
				case 0: // weight
					// Verification sends reading1 unconverted with its unit, while the external id
					// below uses the value converted to unit 0 and rounded to one decimal.
					uploaded = verifyWeight(dateTime, reading.getReading1(), reading.getReading2(), reading.getReading11(), reading.getUnit1());
					value = AppUtil.convertWeight(reading.getUnit1(), 0, AppUtil.formatRounded(reading.getReading1(), 1));
					reading.setExternalId(AppUtil.doubleToStringRounded(value, 1) + AppUtil.formatWithPattern(dateTime, "yyyy-MM-dd"));
					break;
				case 2: // blood glucose
					category = AppUtil.getCategoryName(context, 2, reading.getCategory());
					type = reading.getUnit1();
					uploaded = uploadBloodGlucose(dateTime, null, category, reading.getReading1(), type);
					value = AppUtil.convertGlucose(reading.getUnit1(), 0, AppUtil.stringToDouble(reading.getReading1()), true);
					reading.setExternalId(AppUtil.doubleToStringRounded(value, 1) + AppUtil.formatWithPattern(dateTime, "yyyy-MM-dd"));
					break;
				case 18: // HbA1c
					category = AppUtil.getCategoryName(context, 18, reading.getCategory());
					// HbA1c goes through the glucose call with the hba1c argument set and glucose
					// null, the reverse of the case above.
					uploaded = uploadBloodGlucose(dateTime, reading.getReading2(), category, null, reading.getUnit1());
					reading.setExternalId(AppUtil.formatRounded(reading.getReading2(), 1) + AppUtil.formatWithPattern(dateTime, "yyyy-MM-dd"));
					break;
				case 4: // pulse
					int pulse = AppUtil.stringToInt(reading.getReading2());
					category = AppUtil.getCategoryName(context, 4, reading.getCategory());
					
					uploaded = verifyHeartRate(dateTime, category, reading.getReading2());
					reading.setExternalId(pulse + AppUtil.formatWithPattern(dateTime, "yyyy-MM-dd"));
					break;
					// Other monitor types are not sent but count as uploaded, so they are flagged
					// and add to recordsUploaded.
					default:
						if (AppConfig.DEBUG) {
							Log.e("MFC", "==========> FitBit Export do not upload: " + reading.getMonitorId());
						}
						
						uploaded = true;
				}
				
				reading.setServerFitbit(uploaded);
				this.store.updateReadingServerFlags(reading);
			}
			catch(Exception e) {
				uploaded = false;
			}
		
			if (uploaded) {
				recordsUploaded++;
			} else {
				recordsFailed++;
			}

			// Only the five uploadable types broadcast, so skipped types produce no intent.
			if (this.broadcastResults) {
				switch(reading.getMonitorId()) {
				case 0:
				case 1:
				case 2:
				case 4:
				case 18:
					Intent intent = new Intent(uploaded ? "com.talmeria.action.reading.uploaded" : "com.talmeria.action.reading.notuploaded");
					this.context.sendBroadcast(intent);
					break;
					default:
						break;
				}
			} else {
				// Sent after every reading with completed false; the final message below repeats
				// the totals with completed true.
				this.sendProgress(maxRecords, recordsUploaded, recordsFailed, false);
			}
		}
		if (!this.broadcastResults) {
			this.sendProgress(maxRecords, recordsUploaded, recordsFailed, true);
		}
		
		return null;
	}
	
	/**
	 * Does nothing when no handler was given; receivers read the four counts from the message's
	 * Bundle keys.
	 */
	private void sendProgress(int recordsMax, int processed, int notprocessed, boolean completed) {
		if (this.handler != null) {
			Message message = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("records_max", recordsMax);
			bundle.putInt("records_processed", processed);
			bundle.putInt("records_notprocessed", notprocessed);
			bundle.putBoolean("records_completed", completed);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Succeeds only when the systolic string in the response's bpLog matches the sent one ignoring
	 * case; any parse or network exception yields false.
	 */
	private boolean verifyBloodPressure(Calendar date, String systolic, String diastolic) {
		boolean verified = false;
		
		try {
			JSONObject result = this.client.logBloodPressure(systolic, diastolic, AppUtil.formatWithPattern(date, "yyyy-MM-dd"), AppUtil.formatWithPatternSafe(date, "HH:mm"));
			JSONObject json = result.getJSONObject("bpLog");
			String verifySystolic = json.getString("systolic");
			verified = systolic.equalsIgnoreCase(verifySystolic);
		}
		catch(Exception e) {
			verified = false;
		}
		
		return verified;
	}
	
	/**
	 * Used for both glucose and HbA1c; an empty category is replaced by the localized unfiled
	 * name, and success means the response's glucose array has at least one entry.
	 */
	private boolean uploadBloodGlucose(Calendar date, String hba1c, String category, String glucose, int type) {
		boolean uploaded = false;
		int resultLength = 0;
		JSONObject fitBitResult;
		
		try {
			if (category.length() == 0) {
				category = this.context.getString(R.string.category_unfiled);
			}
			fitBitResult = this.client.logGlucose(hba1c, category, glucose, type, AppUtil.formatWithPattern(date, "yyyy-MM-dd"), AppUtil.formatWithPatternSafe(date, "HH:mm"));
			JSONArray jsonArray = fitBitResult.getJSONArray("glucose");
			resultLength = jsonArray.length();
			uploaded = resultLength == 0 ? false : true;
		}
		catch(Exception e) {
			Log.e("MFC", "putBloodGlucose", e);
			uploaded = false;
		}
		
		return uploaded;
	}
	
	/**
	 * Applies the same unfiled fallback, then compares heartLog.heartRate in the response with the
	 * sent string, ignoring case.
	 */
	private boolean verifyHeartRate(Calendar date, String category, String heartRate) {
		boolean verified = false;
		
		try {
			if (category.length() == 0) {
				category = this.context.getString(R.string.category_unfiled);
			}
			JSONObject result = this.client.logHeartRate(heartRate, category, AppUtil.formatWithPattern(date, "yyyy-MM-dd"), AppUtil.formatWithPatternSafe(date, "HH:mm"));
			JSONObject json = result.getJSONObject("heartLog");
			String verifyHeartRate = json.getString("heartRate");
			verified = heartRate.equalsIgnoreCase(verifyHeartRate);
		}
		catch(Exception e) {
			verified = false;
		}
		
		return verified;
	}
	
	/**
	 * Sends weight and fat with a date but no time, then compares body.weight in the response with
	 * the sent weight text, ignoring case.
	 */
	private boolean verifyWeight(Calendar date, String weight, String bmi, String fat, int unitType) {
		boolean verified = false;
		
		try {
			JSONObject result = this.client.logBodyMeasurement(weight, fat, null, unitType, AppUtil.formatWithPattern(date, "yyyy-MM-dd"));
			JSONObject body = result.getJSONObject("body");
			String verifyWeight = body.getString("weight");
			verified = weight.equalsIgnoreCase(verifyWeight);
		}
		catch(Exception e) {
			verified = false;
		}
		
		return verified;
	}
	
	/**
	 * Ignores params; all inputs come from the constructor, and the result is always null.
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		return this.uploadReadings();
	}
}
