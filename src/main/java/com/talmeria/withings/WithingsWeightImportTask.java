/*
 * Imports Withings body measurements into the local data store on a background thread.
 * doInBackground asks WithingsApi for the measurement groups between the start and end dates.
 * parseMeasurements turns category-1 groups that carry a weight into BloodPressureReading objects.
 * Each one goes to addBloodPressure, which saves it unless a stored reading already has its group
 * id as external id. Progress goes to the optional Handler as a Bundle after every reading, and
 * onPostExecute sends a final completed message, saves the sync time and broadcasts that the
 * import finished.
 */
package com.talmeria.withings;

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
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one Withings import off the UI thread. The counters are fields so that onPostExecute can
 * report the final totals after doInBackground returns.
 */
public final class WithingsWeightImportTask extends AsyncTask<Object, Object, Object> {

	private Context context;
	
	// data access
	private DataStore dataStore;	
	
	// api
	private WithingsApi api;
	// import from this startDate
	private Calendar startDate;	
	// query until this endDate
	private Calendar endDate;	
	
	// progress indication
	private Handler handler;
	/**
	 * After each reading, processedCount equals newCount plus duplicateCount. maxCount is only
	 * known once parsing has finished.
	 */
	private int maxCount;
	private int processedCount;
	private int newCount;
	private int duplicateCount;

	public WithingsWeightImportTask(Context context, WithingsApi api, Calendar startDate, Calendar endDate, Handler handler) {		
		this.context = context;
		// The DataStore is taken on the thread that builds the task; addBloodPressure fetches it
		// again before each save.
		this.dataStore = DataStore.getInstance(context);		
		this.api = api;		
		this.startDate = startDate;
		this.endDate = endDate;	
		this.handler = handler;
	}
	
