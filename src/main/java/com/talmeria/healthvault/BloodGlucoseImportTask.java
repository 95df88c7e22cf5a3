/*
 * Runs a blood glucose import from HealthVault on a background thread. importReadings fetches the
 * records through BloodGlucoseReading.fetchReadings and loads the person's stored readings for
 * monitor 2. It walks the fetched records in reverse and saves each one that no stored reading
 * matches on both value and timestamp. Running counts go to the optional Handler as Bundle
 * messages, and a completion broadcast follows the loop. Only failures from the outermost block
 * are kept in the error field, and onPostExecute turns them into a toast on the UI thread.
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
import com.microsoft.hsg.android.Record;
import com.myfitnesscompanion.R;

import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
* Imports blood glucose readings from the designated HealthVault Personal Health Record.
*/
public final class BloodGlucoseImportTask extends AsyncTask {
	private Context context;
	private Handler handler;
	/**
	 * Set only by the outermost catch in importReadings; failures caught deeper are logged and
	 * never reach the toast.
	 */
	private Exception error;
	private List<BloodGlucoseReading> readings;
	private HealthVaultService service;
	private Record record;
	private DataStore dataStore;
	/**
	 * The four counters start at zero, only grow during one run, and are what sendProgress
	 * reports.
	 */
	private int maxCount;
	private int processedCount;
	private int newCount;
	private int duplicateCount;
	private boolean fullSync;

	public BloodGlucoseImportTask(Context context, HealthVaultService service, Record record, Handler handler, boolean fullSync) {
		this.context = context;
		this.dataStore = DataStore.getInstance(context);
		this.service = service;
		this.record = record;
		this.handler = handler;
		this.fullSync = fullSync;
		readings = new ArrayList<BloodGlucoseReading>();
	}

	/**
	 * Splits the assessment text on colons and newlines and takes the values at odd positions. For
	 * example, "Category: X\nRemark: Y\nComment: Z" gives 6 parts: X at 1, Y at 3, Z at 5. Any
	 * other part count leaves all three values empty. A null assessment throws inside the try,
	 * which logs a warning and returns the reading unchanged.
	 */
	private Reading parseAssessment(Reading newReading, String assessment) {
		try {
			String[] lines = assessment.split(":|\n");
			String category = "";
			String remark = "";
			String comment = "";
			switch (lines.length) {
				case 5:
					category = lines[1].trim();
					remark = lines[3].trim();
					break;
				case 6:
					category = lines[1].trim();
					remark = lines[3].trim();
					comment = lines[5].trim();
					break;
			}
			newReading.setRemark(AppUtil.indexOfInArray(context, R.array.remarks_general, remark));
			int code = AppUtil.indexOfInArray(context, R.array.category_bloodglucose, category);
			// A lookup result of 0 or below is stored as -1, so the first array entry is never
			// used as a category.
			newReading.setCategory(code > 0 ? code : -1);
			// Without a comment part the entry's own note stays.
			newReading.setNote(AppConfig.hideComments ? "" : comment.length() > 0 ? comment : newReading.getNote());
		} catch (Exception e) {
			Log.w("MFC", "ImportBloodGlucose: parseAssessment: " + e.getMessage());
		}
		return newReading;
	}

