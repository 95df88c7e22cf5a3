/*
 * Runs the screen where the user enters or edits one reading for a single monitor and hands the
 * finished reading back. onCreate reads the monitor id and mode from the intent, then loads or
 * creates the Reading. It unpacks the reading's string fields into the numeric and index fields
 * below and sets up the TextControls for that monitor, often opening a first picker dialog at
 * once. Each dialog callback writes its result into a field and refreshes the matching control.
 * saveReading packs the fields back into the Reading using a field layout chosen per monitor,
 * checks the required values, then broadcasts or stores the reading and returns it as the activity
 * result.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.data.SessionSettings;
import com.talmeria.gui.AutoCompleteDialog;
import com.talmeria.gui.AutoCompleteDialogListener;
import com.talmeria.gui.DateTimeDialogListener;
import com.talmeria.gui.EditDialogListener;
import com.talmeria.gui.ImageSelectionListener;
import com.talmeria.gui.NumberPickerDialog;
import com.talmeria.gui.NumberSpinnerListener;
import com.talmeria.gui.OneNumberDialogListener;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceDialogFragment;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.gui.TextControl;
import com.talmeria.gui.ThreeIntegersListener;
import com.talmeria.gui.ThreeNumberDialog;
import com.talmeria.gui.ThreeNumbersDialogListener;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Screen for entering or editing one reading of a single monitor. The intent extra
 * "com.talmeria.action.reading.manual" selects the mode: 0 starts a new reading, 1 edits the reading
 * passed in, and 3 takes the passed reading but stamps it with the current time. Dialog results
 * come back through the listener interfaces.
 */
