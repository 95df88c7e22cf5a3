package com.talmeria.activity;

import android.view.View;

import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceDialogFragment;
import com.myfitnesscompanion.R;

/**
 * Listener for processing CLICK events of text-controls.
 */
final class ImportCsvClickListener implements OnTextControlClickListener {

	final ImportCSV csv;

	ImportCsvClickListener(ImportCSV csv) {
		this.csv = csv;
	}

	@Override
	public void onTextControlClick(View view) {

		// collect arguments to pass on to fragment dialog
		int viewId = view.getId();

		switch (viewId) {

		// Select Monitor
		case R.id.import_csv_monitor_textcontrol:
			// Passes -1 rather than a remembered index for the initial choice.
			SingleChoiceDialogFragment newFragment = new SingleChoiceDialogFragment(viewId, csv.getString(R.string.select), csv.monitorNames, -1);
			newFragment.show(csv.fragmentManager, "fragment_select");
			break;

		// Browse
		case R.id.import_csv_filename_textcontrol:
			// The browse action is delegated to the activity with the clicked view.
			csv.onBrowse(view);
			break;

		// Clicks from any other view are ignored.
		default:

		}

	}
}
