/*
 * Imports stool records fetched from HealthVault into the local DataStore as readings under
 * monitor id 12, on the AsyncTask background thread. The constructor captures the service, record,
 * optional progress Handler and full-sync flag. doInBackground calls importStools, which fetches
 * StoolRecord items, skips any whose date-time matches an existing local reading, maps each new
 * one through parseStoolAssessment and saves it. Progress counters live in fields and go to the
 * Handler after the fetch and after each record. A failure before the per-record loop is kept in
 * error and shown as a Toast by onPostExecute on the UI thread.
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

/**
 * An AsyncTask instance runs only once, and the counters below start at zero and are never reset,
 * so each import needs a new task.
 */
public final class ImportStoolTask extends AsyncTask<Object, Object, Object>
{
    private Context context;
    private HealthVaultService service;
    private Record record;
    private Handler handler;
    private boolean fullSync;
    private int maxCount;
    private int processedCount;
    private int newCount;
    private int duplicateCount;
    /**
     * Set only by the outer catch in importStools, which covers the connection check and the
     * fetch; failures inside the record loop are logged instead and leave this null.
     */
    private Exception error;
    private DataStore dataStore;
    /**
     * Starts as an empty list and is replaced by the fetched list once the connection check
     * passes.
     */
    private List<StoolRecord> stoolReadings;

    public ImportStoolTask(Context context, HealthVaultService service, Record
            record, Handler handler, boolean fullSync)
    {
        this.context = context;

        this.dataStore = DataStore.getInstance(context);

        this.service = service;
        this.record = record;
        this.handler = handler;
        this.fullSync = fullSync;

        stoolReadings = new ArrayList<StoolRecord>();
    }

    /**
     * Looks up the record's name in R.array.category_stool_consistency as the category and its
     * qualifier in R.array.stool_volume as the remark, both through AppUtil.indexOfInArray; on an
     * exception it logs and returns the reading with whatever was set before the failure.
     */
    private Reading parseStoolAssessment(Reading reading, String name, String qualifier)
    {
        try
        {
            reading.setCategory(AppUtil.indexOfInArray(context,
                    R.array.category_stool_consistency, name));
            reading.setRemark(AppUtil.indexOfInArray(context,
                    R.array.stool_volume, qualifier));
        }
        catch (Exception exception)
        {
            Log.e("MFC", "ImportStool: parseAssessment: "
                + exception.getMessage());
        }
        return reading;
    }

