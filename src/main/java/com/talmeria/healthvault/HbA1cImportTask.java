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

/**
 * Imports HbA1c entries from HealthVault. A local reading with the same date and time counts as a
 * duplicate.
 */
public final class HbA1cImportTask extends AsyncTask
{
  private Context context;
  private DataStore database;
  private Record record;
  private HealthVaultService healthVault;
  private boolean importAll;
  private Exception lastError;
  private Handler handler;

  private List<HbA1cEntry> readings;

  private int recordsMax, recordsProcessed, recordsNew, recordsDuplicate;

  public HbA1cImportTask(Context context, HealthVaultService healthVault, Record record, Handler handler, boolean importAll) {
    this.context = context;
    this.database = DataStore.getInstance(context);
    this.healthVault = healthVault;
    this.record = record;
    this.handler = handler;
    this.importAll = importAll;
    this.readings = new ArrayList<HbA1cEntry>();
  }

  private Void importHbA1c() {

    try {

      // read hba1c records from healthvault
      if (healthVault.getConnectionStatus() == ConnectionStatus.Connected) {

        if (record != null) {

          // read all HbA1c records from HealthVault
          readings = HbA1cEntry.fetchAll(context, healthVault, record, importAll);

          // send progress info for max count and current counts
          recordsMax = readings.size();
          sendProgress(recordsMax, recordsProcessed, recordsNew, recordsDuplicate);

          // loop through readings from HealthVault and determine which are new to be imported
          List<HbA1cEntry> healthVaultReadings = readings;
          // read all HbA1c readings from local database
          try {
            // This list is read once, before the loop, so entries inserted in this run are not
            // compared against later ones. If this read fails, the failure is only logged.
            List<Reading> mfcHbA1cReadings = (ArrayList<Reading>) database.getReadingsForMonitor(DataStore.getPersonId(), 18);

            // process the HealthVault readings in reverse order
            List<HbA1cEntry> reversedReadings = new ArrayList<HbA1cEntry>(healthVaultReadings);
            Collections.reverse(reversedReadings);

            for (HbA1cEntry currentReading : reversedReadings) {
              boolean isDuplicate = false;

              // determine if new reading exists already
              for (Reading currentmfcHbA1cReading : mfcHbA1cReadings) {

                if (AppUtil.isSameDateTime(currentmfcHbA1cReading.getDateTime(), currentReading.getTimestamp())) {
                  // this is a duplicate based on date and time
                  isDuplicate = true;

                  if (AppConfig.DEBUG)
                    Log.d("MFC", "HealthVault Duplicate HbA1c: " + currentReading.getValue());

                  break;
                }

              } // for

              if (!isDuplicate) {

                // save this new HbA1c record to MFC local database
                // insert new reading
                if (AppConfig.DEBUG)
                  Log.d("MFC", "HealthVault New HbA1c: " + currentReading.getValue());

                // There is no inner try here. A failure while building or inserting a reading
                // leaves the loop through the catch below. Later entries are then skipped, no
                // completion broadcast is sent and no toast is shown.
                Reading hba1cReading = new Reading();
                // This must match the monitor id used for the local lookup.
                hba1cReading.setMonitorId(18);
                hba1cReading.setPersonId(DataStore.getPersonId());
                double hba1cPercent = currentReading.getValue();

                // first value is derived from the HealthVault value, second value keeps it as is
                hba1cReading.setReading1(AppUtil.doubleToStringRounded((hba1cPercent - 2.15) * 10.929, 0));
                hba1cReading.setReading2(AppUtil.doubleToStringRounded(hba1cPercent, 1));
                hba1cReading.setDateTime(currentReading.getTimestamp());
                hba1cReading.setNote(currentReading.getNote());

                // assessment data
                String tags = currentReading.getTags();

                // A null tags value throws here and ends the loop, as described above.
                tags = tags.trim();

                // save assessment data into instance
                hba1cReading.setAssessment(tags);

                // set imported properties
                hba1cReading.setServerHealthVault(true);
                hba1cReading.setAnswer2(context.getString(R.string.measurement_is_imported));
                hba1cReading.setAnswer1(context.getString(R.string.server_microsoft_healthvault));

                // set synchronized properties
                hba1cReading.setServerHealthVault(true);

                // save new reading
                database.putReadingAndSave(hba1cReading);

                recordsNew++;
              } else
                recordsDuplicate++;

              recordsProcessed++;
              // send progress info for current counts
              sendProgress(recordsMax, recordsProcessed, recordsNew, recordsDuplicate);

            } // for

            // send completion notification
            if (recordsProcessed >= recordsMax) {
              // This is also sent when nothing was fetched, since 0 >= 0.
              Intent intent = new Intent();
              intent.setAction("com.talmeria.action.import.completed");
              context.sendBroadcast(intent);
            }

          } catch (Exception ex) {
            Log.e("MFC", "ImportHbA1c: addNewHbA1c: ", ex);
          }


        } // if

      } // if

    } catch (Exception e) {
      // Only failures from the connection check or the fetch reach here. Errors inside the loop
      // are only logged.
      lastError = e;
    } // try

    //noinspection ReturnOfNull
    return null;
  }

  private void sendProgress(int recordsMax, int recordsProcessed, int recordsNew, int recordsDuplicate) {

    if (handler != null) {
      Message message = handler.obtainMessage();
      Bundle b = new Bundle();
      b.putInt("records_max", recordsMax);
      b.putInt("records_processed", recordsProcessed);
      b.putInt("records_new", recordsNew);
      b.putInt("records_duplicate", recordsDuplicate);
      message.setData(b);
      handler.sendMessage(message);
    } // if

  }

  @Override
  protected final Object doInBackground(Object... arg0) {
    return importHbA1c();
  }


  @Override
  protected final void onPostExecute(Object result) {
    if (lastError != null) {
      String text = "An error occurred.  " + lastError.getMessage();
      Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
      toast.show();
    } // if
  }
}