	// do the import
	private Void importBloodPressures() {
		// Any exception below ends the import, but onPostExecute still runs and reports the counts
		// reached so far.
		try {
			// adding one day to the end date
			endDate.add(Calendar.DAY_OF_WEEK, 1);
			
			// Withings takes Unix seconds, so 1,700,000,000,000 ms becomes 1,700,000,000.
			long startTimestamp = startDate.getTimeInMillis()/1000;
			// The end date was already moved one day forward, so readings taken later on the given
			// end date still fall before endTimestamp.
			long endTimestamp = endDate.getTimeInMillis()/1000;
			
			// Any exception from the request is caught by the outer handler, so nothing is parsed
			// or saved in that case.
			JSONObject o = api.getMeasurements(startTimestamp, endTimestamp);
			
			Vector<BloodPressureReading> measurements = new Vector<BloodPressureReading>();
			// A parse failure leaves this empty vector, so the loop is skipped and the task
			// completes with all counts at zero.
			try { measurements = parseMeasurements(o); } catch (Exception e) {
				Log.e("MFC", "Withings: ImportBodyMeasurements1: "+e.getMessage());
				EasyTracker.getInstance(context).send(MapBuilder.createException(
						new StandardExceptionParser(context, null).getDescription("Withings: ImportBodyMeasurements1: doInBackground "+e.getStackTrace(), e), false).build());	
			}

			// Set only after parsing, so every progress message carries the full total. For
			// example, 3 kept groups give messages 1/3, 2/3 and 3/3. The loop below walks from the
			// last parsed group to the first.
			maxCount = measurements.size();
			
			// go from the end back
			for (int i=measurements.size()-1; i>=0; i--) {					
				// False covers both a key match and an exception inside addBloodPressure, so
				// failed saves are counted as duplicates.
				if (addBloodPressure(context, measurements.elementAt(i))) newCount++;
				else duplicateCount++;
				// Rises once per reading whichever branch ran, which keeps processedCount equal to
				// newCount plus duplicateCount.
				processedCount++;
	  			// send data to progress bar
	  			sendProgress(maxCount, processedCount, newCount, duplicateCount, false);
			}
		} catch (Exception e) {
			EasyTracker.getInstance(context).send(MapBuilder.createException(
					new StandardExceptionParser(context, null).getDescription("Withings: ImportBodyMeasurements2: doInBackground "+e.getStackTrace(), e), false).build());	
			Log.e("MFC", "Withings: ImportBodyMeasurements2:", e);
		}
      	
		return null;
	}	
	
	
	// Extract measurement data from JSON array
	private static Vector<BloodPressureReading> parseMeasurements(JSONObject json) throws JSONException {	
		
		// Throws JSONException if "body" or "measuregrps" is missing, or if a kept group lacks
		// "date", "grpid" or "measures".
		Vector<BloodPressureReading> measures = new Vector<BloodPressureReading>();
				
		JSONObject jBody = json.getJSONObject("body");
		
		JSONArray groups = jBody.getJSONArray("measuregrps");
	    for (int i = 0; i < groups.length(); i++) {
	    	JSONObject m_grp = groups.getJSONObject(i);
	    	// getInt throws when a group has no category, so one such group aborts the whole
	    	// parse, not just that group.
	    	int category = m_grp.getInt("category");
	    	// Other categories are skipped before date, grpid and measures are read, so those
	    	// fields may be missing in such groups.
	    	if (category != 1) continue; // skip category other than 1
	    	
	    	long date = m_grp.getLong("date");
	    	
	    	// Types absent from a group stay 0. The weight check at the end relies on this.
	    	float weight=0;
	    	float fatRatio=0;
	    	float fatMass=0;
	    	float fatFreeMass=0;
	    	int height=0;
	    	int systolic=0, diastolic=0, pulse=0;
	    	
	    	long groupId = m_grp.getLong("grpid");
	    	JSONArray m_arr = m_grp.getJSONArray("measures");
	    	for (int k = 0; k < m_arr.length(); k++) {
	    		JSONObject m = m_arr.getJSONObject(k);
	    		// Unknown type codes pass through the switch untouched. A type repeated within one
	    		// group overwrites the earlier value.
	    		int type = m.getInt("type");
	    		switch (type) {
				case 11:
					// pulse
					pulse = m.getInt("value");
	    			break;
				case 9:
					// diastolic
					diastolic = m.getInt("value");
	    			break;
				case 10:
					// systolic
					systolic = m.getInt("value");
	    			break;
				// For example, value 72500 with unit -3 gives 72.5. Height, pulse and the
				// pressures take the raw value and ignore "unit".
				case 1:
                    // value * 10^unit
					// weight
					weight = (float) (m.getInt("value")*Math.pow(10, m.getInt("unit")));
	    			break;
				case 4:
					// height
					height = m.getInt("value"); 
	    			break;
				case 5:
					// fat free mass
					fatFreeMass = (float) (m.getInt("value")*Math.pow(10, m.getInt("unit")));
	    			break;
				case 6:
					// fat ratio
					fatRatio = (float) (m.getInt("value")*Math.pow(10, m.getInt("unit")));
	    			break;
				case 8:
					// fat mass weight
					fatMass = (float) (m.getInt("value")*Math.pow(10, m.getInt("unit")));
	    			break;
    			}

	    	}
    	
	    	// A group holding only systolic, diastolic and pulse has weight 0 and is dropped here.
	    	if (weight > 0 ) {
	    		// only keep groups that contain a weight
	    		measures.add(new BloodPressureReading(date, weight, height, fatFreeMass, fatMass, fatRatio, systolic, diastolic, pulse, groupId));    		
	    	}
	    }
	    // Order follows the response array; the caller walks it backwards.
	    return measures;
	    
	}

	/**
	 * Does nothing without a handler. Only onPostExecute passes completed as true.
	 */
	private void sendProgress(int maxCount, int processedCount, int newCount,
			int duplicateCount, boolean completed) {

		if (this.handler == null) return;
		
		// obtainMessage returns a Message bound to this handler, so sendMessage delivers it on the
		// handler's own thread.
		Message m = this.handler.obtainMessage();
		Bundle b = new Bundle();
		// The receiving handler must read these same keys.
		b.putInt("records_max", maxCount);
		b.putInt("records_processed", processedCount);
		b.putInt("records_new", newCount);
		b.putInt("records_duplicate", duplicateCount);
		b.putBoolean("records_completed", completed);
		m.setData(b);
		this.handler.sendMessage(m);		
	}	
	