    /**
     * Returns null on every path; its real results are the saved readings, the counter fields, the
     * progress messages and the completion broadcast.
     */
    private Void importStools()
    {
        try
        {
            // Unless the service reports Connected and a record was given, nothing is fetched and
            // no progress or broadcast is sent; a null service throws here and ends up in error.
            if (service.getConnectionStatus() ==
                    HealthVaultService.ConnectionStatus.Connected &&
                    record != null)
            {
                // Import Stool records
                stoolReadings = StoolRecord.fetchRecords(context, service, record, fullSync);
                maxCount = stoolReadings.size();
                // This first message carries the total with every other count at zero, so the UI
                // knows the size before any record is handled.
                sendProgress(maxCount, processedCount, newCount, duplicateCount);

                // Add new stools
                try
                {
                    // Local readings are loaded once before the loop, so a record saved earlier in
                    // this run is not in the comparison list, and two fetched records with the
                    // same time are both saved.
                    List<Reading> monitorReadings = dataStore.getReadingsForMonitor(
                            DataStore.getPersonId(), 12);

                    // The loop runs over a reversed copy, so the fetched list keeps its order
                    // while records are handled from its last element to its first.
                    ArrayList<StoolRecord> list = new ArrayList<StoolRecord>(stoolReadings);
                    Collections.reverse(list);
                    for (StoolRecord stool : list)
                    {

                        // Check if this read stool is already present in
                        // list of local stools
                        boolean isDuplicate = false;
                        for (Reading monitorReading : monitorReadings)
                        {
                            // A record is a duplicate when any local reading has the same
                            // date-time by AppUtil.isSameDateTime; name, qualifier and note are
                            // not compared.
                            if(AppUtil.isSameDateTime(monitorReading.getDateTime(),
                                    stool.getDate()))
                            {
                                isDuplicate = true;
                                if (AppConfig.debugLogging)
                                {
                                    Log.d("MFC", "Duplicate stool: " + stool
                                            .getName());
                                }
                                break;
                            }
                        }

                        // Process new readings
                        if (!isDuplicate)
                        {
                            if (AppConfig.debugLogging)
                            {
                                Log.d("MFC", "New stool: " + stool.getName());
                            }
                            // A failure while building or saving one reading is logged and the
                            // loop carries on with the next record; the record is still counted in
                            // newCount.
                            try
                            {
                                Reading reading = new Reading();
                                reading.setMonitorId(12);
                                reading.setPersonId(DataStore.getPersonId());
                                reading.setDateTime(stool.getDate());
                                reading.setNote(stool.getNote());

                                reading = parseStoolAssessment(reading, stool
                                        .getName(), stool.getQualifier());
                                reading.setServerHealthVault(true);
                                reading.setAnswer2(context.getString(R.string
                                        .measurement_is_imported));
                                reading.setAnswer1(context.getString(R.string
                                        .server_microsoft_healthvault));
                                // The assessment is always the fixed stool_assessment string, not
                                // text from the record.
                                reading.setAssessment(context.getString(R.string
                                        .stool_assessment));
                                reading.setServerHealthVault(true);

                                dataStore.putReadingAndSave(reading);
                            }
                            catch (Exception ex)
                            {
                                Log.e("MFC", "Importstool: addStoolReading", ex);
                            }
                            newCount++;
                        }
                        else
                        {
                            duplicateCount++;
                        }
                        // After this line processed equals new plus duplicate; with 3 fetched
                        // records and the second handled being a duplicate, the messages are
                        // (3,0,0,0), (3,1,1,0), (3,2,1,1), (3,3,2,1).
                        processedCount++;

                        // Send intermediate progress
                        sendProgress(maxCount, processedCount, newCount, duplicateCount);
                    }

                    // Send completed
                    if (processedCount >= maxCount)
                    {
                        // After a full loop processedCount equals maxCount, so the broadcast is
                        // sent even when nothing was fetched; it is skipped only when the loop
                        // throws.
                        Intent intent = new Intent();
                        intent.setAction("com.talmeria.action.import.completed");
                        context.sendBroadcast(intent);
                    }
                }
                catch (Exception ex)
                {
                    Log.e("MFC", "Importstool: addNewstools: ", ex);
                }
            }
        }
        catch (Exception ex)
        {
            error = ex;
        }
        return null;
    }

    /* Send a message to the UI thread via a handler that allows the UI to
    update with progress
    Params:
    total: Total number of records to process
    processed: Number of records processed so far
    newCount: Number of new records imported
    duplicates: Number of duplicate readings
    */
    private void sendProgress(int total, int processed, int newCount, int duplicates)
    {
        // Without a Handler the progress is dropped; the counts travel in the message's data
        // Bundle under the records_* keys.
        if (handler != null)
        {
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("records_max", total);
            bundle.putInt("records_processed", processed);
            bundle.putInt("records_new", newCount);
            bundle.putInt("records_duplicate", duplicates);
            msg.setData(bundle);

            handler.sendMessage(msg);
        }
    }

    /**
     * Runs on the background thread; the arguments are ignored.
     */
    protected final Object doInBackground(Object... args)
    {
        return importStools();
    }

    /**
     * Runs on the UI thread after doInBackground finishes, which is why the Toast is shown here;
     * nothing is shown on success or for failures that were only logged.
     */
    protected final void onPostExecute(Object result)
    {
        if (error != null)
        {
            Toast.makeText(context, "An error occurred.  " + error
                    .getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
