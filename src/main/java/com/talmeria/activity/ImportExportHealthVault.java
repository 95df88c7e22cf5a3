/*
 * Screen that lets the user pick a monitor type and a HealthVault record. Depending on a boolean
 * intent extra, it then either pulls that monitor's data from HealthVault or pushes the locally
 * stored readings for it. On creation it configures HealthVaultService from the stored server
 * entry and connects. Once connected, on resume while connected, or after the authorization shell
 * returns, it runs HealthVaultRecordsTask to load the account's records. The two choices arrive
 * through onSelectDialogClick and are kept in selectedMonitor, selectedRecord and userName, which
 * onImportExportClick validates before starting one background task. That task receives the shared
 * handler field.
 */
package com.talmeria.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.undobar.ListenerInterface;
import com.android.undobar.MessageDialogs;
import com.talmeria.data.DataStore;
import com.talmeria.data.PatientRecord;
import com.talmeria.data.Reading;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.gui.TextControl;
import com.talmeria.service.MFCService;
import com.talmeria.healthvault.BloodGlucoseImportTask;
import com.talmeria.healthvault.BloodPressureImportTask;
import com.talmeria.healthvault.CholesterolImportTask;
import com.talmeria.healthvault.DietaryIntakeImportTask;
import com.talmeria.healthvault.ExerciseImportTask;
import com.talmeria.healthvault.HbA1cImportTask;
import com.talmeria.healthvault.HeartRateImportTask;
import com.talmeria.healthvault.ImportPeakFlowTask;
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
import com.microsoft.hsg.android.HealthVaultInitializationHandler;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.HealthVaultSettings;
import com.microsoft.hsg.android.Record;
import com.microsoft.hsg.android.ShellActivity;
import com.myfitnesscompanion.R;

import java.util.List;

/**
 * Implements three callback interfaces: ListenerInterface supplies onUndo, SingleChoiceListener
 * supplies onSelectDialogClick, and HealthVaultInitializationHandler supplies OnConnected and
 * onError. The activity registers itself for these through MessageDialogs.show and
 * healthVaultService.connect.
 */
public class ImportExportHealthVault extends SherlockFragmentActivity implements ListenerInterface, SingleChoiceListener, HealthVaultInitializationHandler {

    // screen controls and data members
    FragmentManager fragmentManager;
    /**
     * Picker for the HealthVault record; its text starts as a prompt and is not updated in the
     * code shown.
     */
    TextControl userControl;
    /**
     * Only its header is set here; its body is not written by the methods shown.
     */
    TextControl statusControl;
    /**
     * Recreated on every import or export click, so it always refers to the most recent run's
     * dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Null until a record is chosen in the user picker; it is passed to every import task, and
     * validation guards it only indirectly, through userName.
     */
    Record selectedRecord;
    String[] labels;
    int selectedPosition;
    /**
     * Starts empty, and onImportExportClick treats an empty value as "no user chosen", so it must
     * be filled before any task can start.
     */
    String userName;
    /**
     * Starts as the stored server's record id and is replaced by the id of the record picked in
     * the user dialog.
     */
    String recordId;
    /**
     * True runs the import branch of onImportExportClick and picks the import titles and texts;
     * false runs the export branch.
     */
    boolean isImport;
    HealthVaultService healthVaultService;
    /**
     * Indexed directly by the position reported from the user choice dialog, so its order must
     * match the list the user saw.
     */
    List<Record> records;
    /**
     * Set just before each postErrorDialog call on error paths, so it holds the text of the latest
     * failure.
     */
    String errorMessage;
    private TextControl titleControl;
    private TextControl monitorControl;
    /**
     * Parallel to monitorCodes: the same index gives a monitor's display name and its numeric
     * code.
     */
    String[] monitorNames;
    private int[] monitorCodes;
    /**
     * Holds a value from monitorCodes, or -1 while no monitor has been picked; both switches in
     * onImportExportClick branch on it.
     */
    private int selectedMonitor;
    /**
     * Reset to false at the start of each export and set to true through markCancelled.
     */
    boolean cancelled;
    /**
     * Request code for the authorization shell; onActivityResult reloads records without checking
     * it.
     */
    private final int shellRequestCode = 3;
    private int serverId;
    /**
     * Stored server entry that supplies the record id and the HealthVault service URL, shell URL
     * and app id used to connect.
     */
    private PatientRecord server;
    private DataStore dataSource;
    private ActionBar actionBar;

