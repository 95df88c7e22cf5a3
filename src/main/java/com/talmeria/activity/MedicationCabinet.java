/*
 * Every dialog callback below follows the same path. The control id picks which field of the
 * SessionSettings to set, the value is stored, and showMedication redraws every control from
 * medication, so the screen always mirrors the in-memory object and not the database. Text results
 * pass through AppUtil.trimOrNull before they are stored, and numeric codes are shown through the
 * resource string arrays loaded in onCreate. A save requires a description and goes through
 * dataStore.addListItem2, and the object it returns replaces medication. Delete and save both set
 * RESULT_OK and finish. onCreate must fill medication and the arrays before showMedication runs,
 * because every refresh reads them.
 */
package com.talmeria.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.data.DataStore;
import com.talmeria.data.SessionSettings;
import com.talmeria.gui.AutoCompleteDialogListener;
import com.talmeria.gui.DateTimeDialogListener;
import com.talmeria.gui.EditDialogListener;
import com.talmeria.gui.NumberSpinnerListener;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.OneNumberDialogListener;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.gui.TextControl;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.Calendar;

/**
 * Edits one medication of the medicine cabinet (list type 30), passed in the intent as a
 * SessionSettings under "com.talmeria.listitem", and saves it as its list item. The extra
 * "com.talmeria.listitem.add" tells whether the item is new. The dialogs opened by
 * MedicationCabinetClickListener write their results straight into medication.
 */
