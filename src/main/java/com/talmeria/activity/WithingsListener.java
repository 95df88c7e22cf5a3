/*
 * Routes clicks on ImportWithings' text controls to dialogs. The monitor control opens a
 * single-choice list preselected with the earlier choice. The start and end date controls each
 * open a date picker seeded with the matching stored Calendar. Date answers are told apart only by
 * ImportWithings.focusedControlId, which must be set before each picker is shown.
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
final class WithingsListener implements OnTextControlClickListener {

	final ImportWithings withings;

	WithingsListener(ImportWithings withings) {
		this.withings = withings;
	}

	@Override
	public void onTextControlClick(View view) {

		// collect arguments to pass on to fragment dialog
		int viewId = view.getId();

		switch (viewId) {

		// Select Monitor
		case R.id.import_server_monitor_textcontrol:
			// Preselects the monitor chosen earlier.
			SingleChoiceDialogFragment newFragment = new SingleChoiceDialogFragment(viewId, withings.getString(R.string.select), withings.monitorNames, withings.selectedMonitor);
			// The monitor dialog gets the view id through its constructor, so it does not depend
			// on focusedControlId.
			newFragment.show(withings.fragmentManager, "fragment_select");
			break;

		// Select Start Date
		case R.id.import_server_startdate_textcontrol:
			// Records which field the picker answers for, before show(), so the result goes to the
			// start date.
			withings.focusedControlId = R.id.import_server_startdate_textcontrol;
			// The picker opens at the stored start date, passed as epoch milliseconds.
			DatePickerFragment datePicker = new DatePickerFragment(withings.startDate.getTimeInMillis());
			// Both date pickers use the same tag, datePicker.
			datePicker.show(withings.fragmentManager, "datePicker");
			break;

		// Select End Date
		case R.id.import_server_enddate_textcontrol:
			// Same routing as above, for the end date.
			withings.focusedControlId = R.id.import_server_enddate_textcontrol;
			datePicker = new DatePickerFragment(withings.endDate.getTimeInMillis());
			datePicker.show(withings.fragmentManager, "datePicker");
			break;

		// Clicks from any other view are ignored.
		default:

		}

	}
}
