package com.talmeria.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.google.analytics.tracking.android.at;
import com.myfitnesscompanion.R;
import com.talmeria.data.DataStore;
import com.talmeria.data.MonitorEvent;
import com.talmeria.data.PatientRecord;
import com.talmeria.data.PersonProfile;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Restores the app database from a backup in the background and reports five progress steps to a
 * horizontal dialog. The result code is 0 when no backup is found, 2 when an exception is thrown
 * or the database restore fails, and 1 otherwise.
 */
final class RestoreTask extends AsyncTask<Object, Integer, Integer> {
	
	  private List<PatientRecord> pendingRecords = null;
		private ProgressDialog progressDialog;
		private DataStore dataStore;
		boolean cancelled;
		final BackupRestore restoreActivity;

		RestoreTask(BackupRestore restoreActivity) {
			this.restoreActivity = restoreActivity;
		}

		RestoreTask(BackupRestore restoreActivity, byte unused) {
			this(restoreActivity);
		}

		@Override
		protected final Integer doInBackground (Object... params) {
			return restoreFromBackup ();
		}
		/**
		 * Each step runs only while not cancelled, so a cancel from the dialog stops the chain
		 * before the next step. Steps already done are not undone.
		 */
		private Integer restoreFromBackup () {
			try {
			// look up the backup file
			com.google.a.b.a.a.a_2 backup = null;
			if (!cancelled) {
				backup = restoreActivity.findBackupFile(BackupRestore.driveService);
				// Progress values 1 to 5 match the dialog maximum of 5 set in onPreExecute.
				publishProgress(1);
				// Returning 0 makes onPostExecute show the not-authenticated toast.
				if (backup == null) return 0;
			}

			InputStream fin = null;
			if (!cancelled) {
				fin = restoreActivity.downloadFile(BackupRestore.driveService, backup);
				publishProgress(2);
			}
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			if (!cancelled) {
				// The archive is written under the external storage root with the backup's name.
				// extractDatabase reads that same name, and it is deleted further down.
				File targetFile = new File(path, backup.g());
				BackupRestore.storeFile(targetFile, fin);
				publishProgress(3);
			}
			boolean unpakd = false;
			if (!cancelled) {
				unpakd = BackupRestore.unzip(backup.g(), path);
				publishProgress(4);
			}
			if (!cancelled) {
			 /*
			    * Delete all the reminders of every profile, once the backup is unpacked and
			    * about to replace the database, so a restore that stops earlier keeps them
			    */
				for (PersonProfile profile : dataStore.getAllProfiles2()) {
					List<MonitorEvent> reminders = dataStore.getRemindersForPerson(profile.getPersonId());
					Iterator<MonitorEvent> itor = reminders.iterator();
					while (itor.hasNext()) {
						MonitorEvent event = itor.next();
						dataStore.deleteReminder(event.getRowId(), event.getEventId());
					}
				}
				// A failed restore is logged and the task returns 2.
				boolean restoreSuccess = restoreActivity.restoreDatabase2();

			if (restoreSuccess) {
				Log.i("MFC", "BackupRestore: RestoreTask: restoreDatabase is succes");
			} else {
				Log.e("MFC", "BackupRestore: RestoreTask: restoreDatabase failed");
				return 2;
			}
				/*
				 * Delete file from external storage
				 */
				if (unpakd) {
					// The downloaded archive is deleted only after a successful extraction.
					// Otherwise it stays on external storage.
					File restoredFile = new File(path + "/" + backup.g());
					restoredFile.delete();
				}
				/*
				 * Ask for device validation
				 */
				if (AppConfig.silverLicense || AppConfig.goldLicense || AppConfig.premiumLicense){
			   		Intent intent = new Intent ("com.talmeria.action.validate.device");
			   		restoreActivity.sendBroadcast(intent);
			   		if (AppConfig.DEBUG_LOGGING) Log.w("MFC", "Register this device");
			   		// queue the saved records again
			   		for (PatientRecord rec : pendingRecords) {
			   			dataStore.putServer(rec);
			   		}
			   	}
				/*
				 * Get all the events and reschedule them
				 */
				for (MonitorEvent event : DataStore.getAllReminders2()) {
	                // Only the time of day of each reminder is kept and moved to today. For
	                // example, a reminder at 08:30:00 on an earlier day is scheduled for 08:30:00
	                // today.
	                Calendar timeStamp = event.getTimeStamp();
	                Calendar today = Calendar.getInstance(); // current time
	                today.set(Calendar.HOUR_OF_DAY, timeStamp.get(Calendar.HOUR_OF_DAY));
	                today.set(Calendar.MINUTE, timeStamp.get(Calendar.MINUTE));
	                today.set(Calendar.SECOND, timeStamp.get(Calendar.SECOND));
	                // re-create the event and schedule it again
	                AppUtil.scheduleReminder(restoreActivity, event.getRowId(), 
	                		event.getFrequencyId(), 
	                		today, 
	                		event.getDayId(), 
	                		event.getMonitorId(), 
	                		event.getPersonId(), 
	                		event.getPrescriptionId(), 
	                		event.getMonitorName(), 
	                		event.getFullName(), 
	                		event.getDescription(), 
	                		event.getDetails(), 
	                		"", 
	                		event.isGoogleCalActive());
            	}
				/*
				 * Reload the profiles in DataStore
				 */
				dataStore.reloadProfile();
				publishProgress(5);
			
			}
			} catch (Exception e) {
				Log.e("MFC", "RestoreTask: ", e);
				return 2;
			}
			// This is also reached when a cancel skipped the remaining steps.
			return 1;
		}
		@Override
		protected final void onPostExecute (Integer resultObject) {
			// 0 means no backup, 1 means success, 2 means a failure. Any other value only
			// dismisses the dialog.
			switch ((Integer) resultObject) {
			case 0:
				restoreActivity.pendingAction = 4;
				AppUtil.showToast(restoreActivity, restoreActivity.getString(R.string.user_not_authenticated));
				break;
			case 1:
				restoreActivity.analyticsTracker.a(at.a("BackupRestore",
						"Restore", "success", 0L).a());
				AppUtil.showToast(restoreActivity,
						restoreActivity.getString(R.string.restore_success));
				/*
				 * Do a full sync
				 */
				restoreActivity.sendBroadcast(new Intent("com.talmeria.action.upload.data"));
				break;
			case 2:
				
				// tracking
				restoreActivity.analyticsTracker.a(at.a("BackupRestore",
						"Restore", "failed", 0L).a());
				
				
				AppUtil.showToast(restoreActivity, restoreActivity.getString(R.string.restore_failed));
				break;
			default:
				break;
			}
			// The dialog is dismissed for every result code.
			progressDialog.dismiss();
		}

