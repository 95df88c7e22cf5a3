/*
 * Imports ostomy output entries from HealthVault into the local DataStore as monitor 17 readings,
 * on an AsyncTask background thread. importOstomies fetches through OstomyUpload.fetchRecords only
 * when the service is Connected and the record is set, then passes the list to addNewOstomys. Each
 * entry whose date and time match no stored reading is saved as a new Reading. Its amount is
 * converted to the monitor's configured unit, and its location and bag type are mapped to category
 * and remark positions. Progress goes to the handler after each entry and a broadcast follows the
 * loop. A fetch failure is shown as a toast in onPostExecute.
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

public final class OstomyImportTask extends AsyncTask {
    /**
     * Set only by the catch in importOstomies, then read on the UI thread in onPostExecute.
     */
    private Exception error;
    private Context context;
    private DataStore dataStore;
    private Handler handler;
    private List<OstomyUpload> entries;
    private boolean fullSync;
    private int maxCount;
    private int processedCount;
    private int newCount;
    private int duplicateCount;
    private HealthVaultService service;
    private Record record;

    public OstomyImportTask(Context context, HealthVaultService service, Record record, Handler handler, boolean fullSync) {
        this.context = context;
        this.dataStore = DataStore.getInstance(context);
        this.service = service;
        this.record = record;
        this.handler = handler;
        this.fullSync = fullSync;
        this.entries = new ArrayList();
    }

    /**
     * The location text is looked up in the stool consistency array and its position becomes the
     * category. The bag type is looked up in the stool volume array and becomes the remark. Any
     * failure is logged and the reading is returned as it was.
     */
    private Reading parseAssessment(Reading reading, String assessmentText, String bagText) {
        try {
            int pos1 = AppUtil.indexOfInArray(this.context, R.array.category_stool_consistency, assessmentText);
            reading.setCategory(pos1);
            int pos2 = AppUtil.indexOfInArray(this.context, R.array.stool_volume, bagText);
            reading.setRemark(pos2);
        } catch (Exception e) {
            Log.e("MFC", "Importostomy: parseAssessment: " + e.getMessage());
        }
        return reading;
    }

    private Void importOstomies() {
        try {
            // Without a connection or record nothing is imported, no broadcast is sent and no
            // toast is shown.
            if (service.getConnectionStatus() == HealthVaultService.ConnectionStatus.Connected) {
                if (record != null) {
                    entries = OstomyUpload.fetchRecords(context, service, record, fullSync);
                    maxCount = entries.size();
                    // Sends the total with zero progress before the loop starts.
                    sendProgress(maxCount, processedCount, newCount, duplicateCount);

                    List<OstomyUpload> couplesets = entries;
                    addNewOstomys(couplesets);
                }
            }
        } catch (Exception e) {
            this.error = e;
        }
        return null;
    }

    /**
     * The same four keys as the other import tasks; nothing is sent when the handler is null.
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

    private void addNewOstomys(List<OstomyUpload> entries) {
        try {
            // Stored monitor 17 readings are loaded once, before the loop, so entries added in
            // this run are not compared with each other.
            List<Reading> selections = (ArrayList<Reading>) dataStore.getReadingsForMonitor(DataStore.getPersonId(), 17);

            List<OstomyUpload> newEntries = new ArrayList(entries);
            // Reverses a copy, leaving the fetched list in its original order.
            Collections.reverse(newEntries);

            for (OstomyUpload oEntry : newEntries) {
                boolean duplicate = false;

                for (Reading selection : selections) {
                    // Only date and time decide a duplicate; amount and note are not compared.
                    if (AppUtil.isSameDateTime(selection.getDateTime(), oEntry.getDate())) {
                        if (AppConfig.DATA_DEBUG) {
                            Log.d("MFC", "Duplicate Ostomy: " + oEntry.getAmount());
                        }
                        duplicate = true;
                        break;
                    }
                }

                if (!duplicate) {
                    if (AppConfig.DATA_DEBUG) {
                        Log.d("MFC", "New Ostomy: " + oEntry.getAmount());
                    }
                    // Unlike the other import tasks, there is no inner try here. Any exception
                    // while building or saving ends the loop through the outer catch, with no
                    // further progress and no broadcast.
                    Reading reading = new Reading();
                    reading.setMonitorId(17);
                    reading.setPersonId(DataStore.getPersonId());

                    // The monitor settings are read again for every new entry, so its unit is the
                    // one in force at that moment.
                    MeasurementType monitor = dataStore.getMonitor2(17);

                    // Convert the imported amount into the unit configured for this monitor.
                    double oAmount = AppUtil.convertFluidVolume(oEntry.getUnitCode(), monitor.getUnit1(), oEntry.getAmount());
                    // The converted amount is stored as text with one decimal place, together with
                    // the unit it was converted to.
                    reading.setReading1(AppUtil.formatOneDecimal(oAmount));
                    reading.setUnit1(monitor.getUnit1());
                    reading.setDateTime(oEntry.getDate());
                    reading.setNote(oEntry.getNote());
                    // Location maps to the category and bag type to the remark.
                    reading = parseAssessment(reading, oEntry.getLocation(), oEntry.getBagType());
                    reading.setServerHealthVault(true);
                    reading.setAnswer2(context.getString(R.string.measurement_is_imported));
                    reading.setAnswer1(context.getString(R.string.server_microsoft_healthvault));
                    reading.setServerHealthVault(true);

                    dataStore.putReadingAndSave(reading);
                    newCount++;
                } else {
                    duplicateCount++;
                }

                processedCount++;
                sendProgress(maxCount, processedCount, newCount, duplicateCount);
            }

            // After a full loop, including one over an empty list, processedCount equals maxCount
            // and the broadcast is sent.
            if (processedCount >= maxCount) {
                Intent intent = new Intent();
                intent.setAction("com.talmeria.action.import.completed");
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.e("MFC", "ImportTemperature: addNewOstomys: ", e);
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The params are ignored; everything needed comes from the constructor.
        return importOstomies();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Runs on the UI thread, where the toast can be shown.
        if (error != null) {
            Toast.makeText(context, "An error occurred.  " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
