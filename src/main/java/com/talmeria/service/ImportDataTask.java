/*
 * Performs one data import off the main thread for a single linked source account and one numeric
 * data type. runImport points the service's shared dataStore field at the DataStore singleton and
 * stops early when the person id is missing or there is no connection. Otherwise it switches on
 * the account's server id and then on the type, builds that source's client and starts the
 * matching import task. Those tasks are launched and not awaited, so true means a task was started
 * or nothing applied. False comes from a missing person id, no connection or a caught exception,
 * and onPostExecute sends the import-completed broadcast only for a false result.
 */
package com.talmeria.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.microsoft.hsg.android.Record;
import com.myfitnesscompanion.R;
import com.talmeria.data.DataStore;
import com.talmeria.data.PatientRecord;
import com.talmeria.fatsecret.FatSecretApi;
import com.talmeria.fatsecret.FoodImportTask;
import com.talmeria.fitbit.FitBitBloodGlucoseImportTask;
import com.talmeria.fitbit.FitBitBloodPressureImportTask;
import com.talmeria.fitbit.FitbitClient;
import com.talmeria.fitbit.ImportBodyMeasurements;
import com.talmeria.fitbit.ImportHeartRate;
import com.talmeria.healthvault.BloodGlucoseImportTask;
import com.talmeria.healthvault.BloodPressureImportTask;
import com.talmeria.healthvault.CholesterolImportTask;
import com.talmeria.healthvault.DietaryIntakeImportTask;
import com.talmeria.healthvault.ExerciseImportTask;
import com.talmeria.healthvault.HbA1cImportTask;
import com.talmeria.healthvault.HeartRateImportTask;
import com.talmeria.healthvault.ImportPeakFlowTask;
import com.talmeria.healthvault.ImportPrescriptionTask;
import com.talmeria.healthvault.ImportRespirationTask;
import com.talmeria.healthvault.ImportSpO2Task;
import com.talmeria.healthvault.ImportStoolTask;
import com.talmeria.healthvault.ImportTemperatureTask;
import com.talmeria.healthvault.ImportWeightTask;
import com.talmeria.healthvault.InsulinImportTask;
import com.talmeria.healthvault.IopImportTask;
import com.talmeria.healthvault.MedicationImportTask;
import com.talmeria.healthvault.OstomyImportTask;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.withings.WithingsActivityImportTask;
import com.talmeria.withings.WithingsApi;
import com.talmeria.withings.WithingsBloodPressureImportTask;
import com.talmeria.withings.WithingsWeightImportTask;

import java.util.Calendar;

/**
 * Must be executed with an Integer[] whose first element is the data type code; the source account
 * is fixed at construction and cannot change between runs.
 */
final class ImportDataTask extends AsyncTask {

    /**
     * Owning service; runImport writes its dataStore field and reads its tracker, healthVault and
     * healthRecord fields, so imports and the service share that state.
     */
    final HealthCenterService service;
    private Context context;
    // import location can be: 1=FatSecret, 2=HealthVault, 3=Fitbit, 6=Withings
    private PatientRecord importSource;

    public ImportDataTask(HealthCenterService service, PatientRecord importSource) {
        this.service = service;
        this.importSource = importSource;
        // Prefers the service's own context field and falls back to the application context when
        // that is null; this context drives the DataStore lookup, connectivity checks and
        // broadcasts.
        context = (service.context != null) ? service.context : service.getApplicationContext();
    }

    @Override
    protected final Object doInBackground(Object... type) {
        // The cast needs the execute arguments to be an Integer[]; only element 0 is read as the
        // type code.
        return runImport((Integer[]) type);
    }

    @Override
    protected final void onPostExecute(Object failure) {
        // Unboxing a false result sends the completion broadcast, so it follows the early exits
        // (no person id, no connection) and caught exceptions, while a true result sends nothing.
        if (!(Boolean) failure) {
            Intent broadcastIntent = new Intent("com.talmeria.action.import.completed");
            context.sendBroadcast(broadcastIntent);
        }
    }

