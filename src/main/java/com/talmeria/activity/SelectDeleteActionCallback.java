package com.talmeria.activity;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.myfitnesscompanion.R;

final class SelectDeleteActionCallback implements ActionMode.Callback {
	final MonitorReadings readings;

	SelectDeleteActionCallback(MonitorReadings activity) {
		readings = activity;
	}

	// Called when the action mode is created; startActionMode() was called
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Id 1 is select all and id 0 is delete; onActionItemClicked switches on these ids.
		menu.add(0, 1, 0, R.string.monitor_readings_select_all)
				.setIcon(R.drawable.menu_select_all)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 0, 0, R.string.report_delete_measurements)
				.setIcon(R.drawable.menu_discard)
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
		switch (item.getItemId()) {
		case 0:
			readings.doDelete();
			// Finishing the mode leads to onDestroyActionMode, which clears the selection and
			// nulls actionMode.
			readings.actionMode.finish();
			break;
		case 1:
			MonitorReadings.toggleSelectAll(readings);
			break;
		default:
			break;
		}
		return true;
	}

	// Called when the user exits the action mode
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// The rows are set from selecting only after clearSelection runs, then the list is
		// redrawn.
		readings.actionMode = null;
		MonitorReadings.resetSelecting(readings);
		readings.readingsAdapter.setAllChecked(readings.selecting);
		readings.readingsAdapter.notifyDataSetChanged();
	}
}
