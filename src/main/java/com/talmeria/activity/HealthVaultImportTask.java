/*
 * Sends each reading to HealthVaultExporter.exportRecord, using the activity's service and
 * selected record, and stops early once vault.cancelled is set. After every reading it posts the
 * list size and the running success and failure counts to the handler. onPostExecute posts the
 * final counts.
 */
package com.talmeria.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talmeria.data.Reading;
import com.talmeria.healthvault.HealthVaultExporter;

import java.util.List;

final class HealthVaultImportTask extends AsyncTask<Object, Object, Void> {

	final ImportExportHealthVault vault;

	private HealthVaultExporter importer;
	private List<Reading> records;
	private int processedCount;
	int notProcessedCount;
	private Handler handler;

	/**
	 * Constructor
	 */
	public HealthVaultImportTask(ImportExportHealthVault vault, List<Reading> records, Handler handler) {
		this.vault = vault;
		this.records = records;
		this.importer = HealthVaultExporter.getInstance(vault.getApplicationContext());
		this.handler = handler;
		processedCount = 0;
		notProcessedCount = 0;
	}

	@Override
	protected Void doInBackground(Object... params) {

		for (Reading reading : records) {
			// cancelled is read only between readings, so a reading already in progress still
			// completes.
			if (vault.cancelled) break;
			boolean success = importer.exportRecord(vault.healthVaultService, vault.selectedRecord, reading);
			if (handler != null) {
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("records_max", records.size());
				// Postfix increments put the count from before this reading into the bundle. With
				// three successes the messages carry 0, 1 and 2, and only the final message from
				// onPostExecute carries 3.
				b.putInt("records_processed", success?processedCount++:processedCount);
				b.putInt("records_notprocessed", success?notProcessedCount:notProcessedCount++);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}

		return null;

	}

	@Override
	protected void onPostExecute(Void result) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("records_max", records.size());
			b.putInt("records_processed", processedCount);
			b.putInt("records_notprocessed", notProcessedCount);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

}
