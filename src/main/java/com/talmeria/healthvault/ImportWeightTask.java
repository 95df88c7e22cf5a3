/*
 * Imports weight records from HealthVault into the local DataStore as readings under monitor id 0,
 * on the AsyncTask background thread. doInBackground calls importWeights, which fetches
 * WeightRecord items, marks any whose date-time matches a local monitor-0 reading as a duplicate,
 * and builds the rest into readings. A new weight is rounded, converted from kilograms into the
 * monitor's unit, and stored with a BMI from the profile's height and with category, remark and
 * assessment parsed by parseWeightAssessment from the record's tags. Counts go to the optional
 * Handler after the fetch and after each record, then an import.completed broadcast is sent.
 * Connection or fetch failures are kept in error and shown as a Toast on the UI thread.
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
 * One instance per import, since an AsyncTask runs once and the counters are never reset.
 */
public final class ImportWeightTask extends AsyncTask<Object, Object, Object>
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
     * Set only by the outer catch in importWeights, for the connection check and the fetch;
     * failures inside the loop are logged and leave this null.
     */
    private Exception error;
    private DataStore dataStore;
    private List<WeightRecord> weightReadings;

    public ImportWeightTask(Context context, HealthVaultService service,
                            Record record, Handler handler, boolean fullSync)
    {
        this.context = context;

        dataStore = DataStore.getInstance(context);

        this.service = service;
        this.record = record;
        this.handler = handler;
        this.fullSync = fullSync;

        weightReadings = new ArrayList<WeightRecord>();
    }

    /*
    parseWeightAssessment (Reading reading, String assessment)

    Extract the assessment fields from the
    tags string returned by HealthVault

    Parameters
        reading: Reading object that will be updated with assessment fields
        assessment: Tags string holding the assessment fields

    Returns
        The updated Reading object

    */
    private Reading parseWeightAssessment(Reading reading, String assessment)
    {
        String assessment_text;
        String textCategory = "";
        String textRemark = "";

        try
        {
            // For "Category: x", "Remark: y" and "Assessment: z" the split gives six parts; with
            // an empty assessment the trailing empty part is dropped by String.split, leaving
            // five.
            String[] fields = assessment.split(":|\n");
            // Only exactly six or five parts are accepted, so a colon inside any value adds parts
            // and sends the tags to the default branch.
            switch (fields.length)
            {
                case 6:
                    textCategory = fields[1].trim();
                    textRemark = fields[3].trim();
                    assessment_text = fields[5].trim();
                    break;
                case 5:
                    textCategory = fields[1].trim();
                    textRemark = fields[3].trim();
                    assessment_text = "";
                    break;
                default:
                    //    The assessment tag format is not MFC-style
                    return reading;
            }

            // Category and remark become indices into the general arrays, looked up by their
            // trimmed text.
            reading.setCategory(AppUtil.indexOfInArray(context,
                    R.array.category_general, textCategory));
            reading.setRemark(AppUtil.indexOfInArray(context,
                    R.array.remarks_general, textRemark));
            // reading20 keeps the raw category text beside its index.
            reading.setReading20(textCategory);
            // When hideDetails is set the assessment text is blanked, while category, remark and
            // reading20 are still filled.
            if (AppConfig.hideDetails)
            {
                reading.setAssessment("");
            }
            else
            {
                reading.setAssessment(assessment_text);
            }
        }
        catch (Exception exception)
        {
            Log.w("MFC", "ImportWeight: parseAssessment: "
                + exception.getMessage());
        }
        return reading;
    }

    /**
     * Returns null on every path; the outcome lives in the saved readings, counters, progress
     * messages and broadcast.
     */
    private Void importWeights()
    {
        try
        {
            // No fetch, progress or broadcast happens unless the service is Connected and a record
            // was given; a null service throws and is stored in error.
            if (service.getConnectionStatus() ==
                    HealthVaultService.ConnectionStatus.Connected &&
                    record != null)
            {
                // Import weight records
                weightReadings = WeightRecord.fetchWeights(context, service, record, fullSync);
                maxCount = weightReadings.size();
                sendProgress(maxCount, processedCount, newCount, duplicateCount);

                // Get weight measurements from cloud that were not
                // already added locally
                try
                {
                    // Local readings are loaded once, so readings saved in this loop are not
                    // compared against later records from the same fetch.
                    List<Reading> monitorReadings = dataStore.getReadingsForMonitor(DataStore.getPersonId(),
                            0);
                    ArrayList<WeightRecord> list = new ArrayList<WeightRecord>(weightReadings);

                    // The loop runs over a reversed copy, leaving the fetched list's own order
                    // unchanged.
                    Collections.reverse(list);
                    for (WeightRecord weightReading : list)
                    {
                        double kilograms = AppUtil.roundToHundredths(weightReading.getKilograms());
                        boolean isDuplicate = false;

                        /*
                        Check if the imported reading is already
                        imported
                        */
                        for(Reading monitorReading : monitorReadings)
                        {
                            int oldUnits = monitorReading.getUnit1();
                            double oldIntegerValue = AppUtil.stringToDouble(monitorReading.getReading1());
                            double oldWeightKg = AppUtil.convertWeight(oldUnits, 0, oldIntegerValue);
                            oldWeightKg = AppUtil.roundToHundredths(oldWeightKg);

                            // Only the date-time decides a duplicate, through
                            // AppUtil.isSameDateTime; the first match ends the inner loop.
                            if (AppUtil.isSameDateTime(monitorReading.getDateTime(),
                                    weightReading.getDate()))
                            {
                                isDuplicate = true;
                                if (AppConfig.debugLogging)
                                {
                                    Log.d("MFC", "HealthVault Duplicate weight: " + weightReading.getKilograms());
                                }
                                break;
                            }
                        }
                        if (!isDuplicate)
                        {
                            if (AppConfig.debugLogging)
                            {
                                Log.d("MFC", "HealthVault New weight: " + weightReading.getKilograms());
                            }
                            // The rounded kilograms are written back into the fetched record, so
                            // the conversion below starts from the rounded figure.
                            weightReading.setKilograms(kilograms);

                            // There is no per-record catch, so an exception building or saving one
                            // reading ends the loop, skips the broadcast and leaves error unset.
                            Reading reading = new Reading();
                            reading.setMonitorId(0);
                            reading.setPersonId(DataStore.getPersonId());
                            MeasurementType monitor = DataStore.getMonitor2(0);

                            // Converts with source unit index 0 for the kilogram value and the
                            // monitor's unit1 as target; reading1 holds the result rounded to one
                            // decimal.
                            double value = AppUtil.convertWeight(0, monitor.getUnit1(), weightReading.getKilograms());
                            reading.setReading1(AppUtil.doubleToStringRounded(value, 1));
                            reading.setUnit1(monitor.getUnit1());
                            reading.setDateTime(weightReading.getDate());
                            reading.setNote(weightReading.getNote());

                            reading = parseWeightAssessment(reading, weightReading.getTags());
                            reading.setServerHealthVault(true);
                            reading.setAnswer2(context.getString(R.string.measurement_is_imported));
                            reading.setAnswer1(context.getString(R.string.server_microsoft_healthvault));
                            reading.setServerHealthVault(true);
                            // BMI uses the converted value in the monitor's unit with the
                            // profile's height and units, not the one-decimal string, and reading2
                            // keeps it rounded to one decimal.
                            reading.setReading2(AppUtil.doubleToStringRounded(AppUtil.calculateBmi(monitor.getUnit1(), value,
                                    dataStore.getProfile2().getHeight(), dataStore.getProfile2().getUnits()), 1));

                            dataStore.putReadingAndSave(reading);
                            newCount++;
                        }
                        else
                        {
                            duplicateCount++;
                        }
                        // Processed always equals new plus duplicate here; for 3 records where the
                        // first handled is a duplicate, the messages are (3,0,0,0), (3,1,0,1),
                        // (3,2,1,1), (3,3,2,1).
                        processedCount++;

                        // Send intermediate progress
                        sendProgress(maxCount, processedCount, newCount, duplicateCount);
                    }

                    // Send completed
                    if (processedCount >= maxCount)
                    {
                        // After a full loop processedCount equals maxCount, so this is sent even
                        // when the fetch returned nothing.
                        Intent intent = new Intent();
                        intent.setAction("com.talmeria.action.import.completed");
                        context.sendBroadcast(intent);
                    }
                }
                catch (Exception ex)
                {
                    Log.e("MFC", "ImportWeight: addNewWeights: ", ex);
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
        // With no Handler the progress is dropped; the counts travel in the message's data Bundle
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
        return importWeights();
    }

    /**
     * Runs on the UI thread once doInBackground returns, so the Toast is shown only here and only
     * for fetch-stage failures.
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
