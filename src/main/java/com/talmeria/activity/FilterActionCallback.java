package com.talmeria.activity;

import android.view.View;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.gui.DateTimeDialogFragment;
import com.talmeria.gui.SingleChoiceDialogFragment;
import com.myfitnesscompanion.R;

import java.util.Calendar;

final class FilterActionCallback implements ActionMode.Callback {
	final MonitorReadings readings;

	FilterActionCallback(MonitorReadings activity) {
		readings = activity;
	}

	// Called when the action mode is created; startActionMode() was called
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Ids 2, 3 and 4 stay clear of the delete mode's 0 and 1, and the date dialogs reuse 2 and
		// 3.
		menu.add(0, 2, 0, R.string.start_date)
				.setIcon(R.drawable.menu_today)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 3, 0, R.string.end_date)
				.setIcon(R.drawable.menu_today)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 4, 0, R.string.refine_search)
				.setIcon(R.drawable.menu_filter)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	// Called each time the action mode is shown. Always called after
	// onCreateActionMode, but
	// may be called multiple times if the mode is invalidated.
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false; // Return false if nothing is done
	}

	// Called when the user selects a contextual menu item
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Starts at now and is overwritten with the stored start or end time before a date dialog
		// opens; item 4 leaves it unused.
		Calendar calendar = Calendar.getInstance();
		switch (item.getItemId()) {
		case 2:
			calendar.setTimeInMillis(readings.startTime);

			new DateTimeDialogFragment(2,
					readings.getString(R.string.start_date), calendar)
					.show(readings.fragmentManager, "datePicker");
			break;
		case 3:
			calendar.setTimeInMillis(readings.endTime);
			// Both date dialogs share the datePicker tag.
			new DateTimeDialogFragment(3,
					readings.getString(R.string.end_date), calendar)
					.show(readings.fragmentManager, "datePicker");
			break;
		case 4:
			// Uses the menu item id 4 and offers graphOptions as the choices.
			new SingleChoiceDialogFragment(item.getItemId(),
					readings.getString(R.string.select), readings.graphOptions,
					-1).show(readings.fragmentManager, "fragment_select");
			break;
		default:
			break;
		}
		return true;
	}

	// Called when the user exits the action mode
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Leaving filter mode only hides the filter text; startTime and endTime keep their values.
		readings.filterTextView.setVisibility(View.GONE);
	}
}
