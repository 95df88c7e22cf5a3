/*
 * Imports insulin entries from HealthVault into the local DataStore as monitor 14 readings, on an
 * AsyncTask background thread. doInBackground calls importInsulins, which fetches only when the
 * service is Connected and the record is set. It sends a first progress message with the total,
 * then hands the list to addNewInsulins. Each entry whose date and time match no stored reading
 * becomes a new Reading, with its note and tags parsed into fields, and is saved. Progress is sent
 * after every entry and a completion broadcast follows the loop. A failure during the fetch is
 * kept in error and shown as a toast in onPostExecute.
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

public final class InsulinImportTask extends AsyncTask {
    /**
     * Set only by the catch in importInsulins on the background thread and read in onPostExecute
     * on the UI thread.
     */
    private Exception error;
    private Context context;
    private DataStore dataStore;
    private Handler handler;
    private boolean fullSync;
    private List<InsulinRecord> entries;
    /**
     * The four counters start at zero and feed every progress message.
     */
    private int maxCount;
    private int processedCount;
    private int newCount;
    private int duplicateCount;
    private HealthVaultService service;
    private Record record;

    public InsulinImportTask(Context context, HealthVaultService service, Record record, Handler handler, boolean fullSync) {
        this.context = context;
        this.dataStore = DataStore.getInstance(context);
        this.service = service;
        this.record = record;
        this.handler = handler;
        this.fullSync = fullSync;
        this.entries = new ArrayList();
    }

    // Tags are stored as "label:category\nlabel:remarks\n..."; the values sit at fields 1 and 3.
    private Reading parseAssessment(Reading reading, String deprecated) {
        try {
            // Splitting on colon or newline gives label/value pairs, so three "label:value" lines
            // give six parts. With fewer parts, for example two lines (trailing empty strings are
            // dropped by split), nothing is set. A value that itself contains a colon shifts the
            // indexes.
            String[] one = deprecated.split(":|\n");
            if (one.length >= 6) {
                String category = one[1].trim();
                String remarks = one[3].trim();
                // The category and remark are stored as positions in the matching string-array
                // resources, not as text.
                int pos = AppUtil.indexOfInArray(this.context, R.array.category_general, category);
                reading.setCategory(pos);
                pos = AppUtil.indexOfInArray(this.context, R.array.remarks_general, remarks);
                reading.setRemark(pos);
            }
        } catch (Exception e) {
            Log.e("MFC", "ImportInsulin: parseAssessment: " + e.getMessage());
        }
        return reading;
    }

    private Void importInsulins() {
        try {
            // When the service is not connected or there is no record, nothing is fetched and no
            // progress or broadcast is sent, and error stays null, so no toast appears.
            if (service.getConnectionStatus() == HealthVaultService.ConnectionStatus.Connected) {
                if (record != null) {
                    entries = InsulinRecord.fetchInsulinRecords(context, service, record, fullSync);
                    maxCount = entries.size();
                    // This first message carries the total with all other counts at zero, before
                    // any entry is processed.
                    sendProgress(maxCount, processedCount, newCount, duplicateCount);

                    List<InsulinRecord> records = entries;
                    addNewInsulins(records);
                }
            }
        } catch (Exception e) {
            this.error = e;
        }
        return null;
    }

    /**
     * Every message carries the same four keys with current totals; with a null handler, progress
     * is dropped silently.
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

    // The note holds the insulin name at field 1, followed by the free text note.
    private static Reading parseNote(Reading reading, String deprecated) {
        try {
            // For a note "Insulin:12\nTaken late" the parts are Insulin, 12 and Taken late. "12"
            // goes through stringToRoundedInt into reading2. The note becomes the trimmed raw text
            // after the first occurrence of "12", which is "Taken late", so any later colons are
            // kept.
            String[] one = deprecated.split(":|\n");
            if (one.length >= 2) {
                String insulinName = AppUtil.stringToRoundedInt(one[1]);
                String noteString = "";
                // With exactly two parts there is no text after the name, so the note is stored as
                // empty.
                if (one.length > 2) {
                    noteString = deprecated.substring(deprecated.indexOf(one[1]) + one[1].length());
                }
                noteString = noteString.trim();
                reading.setReading2(insulinName);
                reading.setNote(noteString);
            }
        } catch (Exception e) {
            Log.e("MFC", "ImportInsulin: parseNote: " + e.getMessage());
        }
        return reading;
    }

    private void addNewInsulins(List<InsulinRecord> entries) {
        try {
            // Stored monitor 14 readings of the current person are loaded once, so entries saved
            // during this run are not checked against each other.
            List<Reading> selections = (ArrayList<Reading>) dataStore.getReadingsForMonitor(DataStore.getPersonId(), 14);

            List<InsulinRecord> newEntries = new ArrayList(entries);
            // The reversed copy leaves the caller's list untouched and processes entries in the
            // opposite of fetched order.
            Collections.reverse(newEntries);

            for (InsulinRecord oEntry : newEntries) {
                boolean duplicate = false;

                for (Reading selection : selections) {
                    // Only the date and time are compared; an entry at the same moment with a
                    // different amount still counts as a duplicate.
                    if (AppUtil.isSameDateTime(selection.getDateTime(), oEntry.getWhen())) {
                        if (AppConfig.DATA_DEBUG) {
                            Log.d("MFC", "Duplicate Insulin: " + oEntry.getDisplayAmount());
                        }
                        duplicate = true;
                        break;
                    }
                }

                if (!duplicate) {
                    if (AppConfig.DATA_DEBUG) {
                        Log.d("MFC", "New Insulin: " + oEntry.getDisplayAmount());
                    }
                    // If building or saving one reading fails, the error is logged and the loop
                    // goes on, but the entry is still counted as new.
                    try {
                        Reading reading = new Reading();
                        reading.setMonitorId(14);
                        reading.setPersonId(DataStore.getPersonId());
                        reading.setReading1(oEntry.getDisplayAmount());
                        reading.setQuestion1(oEntry.getTypeText());
                        reading.setDateTime(oEntry.getWhen());
                        // The note is parsed before the tags; each parser leaves the reading as it
                        // was if it fails.
                        reading = parseNote(reading, oEntry.getNote());
                        reading = parseAssessment(reading, oEntry.getTags());
                        reading.setServerHealthVault(true);
                        reading.setAnswer2(context.getString(R.string.measurement_is_imported));
                        reading.setAnswer1(context.getString(R.string.server_microsoft_healthvault));
                        reading.setServerHealthVault(true);
                        dataStore.putReadingAndSave(reading);
                    } catch (Exception e) {
                        Log.e("MFC", "ImportInsulin: addInsulinReading", e);
                    }
                    newCount++;
                } else {
                    duplicateCount++;
                }

                processedCount++;
                sendProgress(maxCount, processedCount, newCount, duplicateCount);
            }

            // After a full loop processedCount equals maxCount, so the broadcast is sent, even for
            // an empty list. An exception that ends the loop early jumps to the outer catch and
            // skips it.
            if (processedCount >= maxCount) {
                Intent intent = new Intent();
                intent.setAction("com.talmeria.action.import.completed");
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.e("MFC", "ImportInsulin: addNewInsulins: ", e);
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The params are ignored; the task's inputs all come from the constructor.
        return importInsulins();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Runs on the UI thread, so the toast can be shown here.
        if (error != null) {
            Toast.makeText(context, "An error occurred.  " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
