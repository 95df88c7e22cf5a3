/*
 * Routes taps on the text controls of a Measurement screen to the matching input dialog, chosen by
 * the tapped view's id. Each dialog is built from values read off the Measurement's fields, such
 * as labels, units, current values, option arrays and selected indexes, and is shown through its
 * fragmentManager. Each dialog receives the tapped view id as its first argument. Autocomplete
 * suggestions come from the data store, keyed by the current profile's person id, the monitor id
 * and a field name. A view id with no case does nothing.
 */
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

final class MeasurementTextClickListener implements OnTextControlClickListener {
	final Measurement measurement;

	MeasurementTextClickListener(Measurement measurement) {
		this.measurement = measurement;
	}
	
	@Override
	public final void onTextControlClick(View view) {
		switch (view.getId()) {
		case R.id.measurement_notes_textcontrol:
			// Note suggestions are the entries stored under the "note" field for this person and
			// monitor, and the dialog starts from measurement.notes.
			List<String> notes = measurement.dataStore.getAutoCompleteEntries(DataStore.getProfile2().getPersonId(), measurement.monitorId, "note");
			new AutoCompleteDialog(view.getId(), measurement, measurement.getString(R.string.notes), measurement.notes, notes).show(measurement.fragmentManager, "fragment_edit_name");
			break;
		case R.id.measurement_medication_reason_textcontrol:
			// Medication reason and how-often use the field keys "reading19" and "reading20".
			// MedicationCabinetClickListener uses the same keys, but under monitor 30, while here
			// they are looked up under the screen's own monitor id.
			List<String> reasons = measurement.dataStore.getAutoCompleteEntries(DataStore.getProfile2().getPersonId(), measurement.monitorId, "reading19");
			new AutoCompleteDialog(view.getId(), measurement, measurement.getString(R.string.medication_reason), measurement.medicationReason, reasons).show(measurement.fragmentManager, "fragment_edit_name");
			break;
		case R.id.measurement_medication_howoften_textcontrol:
			List<String> howOften = measurement.dataStore.getAutoCompleteEntries(DataStore.getProfile2().getPersonId(), measurement.monitorId, "reading20");
			new AutoCompleteDialog(view.getId(), measurement, measurement.getString(R.string.medication_how_often), measurement.medicationHowOften, howOften).show(measurement.fragmentManager, "fragment_edit_name");
			break;
		case R.id.measurement_exercise_description_textcontrol:
			// The exercise description is picked from a fixed array, with exerciseDescriptionIndex
			// marking the current choice.
			new SingleChoiceDialogFragment(view.getId(), measurement.getString(R.string.select), measurement.exerciseDescriptions, measurement.exerciseDescriptionIndex).show(measurement.fragmentManager, "fragment_select");
			break;
		case R.id.measurement_exercise_duration_textcontrol:
			// The duration is handed over as durationMillis together with its labels and units, so
			// the three-number picker works from one millisecond value.
			new ThreeNumberPickerDialog(view.getId(), measurement.durationLabel, measurement.durationUnits, measurement.durationMillis).show(measurement.fragmentManager, "fragment_three_numberpicker");
			break;
		case R.id.measurement_exercise_max_heartrate_textcontrol:
			// All three heart-rate pickers share heartRateUnit and the 30 to 250 range, while the
			// two speed pickers below start at 0 instead.
			new NumberPickerDialog(view.getId(), measurement.maxHeartRateLabel, measurement.heartRateUnit, measurement.maxHeartRate, 30.0, 250.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_exercise_min_heartrate_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.minHeartRateLabel, measurement.heartRateUnit, measurement.minHeartRate, 30.0, 250.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_exercise_avg_heartrate_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.avgHeartRateLabel, measurement.heartRateUnit, measurement.avgHeartRate, 30.0, 250.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_exercise_max_speed_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.maxSpeedLabel, measurement.speedUnit, measurement.maxSpeed, 0.0, 250.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_exercise_avg_speed_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.avgSpeedLabel, measurement.speedUnit, measurement.avgSpeed, 0.0, 250.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_imagecategory_textcontrol:
			// The image category uses a SelectionDialogFragment that gets the monitor id itself.
			// The plain category control further down instead passes choices built by
			// AppUtil.getCategoryArray, and both start from categoryIndex.
			new SelectionDialogFragment(view.getId(), measurement, measurement.getString(R.string.select), measurement.monitorId, measurement.categoryIndex).show(measurement.fragmentManager, "fragment_select");
			break;
		case R.id.measurement_sysdia_textcontrol:
			// Blood pressure uses one three-number dialog with the sys/dia/pulse labels and the
			// values held in reading1Value to reading3Value.
			new ThreeNumberDialog(view.getId(), measurement.getString(R.string.monitor_blood_pressure), measurement.bloodPressureLabels, measurement.reading1Value, measurement.reading2Value, measurement.reading3Value).show(measurement.fragmentManager, "sysdia");
			break;
		case R.id.measurement_category_textcontrol:
			new SingleChoiceDialogFragment(view.getId(), measurement.getString(R.string.select), AppUtil.getCategoryArray(measurement, measurement.monitorId), measurement.categoryIndex).show(measurement.fragmentManager, "fragment_select");
			break;
		case R.id.measurement_reading1_textcontrol:
			// The reading pickers use the label, unit and bounds that onCreate set for the
			// monitor.
			new NumberPickerDialog(view.getId(), measurement.label1, measurement.unit1, measurement.reading1Value, measurement.minValue, measurement.maxValue).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_reading2_textcontrol:
			// Readings 2 to 4 reuse the single minValue/maxValue pair, so every reading control is
			// limited to the same range.
			new NumberPickerDialog(view.getId(), measurement.label2, measurement.unit2, measurement.reading2Value, measurement.minValue, measurement.maxValue).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_reading3_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.label3, measurement.unit3, measurement.reading3Value, measurement.minValue, measurement.maxValue).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_reading4_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.label4, measurement.unit4, measurement.reading4Value, measurement.minValue, measurement.maxValue).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_autocomplete_textcontrol:
			// Unlike the other controls, this one depends on which monitor the screen was opened
			// for.
			int monitorType = measurement.monitorId;
			// Only monitor types 15 and 19 react to the autocomplete control
			switch (monitorType) {
			case	15:
				// For monitor 15 the suggestions come from the "reading17" field, and the dialog
				// is titled with itemLabel and starts from itemName.
				List<String> items = measurement.dataStore.getAutoCompleteEntries(DataStore.getProfile2().getPersonId(), monitorType, "reading17");
				new AutoCompleteDialog(view.getId(), measurement, measurement.itemLabel, measurement.itemName, items).show(measurement.fragmentManager, "fragment_select");
				break;
			case	19:
				// Monitor 19 hands the tap on to the Measurement's own medication picker, passing
				// the view id along.
				measurement.showMedicationPicker(view.getId());
				break;
			default:
				break;
			}
			break;
		case R.id.measurement_medication_textcontrol:
			// Medication type is a single choice from medicationTypes, with medicationTypeIndex as
			// the current selection.
			new SingleChoiceDialogFragment(view.getId(), measurement.getString(R.string.select), measurement.medicationTypes, measurement.medicationTypeIndex).show(measurement.fragmentManager, "fragment_select");
			break;
		case R.id.measurement_insulin_textcontrol:
			// An empty insulinTypes array means there is nothing to choose from, so the tap opens
			// ListItemDetail to add an item instead.
			if (measurement.insulinTypes.length > 0) {
				new SingleChoiceDialogFragment(view.getId(), measurement.getString(R.string.select), measurement.insulinTypes, measurement.insulinTypeIndex).show(measurement.fragmentManager, "fragment_select");
			} else {
				// The session settings carry this user and monitor to ListItemDetail, and the
				// "add" extra set to true selects adding over editing.
				SessionSettings sessionSettings = new SessionSettings(measurement.userId, measurement.monitorId);
				Intent in = new Intent(measurement, ListItemDetail.class);
				in.putExtra("com.talmeria.listitem", sessionSettings);
				in.putExtra("com.talmeria.listitem.add", true);
				// Request code 2 identifies this result when ListItemDetail returns to the
				// Measurement.
				measurement.startActivityForResult(in, 2);
			}
			break;
		case R.id.measurement_strength_textcontrol:
			// Strength offers the strength units and dose the dose units as unit choices, with
			// their values held in reading2Value and reading1Value.
			new NumberSpinnerDialog(view.getId(), measurement.getString(R.string.medication_strength), measurement.strengthUnits, measurement.strengthIndex, measurement.reading2Value).show(measurement.fragmentManager, "fragment_one_number_one_select");
			break;
		case R.id.measurement_dose_textcontrol:
			// Dose mirrors strength, with medicationDoses as the unit choices and medicationIndex
			// as the selected unit, and it shares the same fragment tag.
			new NumberSpinnerDialog(view.getId(), measurement.getString(R.string.medication_dose), measurement.medicationDoses, measurement.medicationIndex, measurement.reading1Value).show(measurement.fragmentManager, "fragment_one_number_one_select");
			break;
		case R.id.measurement_remarks_textcontrol:
			// Remarks are a single choice from remarkOptions, starting at remarksIndex.
			new SingleChoiceDialogFragment(view.getId(), measurement.getString(R.string.select), measurement.remarkOptions, measurement.remarksIndex).show(measurement.fragmentManager, "fragment_select");
			break;
		case R.id.measurement_datetime_textcontrol:
			// The date-time picker starts from the measurement's current dateTime.
			new DateTimeDialogFragment(view.getId(), measurement.getString(R.string.select), measurement.dateTime).show(measurement.fragmentManager, "datePicker");
			break;
		case R.id.measurement_food_carbs_textcontrol:
			// The food pickers all start at 0; carbs, total fat and protein are capped at 2000 and
			// calories at 3000.
			new NumberPickerDialog(view.getId(), measurement.carbsLabel, measurement.carbsUnit, measurement.carbs, 0.0, 2000.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_food_calories_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.caloriesLabel, measurement.caloriesUnit, measurement.calories, 0.0, 3000.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_food_totalfat_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.totalFatLabel, measurement.totalFatUnit, measurement.totalFat, 0.0, 2000.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.measurement_food_protein_textcontrol:
			new NumberPickerDialog(view.getId(), measurement.proteinLabel, measurement.proteinUnit, measurement.protein, 0.0, 2000.0).show(measurement.fragmentManager, "fragment_one_numberpicker");
			break;
		}

	}
}
