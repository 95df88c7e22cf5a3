/*
 * Downloads Withings daily activity summaries one day at a time from startDate through endDate,
 * turns each day's body into a monitor-9 reading, and saves it unless a stored reading already has
 * an external id starting with that day. importActivities loads the existing readings and the
 * monitor profile first, which addActivity then relies on, and sends a Handler progress message
 * per day. onPostExecute always sends a final message flagged completed, stores the sync time and
 * broadcasts completion, even when the loop stopped on an exception.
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

import org.json.JSONObject;

public final class WithingsActivityImportTask extends AsyncTask<Object,Object,Object>
{
	private Context       context;
	private DataStore     dataStore;
	private Handler       handler;
	private int           newCount;
	private int           duplicateCount;
	private int           processedCount;
	private int           maxCount;
	/**
	 * Loaded once at the start of importActivities and scanned by addActivity for duplicates, so
	 * it and profile must be set before the first addActivity call.
	 */
	private List<Reading> activities;
	/**
	 * The caller's Calendar objects are used directly and changed: endDate gains a day and
	 * startDate is advanced through the range.
	 */
	private Calendar      startDate;
	private Calendar      endDate;
	private MeasurementType profile;
	private WithingsApi   api;
	
	public WithingsActivityImportTask( Context context,  
								 WithingsApi api,  
								 Calendar startDate,  
								 Calendar endDate, 
								 Handler handler )
	{ 
		this.context   = context;
		this.dataStore = DataStore.getInstance(context);
		this.api       = api;
		this.startDate = startDate;
		this.endDate   = endDate;
		this.handler   = handler;
	}
	
	// Import Activities
	private Void importActivities()
	{		
		try
		{			
			activities     = (ArrayList<Reading>) dataStore.getReadingsByServer(DataStore.getPersonId(), 9, 6);
			profile        = DataStore.getMonitor2(9);
			
			// Adding one day to endDate lets the before-test in the loop include the end day; e.g.
			// equal start and end times give exactly one pass.
			endDate.add(Calendar.DAY_OF_WEEK, 1);
			
			this.maxCount  = AppUtil.daysBetween(startDate,endDate);
						
			while (startDate.getTime().before(endDate.getTime()))
			{
				// One API call per day, keyed by the day formatted as yyyy-MM-dd.
				JSONObject ret = api.getActivity(AppUtil.formatWithPattern(startDate, "yyyy-MM-dd"));				
				
				// A missing body or date key throws JSONException, which ends the whole loop in
				// the outer catch rather than skipping only that day.
				JSONObject objBody = ret.getJSONObject("body");
				
				// Days with an empty date are neither new nor duplicate but still count as
				// processed.
				if (objBody.getString("date").length() != 0) 
				{
					boolean added = addActivity(objBody,startDate);
					
					if (added)
						newCount++;
					else
						duplicateCount++;
				} 	
				
				// The post-increment sends the count from before this day, so the first message
				// reports 0 processed; onPostExecute later sends the final total.
				sendProgress(maxCount, processedCount++, newCount, duplicateCount,false);
				
				startDate.add(Calendar.DAY_OF_WEEK, 1);
			}
		}
		catch (Exception e)
		{		
			// Failures are reported to analytics only; the task still finishes through
			// onPostExecute.
			EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null).getDescription("Withings: ImportActivity: doInBackground " +e.getStackTrace(), e), false).build());
		}
		
		return null;
	}
	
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
	
	// Build an activity reading from the day's body object and add it unless already imported
	private boolean addActivity(final JSONObject activity, Calendar calendar)
	{
		// Returns true only when the reading was saved; any parse or lookup exception is logged
		// and returns false, which importActivities counts as a duplicate.
		Reading r = new Reading();
		
		try
		{
			int    steps    = activity.getInt("steps");
			double distance = AppUtil.stringToDouble(activity.getString("distance"));
			double calories = AppUtil.stringToDouble(activity.getString("calories"));
			double elev     = AppUtil.stringToDouble(activity.getString("elevation"));
			
			r.setMonitorId(9);
			r.setPersonId(dataStore.getPersonId()); // set appropriate person id
			r.setNote("Activity Tracker");
			
			// Set distance
			String xunit       = profile.getUnit1() == 0 ? context.getString(R.string.unit_km) : context.getString(R.string.unit_mile);
			// Distance is scaled as metres: unit 0 gives kilometres, otherwise miles, e.g. 5000
			// gives 5 km or 3.107 miles, then rounded to two places with the unit text appended.
			double formatted1  = profile.getUnit1() == 0 ? 0.001 * distance : 0.000621371192 * distance;
			
			r.setUnit1(profile.getUnit1());
			r.setReading17(AppUtil.doubleToStringRounded(formatted1,2) + " " +xunit);
			
			// Set calories
			r.setReading1(activity.getString("calories"));
			
			// Set elevation
			String elevUnit      = profile.getUnit1() == 0 ? context.getString(R.string.unit_meter) : context.getString(R.string.unit_feet);
			double convertedElev = AppUtil.convertToFeet(profile.getUnit1(),elev);
			r.setQuestion15(convertedElev + " " +elevUnit);
			r.setReading15(AppUtil.safeIntToString(steps));
			
			r.setServerWithings(true);
			r.setAnswer2(context.getString(R.string.measurement_is_imported));
			r.setAnswer1(context.getString(R.string.server_withings));
			// The external id is the yyyy-MM-dd day followed by the calories double; only its
			// first ten characters take part in the duplicate check.
			r.setExternalId(AppUtil.formatWithPattern(calendar, "yyyy-MM-dd") + calories);
						
			r.setDateTime(calendar);
			
			boolean existsFlag = false;
			
			// Check if this record has already been imported
			for (Reading a : activities)
			{
				// Compares the first ten characters, exactly the yyyy-MM-dd prefix,
				// case-insensitively, so any stored reading for that day blocks the import
				// whatever its calories.
				if (a.getExternalId().regionMatches(true, 0, AppUtil.formatWithPattern(calendar, "yyyy-MM-dd"), 0, 10))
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
			EasyTracker.getInstance(context).send(MapBuilder.createException(new StandardExceptionParser(context, null).getDescription("Withings: ImportActivity: checkAddActivity " +e.getStackTrace(), e), false).build());
			Log.e("MFC","WithingsParser:checkAddActivity: ",e);
			return false;
		}
	}
	
	@Override
	protected final Object doInBackground(Object... params)
	{
		return importActivities();
	}
	
	@Override
	protected final void onPostExecute(Object result) 
	{
		// Reuses the last counts with completed set to true.
		sendProgress(maxCount, processedCount, newCount, duplicateCount,true);

		// The sync time and broadcast are written whether or not every day was imported.
		AppUtil.saveCurrentTime(context, "com.talmeria.exercise.withings.last.sync");
		Intent intent = new Intent("com.talmeria.action.import.completed");
		context.sendBroadcast(intent);
	}
}