    // handler passed to the import and export tasks
    private final Handler handler = new HealthVaultProgressHandler(this);

    /**
     * Reads the intent extras, fills the controls, and then either starts loading records straight
     * away or configures and connects HealthVaultService first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.MFC_Theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_export_healthvault);

        // read the import flag and the server id
        isImport = getIntent().getExtras().getBoolean("com.talmeria.importexport.isimport");
        serverId = getIntent().getExtras().getInt("com.talmeria.activity.server");

        // Only the export branch uses this instance, to read local readings.
        dataSource = DataStore.getInstance(ImportExportHealthVault.this);

        // get the fragment manager
        fragmentManager = getSupportFragmentManager();

        // get the server details
        server = DataStore.getServer2(serverId);
        // The server's record id is the default until the user picks a record, which overwrites
        // it.
        recordId = server.getRecordId();
        userName = "";
        selectedPosition = -1;

        // set up the action bar
        actionBar = getSherlock().getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.logo_healthvault);

        // Both this title and the button text below switch on isImport, so the screen shows only
        // one operation at a time.
        actionBar.setTitle(isImport ? R.string.menu_import_data : R.string.menu_export_data);

        // set up the texts and labels
        monitorNames = new String[]{
                getString(R.string.monitor_medication),
                getString(R.string.monitor_food),
                getString(R.string.monitor_exercise),
                getString(R.string.monitor_weight),
                getString(R.string.monitor_blood_pressure),
                getString(R.string.monitor_blood_glucose),
                getString(R.string.monitor_insulin),
                getString(R.string.bloodglucose_hba1c),
                getString(R.string.monitor_asthma),
                getString(R.string.monitor_cholesterol),
                getString(R.string.monitor_cardio),
                getString(R.string.monitor_sp02),
                getString(R.string.monitor_temperature),
                getString(R.string.monitor_respiration),
                getString(R.string.monitor_iop),
                getString(R.string.monitor_stool),
                getString(R.string.monitor_ostomy)
        };

        // monitor codes, in the same order as the names above
        monitorCodes = new int[]{
                34,
                37,
                33,
                20,
                21,
                22,
                32,
                30,
                28,
                27,
                24,
                23,
                25,
                26,
                29,
                31,
                38
        };
        // -1 is the "none picked" value that the validation in onImportExportClick tests for.
        selectedMonitor = -1;

        // get the monitor control and set the reading type
        monitorControl = (TextControl) findViewById(R.id.import_export_healthvault_monitor_textcontrol);
        monitorControl.setHeader(getString(R.string.monitor));
        monitorControl.setInput(getString(R.string.select_monitor));
        // One listener serves both pickers; onSelectDialogClick tells them apart by view id.
        monitorControl.setClickListener(selectListener);

        // get the user control and set the healthvault user
        userControl = (TextControl) findViewById(R.id.import_export_healthvault_user_textcontrol);
        userControl.setHeader(getString(R.string.healthvault_user));
        userControl.setInput(getString(R.string.select_healthvault_user));
        userControl.setClickListener(selectListener);

        // get the warning control and set the text
        titleControl = (TextControl) findViewById(R.id.import_export_healthvault_title_textcontrol);
        titleControl.setHeader(getString(R.string.warning));
        titleControl.setInput(isImport ? getString(R.string.healthvault_import_description) : getString(R.string.healthvault_export_description));

        // get the status control
        statusControl = (TextControl) findViewById(R.id.import_export_healthvault_status_textcontrol);
        statusControl.setHeader(getString(R.string.server_account_status));

        // get the button and set the text
        Button button = (Button) findViewById(R.id.import_export_healthvault_button);
        button.setText(isImport ? R.string.menu_import_data : R.string.menu_export_data);

        // get an instance of the HealthVaultService
        healthVaultService = HealthVaultService.initialize(this);

        // get the healthvault settings
        HealthVaultSettings healthVaultSettings = healthVaultService.getSettings();

        // check the connectivity status
        HealthVaultService.ConnectionStatus healthVaultConnectionStatus = healthVaultSettings.getConnectionStatus();

        // When a session already exists, loading records starts at once; otherwise the connection
        // result arrives later through OnConnected or onError.
        if (healthVaultConnectionStatus == HealthVaultService.ConnectionStatus.Connected) {
            OnConnected();
        } else {
            // register with HealthVaultService
            healthVaultSettings.setServiceUrl(server.getServiceUrl());
            healthVaultSettings.setShellUrl(server.getShellUrl());
            healthVaultSettings.setMasterAppId(server.getAppId());
            healthVaultSettings.setIsMultiInstanceAware(false);
            // Passes this activity both as the context and as the HealthVaultInitializationHandler
            // that receives the outcome.
            healthVaultService.connect(ImportExportHealthVault.this, ImportExportHealthVault.this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add items to the ActionBar
        MenuInflater inflater = getSupportMenuInflater();
        // The inflated menu supplies the configuration_add and configuration_import_export items
        // handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_import_export, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the records each time the screen comes back while a session is connected, so the
        // user list reflects the current account.
        if (healthVaultService.getSettings().getConnectionStatus() == HealthVaultService.ConnectionStatus.Connected) {
            OnConnected();
        }
        // Records this class as the current main activity in the shared config before the
        // background service starts.
        AppConfig.MAIN_ACTIVITY = ImportExportHealthVault.class;
        Intent intent = new Intent(this, MFCService.class);
        startService(intent);
    }

    /**
     * Field initializers run when the object is constructed, before onCreate, so this listener
     * already exists when the controls register it there.
     */
    OnTextControlClickListener selectListener = new HealthVaultClickListener(ImportExportHealthVault.this);

