/*
 * Each handled id opens either an EditTextDialog for free text, or a NumberPickerDialog with a
 * title, a unit label, the current value and a lower and upper bound. Text dialogs share one tag
 * and number pickers another. The view id is passed to each dialog as its own id, and ids not
 * listed are ignored.
 */
package com.talmeria.activity;

import android.view.View;

import com.talmeria.gui.EditTextDialog;
import com.talmeria.gui.NumberPickerDialog;
import com.talmeria.gui.OnTextControlClickListener;
import com.myfitnesscompanion.R;

/**
 * Routes taps on the list item screen's text controls to the matching input dialog, seeded with
 * the value the screen holds. The results come back to ListItemDetail through onFinishEditDialog
 * and onOneNumberDialogClick.
 */
final class ListItemDetailListener implements OnTextControlClickListener {
	final ListItemDetail detail;

	ListItemDetailListener(ListItemDetail detail) {
		this.detail = detail;
	}

	@Override
	public final void onTextControlClick(View view) {
		switch (view.getId()) {
		case R.id.listitem_entry_description_editcontrol:
			// Both text fields open under the tag fragment_edit_name, starting from the text the
			// screen currently holds.
			new EditTextDialog(view.getId(), detail.getString(R.string.description), detail.description).show(detail.fragmentManager, "fragment_edit_name");
			break;
		case R.id.listitem_entry_detail_editcontrol:
			new EditTextDialog(view.getId(), detail.getString(R.string.details), detail.details).show(detail.fragmentManager, "fragment_edit_name");
			break;
		case R.id.listitem_entry_duration_editcontrol:
			// Duration, distance, steps and calories share the range 0 to 99999; only the
			// heart-rate pickers narrow it.
			new NumberPickerDialog(view.getId(), detail.getString(R.string.goal_duration), detail.getString(R.string.minutes), detail.durationMinutes, 0.0, 99999.0).show(detail.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.listitem_entry_distance_editcontrol:
			new NumberPickerDialog(view.getId(), detail.getString(R.string.goal_distance), detail.useKilometers ? detail.getString(R.string.unit_km) : detail.getString(R.string.unit_mile), detail.distanceKm, 0.0, 99999.0).show(detail.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.listitem_entry_steps_editcontrol:
			new NumberPickerDialog(view.getId(), detail.getString(R.string.goal_steps), detail.getString(R.string.steps), detail.steps, 0.0, 99999.0).show(detail.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.listitem_entry_calories_editcontrol:
			new NumberPickerDialog(view.getId(), detail.getString(R.string.goal_calories), detail.getString(R.string.calories), detail.calories, 0.0, 99999.0).show(detail.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.listitem_entry_max_heartrate_editcontrol:
			// The maximum and target heart-rate pickers are both bounded to 30 through 250, so a
			// seeded value outside that range is given to a picker that cannot reach it.
			new NumberPickerDialog(view.getId(), detail.getString(R.string.heartrate_max), detail.getString(R.string.unit_pulse), detail.maxHeartRate, 30.0, 250.0).show(detail.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.listitem_entry_target_heartrate_editcontrol:
			new NumberPickerDialog(view.getId(), detail.getString(R.string.heartrate_target), detail.getString(R.string.unit_pulse), detail.targetHeartRate, 30.0, 250.0).show(detail.fragmentManager, "fragment_one_numberpicker");
			break;
		}
	}
}
