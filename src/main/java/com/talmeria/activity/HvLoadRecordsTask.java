/*
 * Loads HealthVault records for the account screen in three steps. onPreExecute creates fresh
 * lists and shows the progress dialog. doInBackground fills the lists from every authorized
 * person. onPostExecute copies them into the account or reports the failure, then clears
 * authenticating and refreshes the controls. The lists are created on the UI thread before the
 * background step and read only after it ends.
 */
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
 * Loads the records of all authorized HealthVault people for the account screen, and the name of
 * the account holder.
 */
final class HvLoadRecordsTask extends AsyncTask<Object, Object, Void> {

	final ServerMicrosoftHVAccount account;

	private Exception loadException = null;
	private List<Record> records;
	private List<String> recordNames;
	private String accountHolder;

	HvLoadRecordsTask(ServerMicrosoftHVAccount account) {
		this.account = account;
	}

	@Override
	protected Void doInBackground(Object... params) {
		try {
			// When not Connected, nothing is loaded and no exception is stored, so onPostExecute
			// accepts the empty lists as a successful load.
			if (account.healthVault.getConnectionStatus() == ConnectionStatus.Connected) {
				// get authenticated users
				for (PersonInfo personInfo : account.healthVault.getAuthorizedPeopleList()) {
					// Overwritten for each person, so with several people the last one's name is
					// kept.
					accountHolder = personInfo.getName();
					// get records for each user
					for (Record record : personInfo.getRecords()) {
						records.add(record);
						recordNames.add(record.getName());
					}
				}
			}
		} catch (Exception ex) {
			loadException = ex;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			account.progressDialog.dismiss();
			if (loadException == null) {
				// records and extraStrings are filled in the same order, one entry per record.
				account.records = records;
				account.extraStrings = recordNames.toArray(new String[0]);
				// A load with no people leaves the account's previous holder name in place.
				if (accountHolder != null) account.accountHolder = accountHolder;
			}
			else {
				com.android.a.a_2.a(account, account.getString(R.string.no_user_authenticated), account, com.android.a.a_2.b);
				// After a failed load, the service is reset so the next attempt starts over.
				account.healthVault.reset();
			}
			account.authenticating = false;
			account.refreshControls();
		} catch (Exception e) {
			Log.e("MFC", "ServerMicrosoftHVAccount: HvLoadRecordsTask:onPostExecute ", e);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		records = new ArrayList<Record>();
		recordNames = new ArrayList<String>();
		account.progressDialog = ProgressDialog.show(account, "", account.getString(R.string.progress_dialog_retrieve_user), true, true);
	}
}