	/**
	 * Does nothing when the service is not connected or there is no record: the counts stay zero,
	 * no broadcast is sent and error stays null.
	 */
	private Void importReadings() {
		try {
			if (service.getConnectionStatus() == HealthVaultService.ConnectionStatus.Connected && record != null) {

				// Fetch blood glucose records from user's HealthVault profile
				readings = BloodGlucoseReading.fetchReadings(context, service, record, fullSync);
				maxCount = readings.size();
				// The first progress message carries the total with zero processed, so a listener
				// knows the range before any record is handled.
				sendProgress(maxCount, processedCount, newCount, duplicateCount);
			
				try {
					// Get the blood glucose readings from myFitnessCompanion
					List<Reading> existingReadings = dataStore.getReadingsForMonitor(DataStore.getPersonId(), 2);
	
					// Process blood glucose records in reverse order
					ArrayList<BloodGlucoseReading> sorted = new ArrayList<BloodGlucoseReading>(readings);
					Collections.reverse(sorted);

					for (BloodGlucoseReading record : sorted) {
						boolean duplicate = false;
						
						// Try to match existing reading within tolerance range
						double hvResult = AppUtil.roundToHundredths(record.getValueMmol());
						for (Reading reading : existingReadings) {
							double rgdValue = AppUtil.stringToDouble(reading.getReading1());
							rgdValue = AppUtil.convertGlucose(reading.getUnit1(), 0, rgdValue, false);
							if (hvResult <= rgdValue + 0.3 && hvResult >= rgdValue - 0.3) {

								// Timestamp must also match
								if (AppUtil.isSameDateTime(reading.getDateTime(), record.getDatum())) {
									duplicate = true;
									if (AppConfig.debugLogging)
										Log.d("MFC", "HealthVault Duplicate blood glucose: " + hvResult);
									break;
								}
							}
						}
	
						if (!duplicate) {
							// New blood glucose reading							
							try {
								Reading newReading = new Reading();
								newReading.setMonitorId(2);
								newReading.setPersonId(DataStore.getPersonId());
								newReading.setExternalId(record.getRecordId());
								MeasurementType monitor = DataStore.getMonitor2(2);
								// Converts the mmol value from unit 0 to the monitor's configured
								// unit and keeps one decimal.
								newReading.setReading1(AppUtil.formatOneDecimal(AppUtil.convertGlucose(0, monitor.getUnit1(), record.getValueMmol(), true)));
								newReading.setUnit1(monitor.getUnit1());
								newReading.setDateTime(record.getDatum());
								newReading.setNote(record.getNote());
								// Runs after setNote, so a comment part in the assessment replaces
								// the HealthVault note, and hideComments blanks it either way.
								newReading = parseAssessment(newReading, record.getAssessment());
								// Reading16 is "0" only when the blood type text equals the plasma
								// string; any other text gives "1".
								newReading.setReading16(record.getBloodType().contentEquals(context.getString(R.string.bloodglucose_type_plasma)) ? "0" : "1");
								newReading.setReading20(record.getCategory());
								newReading.setAnswer1(context.getString(R.string.server_microsoft_healthvault));
								newReading.setServerHealthVault(true);
								newReading.setAnswer2(context.getString(R.string.measurement_is_imported));
								newReading.setServerHealthVault(true);
								dataStore.putReadingAndSave(newReading);
							} catch (Exception e) {
								Log.e("MFC", "DataImportHV: addBloodGlucoseReading: ", e);
								Log.d("MFC", "Record: " + record.toString());
							}
							
							if (AppConfig.debugLogging)
								Log.d("MFC", "HealthVault New blood glucose: " + hvResult);
							
							newCount++;
						} else {
							duplicateCount++;
						}
						processedCount++;
						sendProgress(maxCount, processedCount, newCount, duplicateCount);
					}

					// Reached with processedCount equal to maxCount whenever the loop completes.
					// With an empty fetch it is 0 >= 0, so the broadcast is still sent.
					if (processedCount >= maxCount) {
						Intent intent = new Intent();
						intent.setAction("com.talmeria.action.import.completed");
						context.sendBroadcast(intent);					
					}
					
				} catch (Exception e) {
					Log.e("MFC", "DataImportHV:addNewBloodGlucose: ", e);
				}
			}

		} catch (Exception e) {
			error = e;
		}
		return null;
	}

	/**
	 * Does nothing without a handler. Otherwise one message carries all four counts under fixed
	 * Bundle keys.
	 */
	private void sendProgress(int maxCount, int processedCount, int newCount, int duplicateCount) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("records_max", maxCount);
			b.putInt("records_processed", processedCount);
			b.putInt("records_new", newCount);
			b.putInt("records_duplicate", duplicateCount);			
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	@Override
	protected final Object doInBackground(Object... arg) {
		return importReadings();
	}

	@Override
	protected final void onPostExecute(Object result) {
		if (error != null) {
			String errorMessage = "An error occurred.  " + error.getMessage();
			Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
		}
	}
}