public class MedicationCabinet extends SherlockFragmentActivity implements
		AutoCompleteDialogListener, EditDialogListener, DateTimeDialogListener,
		OneNumberDialogListener, NumberSpinnerListener, SingleChoiceListener {
	/**
	 * Obtained in onCreate and used by the save and delete menu actions.
	 */
	DataStore dataStore;
	FragmentManager fragmentManager;
	/**
	 * The medication being edited, deserialized from the intent. Every dialog callback changes it
	 * in place, and after a save it is replaced by the object addListItem2 returns.
	 */
	SessionSettings medication;
	/**
	 * True while the medication is not stored yet; the first save inserts it, later saves update
	 * it.
	 */
	boolean medicationKey;
	/**
	 * Label arrays indexed by the strength, dose, route and prescription codes. They are loaded
	 * from resource arrays in onCreate, before the first showMedication.
	 */
	String[] strengthItems;
	String[] doseItems;
	String[] routeItems;
	String[] typeItems;
	private ActionBar actionBar;

	/**
	 * Shared by every control that control() sets up. It is built with a reference to this
	 * activity when the object is constructed, before onCreate runs.
	 */
	OnTextControlClickListener listener = new MedicationCabinetClickListener(this);

	/**
	 * Called after the listener has stored the medication: from now on a save updates the row.
	 */
	final void onMedicationSaved() {
		medicationKey = false;
		// The caller receives RESULT_OK, the same result a delete returns.
		setResult(RESULT_OK);
	}

	/**
	 * Looks up the TextControl by view id, fills its header from the string resource and its input
	 * from the given text, and hooks it to the shared listener. It runs again for every field on
	 * each refresh, so header, input and listener are set anew each time.
	 */
	private TextControl control(int id, int header, String input) {
		TextControl control = (TextControl) findViewById(id);
		control.setHeader(getString(header));
		control.setInput(input);
		control.setClickListener(listener);
		return control;
	}

	/**
	 * Bounds-checked lookup. An index outside 0 to length-1 yields an empty string instead of
	 * throwing: for example, -1 or 5 on a five-item array gives "".
	 */
	private String item(String[] items, int index) {
		return index >= 0 && index < items.length ? items[index] : "";
	}

	/**
	 * Formats a positive amount rounded to two decimals, then a space and its unit label. For
	 * example, 2.5 with index 1 gives the rounded value followed by units[1]. Zero or negative
	 * values show as empty, so an unset strength or dose leaves its control blank.
	 */
	private String amount(double value, String[] units, int index) {
		return value > 0 ? AppUtil.doubleToStringRounded(value, 2) + " " + item(units, index) : "";
	}

	private String date(Calendar cal) {
		return AppUtil.formatDate(this, cal);
	}

	/**
	 * Shows every field of medication in its control.
	 */
	private void showMedication() {
		control(R.id.prescription_medication_name_textcontrol, R.string.medication_name, medication.getDescription());
		control(R.id.prescription_strength_textcontrol, R.string.medication_strength, amount(medication.getStrength(), strengthItems, medication.getStrengthCode()));
		control(R.id.prescription_dose_textcontrol, R.string.medication_dose, amount(medication.getDose(), doseItems, medication.getDoseCode()));
		control(R.id.prescription_route_textcontrol, R.string.medication_how_taken, item(routeItems, medication.getMedicationRouteCode()));
		control(R.id.prescription_frequency_textcontrol, R.string.medication_how_often, medication.getFrequency());
		control(R.id.prescription_indication_textcontrol, R.string.medication_reason, medication.getMedicationIndication());
		control(R.id.prescription_date_started_textcontrol, R.string.start_date, date(medication.getMedicationStartDate()));
		control(R.id.prescription_date_ended_textcontrol, R.string.end_date, date(medication.getMedicationEndDate()));
		control(R.id.prescription_note_textcontrol, R.string.notes, medication.getDetails());
		control(R.id.prescription_code_textcontrol, R.string.medication_type, item(typeItems, medication.getPrescriptionCode()));
		control(R.id.prescription_generic_name_textcontrol, R.string.medication_generic_name, medication.getGenericName());
		control(R.id.prescription_date_prescribed_textcontrol, R.string.medication_date_prescribed, date(medication.getDatePrescribed()));
		control(R.id.prescription_prescribed_by_textcontrol, R.string.medication_prescribed_by, medication.getPrescribedBy());
		control(R.id.prescription_amount_textcontrol, R.string.medication_quantity, medication.getPrescribedAmount());
		// Refills and days supply of zero or less show as blank, the same rule amount() applies to
		// strength and dose.
		control(R.id.prescription_refills_textcontrol, R.string.medication_refills, medication.getRefills() > 0 ? AppUtil.safeIntToString(medication.getRefills()) : "");
		control(R.id.prescription_days_supply_textcontrol, R.string.medication_days_supply, medication.getDaysSupply() > 0 ? AppUtil.safeIntToString(medication.getDaysSupply()) : "");
		control(R.id.prescription_prescription_exp_textcontrol, R.string.medication_prescription_expiration, date(medication.getPrescriptionExpiration()));
		control(R.id.prescription_instructions_textcontrol, R.string.medication_instructions, medication.getInstructions());
		// Reminders always start blank because no field of medication feeds this control.
		control(R.id.prescription_reminders_textcontrol, R.string.reminders, "");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs after super so the app's locale is applied on top of the new configuration.
		AppUtil.updateLocale2(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView to take effect on the
		// inflated layout.
		setTheme(R.style.MFC_Theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medication_cabinet);
		dataStore = DataStore.getInstance(this);
		fragmentManager = getSupportFragmentManager();
		// Precondition: the starting intent must carry extras holding this key. getExtras()
		// returns null otherwise, and this line would throw.
		medication = (SessionSettings) getIntent().getExtras().getSerializable("com.talmeria.listitem");
		// Defaults to true, so an intent without the flag is treated as a new item and the first
		// save inserts it.
		medicationKey = getIntent().getBooleanExtra("com.talmeria.listitem.add", true);
		strengthItems = getResources().getStringArray(R.array.medication_strength);
		doseItems = getResources().getStringArray(R.array.medication_dose);
		routeItems = getResources().getStringArray(R.array.medication_route);
		typeItems = getResources().getStringArray(R.array.medication_prescription);
		actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.medication_meds_cabinet));
		// Runs last because it needs medication and all four string arrays.
		showMedication();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_delete_save, menu);
		// Only a stored medication can be deleted.
		menu.getItem(0).setVisible(!medicationKey);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch falls through to the superclass call, so the returned value is the
		// superclass result even for items handled here.
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up leaves without saving. Changes made in dialogs are discarded, and no result
				// is set on this path.
				finish();
				break;
			case R.id.configuration_delete:
				// Only reachable for a stored item, because onCreateOptionsMenu hides delete
				// otherwise.
				dataStore.deleteListItem2(medication);
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.configuration_save:
				// A medication needs a name.
				if (medication.getDescription() == null || medication.getDescription().length() == 0) {
					// The screen stays open so the user can enter a name, and nothing is stored.
					AppUtil.showToast(this, getString(R.string.no_description));
				} else {
					// medicationKey decides between insert and update, and the returned item
					// replaces the local one.
					medication = dataStore.addListItem2(medication, medicationKey);
					onMedicationSaved();
					finish();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onFinishAutoCompleteDialog(int id, String input) {
		// Every text result goes through trimOrNull before the switch, so the stored value is
		// whatever that returns and never the raw input.
		String text = AppUtil.trimOrNull(input);
		// An id with no case here changes nothing but still triggers a refresh. The same holds for
		// every callback below.
		switch (id) {
			case R.id.prescription_medication_name_textcontrol:
				medication.setDescription(text);
				break;
			case R.id.prescription_frequency_textcontrol:
				medication.setFrequency(text);
				break;
			case R.id.prescription_indication_textcontrol:
				medication.setMedicationIndication(text);
				break;
			case R.id.prescription_note_textcontrol:
				medication.setDetails(text);
				break;
			case R.id.prescription_generic_name_textcontrol:
				medication.setGenericName(text);
				break;
		}
		showMedication();
	}

	@Override
	public void onFinishEditDialog(int id, String input) {
		String text = AppUtil.trimOrNull(input);
		// These free-text fields use the plain edit dialog. The name, frequency, reason, notes and
		// generic name come through the autocomplete callback above.
		switch (id) {
			case R.id.prescription_prescribed_by_textcontrol:
				medication.setPrescribedBy(text);
				break;
			case R.id.prescription_amount_textcontrol:
				medication.setPrescribedAmount(text);
				break;
			case R.id.prescription_instructions_textcontrol:
				medication.setInstructions(text);
				break;
		}
		showMedication();
	}

	@Override
	public void onDateTimeDialogClick(int id, Calendar cal) {
		// Each date control maps to one Calendar field. The reminders control has no case here.
		switch (id) {
			case R.id.prescription_date_started_textcontrol:
				medication.setMedicationStartDate(cal);
				break;
			case R.id.prescription_date_ended_textcontrol:
				medication.setMedicationEndDate(cal);
				break;
			case R.id.prescription_date_prescribed_textcontrol:
				medication.setDatePrescribed(cal);
				break;
			case R.id.prescription_prescription_exp_textcontrol:
				medication.setPrescriptionExpiration(cal);
				break;
		}
		showMedication();
	}

	@Override
	public void onOneNumberDialogClick(int id, String input, double number) {
		switch (id) {
			case R.id.prescription_refills_textcontrol:
				// The int cast truncates toward zero, so 2.9 becomes 2. A result of 0 or less then
				// shows as blank.
				medication.setRefills((int) number);
				break;
			case R.id.prescription_days_supply_textcontrol:
				medication.setDaysSupply((int) number);
				break;
		}
		showMedication();
	}

	@Override
	public void onOneNumberOneSelectDialogClick(int id, double number, int index) {
		switch (id) {
			// The amount and the chosen unit index are stored together, and showMedication renders
			// them through amount().
			case R.id.prescription_strength_textcontrol:
				medication.setStrength(number);
				medication.setStrengthCode(index);
				break;
			case R.id.prescription_dose_textcontrol:
				medication.setDose(number);
				medication.setDoseCode(index);
				break;
		}
		showMedication();
	}

	@Override
	public void onSelectDialogClick(int id, int index) {
		switch (id) {
			// The index is a position in routeItems or typeItems, which item() uses to pick the
			// label shown.
			case R.id.prescription_route_textcontrol:
				medication.setMedicationRouteCode(index);
				break;
			case R.id.prescription_code_textcontrol:
				medication.setPrescriptionCode(index);
				break;
		}
		showMedication();
	}
}