    /**
     * Posts a HealthVaultInitRunnable to the message queue of the current thread.
     */
    final void postErrorDialog() {
        // A Handler built with no arguments is bound to the calling thread's looper, so the
        // runnable runs after the current callback returns, not inside it. Besides the error
        // paths, it is also posted after a record is chosen.
        new Handler().post(new HealthVaultInitRunnable(ImportExportHealthVault.this));
    }

    /**
     * Shows a message in an alert dialog titled for the current operation.
     */
    static void showResultDialog(ImportExportHealthVault activity, String message) {
        // Takes the activity as a parameter. The title follows isImport, and the OK button is
        // handled by HealthVaultCloseListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The OK button hands the activity to HealthVaultCloseListener, which decides what happens
        // after the dialog.
        builder.setIcon(R.drawable.logo_healthvault);
        builder.setTitle(activity.isImport ? R.string.microsoft_healthvault_import : R.string.microsoft_healthvault_export);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new HealthVaultCloseListener(activity));
        builder.show();
    }

    /**
     * Static so a cancel listener can flag the running export as cancelled without its own
     * reference to the field.
     */
    static void markCancelled(ImportExportHealthVault activity) {
        activity.cancelled = true;
    }

    /*
     * (non-Javadoc)
     * @see com.microsoft.hsg.android.HealthVaultInitializationHandler#OnConnected()
     */
    @Override
    public void OnConnected() {
        // call the AsyncTask to get user records from HealthVault
        new HealthVaultRecordsTask(ImportExportHealthVault.this).execute();
    }

    /**
     * Every MessageDialogs.show call here registers this activity as the listener, so undo from
     * one of those error dialogs lands here and runs a connection check task.
     */
    @Override
    public void onUndo(Parcelable token) {
        new HealthVaultConnectionCheckTask(ImportExportHealthVault.this).execute();
    }

    /*
     * (non-Javadoc)
     * @see com.microsoft.hsg.android.HealthVaultInitializationHandler#onError(java.lang.Exception)
     */
    @Override
    public void onError(Exception e) {
        // show the error message
        MessageDialogs.show(ImportExportHealthVault.this, e.getMessage(), ImportExportHealthVault.this, MessageDialogs.ERROR_STYLE);
        // Stored before posting so the runnable, which runs later, can read it.
        errorMessage = e.getMessage();
        postErrorDialog();
    }

    /**
     * Ignores requestCode, resultCode and data, and reloads the records after any returning
     * activity, such as the authorization shell started with shellRequestCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // call the AsyncTask to get user records from HealthVault
        new HealthVaultRecordsTask(ImportExportHealthVault.this).execute();
    }

    /**
     * The view parameter is unused, which lets the menu item call this with null. Checks run in a
     * fixed order, and the first one that fails stops the click without starting any task.
     */
    public void onImportExportClick(View view) {
        // medication is only available to premium subscribers
        if (!AppConfig.premiumLicense && selectedMonitor == 34) {
            AppUtil.showToastWithOptions(ImportExportHealthVault.this, getString(R.string.available_to_premium_subscribers), true, true);
        }

        // first check if the devices has an Internet connection
        else if (!AppUtil.isConnectedToInternet(ImportExportHealthVault.this)) {
            MessageDialogs.show(ImportExportHealthVault.this, getString(R.string.no_connection), ImportExportHealthVault.this, MessageDialogs.ERROR_STYLE);
            errorMessage = getString(R.string.server_no_internet_connection);
            postErrorDialog();
        }

        // validate selections
        else if (selectedMonitor == -1) {
            AppUtil.showToast(ImportExportHealthVault.this, getString(R.string.select_monitor));
        } else if (userName.length() == 0) {
            AppUtil.showToast(ImportExportHealthVault.this, getString(R.string.select_healthvault_user));
        }

        // they are all ok proceed with the import
        // set up a progress dialog for import
        else if (isImport) {
            progressDialog = new ProgressDialog(ImportExportHealthVault.this);
            // Unlike the export dialog, this one cannot be dismissed by the user, so an import has
            // no cancel path here.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.importing_data));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            // The import and export dialogs use the same progress range of 0 to 240.
            progressDialog.setMax(240);
            progressDialog.show();

            // start the import task for the selected monitor
            switch (selectedMonitor) {
                // weight
                case 20:
                    // From API level 11, plain execute() runs AsyncTasks one at a time on a serial
                    // executor. The thread pool executor lets this task run without waiting behind
                    // other queued tasks.
                    if (Build.VERSION.SDK_INT >= 11) {
                        new ImportWeightTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new ImportWeightTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // blood pressure
                case 21:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new BloodPressureImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new BloodPressureImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // blood glucose
                case 22:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new BloodGlucoseImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new BloodGlucoseImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // spo2
                case 23:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new ImportSpO2Task(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new ImportSpO2Task(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // cardio
                case 24:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new HeartRateImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new HeartRateImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // temperature
                case 25:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new ImportTemperatureTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new ImportTemperatureTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // respiration
                case 26:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new ImportRespirationTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new ImportRespirationTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // insulin
                case 32:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new InsulinImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new InsulinImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // HbA1c
                case 30:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new HbA1cImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new HbA1cImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // cholesterol
                case 27:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new CholesterolImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new CholesterolImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // intraocular pressure
                case 29:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new IopImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new IopImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // Stool
                case 31:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new ImportStoolTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new ImportStoolTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // Ostomy
                case 38:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new OstomyImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new OstomyImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // asthma
                case 28:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new ImportPeakFlowTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new ImportPeakFlowTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // medication
                case 34:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new MedicationImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new MedicationImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // exercise
                case 33:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new ExerciseImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new ExerciseImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // food
                case 37:
                    if (Build.VERSION.SDK_INT >= 11) {
                        new DietaryIntakeImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new DietaryIntakeImportTask(ImportExportHealthVault.this, healthVaultService, selectedRecord, handler, true).execute();
                    }
                    break;

                // The progress dialog has already been shown when this point is reached.
                default:
                    break;
            }
        }

        // it is an export operation
        else {
            // Cleared before each run so a cancel from an earlier export does not carry over.
            cancelled = false;

            // set up a progress dialog for export
            progressDialog = new ProgressDialog(ImportExportHealthVault.this);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.exporting_data));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(240);
            progressDialog.show();
            // The cancel listener is attached right after show and receives this activity, linking
            // the dialog's cancel to this export's state.
            progressDialog.setOnCancelListener(new HealthVaultCancelListener(ImportExportHealthVault.this));

            // Readings are read for the local profile's person id, not for the HealthVault record
            // picked on screen.
            int patientId = DataStore.getProfile2().getPersonId();
            List<Reading> readings;

            // get the corresponding readings
            switch (selectedMonitor) {
                // weight
                case 20:
                    readings = dataSource.getReadingsForMonitor(patientId, 0);
                    break;

                // blood pressure
                case 21:
                    readings = dataSource.getReadingsForMonitor(patientId, 1);
                    break;

                // blood glucose
                case 22:
                    readings = dataSource.getReadingsForMonitor(patientId, 2);
                    break;

                // spo2
                case 23:
                    readings = dataSource.getReadingsForMonitor(patientId, 3);
                    break;

                // cardio
                case 24:
                    readings = dataSource.getReadingsForMonitor(patientId, 4);
                    break;

                // temperature
                case 25:
                    readings = dataSource.getReadingsForMonitor(patientId, 5);
                    break;

                // respiration
                case 26:
                    readings = dataSource.getReadingsForMonitor(patientId, 6);
                    break;

                // insulin
                case 32:
                    readings = dataSource.getReadingsForMonitor(patientId, 14);
                    break;

                // HbA1c
                case 30:
                    readings = dataSource.getReadingsForMonitor(patientId, 18);
                    break;

                // cholesterol
                case 27:
                    readings = dataSource.getReadingsForMonitor(patientId, 7);
                    break;

                // intraocular pressure
                case 29:
                    readings = dataSource.getReadingsForMonitor(patientId, 10);
                    break;

                // Stool
                case 31:
                    readings = dataSource.getReadingsForMonitor(patientId, 12);
                    break;

                // Ostomy
                case 38:
                    readings = dataSource.getReadingsForMonitor(patientId, 17);
                    break;

                // asthma
                case 28:
                    readings = dataSource.getReadingsForMonitor(patientId, 8);
                    break;

                // medication
                case 34:
                    readings = dataSource.getReadingsForMonitor(patientId, 19);
                    break;

                // exercise
                case 33:
                    readings = dataSource.getReadingsForMonitor(patientId, 9);
                    break;

                // food
                case 37:
                    readings = dataSource.getReadingsForMonitor(patientId, 15);
                    break;

                // Unreachable with the current arrays, because every code has a case. Returning
                // keeps readings definitely assigned for the task below.
                default:
                    return;
            }

            // export the readings in the background
            if (Build.VERSION.SDK_INT >= 11) {
                new HealthVaultImportTask(ImportExportHealthVault.this, readings, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new HealthVaultImportTask(ImportExportHealthVault.this, readings, handler).execute();
            }
        }
    }

    /**
     * Each handled item breaks out of the switch rather than returning, so the superclass's result
     * is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.configuration_add:
                // first check if the devices has an Internet connection
                if (!AppUtil.isConnectedToInternet(ImportExportHealthVault.this)) {
                    MessageDialogs.show(ImportExportHealthVault.this, getString(R.string.no_connection), ImportExportHealthVault.this, MessageDialogs.ERROR_STYLE);
                    errorMessage = getString(R.string.server_no_internet_connection);
                    postErrorDialog();
                }

                // otherwise call the HV authentication window
                else {
                    // Kick off the interaction for provisioning
                    startActivityForResult(ShellActivity.createAppAuthIntent(ImportExportHealthVault.this, healthVaultService.getAppId()), shellRequestCode);
                }
                break;

            case R.id.configuration_import_export:
                // simulate a button click
                onImportExportClick(null);
                break;

            // back to the parent
            case android.R.id.home:
                // just end this activity and return to the parent
                ImportExportHealthVault.this.finish();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The superclass runs first, and the locale is then re-applied on top of the new
        // configuration.
        super.onConfigurationChanged(newConfig);

        // re-apply the locale
        AppUtil.updateLocale2(ImportExportHealthVault.this);
    }

    /*
     *
     * Interface methods
     *
     */
    @Override
    public void onSelectDialogClick(int id, int position) {
        switch (id) {
            // monitor field
            case R.id.import_export_healthvault_monitor_textcontrol:
                // Position indexes both parallel arrays; for example, position 0 sets code 34 and
                // shows the medication name.
                selectedMonitor = monitorCodes[position];
                monitorControl.setInput(monitorNames[position]);
                break;

            // user field
            case R.id.import_export_healthvault_user_textcontrol:
                // set values from the selected record
                selectedRecord = records.get(position);
                // Filling userName is what lets the next click pass the user validation.
                userName = selectedRecord.getName();
                recordId = selectedRecord.getId();

                // Posts the same deferred runnable that the error paths use, now after a record
                // has been chosen.
                postErrorDialog();
                break;

            default:
                break;
        }
    }
}
