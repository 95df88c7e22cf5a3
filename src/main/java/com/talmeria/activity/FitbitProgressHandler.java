/*
 * Updates the Fitbit progress dialog from posted bundle values. Once a message flags completion
 * while the dialog still shows, it dismisses the dialog and passes an import or export summary to
 * ImportExportFitbit.showResultDialog.
 */
package com.talmeria.activity;

import android.os.Handler;
import android.os.Message;

import com.myfitnesscompanion.R;

/**
 * Handle notification of progress.
 */
final class FitbitProgressHandler extends Handler {

	final ImportExportFitbit fitbit;

	FitbitProgressHandler(ImportExportFitbit fitbit) {
		this.fitbit = fitbit;
	}

	@Override
	public void handleMessage(Message msg) {
		int processed = msg.getData().getInt("records_processed");
		int max = msg.getData().getInt("records_max");
		int notProcessed = msg.getData().getInt("records_notprocessed"); // only for export
		int newRecords = msg.getData().getInt("records_new"); // only for import
		int duplicateRecords = msg.getData().getInt("records_duplicate"); // only for import
		boolean completed = msg.getData().getBoolean("records_completed");

		fitbit.progressDialog.setProgress(processed);
		// A missing or zero maximum reads as 0 and keeps the previous maximum.
		if (max > 0) fitbit.progressDialog.setMax(max);

		if (completed && fitbit.progressDialog.isShowing()) {
			fitbit.progressDialog.dismiss();
			
			// isImport picks the text. On import, 991 and 992 become the new and duplicate counts;
			// on export they become the processed and not-processed counts, e.g. 40 and 2.
			String p = fitbit.isImport?fitbit.getString(R.string.data_importresult).replace("991", Integer.toString(newRecords)).replace("992", Integer.toString(duplicateRecords)):fitbit.getString(R.string.data_exportresult).replace("991", Integer.toString(processed)).replace("992", Integer.toString(notProcessed));
			ImportExportFitbit.showResultDialog(fitbit, p);
		}
	}

}
