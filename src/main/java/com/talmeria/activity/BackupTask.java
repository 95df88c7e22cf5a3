/*
 * Backs up in the background: it copies the app database to the external app directory, makes sure
 * a Drive folder exists, zips localBackupPath, uploads the zip and records the upload time.
 * onPreExecute shows a five-step progress dialog whose cancel listener sets the cancelled flag.
 * Each step checks that flag first, and onProgressUpdate cancels the task once it is set. The
 * result code is 1 for success, 2 for failure, or 0 when ensureDriveFolder returns 0.
 * onPostExecute stores lastBackupDateTime in preferences, then reports to analytics and shows a
 * toast according to that code.
 */
package com.talmeria.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.io.File;
import java.util.Calendar;

final class BackupTask extends AsyncTask {
    final BackupRestore restore;
    /**
     * BackupCancelListener sets this on the UI thread when the dialog is cancelled. onPreExecute
     * resets it to false.
     */
    boolean cancelled;
    private ProgressDialog progressDialog;

    BackupTask(BackupRestore restore) {
        super();
        this.restore = restore;
    }

    /**
     * The byte argument is not used; this constructor only delegates to the one-argument
     * constructor.
     */
    BackupTask(BackupRestore restore, byte ignored) {
        this(restore);
    }

    private Integer performBackup() {
        // Starts as failure. Only the final step can set it to 1, so a run cancelled before the
        // upload returns 2.
        int backupStatus = 2;
        File backupFile = null;
        File databaseBackup = null;

        try {

            if (!cancelled) {
                File db = restore.getDatabasePath("myfitnesscompanion.db");
                databaseBackup = AppUtil.getExternalAppDirectory(restore);
                // With no external directory there is nowhere to copy to, so the run fails at
                // once. databaseBackup is still null here, so finally deletes nothing.
                if (databaseBackup == null) {
                    return 2;
                }
                databaseBackup = new File(databaseBackup, "myfitnesscompanion.db");
                BackupRestore.copyFile(db, databaseBackup);
                publishProgress(new Integer[] { 1 });
            }

            if (!cancelled) {
                // A result of 0 is returned unchanged so that onPostExecute sets pendingAction. A
                // result of 2 is a failure. Any other value goes on to the zip step.
                switch (restore.ensureDriveFolder()) {
                case 0:
                    return 0;
                case 2:
                    return 2;
                }
                publishProgress(new Integer[] { 2 });
            }

            if (!cancelled) {
                // zip
                backupFile = new File(Environment.getExternalStorageDirectory(), "mfc_backup.zip");
                backupFile.createNewFile();
                // A false result from zipFile ends the run as a failure. The empty zip file just
                // created is removed in finally.
                if (!restore.zipFile(restore.localBackupPath, backupFile.getAbsolutePath())) {
                    return 2;
                }
                publishProgress(new Integer[] { 3 });
            }

            com.google.a.b.a.a.a_2 file = null;
            if (!cancelled) {
                File filePath = new File(backupFile.getAbsolutePath());
                // Uploads the zip under its own file name into driveFolderId. A null result is
                // treated as a failed upload below.
                file = restore.uploadFile(BackupRestore.driveService, filePath.getName(), "description", restore.driveFolderId, "application/zip", filePath.getPath());
                publishProgress(new Integer[] { 4 });
            }

            if (!cancelled) {
                if (file != null) {
                    Log.d("MFC", "after uploadFile success");
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(file.f().a());
                    restore.lastBackupDateTime = AppUtil.formatDayAndTimeOf(restore, cal);
                } else {
                    restore.lastBackupDateTime = restore.getString(R.string.backup_failed);
                    Log.e("MFC", "after uploadFile failed");
                }

                // 1 only when uploadFile returned an object, otherwise 2. Example: a null upload
                // gives the backup_failed text and status 2.
                backupStatus = file != null ? 1 : 2;
                // cleanup
                backupFile.delete();
                databaseBackup.delete();
                // publish finished
                publishProgress(new Integer[] { 5 });
            }
        } catch (Exception e) {
            // Any exception from any step is sent to analytics and logged, and the run counts as a
            // failure.
            restore.analyticsTracker.a(MapBuilder.createException(new StandardExceptionParser(restore, null)
                    .getDescription("BackupRestore: Backup: doInBackground " + e.getStackTrace(), e), false).build());
            Log.e("MFC", "Backuptask: ", e);
            backupStatus = 2;
        } finally {
            // Runs on every exit, including the early returns at 0 and 2, so the temporary zip and
            // the database copy are removed whenever they were created.
            if (backupFile != null) {
                backupFile.delete();
            }
            if (databaseBackup != null) {
                databaseBackup.delete();
            }
        }

        return backupStatus;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return performBackup();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Integer status = (Integer) result;

        // Accessing SharedPreferences
        SharedPreferences prefs = restore.getSharedPreferences("MyFitnessCompanionPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Saved whatever the status. If the run ended before the last step, this is the value from
        // before the run.
        editor.putString("com.talmeria.google.drive.lastbackup.datetime", restore.lastBackupDateTime);
        editor.commit();

        switch (status) {
        case 1:
            restore.analyticsTracker.a(MapBuilder.createEvent("BackupRestore", "Backup", "success", 0L).build());
            AppUtil.showToast(restore, restore.getString(R.string.backup_success));
            restore.lastBackupControl.setInput(restore.lastBackupDateTime);
            break;
        case 2:
            restore.analyticsTracker.a(MapBuilder.createEvent("BackupRestore", "Backup", "failed", 0L).build());
            AppUtil.showToast(restore, restore.getString(R.string.backup_failed));
            break;
        case 0:
            // Status 0 shows no toast; it only sets pendingAction to 3 and dismisses the dialog.
            restore.pendingAction = 3;
            break;
        }
        progressDialog.dismiss();
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        cancelled = false;
        progressDialog = new ProgressDialog(restore);
        progressDialog.setCancelable(true);
        progressDialog.setTitle(restore.getString(R.string.uploading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        // Max 5 matches the five publishProgress calls, which pass 1 to 5 in order.
        progressDialog.setMax(5);
        progressDialog.show();
        progressDialog.setOnCancelListener(new BackupCancelListener(this));
    }

    @Override
    protected final void onProgressUpdate(Object... values) {

        Integer[] integers = (Integer[]) values;

        // Once the flag is set, the next progress update calls cancel(true). AsyncTask then skips
        // onPostExecute, so neither the preferences nor the toasts are written for that run.
        if (cancelled) {
            cancel(cancelled);
        } else {
            progressDialog.setProgress(integers[0]);
        }
    }
}
