/*
 * Routes taps on the import screen's text controls to dialogs shown through the ImportFatSecret's
 * fragment manager. The monitor control gets a single-choice list built from the activity's
 * monitor names and current selection. Each date control gets a date picker seeded from the
 * matching calendar.
 */
package com.talmeria.activity;

import android.view.View;

import com.talmeria.gui.DatePickerFragment;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceDialogFragment;
import com.myfitnesscompanion.R;

/**
 * Listener for processing CLICK events of text-controls.
 */
final class FatSecretClickListener implements OnTextControlClickListener {

	final ImportFatSecret secret;

	FatSecretClickListener(ImportFatSecret secret) {
		this.secret = secret;
	}

	@Override
	public void onTextControlClick(View view) {

		// collect arguments to pass on to fragment dialog
		int viewId = view.getId();

		switch (viewId) {

		// Select Monitor
		case R.id.import_server_monitor_textcontrol:
			SingleChoiceDialogFragment newFragment = new SingleChoiceDialogFragment(viewId, secret.getString(R.string.select), secret.monitorNames, secret.selectedMonitor);
			newFragment.show(secret.fragmentManager, "fragment_select");
			break;

		// Select Start Date
		case R.id.import_server_startdate_textcontrol:
			// Both date cases show the same picker class under the same "datePicker" tag, so this
			// field is what tells them apart.
			secret.focusedControlId = R.id.import_server_startdate_textcontrol;
			DatePickerFragment datePicker = new DatePickerFragment(secret.startDate.getTimeInMillis());
			datePicker.show(secret.fragmentManager, "datePicker");
			break;

		// Select End Date
		case R.id.import_server_enddate_textcontrol:
			secret.focusedControlId = R.id.import_server_enddate_textcontrol;
			datePicker = new DatePickerFragment(secret.endDate.getTimeInMillis());
			datePicker.show(secret.fragmentManager, "datePicker");
			break;

		// Taps on any other control do nothing.
		default:

		}

	}
}
