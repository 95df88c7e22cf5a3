/*
 * Imports medication entries from HealthVault into the local DataStore as monitor 19 readings, on
 * an AsyncTask background thread. importMedications fetches through MedicationUpload.fetchRecords
 * only when the service is Connected and the record is set. It sends a first progress message and
 * passes the list to addNewMedications. Each entry not yet stored with the same date, time and
 * medication name has its own Reading tagged for this person and saved. Progress goes to the
 * handler after each entry and a broadcast follows the loop. A fetch failure is kept in error and
 * shown as a toast in onPostExecute.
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
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MedicationImportTask extends AsyncTask {
    /**
     * Set only by the catch in importMedications; a failure inside addNewMedications is logged
     * there and never reaches this field.
     */
    private Exception error;
    private Context context;
    private DataStore dataStore;
    private Handler handler;
    private boolean fullSync;
    private List<MedicationUpload> entries;
    private int maxCount;
    private int processedCount;
    private int newCount;
    private int duplicateCount;
    private HealthVaultService service;
    private Record record;

    public MedicationImportTask(Context context, HealthVaultService service, Record record, Handler handler, boolean fullSync) {
        this.context = context;
        this.dataStore = DataStore.getInstance(context);
        this.service = service;
        this.record = record;
        this.handler = handler;
        this.fullSync = fullSync;
        this.entries = new ArrayList();
    }

    private Void importMedications() {
        try {
            // Without a connection or record the task does nothing and shows no toast.
            if (service.getConnectionStatus() == HealthVaultService.ConnectionStatus.Connected) {
                if (record != null) {
                    entries = MedicationUpload.fetchRecords(context, service, record, fullSync);
                    maxCount = entries.size();
                    // The first message reports the total with all other counts at zero.
                    sendProgress(maxCount, processedCount, newCount, duplicateCount);

                    List temperatures = entries;
                    addNewMedications(temperatures);
                }
            }
        } catch (Exception e) {
            this.error = e;
        }
        return null;
    }

    /**
     * Uses the same Bundle keys as the other import tasks; a null handler means no progress is
     * reported.
     */
    private void sendProgress(int maxCount, int processedCount, int newCount, int duplicateCount) {
        if (handler != null) {
            Message message = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("records_max", maxCount);
            data.putInt("records_processed", processedCount);
            data.putInt("records_new", newCount);
            data.putInt("records_duplicate", duplicateCount);
            message.setData(data);
            handler.sendMessage(message);
        }
    }

    private void addNewMedications(List<MedicationUpload> entries) {
        try {
            // Only type-19 readings of the current person, loaded once, are checked for a matching
            // date and time and medication name.
            List<Reading> selections = (ArrayList<Reading>) dataStore.getReadingsForMonitor(DataStore.getPersonId(), 19);

            // Works on a reversed copy, so the fetched list keeps its order.
            List<MedicationUpload> newEntries = new ArrayList(entries);
            Collections.reverse(newEntries);

            for (MedicationUpload oEntry : newEntries) {
                boolean duplicate = false;

                for (Reading selection : selections) {
                    // A null medication name on an entry throws here; the outer catch then ends
                    // the whole import, and no further progress or broadcast is sent.
                    if (AppUtil.isSameDateTime(selection.getDateTime(), oEntry.getData().getDateTime())
                            && oEntry.getMedicationName().equals(selection.getReading18())) {
                        if (AppConfig.DATA_DEBUG) {
                            Log.d("MFC", "Duplicate medication: " + oEntry.getMedicationName());
                        }
                        duplicate = true;
                        break;
                    }
                }

                if (!duplicate) {
                    if (AppConfig.DATA_DEBUG) {
                        Log.d("MFC", "New medication: " + oEntry.getMedicationName());
                    }
                    try {
                        // The Reading comes from the entry itself; only the fields set below are
                        // overwritten before it is saved.
                        Reading reading = oEntry.getData();
                        reading.setMonitorId(19);
                        reading.setPersonId(DataStore.getPersonId());
                        reading.setServerHealthVault(true);
                        reading.setAnswer2(context.getString(R.string.measurement_is_imported));
                        reading.setAnswer1(context.getString(R.string.server_microsoft_healthvault));
                        // Every imported medication gets the same fixed assessment text.
                        reading.setAssessment(context.getString(R.string.medication_assessment));
                        reading.setServerHealthVault(true);

                        dataStore.putReadingAndSave(reading);
                    } catch (Exception e) {
                        Log.e("MFC", "Importstool: addMedicationReading", e);
                    }
                    // Counted as new even when the save above failed and was only logged.
                    newCount++;
                } else {
                    duplicateCount++;
                }

                processedCount++;
                sendProgress(maxCount, processedCount, newCount, duplicateCount);
            }

            // Reached after a full loop, including an empty one, so listeners learn the import
            // finished.
            if (processedCount >= maxCount) {
                Intent intent = new Intent();
                intent.setAction("com.talmeria.action.import.completed");
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.e("MFC", "ImportMedication: addNewMedication: ", e);
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The params are ignored; all inputs come from the constructor.
        return importMedications();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Runs on the UI thread after doInBackground and shows any fetch error.
        if (error != null) {
            Toast.makeText(context, "An error occurred.  " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
