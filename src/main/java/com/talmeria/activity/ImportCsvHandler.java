/*
 * Advances the CSV import progress dialog from the posted "total" line count. It closes the dialog
 * when that count reaches csv.totalLines or headerFound is set, then writes a summary to the
 * status control.
 */
package com.talmeria.activity;

import android.os.Handler;
import android.os.Message;

import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

final class ImportCsvHandler extends Handler {

	final ImportCSV csv;

	ImportCsvHandler(ImportCSV csv) {
		this.csv = csv;
	}

	@Override
	public void handleMessage(Message msg) {
		int i = msg.getData().getInt("total");
		csv.progressDialog.setProgress(i);

		if (i >= csv.totalLines || csv.headerFound) {

			csv.progressDialog.dismiss();

			// Update UI
			if (csv.headerFound == false) {
				String s = csv.getString(R.string.data_importresult);
				s = s.replace("991", Integer.toString(csv.addedCount));
				s = s.replace("992", Integer.toString(csv.skippedCount));
				csv.statusControl.setInput(s);
			} else {
				// With headerFound set, the wrong-file text replaces the added and skipped counts.
				csv.statusControl.setInput(csv.getString(R.string.dataimport_wrongfile));
			}

			// Free licences also get the import_limit toast after every completion.
			if (AppConfig.freeLicense) {
				AppUtil.showToastWithOptions(csv, csv.getString(R.string.import_limit), true, false);
			}
		}

	}

}
