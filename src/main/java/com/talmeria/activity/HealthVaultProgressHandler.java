/*
 * Moves the HealthVault progress dialog from posted counts. Once processed plus not-processed
 * reaches the maximum while the dialog shows, it dismisses the dialog and hands an import or
 * export summary to ImportExportHealthVault.showResultDialog.
 */
package com.talmeria.activity;

import android.os.Handler;
import android.os.Message;

import com.myfitnesscompanion.R;

/**
 * Handle notification of progress.
 */
final class HealthVaultProgressHandler extends Handler {

	final ImportExportHealthVault vault;

	HealthVaultProgressHandler(ImportExportHealthVault vault) {
		this.vault = vault;
	}

	@Override
	public void handleMessage(Message msg) {
		int processed = msg.getData().getInt("records_processed");
		int max = msg.getData().getInt("records_max");
		int notProcessed = msg.getData().getInt("records_notprocessed"); // only for export
		int newRecords = msg.getData().getInt("records_new"); // only for import
		int duplicateRecords = msg.getData().getInt("records_duplicate"); // only for import

		vault.progressDialog.setProgress(processed);
		if (max > 0) vault.progressDialog.setMax(max);

		// Completion is worked out from the counts. For example, max 10 with 8 processed and 2 not
		// processed closes the dialog. A message without records_max reads max as 0 and closes the
		// dialog at once.
		if ((processed + notProcessed) >= max && vault.progressDialog.isShowing()) {

			vault.progressDialog.dismiss();

			String p = vault.isImport?vault.getString(R.string.data_importresult).replace("991", Integer.toString(newRecords)).replace("992", Integer.toString(duplicateRecords)):vault.getString(R.string.data_exportresult).replace("991", Integer.toString(processed)).replace("992", Integer.toString(notProcessed));
			ImportExportHealthVault.showResultDialog(vault, p);
		}
	}

}
