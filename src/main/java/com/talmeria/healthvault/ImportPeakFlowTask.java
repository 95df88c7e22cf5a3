/*
 * Imports peak-flow records from a connected HealthVault record into the local DataStore on a
 * background thread. doInBackground calls importPeakFlows, which fetches the records, reports the
 * total and hands the list to addNewPeakFlows. That method skips entries whose date and time
 * already exist, saves a new Reading for each of the rest and reports progress after every item,
 * then broadcasts completion. The counters are fields shared by these calls. Fetch failures are
 * kept in error and shown as a toast by onPostExecute, while failures during adding are only
 * logged.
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

public final class ImportPeakFlowTask extends AsyncTask<Object, Integer, Object> {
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
	
	private List<PeakFlowUpload> items;
	
	// Construct a new instance.
	public ImportPeakFlowTask(Context context, HealthVaultService healthVault, Record record, Handler handler, boolean importAll) {
		this.context = context;
		this.dataStore = DataStore.getInstance(context);

		this.healthVault = healthVault;
		this.record = record;
		this.handler = handler;
		this.importAll = importAll;
		
		items = new ArrayList<PeakFlowUpload>();
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		return importPeakFlows();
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
			// Splitting on colons and newlines turns "a: x\nb: y\nc: z" into six pieces with the
			// values at indexes 1, 3 and 5. With fewer pieces the entry is left unchanged.
			if (pieces.length >= 6) {
				// Get the assessment values.
				String category = pieces[1].trim();
				String remarks = pieces[3].trim();
				String medication = pieces[5].trim();
				
				entry.setCategory(AppUtil.indexOfInArray(context, R.array.category_asthma_symptoms, category));
				entry.setRemark(AppUtil.indexOfInArray(context, R.array.asthma_trigger_array, remarks));
				entry.setReading7(AppUtil.safeIntToString(AppUtil.indexOfInArray(context, R.array.asthma_medication_array, medication)));
			}
		}
		catch (Exception e) {
			// A null assessment or a failed lookup is logged, and the entry is returned with
			// whatever was set before the failure.
			Log.w("MFC", "ImportPeakFlow: parseAssessment: " + e.getMessage());
		}
		
		return entry;
	}
	
	private Object importPeakFlows() {
		try {
			// Make sure HealthVault is connected.
			if (healthVault.getConnectionStatus() == ConnectionStatus.Connected && record != null) {
				// Get the list of PeakFlows from HealthVault.
				items = PeakFlowUpload.fetchRecords(context, healthVault, record, importAll);
				// The first message carries the total with every counter at 0. When the service is
				// not connected or record is null, nothing is fetched, reported or broadcast, and
				// no toast appears.
				maxCount = items.size();
				sendProgress(maxCount, processedCount, newCount, duplicateCount);
				
				// Add the PeakFlows into the database.
				addNewPeakFlows(items);
			}
		}
		catch (Exception ex) {
			error = ex;
		}

		return null;
	}
	
	private void addNewPeakFlows(List<PeakFlowUpload> peakFlows) {
		try {
			// Stored readings are loaded once, before the loop, so items saved during this run are
			// not compared against. Two fetched items with the same time are both added. Monitor
			// id 8 here must match setMonitorId below.
			List<Reading> sessions = dataStore.getReadingsForMonitor(DataStore.getPersonId(), 8);
			boolean isDuplicate;
			
			// Add the PeakFlows.
			List<PeakFlowUpload> peakFlowList = new ArrayList<PeakFlowUpload>(peakFlows);
			// The reversed copy changes the processing order without reordering the caller's list
			// or the items field.
			Collections.reverse(peakFlowList);
			for (PeakFlowUpload peakFlow : peakFlowList) {
				isDuplicate = false;
				for (Reading item : sessions) {
					if (AppUtil.isSameDateTime(item.getDateTime(), peakFlow.getDate())) {
						isDuplicate = true;
						if (AppConfig.DEBUG) {
							Log.d("MFC", "Duplicate PeakFlow: " + peakFlow.getFlowPerSecond());
						}

						break;
		    		}
				}
				
				if (!isDuplicate) {
					if (AppConfig.DEBUG) {
						Log.d("MFC", "New PeakFlow: " + peakFlow.getFlowPerSecond());
					}
					try {
						Reading entry = new Reading();
						entry.setMonitorId(8);
						entry.setPersonId(DataStore.getPersonId());
						entry.setReading1(AppUtil.formatOneDecimal(peakFlow.getFlowPerSecond()));
						entry.setReading2(AppUtil.formatOneDecimal(peakFlow.getFev1()));
						entry.setReading3(AppUtil.formatOneDecimal(peakFlow.getFev6()));
						entry.setDateTime(peakFlow.getDate());
						entry.setNote(peakFlow.getNote());
						entry = parseAssessment(entry, peakFlow.getTags());
						entry.setServerHealthVault(true);
						entry.setAnswer2(context.getString(R.string.measurement_is_imported));
						entry.setAnswer1(context.getString(R.string.server_microsoft_healthvault));
						entry.setServerHealthVault(true);
						
						dataStore.putReadingAndSave(entry);
					}
					catch (Exception ex) {
						Log.e("MFC", "ImportPeakFlow: addPeakFlowReading", ex);
					}
					// This counts as new even when the save above threw, because that exception is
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
			Log.e("MFC", "ImportPeakFlow: addNewPeakFlow: ", e);
		}
	}
	
    private void sendProgress(int recordsCount, int processed, int added, int duplicates) {
		// Without a handler nothing is reported. Each message is delivered on the handler's
		// thread, and the receiver reads the four counts from the data bundle under these keys.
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
