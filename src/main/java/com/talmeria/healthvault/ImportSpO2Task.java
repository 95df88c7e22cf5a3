/*
 * Imports oxygen saturation records from a connected HealthVault record into the DataStore as
 * readings. importSpO2s fetches the records and reports the total. addNewSpO2s walks a reversed
 * copy, skips entries whose date and time already exist for this monitor, saves the others with
 * the saturation scaled by 100, and reports progress per item before broadcasting completion.
 * parseAssessment reads optional tag values in one of two layouts. Fetch failures surface as a
 * toast, while failures during adding are logged.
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

public final class ImportSpO2Task extends AsyncTask<Object, Integer, Object> {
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
	
	private List<OxygenRecord> items;
	
	// Construct a new instance.
	public ImportSpO2Task(Context context, HealthVaultService healthVault, Record record, Handler handler, boolean importAll) {
		this.context = context;
		this.dataStore = DataStore.getInstance(context);

		this.healthVault = healthVault;
		this.record = record;
		this.handler = handler;
		this.importAll = importAll;
		
		items = new ArrayList<OxygenRecord>();
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		return importSpO2s();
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
			String bpm = "";
			String category;
			String remarks;
			String severity;
			String[] pieces = assessment.split(":|\n");
			if (pieces.length >= 6) {
				// With seven pieces the first is an unlabelled value, as in "72\na: x\nb: y\nc:
				// z", and the labelled values shift to indexes 2, 4 and 6. Six pieces, or eight
				// and more, use indexes 1, 3 and 5.
				if (pieces.length == 7) {
					bpm = AppUtil.stringToRoundedInt(pieces[0].trim());
					
					category = pieces[2].trim();
					remarks = pieces[4].trim();
					severity = pieces[6].trim();
				}
				else {
					category = pieces[1].trim();
					remarks = pieces[3].trim();
					severity = pieces[5].trim();
				}
				
				entry.setReading2(bpm);				
				entry.setCategory(AppUtil.indexOfInArray(context, R.array.category_general, category));
				entry.setRemark(AppUtil.indexOfInArray(context, R.array.remarks_general, remarks));
				// The severity replaces the note that was set from the record before this call.
				entry.setNote(severity);
			}
		}
		catch (Exception e) {
			// A null assessment or a failed parse is logged, and the entry is returned as it
			// stands.
			Log.e("MFC", "ImportSp02: parseAssessment: " + e.getMessage());
		}
		
		return entry;
	}
	
	private Object importSpO2s() {
		try {
			// Make sure HealthVault is connected.
			if (healthVault.getConnectionStatus() == ConnectionStatus.Connected && record != null) {
				// Get the list of SpO2s from HealthVault.
				items = OxygenRecord.fetchRecords(context, healthVault, record, importAll);
				maxCount = items.size();
				// The first report carries the total with every counter at 0. Nothing is reported
				// or broadcast when the service is not connected or record is null.
				sendProgress(maxCount, processedCount, newCount, duplicateCount);
				
				// Add the SpO2s into the database.
				addNewSpO2s(items);
			}
		}
		catch (Exception ex) {
			error = ex;
		}

		return null;
	}
	
	private void addNewSpO2s(List<OxygenRecord> items) {
		try {
			// Monitor id 3 must match setMonitorId below. The list is read once, so records saved
			// in this run are not checked against.
			List<Reading> sessions = dataStore.getReadingsForMonitor(DataStore.getPersonId(), 3);
			boolean isDuplicate;
			
			// Add the SpO2s.
			List<OxygenRecord> items2 = new ArrayList<OxygenRecord>(items);
			Collections.reverse(items2);
			for (OxygenRecord item : items2) {
				isDuplicate = false;
				for (Reading session : sessions) {
					if (AppUtil.isSameDateTime(session.getDateTime(), item.getDate())) {
						isDuplicate = true;
						if (AppConfig.DEBUG) {
							Log.d("MFC", "Duplicate Sp02: " + item.getSaturation());
						}

						break;
		    		}
				}
				
				if (!isDuplicate) {
					if (AppConfig.DEBUG) {
						Log.d("MFC", "New Sp02: " + item.getSaturation());
					}
					try {
						Reading entry = new Reading();
						entry.setMonitorId(3);
						entry.setPersonId(DataStore.getPersonId());
						// Saturation is scaled by 100 before formatting, so 0.97 is stored as 97
						// with one decimal place.
						entry.setReading1(AppUtil.formatOneDecimal(item.getSaturation() * 100.0));
						entry.setDateTime(item.getDate());
						entry.setNote(item.getNote());
						entry = parseAssessment(entry, item.getTags());
						entry.setServerHealthVault(true);
						entry.setAnswer2(context.getString(R.string.measurement_is_imported));
						entry.setAnswer1(context.getString(R.string.server_microsoft_healthvault));
						entry.setServerHealthVault(true);
						
						dataStore.putReadingAndSave(entry);
					}
					catch (Exception ex) {
						Log.e("MFC", "ImportSp02: addSp02Reading", ex);
					}
					
					// This counts as new even if the save above threw, because that exception is
					// caught inside this branch.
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
			Log.e("MFC", "ImportSp02: addNewSp02s: ", e);
		}
	}
	
    private void sendProgress(int recordsCount, int processed, int added, int duplicates) {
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
