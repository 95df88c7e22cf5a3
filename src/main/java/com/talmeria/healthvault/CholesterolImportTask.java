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

/**
 * Imports cholesterol records from HealthVault into the local store for the current person. A
 * record is skipped when a local reading has the same date and time. Counts are reported through
 * the handler. An AsyncTask instance runs only once, so the counters start at zero for each
 * import.
 */
public final class CholesterolImportTask extends AsyncTask
{
  private Context context;
  private DataStore database;
  private Record record;
  private HealthVaultService healthVault;
  private boolean importAll;
  private Exception lastError;
  private Handler handler;

  private List<CholesterolRecord> readings;

  private int recordsMax, recordsProcessed, recordsNew, recordsDuplicate;

  public CholesterolImportTask(Context context, HealthVaultService healthVault, Record record, Handler handler, boolean importAll) {
    this.context = context;
    this.database = DataStore.getInstance(context);
    this.healthVault = healthVault;
    this.record = record;
    this.handler = handler;
    this.importAll = importAll;
    this.readings = new ArrayList<CholesterolRecord>();
  }

  /**
   * Function to parse Notes data
   *
   * @param value -- Reading instance to update
   * @param notes -- notes to parse
   * @return updated Reading instance
   */
  private Reading parseAssessment (Reading value, String notes) {
    // The reading passed in is changed and returned. If the notes do not have a known layout, it
    // comes back unchanged.
    Reading result = value;

    try
    {
      // Splits on colons and line breaks. For example, "Category:Normal\nRemarks:Good\nNote" gives
      // five parts, so the category is "Normal" and the remarks are "Good". split drops trailing
      // empty parts, and that changes the count.
      String[] lines = notes.split(":|\n");
      String category = "", remarks = "", bloodPressureMeasures = "";

      switch(lines.length) {
        case 5:
        case 6:
          category = lines[1].trim();
          remarks = lines[3].trim();

          break;

        case 12:
          category = lines[1].trim();
          remarks = lines[3].trim();
          bloodPressureMeasures = lines[5].trim() + ": " + lines[6].trim() + "\n" + lines[7].trim() + ": " + lines[8].trim() + "\n" + lines[9].trim() + ": " + lines[10].trim() + "\n" + lines[11].trim() + ": " + lines[12].trim();


          break;

        // Any other number of parts leaves the reading unchanged.
        default:
          return result;

      }

      result.setCategory(AppUtil.indexOfInArray(context, R.array.category_general, category));
      result.setRemark(AppUtil.indexOfInArray(context, R.array.remarks_general, remarks));
      // When details are hidden, the assessment is set to an empty string rather than left unset.
      result.setAssessment(AppConfig.HIDE_MEASUREMENT_DETAILS ? "" : bloodPressureMeasures);

    } catch (Exception ex) {
      // A null notes string or a failed lookup ends up here. Setters that already ran keep their
      // values, and the reading is still returned.
      Log.w("MFC", "ImportBloodPressure: parseAssessment: " + ex.getMessage());
    }

    return result;
  }

