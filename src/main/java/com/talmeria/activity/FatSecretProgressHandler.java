/*
 * Updates the import progress dialog from bundle values posted by the worker. Once a message flags
 * completion while the dialog is still showing, it dismisses the dialog and passes a result text
 * to ImportFatSecret.access$700.
 */
package com.talmeria.activity;

import android.os.Handler;
import android.os.Message;

import com.myfitnesscompanion.R;

/**
 * Handle notification of progress.
 */
final class FatSecretProgressHandler extends Handler {

	final ImportFatSecret secret;

	FatSecretProgressHandler(ImportFatSecret secret) {
		this.secret = secret;
	}

	@Override
	public void handleMessage(Message msg) {
		int processed = msg.getData().getInt("records_processed");
		int max = msg.getData().getInt("records_max");
		int newRecords = msg.getData().getInt("records_new"); // only for import
		int duplicateRecords = msg.getData().getInt("records_duplicate"); // only for import
		boolean completed = msg.getData().getBoolean("records_completed");

		secret.progressDialog.setProgress(processed);
		// A missing or zero maximum reads as 0 and leaves the dialog's previous maximum in place.
		if (max > 0) secret.progressDialog.setMax(max);

		// The isShowing check keeps a second completed message from dismissing and reporting
		// again.
		if (completed && secret.progressDialog.isShowing()) {
			secret.progressDialog.dismiss();

			// The tokens 991 and 992 in the resource text take the new and duplicate counts, e.g.
			// 12 and 3.
			String p = secret.getString(R.string.data_importresult).replace("991", Integer.toString(newRecords)).replace("992", Integer.toString(duplicateRecords));
			ImportFatSecret.access$700(secret, p);
		}
	}

}
