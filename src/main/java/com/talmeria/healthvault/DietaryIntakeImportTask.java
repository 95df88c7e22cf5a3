/*
 * Imports dietary intake records from a connected HealthVault record into the local store on a
 * background thread, skipping records already present. importDietaryIntake fetches the vault
 * records and reads the local readings for monitor 15 once. It then walks the vault list from last
 * to first, compares each record against the local list, and saves the unmatched ones. Counters
 * are held in fields and reported through sendProgress after the fetch and after each record, and
 * a broadcast marks completion. A failure outside the inner block is kept in lastError and shown
 * as a toast by onPostExecute on the UI thread.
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
import com.myfitnesscompanion.R;
import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DietaryIntakeImportTask extends AsyncTask
{
  private Context context;
  private DataStore database;
  private Record record;
  private HealthVaultService healthVault;
  private boolean importAll;
  /**
   * Set only by the outer catch, so errors from the connection check or the fetch end up here.
   * Errors caught by the inner blocks are only logged, which leaves this null and shows no toast.
   */
  private Exception lastError;
  private Handler handler;

  private List<FoodIntakeRecord> readings;

  /**
   * These start at zero and are never reset, so each instance reports one run. After every
   * iteration, recordsProcessed equals recordsNew plus recordsDuplicate.
   */
  private int recordsMax, recordsProcessed, recordsNew, recordsDuplicate;

  public DietaryIntakeImportTask(Context context, HealthVaultService healthVault, Record record, Handler handler, boolean importAll) {
    this.context = context;
    this.database = DataStore.getInstance(context);
    this.healthVault = healthVault;
    this.record = record;
    this.handler = handler;
    this.importAll = importAll;
    this.readings = new ArrayList<FoodIntakeRecord>();
  }

  private Void importDietaryIntake() {

    try {

    // read food records from healthvault
      if (healthVault.getConnectionStatus() == ConnectionStatus.Connected) {

        // Without a connection or a record, nothing is fetched, no progress is sent and no
        // completion broadcast goes out.
        if (record != null) {

          // read all food records from HealthVault
          readings = FoodIntakeRecord.fetchFoodIntakes(context, healthVault, record, importAll);

          // send progress info for max count and current counts
          recordsMax = readings.size();
          // The first message carries the total with every other count at zero, before any record
          // is compared.
          sendProgress(recordsMax, recordsProcessed, recordsNew, recordsDuplicate);

          // loop through readings from HealthVault and determine which are new to be imported
          List<FoodIntakeRecord> healthVaultReadings = readings;
          // read all food readings from local database
          try {
            // The local list is read once before the loop, so readings saved during this run are
            // not in it and cannot match later vault records.
            List<Reading> mfcFoods = (ArrayList<Reading>) database.getReadingsForMonitor(DataStore.getPersonId(), 15);

            // process the HealthVault readings in reverse order
            List<FoodIntakeRecord> reversedReadings = new ArrayList<FoodIntakeRecord>(healthVaultReadings);
            // The loop works on a copy, so the readings field keeps its fetched order.
            Collections.reverse(reversedReadings);

            for (FoodIntakeRecord currentVaultReading : reversedReadings) {
              boolean isDuplicate = false;

              // determine if new reading exists already
              for (Reading currentmfcReading : mfcFoods) {

                // The first rule matches a non-empty local external id that equals the vault
                // record's description, ignoring case. The second rule matches a local reading
                // whose answer1 names the HealthVault server and whose date-time is the same. The
                // first match ends the scan.
                if (currentmfcReading.getExternalId().length() > 0 && currentmfcReading.getExternalId().equalsIgnoreCase(currentVaultReading.getDescription())) {
                  // this is a duplicate based on mfc specified serverid and foodintakeid
                  isDuplicate = true;

                  if (AppConfig.DEBUG)
                    Log.d("MFC", "HealthVault duplicate dietary serverid: " + currentVaultReading.getSource().getNote());

                  break;
                } else if (currentmfcReading.getAnswer1().equalsIgnoreCase(context.getString(R.string.server_microsoft_healthvault)) && AppUtil.isSameDateTime(currentmfcReading.getDateTime(), currentVaultReading.getDate())) {
                  // this is a duplicate based on date and time
                  isDuplicate = true;

                  if (AppConfig.DEBUG)
                    Log.d("MFC", "HealthVault duplicate dietary date/time: " + currentVaultReading.getSource().getNote());

                  break;
                }

              } // for

              if (!isDuplicate) {

                // save this new food reading to MFC local database
                if (AppConfig.DEBUG)
                  Log.d("MFC", "HealthVault new dietary intake: " + currentVaultReading.getSource().getNote());

                try {

                  // The reading carried by the vault record gets monitor 15 and the current person
                  // before it is stored.
                  Reading intakeReading = currentVaultReading.getSource();
                  intakeReading.setMonitorId(15);
                  intakeReading.setPersonId(DataStore.getPersonId());

                  // set imported properties
                  intakeReading.setServerHealthVault(true);
                  intakeReading.setAnswer2(context.getString(R.string.measurement_is_imported));

                  // set synchronized properties
                  intakeReading.setServerHealthVault(true);

                  // save new reading
                  database.putReadingAndSave(intakeReading);

                } catch (Exception ex) {
                  // A failed save is only logged, and the record is still counted as new below.
                  Log.e("MFC", "ImportDietaryIntake: addDietaryIntakeReading", ex);
                }

                recordsNew++;
              } else
                recordsDuplicate++;

              recordsProcessed++;
              // send progress info for current counts
              sendProgress(recordsMax, recordsProcessed, recordsNew, recordsDuplicate);

            } // for

            // send completion notification
            if (recordsProcessed >= recordsMax) {
              // Sent whenever every fetched record has been processed, including an empty fetch,
              // where 0 >= 0 holds.
              Intent intent = new Intent();
              intent.setAction("com.talmeria.action.import.completed");
              context.sendBroadcast(intent);
            }

          } catch (Exception ex) {
            Log.e("MFC", "ImportFood: addNewFoods: ", ex);
          }


        } // if

      } // if

    } catch (Exception e) {
      lastError = e;
    } // try

    //noinspection ReturnOfNull
    return null;
  }

  /**
   * Posts the four counts under records_max, records_processed, records_new and records_duplicate.
   * With a null handler, progress is silently dropped.
   */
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
    // The task arguments are ignored and the result is always null, so callers see failures only
    // through the toast.
    return importDietaryIntake();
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