  private Void importCholesterol() {

    try {

    // read cholesterol records from healthvault
      if (healthVault.getConnectionStatus() == ConnectionStatus.Connected) {

        // With no connection or no record, nothing is fetched, no progress is sent and no
        // completion broadcast goes out.
        if (record != null) {

          // read all cholesterol records from HealthVault
          readings = CholesterolRecord.fetchCholesterolRecords(context, healthVault, record, importAll);

          // send progress info for max count and current counts
          recordsMax = readings.size();
          // The first message carries the total, with all other counts at zero.
          sendProgress(recordsMax, recordsProcessed, recordsNew, recordsDuplicate);

          // loop through readings from HealthVault and determine which are new to be imported
          List<CholesterolRecord> healthVaultReadings = readings;
          // read all cholesterol readings from local database
          try {
            // This list is read once, before the loop. Two fetched records with the same date and
            // time are therefore both inserted. If this read throws, the catch below only logs it,
            // lastError stays null and no toast is shown.
            List<Reading> mfcCholesterolReadings = (ArrayList<Reading>) database.getReadingsForMonitor(DataStore.getPersonId(), 7);

            // process the HealthVault readings in reverse order
            List<CholesterolRecord> reversedReadings = new ArrayList<CholesterolRecord>(healthVaultReadings);
            // A copy is reversed, so the fetched list keeps its own order.
            Collections.reverse(reversedReadings);

            for (CholesterolRecord currentReading : reversedReadings) {
              boolean isDuplicate = false;

              // determine if new reading exists already
              for (Reading currentmfcCholesterolReading : mfcCholesterolReadings) {

                // Only the date and time decide a match. A reading at the same moment with
                // different values still counts as a duplicate.
                if (AppUtil.isSameDateTime(currentmfcCholesterolReading.getDateTime(), currentReading.getDate())) {
                  // this is a duplicate based on date and time
                  isDuplicate = true;

                  if (AppConfig.DEBUG)
                    Log.d("MFC", "Duplicate Cholesterol: Total: " + currentReading.getTotalCholesterol());

                  break;
                }

              } // for

              if (!isDuplicate) {

                // save this new Cholesterol record to MFC local database
                // insert new reading
                if (AppConfig.DEBUG)
                  Log.d("MFC", "New Cholesterol: Total: " + currentReading.getTotalCholesterol());

                try {

                  Reading cholesterolReading = new Reading();
                  // This must match the monitor id used for the local lookup. Otherwise later
                  // imports will not see these readings as duplicates.
                  cholesterolReading.setMonitorId(7);
                  cholesterolReading.setPersonId(DataStore.getPersonId());
                  MeasurementType monitor = database.getMonitor2(7);

                  double totalCholesterol = currentReading.getTotalCholesterol();
                  double hdl = currentReading.getHdl();
                  double ldl = currentReading.getLdl();
                  double triglyceride = currentReading.getTriglyceride();
                  // The HealthVault values are in mmol/L; unit 1 (mg/dL) converts them with the
                  // factors below
                  switch (monitor.getUnit1()) {
                    case 1:
                      // For example, a total of 5.2 gives 5.2 * 38.6598 ≈ 201.0, and a triglyceride
                      // value of 1.7 gives 1.7 * 88.57 ≈ 150.6, after one-decimal formatting. Any
                      // other unit keeps the fetched values.
                      totalCholesterol = currentReading.getTotalCholesterol() * 38.6598;
                      hdl = currentReading.getHdl() * 38.6598;
                      ldl = currentReading.getLdl() * 38.6598;
                      triglyceride = currentReading.getTriglyceride() * 88.57;
                      break;
                    default:
                      break;
                  }
                    
                  cholesterolReading.setReading1(AppUtil.formatOneDecimal(totalCholesterol));
                  cholesterolReading.setReading2(AppUtil.formatOneDecimal(hdl));
                  cholesterolReading.setReading3(AppUtil.formatOneDecimal(ldl));
                  cholesterolReading.setReading4(AppUtil.formatOneDecimal(triglyceride));
                  cholesterolReading.setUnit1(monitor.getUnit1());
                  cholesterolReading.setDateTime(currentReading.getDate());
                  cholesterolReading.setNote(currentReading.getNote());

                  // save assessment data into instance
                  cholesterolReading = parseAssessment(cholesterolReading, currentReading.getTags());

                  // set imported properties
                  cholesterolReading.setServerHealthVault(true);
                  cholesterolReading.setAnswer2(context.getString(R.string.measurement_is_imported));
                  cholesterolReading.setAnswer1(context.getString(R.string.server_microsoft_healthvault));

                  // set synchronized properties
                  cholesterolReading.setServerHealthVault(true);

                  // save new reading
                  database.putReadingAndSave(cholesterolReading);

                } catch (Exception ex) {
                  // A failed insert is logged and the loop continues. The reading is still counted
                  // as new below.
                  Log.e("MFC", "ImportCholesterol: addCholesterolReading", ex);
                }

                recordsNew++;
              } else
                recordsDuplicate++;

              // Both new readings and duplicates are counted here, so after a full loop this
              // equals recordsMax.
              recordsProcessed++;
              // send progress info for current counts
              sendProgress(recordsMax, recordsProcessed, recordsNew, recordsDuplicate);

            } // for

            // send completion notification
            if (recordsProcessed >= recordsMax) {
              // This is also sent when the fetch returned nothing, since 0 >= 0.
              Intent intent = new Intent();
              intent.setAction("com.talmeria.action.import.completed");
              context.sendBroadcast(intent);
            }

          } catch (Exception ex) {
            Log.e("MFC", "ImportCholesterol: addNewCholesterol: ", ex);
          }


        } // if

      } // if

    } catch (Exception e) {
      // Only failures from the connection check or the fetch reach here. onPostExecute shows them
      // in a toast.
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
    return importCholesterol();
  }


  @Override
  protected final void onPostExecute(Object result) {
    // This runs on the UI thread after the import, so a toast can be shown here.
    if (lastError != null) {
      String text = "An error occurred.  " + lastError.getMessage();
      Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
      toast.show();
    } // if
  }
}
