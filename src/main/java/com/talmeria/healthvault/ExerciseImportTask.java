/*
 * Imports exercise sessions from a connected HealthVault record into the local store on a
 * background thread, building a new local reading for each session not already present.
 * importExercise fetches the sessions, reads the local readings for monitor 9 once, and walks the
 * sessions from last to first. A session counts as a duplicate when a local reading has the same
 * note (compared with the activity name, ignoring case) and the same date-time. For new sessions,
 * heart rate, steps, calories, speed, distance and duration go into numbered reading fields, with
 * speed and distance converted to the monitor's unit. Counts go out through sendProgress, a
 * broadcast marks completion, and an outer failure becomes a toast in onPostExecute.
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
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ExerciseImportTask extends AsyncTask
{
  private Context context;
  private DataStore database;
  private Record record;
  private HealthVaultService healthVault;
  private boolean importAll;
  private Exception lastError;
  private Handler handler;

  private List<ExerciseRecord> readings;

  /**
   * These start at zero and are never reset, so each instance reports one run. After every
   * iteration, recordsProcessed equals recordsNew plus recordsDuplicate.
   */
  private int recordsMax, recordsProcessed, recordsNew, recordsDuplicate;

  public ExerciseImportTask(Context context, HealthVaultService healthVault, Record record, Handler handler, boolean importAll) {
    this.context = context;
    this.database = DataStore.getInstance(context);
    this.healthVault = healthVault;
    this.record = record;
    this.handler = handler;
    this.importAll = importAll;
    this.readings = new ArrayList<ExerciseRecord>();
  }

  private Void importExercise() {

    try {

    // read exercise records from healthvault
      if (healthVault.getConnectionStatus() == ConnectionStatus.Connected) {

        // Without a connection or a record, nothing is fetched, no progress is sent and no
        // broadcast goes out.
        if (record != null) {

          // read all exercise records from HealthVault
          readings = ExerciseRecord.fetchExercises(context, healthVault, record, importAll);

          // send progress info for max count and current counts
          recordsMax = readings.size();
          // The first message carries the total with every other count at zero.
          sendProgress(recordsMax, recordsProcessed, recordsNew, recordsDuplicate);

          // loop through readings from HealthVault and determine which are new to be imported
          List<ExerciseRecord> healthVaultReadings = readings;
          // read all exercise readings from local database
          try {
            // The local list is read once, so sessions saved during this run are not in it. Two
            // identical sessions in one fetch are therefore both saved.
            List<Reading> mfcExercises = (ArrayList<Reading>) database.getReadingsForMonitor(DataStore.getPersonId(), 9);

            // process the HealthVault readings in reverse order
            List<ExerciseRecord> reversedReadings = new ArrayList<ExerciseRecord>(healthVaultReadings);
            // The loop works on a copy, so the readings field keeps its fetched order.
            Collections.reverse(reversedReadings);

            for (ExerciseRecord currentReading : reversedReadings) {
              boolean isDuplicate = false;

              // determine if new reading exists already
              for (Reading currentmfcExercise : mfcExercises) {

                // Both the name and the date-time must match. A local reading at the same time but
                // with a different note leaves the session counted as new.
                if (currentmfcExercise.getNote().equalsIgnoreCase(currentReading.getActivityName()) && AppUtil.isSameDateTime(currentmfcExercise.getDateTime(), currentReading.getWhen())) {
                  // this is a duplicate based on name, date and time
                  isDuplicate = true;

                  if (AppConfig.DEBUG)
                    Log.d("MFC", "Duplicate Exercise: " + currentReading.getActivityName());

                  break;
                }

              } // for

              if (!isDuplicate) {

                // save this new Exercise record to MFC local database
                // insert new reading
                if (AppConfig.DEBUG)
                  Log.d("MFC", "New Exercise: " + currentReading.getActivityName());

                try {

                  // Looked up for each new session. Its unit1 is the target unit for speed and
                  // distance and is also copied into unit2 to unit4.
                  MeasurementType type = database.getMonitor2(9);
                  Reading exerciseReading = new Reading();
                  exerciseReading.setMonitorId(9);
                  exerciseReading.setPersonId(DataStore.getPersonId());
                  // The activity code text is parsed to an int and written back as text.
                  exerciseReading.setAnswer4(AppUtil.safeIntToString(AppUtil.stringToInt(currentReading.getActivityCode())));
                  exerciseReading.setExternalId("-1");
                  exerciseReading.setNote(currentReading.getActivityName());
                  exerciseReading.setReading2(AppUtil.safeIntToString(currentReading.getMaximumHeartrate()));
                  exerciseReading.setReading3(AppUtil.safeIntToString(currentReading.getMinimumHeartrate()));
                  exerciseReading.setReading4(AppUtil.formatOneDecimal(currentReading.getAverageHeartrate()));
                  exerciseReading.setReading15(AppUtil.safeIntToString(currentReading.getSteps()));
                  exerciseReading.setReading1(AppUtil.safeIntToString(currentReading.getCalories()));
                  // speed units
                  // 0 - km/h
                  // 1 - mile/h
                  int unit = currentReading.getSpeedUnits().equalsIgnoreCase(context.getString(R.string.unit_kmh)) ? 0 : 1;
                  // The speed code is 0 only when the session's unit text equals the km/h string,
                  // ignoring case. Any other text gives 1. The value is then converted using that
                  // code and the monitor's unit1.
                  exerciseReading.setReading11(AppUtil.formatOneDecimal(AppUtil.convertDistance(unit, type.getUnit1(), currentReading.getMaximumSpeed())));
                  exerciseReading.setReading13(AppUtil.formatOneDecimal(AppUtil.convertDistance(unit, type.getUnit1(), currentReading.getAverageSpeed())));
                  // The meter distance is converted to the monitor's unit and given one decimal. A
                  // unit name follows: km when unit1 is 0, mile otherwise, so a formatted 5.2 with
                  // unit1 0 becomes "5.2 km". An empty formatted value stays empty with no unit.
                  String distance = AppUtil.formatOneDecimal(AppUtil.metersToDistance(type.getUnit1(), currentReading.getDistance()));
                  String unitDistance = type.getUnit1() == 0 ? context.getString(R.string.unit_km) : context.getString(R.string.unit_mile);
                  distance = distance.length() > 0 ? distance + " " + unitDistance : "";
                  exerciseReading.setReading17(distance);

                  exerciseReading.setUnit2(type.getUnit1());
                  exerciseReading.setUnit3(type.getUnit1());
                  exerciseReading.setUnit4(type.getUnit1());
                  exerciseReading.setDateTime(currentReading.getWhen());

                  double durationMinutes = currentReading.getDuration();
                  // Minutes become whole seconds, and the cast truncates, so 2.51 minutes gives
                  // 150.6 and is stored as 150.
                  long durationSeconds = (long)(durationMinutes*60.0);
                  exerciseReading.setReading16(AppUtil.safeLongToString(durationSeconds));

                  exerciseReading.setAnswer3(currentReading.getNote());

                  // set imported properties
                  exerciseReading.setServerHealthVault(true);
                  exerciseReading.setAnswer2(context.getString(R.string.measurement_is_imported));
                  // Answer1 names the HealthVault server, which is the value the dietary import's
                  // date-time duplicate rule checks.
                  exerciseReading.setAnswer1(context.getString(R.string.server_microsoft_healthvault));

                  // set synchronized properties
                  exerciseReading.setServerHealthVault(true);

                  // save new reading
                  database.putReadingAndSave(exerciseReading);

                } catch (Exception ex) {
                  // Any exception in this block is only logged, and the session is still counted
                  // as new below.
                  Log.e("MFC", "ImportExercise: addExerciseReading", ex);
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
              // Sent whenever every fetched session has been processed, including an empty fetch,
              // where 0 >= 0 holds.
              Intent intent = new Intent();
              intent.setAction("com.talmeria.action.import.completed");
              context.sendBroadcast(intent);
            }

          } catch (Exception ex) {
            // The exception is swallowed here, so lastError stays null and no toast appears.
            Log.e("MFC", "ImportExercise: addNewExercise: ", ex);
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
   * With a null handler, nothing is sent.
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
    // The arguments are ignored and the result is always null.
    return importExercise();
  }

  @Override
  protected final void onPostExecute(Object result) {
    // This runs on the UI thread after the background work. The toast shows the fixed prefix
    // followed by the stored exception's message.
    if (lastError != null) {
      String text = "An error occurred.  " + lastError.getMessage();
      Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
      toast.show();
    } // if
  }

}
