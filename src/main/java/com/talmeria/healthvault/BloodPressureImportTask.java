/*
 * Runs a blood pressure import from HealthVault on a background thread.
 * BloodPressureRecord.fetchBloodPressures supplies the records, and the person's stored readings
 * for monitor 1 are loaded once for comparison. The records are walked in reverse, and each one
 * whose systolic value and timestamp match no stored reading is saved with its systolic,
 * diastolic, pulse and tag-derived category. Progress counts go to the optional Handler after the
 * fetch and after each record. A completion broadcast follows the loop, and only outer failures
 * are shown as a toast by onPostExecute.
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
* Imports blood pressure readings from the designated HealthVault Personal Health Record.
*/
public final class BloodPressureImportTask extends AsyncTask {
	private Context context;
	private Handler handler;
	/**
	 * Holds only failures from the outermost try, such as a failing fetch; per-record and loop
	 * failures are logged instead.
	 */
	private Exception error;
	private List<BloodPressureRecord> readings;
	private HealthVaultService service;
	private Record record;
	private DataStore dataStore;
	/**
	 * Running totals for one run; sendProgress sends them under the records_max,
	 * records_processed, records_new and records_duplicate keys.
	 */
	private int maxCount;
	private int processedCount;
	private int newCount;
	private int duplicateCount;
	private boolean fullSync;

	public BloodPressureImportTask(Context context, HealthVaultService service, Record record, Handler handler, boolean fullSync) {
		this.context = context;
		this.dataStore = DataStore.getInstance(context);
		this.service = service;
		this.record = record;
		this.handler = handler;
		this.fullSync = fullSync;
		readings = new ArrayList<BloodPressureRecord>();
	}

	/**
	 * Splits the tag text on colons and newlines and reads values at positions 1, 3 and optionally
	 * 5. For example, "Category: A\nRemark: B" followed by a trailing label gives 5 parts. Any
	 * other count returns the reading untouched, and a null text throws inside the try, which logs
	 * and also returns it untouched.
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
				default:
					return newReading;
			}
			// Unlike the glucose import, the lookup result is stored as is, and the raw category
			// text is also kept in reading20.
			newReading.setCategory(AppUtil.indexOfInArray(context, R.array.category_general, category));
			newReading.setRemark(AppUtil.indexOfInArray(context, R.array.remarks_general, remark));
			newReading.setReading20(category);
			// Without a comment part the entry's own note stays.
			newReading.setNote(AppConfig.hideComments ? "" : comment.length() > 0 ? comment : newReading.getNote());
		} catch (Exception e) {
			Log.w("MFC", "ImportBloodPressure: parseAssessment: " + e.getMessage());
		}
		return newReading;
	}

	private Void importReadings() {
		try {
			// When not connected or without a record, nothing is fetched, counted or broadcast,
			// and no error is reported.
			if (service.getConnectionStatus() == HealthVaultService.ConnectionStatus.Connected && record != null) {

				// Fetch blood pressure records from user's HealthVault profile
				readings = BloodPressureRecord.fetchBloodPressures(context, service, record, fullSync);
				maxCount = readings.size();
				sendProgress(maxCount, processedCount, newCount, duplicateCount);
			
				try {
					// Get the blood pressure readings from myFitnessCompanion
					List<Reading> existingReadings = dataStore.getReadingsForMonitor(DataStore.getPersonId(), 1);
	
					// Process blood pressure records in reverse order
					ArrayList<BloodPressureRecord> sorted = new ArrayList<BloodPressureRecord>(readings);
					Collections.reverse(sorted);
					
					for (BloodPressureRecord record : sorted) {
						boolean duplicate = false;

						// Try to match existing reading within 0.5
						for (Reading reading : existingReadings) {
							double rgdValue = AppUtil.stringToDouble(reading.getReading3());
							rgdValue = AppUtil.roundToHundredths(AppUtil.convertPressure(reading.getUnit1(), 0, rgdValue));
							double hvResult = AppUtil.roundToHundredths(record.getSystolic());
							if (hvResult <= rgdValue + 0.5 && hvResult >= rgdValue - 0.5) {

								// Timestamp must also match
								if (AppUtil.isSameDateTime(reading.getDateTime(), record.getDate())) {
									if (AppConfig.debugLogging)
										Log.d("MFC", "HealthVault Duplicate blood pressure: " + record.getSystolic() + "/" + record.getDiastolic());
									duplicate = true;
									break;
								}
							}
						}
	
						if (!duplicate) {							
							if (AppConfig.debugLogging)
								Log.d("MFC", "HealthVault New blood pressure: " + record.getSystolic() + "/" + record.getDiastolic());
							
							try {
								// New blood pressure reading
								Reading newReading = new Reading();
								newReading.setMonitorId(1);
								newReading.setPersonId(DataStore.getPersonId());
								MeasurementType monitor = DataStore.getMonitor2(1);
								newReading.setUnit1(monitor.getUnit1());
								// Systolic and diastolic are converted from unit 0 to the
								// monitor's unit and rounded to one place, then stored in reading3
								// and reading4, with the pulse in reading2.
								newReading.setReading3(AppUtil.doubleToStringRounded(AppUtil.convertPressure(0, monitor.getUnit1(), record.getSystolic()), 1));
								newReading.setUnit1(monitor.getUnit1());
								newReading.setReading4(AppUtil.doubleToStringRounded(AppUtil.convertPressure(0, monitor.getUnit1(), record.getDiastolic()), 1));
								newReading.setUnit1(monitor.getUnit1());								
								newReading.setReading2(AppUtil.safeIntToString(record.getPulse()));
								newReading.setDateTime(record.getDate());
								newReading.setNote(record.getNote());
								// The tags can replace the note just set, and the category and
								// remark are filled from them.
								newReading = parseAssessment(newReading, record.getTags());
								newReading.setServerHealthVault(true);
								newReading.setAnswer2(context.getString(R.string.measurement_is_imported));
								newReading.setAnswer1(context.getString(R.string.server_microsoft_healthvault));
								newReading.setServerHealthVault(true);
								dataStore.putReadingAndSave(newReading);
							} catch (Exception e) {
								Log.e("MFC", "ImportBloodPressure: addBloodPressureReading", e);
							}
							
							newCount++;
						} else {
							duplicateCount++;
						}
						processedCount++;
						sendProgress(maxCount, processedCount, newCount, duplicateCount);
					}

					// True whenever the loop ran to the end, including an empty fetch (0 >= 0).
					if (processedCount >= maxCount) {
						Intent intent = new Intent();
						intent.setAction("com.talmeria.action.import.completed");
						context.sendBroadcast(intent);					
					}
					
				} catch (Exception e) {
					Log.e("MFC", "ImportBloodPressure: addNewBloodPressures: ", e);
				}
			}

		} catch (Exception e) {
			error = e;
		}
		return null;
	}

	/**
	 * A null handler turns progress reporting into a no-op.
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
		// Arguments are ignored; the outcome reaches the UI only through the error field.
		return importReadings();
	}

	@Override
	protected final void onPostExecute(Object result) {
		// Called on the UI thread; it shows a toast only when an outer error was stored.
		if (error != null) {
			String errorMessage = "An error occurred.  " + error.getMessage();
			Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
		}
	}
}
