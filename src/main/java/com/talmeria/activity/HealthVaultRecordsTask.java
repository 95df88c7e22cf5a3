package com.talmeria.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.microsoft.hsg.android.HealthVaultService.ConnectionStatus;
import com.microsoft.hsg.android.PersonInfo;
import com.microsoft.hsg.android.Record;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the records of all authorized HealthVault people and restores the previously selected
 * record by id.
 */
final class HealthVaultRecordsTask extends AsyncTask<Object, Object, Void> {

	final ImportExportHealthVault vault;

	private Exception loadException = null;
	private ProgressDialog progressDialog;
	private List<String> recordNames;

	HealthVaultRecordsTask(ImportExportHealthVault vault) {
		this.vault = vault;
	}

	/**
	 * Get records from the users that have been authenticated
	 * Must run on a background thread
	 * 
	 * @return always null; a failure is kept in loadException
	 */
	private Void retrieveRecords() {

		try {
			// When not connected, nothing is loaded, labels keeps its old value and no failure
			// is recorded.
			if (vault.healthVaultService.getConnectionStatus() == ConnectionStatus.Connected) {
				// get authenticated users
				for (PersonInfo personInfo : vault.healthVaultService.getAuthorizedPeopleList()) {
					// get records for each user
					for (Record record : personInfo.getRecords()) {
						vault.records.add(record);
						recordNames.add(record.getName());
					}
				}

				// labels and records are filled in the same order, one entry per record.
				vault.labels = recordNames.toArray(new String[0]);

			}
		} catch (Exception ex) {
			// Any failure, even partway through the loops, is kept and handled on the UI thread in
			// onPostExecute.
			loadException = ex;
		}
		return null;
	}

	@Override
	protected Void doInBackground(Object... params) {
		return retrieveRecords();
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			// Dismissed first, so the dialog closes even if the code below throws.
			progressDialog.dismiss();
			if (loadException == null) {
				int i = 0;
				for (Record record : vault.records) {
					// Null records, null ids and no stored selection never match.
					if (record != null && record.getId() != null && vault.recordId != null && record.getId().contentEquals(vault.recordId)) {
						vault.userName = record.getName();
						vault.recordId = record.getId();
						vault.selectedRecord = record;
						vault.selectedPosition = i;
						continue;
					}
					i++;
				}
			}
			else {
				vault.errorMessage = vault.getString(R.string.no_user_authenticated);
				// After a failed load, the service is reset so the next attempt starts over.
				vault.healthVaultService.reset();
			}

			vault.postErrorDialog();
		} catch (Exception e) {
			Log.e("MFC", "ImportExportHealthVault: initializeRecords:onPostExecute " , e);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Reset before each run, so a repeated task does not append to earlier results.
		vault.records = new ArrayList<Record>();
		recordNames = new ArrayList<String>();
		// The dialog is cancelable, but cancelling it does not stop the background load.
		progressDialog = ProgressDialog.show(vault, "", vault.getString(R.string.progress_dialog_retrieve_user), true, true);
	}

}
