package com.talmeria.activity;

import android.content.Intent;
import android.view.View;

import com.talmeria.data.DataStore;
import com.talmeria.data.SessionSettings;
import com.talmeria.gui.AutoCompleteDialog;
import com.talmeria.gui.DateTimeDialogFragment;
import com.talmeria.gui.NumberPickerDialog;
import com.talmeria.gui.NumberSpinnerDialog;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SelectionDialogFragment;
import com.talmeria.gui.SingleChoiceDialogFragment;
import com.talmeria.gui.ThreeNumberDialog;
import com.talmeria.gui.ThreeNumberPickerDialog;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.List;

/**
 * Routes taps on the measurement screen's text controls to the matching input dialog. Every dialog
 * gets the tapped control's view id, and taps on ids without a case do nothing.
 */
final class MeasurementTextClickListener implements OnTextControlClickListener {
	final Measurement measurement;

	MeasurementTextClickListener(Measurement measurement) {
		this.measurement = measurement;
	}
	
	@Override
	public final void onTextControlClick(View view) {
		switch (view.getId()) {
		case R.id.measurement_notes_textcontrol:
			// Suggestions are looked up for the current profile and monitor type under the "note"
			// key; the reason and how-often controls below use "reading19" and "reading20".
			List<String> notes = measurement.dataStore.getAutoCompleteEntries2(DataStore.getProfile2().getId(), measurement.monitorType, "note");
			new AutoCompleteDialog(view.getId(), measurement, measurement.getString(R.string.notes), measurement.notesField, notes).show(measurement.fragmentManager, "fragment_edit_name");
			break;
		case R.id.measurement_medication_reason_textcontrol:
			List<String> reasons = measurement.dataStore.getAutoCompleteEntries2(DataStore.getProfile2().getId(), measurement.monitorType, "reading19");
			new AutoCompleteDialog(view.getId(), measurement, measurement.getString(R.string.medication_reason), measurement.reasonField, reasons).show(measurement.fragmentManager, "fragment_edit_name");
			break;
		case R.id.measurement_medication_howoften_textcontrol:
			List<String> howOften = measurement.dataStore.getAutoCompleteEntries2(DataStore.getProfile2().getId(), measurement.monitorType, "reading20");
			new AutoCompleteDialog(view.getId(), measurement, measurement.getString(R.string.medication_how_often), measurement.howOftenField, howOften).show(measurement.fragmentManager, "fragment_edit_name");
			break;
		case R.id.measurement_exercise_description_textcontrol:
			// The description choice list comes from descriptionField, and the current value
			// descriptionValue is passed as the preselection.
			new SingleChoiceDialogFragment(view.getId(), measurement.getString(R.string.select), measurement.descriptionField, measurement.descriptionValue).show(measurement.fragmentManager, "fragment_select");
			break;
		case R.id.measurement_exercise_duration_textcontrol:
			// Duration is picked as three numbers, bounded by the activity's durationMin and
			// durationMax.
			new ThreeNumberPickerDialog(view.getId(), measurement.durationField, measurement.durationMin, measurement.durationMax).show(measurement.fragmentManager, "fragment_three_numberpicker");
			break;
		case R.id.measurement_exercise_max_heartrate_textcontrol:
			// Heart-rate pickers are bounded 30 to 250 and share heartLabels. The speed pickers
			// below use 0 to 250 instead.
			new NumberPickerDialog(view.getId(), measurement.maxHeartField, measurement.heartLabels, measurement.maxHeartValue, 30.0, 250.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_exercise_min_heartrate_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.minHeartField, measurement.heartLabels, measurement.minHeartValue, 30.0, 250.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_exercise_avg_heartrate_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.avgHeartField, measurement.heartLabels, measurement.avgHeartValue, 30.0, 250.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_exercise_max_speed_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.maxSpeedField, measurement.speedLabels, measurement.maxSpeedValue, 0.0, 250.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_exercise_avg_speed_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.avgSpeedField, measurement.speedLabels, measurement.avgSpeedValue, 0.0, 250.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_imagecategory_textcontrol:
			// Image category passes the activity and monitor type instead of a fixed list. The
			// plain category control below also writes into categoryValue.
			new SelectionDialogFragment(view.getId(), measurement, measurement.getString(R.string.select), measurement.monitorType, measurement.categoryValue).show(measurement.fragmentManager, "fragment_select");
			break;
		case R.id.measurement_sysdia_textcontrol:
			// Blood pressure uses one three-number dialog with labels1 to labels3, the same label
			// arrays the reading pickers use.
			new ThreeNumberDialog(view.getId(), measurement.getString(R.string.monitor_blood_pressure), measurement.sysdiaField, measurement.labels1, measurement.labels2, measurement.labels3).show(measurement.fragmentManager, "sysdia");
			break;
		case R.id.measurement_category_textcontrol:
			// Category choices are built by AppUtil for the current monitor type on every tap.
			new SingleChoiceDialogFragment(view.getId(), measurement.getString(R.string.select), AppUtil.getCategoryArray(measurement, measurement.monitorType), measurement.categoryValue).show(measurement.fragmentManager, "fragment_select");
			break;
		case R.id.measurement_reading1_textcontrol:
			// The reading pickers use another constructor with the value first, then the field,
			// labels and two formats instead of numeric bounds. Keep this argument order when
			// editing.
			new NumberPickerDialog(view.getId(), measurement.reading1Value, measurement.reading1Field, measurement.labels1, measurement.readingFormat, measurement.readingFormatAlt).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_reading2_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.reading2Value, measurement.reading2Field, measurement.labels2, measurement.readingFormat, measurement.readingFormatAlt).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_reading3_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.reading3Value, measurement.reading3Field, measurement.labels3, measurement.readingFormat, measurement.readingFormatAlt).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_reading4_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.reading4Value, measurement.reading4Field, measurement.labels4, measurement.readingFormat, measurement.readingFormatAlt).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_autocomplete_textcontrol:
			int monitorType = measurement.monitorType;
			// Only monitor types 15 and 19 react to the autocomplete control
			switch (monitorType) {
			case	15:
				List<String> items = measurement.dataStore.getAutoCompleteEntries2(DataStore.getProfile2().getId(), monitorType, "reading17");
				// Monitor type 15 offers "reading17" suggestions, seeded with the activity's title
				// and initialText.
				new AutoCompleteDialog(view.getId(), measurement, measurement.title, measurement.initialText, items).show(measurement.fragmentManager, "fragment_select");
				break;
			case	19:
				// Monitor type 19 leaves the tap to the activity's own handler.
				measurement.onAutocompleteClick(view.getId());
				break;
			default:
				break;
			}
			break;
		case R.id.measurement_medication_textcontrol:
			new SingleChoiceDialogFragment(view.getId(), measurement.getString(R.string.select), measurement.medicationItems, measurement.medicationValue).show(measurement.fragmentManager, "fragment_select");
			break;
		case R.id.measurement_insulin_textcontrol:
			// With an empty insulin list, the tap opens ListItemDetail in add mode instead of a
			// chooser. The result comes back to the activity under request code 2.
			if (measurement.insulinItems.length > 0) {
				new SingleChoiceDialogFragment(view.getId(), measurement.getString(R.string.select), measurement.insulinItems, measurement.insulinValue).show(measurement.fragmentManager, "fragment_select");
			} else {
				SessionSettings sessionSettings = new SessionSettings(measurement.insulinId, measurement.monitorType);
				Intent in = new Intent(measurement, ListItemDetail.class);
				in.putExtra("com.talmeria.listitem", sessionSettings);
				in.putExtra("com.talmeria.listitem.add", true);
				measurement.startActivityForResult(in, 2);
			}
			break;
		case R.id.measurement_strength_textcontrol:
			// Strength offers labels2 and dose offers labels1 as unit choices, the same arrays
			// used by the reading pickers.
			new NumberSpinnerDialog(view.getId(), measurement.getString(R.string.medication_strength), measurement.strengthField, measurement.strengthValue, measurement.labels2).show(measurement.fragmentManager, "fragment_one_number_one_select");
			break;
		case R.id.measurement_dose_textcontrol:
			new NumberSpinnerDialog(view.getId(), measurement.getString(R.string.medication_dose), measurement.doseField, measurement.doseValue, measurement.labels1).show(measurement.fragmentManager, "fragment_one_number_one_select");
			break;
		case R.id.measurement_remarks_textcontrol:
			new SingleChoiceDialogFragment(view.getId(), measurement.getString(R.string.select), measurement.remarkItems, measurement.remarkValue).show(measurement.fragmentManager, "fragment_select");
			break;
		case R.id.measurement_datetime_textcontrol:
			new DateTimeDialogFragment(view.getId(), measurement.getString(R.string.select), measurement.dateTimeValue).show(measurement.fragmentManager, "datePicker");
			break;
		case R.id.measurement_food_carbs_textcontrol:
			// Food pickers allow 0 to 2000 for carbs, fat and protein, and 0 to 3000 for calories.
			new NumberPickerDialog(view.getId(), measurement.carbsField, measurement.carbsLabel, measurement.carbsValue, 0.0, 2000.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_food_calories_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.caloriesField, measurement.caloriesLabel, measurement.caloriesValue, 0.0, 3000.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_food_totalfat_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.fatField, measurement.fatLabel, measurement.fatValue, 0.0, 2000.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_food_protein_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.proteinField, measurement.proteinLabel, measurement.proteinValue, 0.0, 2000.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		}

	}
}
