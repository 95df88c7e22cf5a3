package com.talmeria.healthvault;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.HealthVaultService.ConnectionStatus;
import com.microsoft.hsg.android.Record;
import com.myfitnesscompanion.R;
import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Imports HeartRateEntry items from HealthVault as type 4 readings in one background pass.
 * Progress goes to the handler when one is given.
 */
public final class HeartRateImportTask extends AsyncTask<Object,Object,Object>
{
	private Context       context;
	private DataStore     dataStore;
	private List<HeartRateEntry> readings; 
	private HealthVaultService service;
	private Record        record;
	private boolean       fullSync;
	private Handler       handler;
	private int           maxCount;
	private int           processedCount;
	private int           newCount;
	private int           duplicateCount;
	private Exception     error;
	
	public HeartRateImportTask(Context context, HealthVaultService service, Record record, Handler handler, boolean fullSync)
	{ 
		this.context     = context;
		this.dataStore   = DataStore.getInstance(context);
		this.service     = service; 
		this.record      = record;
		this.handler     = handler;
		this.fullSync    = fullSync;
		this.readings   = new ArrayList<HeartRateEntry>(); 
	}
	
	/**
	 * Reads category, remarks and tags from a note split on ':' and newlines, with the values at
	 * odd indices. "Category: A\nRemarks: B\nTags: C" splits into 6 parts. "...\nTags:" splits
	 * into 5, because split drops trailing empty strings. Any other count, or a null note, returns
	 * r unchanged.
	 */
	private Reading parseAssessment(Reading r, String note)
	{
		try
		{
			String category = "";
			String remarks  = "";
			String tags     = "";
			
			String[] parts  = note.split(":|\n");
			
			switch (parts.length)
			{
				case 6: 
					category = parts[1].trim(); 
					remarks  = parts[3].trim(); 
					tags     = parts[5].trim(); 
					break;

				case 5: 
					category = parts[1].trim(); 
					remarks  = parts[3].trim(); 
					tags     = ""; 
					break;
					
				default: 
					return r;
			}
			
			r.setCategory(AppUtil.indexOfInArray(context,R.array.category_general, category));
			r.setRemark(AppUtil.indexOfInArray(context,R.array.remarks_general,  remarks));
			// Tags are blanked when notes are hidden by config; without tags the entry's own note stays.
			r.setNote(AppConfig.hideNotes?"":tags.length()>0?tags:r.getNote());
		}		
		catch (Exception e)
		{
			Log.e("MFC","ImportHeartRate: parseAssessment: " +e.getMessage());
		}
		return r;
	}
	
	// Import HeartRates
	private Void importHeartRates()
	{		
		try
		{		
			// When disconnected or without a record, nothing runs: no progress, no broadcast and
			// no toast.
			if (service.getConnectionStatus() == ConnectionStatus.Connected && record!=null)
			{
				readings = HeartRateEntry.fetchRecords(context, service, record, fullSync);				
				
				this.maxCount = readings.size();
				// This first message reports the total with every counter still at zero.
				sendProgress(maxCount, processedCount, newCount, duplicateCount);
	
				List<HeartRateEntry> readings1 = readings;
	
				try
				{
					// Get the existing readings from the local database
					List<Reading> readings2 = (ArrayList<Reading>) dataStore.getReadingsForMonitor(DataStore.getPersonId(), 4);
	
					Reading r = null;
				
					// Process the fetched entries in reverse order
					List<HeartRateEntry> reversed = new ArrayList<HeartRateEntry>(readings1);
					Collections.reverse(reversed);
				
					for (HeartRateEntry retReading : reversed)
					{
						boolean isDuplicate = false;
						
						for (Reading r2 : readings2)
						{				
							// Duplicates are matched on date and time only, never on value.
							if (AppUtil.isSameDateTime(r2.getDateTime(), retReading.getTime()))
							{
								isDuplicate = true;
							
								if (AppConfig.debugLogging) 
								{
									Log.d("MFC", "Duplicate HeartRate: " +retReading.getValue());
								}
								
								break;
							}
						}
						
						// Add a new reading unless it is a duplicate
						if (!isDuplicate)
						{
							if (AppConfig.debugLogging) 
							{
								Log.d("MFC", "New HeartRate: " +retReading.getValue());
							}
							
							try 
							{
								r = new Reading();
								
								r.setMonitorId(4);
								r.setPersonId(DataStore.getPersonId());
								r.setReading2(AppUtil.safeIntToString(retReading.getValue()));
								r.setDateTime(retReading.getTime());
								r.setNote(retReading.getNote());
								
								r = parseAssessment(r, retReading.getTags());
								
								r.setServerHealthVault(true);
								r.setAnswer2(context.getString(R.string.measurement_is_imported));
								r.setAnswer1(context.getString(R.string.server_microsoft_healthvault));
								r.setServerHealthVault(!true);
								
								dataStore.putReadingAndSave(r);
							}
							catch (Exception e)
							{
								Log.e("MFC","ImportHeartRate: addHeartRateReading",e);
							}
							
							newCount++;
						}
						else duplicateCount++;
						
						processedCount++; 
						
						sendProgress(maxCount, processedCount, newCount, duplicateCount);
					}
					
					// With an empty fetch 0 >= 0 holds, so completion is still broadcast. An
					// exception inside the loop skips this step.
					if (processedCount >= maxCount)
					{
						Intent intent = new Intent();
						intent.setAction("com.talmeria.action.import.completed");
						context.sendBroadcast(intent);
					}
				}
				catch (Exception e)
				{
					Log.e("MFC","ImportHeartRate: addNewHeartRates: ",e);
				}
			}
		}
		catch (Exception e)
		{		
			// Only failures outside the inner try reach here and show the toast. Failures inside
			// the loop are only logged.
			error = e;
		}
		
		return null;
	}
	
	private void sendProgress(int maxCount, int processedCount, int newCount, int duplicateCount)
	{
		if (handler != null)
		{
			Message msg    = handler.obtainMessage();
			Bundle  bundle = new Bundle();
			
			bundle.putInt("records_max",maxCount);
			bundle.putInt("records_processed",processedCount);
			bundle.putInt("records_new",newCount);
			bundle.putInt("records_duplicate",duplicateCount);
			
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	
	@Override
	protected final Object doInBackground(Object... params)
	{
		return importHeartRates();
	}
	
	@Override
	protected final void onPostExecute(Object result) 
	{
		if (error != null) Toast.makeText(context, "An error occurred.  " +error.getMessage(), Toast.LENGTH_LONG).show();
	}
}
