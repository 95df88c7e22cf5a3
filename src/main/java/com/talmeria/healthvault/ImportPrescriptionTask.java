/*
 * Imports medications from a connected HealthVault record as prescription list items, adding new
 * ones and updating changed ones in the DataStore. doInBackground calls importPrescriptions, which
 * fetches every medication because importAll is fixed to true. It then calls savePrescriptions,
 * which matches each medication against the stored items for the current person and writes it. The
 * task is built without a handler, so sendProgress reports nothing. An exception from the fetch or
 * the matching loop ends the import and is shown as a toast by onPostExecute, while a failure
 * building or saving one item is only logged.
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
import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.data.SessionSettings;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public final class ImportPrescriptionTask extends AsyncTask<Object, Integer, Object> {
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
	
	private List<Medication> items;
	
	// Construct a new instance.
	public ImportPrescriptionTask(Context context, HealthVaultService healthVault, Record record) {
		this.context = context;
		this.dataStore = DataStore.getInstance(context);

		this.healthVault = healthVault;
		this.record = record;
		this.handler = null;
		this.importAll = true;
		
		items = new ArrayList<Medication>();
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		return importPrescriptions();
	}

	@Override
    protected void onPostExecute(Object arg) {
		if (error != null) {
			Toast.makeText(context, "An error occurred.  " + error.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	private Object importPrescriptions() {
		try {
			// Make sure HealthVault is connected.
			if (healthVault.getConnectionStatus() == ConnectionStatus.Connected && record != null) {
				// Get the list of medications from HealthVault.
				items = Medication.fetchMedications(context, healthVault, record, importAll);
				maxCount = items.size();
				sendProgress(maxCount, processedCount, newCount, duplicateCount);
				
				// Add or update the prescriptions into the database.
				savePrescriptions(items);
			}
		}
		catch (Exception ex) {
			error = ex;
		}

		return null;
	}

	private void savePrescriptions(List<Medication> medications) {
		// Stored items are loaded once, so items written during this loop are not in this list.
		List<SessionSettings> prescriptions = dataStore.getListItems2(DataStore.getPersonId(), 30);
		for (Medication item : medications) {
			Reading medication = item.getEntry();

			boolean isNew = true;
			int prescriptionId = -1;
			boolean isDuplicate = false;
			for (SessionSettings prescription : prescriptions) {
				// Find a prescription with the same name.
				if (prescription.getExternalId().equalsIgnoreCase(medication.getExternalId())) {
					// Check if the prescription has the same id from other servers.
					if (prescription.getVersionStamp().equalsIgnoreCase(medication.getAnswer12())) {
						isDuplicate = true;
						if (AppConfig.DEBUG) {
							Log.d("MFC", "Duplicate Prescription: " + medication.getReading18());
						}
						
						break;
					}
					else {
						// Keep the existing prescription ID so the entry is updated.
						isNew = false;
						prescriptionId = prescription.getId();
						break;
					}
				}
			}
			
			if (!isDuplicate) {
				if (AppConfig.DEBUG) {
					Log.d("MFC", "Add or update Prescription: " + medication.getReading18());
				}
				try {
					// Build the prescription list item.
					SessionSettings entry = new SessionSettings();
					// This stays -1, with isNew true, when no stored item matched.
					entry.setId(prescriptionId);
					entry.setPersonId(DataStore.getPersonId());
					entry.setMonitorId(30);
					entry.setExternalId(medication.getExternalId());
					entry.setVersionStamp(medication.getAnswer12());
					entry.setDescription(medication.getReading18());
					entry.setGenericName(medication.getAnswer11());
					entry.setMedicationStartDate(medication.getDateTime());
					entry.setDoseCode(medication.getUnit1());
					// The end date comes from getBioDataLastReading as milliseconds and is also
					// stored as yyyy-MM-dd text in details. The start date is likewise formatted
					// into prescribedAmount, and question1 is expected in yyyy-MM-dd form.
					entry.setMedicationEndDate(AppUtil.calendarFromMillis(medication.getBioDataLastReading()));
					entry.setStrengthCode(medication.getUnit2());
					entry.setStrength(AppUtil.stringToDouble(medication.getReading2()));
					entry.setDose(AppUtil.stringToDouble(medication.getReading1()));
					entry.setMedicationRouteCode(medication.getRemark());
					entry.setDaysSupply(AppUtil.stringToInt(medication.getQuestion5()));
					entry.setSubstitutionCode(medication.getQuestion6());
					entry.setInstructions(medication.getQuestion8());
					entry.setRefills(AppUtil.stringToInt(medication.getQuestion4()));
					entry.setPrescriptionCode(AppUtil.stringToInt(medication.getAnswer10()));
					entry.setDatePrescribed(AppUtil.parseCalendar(medication.getQuestion1(), "yyyy-MM-dd"));
					entry.setFrequency(medication.getQuestion2());
					entry.setPrescribedAmount(AppUtil.formatWithPattern(medication.getDateTime(), "yyyy-MM-dd"));
					entry.setDetails(AppUtil.formatWithPattern(AppUtil.calendarFromMillis(medication.getBioDataLastReading()), "yyyy-MM-dd"));
	
					dataStore.addListItem2(entry, isNew);
				}
				catch (Exception e) {
					Log.e("MFC", "ImportMedication: addPrescription: " + e.getMessage());
				}
			}
		}
		
		// Signal the end of processing.
		Intent intent = new Intent("com.talmeria.action.import.completed");
		// This is sent after any loop that completes, including one over an empty list, but not
		// when an exception escapes the loop.
		context.sendBroadcast(intent);		
	}

    private void sendProgress(int recordsCount, int processed, int added, int duplicates) {
		// This check is always false here, because the constructor sets handler to null.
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
