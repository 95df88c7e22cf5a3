/*
 * Edits the settings of a single monitor type, chosen by an int extra on the starting intent, and
 * writes them back to DataStore. onResume reads the stored MeasurementType into fields, using
 * first-time defaults where the screen is opened for the first time. It then binds every control
 * and shows, hides and labels them per type. Dialog callbacks change the fields and redraw the
 * labels through refreshThresholds. saveConfiguration copies the fields into the MeasurementType
 * again: from the Save item it validates first, and from onPause it saves without checks. A unit
 * change converts the thresholds on screen at once and starts a background task with the old unit,
 * new unit and type.
 */
package com.talmeria.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.PersonProfile;
import com.talmeria.gui.OneNumberDialogListener;
import com.talmeria.gui.OnCheckedChangeClickListener;
import com.talmeria.gui.OnSwitchClickListener;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.gui.SwitchControl;
import com.talmeria.gui.TextControl;
import com.talmeria.gui.TwoNumbersDialogListener;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

/**
 * Implements the dialog and click callbacks itself, so the dialogs and the premium prompt report
 * straight back into this activity's fields.
 */
public class SettingMonitor extends SherlockFragmentActivity implements OnClickListener, TwoNumbersDialogListener,
		OneNumberDialogListener, SingleChoiceListener {

	/**
	 * Returns an empty label for 0 so an unset threshold shows blank. Otherwise it joins the
	 * double's default text and the unit, e.g. 72 with unit u gives "72.0 u".
	 */
	private static String formatWithUnit(double value, String unit) {
		return value == 0 ? "" : value + " " + unit;
	}

	private ActionBar actionBar;
	private SwitchControl activeSwitch;
	RelativeLayout analysisLayout;
	private SwitchControl analysisSwitch;
	private SwitchControl asthmaPlanSwitch;
	private SwitchControl audioSwitch;
	private TextControl audioCoachControl;
	private TextControl asthmaPlanControl;
	SwitchControl autoRecordSwitch;
	private SwitchControl keepScreenOnSwitch;
	SwitchControl continuousSwitch;
	private TextControl diabetesControl;
	private TextControl greenZoneControl;
	private TextControl heightControl;
	private TextControl insulinControl;
	DataStore dataStore;
	FragmentManager fragmentManager;
	private SwitchControl gpsSwitch;
	private SwitchControl goalsSwitch;
	private TextControl maxValueControl;
	private TextControl minValueControl;
	/**
	 * Display name looked up from the monitors array at index monitorType.
	 */
	String monitorName;
	private boolean monitorActive;
	/**
	 * Monitor type index taken from the intent extra. It drives every per-type switch here and is
	 * the key passed to getMonitor2 and putMonitor.
	 */
	int monitorType;
	private boolean gpsEnabled;
	private boolean goalsEnabled;
	private boolean keepScreenOnEnabled;
	private boolean audioEnabled;
	private boolean analysisEnabled;
	private boolean continuousEnabled;
	private boolean autoRecordEnabled;
	private boolean asthmaPlanEnabled;
	/**
	 * True while defaults should replace stored values in onResume; onPause clears it after the
	 * first save.
	 */
	private boolean firstTime;
	/**
	 * When set, the active switch is hidden, so the monitor's on/off state cannot be changed from
	 * this screen.
	 */
	private boolean fromConfiguration;
	private boolean reminderOn;
	int diabetesType;
	private RelativeLayout exerciseLayout;
	private TextControl prescriptionControl;
	TextControl recordIntervalControl;
	private SwitchControl reminderSwitch;
	private RelativeLayout asthmaLayout;
	private TextControl redZoneControl;
	private TextControl sensorsControl;
	private RelativeLayout continuousLayout;
	double strideLength;
	int reminderHours;
	private TextControl strideControl;
	private TextControl targetValueControl;
	private TextControl unitsControl;
	PersonProfile userProfile;
	/**
	 * Unit text picked by refreshThresholds for the selected unit; it is set here but not read in
	 * this activity.
	 */
	String unitLabel;
	/**
	 * Selected unit index. It indexes unitOptions and is compared with the stored unit1 on save to
	 * decide whether readings need converting.
	 */
	int unitIndex;
	private TextControl yellowZoneControl;
	/**
	 * Shared listener objects, built once with this activity and attached to controls again on
	 * each onResume.
	 */
	OnTextControlClickListener textClickListener = new ConfigurationClickListener(this);
	OnSwitchClickListener switchClickListener = new ReminderSwitchClickListener(this);
	OnCheckedChangeClickListener checkedChangeListener = new SwitchCheckListener(this);

	/**
	 * Thresholds in the currently selected unit. A value of 0 means unset, shows as blank, and
	 * fails the save check when analysis is on.
	 */
	double minValue, maxValue, targetValue;
	int greenZone, yellowZone, recordInterval;
	/**
	 * Per-type scale settings assigned in onResume's type switch; types without an assignment keep
	 * earlier values.
	 */
	double scaleMin, scaleMax, scaleStep, scaleLimit;

	/**
	 * Labels indexed by unitIndex and diabetesType. They are created in onResume only for types
	 * that use them, so they stay null for other types.
	 */
	String[] unitOptions;
	String[] diabetesOptions;

	/**
	 * Redraws the threshold labels and converts the threshold fields from oldUnit to newUnit.
	 * onResume and the number dialog call it with the same unit on both sides, which only
	 * refreshes the text. The units dialog passes old and new, so values change.
	 */
	private void refreshThresholds(int oldUnit, int newUnit) {
		switch (monitorType) {
		// Exercise always uses centimetres or feet; every other type takes the label from
		// unitOptions, checking bounds because unitOptions may be null or shorter.
		case 9:
			unitLabel = newUnit == 0 ? getString(R.string.unit_centimeters) : getString(R.string.unit_feet);
			break;
		default:
			try {
				if (unitOptions != null && newUnit < unitOptions.length) {
					unitLabel = unitOptions[newUnit];
				}
			} catch (Exception e) {
				Log.e("MFC", "SettingMonitor: updateThresholdValuesAndUnits: ", e);
			}
			break;
		}

		// For converting types, each label is built from the value still in the old unit with both
		// units passed in. Only after that is the field overwritten, so reordering these pairs
		// would convert twice or format the wrong value.
		switch (monitorType) {
		case 0: // weight
			maxValueControl.setInput(AppUtil.formatWeight(this, oldUnit, newUnit, maxValue));
			maxValue = AppUtil.convertWeight(oldUnit, newUnit, maxValue);
			minValueControl.setInput(AppUtil.formatWeight(this, oldUnit, newUnit, minValue));
			minValue = AppUtil.convertWeight(oldUnit, newUnit, minValue);
			targetValueControl.setInput(AppUtil.formatWeight(this, oldUnit, newUnit, targetValue));
			targetValue = AppUtil.convertWeight(oldUnit, newUnit, targetValue);
			break;
		case 1: // blood pressure
			maxValueControl.setInput(AppUtil.getUnitName(this, oldUnit, newUnit, maxValue));
			maxValue = AppUtil.convertPressure(oldUnit, newUnit, maxValue);
			minValueControl.setInput(AppUtil.getUnitName(this, oldUnit, newUnit, minValue));
			minValue = AppUtil.convertPressure(oldUnit, newUnit, minValue);
			targetValueControl.setInput(AppUtil.getUnitName(this, oldUnit, newUnit, targetValue));
			targetValue = AppUtil.convertPressure(oldUnit, newUnit, targetValue);
			break;
		case 2: // blood glucose
			maxValueControl.setInput(AppUtil.formatGlucose(this, oldUnit, newUnit, maxValue));
			maxValue = AppUtil.convertGlucose(oldUnit, newUnit, maxValue, false);
			minValueControl.setInput(AppUtil.formatGlucose(this, oldUnit, newUnit, minValue));
			minValue = AppUtil.convertGlucose(oldUnit, newUnit, minValue, false);
			targetValueControl.setInput(AppUtil.formatGlucose(this, oldUnit, newUnit, targetValue));
			targetValue = AppUtil.convertGlucose(oldUnit, newUnit, targetValue, false);
			break;
		case 3: // SpO2
			// SpO2, cardio, respiration, asthma and intraocular pressure have no unit choice, so
			// their values are only reformatted and never converted.
			minValueControl.setInput(formatWithUnit(minValue, getString(R.string.unit_sp02)));
			break;
		case 4: // cardio
			maxValueControl.setInput(formatWithUnit(maxValue, getString(R.string.unit_pulse)));
			minValueControl.setInput(formatWithUnit(minValue, getString(R.string.unit_pulse)));
			targetValueControl.setInput(formatWithUnit(targetValue, getString(R.string.unit_pulse)));
			break;
		case 5: // temperature
			maxValueControl.setInput(AppUtil.formatTemperature(this, oldUnit, newUnit, maxValue));
			maxValue = AppUtil.convertTemperature(oldUnit, newUnit, maxValue);
			minValueControl.setInput(AppUtil.formatTemperature(this, oldUnit, newUnit, minValue));
			minValue = AppUtil.convertTemperature(oldUnit, newUnit, minValue);
			targetValueControl.setInput(AppUtil.formatTemperature(this, oldUnit, newUnit, targetValue));
			targetValue = AppUtil.convertTemperature(oldUnit, newUnit, targetValue);
			break;
		case 6: // respiration
			maxValueControl.setInput(formatWithUnit(maxValue, getString(R.string.unit_respiration)));
			minValueControl.setInput(formatWithUnit(minValue, getString(R.string.unit_respiration)));
			targetValueControl.setInput(formatWithUnit(targetValue, getString(R.string.unit_respiration)));
			break;
		case 7: // cholesterol
			maxValueControl.setInput(AppUtil.formatCholesterol(this, oldUnit, newUnit, maxValue));
			maxValue = AppUtil.convertCholesterol(oldUnit, newUnit, maxValue);
			minValueControl.setInput(AppUtil.formatCholesterol(this, oldUnit, newUnit, minValue));
			minValue = AppUtil.convertCholesterol(oldUnit, newUnit, minValue);
			targetValueControl.setInput(AppUtil.formatCholesterol(this, oldUnit, newUnit, targetValue));
			targetValue = AppUtil.convertCholesterol(oldUnit, newUnit, targetValue);
			sensorsControl.setVisibility(View.GONE);
			break;
		case 8: // asthma
			maxValueControl.setInput(formatWithUnit(maxValue, getString(R.string.unit_pef)));
			minValueControl.setInput(formatWithUnit(minValue, getString(R.string.unit_fev1)));
			targetValueControl.setInput(formatWithUnit(targetValue, getString(R.string.unit_fev6)));
			// Zones chain from the two percentages: with the first-time values 80 and 50 this
			// gives green 80 to 100, yellow 50 to 80 and red 0 to 50.
			greenZoneControl.setInput(formatZoneRange(greenZone, 100));
			yellowZoneControl.setInput(formatZoneRange(yellowZone, greenZone));
			redZoneControl.setInput(formatZoneRange(0, yellowZone));
			break;
		case 9: // exercise
			// Stride length is the only exercise value held here; it is converted with the height
			// converter and then relabelled in the new unit.
			strideLength = AppUtil.convertHeight(oldUnit, newUnit, strideLength);
			strideControl.setInput(strideLengthLabel(newUnit, strideLength));
			break;
		case 10: // intraocular pressure
			maxValueControl.setInput(formatWithUnit(maxValue, getString(R.string.unit_mmhg)));
			minValueControl.setInput(formatWithUnit(minValue, getString(R.string.unit_mmhg)));
			targetValueControl.setInput(formatWithUnit(targetValue, getString(R.string.unit_mmhg)));
			sensorsControl.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	// Converts the stored measurements of the given monitor type to the new unit.
	static void convertStoredMeasurements(SettingMonitor monitor, int newUnit, int type) {
		// Rewrites every stored reading of the given type for the current person into newUnit and
		// stores each one again. A reading whose unit1 already equals newUnit is skipped, so
		// running it twice leaves converted readings untouched. Types without a case, such as SpO2
		// or cardio, are left unchanged.
		switch (type) {
		case 0: // weight
			for (Reading measurement : monitor.dataStore.getReadingsForMonitor(DataStore.getPersonId(), type)) {
				// For weight, readings 1, 3 and 4 are each converted from their own unit field, so
				// mixed units within one record are handled.
				if (measurement.getUnit1() != newUnit) {
					double value1 = AppUtil.stringToDouble(measurement.getReading1());
					measurement.setReading1(AppUtil.formatOneDecimal(AppUtil.convertWeight(measurement.getUnit1(), newUnit,
							value1)));
					measurement.setUnit1(newUnit);
					double value3 = AppUtil.stringToDouble(measurement.getReading3());
					measurement.setReading3(AppUtil.formatOneDecimal(AppUtil.convertWeight(measurement.getUnit3(), newUnit,
							value3)));
					measurement.setUnit3(newUnit);
					double value4 = AppUtil.stringToDouble(measurement.getReading4());
					measurement.setReading4(AppUtil.formatOneDecimal(AppUtil.convertWeight(measurement.getUnit4(), newUnit,
							value4)));
					measurement.setUnit4(newUnit);
					monitor.dataStore.storeReading(measurement);
				}
			}
			break;
		case 1: // blood pressure
			// All three pressure values are converted from unit1, and unit1 is overwritten last.
			// Setting it earlier would make readings 3 and 4 appear to already be in the new unit.
			for (Reading measurement : monitor.dataStore.getReadingsForMonitor(DataStore.getPersonId(), type)) {
				if (measurement.getUnit1() != newUnit) {
					double value3 = AppUtil.stringToDouble(measurement.getReading3());
					measurement.setReading3(AppUtil.formatOneDecimal(AppUtil.convertPressure(measurement.getUnit1(),
							newUnit, value3)));
					measurement.setUnit3(newUnit);
					double value4 = AppUtil.stringToDouble(measurement.getReading4());
					measurement.setReading4(AppUtil.formatOneDecimal(AppUtil.convertPressure(measurement.getUnit1(),
							newUnit, value4)));
					measurement.setUnit4(newUnit);
					double value1 = AppUtil.stringToDouble(measurement.getReading1());
					measurement.setReading1(AppUtil.formatOneDecimal(AppUtil.convertPressure(measurement.getUnit1(),
							newUnit, value1)));
					measurement.setUnit1(newUnit);
					monitor.dataStore.storeReading(measurement);
				}
			}
			break;
		case 2: // blood glucose
			for (Reading measurement : monitor.dataStore.getReadingsForMonitor(DataStore.getPersonId(), type)) {
				if (measurement.getUnit1() != newUnit) {
					double value1 = AppUtil.stringToDouble(measurement.getReading1());
					measurement.setReading1(AppUtil.formatOneDecimal(AppUtil.convertGlucose(measurement.getUnit1(),
							newUnit, value1, true)));
					measurement.setUnit1(newUnit);
					double value3 = AppUtil.stringToDouble(measurement.getReading3());
					measurement.setReading3(AppUtil.formatOneDecimal(AppUtil.convertGlucose(measurement.getUnit3(),
							newUnit, value3, true)));
					measurement.setUnit3(newUnit);
					double value4 = AppUtil.stringToDouble(measurement.getReading4());
					measurement.setReading4(AppUtil.formatOneDecimal(AppUtil.convertGlucose(measurement.getUnit4(),
							newUnit, value4, true)));
					measurement.setUnit4(newUnit);
					monitor.dataStore.storeReading(measurement);
				}
			}
			break;
		// Temperature records only convert reading1; the other reading slots keep their text.
		case 5: // temperature
			for (Reading measurement : monitor.dataStore.getReadingsForMonitor(DataStore.getPersonId(), type)) {
				if (measurement.getUnit1() != newUnit) {
					double value1 = AppUtil.stringToDouble(measurement.getReading1());
					measurement.setReading1(AppUtil.formatOneDecimal(AppUtil.convertTemperature(measurement.getUnit1(),
							newUnit, value1)));
					measurement.setUnit1(newUnit);
					monitor.dataStore.storeReading(measurement);
				}
			}
			break;
		case 7: // cholesterol, between mmol/L and mg/dL
			for (Reading measurement : monitor.dataStore.getReadingsForMonitor(DataStore.getPersonId(), type)) {
				if (measurement.getUnit1() != newUnit) {
					// The direction is chosen from unit1 alone, and all four units are then set to
					// newUnit. For example, reading1 "5.0" with unit1 0 becomes 5.0 × 38.6598 =
					// 193.299, stored rounded to two decimals. Reading4 uses its own factor,
					// 88.57.
					if (measurement.getUnit1() == 0) {
						measurement.setReading1(AppUtil.doubleToStringRounded(AppUtil.stringToDouble(measurement.getReading1()) * 38.6598, 2));
						measurement.setUnit1(newUnit);
						measurement.setReading2(AppUtil.doubleToStringRounded(AppUtil.stringToDouble(measurement.getReading2()) * 38.6598, 2));
						measurement.setUnit2(newUnit);
						measurement.setReading3(AppUtil.doubleToStringRounded(AppUtil.stringToDouble(measurement.getReading3()) * 38.6598, 2));
						measurement.setUnit3(newUnit);
						measurement.setReading4(AppUtil.doubleToStringRounded(AppUtil.stringToDouble(measurement.getReading4()) * 88.57, 2));
						measurement.setUnit4(newUnit);
					} else {
						measurement.setReading1(AppUtil.doubleToStringRounded(AppUtil.stringToDouble(measurement.getReading1()) / 38.6598, 2));
						measurement.setUnit1(newUnit);
						measurement.setReading2(AppUtil.doubleToStringRounded(AppUtil.stringToDouble(measurement.getReading2()) / 38.6598, 2));
						measurement.setUnit2(newUnit);
						measurement.setReading3(AppUtil.doubleToStringRounded(AppUtil.stringToDouble(measurement.getReading3()) / 38.6598, 2));
						measurement.setUnit3(newUnit);
						measurement.setReading4(AppUtil.doubleToStringRounded(AppUtil.stringToDouble(measurement.getReading4()) / 88.57, 2));
						measurement.setUnit4(newUnit);
					}
					monitor.dataStore.storeReading(measurement);
				}
			}
			break;
		case 9: // exercise
			for (Reading measurement : monitor.dataStore.getReadingsForMonitor(DataStore.getPersonId(), type)) {
				if (measurement.getUnit1() != newUnit) {
					// The total distance in reading17 is converted from unit3 and rewritten with a
					// km or mile suffix. Readings 11 to 13 are converted from unit2, and no unit
					// is changed until all source units have been read.
					double distance = AppUtil.convertDistance(measurement.getUnit3(), newUnit,
							AppUtil.stringToDouble(measurement.getReading17()));
					String unit = newUnit == 0 ? monitor.getString(R.string.unit_km)
							: monitor.getString(R.string.unit_mile);
					measurement.setReading17(AppUtil.formatOneDecimal(distance) + " " + unit);
					measurement.setReading11(AppUtil.formatOneDecimal(AppUtil.convertDistance(measurement.getUnit2(), newUnit,
							AppUtil.stringToDouble(measurement.getReading11()))));
					measurement.setReading12(AppUtil.formatOneDecimal(AppUtil.convertDistance(measurement.getUnit2(), newUnit,
							AppUtil.stringToDouble(measurement.getReading12()))));
					measurement.setReading13(AppUtil.formatOneDecimal(AppUtil.convertDistance(measurement.getUnit2(), newUnit,
							AppUtil.stringToDouble(measurement.getReading13()))));
					// All three unit fields are updated together so the record is seen as
					// converted on the next check of unit1.
					measurement.setUnit1(newUnit);
					measurement.setUnit2(newUnit);
					measurement.setUnit3(newUnit);
					monitor.dataStore.storeReading(measurement);
				}
			}
			break;
		case 17: // ostomy
			// Ostomy and HbA1c each convert only reading1, using the fluid-volume and offset
			// converters respectively.
			for (Reading measurement : monitor.dataStore.getReadingsForMonitor(DataStore.getPersonId(), type)) {
				if (measurement.getUnit1() != newUnit) {
					double value1 = AppUtil.stringToDouble(measurement.getReading1());
					measurement.setReading1(AppUtil.formatOneDecimal(AppUtil.convertFluidVolume(measurement.getUnit1(), newUnit,
							value1)));
					measurement.setUnit1(newUnit);
					monitor.dataStore.storeReading(measurement);
				}
			}
			break;
		case 18: // HbA1c
			for (Reading measurement : monitor.dataStore.getReadingsForMonitor(DataStore.getPersonId(), type)) {
				if (measurement.getUnit1() != newUnit) {
					double value1 = AppUtil.stringToDouble(measurement.getReading1());
					measurement.setReading1(AppUtil.formatOneDecimal(AppUtil.convertUnitsWithOffset(measurement.getUnit1(), newUnit,
							value1)));
					measurement.setUnit1(newUnit);
					monitor.dataStore.storeReading(measurement);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 0 means no recording. Otherwise the token 991 in the resource text is replaced with the
	 * interval, e.g. 5 replaces 991 with "5".
	 */
	private String recordIntervalLabel(int interval) {
		return interval == 0 ? getString(R.string.do_not_record) : getString(R.string.record_every_time).replace("991",
				Integer.toString(interval));
	}

	/**
	 * Called with true from the Save item, which validates, shows a toast and returns without
	 * saving on a problem. Called with false from onPause, which skips all checks and always
	 * writes. The profile is saved along with the monitor, which is how a height entered in the
	 * two-number dialog is persisted.
	 */
	private void saveConfiguration(boolean showProblemWarnings) {
		boolean problem = false;

		if (showProblemWarnings) {
			// Thresholds are only required when the monitor is both active and analysed. Max is
			// checked before min, so only one toast shows at a time.
			if (analysisSwitch.isSwitchOn() && activeSwitch.isSwitchOn()) {
				if (maxValue == 0) {
					problem = true;
					AppUtil.showToast(this, getString(R.string.please_enter_the_max_threshold_value));
				} else if (minValue == 0) {
					problem = true;
					AppUtil.showToast(this, getString(R.string.please_enter_the_min_threshold_value));
				}
			}
			if (problem) {
				return;
			}
		}

		boolean saveRequired = false;

		// Continuous recording needs a non-zero interval, but only when saving from the menu.
		if (showProblemWarnings && continuousSwitch.isSwitchOn() && recordInterval == 0) {
			AppUtil.showToast(this, getString(R.string.please_enter_recording_interval));
			return;
		}

		// The stored record is fetched and overwritten field by field, so anything not set below
		// keeps its stored value.
		MeasurementType measurementType = dataStore.getMonitor2(monitorType);

		try {
			measurementType.setMonitorId(monitorType);
			measurementType.setPersonId(DataStore.getPersonId());
			measurementType.setActive(activeSwitch.isSwitchOn());
			measurementType.setVoiceActivated(audioSwitch.isSwitchOn());
			measurementType.setReminderActive(reminderSwitch.isSwitchOn());
			measurementType.setOutputShown(analysisSwitch.isSwitchOn());
			measurementType.setMaxValue(AppUtil.formatOneDecimal(maxValue));
			measurementType.setMinValue(AppUtil.formatOneDecimal(minValue));
			measurementType.setTargetValue(AppUtil.formatOneDecimal(targetValue));
			measurementType.setActionPlanActive(asthmaPlanSwitch.isSwitchOn());
			// The asthma zone percentages are stored as text settings.
			measurementType.setSetting13(AppUtil.safeIntToString(greenZone));
			measurementType.setSetting14(AppUtil.safeIntToString(yellowZone));
			measurementType.setSetting15(AppUtil.safeIntToString(yellowZone));
			dataStore.saveProfile(userProfile, false);
			measurementType.setContinuous(continuousSwitch.isSwitchOn());
			measurementType.setRecordingInterval(recordInterval);
			measurementType.setAutoRecording(autoRecordSwitch.isSwitchOn());
			measurementType.setGpsActive(gpsSwitch.isSwitchOn());
			measurementType.setScreenOn(keepScreenOnSwitch.isSwitchOn());
			measurementType.setGoalsShown(goalsSwitch.isSwitchOn());
			// Stride is rounded to one decimal before being formatted for storage.
			measurementType.setSetting4(AppUtil.formatOneDecimal(AppUtil.roundDecimals(strideLength, 1)));
			measurementType.setDiabetesInterval(diabetesType);
			measurementType.setUnit9(reminderHours);

			// Must be read before setUnit1 below overwrites the stored unit. The task receives old
			// unit, new unit and type in that order.
			boolean unitChanged = measurementType.getUnit1() != unitIndex;
			if (unitChanged) {
				// stored measurements are converted to the new unit in the background
				new SettingMonitorSaveTask(this, (byte) 0).execute(new Integer[] {measurementType.getUnit1(), unitIndex,
						monitorType});
			}
			// A unit change is the only thing that marks a save as needing follow-up, and it
			// affects both the result code and whether the screen closes.
			saveRequired = unitChanged;
			measurementType.setUnit1(unitIndex);
			dataStore.putMonitor(measurementType, true);

			// Result codes: 2 when active and the unit changed, 0 when inactive, 1 when active
			// with no unit change.
			if (activeSwitch.isSwitchOn() && saveRequired) {
				setResult(2);
			} else if (!activeSwitch.isSwitchOn()) {
				setResult(0);
			} else {
				setResult(1);
			}

			// Only a menu save with no unit change closes the screen; saves from onPause never
			// call finish here.
			if (showProblemWarnings && !saveRequired) {
				finish();
			}
		} catch (Exception ex) {
			Log.e("MFC", "MonitorConfiguration:OnSave()", ex);
			finish();
		}
	}

	/**
	 * 0 shows the stride description prompt instead of a value, e.g. 75.0 with unit index 0 gives
	 * "75.0" followed by the centimetre label.
	 */
	private String strideLengthLabel(int unitIndex, double value) {
		String unitLabel = unitIndex == 0 ? getString(R.string.unit_centimeters)
				: getString(R.string.unit_feet);
		return value == 0 ? getString(R.string.show_stridelength_description) : value + " " + unitLabel;
	}

	/**
	 * Fills the zone format resource with start, end and the percent unit, in that argument order.
	 */
	private String formatZoneRange(int start, int end) {
		return String.format(getString(R.string.format_asthma_zones), start, end, getString(R.string.unit_percentage));
	}

	/**
	 * Closing by back, cancel or Up still passes through onPause, which saves without validation.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	public void onCancel(View view) {
		finish();
	}

	/**
	 * Registered on the continuous switch only when there is neither a premium license nor a valid
	 * trial; it opens the premium advantages screen.
	 */
	@Override
	public void onClick(View view) {

		if (!AppConfig.premiumLicense) {
			startActivity(new Intent(this, PremiumAdvantages.class));
		}
	}

	/**
	 * Reapplies the app's locale after a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtil.updateLocale2(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			setTheme(R.style.MFC_Theme);
			super.onCreate(savedInstanceState);

			setContentView(R.layout.setting_monitor);

			// A missing extras bundle throws here; the catch logs it and closes the screen.
			// Controls are not bound until onResume.
			monitorType = getIntent().getExtras().getInt("com.talmeria.activity.monitor");
			monitorName = AppUtil.getArrayItem(this, R.array.monitors, monitorType);
			firstTime = getIntent().getExtras().getBoolean("com.talmeria.activity.monitor.firsttime");
			fromConfiguration = getIntent().getExtras().getBoolean("com.talmeria.exercise.configuration");
			dataStore = DataStore.getInstance(this);
			userProfile = dataStore.getProfile2();
			fragmentManager = getSupportFragmentManager();
			actionBar = getSherlock().getActionBar();
			// On a first-time visit there is no Up arrow.
			actionBar.setDisplayHomeAsUpEnabled(!firstTime);
			actionBar.setTitle(R.string.setting_monitor);

			// Stores false under a key made of the monitor prefix, the type and the profile's
			// gender code. For example, type 2 gives "com.talmeria.activity.monitor2" followed by the
			// code.
			if (firstTime) {
				// The key is the monitor prefix, then the type, then the profile's person id. For
				// example, type 2 and person id 7 give "com.talmeria.activity.monitor27".
				String monitorFirstTimeKey = "com.talmeria.activity.monitor" + monitorType
						+ dataStore.getProfile2().getPersonId();

				SharedPreferences.Editor ed = getSharedPreferences("MyFitnessCompanionPrefs", Context.MODE_PRIVATE)
						.edit();
				ed.putBoolean(monitorFirstTimeKey, false);
				ed.commit();
			}

			// Keeps the soft keyboard hidden when the screen opens.
			getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch (Exception ex) {
			Log.e("MFC", "MonitorConfiguration: ", ex);
			finish();
		}
	}

	/**
	 * Adds the help and save items used by onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_help_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stores the number from the single-value dialog in the field matching the control's id.
	 * Integer fields truncate, e.g. 2.7 hours becomes 2. Only the reminder and interval labels are
	 * set directly; the others are redrawn by refreshThresholds below.
	 */
	@Override
	public void onOneNumberDialogClick(int editTextId, String editTextHint, double number) {
		switch (editTextId) {
		// Reminder hours share this callback with the thresholds and show next to the switch.
		case R.id.monitor_configuration_reminder_switchcontrol:
			reminderHours = (int) number;
			reminderSwitch.setInput(AppUtil.safeIntToString(reminderHours) + " " + getString(R.string.hours));
			break;
		case R.id.monitor_configuration_exercise_stride_textcontrol:
			strideLength = number;
			break;
		case R.id.monitor_configuration_maxvalue_textcontrol:
			maxValue = number;
			break;
		case R.id.monitor_configuration_minvalue_textcontrol:
			minValue = number;
			break;
		case R.id.monitor_configuration_targetvalue_textcontrol:
			targetValue = number;
			break;
		case R.id.monitor_configuration_recordinterval_textcontrol:
			recordInterval = (int) number;
			recordIntervalControl.setInput(recordIntervalLabel(recordInterval));
			break;
		case R.id.monitor_configuration_greenzone_textcontrol:
			greenZone = (int) number;
			break;
		case R.id.monitor_configuration_yellowzone_textcontrol:
			yellowZone = (int) number;
			break;
		default:
			break;
		}
		// Passing the same unit twice redraws labels without converting the values just entered.
		refreshThresholds(unitIndex, unitIndex);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.configuration_save:
			saveConfiguration(true);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveConfiguration(false);
		// The stored values now hold the edits, so later resumes must not apply the first-time defaults.
		firstTime = false;
	}

	/**
	 * Reloads the stored settings and rebuilds every control on each resume, so edits held only in
	 * fields are replaced by stored values. This is why onPause saves first.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Records this activity class in the shared config and starts the background service on
		// every resume.
		AppConfig.MAIN_ACTIVITY = SettingMonitor.class;

		startService(new Intent(this, MFCService.class));
		MeasurementType monitor = dataStore.getMonitor2(monitorType);
		// If the record is missing, all fields keep their previous or default values.
		if (monitor != null) {
			monitorActive = monitor.isActive();
			// First-time defaults: audio follows the profile, analysis and auto-record are off,
			// unit comes from the profile, the interval is 5, zones are 80 and 50, and reminder
			// hours are 2.
			audioEnabled = firstTime ? dataStore.getProfile2().isAudioActive() : monitor.isVoiceActivated();
			analysisEnabled = firstTime ? false : monitor.isOutputShown();
			continuousEnabled = monitor.isContinuous();
			autoRecordEnabled = firstTime ? false : monitor.isAutoRecording();
			asthmaPlanEnabled = monitor.isActionPlanActive();
			reminderOn = monitor.isReminderActive();
			minValue = AppUtil.stringToDouble(monitor.getMinValue());
			maxValue = AppUtil.stringToDouble(monitor.getMaxValue());
			targetValue = AppUtil.stringToDouble(monitor.getTargetValue());
			unitIndex = firstTime ? dataStore.getProfile2().getUnits() : monitor.getUnit1();
			diabetesType = monitor.getDiabetesInterval();
			recordInterval = firstTime ? 5 : monitor.getRecordingInterval();
			strideLength = AppUtil.stringToDouble(monitor.getSetting4());
			greenZone = firstTime ? 80 : AppUtil.stringToInt(monitor.getSetting13());
			yellowZone = firstTime ? 50 : AppUtil.stringToInt(monitor.getSetting14());
			gpsEnabled = monitor.isGpsActive();
			keepScreenOnEnabled = monitor.isScreenOn();
			goalsEnabled = monitor.isGoalsShown();
			reminderHours = firstTime ? 2 : monitor.getUnit9();
		}

		int type = monitorType;

		OnTextControlClickListener clickListener = textClickListener;

		activeSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_active_switchcontrol);
		activeSwitch.setHeader(getString(R.string.monitor));
		activeSwitch.setInput(getString(R.string.use_monitor_for_health_tracking));
		activeSwitch.setChecked(monitorActive);
		// Opened from configuration, the active switch is hidden and its checked state is still
		// what gets saved.
		activeSwitch.setVisibility(fromConfiguration ? View.GONE : View.VISIBLE);

		reminderSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_reminder_switchcontrol);
		reminderSwitch.setHeader(getString(R.string.reminder));
		// Zero reminder hours shows the reminder description instead of a count.
		reminderSwitch.setInput(reminderHours > 0 ? AppUtil.safeIntToString(reminderHours) + " "
				+ getString(R.string.hours) : getString(R.string.description_reminder));
		reminderSwitch.setChecked(reminderOn);
		reminderSwitch.setClickListener(switchClickListener);

		analysisLayout = (RelativeLayout) findViewById(R.id.monitor_configuration_analysis_relativelayout);
		// The analysis details block is only visible when analysis is enabled.
		analysisLayout.setVisibility(analysisEnabled ? View.VISIBLE : View.GONE);

		exerciseLayout = (RelativeLayout) findViewById(R.id.monitor_configuration_exercise_relativelayout);
		asthmaLayout = (RelativeLayout) findViewById(R.id.monitor_configuration_asthma_relativelayout);
		continuousLayout = (RelativeLayout) findViewById(R.id.monitor_configuration_continuous_relativelayout);

		analysisSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_analysis_switchcontrol);
		analysisSwitch.setHeader(getString(R.string.analyse_measurement));
		analysisSwitch.setInput(getString(R.string.analyse_measurement_description));
		analysisSwitch.setChecked(analysisEnabled);
		analysisSwitch.setCheckedChangeListener(checkedChangeListener);

		audioSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_audio_switchcontrol);
		audioSwitch.setHeader(getString(R.string.voice_feedback));
		audioSwitch.setInput(getString(R.string.voice_feedback_description));
		audioSwitch.setChecked(audioEnabled);
		audioSwitch.setCheckedChangeListener(checkedChangeListener);

		audioCoachControl = (TextControl) findViewById(R.id.monitor_configuration_audiocoach_textcontrol);
		audioCoachControl.setHeader(getString(R.string.audio_coach));
		audioCoachControl.setInput(AppConfig.premiumLicense ? getString(R.string.audio_coach_description)
				: getString(R.string.available_to_premium_subscribers));
		audioCoachControl.setClickListener(clickListener);

		autoRecordSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_autorecord_switchcontrol);
		autoRecordSwitch.setChecked(autoRecordEnabled);
		autoRecordSwitch.setHeader(getString(R.string.auto_record));
		autoRecordSwitch.setInput(getString(R.string.auto_record_description));

		continuousSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_continuous_switchcontrol);
		continuousSwitch.setHeader(getString(R.string.continuous));
		// A valid trial unlocks the continuous description as well as premium does.
		continuousSwitch.setInput(AppConfig.premiumLicense || AppUtil.isTrialValid(this)
				? getString(R.string.continuous_monitoring_description)
				: getString(R.string.available_to_premium_subscribers));
		continuousSwitch.setChecked(continuousEnabled);
		continuousSwitch.setCheckedChangeListener(checkedChangeListener);

		recordIntervalControl = (TextControl) findViewById(R.id.monitor_configuration_recordinterval_textcontrol);
		recordIntervalControl.setHeader(getString(R.string.record_interval));
		recordIntervalControl.setInput(recordIntervalLabel(recordInterval));
		recordIntervalControl.setClickListener(clickListener);

		sensorsControl = (TextControl) findViewById(R.id.monitor_configuration_sensors_textcontrol);
		sensorsControl.setHeader(getString(R.string.sensors_in_use));
		// Sensor status reflects whether a device is active for this type.
		sensorsControl.setInput(DataStore.isDeviceActive(type) ? getString(R.string.sensor_active)
				: getString(R.string.no_sensor_configured));
		sensorsControl.setClickListener(textClickListener);

		heightControl = (TextControl) findViewById(R.id.monitor_configuration_height_editcontrol);
		heightControl.setHeader(getString(R.string.user_general_height));
		// Height 0 shows a prompt; otherwise it is formatted in the profile's units, not the
		// monitor's.
		heightControl.setInput(userProfile.getHeight() == 0 ? getString(R.string.needed_for_calories)
				: AppUtil.formatHeight(this, userProfile.getUnits(), userProfile.getHeight()));
		heightControl.setClickListener(clickListener);

		asthmaPlanSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_asthmaplan_switchcontrol);
		asthmaPlanSwitch.setHeader(getString(R.string.asthma_action_plan));
		asthmaPlanSwitch.setInput(getString(R.string.asthma_action_plan_description));
		asthmaPlanSwitch.setChecked(asthmaPlanEnabled);

		maxValueControl = (TextControl) findViewById(R.id.monitor_configuration_maxvalue_textcontrol);
		maxValueControl.setHeader(getString(R.string.max));
		maxValueControl.setClickListener(clickListener);

		minValueControl = (TextControl) findViewById(R.id.monitor_configuration_minvalue_textcontrol);
		minValueControl.setHeader(getString(R.string.min));
		minValueControl.setClickListener(clickListener);

		targetValueControl = (TextControl) findViewById(R.id.monitor_configuration_targetvalue_textcontrol);
		targetValueControl.setHeader(getString(R.string.target));
		targetValueControl.setClickListener(clickListener);

		prescriptionControl = (TextControl) findViewById(R.id.monitor_configuration_prescription_textcontrol);
		prescriptionControl.setHeader(getString(R.string.medication_meds_cabinet));
		prescriptionControl.setInput(getString(R.string.medication_medication_description));
		prescriptionControl.setClickListener(clickListener);

		asthmaPlanControl = (TextControl) findViewById(R.id.monitor_configuration_asthmaplan_textcontrol);
		asthmaPlanControl.setHeader(getString(R.string.asthma_action_plan));
		asthmaPlanControl.setInput(getString(R.string.asthma_plan_description));
		asthmaPlanControl.setClickListener(clickListener);

		greenZoneControl = (TextControl) findViewById(R.id.monitor_configuration_greenzone_textcontrol);
		greenZoneControl.setHeader(getString(R.string.asthma_green_zone));
		greenZoneControl.setInput(formatZoneRange(greenZone, 100));
		greenZoneControl.setClickListener(clickListener);

		yellowZoneControl = (TextControl) findViewById(R.id.monitor_configuration_yellowzone_textcontrol);
		yellowZoneControl.setHeader(getString(R.string.asthma_yellow_zone));
		yellowZoneControl.setInput(formatZoneRange(yellowZone, greenZone));
		yellowZoneControl.setClickListener(clickListener);

		redZoneControl = (TextControl) findViewById(R.id.monitor_configuration_redzone_textcontrol);
		redZoneControl.setHeader(getString(R.string.asthma_red_zone));
		redZoneControl.setInput(formatZoneRange(0, yellowZone));

		unitsControl = (TextControl) findViewById(R.id.monitor_configuration_units_textcontrol);
		unitsControl.setHeader(getString(R.string.unit));
		unitsControl.setClickListener(clickListener);

		diabetesControl = (TextControl) findViewById(R.id.monitor_configuration_diabetes_textcontrol);
		diabetesControl.setHeader(getString(R.string.person_type));
		diabetesControl.setClickListener(clickListener);

		insulinControl = (TextControl) findViewById(R.id.monitor_configuration_insulin_textcontrol);
		insulinControl.setHeader(getString(R.string.insulin));
		insulinControl.setInput(getString(R.string.insulin_description));
		insulinControl.setClickListener(clickListener);

		strideControl = (TextControl) findViewById(R.id.monitor_configuration_exercise_stride_textcontrol);
		strideControl.setHeader(getString(R.string.stridelength));
		strideControl.setClickListener(clickListener);

		goalsSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_exercise_goals_switchcontrol);
		goalsSwitch.setHeader(getString(R.string.show_goals));
		goalsSwitch.setInput(getString(R.string.show_goals_description));
		goalsSwitch.setChecked(goalsEnabled);
		goalsSwitch.setCheckedChangeListener(checkedChangeListener);

		gpsSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_exercise_gps_switchcontrol);
		gpsSwitch.setHeader(getString(R.string.show_gps));
		gpsSwitch.setInput(getString(R.string.show_gps_description));
		gpsSwitch.setChecked(gpsEnabled);
		gpsSwitch.setCheckedChangeListener(checkedChangeListener);

		keepScreenOnSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_exercise_keepscreenon_switchcontrol);
		keepScreenOnSwitch.setHeader(getString(R.string.show_screen));
		keepScreenOnSwitch.setInput(getString(R.string.show_screen_description));
		keepScreenOnSwitch.setChecked(keepScreenOnEnabled);
		keepScreenOnSwitch.setCheckedChangeListener(checkedChangeListener);

		// Per-type setup of titles, headers, scales, unit labels and visibility. Types without a
		// case keep the layout defaults and do not set unitOptions, so refreshThresholds sets no
		// unit label for them.
		switch (type) {
		case 0:
			setTitle(getString(R.string.monitor_weight));
			maxValueControl.setHeader(getString(R.string.weight_max));
			minValueControl.setHeader(getString(R.string.weight_min));
			targetValueControl.setHeader(getString(R.string.weight_target));
			scaleStep = 1;
			scaleLimit = 600;
			scaleMin = 1;
			scaleMax = 800;
			unitOptions = new String[] { getString(R.string.unit_kg), getString(R.string.unit_lbs),
					getString(R.string.unit_st) };
			// unitIndex must be within the option count here; weight has three units, and
			// pressure, glucose, temperature, cholesterol and ostomy have two.
			unitsControl.setInput(unitOptions[unitIndex]);
			heightControl.setVisibility(View.VISIBLE);
			break;
		case 1:
			setTitle(getString(R.string.monitor_blood_pressure));
			maxValueControl.setHeader(getString(R.string.bloodpressure_max_systolic));
			minValueControl.setHeader(getString(R.string.bloodpressure_max_diastolic));
			targetValueControl.setVisibility(View.GONE);
			scaleStep = 1;
			scaleLimit = 200;
			scaleMin = 1;
			scaleMax = 400;
			// Blood pressure ignores the profile's unit on first visit and starts at index 0.
			unitIndex = firstTime ? 0 : unitIndex;
			unitOptions = new String[] { getString(R.string.unit_mmhg), getString(R.string.unit_kpa) };
			unitsControl.setInput(unitOptions[unitIndex]);
			break;
		case 2:
			setTitle(getString(R.string.monitor_blood_glucose));
			maxValueControl.setHeader(getString(R.string.bloodglucose_max));
			minValueControl.setHeader(getString(R.string.bloodglucose_min));
			targetValueControl.setHeader(getString(R.string.bloodglucose_target));
			unitOptions = new String[] { getString(R.string.unit_mmoll), getString(R.string.unit_mgdl) };
			unitsControl.setInput(unitOptions[unitIndex]);
			diabetesControl.setVisibility(View.VISIBLE);
			diabetesOptions = new String[] { getString(R.string.diabetes_no), getString(R.string.diabetes_early_diabetes), getString(R.string.diabetes_yes)};
			diabetesControl.setInput(diabetesOptions[diabetesType]);
			scaleStep = 1;
			scaleLimit = 400;
			scaleMin = 1;
			scaleMax = 400;
			reminderSwitch.setVisibility(View.VISIBLE);
			break;
		case 10:
			setTitle(getString(R.string.monitor_iop));
			maxValueControl.setHeader(getString(R.string.iop_max));
			minValueControl.setHeader(getString(R.string.iop_min));
			targetValueControl.setHeader(getString(R.string.iop_target));
			unitsControl.setVisibility(View.GONE);
			unitOptions = new String[] { getString(R.string.unit_mmhg) };
			scaleStep = 1;
			scaleLimit = 50;
			scaleMin = 1;
			scaleMax = 50;
			break;
		case 3:
			setTitle(getString(R.string.monitor_sp02));
			maxValueControl.setVisibility(View.GONE);
			// SpO2 has no max control, and max is fixed at 100. This keeps the non-zero max check
			// in saveConfiguration from blocking a save.
			maxValue = 100;
			minValueControl.setHeader(getString(R.string.sp02_min_level));
			targetValueControl.setVisibility(View.GONE);
			unitsControl.setVisibility(View.GONE);
			scaleStep = 10;
			scaleLimit = 100;
			unitOptions = new String[] { getString(R.string.unit_sp02) };
			// SpO2, temperature, respiration and arousal default to continuous on first visit. The
			// switch is only shown checked when a device is active for the type.
			continuousEnabled = firstTime ? true : continuousEnabled;
			continuousSwitch.setChecked(DataStore.isDeviceActive(type) ? continuousEnabled : false);
			continuousLayout.setVisibility(DataStore.isDeviceActive(type) ? View.VISIBLE : View.GONE);
			break;
		case 5:
			setTitle(getString(R.string.monitor_temperature));
			maxValueControl.setHeader(getString(R.string.temperature_max));
			minValueControl.setHeader(getString(R.string.temperature_min));
			targetValueControl.setHeader(getString(R.string.temperature_target));
			scaleStep = 1;
			scaleLimit = 200;
			scaleMin = 1;
			scaleMax = 200;
			unitOptions = new String[] { getString(R.string.unit_celcius), getString(R.string.unit_fahrenheit) };
			unitsControl.setInput(unitOptions[unitIndex]);
			continuousEnabled = firstTime ? true : continuousEnabled;
			continuousSwitch.setChecked(DataStore.isDeviceActive(type) ? continuousEnabled : false);
			continuousLayout.setVisibility(DataStore.isDeviceActive(type) ? View.VISIBLE : View.GONE);
			break;
		case 4:
			setTitle(getString(R.string.monitor_cardio));
			maxValueControl.setHeader(getString(R.string.heartrate_max));
			minValueControl.setHeader(getString(R.string.heartrate_min));
			targetValueControl.setVisibility(View.GONE);
			unitsControl.setVisibility(View.GONE);
			unitOptions = new String[] { getString(R.string.unit_pulse) };
			scaleStep = 1;
			scaleLimit = 300;
			scaleMin = 1;
			scaleMax = 300;
			continuousSwitch.setChecked(DataStore.isDeviceActive(type) ? continuousEnabled : false);
			continuousLayout.setVisibility(DataStore.isDeviceActive(type) ? View.VISIBLE : View.GONE);
			break;
		case 6:
			setTitle(getString(R.string.monitor_respiration));
			maxValueControl.setHeader(getString(R.string.respiration_max));
			minValueControl.setHeader(getString(R.string.respiration_min));
			targetValueControl.setHeader(getString(R.string.respiration_target));
			unitsControl.setVisibility(View.GONE);
			unitOptions = new String[] { getString(R.string.unit_respiration) };
			scaleStep = 1;
			scaleLimit = 100;
			scaleMin = 1;
			scaleMax = 100;
			continuousEnabled = firstTime ? true : continuousEnabled;
			continuousSwitch.setChecked(DataStore.isDeviceActive(type) ? continuousEnabled : false);
			continuousLayout.setVisibility(DataStore.isDeviceActive(type) ? View.VISIBLE : View.GONE);
			break;
		case 7:
			setTitle(getString(R.string.monitor_cholesterol));
			maxValueControl.setHeader(getString(R.string.cholesterol_max));
			minValueControl.setHeader(getString(R.string.cholesterol_min));
			targetValueControl.setHeader(getString(R.string.cholesterol_target));
			unitOptions = new String[] { getString(R.string.unit_mmoll), getString(R.string.unit_mgdl) };
			unitsControl.setInput(unitOptions[unitIndex]);
			scaleStep = 1;
			scaleLimit = 50;
			scaleMin = 1;
			scaleMax = 50;
			sensorsControl.setVisibility(View.GONE);
			break;
		case 8:
			setTitle(getString(R.string.monitor_asthma));
			maxValueControl.setHeader(getString(R.string.asthma_personal_best_pef));
			minValueControl.setHeader(getString(R.string.asthma_personal_best_fev1));
			targetValueControl.setHeader(getString(R.string.asthma_personal_best_fev6));
			asthmaLayout.setVisibility(View.VISIBLE);
			unitsControl.setVisibility(View.GONE);
			unitOptions = new String[] { getString(R.string.unit_fev1) };
			asthmaPlanSwitch.setVisibility(View.VISIBLE);
			scaleStep = 0;
			scaleLimit = 700;
			scaleMin = 0;
			scaleMax = 700;
			break;
		case 9:
			setTitle(getString(R.string.monitor_exercise));
			audioSwitch.setVisibility(View.GONE);
			analysisSwitch.setVisibility(View.GONE);
			analysisLayout.setVisibility(View.GONE);
			maxValueControl.setVisibility(View.GONE);
			minValueControl.setVisibility(View.GONE);
			targetValueControl.setVisibility(View.GONE);
			// Exercise forces analysis on with thresholds of 1, so the save check passes although
			// all threshold controls are hidden.
			analysisSwitch.setChecked(true);
			maxValue = 1;
			minValue = 1;
			audioCoachControl.setVisibility(View.VISIBLE);
			exerciseLayout.setVisibility(View.VISIBLE);
			unitsControl.setVisibility(View.GONE);
			// Exercise always takes its unit from the profile, overriding any stored unit, so a
			// differing stored unit triggers conversion on the next save.
			unitIndex = dataStore.getProfile2().getUnits();
			strideControl.setInput(strideLengthLabel(unitIndex, strideLength));
			break;
		case 28:
			setTitle(getString(R.string.monitor_posture));
			analysisSwitch.setVisibility(View.GONE);
			analysisLayout.setVisibility(View.GONE);
			analysisSwitch.setChecked(false);
			unitsControl.setVisibility(View.GONE);
			break;
		case 11:
			setTitle(getString(R.string.monitor_survey));
			activeSwitch.setInput(getString(R.string.isSurveyActivated));
			analysisSwitch.setVisibility(View.GONE);
			analysisLayout.setVisibility(View.GONE);
			analysisSwitch.setChecked(false);
			unitsControl.setVisibility(View.GONE);
			sensorsControl.setVisibility(View.GONE);
			break;
		case 19:
			setTitle(getString(R.string.monitor_medication));
			analysisSwitch.setVisibility(View.GONE);
			analysisLayout.setVisibility(View.GONE);
			analysisSwitch.setChecked(false);
			unitsControl.setVisibility(View.GONE);
			sensorsControl.setVisibility(View.GONE);
			prescriptionControl.setVisibility(View.VISIBLE);
			break;
		case 12:
			setTitle(getString(R.string.monitor_stool));
			analysisSwitch.setVisibility(View.GONE);
			analysisLayout.setVisibility(View.GONE);
			analysisSwitch.setChecked(false);
			unitsControl.setVisibility(View.GONE);
			sensorsControl.setVisibility(View.GONE);
			break;
		case 15:
			setTitle(getString(R.string.monitor_food));
			analysisSwitch.setVisibility(View.GONE);
			analysisLayout.setVisibility(View.GONE);
			analysisSwitch.setChecked(false);
			unitsControl.setVisibility(View.GONE);
			sensorsControl.setVisibility(View.GONE);
			break;
		case 14:
			setTitle(getString(R.string.monitor_insulin));
			analysisSwitch.setVisibility(View.GONE);
			analysisLayout.setVisibility(View.GONE);
			analysisSwitch.setChecked(false);
			unitsControl.setVisibility(View.GONE);
			insulinControl.setVisibility(View.VISIBLE);
			sensorsControl.setVisibility(View.GONE);
			break;
		case 16:
			setTitle(getString(R.string.monitor_arousal));
			analysisSwitch.setVisibility(View.GONE);
			analysisLayout.setVisibility(View.GONE);
			analysisSwitch.setChecked(false);
			unitsControl.setVisibility(View.GONE);
			continuousEnabled = firstTime ? true : continuousEnabled;
			break;
		case 17:
			setTitle(getString(R.string.monitor_ostomy));
			analysisSwitch.setVisibility(View.GONE);
			analysisLayout.setVisibility(View.GONE);
			analysisSwitch.setChecked(false);
			unitOptions = new String[] { getString(R.string.unit_ml), getString(R.string.unit_oz) };
			unitsControl.setInput(unitOptions[unitIndex]);
			sensorsControl.setVisibility(View.GONE);
			break;
		case 13:
			setTitle(getString(R.string.monitor_careplan));
			activeSwitch.setInput(getString(R.string.isCarePlanActivated));
			analysisSwitch.setVisibility(View.GONE);
			analysisLayout.setVisibility(View.GONE);
			analysisSwitch.setChecked(false);
			unitsControl.setVisibility(View.GONE);
			sensorsControl.setVisibility(View.GONE);
			break;
		case 18:
			setTitle(getString(R.string.monitor_hba1c));
			analysisSwitch.setVisibility(View.GONE);
			analysisLayout.setVisibility(View.GONE);
			analysisSwitch.setChecked(false);
			unitsControl.setVisibility(View.GONE);
			sensorsControl.setVisibility(View.GONE);
			diabetesControl.setVisibility(View.VISIBLE);
			diabetesOptions = new String[] { getString(R.string.diabetes_no), getString(R.string.diabetes_early_diabetes), getString(R.string.diabetes_yes)};
			diabetesControl.setInput(diabetesOptions[diabetesType]);
			break;
		}

		// Without a premium license or valid trial, continuous recording is forced off and
		// disabled, and tapping it opens the premium screen. This runs after the type switch so it
		// overrides any per-type continuous default.
		if (!AppConfig.premiumLicense && !AppUtil.isTrialValid(this)) {
			continuousEnabled = false;
			continuousSwitch.setChecked(false);
			continuousSwitch.setSwitchEnabled(false);
			continuousSwitch.setOnClickListener(this);
			recordIntervalControl.setVisibility(View.GONE);
			autoRecordSwitch.setVisibility(View.GONE);
		}

		// Draws the threshold labels now that unitOptions and the values are in place.
		refreshThresholds(unitIndex, unitIndex);
	}

	/**
	 * Handles the single-choice dialogs; ids other than the two listed are ignored.
	 */
	@Override
	public void onSelectDialogClick(int editTextId, int index) {
		switch (editTextId) {
		case R.id.monitor_configuration_units_textcontrol:
			// Must run before unitIndex is updated so the thresholds convert from the old unit to
			// the chosen one. Stored readings are converted only when the choice is saved.
			refreshThresholds(unitIndex, index);
			unitIndex = index;
			unitsControl.setInput(unitOptions[index]);
			break;
		case R.id.monitor_configuration_diabetes_textcontrol:
			// The index comes from the dialog and directly indexes diabetesOptions, which has
			// three entries.
			diabetesType = index;
			diabetesControl.setInput(diabetesOptions[index]);
			break;
		default:
			return;
		}
	}

	/**
	 * Height dialog result: the double sets the profile height, and the two text parts only build
	 * the label. The profile is written on the next save.
	 */
	@Override
	public void onTwoNumbersDialogClick(int textEditId, String number1, String number2, double doubleWeight) {

		userProfile.setHeight(doubleWeight);

		String value;
		// Metric labels use metres and centimetres. An empty first part shows only centimetres and
		// an empty second part shows only metres; both parts together give, e.g., "1" metres
		// followed by "75" centimetres.
		if (userProfile.getUnits() == 0) {
			if (number1.length() == 0) {
				value = String.format("%1$s%2$s", number2, getString(R.string.unit_centimeters));
			} else if (number2.length() == 0) {
				value = String.format("%1$s%2$s", number1, getString(R.string.unit_meter));
			} else {
				value = String.format("%1$s%2$s %3$s%4$s", number1, getString(R.string.unit_meter), number2,
						getString(R.string.unit_centimeters));
			}
		} else {
			// Imperial labels use feet and inches marks, e.g. "5" and "11" give 5' 11", and an
			// empty part drops that half.
			if (number1.length() == 0) {
				value = String.format("%1$s%2$s", number2, "\"");
			} else if (number2.length() == 0) {
				value = String.format("%1$s%2$s", number1, "'");
			} else {
				value = String.format("%1$s%2$s %3$s%4$s", number1, "'", number2, "\"");
			}
		}
		heightControl.setInput(value);
	}
}
