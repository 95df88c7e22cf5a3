/*
 * Updates the Withings import progress dialog from posted bundle values. Once a message flags
 * completion while the dialog still shows, it dismisses the dialog and passes a result text to
 * ImportWithings.access$700.
 */
package com.talmeria.activity;

import android.os.Handler;
import android.os.Message;

import com.myfitnesscompanion.R;

/**
 * Handle notification of progress.
 */
final class WithingsProgressHandler extends Handler {

	final ImportWithings withings;

	WithingsProgressHandler(ImportWithings withings) {
		this.withings = withings;
	}

	@Override
	public void handleMessage(Message msg) {
		int processed = msg.getData().getInt("records_processed");
		int max = msg.getData().getInt("records_max");
		int newRecords = msg.getData().getInt("records_new"); // only for import
		int duplicateRecords = msg.getData().getInt("records_duplicate"); // only for import
		boolean completed = msg.getData().getBoolean("records_completed");

		withings.progressDialog.setProgress(processed);
		// A missing or zero maximum reads as 0 and keeps the previous maximum.
		if (max > 0) withings.progressDialog.setMax(max);

		// The isShowing check keeps a repeated completed message from reporting twice.
		if (completed && withings.progressDialog.isShowing()) {
			withings.progressDialog.dismiss();

			// The tokens 991 and 992 take the new and duplicate counts, e.g. 7 and 1.
			String p = withings.getString(R.string.data_importresult).replace("991", Integer.toString(newRecords)).replace("992", Integer.toString(duplicateRecords));
			ImportWithings.access$700(withings, p);
		}
	}

}