    private Boolean runImport(Integer... type) {
        try {

            // Replaces the service-wide dataStore reference before any reads, so the service holds
            // the same instance this import uses.
            service.dataStore = DataStore.getInstance(context);
            // Reloading only happens when getProfile2 is null, and it runs before the person id is
            // read.
            if (service.dataStore.getProfile2() == null) {
                AppUtil.reloadUser(context, service.dataStore); // reloads into memory
            }
            int personId = service.dataStore.getPersonId();
            // Read before the person check, so an empty argument array throws here and lands in
            // the catch, returning false.
            int importType = (Integer) type[0];
            // A person id of zero or below ends the import before the connectivity check, so no
            // webserver error is broadcast in that case.
            if (personId <= 0) return false;

            // Offline: listeners get the webserver error action; because the result is false,
            // onPostExecute also sends import-completed.
            if (!AppUtil.isConnectedToInternet(context)) {
                HealthCenterService.broadcastAction(context, "com.talmeria.webserver.error");
                return false;
            }
            if (AppConfig.debug) Log.i("MFC", "HealthCenterService: Import from: " + importSource.getServerId());


            // Server ids other than 1, 2, 3 and 6 match no case and the method still returns true.
            switch (importSource.getServerId()) {

                case 1: // FatSecret
                    // Each source is skipped unless its account is active and a license allows it;
                    // FatSecret and HealthVault accept premium, gold or a valid trial, while
                    // Fitbit and Withings accept only premium or a trial. A skipped source still
                    // returns true and triggers no broadcast.
                    if (importSource.isActive() &&
                        (AppConfig.premiumLicense ||
                         AppConfig.goldLicense ||
                         AppUtil.isTrialValid(context))) {
                        service.getApplicationContext();
                        // Client built from the app's consumer key and secret plus this account's
                        // stored token and token secret.
                        FatSecretApi fatSecretApi =
                                FatSecretApi.getInstance("YOUR_FATSECRET_CONSUMER_KEY",
                                                         "YOUR_FATSECRET_CONSUMER_SECRET",
                                                         importSource.getToken(),
                                                         importSource.getTokenSecret());
                        // The analytics event is sent before the type switch, so it counts every
                        // attempt that passed the gate, including types that start no task.
                        service.tracker.send(MapBuilder.createEvent("Server", "Import", "FatSecret", null).build());

                        int startDay, finishDay;
                        // Only types 9 (exercise) and 15 (food) import from this source; any other
                        // type does nothing here.
                        switch (importType) {
                            case 9: // exercise
                                // Start day is the stored last-sync day for this data kind, kept
                                // under a key specific to both the kind and the source.
                                startDay = AppUtil.getStoredDaysSinceEpoch(service.getApplicationContext(), "com.talmeria.exercise.fatsecret.last.sync");
                                // End is one past today's day number, e.g. today at day 19000
                                // gives finishDay 19001.
                                finishDay = AppUtil.daysSinceEpoch(Calendar.getInstance()) + 1;
                                // The task is started and not awaited; runImport returns as soon
                                // as it is queued, which holds for every branch below.
                                new com.talmeria.fatsecret.ExerciseImportTask(service.getApplicationContext(), fatSecretApi, startDay, finishDay, null).execute();
                                break;
                            case 15: // food
                                startDay = AppUtil.getStoredDaysSinceEpoch(service.getApplicationContext(), "com.talmeria.food.fatsecret.last.sync");
                                finishDay = AppUtil.daysSinceEpoch(Calendar.getInstance()) + 1;
                                new FoodImportTask(service.getApplicationContext(), fatSecretApi, startDay, finishDay, null).execute();
                                break;
                        }
                    }
                    break;

                case 2: // HealthVault
                    if (importSource.isActive() &&
                        (AppConfig.premiumLicense ||
                         AppConfig.goldLicense ||
                         AppUtil.isTrialValid(context))) {
                        // service.healthVault and service.healthRecord are read only after
                        // initHealthVault succeeds; on failure the import logs, broadcasts
                        // not-authenticated and still returns true.
                        if (HealthCenterService.initHealthVault(service)) {
                            service.tracker.send(MapBuilder.createEvent("Server", "Import", "HealthVault", null).build());
                            Record healthRecord = service.healthRecord;
                            // Codes 11, 13, 16, negatives and any value not listed below start
                            // nothing; each listed code maps to exactly one task except 19.
                            switch (importType) {
                                case 0: // weight
                                    new ImportWeightTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 1: // bloodpressure
                                    new BloodPressureImportTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 2: // bloodglucose
                                    new BloodGlucoseImportTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 3: // oximeter
                                    new ImportSpO2Task(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 4: // cardio
                                    new HeartRateImportTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 5: // temperature
                                    new ImportTemperatureTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 6: // respiration
                                    new ImportRespirationTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 7: // cholesterol
                                    new CholesterolImportTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 8: // peak flow
                                    new ImportPeakFlowTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 9: // exercise
                                    new ExerciseImportTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 10: // iop
                                    new IopImportTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 12: // stool
                                    new ImportStoolTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 14: // insulin
                                    new InsulinImportTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 18: // hba1c
                                    new HbA1cImportTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 15: // diet
                                    new DietaryIntakeImportTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 17: // ostomy
                                    new OstomyImportTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                    break;
                                case 19: // prescription drugs
                                    // Prescription data needs the premium license itself, even
                                    // though gold or a trial already passed the outer gate; other
                                    // users get a toast broadcast instead. Code 19 starts both the
                                    // medication and prescription tasks, while 30 starts only the
                                    // prescription task.
                                    if (AppConfig.premiumLicense) {
                                        new MedicationImportTask(service.getApplicationContext(), service.healthVault, healthRecord, null, false).execute();
                                        new ImportPrescriptionTask(service.getApplicationContext(), service.healthVault, healthRecord).execute();
                                    } else {
                                        AppUtil.broadcastToast(service.getApplicationContext(), service.getApplicationContext().getString(R.string.available_to_premium_subscribers));
                                    }
                                    break;
                                case 30: // prescription test
                                    if (AppConfig.premiumLicense) {
                                        new ImportPrescriptionTask(service.getApplicationContext(), service.healthVault, healthRecord).execute();
                                    } else {
                                        AppUtil.broadcastToast(service.getApplicationContext(), service.getApplicationContext().getString(R.string.available_to_premium_subscribers));
                                    }
                                    break;
                            }
                        } else {
                            Log.e("MFC", "HealthCenterService: HealthVault: User not authenticated");
                            HealthCenterService.broadcastAction(context, "com.talmeria.server.user.not.authenticated");
                        }
                    }
                    break;

                case 3: // Fitbit
                    if (importSource.isActive() &&
                        (AppConfig.premiumLicense ||
                         AppUtil.isTrialValid(context))) {
                        Calendar fromDate;
                        // Same credential pattern as FatSecret: the app's consumer key and secret
                        // with the account's token pair.
                        FitbitClient fitBitClient =
                                new FitbitClient(service.getApplicationContext(),
                                            "YOUR_FITBIT_CONSUMER_KEY",
                                            "YOUR_FITBIT_CONSUMER_SECRET",
                                            importSource.getToken(),
                                            importSource.getTokenSecret());
                        service.tracker.send(MapBuilder.createEvent("Server", "Import", "FitBit", null).build());

                        // Handles weight (0), blood pressure (1), cardio (4) and blood glucose for
                        // both 2 and 18, although the HealthVault branch uses 18 for HbA1c.
                        switch (importType) {
                            case 0: // weight
                                fromDate = AppUtil.getStoredCalendar(service.getApplicationContext(), "com.talmeria.weight.fitbit.last.sync");
                                // Start is the stored last-sync calendar for this type passed
                                // through AppUtil.atLeastOneMonthAgo; the end is the current time
                                // at the moment of the call.
                                new ImportBodyMeasurements(service.getApplicationContext(), fitBitClient, AppUtil.atLeastOneMonthAgo(fromDate), Calendar.getInstance(), null).execute();
                                break;
                            case 1: // bloodpressure
                                fromDate = AppUtil.getStoredCalendar(service.getApplicationContext(), "com.talmeria.bloodpressure.fitbit.last.sync");
                                new FitBitBloodPressureImportTask(service.getApplicationContext(), fitBitClient, AppUtil.atLeastOneMonthAgo(fromDate), Calendar.getInstance(), null).execute();
                                break;
                            case 18:
                            case 2: // bloodglucose
                                fromDate = AppUtil.getStoredCalendar(service.getApplicationContext(), "com.talmeria.bloodglucose.fitbit.last.sync");
                                new FitBitBloodGlucoseImportTask(service.getApplicationContext(), fitBitClient, AppUtil.atLeastOneMonthAgo(fromDate), Calendar.getInstance(), null).execute();
                                break;
                            case 4: // cardio
                                fromDate = AppUtil.getStoredCalendar(service.getApplicationContext(), "com.talmeria.cardio.fitbit.last.sync");
                                new ImportHeartRate(service.getApplicationContext(), fitBitClient, AppUtil.atLeastOneMonthAgo(fromDate), Calendar.getInstance(), null).execute();
                                break;
                        }
                    }
                    break;

                case 6: // Withings
                    if (importSource.isActive() &&
                        (AppConfig.premiumLicense ||
                         AppUtil.isTrialValid(context))) {
                        // Unlike the other clients, this one also receives the account holder
                        // value from the record.
                        WithingsApi withingsApi =
                                new WithingsApi(service.getApplicationContext(),
                                            "YOUR_WITHINGS_CONSUMER_KEY",
                                            "YOUR_WITHINGS_CONSUMER_SECRET",
                                            importSource.getToken(),
                                            importSource.getTokenSecret(),
                                            importSource.getAccountHolder()); // userId
                        service.tracker.send(MapBuilder.createEvent("Server", "Import", "Withings", null).build());
                        Calendar fromDate;
                        // Handles weight (0), blood pressure (1) and activity (9); the stored
                        // last-sync calendar is passed unchanged as the start, unlike the Fitbit
                        // branch.
                        switch (importType) {
                            case 0: // weight
                                fromDate = AppUtil.getStoredCalendar(service.getApplicationContext(), "com.talmeria.weight.withings.last.sync");
                                new WithingsWeightImportTask(service.getApplicationContext(), withingsApi, fromDate, Calendar.getInstance(), null).execute();
                                break;
                            case 1: // bloodpressure
                                fromDate = AppUtil.getStoredCalendar(service.getApplicationContext(), "com.talmeria.bloodpressure.withings.last.sync");
                                new WithingsBloodPressureImportTask(service.getApplicationContext(), withingsApi, fromDate, Calendar.getInstance(), null).execute();
                                break;
                            case 9: // activity
                                fromDate = AppUtil.getStoredCalendar(service.getApplicationContext(), "com.talmeria.exercise.withings.last.sync");
                                new WithingsActivityImportTask(service.getApplicationContext(), withingsApi, fromDate, Calendar.getInstance(), null).execute();
                                break;
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            // Any exception in the import, including an empty argument array, is reported to
            // analytics as non-fatal and logged, then false is returned, which leads to the
            // completion broadcast.
            service.tracker.send(MapBuilder.createException(new StandardExceptionParser(service, null).getDescription("HealthCenterService-ImportDataTask-doInBackground: " + e.getStackTrace(), e), Boolean.valueOf(false)).build());
            Log.e("MFC", "HealthCenterService: ImportDataTask error(): ", e);
            return false;
        }
        // Reached by every path that did not exit early, whether or not a task was actually
        // started.
        return true;
    }
}
