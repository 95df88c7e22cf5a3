package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Listener for guarding the closing of the dialog box.
 */
final class FitbitCloseListener implements DialogInterface.OnClickListener {

	final ImportExportFitbit fitbit;

	FitbitCloseListener(ImportExportFitbit fitbit) {
		this.fitbit = fitbit;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button closes the whole activity; which is ignored.
		fitbit.finish();
	}

}
