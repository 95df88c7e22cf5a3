/*
 * Imports respiration records from a connected HealthVault record into the DataStore as readings
 * on a background thread. importRespirations fetches the records and reports the total.
 * addNewRespirations then walks a reversed copy, skips any record whose date and time already
 * exist for this monitor, saves the rest and reports progress after each, then sends a completion
 * broadcast. Fetch failures are kept in error for the toast in onPostExecute, while failures
 * during adding are logged.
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

public final class ImportRespirationTask extends AsyncTask<Object, Integer, Object> {
	// Declare variables.
	private Context context;
	private DataStore dataStore;
	
	private HealthVaultService healthVault;
	private Record record;
	private Handler handler;
	private Exception error;
	
	private boolean importAll;
	private int maxCount;
	private int processedCount;
	private int newCount;
	private int duplicateCount;
	
	private List<RespirationRecord> items;
	
	// Construct a new instance.
	public ImportRespirationTask(Context context, HealthVaultService healthVault, Record record, Handler handler, boolean importAll) {
		this.context = context;
		this.dataStore = DataStore.getInstance(context);

		this.healthVault = healthVault;
		this.record = record;
		this.handler = handler;
		this.importAll = importAll;
		
		items = new ArrayList<RespirationRecord>();
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		return importRespirations();
	}

	@Override
    protected void onPostExecute(Object arg) {
		if (error != null) {
			Toast.makeText(context, "An error occurred.  " + error.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private Reading parseAssessment(Reading entry, String assessment) {
		try {
			// Parse the assessment.
			String[] pieces = assessment.split(":|\n");
			// After splitting on colons and newlines, the values sit at indexes 1, 3 and 5, so at
			// least six pieces are needed. The third value is stored as the note, replacing the
			// note set before this call.
			if (pieces.length >= 6) {
				// Get the assessment values.
				String category = pieces[1].trim();
				String remarks = pieces[3].trim();
				String severity = pieces[5].trim();
				
				entry.setCategory(AppUtil.indexOfInArray(context, R.array.category_general, category));
				entry.setRemark(AppUtil.indexOfInArray(context, R.array.remarks_general, remarks));
				entry.setNote(severity);
			}
		}
		catch (Exception e) {
			// A null or malformed assessment is logged, and the entry keeps any fields already
			// set.
			Log.w("MFC", "ImportRespiration: parseAssessment: " + e.getMessage());
		}
		
		return entry;
	}
	
	private Object importRespirations() {
		try {
			// Make sure HealthVault is connected.
			if (healthVault.getConnectionStatus() == ConnectionStatus.Connected && record != null) {
				// Get the list of Respirations from HealthVault.
				items = RespirationRecord.fetch(context, healthVault, record, importAll);
				// The first message reports the total with every counter at 0. When the service is
				// not connected or record is null, nothing at all is reported or broadcast.
				maxCount = items.size();
				sendProgress(maxCount, processedCount, newCount, duplicateCount);
				
				// Add the Respirations into the database.
				addNewRespirations(items);
			}
		}
		catch (Exception ex) {
			error = ex;
		}

		return null;
	}

	private void addNewRespirations(List<RespirationRecord> items) {
		try {
			// Monitor id 6 here must match setMonitorId below. Existing readings are read once, so
			// two fetched records with the same time are both saved.
			List<Reading> sessions = dataStore.getReadingsForMonitor(DataStore.getPersonId(), 6);
			boolean isDuplicate;
			
			// Add the Respirations.
			List<RespirationRecord> items2 = new ArrayList<RespirationRecord>(items);
			Collections.reverse(items2);
			for (RespirationRecord item : items2) {
				isDuplicate = false;
				for (Reading session : sessions) {
					if (AppUtil.isSameDateTime(session.getDateTime(), item.getDate())) {
						isDuplicate = true;
						if (AppConfig.DEBUG) {
							Log.d("MFC", "Duplicate Respiration: " + item.getValue());
						}

						break;
		    		}
				}
				
				if (!isDuplicate) {
					if (AppConfig.DEBUG) {
						Log.d("MFC", "New Respiration: " + item.getValue());
					}
					
					Reading entry = new Reading();
					entry.setMonitorId(6);
					entry.setPersonId(DataStore.getPersonId());
					// The value is rounded to one decimal and stored as text in reading3.
					entry.setReading3(AppUtil.doubleToStringRounded(item.getValue(), 1));
					entry.setDateTime(item.getDate());
					entry.setNote(item.getNote());
					entry = parseAssessment(entry, item.getTags());
					entry.setServerHealthVault(true);
					entry.setAnswer2(context.getString(R.string.measurement_is_imported));
					entry.setAnswer1(context.getString(R.string.server_microsoft_healthvault));
					entry.setServerHealthVault(true);
					
					// No local try surrounds this save, so a failure jumps to the outer catch.
					// That stops the remaining records and skips the completion broadcast.
					dataStore.putReadingAndSave(entry);

					newCount++;
				}
				else {
					duplicateCount++;
				}
				
				processedCount++;
				sendProgress(maxCount, processedCount, newCount, duplicateCount);
			}
			
			// Signal the end of processing.
			if (processedCount >= maxCount) {
				Intent intent = new Intent();
				intent.setAction("com.talmeria.action.import.completed");
				context.sendBroadcast(intent);
			}
		}
		catch (Exception e) {
			Log.e("MFC", "ImportTemperature: addNewRespirations: ", e);
		}
	}
	
    private void sendProgress(int recordsCount, int processed, int added, int duplicates) {
		// Messages are posted to the handler's thread with the four counts under these keys.
		// Nothing is sent when handler is null.
		if (handler != null) {
			Message message = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("records_max", recordsCount);
			b.putInt("records_processed", processed);
			b.putInt("records_new", added);
			b.putInt("records_duplicate", duplicates);
			message.setData(b);
			handler.sendMessage(message);
		}
	}
}
