/*
 * Imports temperature records from HealthVault into the local DataStore as readings under monitor
 * id 5, on the AsyncTask background thread. doInBackground calls importTemperatures, which fetches
 * TemperatureRecord items, treats any whose date-time matches a local monitor-5 reading as a
 * duplicate, and converts and saves the rest. Each new value is converted from the record's unit
 * index into the unit set for monitor 5 and given the category, remark and assessment parsed from
 * the record's tags. Counts go to the optional Handler after the fetch and after every record, and
 * an import.completed broadcast follows the loop. Connection or fetch failures are kept in error
 * and shown as a Toast on the UI thread.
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
 * One instance per import, since an AsyncTask runs once and the counter fields are never reset.
 */
public final class ImportTemperatureTask extends
        AsyncTask<Object, Object, Object>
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
     * Set only by the outer catch in importTemperatures, for the connection check and the fetch;
     * loop failures are logged and leave this null.
     */
    private Exception error;
    private DataStore dataStore;
    private List<TemperatureRecord> temperatureReadings;

    public ImportTemperatureTask(Context context, HealthVaultService service, Record record, Handler handler, boolean fullSync)
    {
        this.context = context;

        this.dataStore = DataStore.getInstance(context);

        this.service = service;
        this.record = record;
        this.handler = handler;
        this.fullSync = fullSync;

        temperatureReadings = new ArrayList<TemperatureRecord>();
    }

    /**
     * Parse and set assessment information in the reading
     *
     * @param reading    Reading to update
     * @param assessment Assessment string of "label: value" lines holding category, remark and assessment
     * @return Updated reading
     */
    private Reading parseTemperatureAssessment(Reading reading, String assessment)
    {
        String tag1, tag2;

        try
        {
            // Splitting on a colon or a newline turns the three lines "Category: x", "Remark: y"
            // and "Assessment: z" into six parts, with the values at indices 1, 3 and 5, each then
            // trimmed.
            String[] fields = assessment.split(":|\n");
            // With fewer than six parts the reading is returned unchanged; extra parts are
            // ignored, so an assessment such as "see 10:30" is stored as "see 10".
            if (fields.length >= 6)
            {
                tag1 = fields[1].trim();
                tag2 = fields[3].trim();
                assessment = fields[5].trim();
                
                reading.setCategory(AppUtil.indexOfInArray(context,
                        R.array.category_general, tag1));
                reading.setRemark(AppUtil.indexOfInArray(context,
                        R.array.remarks_general, tag2));
                reading.setAssessment(assessment);
            }
        }
        catch (Exception exception)
        {
            // A null tags string makes split throw; it is logged at warning level and the reading
            // comes back unchanged.
            Log.w("MFC", "ImportTemperature: parseAssessment: "
                + exception.getMessage());
        }
        return reading;
    }

    /**
     * Returns null on every path; the outcome lives in the saved readings, the counters, the
     * progress messages and the broadcast.
     */
    private Void importTemperatures()
    {
        try
        {
            // No fetch, progress or broadcast happens unless the service reports Connected and a
            // record was given; a null service throws and lands in error.
            if (service.getConnectionStatus() ==
                    HealthVaultService.ConnectionStatus.Connected &&
                    record != null)
            {
                // Import Temperature records
                temperatureReadings = TemperatureRecord.fetchTemperatures(context, service, record, fullSync);
                maxCount = temperatureReadings.size();
                // The first message has the total with every other count at zero, before any
                // record is compared.
                sendProgress(maxCount, processedCount, newCount, duplicateCount);

                // Add new readings
                try
                {
                    // Get all local temperatures
                    List<Reading> monitorReadings = dataStore.
                            getReadingsForMonitor(DataStore.getPersonId(), 5);

                    // The local list was loaded once above, so readings saved during this loop are
                    // not compared against later records; the reversed copy leaves the fetched
                    // list's order untouched.
                    ArrayList<TemperatureRecord> list = new ArrayList<TemperatureRecord>(temperatureReadings);
                    Collections.reverse(list);
                    for (TemperatureRecord temperatureReading : list)
                    {
                        // This rounded value is used only in the debug log lines; the stored
                        // reading is built from the unrounded getValue().
                        double fahrenheit = AppUtil.roundToHundredths(temperatureReading.getValue());

                        // Check if this read temperature is already present in
                        // list of local temperatures
                        boolean isDuplicate = false;
                        for(Reading monitorReading : monitorReadings)
                        {
                            // A match on date-time alone, by AppUtil.isSameDateTime, marks the
                            // record as a duplicate; the value itself is not compared.
                            if(AppUtil.isSameDateTime(monitorReading.getDateTime(),
                                    temperatureReading.getDate()))
                            {
                                isDuplicate = true;
                                if (AppConfig.debugLogging)
                                {
                                    Log.d("MFC", "Duplicate Temperature: " + fahrenheit);
                                }
                                break;
                            }
                        }

                        // Process new readings
                        if (!isDuplicate)
                        {
                            if (AppConfig.debugLogging)
                            {
                                Log.d("MFC", "New Temperature: " + fahrenheit);
                            }
                            // There is no per-record catch here, so an exception while building or
                            // saving one reading ends the loop for all remaining records, skips
                            // the broadcast and does not set error.
                            Reading reading = new Reading();
                            reading.setMonitorId(5);
                            reading.setPersonId(DataStore.getPersonId());

                            MeasurementType monitor = DataStore.getMonitor2(5);
                            // The value is converted from the record's own unit index to the
                            // monitor's unit1, and reading1 stores it as a string rounded to one
                            // decimal.
                            double value = AppUtil.convertTemperature(
                                    temperatureReading.getUnitIndex(), monitor.getUnit1(), temperatureReading.getValue());
                            reading.setReading1(AppUtil.doubleToStringRounded(value, 1));

                            // The unit is stored with the reading so reading1 is read back in the
                            // unit it was converted to.
                            reading.setUnit1(monitor.getUnit1());
                            reading.setDateTime(temperatureReading.getDate());
                            reading.setNote(temperatureReading.getNote());

                            // The tags string carries the category, remark and assessment lines
                            // parsed above.
                            reading = parseTemperatureAssessment(reading, temperatureReading.getTags());
                            reading.setServerHealthVault(true);
                            reading.setAnswer2(context.getString(R.string.measurement_is_imported));
                            reading.setAnswer1(context.getString(R.string.server_microsoft_healthvault));
                            reading.setServerHealthVault(true);

                            dataStore.putReadingAndSave(reading);
                            newCount++;
                        }
                        else
                        {
                            duplicateCount++;
                        }
                        // Processed always equals new plus duplicate here; for 2 records with none
                        // matching, the messages are (2,0,0,0), (2,1,1,0), (2,2,2,0).
                        processedCount++;

                        // Send intermediate progress
                        sendProgress(maxCount, processedCount, newCount,
                                duplicateCount);
                    }

                    // Send completed
                    if (processedCount >= maxCount)
                    {
                        // After a complete loop processedCount equals maxCount, so this is sent
                        // even for an empty fetch.
                        Intent intent = new Intent();
                        intent.setAction("com.talmeria.action.import.completed");
                        context.sendBroadcast(intent);
                    }
                }
                catch (Exception ex)
                {
                    Log.e("MFC", "ImportTemperature: addNewTemperatures: ", ex);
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
    private void sendProgress(int total, int processed, int newCount, int
            duplicates)
    {
        // With no Handler the progress is dropped; the counts go in the message's data Bundle
        // under the records_* keys.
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
        return importTemperatures();
    }

    /**
     * Runs on the UI thread after doInBackground, so the Toast is shown only here and only when
     * the fetch stage failed.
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