public class Measurement extends SherlockFragmentActivity implements
		AutoCompleteDialogListener, EditDialogListener, DateTimeDialogListener,
		ImageSelectionListener, OneNumberDialogListener, NumberSpinnerListener, SingleChoiceListener, ThreeIntegersListener,
		ThreeNumbersDialogListener {
	/**
	 * Unit names for the current monitor, indexed by unitIndex. Monitors 9 and 0 overwrite this
	 * array a second time in onCreate (distance then speed, weight then length), so afterwards it
	 * holds only the last set.
	 */
	private String[] unitLabels;
	/**
	 * The four generic value controls, paired with reading1Value..reading4Value, label1..label4
	 * and unit1..unit4. Their view ids are the keys onOneNumberDialogClick switches on to decide
	 * which value a picker result belongs to.
	 */
	private TextControl reading1Control;
	private TextControl reading2Control;
	/**
	 * Shows systolic, diastolic and pulse on one line for monitor 1. It is filled from onCreate
	 * and onThreeIntegersDialogClick, which use the same format choice.
	 */
	private TextControl sysDiaControl;
	private TextControl reading3Control;
	private TextControl reading4Control;
	private TextControl durationControl;
	private TextControl maxHeartRateControl;
	private TextControl minHeartRateControl;
	private TextControl avgHeartRateControl;
	private TextControl maxSpeedControl;
	private TextControl avgSpeedControl;
	String maxHeartRateLabel;
	String minHeartRateLabel;
	String avgHeartRateLabel;
	String maxSpeedLabel;
	String avgSpeedLabel;
	String durationLabel;
	/**
	 * Type choices for monitors 2 and 18 (bloodglucose_type_array) or medication choices for
	 * monitor 8. The selected index is stored as text in reading16 or reading7 and parsed back in
	 * onCreate.
	 */
	String[] medicationTypes;
	int medicationTypeIndex;
	/**
	 * Names from the user's list for monitor 14. onActivityResult reloads them and resets
	 * insulinTypeIndex to 0.
	 */
	String[] insulinTypes;
	int insulinTypeIndex;
	String[] bloodPressureLabels;
	private String exerciseDescriptionLabel;
	private TextControl exerciseDescriptionControl;
	private TextControl insulinControl;
	private TextControl medicationControl;
	private TextControl autoCompleteControl;
	private TextControl carbsControl;
	private TextControl caloriesControl;
	private TextControl totalFatControl;
	private TextControl proteinControl;
	private TextControl categoryControl;
	private TextControl medicationHowOftenControl;
	private TextControl remarksControl;
	private TextControl notesControl;
	private RelativeLayout foodLayout;
	private RelativeLayout exerciseLayout;
	private TextControl medicationReasonControl;
	private String insulinTypeLabel;
	private TextControl dateTimeControl;
	private TextControl imageCategoryControl;
	private TextControl doseControl;
	private TextControl strengthControl;
	/**
	 * One listener instance, built with this activity, serves every TextControl. The control's id
	 * later tells the dialog callbacks which field to update.
	 */
	OnTextControlClickListener listener = new MeasurementTextClickListener(this);
	/**
	 * Monitor settings loaded for monitorId. They supply the default unit index and the id that
	 * onCreate's per-monitor switch uses.
	 */
	private MeasurementType monitorConfig;
	/**
	 * Time shown in the date-time control and changed by onDateTimeDialogClick. saveReading writes
	 * it into the reading only when the reading has no stored id yet.
	 */
	Calendar dateTime;
	/**
	 * Taken from the intent extra. It picks the storage layout in saveReading and the special
	 * cases in onActivityResult, onOneNumberDialogClick and onSelectImageDialogClick.
	 */
	int monitorId;
	int categoryIndex;
	/**
	 * True when the reading already has a positive id. It hides the date-time control, keeps the
	 * stored time on save, and for several monitors skips the opening picker.
	 */
	private boolean hasSavedData;
	String[] remarkOptions;
	/**
	 * Index into remarkOptions. -1 stands for nothing chosen and shows as an empty or prompt text.
	 */
	int remarksIndex;
	/**
	 * Starts as the monitor's default unit and indexes unitLabels. saveReading stores it as unit1,
	 * and for monitor 9 also as unit2.
	 */
	private int unitIndex;
	String notes;
	DataStore dataStore;
	private Reading reading;
	FragmentManager fragmentManager;
	String medicationReason;
	String medicationHowOften;
	String[] durationUnits;
	/**
	 * Exercise duration. onCreate fills it with AppUtil.parseDurationSeconds on reading16,
	 * onThreeNumbersDialogClick replaces it with the dialog's value, and saveReading writes it
	 * back to reading16 as a long.
	 */
	long durationMillis;
	String[] strengthUnits;
	String[] medicationDoses;
	/**
	 * Indexes into medicationDoses and strengthUnits for monitor 19, with -1 meaning unset. They
	 * are stored as unit1 and unit2 and remembered per medication name in the preferences.
	 */
	int medicationIndex;
	int strengthIndex;
	String heartRateUnit;
	String speedUnit;
	/**
	 * Exercise heart rates and speeds, kept apart from reading1..4Value because monitor 9 stores
	 * them in reading2-4, reading11 and reading13.
	 */
	double maxHeartRate;
	double minHeartRate;
	double avgHeartRate;
	double maxSpeed;
	double avgSpeed;
	String[] exerciseDescriptions;
	int exerciseDescriptionIndex;
	private String[] servingSizes;
	String itemLabel;
	String itemName;
	/**
	 * Food nutrients. Carbs, total fat and protein are held in the unit shown to the user, which
	 * is the stored value times 1000, while calories are held as stored.
	 */
	double carbs;
	double calories;
	double protein;
	double totalFat;
	String carbsLabel;
	String totalFatLabel;
	String proteinLabel;
	String caloriesLabel;
	String carbsUnit;
	String totalFatUnit;
	String proteinUnit;
	String caloriesUnit;
	private int servingSizeIndex;
	/**
	 * Numeric values behind the four generic controls. Their meaning depends on the monitor: for
	 * monitor 1 they are systolic, diastolic and pulse, and saveReading moves them into other
	 * reading slots.
	 */
	double reading1Value;
	double reading2Value;
	double reading3Value;
	double reading4Value;
	String label1;
	String label2;
	String label3;
	String label4;
	String unit1;
	String unit2;
	String unit3;
	String unit4;
	/**
	 * Range handed to the first NumberPickerDialog that onCreate opens. Each monitor branch sets
	 * its own bounds, such as 1 to 400 for monitor 4.
	 */
	double minValue;
	double maxValue;
	/**
	 * Person id of the current profile, used for the list and autocomplete lookups in the data
	 * store.
	 */
	int userId;
	/**
	 * True only in mode 1. Together with hasSavedData it hides some value controls when a stored
	 * reading is being edited.
	 */
	private boolean editing;
	private ActionBar actionBar;
	/**
	 * Any value other than 0, 1 or 3 leaves reading null in onCreate, so the first access to it
	 * throws and the catch block closes the screen.
	 */
	private int mode;

	/**
	 * Which generic values must be positive for the save to go through. saveReading resets them
	 * before each check, and a flag counts only while its control is shown.
	 */
	private boolean reading1Required;
	private boolean reading2Required;
	private boolean reading3Required;
	private boolean reading4Required;
	
	/**
	 * Returns an empty string when the text parses to 0.0, so a blank control stays blank instead
	 * of showing "0 unit". For example, "72" with "bpm" gives "72 bpm", while "0" gives "".
	 */
	private static String appendUnit(String reading, String unit) {
		return AppUtil.stringToDouble(reading) == 0.0 ? "" : reading + " "
				+ unit;
	}

	/**
	 * Guards against an empty list and an index at or past the end, falling back to the
	 * input_value prompt. With three items and selection 3 it returns the prompt, and with
	 * selection 1 it returns the second item.
	 */
	private String getOptionOrDefault(String[] items, int selection) {
		return items.length > 0 && selection < items.length ? items[selection] : getString(R.string.input_value);
	}

	/**
	 * Formats the four values to one decimal, writes the fields shared by all monitors, then lets
	 * a per-monitor switch overwrite slots with its own layout. It then checks required input and,
	 * only when that passes, dispatches the reading, sets the result and finishes.
	 */
	private void saveReading() {
		String r1 = AppUtil.formatOneDecimal(reading1Value);
		String r2 = AppUtil.formatOneDecimal(reading2Value);
		String r3 = AppUtil.formatOneDecimal(reading3Value);
		String r4 = AppUtil.formatOneDecimal(reading4Value);
		reading.setPersonId(dataStore.getPersonId());
		reading.setReading1(r1);
		reading.setReading2(r2);
		reading.setReading3(r3);
		reading.setReading4(r4);
		reading.setUnit1(unitIndex);
		reading.setCategory(categoryIndex);
		reading.setRemark(remarksIndex);
		reading.setNote(notes);
		// A reading that already has an id keeps its stored time, so a date chosen in the dialog
		// only applies to readings not yet saved.
		reading.setDateTime(hasSavedData ? reading.getDateTime() : dateTime);
		// Every mode except edit tags answer1 with the server_mfc string, so an edited reading
		// keeps whatever answer1 it already had.
		if (mode != 1) {
			reading.setAnswer1(getString(R.string.server_mfc));
		}
		reading.setManual(true);
		reading.setAnswer2(mode == 1 ? getString(R.string.measurement_is_edited) : getString(R.string.measurement_is_manual));

		// The default is that only the first value is required. The monitor cases below override
		// this, and monitor 9 clears every flag.
		reading1Required = true;
		reading2Required = false;
		reading3Required = false;
		reading4Required = false;

		switch (monitorId) {
		// Body weight keeps its extra values in reading11, reading12 and reading19, which is where
		// onCreate reads them into the second, third and fourth controls.
		case 0:
			reading.setReading11(r2);
			reading.setReading12(r3);
			reading.setReading19(r4);
			break;
		// Blood pressure is rearranged into the layout onCreate reads back. Systolic 120,
		// diastolic 80 and pulse 70 end up with reading1 "0", the pulse in reading2, 120 in
		// reading3 and 80 in reading4.
		case 1:
			reading1Required = true;
			reading2Required = true;
			reading.setReading1("0");
			reading.setReading2(r3);
			reading.setReading3(r1);
			reading.setReading4(r2);
			break;
		// Both monitors store the type index as text in reading16 and the category name, not its
		// index, in reading20.
		case 2:
		case 18:
			reading.setReading16(AppUtil.safeIntToString(medicationTypeIndex));
			reading.setReading20(AppUtil.getCategoryName(this, monitorId, categoryIndex));
			break;
		case 4:
			reading.setReading2(r2);
			break;
		// Respiration also copies the first value into reading3.
		case 6:
			reading.setReading3(r1);
			break;
		// The asthma medication index goes to reading7, which onCreate parses to preselect the
		// medication control.
		case 8:
			reading.setReading7(AppUtil.safeIntToString(medicationTypeIndex));
			break;
		// Stores the insulin type name, or an empty string when the list is empty, and the type
		// index in extra15, read back in onCreate.
		case 14:
			reading.setQuestion1(insulinTypes.length > 0 ? insulinTypes[insulinTypeIndex] : "");
			reading.setReading7(AppUtil.safeIntToString(insulinTypeIndex));
			break;
		// Only a new food entry gets the current time in milliseconds in reading19. Edits and
		// restamped readings keep their existing value.
		case 15:
			if (mode == 0) {
				reading.setReading19(Long.toString(Calendar.getInstance().getTimeInMillis()));
			}
			// Item name, serving size name and index, and servings count go to reading17, answer4,
			// answer5 and answer6. The nutrient fields are scaled down by 1000 to five places, so
			// 25 g of carbs is stored as 0.025, while calories keep one decimal.
			reading.setReading17(itemName);
			reading.setAnswer4(servingSizes[servingSizeIndex]);
			reading.setAnswer5(AppUtil.safeIntToString(servingSizeIndex));
			reading.setAnswer6(r1);
			reading.setReading1(AppUtil.doubleToStringRounded(carbs / 1000.0, 5));
			reading.setReading2(AppUtil.formatOneDecimal(calories));
			reading.setReading3(AppUtil.doubleToStringRounded(totalFat / 1000.0, 5));
			reading.setReading4(AppUtil.doubleToStringRounded(protein / 1000.0, 5));
			break;
		// Exercise takes the description from the list when the index is in range, otherwise the
		// typed text. Distance goes to reading17 with its unit appended, steps to reading15 and
		// calories to reading1. The heart rates and speeds then overwrite reading2-4 and go to
		// reading11 and reading13, and notes go to answer3. No value is required.
		case 9:
			reading.setNote(exerciseDescriptionIndex >= 0 && exerciseDescriptionIndex < exerciseDescriptions.length
					? exerciseDescriptions[exerciseDescriptionIndex] : exerciseDescriptionControl.getInput());
			reading.setReading16(AppUtil.safeLongToString(durationMillis));
			reading.setUnit2(unitIndex);
			reading.setReading17(r2 + " " + unit2);
			reading.setReading15(r3);
			reading.setReading1(r4);
			reading.setAnswer4(AppUtil.safeIntToString(exerciseDescriptionIndex));
			reading.setAnswer3(notes);
			reading.setReading2(AppUtil.formatOneDecimal(maxHeartRate));
			reading.setReading3(AppUtil.formatOneDecimal(minHeartRate));
			reading.setReading4(AppUtil.formatOneDecimal(avgHeartRate));
			reading.setReading11(AppUtil.formatOneDecimal(maxSpeed));
			reading.setReading13(AppUtil.formatOneDecimal(avgSpeed));
			reading1Required = false;
			reading2Required = false;
			reading3Required = false;
			reading4Required = false;
			break;
		// Dose and strength are stored rounded to two places, with their unit indexes in unit1 and
		// unit2. Name, reason and frequency go to reading18, reading19 and reading20.
		case 19:
			reading.setReading1(AppUtil.doubleToStringRounded(reading1Value, 2));
			reading.setUnit1(medicationIndex);
			reading.setReading2(AppUtil.doubleToStringRounded(reading2Value, 2));
			reading.setUnit2(strengthIndex);
			reading.setReading18(itemName);
			reading.setReading19(medicationReason);
			reading.setReading20(medicationHowOften);
			// Remembers the dose, strength and route choices under keys prefixed with the
			// medication name, for onFinishAutoCompleteDialog to prefill next time. Values are
			// cast to long, so a dose of 2.5 is kept as 2.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putInt(itemName + "last.medication.position", medicationIndex);
			ed.putInt(itemName + "last.strength.position", strengthIndex);
			ed.putInt(itemName + "last.medication.howtaken.position", remarksIndex);
			ed.putLong(itemName + "last.medication.value", (long) reading1Value);
			ed.putLong(itemName + "last.strength.value", (long) reading2Value);
			ed.commit();
			break;
		}

		// Checks stop at the first failure, and hidden controls are skipped. A required value must
		// be above zero, and a visible name field must not be empty.
		boolean validationError = false;
		if (reading1Control.isShown() && (reading1Value <= 0.0) && reading1Required) {
			validationError = true;
		} else if (reading2Control.isShown() && (reading2Value <= 0.0) && reading2Required) {
			validationError = true;
		}  else if (reading3Control.isShown() && (reading3Value <= 0.0) && reading3Required) {
			validationError = true;
		}  else if (reading4Control.isShown() && (reading4Value <= 0.0) && reading4Required) {
			validationError = true;
		}  else if (autoCompleteControl.isShown() && (autoCompleteControl.getInput().length() == 0)) {
			validationError = true;
		}

		// On failure a toast is shown and the screen stays open with the reading left as filled in
		// above.
		if (validationError) {
			AppUtil.showToast(this, getString(R.string.input_data_missing));
		}

		if (!validationError) {
			// New and restamped readings are broadcast with the reading as the extra, while edits
			// are stored through the data store directly. For any other mode neither happens, but
			// the result is still set and the screen closes.
			switch (mode) {
			case 0:
			case 3:
				Intent broadcastIntent = new Intent(
						"com.talmeria.action.reading.manual");
				broadcastIntent.putExtra("com.talmeria.action.reading", reading);
				sendBroadcast(broadcastIntent);
				break;
			case 1:
				dataStore.storeReading(reading);
				break;
			}
			setResultWithReading(RESULT_OK);
			finish();
		}
	}

	/**
	 * Keeps the two HbA1c values in step. true computes and shows reading2 from the given value,
	 * and false computes and shows reading1. For example, 50 gives 6.725, shown as 6.7. Going
	 * back, 6.7 gives about 49.73, shown as 50. Only the display is rounded, and the field keeps
	 * the full double.
	 */
	private void convertPressureValue(double pressure, boolean isConversionTargetWeight) {
		if (isConversionTargetWeight) {
			reading2Value = ((pressure / 10.929)) + 2.15;
			reading2Control.setInput(appendUnit(
					AppUtil.doubleToStringRounded(reading2Value, 1), unit2));
		} else {
			reading1Value = ((pressure - 2.15) * 10.929);
			reading1Control.setInput(appendUnit(
					AppUtil.doubleToStringRounded(reading1Value, 0), unit1));
		}
	}

	/**
	 * Both the save path (RESULT_OK) and the home button (RESULT_CANCELED) return the current
	 * reading object under the same key the intent used to pass it in.
	 */
	private void setResultWithReading(int resultFlag) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("com.talmeria.action.reading", reading); //pass it back
		Intent i = new Intent();
		i.putExtras(bundle);
		setResult(resultFlag, i);
	}

	/**
	 * Merges earlier medication names from monitor 19's reading18 entries with the names from list
	 * 30. The HashSet drops duplicates, but its iteration order is unspecified, so the dialog's
	 * list order is not sorted. The id passed in is the autocomplete control's id, which
	 * onFinishAutoCompleteDialog switches on.
	 */
	final void showMedicationPicker(int id) {
		List<String> items1 = dataStore.getAutoCompleteEntries(dataStore
				.getProfile2().getPersonId(), 19,
				"reading18");
		List<String> items2 = Arrays.asList(dataStore.getListItemNames(dataStore
				.getProfile2().getPersonId(), 30));
		Set<String> lhs = new HashSet<String>();
		lhs.addAll(items1);
		lhs.addAll(items2);
		List<String> items = Arrays
				.asList(lhs.toArray(new String[] {}));
		(new AutoCompleteDialog(id, this, itemLabel, itemName, items)).show(
				fragmentManager, "fragment_select");
	}

	/**
	 * Only request code 2 with RESULT_OK on monitor 14 has an effect. It reloads the insulin list
	 * and selects its first entry, or shows the prompt if the list is empty. Every other result is
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			android.content.Intent intent) {
		switch (requestCode) {
		case 2:
			switch (resultCode) {
			case RESULT_OK:
				switch (monitorId) {
				case 14:
					insulinTypeIndex = 0;
					insulinTypes = dataStore.getListItemNames(
							userId, monitorId);
					insulinControl.setInput(getOptionOrDefault(insulinTypes,
							insulinTypeIndex));
					break;
				default:
					break;
				}
				break;
			}
			break;
		}
	}

	/**
	 * After the framework handles the change, the app's locale is applied again through
	 * AppUtil.updateLocale2.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtil.updateLocale2(this);
	}

	/**
	 * All setup runs inside one try block, so any exception, such as missing extras or a null
	 * reading, is logged and closes the screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The theme has to be set before super.onCreate and setContentView, or the inflated
			// views would not pick it up.
			setTheme(R.style.MFC_Theme);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.measurement);
			dataStore = DataStore.getInstance(this);

			// getExtras returns null when the intent has no extras, and the NullPointerException
			// that follows lands in the catch below.
			Bundle args = getIntent().getExtras();
			monitorId = args.getInt("com.talmeria.activity.monitor");
			monitorConfig = dataStore.getMonitor2(monitorId);
			userId = dataStore.getProfile2().getPersonId();
			fragmentManager = getSupportFragmentManager();

			actionBar = getSherlock().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(AppUtil.getArrayItem(this,
					R.array.monitors, monitorId));

			// Find out how we were asked to handle the incoming data
			mode = getIntent().getExtras().getInt(
					"com.talmeria.action.reading.manual");

			// When AppUtil.checkFirstTimeMonitor returns true the screen finishes at once.
			// finish() does not return, so the rest of the setup sits in the else branch.
			boolean hasExpired = AppUtil.checkFirstTimeMonitor(this, monitorId, dataStore.getProfile2().getPersonId());
			if (hasExpired) {
				finish();
			} else {

			// In the new mode we always start with a fresh reading
			if (mode == 0) {
				reading = new Reading();
				dateTime = Calendar.getInstance();
				reading.setMonitorId(monitorId);
				reading.setDateTime(dateTime);
				editing = false;
			}

			// In edit mode we expect an existing reading to have been set in the intent
			if (mode == 1) {
				reading = (Reading) getIntent().getExtras().getSerializable(
						"com.talmeria.action.reading");
				dateTime = reading.getDateTime();
				editing = true;
			}

			// Mode 3 takes the reading from the intent but stamps it with the current time
			if (mode == 3) {
				reading = (Reading) getIntent().getExtras().getSerializable(
						"com.talmeria.action.reading");
				dateTime = Calendar.getInstance();
				reading.setDateTime(dateTime);
				editing = false;
			}

			// Decides whether this reading already exists in storage. For example, a fresh Reading
			// from mode 0 with id 0 counts as unsaved, so its time can still be picked.
			hasSavedData = reading.getId() > 0L;

			unitIndex = monitorConfig.getUnit1(); // by default we use the default
											// units
			reading1Value = AppUtil.stringToDouble(reading.getReading1());
			reading2Value = AppUtil.stringToDouble(reading.getReading2());
			reading3Value = AppUtil.stringToDouble(reading.getReading3());
			reading4Value = AppUtil.stringToDouble(reading.getReading4());
			notes = reading.getNote();
			categoryIndex = reading.getCategory();
			remarksIndex = reading.getRemark();
			dateTime = reading.getDateTime();

			reading1Control = (TextControl) findViewById(R.id.measurement_reading1_textcontrol);
			// Values of zero or below show as empty, so a fresh reading starts with blank
			// controls.
			reading1Control.setInput(reading1Value <= 0.0 ? "" : reading.getReading1());
			reading1Control.setClickListener(listener);
			reading2Control = (TextControl) findViewById(R.id.measurement_reading2_textcontrol);
			reading2Control.setInput(reading2Value <= 0.0 ? "" : reading.getReading2());
			reading2Control.setClickListener(listener);
			reading3Control = (TextControl) findViewById(R.id.measurement_reading3_textcontrol);
			reading3Control.setInput(reading3Value <= 0.0 ? "" : reading.getReading3());
			reading3Control.setClickListener(listener);
			reading4Control = (TextControl) findViewById(R.id.measurement_reading4_textcontrol);
			reading4Control.setInput(reading4Value <= 0.0 ? "" : reading.getReading4());
			reading4Control.setClickListener(listener);
			autoCompleteControl = (TextControl) findViewById(R.id.measurement_autocomplete_textcontrol);
			autoCompleteControl.setClickListener(listener);
			carbsControl = (TextControl) findViewById(R.id.measurement_food_carbs_textcontrol);
			carbsControl.setClickListener(listener);
			caloriesControl = (TextControl) findViewById(R.id.measurement_food_calories_textcontrol);
			caloriesControl.setClickListener(listener);
			totalFatControl = (TextControl) findViewById(R.id.measurement_food_totalfat_textcontrol);
			totalFatControl.setClickListener(listener);
			proteinControl = (TextControl) findViewById(R.id.measurement_food_protein_textcontrol);
			proteinControl.setClickListener(listener);
			insulinControl = (TextControl) findViewById(R.id.measurement_insulin_textcontrol);
			insulinControl.setClickListener(listener);
			dateTimeControl = (TextControl) findViewById(R.id.measurement_datetime_textcontrol);
			// Only allow the user to change the time of a reading that is not saved yet
			dateTimeControl.setVisibility(hasSavedData ? View.GONE
					: View.VISIBLE);
			dateTimeControl.setHeader(getString(R.string.dateTime));
			dateTimeControl
					.setInput(AppUtil.formatDayAndTimeOf(this, dateTime));
			dateTimeControl.setClickListener(listener);
			categoryControl = (TextControl) findViewById(R.id.measurement_category_textcontrol);
			categoryControl.setHeader(getString(R.string.category));
			categoryControl.setClickListener(listener);
			imageCategoryControl = (TextControl) findViewById(R.id.measurement_imagecategory_textcontrol);
			imageCategoryControl.setClickListener(listener);
			doseControl = (TextControl) findViewById(R.id.measurement_dose_textcontrol);
			doseControl.setClickListener(listener);
			strengthControl = (TextControl) findViewById(R.id.measurement_strength_textcontrol);
			strengthControl.setClickListener(listener);
			medicationReasonControl = (TextControl) findViewById(R.id.measurement_medication_reason_textcontrol);
			medicationReasonControl.setClickListener(listener);
			medicationHowOftenControl = (TextControl) findViewById(R.id.measurement_medication_howoften_textcontrol);
			medicationHowOftenControl.setClickListener(listener);
			remarksControl = (TextControl) findViewById(R.id.measurement_remarks_textcontrol);
			remarksControl.setHeader(getString(R.string.remarks));
			remarksControl.setClickListener(listener);
			medicationControl = (TextControl) findViewById(R.id.measurement_medication_textcontrol);
			medicationControl.setHeader(getString(R.string.medication));
			medicationControl.setClickListener(listener);
			notesControl = (TextControl) findViewById(R.id.measurement_notes_textcontrol);
			notesControl.setHeader(getString(R.string.notes));
			notesControl.setInput(notes);
			notesControl.setClickListener(listener);
			sysDiaControl = (TextControl) findViewById(R.id.measurement_sysdia_textcontrol);
			sysDiaControl.setClickListener(listener);
			exerciseDescriptionControl = (TextControl) findViewById(R.id.measurement_exercise_description_textcontrol);
			exerciseDescriptionControl.setClickListener(listener);
			durationControl = (TextControl) findViewById(R.id.measurement_exercise_duration_textcontrol);
			durationControl.setClickListener(listener);
			maxHeartRateControl = (TextControl) findViewById(R.id.measurement_exercise_max_heartrate_textcontrol);
			maxHeartRateControl.setClickListener(listener);
			minHeartRateControl = (TextControl) findViewById(R.id.measurement_exercise_min_heartrate_textcontrol);
			minHeartRateControl.setClickListener(listener);
			avgHeartRateControl = (TextControl) findViewById(R.id.measurement_exercise_avg_heartrate_textcontrol);
			avgHeartRateControl.setClickListener(listener);
			maxSpeedControl = (TextControl) findViewById(R.id.measurement_exercise_max_speed_textcontrol);
			maxSpeedControl.setClickListener(listener);
			avgSpeedControl = (TextControl) findViewById(R.id.measurement_exercise_avg_speed_textcontrol);
			avgSpeedControl.setClickListener(listener);
			foodLayout = (RelativeLayout) findViewById(R.id.measurement_food_relativelayout);
			exerciseLayout = (RelativeLayout) findViewById(R.id.measurement_exercise_relativelayout);

			// Set default controls
			categoryControl.setInput(AppUtil.getCategoryName(this, monitorId,
					categoryIndex)); // default

			// General remarks are the default. Monitors 8, 12, 17 and 19 swap in their own list
			// and header further down.
			remarkOptions = getResources().getStringArray(
					R.array.remarks_general); // default
			remarksControl.setInput( remarksIndex == -1? "" : remarkOptions[remarksIndex]);

			// Each branch sets the units, labels, visible controls and picker range for one
			// monitor. Many also open the first value picker straight away, so a new reading
			// starts with its main input.
			switch (monitorConfig.getMonitorId()) {
			case 5: { // temperature
				unitLabels = new String[] {
						getString(R.string.unit_celcius),
						getString(R.string.unit_fahrenheit) };
				unit1 = unitLabels[unitIndex];
				label1 = getString(R.string.temperature);
				reading1Control.setHeader(label1);
				reading1Control.setInput(appendUnit(reading.getReading1(), unit1));
				// The value control is hidden only when a saved reading is being edited, and the
				// picker opens only for unsaved readings.
				reading1Control.setVisibility(hasSavedData && editing ? View.GONE : View.VISIBLE);
				reading2Control.setVisibility(View.GONE);
				minValue = 1.0;
				maxValue = 300.0;
				if (!hasSavedData) {
					NumberPickerDialog tempPicker = new NumberPickerDialog(
							reading1Control.getId(), label1, unit1,
							reading1Value, minValue, maxValue);
					tempPicker.show(fragmentManager, "temp");
				}
				break;
			}
			// Shows the value in two units side by side. Entering either one recomputes the other
			// through convertPressureValue in onOneNumberDialogClick. Unlike monitor 5, the picker
			// opens even for saved readings.
			case 18: { // HbA1c
				unit1 = getString(R.string.unit_hba1c);
				label1 = getString(R.string.monitor_hba1c) + " (" + unit1 + ")";
				reading1Control.setHeader(label1);
				reading1Control.setInput(appendUnit(reading.getReading1(), unit1));

				unit2 = getString(R.string.unit_percentage);
				label2 = getString(R.string.monitor_hba1c) + " (" + unit2 + ")";
				reading2Control.setHeader(label2);
				reading2Control.setInput(appendUnit(reading.getReading2(), unit2));

				medicationTypes = getResources().getStringArray(R.array.bloodglucose_type_array);
				medicationTypeIndex = AppUtil.stringToInt(reading.getReading16());
				medicationControl.setHeader(getString(R.string.type));
				medicationControl.setInput(medicationTypes[medicationTypeIndex]);
				medicationControl.setVisibility(View.VISIBLE);
				
				minValue = 1.0;
				maxValue = 300.0;
				NumberPickerDialog tempPicker = new NumberPickerDialog(
						reading1Control.getId(), label1, unit1, reading1Value,
						minValue, maxValue);
				tempPicker.show(fragmentManager, "hba1c");
				break;
			}
			case 1: { // blood pressure
				// Reads the values back from the slots saveReading uses for this monitor: systolic
				// from reading3, diastolic from reading4 and pulse from reading2.
				reading1Value = AppUtil.stringToDouble(reading.getReading3()); // Systolic
				reading2Value = AppUtil.stringToDouble(reading.getReading4()); // Diastolic
				reading3Value = AppUtil.stringToDouble(reading.getReading2()); // Pulse
				unitLabels = new String[] {
						getString(R.string.unit_mmhg),
						getString(R.string.unit_kpa) };
				bloodPressureLabels = new String[] {
						getString(R.string.bloodpressure_sys),
						getString(R.string.bloodpressure_dia),
						getString(R.string.unit_pulse) };
				unit1 = unitLabels[unitIndex];
				unit2 = unit1;
				unit3 = getString(R.string.unit_pulse);
				reading1Control.setVisibility(View.GONE);
				reading2Control.setVisibility(View.GONE);
				sysDiaControl.setHeader(getString(R.string.bloodpressure_sys_dia_pulse));
				sysDiaControl.setVisibility(View.VISIBLE);
				String inputString = "";
				// Picks the summary format. Systolic and pulse both above zero use the with-pulse
				// format, systolic alone uses the plain format, and no systolic leaves the text
				// empty. For example, 120/80 with pulse 0 uses format_bloodpressure.
				if ((reading1Value > 0.0) && (reading3Value > 0.0)) { // with pulse
					inputString = 
							String.format(getString(R.string.format_sys_dia_bpm), 
									reading.getReading3(), reading.getReading4(), unit1, 
									reading.getReading2(), unit3);
				} else {
					if (reading1Value > 0.0) { // without pulse
						inputString = 
								String.format(getString(R.string.format_bloodpressure), 
										reading.getReading3(), reading.getReading4(), unit1);
					}
				} 
				sysDiaControl.setInput(inputString);
				reading2Control.setVisibility(View.GONE);
				reading3Control.setVisibility(View.GONE);
				minValue = 1.0;
				maxValue = 300.0;
				// The three-value dialog carries the systolic control's id, and its result comes
				// back through onThreeIntegersDialogClick.
				ThreeNumberDialog bpPicker = new ThreeNumberDialog(
						sysDiaControl.getId(),
						getString(R.string.monitor_blood_pressure),
						bloodPressureLabels, reading1Value, reading2Value,
						reading3Value);
				bpPicker.show(fragmentManager, "sysdia");
				break;
			}
			case 9: { // exercise
				// Exercise uses its own layout and hides category, remarks and the first generic
				// control. The description index is read from answer4, and an index out of range
				// falls back to the text kept in the note.
				exerciseLayout.setVisibility(View.VISIBLE); // exercise layout
				categoryControl.setVisibility(View.GONE);
				remarksControl.setVisibility(View.GONE);
				reading1Control.setVisibility(View.GONE);
				exerciseDescriptions = dataStore.getListItemNames(userId,
						monitorId);
				exerciseDescriptionIndex = AppUtil.stringToInt(reading
						.getAnswer4());
				exerciseDescriptionLabel = getString(R.string.description);
				exerciseDescriptionControl.setHeader(exerciseDescriptionLabel);
				// An index of -1, or one outside the list, falls back to the description in notes.
				exerciseDescriptionControl
						.setInput(exerciseDescriptionIndex >= 0 && exerciseDescriptionIndex < exerciseDescriptions.length
								? exerciseDescriptions[exerciseDescriptionIndex] : reading.getNote());
				exerciseDescriptionControl.setVisibility(View.VISIBLE);
				durationUnits = new String[] { getString(R.string.hrs),
						getString(R.string.mn), getString(R.string.sec) };
				durationMillis = AppUtil.parseDurationSeconds(reading.getReading16());
				durationLabel = getString(R.string.workout_duration);
				durationControl.setHeader(durationLabel);
				durationControl.setInput(AppUtil
						.formatSeconds(durationMillis));
				durationControl.setVisibility(View.VISIBLE);
				// Distance units are indexed by unitIndex here. The array is replaced by speed
				// units further down using the same index.
				unitLabels = new String[] { getString(R.string.unit_km),
						getString(R.string.unit_mile) };
				unit2 = unitLabels[unitIndex];
				reading2Value = AppUtil.stringToDouble(reading.getReading17());
				label2 = getString(R.string.distance);
				reading2Control.setHeader(label2);
				reading2Control.setInput(appendUnit(
						AppUtil.formatOneDecimal(reading2Value), unit2));

				unit3 = getString(R.string.steps);
				label3 = getString(R.string.steps);
				reading3Value = AppUtil.stringToDouble(reading.getReading15());
				reading3Control.setHeader(label3);
				reading3Control.setInput(appendUnit(reading.getReading15(), unit3));
				reading3Control.setVisibility(View.VISIBLE);

				unit4 = getString(R.string.food_calories);
				label4 = getString(R.string.food_calories);
				// Exercise calories sit in reading1, so the fourth control shows reading1,
				// matching where saveReading writes r4.
				reading4Value = AppUtil.stringToDouble(reading
						.getReading1());
				reading4Control.setHeader(label4);
				reading4Control.setInput(appendUnit(reading
						.getReading1(), unit4));
				reading4Control.setVisibility(View.VISIBLE);
				notes = reading.getAnswer3();
				notesControl.setInput(notes);
				heartRateUnit = getString(R.string.unit_pulse);
				maxHeartRateLabel = getString(R.string.heartrate_max);
				// Heart rates are parsed through AppUtil.stringToInt but kept in double fields,
				// which saveReading formats to one decimal.
				maxHeartRate = AppUtil.stringToInt(reading.getReading2());
				maxHeartRateControl.setHeader(maxHeartRateLabel);
				maxHeartRateControl.setInput(appendUnit(
						reading.getReading2(),
						getString(R.string.unit_pulse)));
				minHeartRateLabel = getString(R.string.heartrate_min);
				minHeartRateControl.setHeader(minHeartRateLabel);
				minHeartRate = AppUtil.stringToInt(reading.getReading3());
				minHeartRateControl
						.setInput(appendUnit(
								reading.getReading3(),
								getString(R.string.unit_pulse)));
				avgHeartRateLabel = getString(R.string.heartrate_avg);
				avgHeartRateControl.setHeader(avgHeartRateLabel);
				avgHeartRate = AppUtil.stringToInt(reading.getReading4());
				avgHeartRateControl
						.setInput(appendUnit(
								reading.getReading4(),
								getString(R.string.unit_pulse)));

				unitLabels = new String[] { getString(R.string.unit_kmh),
						getString(R.string.unit_mph) };
				speedUnit = unitLabels[unitIndex];
				maxSpeed = AppUtil.stringToDouble(reading.getReading11());
				avgSpeed = AppUtil.stringToDouble(reading.getReading13());
				maxSpeedLabel = getString(R.string.speed_max);
				maxSpeedControl.setHeader(maxSpeedLabel);
				maxSpeedControl.setInput(appendUnit(
						reading.getReading11(), speedUnit));
				avgSpeedLabel = getString(R.string.speed_avg);
				avgSpeedControl.setHeader(avgSpeedLabel);
				avgSpeedControl.setInput(appendUnit(
						reading.getReading13(), speedUnit));
				minValue = 0.0;
				maxValue = 99999.0;
				// The description chooser opens only when the reading is not being edited, which
				// covers new and restamped readings.
				if (!editing) {
					SingleChoiceDialogFragment f = new SingleChoiceDialogFragment(exerciseDescriptionControl.getId(),
							getString(R.string.select), exerciseDescriptions,
							exerciseDescriptionIndex);
					f.show(fragmentManager, "fragment_select");
				}
				break;
			}
			case 4: { // heart rate
				// Heart rate lives in the second slot, so reading2Control carries the value and
				// the first control is hidden.
				unit2 = getString(R.string.unit_pulse);
				label2 = getString(R.string.heartrate);
				reading2Control.setHeader(label2);
				reading2Control.setInput(appendUnit(reading.getReading2(), unit2));
				reading2Control.setVisibility(hasSavedData && editing ? View.GONE : View.VISIBLE);
				reading1Control.setVisibility(View.GONE);
				minValue = 1.0;
				maxValue = 400.0;
				if (!hasSavedData) {
					NumberPickerDialog cardioPicker = new NumberPickerDialog(
							reading2Control.getId(), label2, unit2,
							reading2Value, minValue, maxValue);
					cardioPicker.show(fragmentManager, "cardio");
				}
				break;
			}
			case 2: { // blood glucose
				// Unit index 0 or 1 selects the first or second glucose unit. The type control is
				// filled from reading16 before the value picker opens.
				unitLabels = new String[] { getString(R.string.unit_mmoll),
						getString(R.string.unit_mgdl) };
				unit1 = unitLabels[unitIndex];
				
				medicationTypes = getResources().getStringArray(R.array.bloodglucose_type_array);
				medicationTypeIndex = AppUtil.stringToInt(reading.getReading16());
				medicationControl.setHeader(getString(R.string.type));
				medicationControl.setInput(medicationTypes[medicationTypeIndex]);
				medicationControl.setVisibility(View.VISIBLE);

				label1 = getString(R.string.bloodglucose);
				reading1Control.setHeader(label1);
				reading1Control.setInput(appendUnit(reading.getReading1(), unit1));
				reading2Control.setVisibility(View.GONE);
				minValue = 1.0;
				maxValue = 400.0;
				NumberPickerDialog bgPicker = new NumberPickerDialog(
						reading1Control.getId(), label1, unit1,
						reading1Value, minValue, maxValue);
				bgPicker.show(fragmentManager, "bloodglucose");
				break;
			}
			case 3: { // SpO2
				unit1 = getString(R.string.unit_sp02);
				label1 = getString(R.string.sp02_percent);
				reading1Control.setHeader(label1);
				reading1Control.setInput(appendUnit(reading.getReading1(), unit1));
				// The first value is hidden only when a saved reading is edited, while the pulse
				// control is hidden for every saved reading, including restamped ones.
				reading1Control.setVisibility(hasSavedData && editing ? View.GONE : View.VISIBLE);
				unit2 = getString(R.string.unit_pulse);
				label2 = getString(R.string.bloodpressure_pulse);
				reading2Control.setHeader(label2);
				reading2Control.setInput(appendUnit(reading.getReading2(), unit2));
				reading2Control.setVisibility(hasSavedData ? View.GONE : View.VISIBLE);
				minValue = 1.0;
				maxValue = 300.0;
				if (!hasSavedData) {
					NumberPickerDialog tempPicker = new NumberPickerDialog(
							reading1Control.getId(), label1, unit1,
							reading1Value, minValue, maxValue);
					tempPicker.show(fragmentManager, "fragment_one_numberpicker");
				}
				break;
			}
			case 6: { // respiration
				unit1 = getString(R.string.unit_respiration);
				label1 = getString(R.string.respiration);
				reading1Control.setHeader(label1);
				reading1Control.setInput(appendUnit(reading.getReading1(), unit1));
				reading1Control.setVisibility(hasSavedData && editing ? View.GONE : View.VISIBLE);
				reading2Control.setVisibility(View.GONE);
				minValue = 1.0;
				maxValue = 100.0;
				if (!hasSavedData) {
					NumberPickerDialog respirationPicker = new NumberPickerDialog(
							reading1Control.getId(), label1, unit1,
							reading1Value, minValue, maxValue);
					respirationPicker
							.show(fragmentManager, "respiration");
				}
				break;
			}
			case 10: { // intraocular pressure
				// The picker opens every time, whether or not the reading is saved.
				unit1 = getString(R.string.unit_mmhg);
				label1 = getString(R.string.iop);
				reading1Control.setHeader(label1);
				reading1Control.setInput(appendUnit(reading.getReading1(), unit1));
				reading2Control.setVisibility(View.GONE);
				minValue = 1.0;
				maxValue = 100.0;
				NumberPickerDialog iopPicker = new NumberPickerDialog(
						reading1Control.getId(), label1, unit1,
						reading1Value, minValue, maxValue);
				iopPicker.show(fragmentManager, "iop");
				break;
			}
			case 0: { // body weight
				// The third weight unit has no length counterpart, so unitIndex 2 uses the second
				// length unit. For example, 0 maps to index 0, and both 1 and 2 map to index 1.
				unitLabels = new String[] { getString(R.string.unit_kg),
						getString(R.string.unit_lbs),
						getString(R.string.unit_st) };
				unit1 = unitLabels[unitIndex];
				label1 = getString(R.string.weight);
				reading1Control.setHeader(label1);
				reading1Control.setInput(appendUnit(reading.getReading1(), unit1));

				unit2 = getString(R.string.unit_percentage);
				label2 = getString(R.string.weight_total_body_fat);
				reading2Control.setHeader(label2);
				reading2Control.setInput(appendUnit(reading.getReading11(), unit2));

				unit3 = getString(R.string.unit_percentage);
				label3 = getString(R.string.weight_total_body_water);
				reading3Control.setHeader(label3);
				reading3Control.setInput(appendUnit(reading.getReading12(), unit3));
				reading3Control.setVisibility(View.VISIBLE);

				unitLabels = new String[] {
						getString(R.string.unit_centimeters),
						getString(R.string.unit_inches) };
				unit4 = unitLabels[unitIndex == 2 ? 1 : unitIndex]; // units centimeters or inches
				label4 = getString(R.string.weight_circumference);
				reading4Value = AppUtil.stringToDouble(reading.getReading19());
				reading4Control.setHeader(label4);
				reading4Control.setInput(appendUnit(reading.getReading19(), unit4));
				reading4Control.setVisibility(View.VISIBLE);
				minValue = 0.0;
				maxValue = 900.0;
				NumberPickerDialog weightPicker = new NumberPickerDialog(
						reading1Control.getId(), label1, unit1,
						reading1Value, minValue, maxValue);
				weightPicker.show(fragmentManager, "fragment_one_numberpicker");
				break;
			}
			case 7: { // cholesterol
				// All four values share one unit chosen by unitIndex.
				unitLabels = new String[] { getString(R.string.unit_mmoll),
						getString(R.string.unit_mgdl) };
				String unit = unitLabels[unitIndex];
				unit4 = unit;
				unit3 = unit;
				unit2 = unit;
				unit1 = unit;
				label1 = getString(R.string.cholesterol_total);
				reading1Control.setHeader(label1);
				reading1Control.setInput(appendUnit(reading.getReading1(), unit1));
				label2 = getString(R.string.cholesterol_hdl);
				reading2Control.setHeader(label2);
				reading2Control.setInput(appendUnit(reading.getReading2(), unit2));
				label3 = getString(R.string.cholesterol_ldl);
				reading3Control.setHeader(label3);
				reading3Control.setInput(appendUnit(reading.getReading3(), unit3));
				reading3Control.setVisibility(View.VISIBLE);
				label4 = getString(R.string.cholesterol_trigs);
				reading4Control.setHeader(label4);
				reading4Control.setInput(appendUnit(reading.getReading4(), unit4));
				reading4Control.setVisibility(View.VISIBLE);
				minValue = 1.0;
				maxValue = 900.0;
				NumberPickerDialog cholPicker = new NumberPickerDialog(
						reading1Control.getId(), label1, unit1,
						reading1Value, minValue, maxValue);
				cholPicker.show(fragmentManager, "cholesterol");
				break;
			}
			case 8: { // asthma
				// Asthma relabels the category control as symptoms and the remarks as triggers. It
				// reads the medication index from reading7, where saveReading stores it.
				unit1 = getString(R.string.unit_pef);
				label1 = getString(R.string.asthma_personal_best_pef);
				reading1Control.setHeader(label1);
				reading1Control.setInput(appendUnit(reading.getReading1(), unit1));
				unit2 = getString(R.string.unit_fev1);
				label2 = getString(R.string.asthma_fev1);
				reading2Control.setHeader(label2);
				reading2Control.setInput(appendUnit(reading.getReading2(), unit2));
				unit3 = getString(R.string.unit_fev6);
				label3 = getString(R.string.asthma_fev6);
				reading3Control.setHeader(label3);
				reading3Control.setInput(appendUnit(reading.getReading3(), unit3));
				reading3Control.setVisibility(View.VISIBLE);
				categoryControl.setHeader(getString(R.string.symptoms));
				categoryControl.setInput(AppUtil.getCategoryName(this, monitorId, categoryIndex));

				remarkOptions = getResources().getStringArray(R.array.asthma_trigger_array);
				remarksControl.setHeader(getString(R.string.trigger));
				remarksControl.setInput(remarkOptions[remarksIndex]);
				medicationTypes = getResources().getStringArray(R.array.asthma_medication_array);
				medicationTypeIndex = AppUtil.stringToInt(reading.getReading7());
				medicationControl.setHeader(getString(R.string.medication));
				medicationControl.setInput(medicationTypes[medicationTypeIndex]);
				medicationControl.setVisibility(View.VISIBLE);
				minValue = 1.0;
				maxValue = 900.0;
				NumberPickerDialog asthmaPicker = new NumberPickerDialog(
						reading1Control.getId(), label1, unit1, reading1Value,
						minValue, maxValue);
				asthmaPicker.show(fragmentManager, "asthma");
				break;
			}
			case 17: { // ostomy
				// The consistency choice goes through the image chooser instead of the category
				// control, and the quantity uses the stool_volume list.
				unitLabels = new String[] { getString(R.string.unit_ml),
						getString(R.string.unit_oz) };
				unit1 = unitLabels[unitIndex];
				label1 = getString(R.string.stool_volume);
				reading1Control.setHeader(label1);
				reading1Control.setInput(appendUnit(reading.getReading1(), unit1));
				reading2Control.setVisibility(View.GONE);
				categoryControl.setVisibility(View.GONE);
				imageCategoryControl.setHeader(getString(R.string.stool_consistency));
				imageCategoryControl.setInput(AppUtil.getCategoryName(this, monitorId, categoryIndex));
				imageCategoryControl.setVisibility(View.VISIBLE);
				remarkOptions = getResources().getStringArray(R.array.stool_volume);
				remarksControl.setHeader(getString(R.string.quantity));
				remarksControl.setInput(remarkOptions[remarksIndex]);
				minValue = 1.0;
				maxValue = 9000.0;
				NumberPickerDialog ostomyPicker = new NumberPickerDialog(
						reading1Control.getId(), label1, unit1, reading1Value,
						minValue, maxValue);
				ostomyPicker.show(fragmentManager, "ostomy");
				break;
			}
			case 14: { // insulin
				// The type index comes from reading7. An empty list or an index past its end shows
				// the prompt through getOptionOrDefault.
				unit1 = getString(R.string.units);
				label1 = getString(R.string.insulin);
				reading1Control.setHeader(label1);
				reading1Control.setInput(appendUnit(reading.getReading1(), unit1));
				unit2 = getString(R.string.unit_gram);
				label2 = getString(R.string.food_carbohydrate);
				reading2Control.setHeader(label2);
				reading2Control.setInput(appendUnit(reading.getReading2(), unit2));
				insulinTypes = dataStore.getListItemNames(userId,
						monitorId);
				insulinTypeIndex = AppUtil.stringToInt(reading.getReading7());
				insulinTypeLabel = getString(R.string.type);
				insulinControl.setHeader(insulinTypeLabel);
				insulinControl
						.setInput(getOptionOrDefault(insulinTypes,
										insulinTypeIndex));
				insulinControl.setVisibility(View.VISIBLE);
				minValue = 1.0;
				maxValue = 300.0;
				NumberPickerDialog insulinPicker = new NumberPickerDialog(
						reading1Control.getId(), label1, unit1,
						reading1Value, minValue, maxValue);
				insulinPicker.show(fragmentManager, "insulin");
				break;
			}
			case 12: { // stool
				// No numeric value is entered for this monitor, only the image-based consistency
				// and the volume choice, and no picker opens.
				reading1Control.setVisibility(View.GONE);
				reading2Control.setVisibility(View.GONE);
				categoryControl.setVisibility(View.GONE);
				imageCategoryControl.setHeader(getString(R.string.stool_consistency));
				imageCategoryControl.setInput(AppUtil.getCategoryName(this, monitorId, categoryIndex));
				imageCategoryControl.setVisibility(View.VISIBLE);
				remarkOptions = getResources().getStringArray(R.array.stool_volume);
				remarksControl.setHeader(getString(R.string.stool_volume));
				remarksControl.setInput(remarkOptions[remarksIndex]);
				break;
			}
			case 15: { // food
				// Food shows its own layout and a free-text item name. The servings count is read
				// from answer6 instead of reading1.
				foodLayout.setVisibility(View.VISIBLE);
				reading2Control.setVisibility(View.GONE);
				reading3Control.setVisibility(View.GONE);
				itemLabel = getString(R.string.description);
				autoCompleteControl.setHeader(itemLabel);
				itemName = reading.getReading17();
				autoCompleteControl.setInput(itemName);
				autoCompleteControl.setVisibility(View.VISIBLE);
				unit1 = "";
				label1 = getString(R.string.food_servings_consumed);
				reading1Value = AppUtil.stringToDouble(reading.getAnswer6());
				reading1Control.setHeader(label1);
				reading1Control.setInput(appendUnit(reading.getAnswer6(), unit1));
				carbsUnit = getString(R.string.unit_gram);
				carbsLabel = getString(R.string.food_carbohydrate);
				// Stored nutrients are multiplied by 1000 for display. For example, "0.025" shows
				// as 25.0 g, and saveReading divides by 1000 again.
				carbs = AppUtil.stringToDouble(reading.getReading1()) * 1000.0;
				carbsControl.setHeader(carbsLabel);
				carbsControl.setInput(appendUnit(AppUtil.formatOneDecimal(carbs),
						carbsUnit));
				caloriesUnit = getString(R.string.calories);
				caloriesLabel = getString(R.string.food_calories);
				calories = AppUtil.stringToDouble(reading.getReading2());
				caloriesControl.setHeader(caloriesLabel);
				caloriesControl.setInput(appendUnit(reading.getReading2(), caloriesUnit));
				totalFatUnit = getString(R.string.unit_gram);
				totalFatLabel = getString(R.string.food_total_fat);
				totalFat = AppUtil.stringToDouble(reading.getReading3()) * 1000.0;
				totalFatControl.setHeader(totalFatLabel);
				totalFatControl.setInput(appendUnit(AppUtil.formatOneDecimal(totalFat),
						totalFatUnit));
				proteinUnit = getString(R.string.unit_gram);
				proteinLabel = getString(R.string.food_protein);
				protein = AppUtil.stringToDouble(reading.getReading4()) * 1000.0;
				proteinControl.setHeader(proteinLabel);
				proteinControl.setInput(appendUnit(AppUtil.formatOneDecimal(protein),
						proteinUnit));
				// The image chooser is reused for serving size. The category control stays visible
				// but is relabelled as meal type, and no picker opens.
				servingSizes = getResources().getStringArray(
						R.array.category_food_servingsize);
				imageCategoryControl.setHeader(getString(R.string.food_servingsize));
				servingSizeIndex = AppUtil.stringToInt(reading.getAnswer5());
				imageCategoryControl.setInput(servingSizes[servingSizeIndex]);
				imageCategoryControl.setVisibility(View.VISIBLE);
				categoryControl.setHeader(getString(R.string.food_mealtype));
				minValue = 1.0;
				maxValue = 3000.0;
				break;
			}
			case 19: { // medication
				// Medication hides every generic value control and uses the dose and strength
				// controls. These show the value with its unit name, or the prompt when the value
				// is zero or below, and an index of -1 adds no unit name.
				medicationDoses = getResources().getStringArray(
						R.array.medication_dose);
				strengthUnits = getResources().getStringArray(
						R.array.medication_strength);
				remarkOptions = getResources().getStringArray(
						R.array.medication_route);
				reading1Control.setVisibility(View.GONE);
				reading2Control.setVisibility(View.GONE);
				reading3Control.setVisibility(View.GONE);
				reading4Control.setVisibility(View.GONE);
				categoryControl.setVisibility(View.GONE);
				itemLabel = getString(R.string.medication_name);
				autoCompleteControl.setHeader(itemLabel);
				itemName = reading.getReading18();
				autoCompleteControl.setInput(itemName);
				autoCompleteControl.setVisibility(View.VISIBLE);
				medicationIndex = reading.getUnit1();
				doseControl.setHeader(getString(R.string.medication_dose));
				doseControl.setVisibility(View.VISIBLE);
				doseControl.setInput(reading1Value <= 0 ? getString(R.string.input_value) : reading
						.getReading1() + " "	+ (medicationIndex == -1 ? "" : medicationDoses[medicationIndex]));
				strengthIndex = reading.getUnit2();
				strengthControl.setHeader(getString(R.string.medication_strength));
				strengthControl.setVisibility(View.VISIBLE);
				strengthControl.setInput(reading2Value <= 0? getString(R.string.input_value) : reading
						.getReading2() + " "	+ (strengthIndex == -1 ? "" : strengthUnits[strengthIndex]));
				remarksControl.setHeader(getString(R.string.medication_how_taken));
				remarksControl.setInput(remarksIndex == -1 ? "" : remarkOptions[remarksIndex]);
				medicationReason = reading.getReading19();
				medicationReasonControl.setHeader(getString(R.string.medication_reason));
				medicationReasonControl.setVisibility(View.VISIBLE);
				medicationReasonControl.setInput(medicationReason);
				medicationHowOften = reading.getReading20();
				medicationHowOftenControl.setHeader(getString(R.string.medication_how_often));
				medicationHowOftenControl.setVisibility(View.VISIBLE);
				medicationHowOftenControl.setInput(medicationHowOften);
				// Opens the medication name picker at once, and its answer drives the prefill in
				// onFinishAutoCompleteDialog.
				showMedicationPicker(autoCompleteControl
						.getId());
				break;
			}
			}
			}
		} catch (Exception e) {
			// Logged under the MFC tag before the screen closes, so failures during setup do not
			// leave a half-built screen open.
			Log.e("MFC", "Measurement: onCreate()", e);
			finish();
		}
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the help and save items. A tap on save goes through onOptionsItemSelected to
		// saveReading.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_help_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDateTimeDialogClick(int id, Calendar dateTime) {
		// Only the field and the display change here. The reading takes this time when saveReading
		// runs, and only if it has no id.
		this.dateTime = dateTime;
		dateTimeControl.setInput(AppUtil.formatDayAndTimeOf(this, dateTime));
	}

	@Override
	public void onFinishAutoCompleteDialog(int id, String input) {
		// Input is trimmed first, and the control id decides which field the text belongs to.
		String item = AppUtil.trimOrNull(input);
		switch (id) {
		case R.id.measurement_notes_textcontrol:
			notes = item;
			notesControl.setInput(notes);
			break;
		case R.id.measurement_autocomplete_textcontrol:
			itemName = item;
			autoCompleteControl.setInput(itemName);
			// Looks up a stored list item with this medication name. A non-empty description means
			// one was found, and its dose, strength, route, reason and frequency replace the
			// current values.
			SessionSettings session = dataStore.searchListItem(userId,
					AppUtil.trimOrNull(item));
			if (session.getDescription().length() > 0) {
				medicationIndex = session.getDoseCode();
				reading1Value = session.getDose();
				strengthIndex = session.getStrengthCode();
				reading2Value = session.getStrength();
				remarksIndex = session.getMedicationRouteCode();
				medicationReason = session.getMedicationIndication();
				medicationReasonControl.setInput(medicationReason);
				medicationHowOften = session.getFrequency();
				medicationHowOftenControl.setInput(medicationHowOften);
			} else {
				// Fall back to the values last saved for this medication
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				// For each value, the reading's own entry wins when it is above zero, then the one
				// last saved for this name, then -1 or 0. Because the test is greater than zero,
				// an index of 0 on the reading also falls through to the preference.
				medicationIndex = reading.getUnit1() > 0 ? reading.getUnit1() : prefs.getInt(item + "last.medication.position", -1);
				reading1Value = reading1Value > 0 ? reading1Value : prefs.getLong(item + "last.medication.value", 0);
				strengthIndex = reading.getUnit2() > 0 ? reading.getUnit2() : prefs.getInt(item + "last.strength.position", -1);
				reading2Value = reading2Value > 0 ? reading2Value : prefs.getLong(item + "last.strength.value", 0);
				remarksIndex = reading.getRemark() > 0 ? reading.getRemark() : prefs.getInt(item + "last.medication.howtaken.position", -1);
			}
			// The prompt text is shown when the value is zero or below or the unit index is -1.
			// Otherwise the value is rounded to two places and followed by its unit name, such as
			// 2.5 with the first dose unit.
			doseControl.setInput(reading1Value <= 0.0 || medicationIndex == -1 ? getString(R.string.input_value)
					: AppUtil.doubleToStringRounded(reading1Value, 2) + " "
							+ medicationDoses[medicationIndex]);
			strengthControl.setInput(reading2Value <= 0.0 || strengthIndex == -1 ? getString(R.string.input_value)
					: AppUtil.doubleToStringRounded(reading2Value, 2) + " "
							+ strengthUnits[strengthIndex]);
			remarksControl.setInput(remarksIndex == -1 ? getString(R.string.input_value) : remarkOptions[remarksIndex]);
			break;
		case R.id.measurement_medication_reason_textcontrol:
			medicationReason = item;
			medicationReasonControl.setInput(medicationReason);
			break;
		case R.id.measurement_medication_howoften_textcontrol:
			medicationHowOften = item;
			medicationHowOftenControl.setInput(medicationHowOften);
			break;
		}
	}

	@Override
	public void onFinishEditDialog(int id, String input) {
		AppUtil.trimOrNull(input);
	}

	@Override
	public void onOneNumberDialogClick(int id, String input, double number) {
		// The text the dialog returns is shown as entered, while the number is kept for saving. A
		// number of 0 leaves the control blank through appendUnit.
		switch (id) {
		case R.id.measurement_reading1_textcontrol:
			reading1Value = number;
			reading1Control.setInput(appendUnit(input, unit1));
			// For monitor 18, setting either value recomputes and shows the other.
			if (monitorId == 18) {
				convertPressureValue(reading1Value, true);
			}
			break;
		case R.id.measurement_reading2_textcontrol:
			reading2Value = number;
			reading2Control.setInput(appendUnit(input, unit2));
			if (monitorId == 18) {
				convertPressureValue(reading2Value, false);
			}
			break;
		case R.id.measurement_reading3_textcontrol:
			reading3Value = number;
			reading3Control.setInput(appendUnit(input, unit3));
			break;
		case R.id.measurement_reading4_textcontrol:
			reading4Value = number;
			reading4Control.setInput(appendUnit(input, unit4));
			break;
		case R.id.measurement_exercise_max_heartrate_textcontrol:
			maxHeartRate = number;
			maxHeartRateControl.setInput(appendUnit(input,
					heartRateUnit));
			break;
		case R.id.measurement_exercise_min_heartrate_textcontrol:
			minHeartRate = number;
			minHeartRateControl.setInput(appendUnit(input,
					heartRateUnit));
			break;
		case R.id.measurement_exercise_avg_heartrate_textcontrol:
			avgHeartRate = number;
			avgHeartRateControl.setInput(appendUnit(input,
					heartRateUnit));
			break;
		case R.id.measurement_exercise_max_speed_textcontrol:
			maxSpeed = number;
			maxSpeedControl.setInput(appendUnit(input, speedUnit));
			break;
		case R.id.measurement_exercise_avg_speed_textcontrol:
			avgSpeed = number;
			avgSpeedControl.setInput(appendUnit(input, speedUnit));
			break;
		// Nutrients are kept as entered in grams, and saveReading scales them down by 1000 when
		// storing.
		case R.id.measurement_food_carbs_textcontrol:
			carbs = number;
			carbsControl.setInput(appendUnit(input, carbsUnit));
			break;
		case R.id.measurement_food_calories_textcontrol:
			calories = number;
			caloriesControl.setInput(appendUnit(input, caloriesUnit));
			break;
		case R.id.measurement_food_totalfat_textcontrol:
			totalFat = number;
			totalFatControl.setInput(appendUnit(input, totalFatUnit));
			break;
		case R.id.measurement_food_protein_textcontrol:
			protein = number;
			proteinControl.setInput(appendUnit(input, proteinUnit));
			break;
		}
	}

	@Override
	public void onOneNumberOneSelectDialogClick(int id, double number, int index) {
		// Dose and strength each come back as a value plus a unit index into medicationDoses or
		// strengthUnits, and are shown rounded to two places.
		switch (id) {
		case R.id.measurement_dose_textcontrol:
			medicationIndex = index;
			reading1Value = number;
			doseControl.setInput(AppUtil.doubleToStringRounded(number, 2) + " " + medicationDoses[medicationIndex]);
			break;
		case R.id.measurement_strength_textcontrol:
			strengthIndex = index;
			reading2Value = number;
			strengthControl.setInput(AppUtil.doubleToStringRounded(number, 2) + " " + strengthUnits[strengthIndex]);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Save closes the screen only when validation passes. Home returns RESULT_CANCELED with
		// the reading as it stands, and both cases still pass the item to super.
		case R.id.configuration_save:
			saveReading();
			break;
		case android.R.id.home:
			setResultWithReading(RESULT_CANCELED);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume records this class in AppConfig.MAIN_ACTIVITY and starts MFCService.
		// Starting a service that is already running just delivers another start command.
		AppConfig.MAIN_ACTIVITY = Measurement.class;
		startService(new Intent(this, MFCService.class));
	}

	/**
	 * Takes the same path as the save menu item, and its View parameter lets a layout onClick
	 * attribute call it.
	 */
	public void onSave(View view) {
		saveReading();
	}

	@Override
	public void onSelectDialogClick(int id, int index) {
		// The id of the control that opened the chooser picks which index field and display to
		// update. Remarks and medication index their arrays directly.
		switch (id) {
		case R.id.measurement_exercise_description_textcontrol:
			exerciseDescriptionIndex = index;
			exerciseDescriptionControl
					.setInput(getOptionOrDefault(exerciseDescriptions,
									exerciseDescriptionIndex));
			break;
		case R.id.measurement_insulin_textcontrol:
			insulinTypeIndex = index;
			insulinControl.setInput(getOptionOrDefault(insulinTypes, insulinTypeIndex));
			break;
		case R.id.measurement_category_textcontrol:
			categoryIndex = index;
			categoryControl.setInput(AppUtil.getCategoryName(this, monitorId, categoryIndex));
			break;
		case R.id.measurement_remarks_textcontrol:
			remarksIndex = index;
			remarksControl.setInput(remarkOptions[index]);
			break;
		case R.id.measurement_medication_textcontrol:
			medicationTypeIndex = index;
			medicationControl.setInput(medicationTypes[index]);
			break;
		}
	}

	@Override
	public void onSelectImageDialogClick(int id, int index) {
		// Food uses this chooser for serving size, and every other monitor uses it for the
		// category index, shown by its name.
		switch (id) {
		case R.id.measurement_imagecategory_textcontrol:
			switch (monitorId) {
			case 15:
				servingSizeIndex = index;
				imageCategoryControl.setInput(servingSizes[servingSizeIndex]);
				break;
			default:
				categoryIndex = index;
				imageCategoryControl.setInput(AppUtil.getCategoryName(this, monitorId, categoryIndex));
				break;
			}
			break;
		}
	}

	@Override
	public void onThreeIntegersDialogClick(int id, String sysInput, String diaInput,
			String pulseInput, double sys, double dia, double pulse) {

		// Values go into the generic fields as systolic, diastolic and pulse, and saveReading
		// later moves them into the blood-pressure slot layout. The id is not checked.
		reading1Value = sys;
		reading2Value = dia;
		reading3Value = pulse;
		
		String inputString = "";
		// Uses the same format rule as onCreate: with pulse when systolic and pulse are above
		// zero, without pulse when only systolic is, otherwise empty.
		if ((sys > 0.0) && (pulse > 0.0)) { // blood pressure with pulse
			inputString = 
					String.format(getString(R.string.format_sys_dia_bpm), 
							sysInput, diaInput, unit1, 
							pulseInput, unit3);
		} else {
			if (sys > 0.0) { // without pulse
				inputString = 
						String.format(getString(R.string.format_bloodpressure), 
								sysInput, diaInput, unit1);
			}
		} 
		sysDiaControl.setInput(inputString);

	}

	@Override
	public void onThreeNumbersDialogClick(int id, String string1,
			String string2, String string3, long millis) {
		// Only the duration value is used, and the three text parts and the id are ignored. The
		// display is rebuilt with AppUtil.formatSeconds, as in onCreate.
		durationMillis = millis;
		durationControl
				.setInput(AppUtil.formatSeconds(millis));
	}
}
