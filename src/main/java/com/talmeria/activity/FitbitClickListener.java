/*
 * Routes taps on the Fitbit screen's text controls to dialogs shown through the activity's
 * fragment manager. The monitor control gets a single-choice list built from the monitor names and
 * current selection. Each date control gets a date picker seeded from the matching calendar.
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
final class FitbitClickListener implements OnTextControlClickListener {

	final ImportExportFitbit fitbit;

	FitbitClickListener(ImportExportFitbit fitbit) {
		this.fitbit = fitbit;
	}

	@Override
	public void onTextControlClick(View view) {

		// collect arguments to pass on to fragment dialog
		int viewId = view.getId();

		switch (viewId) {

		// Select Monitor
		case R.id.import_server_monitor_textcontrol:
			SingleChoiceDialogFragment newFragment = new SingleChoiceDialogFragment(viewId, fitbit.getString(R.string.select), fitbit.monitorNames, fitbit.selectedMonitor);
			newFragment.show(fitbit.fragmentManager, "fragment_select");
			break;

		// Select Start Date
		case R.id.import_server_startdate_textcontrol:
			// Both date cases show the same picker class under the same tag, so pendingDateField
			// is what tells them apart.
			fitbit.pendingDateField = R.id.import_server_startdate_textcontrol;
			DatePickerFragment datePicker = new DatePickerFragment(fitbit.startDate.getTimeInMillis());
			datePicker.show(fitbit.fragmentManager, "datePicker");
			break;

		// Select End Date
		case R.id.import_server_enddate_textcontrol:
			fitbit.pendingDateField = R.id.import_server_enddate_textcontrol;
			datePicker = new DatePickerFragment(fitbit.endDate.getTimeInMillis());
			datePicker.show(fitbit.fragmentManager, "datePicker");
			break;

		// Taps on any other control do nothing.
		default:

		}

	}
}