		@Override
		// initialize dialog
		protected final void onPreExecute() {
			super.onPreExecute();
            cancelled = false;
            // onPreExecute runs on the UI thread before doInBackground, so dataStore and
            // pendingRecords are set before the restore starts.
            dataStore = DataStore.getInstance(restoreActivity);
			progressDialog = new ProgressDialog(
					restoreActivity);
			// Cancelling the dialog only sets the cancelled flag through RestoreCancelListener.
			// The background steps check that flag between steps.
			progressDialog.setCancelable(true);
			progressDialog.setTitle(restoreActivity
					.getString(R.string.downloading));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(0);
			progressDialog.setMax(5);
			progressDialog.show();

			progressDialog.setOnCancelListener(new RestoreCancelListener(this));
			
			/*
			 * Keep the pending server records so they can be queued again
			 * after the restore
			 */
	        pendingRecords = new ArrayList<PatientRecord>();
	        
	        // For every profile, the loadServer results for codes 2, 3, 6 and 1 are kept so they
	        // can be queued again after the restore.
	        for (PersonProfile profile : dataStore.getAllProfiles2()) {
	            pendingRecords.add(dataStore.loadServer(profile.getPersonId(), 2));
	            pendingRecords.add(dataStore.loadServer(profile.getPersonId(), 3));
	            pendingRecords.add(dataStore.loadServer(profile.getPersonId(), 6));
	            pendingRecords.add(dataStore.loadServer(profile.getPersonId(), 1));
	        }
			
		}
		@Override
		protected final void onProgressUpdate (Integer... values) {
			// Only the first value is used as the dialog progress.
			Integer[] progressObject = (Integer[]) values;
			// Once cancelled, the next progress report cancels the AsyncTask itself instead of
			// moving the bar.
			if (cancelled) {
				cancel(cancelled);
			} else {
				progressDialog.setProgress((Integer) progressObject[0]);
			}
		}
	

}
