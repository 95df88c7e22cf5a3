/*
 * Routes taps on the prescription text controls of a MedicationCabinet screen to input dialogs,
 * each seeded from the cabinet's current medication item and shown through the cabinet's
 * fragmentManager. Free-text fields with history use AutoCompleteDialog, with suggestions stored
 * under monitor type 30 for the current profile's person id and each field under its own key. The
 * reminders control is the one case that writes: it saves the medication through the data store
 * before opening the reminder editor. A view id with no case does nothing.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.view.View;

import com.talmeria.data.DataStore;
import com.talmeria.gui.AutoCompleteDialog;
import com.talmeria.gui.DateTimeDialogFragment;
import com.talmeria.gui.EditTextDialog;
import com.talmeria.gui.NumberPickerDialog;
import com.talmeria.gui.NumberSpinnerDialog;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceDialogFragment;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class MedicationCabinetClickListener implements OnTextControlClickListener {
	final MedicationCabinet cabinet;

	MedicationCabinetClickListener(MedicationCabinet cabinet) {
		this.cabinet = cabinet;
	}

	@Override
	public final void onTextControlClick(View view) {
		switch (view.getId()) {
		case R.id.prescription_medication_name_textcontrol:
			// Suggestions combine earlier entries with the stored names of monitor type 30
			List<String> autoCompleteItems = cabinet.dataStore.getAutoCompleteEntries(DataStore.getProfile2().getPersonId(), 30, "reading18");
			String[] events = cabinet.dataStore.getListItemNames(DataStore.getProfile2().getPersonId(), 30);
			// A HashSet drops names found in both sources; for example, ["Aspirin", "Ibuprofen"]
			// plus ["Aspirin"] leaves two entries. Its iteration order is unspecified, so the
			// suggestion order is not sorted or stable.
			Set<String> set = new HashSet<String>();
			set.addAll(autoCompleteItems);
			set.addAll(Arrays.asList(events));
			// Arrays.asList gives a fixed-size list backed by the array, so the dialog cannot grow
			// it.
			autoCompleteItems = Arrays.asList(set.toArray(new String[0]));
			new AutoCompleteDialog(view.getId(), cabinet, cabinet.getString(R.string.medication_name), cabinet.medication.getDescription(), autoCompleteItems).show(cabinet.fragmentManager, "select");
			break;
		case R.id.prescription_strength_textcontrol:
			// The stored strength code is passed where the dialog takes the selected unit index,
			// next to the numeric strength.
			new NumberSpinnerDialog(view.getId(), cabinet.getString(R.string.medication_strength), cabinet.strengthItems, cabinet.medication.getStrengthCode(), cabinet.medication.getStrength()).show(cabinet.fragmentManager, "select");
			break;
		case R.id.prescription_dose_textcontrol:
			// Dose follows the same pattern as strength, using doseItems, the dose code and the
			// dose amount.
			new NumberSpinnerDialog(view.getId(), cabinet.getString(R.string.medication_dose), cabinet.doseItems, cabinet.medication.getDoseCode(), cabinet.medication.getDose()).show(cabinet.fragmentManager, "dose");
			break;
		case R.id.prescription_route_textcontrol:
			// The route code is passed directly as the selected position in routeItems.
			new SingleChoiceDialogFragment(view.getId(), cabinet.getString(R.string.medication_how_taken), cabinet.routeItems, cabinet.medication.getMedicationRouteCode()).show(cabinet.fragmentManager, "fragment_select");
			break;
		case R.id.prescription_frequency_textcontrol:
			// autoCompleteItems was declared in the name case above, and Java switch cases share
			// one scope, so later cases only assign it. Moving or removing the first case would
			// need a new declaration here.
			autoCompleteItems = cabinet.dataStore.getAutoCompleteEntries(DataStore.getProfile2().getPersonId(), 30, "reading20");
			new AutoCompleteDialog(view.getId(), cabinet, cabinet.getString(R.string.medication_how_often), cabinet.medication.getFrequency(), autoCompleteItems).show(cabinet.fragmentManager, "how_often");
			break;
		case R.id.prescription_indication_textcontrol:
			// Indication, note and generic name each read their own key, "reading19", "note" and
			// "question1", all under monitor 30.
			autoCompleteItems = cabinet.dataStore.getAutoCompleteEntries(DataStore.getProfile2().getPersonId(), 30, "reading19");
			new AutoCompleteDialog(view.getId(), cabinet, cabinet.getString(R.string.medication_reason), cabinet.medication.getMedicationIndication(), autoCompleteItems).show(cabinet.fragmentManager, "reasons");
			break;
		case R.id.prescription_date_started_textcontrol:
			// Start, end, prescribed and expiration dates each open a date-time picker on the
			// matching medication date, under separate fragment tags.
			new DateTimeDialogFragment(view.getId(), cabinet.getString(R.string.select), cabinet.medication.getMedicationStartDate()).show(cabinet.fragmentManager, "startDate");
			break;
		case R.id.prescription_date_ended_textcontrol:
			new DateTimeDialogFragment(view.getId(), cabinet.getString(R.string.select), cabinet.medication.getMedicationEndDate()).show(cabinet.fragmentManager, "endDate");
			break;
		case R.id.prescription_note_textcontrol:
			autoCompleteItems = cabinet.dataStore.getAutoCompleteEntries(DataStore.getProfile2().getPersonId(), 30, "note");
			new AutoCompleteDialog(view.getId(), cabinet, cabinet.getString(R.string.notes), cabinet.medication.getDetails(), autoCompleteItems).show(cabinet.fragmentManager, "notes");
			break;
		case R.id.prescription_code_textcontrol:
			new SingleChoiceDialogFragment(view.getId(), cabinet.getString(R.string.medication_type), cabinet.typeItems, cabinet.medication.getPrescriptionCode()).show(cabinet.fragmentManager, "type");
			break;
		case R.id.prescription_generic_name_textcontrol:
			autoCompleteItems = cabinet.dataStore.getAutoCompleteEntries(DataStore.getProfile2().getPersonId(), 30, "question1");
			new AutoCompleteDialog(view.getId(), cabinet, cabinet.getString(R.string.medication_generic_name), cabinet.medication.getGenericName(), autoCompleteItems).show(cabinet.fragmentManager, "genericName");
			break;
		case R.id.prescription_date_prescribed_textcontrol:
			new DateTimeDialogFragment(view.getId(), cabinet.getString(R.string.select), cabinet.medication.getDatePrescribed()).show(cabinet.fragmentManager, "date_rescribed");
			break;
		case R.id.prescription_prescribed_by_textcontrol:
			// Prescribed-by, quantity and instructions use a plain EditTextDialog with no
			// suggestions.
			new EditTextDialog(view.getId(), cabinet.getString(R.string.medication_prescribed_by), cabinet.medication.getPrescribedBy()).show(cabinet.fragmentManager, "prescribedBy");
			break;
		case R.id.prescription_amount_textcontrol:
			new EditTextDialog(view.getId(), cabinet.getString(R.string.medication_quantity), cabinet.medication.getPrescribedAmount()).show(cabinet.fragmentManager, "quantity");
			break;
		case R.id.prescription_refills_textcontrol:
			// Refills and days supply share the 0 to 3000 range and the generic unit_number unit.
			new NumberPickerDialog(view.getId(), cabinet.getString(R.string.medication_refills), cabinet.getString(R.string.unit_number), cabinet.medication.getRefills(), 0.0, 3000.0).show(cabinet.fragmentManager, "refills");
			break;
		case R.id.prescription_days_supply_textcontrol:
			new NumberPickerDialog(view.getId(), cabinet.getString(R.string.medication_days_supply), cabinet.getString(R.string.unit_number), cabinet.medication.getDaysSupply(), 0.0, 3000.0).show(cabinet.fragmentManager, "daysSupply");
			break;
		case R.id.prescription_prescription_exp_textcontrol:
			new DateTimeDialogFragment(view.getId(), cabinet.getString(R.string.select), cabinet.medication.getPrescriptionExpiration()).show(cabinet.fragmentManager, "prescription_exp_date");
			break;
		case R.id.prescription_instructions_textcontrol:
			new EditTextDialog(view.getId(), cabinet.getString(R.string.medication_instructions), cabinet.medication.getInstructions()).show(cabinet.fragmentManager, "instructions");
			break;
		case R.id.prescription_reminders_textcontrol:
			// A null or empty description blocks reminders with a toast, so no nameless medication
			// is saved from here.
			if (cabinet.medication.getDescription() == null || cabinet.medication.getDescription().length() == 0) {
				AppUtil.showToast(cabinet, cabinet.getString(R.string.no_description));
			} else {
				// The medication is saved before its reminder times are edited
				cabinet.medication = cabinet.dataStore.addListItem2(cabinet.medication, cabinet.medicationKey);
				// The item returned by addListItem2 replaces cabinet.medication before
				// onMedicationSaved runs and before it goes into the intent, so the reminder
				// screen gets that returned item.
				cabinet.onMedicationSaved();
				Intent in = new Intent(cabinet, ReminderTimesMedication.class);
				// Intent.ACTION_EDIT serves here as the extra's key, not as the intent's action.
				// Request code 123 marks the result coming back from ReminderTimesMedication.
				in.putExtra(Intent.ACTION_EDIT, cabinet.medication);
				cabinet.startActivityForResult(in, 123);
			}
			break;
		}
	}
}