	// Creates new reading and adds to the data store
	private boolean addBloodPressure(Context context, BloodPressureReading m) {
		 // get all existing readings from the data store
		ArrayList<Reading> readings = (ArrayList<Reading>) dataStore.getReadingsByServer(DataStore.getPersonId(), 0, 6);
		// create empty reading
		Reading r = new Reading();    
		// Returns true only when the reading was saved. The existing readings are fetched again on
		// every call, and a match is a case-insensitive getKey() comparison.
		try {
	        // Replaces the field set in the constructor.
	        dataStore = DataStore.getInstance(context);
			// get monitor type
			MeasurementType monitor = DataStore.getMonitor2(0);
			r.setPersonId(DataStore.getPersonId());
			r.setMonitorId(14); 			
			// convert the weight for the monitor
			double measure = AppUtil.convertWeight(m.getStatus(), monitor.getMonitorId(), m.getWeight());
			// round the value to one decimal
			String measureString = AppUtil.doubleToStringRounded(measure, 1);
			r.setReading1(measureString);
			r.setMonitorId(monitor.getMonitorId());
			// The fat ratio is also stored as a string rounded to one decimal.
			r.setReading11(AppUtil.doubleToStringRounded(m.getFatRatio(), 1));
			// mark record as sent
			r.setServerWithings(true);
			// Note and answer hold localized strings, so their text depends on the device language
			// at import time.
			r.setNote(this.context.getString(R.string.measurement_is_imported));
			r.setAnswer1(this.context.getString(R.string.server_withings));
			// This field holds the Withings group id, not a time.
			r.setExternalId(AppUtil.safeLongToString(m.getGroupId()));
			Calendar date = Calendar.getInstance();			
			// Seconds to milliseconds, so 1,700,000,000 becomes 1,700,000,000,000.
			date.setTimeInMillis(m.getTimestamp()*1000); // timestamp is in seconds
			r.setDateTime(date);
			// check for duplicates by key
			boolean duplicate = false;
			for (Reading candidate : readings) {
				// A stored reading whose external id is null throws here, and the catch turns that
				// into a false return for this import reading.
				if (candidate.getExternalId().equalsIgnoreCase(r.getExternalId())) {
					duplicate = true;
					break;
				}
			}	
			// if not duplicate
			if (!duplicate) {
				// The saved reading is not added to readings. The next call queries the store
				// again, which is how a second group with the same id in one response can be
				// found.
				dataStore.putReadingAndSave(r);
				return true;
			}
		} catch (Exception e) {
			EasyTracker.getInstance(this.context).send(MapBuilder.createException(
					new StandardExceptionParser(this.context, null).getDescription("Withings: ImportBodyMeasurements: checkAddWeight "+e.getStackTrace(), e), false).build());
			Log.e("MFC","WithingsParser:createWeight: ", e);
		}
		return false;
	}	

	/**
	 * The params are ignored. Everything the task needs comes from the constructor.
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		// Always returns null; the counts reach onPostExecute through the fields.
		return importBloodPressures();
	}	
	
	/**
	 * Runs on the UI thread even when the import failed, so the last-sync time is saved in that
	 * case too.
	 */
	@Override
	protected final void onPostExecute(Object result) {	
		// completed - show "Done" with import summary
		sendProgress(maxCount, processedCount, newCount, duplicateCount, true);
       // save last update to current time
		AppUtil.saveCurrentTime(context, "com.talmeria.weight.withings.last.sync");
		// send broadcast that the import is completed
		Intent i = new Intent("com.talmeria.action.import.completed");
		// Listeners must register for this exact action string to learn the import finished.
		context.sendBroadcast(i);		
	}		
}
