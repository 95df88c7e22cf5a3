/*
 * Pulls IOP records from a connected HealthVault record on a background thread and stores each one
 * that has no local reading at the same date and time as a new monitor-10 reading. Counts go to a
 * Handler after the fetch and after every record. importIops drives the run: it fetches, compares
 * against readings loaded once up front, builds each Reading and calls parseAssessment to fill
 * category, remark and note from the record's tags. A completion broadcast follows a full pass,
 * and an exception from the connection check or fetch is kept in error and shown as a Toast by
 * onPostExecute.
 */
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

public final class IopImportTask extends AsyncTask<Object,Object,Object>
{
	private Context       context;
	private DataStore     dataStore;
	private List<IopRecord> readings; 
	private HealthVaultService service;
	private Record        record;
	private boolean       fullSync;
	private Handler       handler;
	private int           maxCount;
	private int           processedCount;
	private int           newCount;
	private int           duplicateCount;
	/**
	 * Set only when the connection check or the fetch throws; onPostExecute reads it on the main
	 * thread after doInBackground finishes.
	 */
	private Exception     error;
	
	public IopImportTask(Context context, HealthVaultService service, Record record, Handler handler, boolean fullSync)
	{ 
		this.context     = context;
		this.dataStore   = DataStore.getInstance(context);
		this.service     = service; 
		this.record      = record;
		this.handler     = handler;
		this.fullSync    = fullSync;
		this.readings   = new ArrayList<IopRecord>(); 
	}
	
	/**
	 * Expects tags as label:value pairs on separate lines; splitting on colon or newline puts the
	 * values at odd indexes, e.g. "A:x\nB:y\nC:z" gives [A,x,B,y,C,z], so category x, remark y,
	 * note z. With fewer than six parts, or a null note that throws inside the try, the reading
	 * comes back unchanged and only a warning is logged.
	 */
	private Reading parseAssessment(Reading r, String note)
	{
		try
		{
			String[] parts  = note.split(":|\n");
			
			if (parts.length >= 6)
			{
				String category = parts[1].trim();
				String remarks  = parts[3].trim(); 
				String tags     = parts[5].trim(); 
				
				r.setCategory(AppUtil.indexOfInArray(context,R.array.category_general, category));
				r.setRemark(AppUtil.indexOfInArray(context,R.array.remarks_general,  remarks));
				r.setNote(tags);
			}
		}		
		catch (Exception e)
		{
			Log.w("MFC","ImportIOP: parseAssessment: " +e.getMessage());
		}
		return r;
	}
	
	// Import IOP readings
	private Void importIops()
	{		
		try
		{		
			// When not connected or without a record nothing is fetched, so no progress message,
			// broadcast or error results.
			if (service.getConnectionStatus() == ConnectionStatus.Connected && record!=null)
			{
				readings = IopRecord.fetchRecords(context, service, record, fullSync);				
				
				this.maxCount = readings.size();
				// The first message carries the total with every count still at zero.
				sendProgress(maxCount, processedCount, newCount, duplicateCount);
	
				List<IopRecord> readings1 = readings;
	
				try
				{
					// Get the existing readings from the local database
					List<Reading> readings2 = (ArrayList<Reading>) dataStore.getReadingsForMonitor(DataStore.getPersonId(), 10);
	
					Reading r = null;
	
					// Process the fetched records in reverse order
					List<IopRecord> reversed = new ArrayList<IopRecord>(readings1);
					Collections.reverse(reversed);
	
					for (IopRecord retReading : reversed)
					{
						boolean isDuplicate = false;
						
						for (Reading r2 : readings2)
						{				
							// A fetched record is a duplicate when any stored reading has the same
							// date and time by AppUtil.isSameDateTime; the value itself is not
							// compared.
							if (AppUtil.isSameDateTime(r2.getDateTime(), retReading.getDate()))
							{
								isDuplicate = true;
							
								if (AppConfig.debugLogging) 
								{
									Log.d("MFC", "Duplicate IOP: " +retReading.getValue());
								}
								
								break;
							}
						}
						
						// Add a new reading unless it is a duplicate
						if (!isDuplicate)
						{
							if (AppConfig.debugLogging) 
							{
								Log.d("MFC", "New IOP: " +retReading.getValue());
							}
							
							r = new Reading();
							
							r.setMonitorId(10);
							r.setPersonId(DataStore.getPersonId());
							r.setReading1(AppUtil.doubleToStringRounded(retReading.getValue(), 1));
							r.setDateTime(retReading.getDate());
							r.setNote(retReading.getNote());
							
							// Runs after setNote, so when the tags split into six or more parts
							// the fetched note is replaced by the tags value.
							r = parseAssessment(r, retReading.getTags());
							
							r.setServerHealthVault(true);
							r.setAnswer2(context.getString(R.string.measurement_is_imported));
							r.setAnswer1(context.getString(R.string.server_microsoft_healthvault));
							r.setServerHealthVault(!true);
							
							dataStore.putReadingAndSave(r);
							
							newCount++;
						}
						else duplicateCount++;
						
						// Incremented once per record, new or duplicate, so after a full loop
						// processedCount equals maxCount.
						processedCount++; 
						
						sendProgress(maxCount, processedCount, newCount, duplicateCount);
					}
					
					// True after every completed loop, including an empty fetch where both are 0;
					// an exception inside the loop jumps to the inner catch and skips the
					// broadcast.
					if (processedCount >= maxCount)
					{
						Intent intent = new Intent();
						intent.setAction("com.talmeria.action.import.completed");
						context.sendBroadcast(intent);
					}
				}
				catch (Exception e)
				{
					// Exceptions here are only logged and do not set error, so no Toast is shown
					// for them.
					Log.e("MFC","ImportTemperature: addNewIOPs: ",e);
				}
			}
		}
		catch (Exception e)
		{		
			error = e;
		}
		
		return null;
	}
	
	/**
	 * Each call posts a fresh Message with a Bundle of the four counts to the handler's thread;
	 * with a null handler progress is dropped.
	 */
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
		return importIops();
	}
	
	@Override
	protected final void onPostExecute(Object result) 
	{
		// Runs on the main thread, where the Toast can be shown; a run without an outer exception
		// shows nothing.
		if (error != null) Toast.makeText(context, "An error occurred.  " +error.getMessage(), Toast.LENGTH_LONG).show();
	}
}
