/*
 * Imports Withings blood pressure measurements for startDate through endDate in a single request,
 * with the range given in Unix seconds. parseMeasurements keeps category-1 measure groups that
 * carry a positive systolic value. importBloodPressures walks that list from last to first and
 * passes each to addBloodPressure, which converts units, builds a monitor-1 reading keyed by the
 * group id and saves it if no stored reading has that id. Progress goes to the Handler after each
 * record, and onPostExecute sends a completed message, stores the sync time and broadcasts
 * completion.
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
import com.talmeria.util.AppUtil;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WithingsBloodPressureImportTask extends AsyncTask<Object,Object,Object>
{
	private Context             context;
	private DataStore           dataStore;
	private Handler             handler;
	private int                 maxCount;
	private int                 processedCount;
	private int                 newCount;
	private int                 duplicateCount;
	/**
	 * The caller's Calendars; importBloodPressures moves endDate forward one day in place.
	 */
	private Calendar            startDate;
	private Calendar            endDate;
	private WithingsApi         api;
	
	public WithingsBloodPressureImportTask( Context context, WithingsApi api, Calendar startDate, Calendar endDate, Handler handler )
	{ 
		this.context   = context;
		this.dataStore = DataStore.getInstance(context);
		this.api       = api;
		this.startDate = startDate;
		this.endDate   = endDate;
		this.handler   = handler;
	}
	
	// Import Measurements
	private Void importBloodPressures()
	{		
		try
		{	
			// The extra day makes the range cover all of the end day; dividing by 1000 truncates
			// to whole seconds, e.g. 1500 ms becomes 1.
			endDate.add(Calendar.DAY_OF_WEEK, 1);
			long start = startDate.getTimeInMillis() / 1000;
			long end   = endDate.getTimeInMillis() / 1000;				
			JSONObject measures = api.getMeasurements(start,end);
			
			// Starts empty, so when parsing fails the loop is skipped and only the completed
			// message, reporting 0, is sent.
			Vector<BloodPressureReading> readings1 = new Vector<BloodPressureReading>();
			
			try
			{
				readings1 = parseMeasurements(measures);
			}
			catch (Exception e)
			{
				Log.e("MFC","Withings: ImportBodyMeasurements1: " +e.getMessage());
				EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null).getDescription("Withings: ImportBloodPressureMeasurements1: doInBackground " +e.getStackTrace(), e), false).build());
			}
			
			maxCount = readings1.size();
			
			// Iterate through the web response and insert the records into the local database
			for (int i = readings1.size()-1; i >= 0; i--) 
			{
				// A false return covers both an existing group id and a failure inside
				// addBloodPressure's try, and both are counted as duplicates.
				boolean added = addBloodPressure(context, readings1.elementAt(i));
				
				if (added)
					newCount++;
				else
					duplicateCount++;
				
				processedCount++;
				
				sendProgress(maxCount, processedCount, newCount, duplicateCount,false);
			}
		}
		catch (Exception exc)
		{		
			// Reached by a failed request or an exception thrown outside addBloodPressure's try,
			// such as its initial query; the remaining records are then skipped.
			EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null).getDescription("Withings: ImportBloodPressure: doInBackground " +exc.getStackTrace(), exc), false).build());
			
			Log.e("MFC","Withings: ImportBloodPressureMeasurements",exc);
		}
		
		return null;
	}
		
	// Collect the measure groups of category 1 that contain a systolic value
	private static Vector<BloodPressureReading> parseMeasurements(JSONObject jsonObject) throws JSONException 
	{
		// Any missing body, measuregrps, category, date, grpid, measures, type or value key throws
		// JSONException and ends the whole parse, so the caller keeps its empty vector.
		Vector<BloodPressureReading> measurementRecords = new Vector<BloodPressureReading>();
		
		JSONObject jsonResponseObj    = jsonObject.getJSONObject("body");
		JSONArray measuregrps         = jsonResponseObj.getJSONArray("measuregrps");
		int measuregrpslength         = measuregrps.length();
		
		for (int i = 0; i < measuregrpslength; i++) 
		{
			JSONObject jsonMeasuregrp = measuregrps.getJSONObject(i);
			
			// Only category 1 groups are used
			if (jsonMeasuregrp.getInt("category") == 1)
			{
				float weightMsr = 0, fatFreeMassMsr = 0, fatRatioMsr = 0, fatMassWeightMsr = 0;
				int heightMsr = 0, systolicPressureMsr = 0, diastolicPressureMsr = 0, heartPulseMsr = 0;
				long date  = jsonMeasuregrp.getLong("date");
				long grpid = jsonMeasuregrp.getLong("grpid");
				
				// Extract measurement values
				JSONArray measures    = jsonMeasuregrp.getJSONArray("measures");
				
				for (int j = 0; j < measures.length(); j++) 
				{
					JSONObject jsonMeasure = measures.getJSONObject(j);
					
					// Stores each value by type code, a later repeat of a code overwriting the
					// earlier one and unknown codes ignored; the float fields are scaled by ten to
					// the power of unit, e.g. value 7250 with unit -2 gives 72.5, while the int
					// fields keep the raw value without unit.
					switch (jsonMeasure.getInt("type"))
					{
						case 1:  weightMsr         = (float)(jsonMeasure.getInt("value") * Math.pow(10, jsonMeasure.getInt("unit"))); break;					
						case 4:  heightMsr         = jsonMeasure.getInt("value"); break;
						case 5:  fatFreeMassMsr    = (float)(jsonMeasure.getInt("value") * Math.pow(10, jsonMeasure.getInt("unit"))); break;
						case 6:  fatRatioMsr       = (float)(jsonMeasure.getInt("value") * Math.pow(10, jsonMeasure.getInt("unit"))); break;				
						case 8:  fatMassWeightMsr  = (float)(jsonMeasure.getInt("value") * Math.pow(10, jsonMeasure.getInt("unit"))); break;
						case 9:  diastolicPressureMsr = jsonMeasure.getInt("value"); break;
						case 10: systolicPressureMsr = jsonMeasure.getInt("value"); break;
						case 11: heartPulseMsr = jsonMeasure.getInt("value"); break;
					}
				}
				
				// Groups without a positive systolic value are dropped, so a group holding only
				// weight values never reaches the import.
				if (systolicPressureMsr > 0)
				{	
					BloodPressureReading loopMeasurementRecord = new BloodPressureReading( date,  weightMsr,  heightMsr,  fatFreeMassMsr,  fatMassWeightMsr,  fatRatioMsr,  systolicPressureMsr,  diastolicPressureMsr,  heartPulseMsr,  grpid);
					measurementRecords.add(loopMeasurementRecord);
				}
			}
		}
	
		return measurementRecords;
	}
	/**
	 * Posts a Bundle with the four counts and the completed flag; nothing is sent when handler is
	 * null.
	 */
	private void sendProgress(int maxCount, int processedCount, int newCount, int duplicateCount, boolean completed)
	{
		if (handler != null)
		{
			Message msg    = handler.obtainMessage();
			Bundle  bundle = new Bundle();
			
			bundle.putInt("records_max",maxCount);
			bundle.putInt("records_processed",processedCount);
			bundle.putInt("records_new",newCount);
			bundle.putInt("records_duplicate",duplicateCount);
			bundle.putBoolean("records_completed",completed);
			
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	
	// Add a blood pressure reading unless it was imported before
	private boolean addBloodPressure(Context context, BloodPressureReading _BloodPressureRecord)
	{
		// Queried on every call rather than once per run, under monitor 1 which new readings also
		// use; this query sits outside the try, so its exceptions reach the catch in
		// importBloodPressures.
		List<Reading> bloodPressureReadings = (ArrayList<Reading>) dataStore.getReadingsByServer(dataStore.getPersonId(), 1, 6);
		Reading r = new Reading();
		
		try
		{
			dataStore = DataStore.getInstance(context);
			
			MeasurementType profile  = DataStore.getMonitor2(1);
			
			r.setMonitorId(1);
			r.setPersonId(dataStore.getPersonId()); // set appropriate person id
			
			// Systolic and diastolic go through AppUtil.convertPressure to the profile's unit and
			// are rounded to one decimal; pulse is stored unconverted.
			double sys  = AppUtil.convertPressure(0,profile.getUnit1(), _BloodPressureRecord.getSystolic());
			double dia  = AppUtil.convertPressure(0,profile.getUnit1(), _BloodPressureRecord.getDiastolic());
			r.setReading3(AppUtil.doubleToStringRounded(sys, 1));
			r.setUnit1(profile.getUnit1());
			r.setReading4(AppUtil.doubleToStringRounded(dia, 1));
			r.setReading2(AppUtil.safeIntToString(_BloodPressureRecord.getPulse()));
			r.setServerWithings(true);
			r.setAnswer2(context.getString(R.string.measurement_is_imported));
			r.setAnswer1(context.getString(R.string.server_withings));
			// The Withings group id is the duplicate key, so re-running over the same range skips
			// groups already saved.
			r.setExternalId(AppUtil.safeLongToString(_BloodPressureRecord.getGroupId()));
			
			Calendar c = Calendar.getInstance();
			// The timestamp is in seconds; the 1000L multiplier keeps the multiplication in long
			// arithmetic.
			c.setTimeInMillis(_BloodPressureRecord.getTimestamp() * 1000L);
			
			r.setDateTime(c);
			
			boolean existsFlag = false;
			
			// Check if this record has already been imported
			for (Reading a : bloodPressureReadings)
			{
				// Case-insensitive equality on the whole id string.
				if (a.getExternalId().equalsIgnoreCase(r.getExternalId()))
				{
					existsFlag = true;
					break;
				}
			}
			
			// Add the record
			if (!existsFlag) 
			{
				dataStore.putReadingAndSave(r);
				
				return true;
			}
			else return false;		
		}
		catch (Exception e)
		{
			EasyTracker.getInstance(this.context).send(MapBuilder.createException(new StandardExceptionParser(this.context, null).getDescription("Withings: ImportBloodPressure: checkAddBloodPressure " +e.getStackTrace(), e), false).build());
			Log.e("MFC","WithingsParser:createBloodpressure: ",e);
			// Returning false makes importBloodPressures count this failed record as a duplicate.
			return false;
		}
	}
	
	@Override
	protected final Object doInBackground(Object... params)
	{
		return importBloodPressures();
	}
	
	@Override
	protected final void onPostExecute(Object result) 
	{
		// Runs on the main thread after doInBackground returns, also after a caught exception, and
		// sends the final counts with completed true.
		sendProgress(maxCount, processedCount, newCount, duplicateCount,true);

		// The sync time and completion broadcast follow however many records were saved.
		AppUtil.saveCurrentTime(context, "com.talmeria.bloodpressure.withings.last.sync");
		Intent intent = new Intent("com.talmeria.action.import.completed");
		context.sendBroadcast(intent);
	}
}
