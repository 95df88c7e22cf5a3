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
import com.talmeria.data.Measurement;
import com.talmeria.data.MonitorSlot;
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
 * Settings screen for one monitor type, which the launching intent chooses. Every resume reloads
 * the monitor slot and rebuilds the controls. Edits are written back on pause and on explicit
 * save. A unit change also converts the stored measurements in the background.
 */
public class SettingMonitor extends SherlockFragmentActivity implements OnClickListener, TwoNumbersDialogListener,
		OneNumberDialogListener, SingleChoiceListener {

	/**
	 * Zero means not set and gives an empty summary. Any other value is followed by a space and
	 * the unit, so 120.0 shows as "120.0" then the unit.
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
	String monitorName;
	private boolean monitorActive;
	int monitorType;
	private boolean gpsEnabled;
	private boolean goalsEnabled;
	private boolean keepScreenOnEnabled;
	private boolean audioEnabled;
	private boolean analysisEnabled;
	private boolean continuousEnabled;
	private boolean autoRecordEnabled;
	private boolean asthmaPlanEnabled;
	private boolean firstTime;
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
	String unitLabel;
	int unitIndex;
	private TextControl yellowZoneControl;
	OnTextControlClickListener textClickListener = new ConfigurationClickListener(this);
	OnSwitchClickListener switchClickListener = new ReminderClickListener2(this);
	OnCheckedChangeClickListener checkedChangeListener = new SwitchCheckListener(this);

	/**
	 * Thresholds are held in the current unitIndex, and zero means not set.
	 */
	double minValue, maxValue, targetValue;
	int greenZone, yellowZone, recordInterval;
	double scaleMin, scaleMax, scaleStep, scaleLimit;

	String[] unitOptions;
	String[] diabetesOptions;

	/**
	 * Redraws unitLabel and the threshold summaries for the current type. Thresholds are converted
	 * from oldUnit to newUnit; calls with equal units only redraw.
	 */
	private void refreshThresholds(int oldUnit, int newUnit) {
		switch (monitorType) {
		case 9:
			unitLabel = newUnit == 0 ? getString(R.string.unit_centimeters) : getString(R.string.unit_feet);
			break;
		default:
			try {
				// Covers types that never set unitOptions and indexes beyond the array. In those
				// cases unitLabel keeps its previous value.
				if (unitOptions != null && newUnit < unitOptions.length) {
					unitLabel = unitOptions[newUnit];
				}
			} catch (Exception e) {
				Log.e("MFC", "SettingMonitor: updateThresholdValuesAndUnits: ", e);
			}
			break;
		}

		switch (monitorType) {
		case 0: // weight
			// Each summary is built from the value while it is still in oldUnit, and only then is
			// the field overwritten. Swapping a pair would give the formatter an already converted
			// value that it is told is in oldUnit.
			maxValueControl.setSummary(AppUtil.formatWeight(this, oldUnit, newUnit, maxValue));
			maxValue = AppUtil.convertWeight(oldUnit, newUnit, maxValue);
			minValueControl.setSummary(AppUtil.formatWeight(this, oldUnit, newUnit, minValue));
			minValue = AppUtil.convertWeight(oldUnit, newUnit, minValue);
			targetValueControl.setSummary(AppUtil.formatWeight(this, oldUnit, newUnit, targetValue));
			targetValue = AppUtil.convertWeight(oldUnit, newUnit, targetValue);
			break;
		case 1: // blood pressure
			maxValueControl.setSummary(AppUtil.formatBloodPressure(this, oldUnit, newUnit, maxValue));
			maxValue = AppUtil.convertBloodPressure(oldUnit, newUnit, maxValue);
			minValueControl.setSummary(AppUtil.formatBloodPressure(this, oldUnit, newUnit, minValue));
			minValue = AppUtil.convertBloodPressure(oldUnit, newUnit, minValue);
			targetValueControl.setSummary(AppUtil.formatBloodPressure(this, oldUnit, newUnit, targetValue));
			targetValue = AppUtil.convertBloodPressure(oldUnit, newUnit, targetValue);
			break;
		case 2: // blood glucose
			maxValueControl.setSummary(AppUtil.formatBloodGlucose(this, oldUnit, newUnit, maxValue));
			maxValue = AppUtil.convertBloodGlucose(oldUnit, newUnit, maxValue, false);
			minValueControl.setSummary(AppUtil.formatBloodGlucose(this, oldUnit, newUnit, minValue));
			minValue = AppUtil.convertBloodGlucose(oldUnit, newUnit, minValue, false);
			targetValueControl.setSummary(AppUtil.formatBloodGlucose(this, oldUnit, newUnit, targetValue));
			targetValue = AppUtil.convertBloodGlucose(oldUnit, newUnit, targetValue, false);
			break;
		case 3: // SpO2
			// SpO2, cardio, respiration, asthma and intraocular pressure have a single unit, so
			// their thresholds are relabelled and never converted.
			minValueControl.setSummary(formatWithUnit(minValue, getString(R.string.unit_sp02)));
			break;
		case 4: // cardio
			maxValueControl.setSummary(formatWithUnit(maxValue, getString(R.string.unit_pulse)));
			minValueControl.setSummary(formatWithUnit(minValue, getString(R.string.unit_pulse)));
			targetValueControl.setSummary(formatWithUnit(targetValue, getString(R.string.unit_pulse)));
			break;
		case 5: // temperature
			maxValueControl.setSummary(AppUtil.formatTemperature(this, oldUnit, newUnit, maxValue));
			maxValue = AppUtil.convertTemperature(oldUnit, newUnit, maxValue);
			minValueControl.setSummary(AppUtil.formatTemperature(this, oldUnit, newUnit, minValue));
			minValue = AppUtil.convertTemperature(oldUnit, newUnit, minValue);
			targetValueControl.setSummary(AppUtil.formatTemperature(this, oldUnit, newUnit, targetValue));
			targetValue = AppUtil.convertTemperature(oldUnit, newUnit, targetValue);
			break;
		case 6: // respiration
			maxValueControl.setSummary(formatWithUnit(maxValue, getString(R.string.unit_respiration)));
			minValueControl.setSummary(formatWithUnit(minValue, getString(R.string.unit_respiration)));
			targetValueControl.setSummary(formatWithUnit(targetValue, getString(R.string.unit_respiration)));
			break;
		case 7: // cholesterol
			maxValueControl.setSummary(AppUtil.formatCholesterol(this, oldUnit, newUnit, maxValue));
			maxValue = AppUtil.convertCholesterol(oldUnit, newUnit, maxValue);
			minValueControl.setSummary(AppUtil.formatCholesterol(this, oldUnit, newUnit, minValue));
			minValue = AppUtil.convertCholesterol(oldUnit, newUnit, minValue);
			targetValueControl.setSummary(AppUtil.formatCholesterol(this, oldUnit, newUnit, targetValue));
			targetValue = AppUtil.convertCholesterol(oldUnit, newUnit, targetValue);
			sensorsControl.setVisibility(View.GONE);
			break;
		case 8: // asthma
			maxValueControl.setSummary(formatWithUnit(maxValue, getString(R.string.unit_pef)));
			minValueControl.setSummary(formatWithUnit(minValue, getString(R.string.unit_fev1)));
			targetValueControl.setSummary(formatWithUnit(targetValue, getString(R.string.unit_fev6)));
			// The zones are contiguous percentage bands: green runs from greenZone to 100, yellow
			// from yellowZone to greenZone, and red from 0 to yellowZone. With the first-time
			// defaults that gives 80–100, 50–80 and 0–50.
			greenZoneControl.setSummary(formatZoneRange(greenZone, 100));
			yellowZoneControl.setSummary(formatZoneRange(yellowZone, greenZone));
			redZoneControl.setSummary(formatZoneRange(0, yellowZone));
			break;
		case 9: // exercise
			// Unlike the thresholds above, stride length is converted before its label is built.
			strideLength = AppUtil.convertStrideLength(oldUnit, newUnit, strideLength);
			strideControl.setSummary(strideLengthLabel(newUnit, strideLength));
			break;
		case 10: // intraocular pressure
			maxValueControl.setSummary(formatWithUnit(maxValue, getString(R.string.unit_mmhg)));
			minValueControl.setSummary(formatWithUnit(minValue, getString(R.string.unit_mmhg)));
			targetValueControl.setSummary(formatWithUnit(targetValue, getString(R.string.unit_mmhg)));
			sensorsControl.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	// Converts the stored measurements of the given monitor type to the new unit.
	static void convertStoredMeasurements(SettingMonitor monitor, int newUnit, int type) {
		// Only the types with a case here get their stored measurements converted; all other types
		// are left as they are. Each changed measurement is written back on its own with
		// updateMeasurement.
		switch (type) {
		case 0: // weight
			for (Measurement measurement : monitor.dataStore.getMeasurements(DataStore.getPersonId(), type)) {
				// A measurement whose unit1 already equals newUnit is skipped, so running the
				// conversion twice does not convert a value twice. value3 and value4 are converted
				// from their own units.
				if (measurement.getUnit1() != newUnit) {
					double value1 = AppUtil.stringToDouble(measurement.getValue1());
					measurement.setValue1(AppUtil.doubleToString(AppUtil.convertWeight(measurement.getUnit1(), newUnit,
							value1)));
					measurement.setUnit1(newUnit);
					double value3 = AppUtil.stringToDouble(measurement.getValue3());
					measurement.setValue3(AppUtil.doubleToString(AppUtil.convertWeight(measurement.getUnit3(), newUnit,
							value3)));
					measurement.setUnit3(newUnit);
					double value4 = AppUtil.stringToDouble(measurement.getValue4());
					measurement.setValue4(AppUtil.doubleToString(AppUtil.convertWeight(measurement.getUnit4(), newUnit,
							value4)));
					measurement.setUnit4(newUnit);
					monitor.dataStore.updateMeasurement(measurement);
				}
			}
			break;
		case 1: // blood pressure
			for (Measurement measurement : monitor.dataStore.getMeasurements(DataStore.getPersonId(), type)) {
				if (measurement.getUnit1() != newUnit) {
					double value3 = AppUtil.stringToDouble(measurement.getValue3());
					measurement.setValue3(AppUtil.doubleToString(AppUtil.convertBloodPressure(measurement.getUnit1(),
							newUnit, value3)));
					measurement.setUnit3(newUnit);
					double value4 = AppUtil.stringToDouble(measurement.getValue4());
					measurement.setValue4(AppUtil.doubleToString(AppUtil.convertBloodPressure(measurement.getUnit1(),
							newUnit, value4)));
					measurement.setUnit4(newUnit);
					// value1 is converted last because value3 and value4 are also converted from
					// getUnit1(). Setting unit1 earlier would make those later conversions see the
					// new unit and leave value3 and value4 unchanged.
					double value1 = AppUtil.stringToDouble(measurement.getValue1());
					measurement.setValue1(AppUtil.doubleToString(AppUtil.convertBloodPressure(measurement.getUnit1(),
							newUnit, value1)));
					measurement.setUnit1(newUnit);
					monitor.dataStore.updateMeasurement(measurement);
				}
			}
			break;
		case 2: // blood glucose
			for (Measurement measurement : monitor.dataStore.getMeasurements(DataStore.getPersonId(), type)) {
				if (measurement.getUnit1() != newUnit) {
					double value1 = AppUtil.stringToDouble(measurement.getValue1());
					measurement.setValue1(AppUtil.doubleToString(AppUtil.convertBloodGlucose(measurement.getUnit1(),
							newUnit, value1, true)));
					measurement.setUnit1(newUnit);
					double value3 = AppUtil.stringToDouble(measurement.getValue3());
					measurement.setValue3(AppUtil.doubleToString(AppUtil.convertBloodGlucose(measurement.getUnit3(),
							newUnit, value3, true)));
					measurement.setUnit3(newUnit);
					double value4 = AppUtil.stringToDouble(measurement.getValue4());
					measurement.setValue4(AppUtil.doubleToString(AppUtil.convertBloodGlucose(measurement.getUnit4(),
							newUnit, value4, true)));
					measurement.setUnit4(newUnit);
					monitor.dataStore.updateMeasurement(measurement);
				}
			}
			break;
		case 5: // temperature
			for (Measurement measurement : monitor.dataStore.getMeasurements(DataStore.getPersonId(), type)) {
				if (measurement.getUnit1() != newUnit) {
					double value1 = AppUtil.stringToDouble(measurement.getValue1());
					measurement.setValue1(AppUtil.doubleToString(AppUtil.convertTemperature(measurement.getUnit1(),
							newUnit, value1)));
					measurement.setUnit1(newUnit);
					monitor.dataStore.updateMeasurement(measurement);
				}
			}
			break;
		case 7: // cholesterol, between mmol/L and mg/dL
			for (Measurement measurement : monitor.dataStore.getMeasurements(DataStore.getPersonId(), type)) {
				if (measurement.getUnit1() != newUnit) {
					// Unit 0 is mmol/L, so going to mg/dL multiplies and any other unit divides;
					// the branch relies on there being only two units. For example, 5.0 × 38.6598
					// = 193.299, stored as 193.3 after rounding to 2 places. value4 uses its own
					// factor of 88.57.
					if (measurement.getUnit1() == 0) {
						measurement.setValue1(AppUtil.round(AppUtil.stringToDouble(measurement.getValue1()) * 38.6598, 2));
						measurement.setUnit1(newUnit);
						measurement.setValue2(AppUtil.round(AppUtil.stringToDouble(measurement.getValue2()) * 38.6598, 2));
						measurement.setUnit2(newUnit);
						measurement.setValue3(AppUtil.round(AppUtil.stringToDouble(measurement.getValue3()) * 38.6598, 2));
						measurement.setUnit3(newUnit);
						measurement.setValue4(AppUtil.round(AppUtil.stringToDouble(measurement.getValue4()) * 88.57, 2));
						measurement.setUnit4(newUnit);
					} else {
						measurement.setValue1(AppUtil.round(AppUtil.stringToDouble(measurement.getValue1()) / 38.6598, 2));
						measurement.setUnit1(newUnit);
						measurement.setValue2(AppUtil.round(AppUtil.stringToDouble(measurement.getValue2()) / 38.6598, 2));
						measurement.setUnit2(newUnit);
						measurement.setValue3(AppUtil.round(AppUtil.stringToDouble(measurement.getValue3()) / 38.6598, 2));
						measurement.setUnit3(newUnit);
						measurement.setValue4(AppUtil.round(AppUtil.stringToDouble(measurement.getValue4()) / 88.57, 2));
						measurement.setUnit4(newUnit);
					}
					monitor.dataStore.updateMeasurement(measurement);
				}
			}
			break;
		case 9: // exercise
			for (Measurement measurement : monitor.dataStore.getMeasurements(DataStore.getPersonId(), type)) {
				if (measurement.getUnit1() != newUnit) {
					// Distance is converted from unit3 and the speeds from unit2. Units 1 to 3 are
					// overwritten only after every conversion has read its source unit. The km or
					// mile label is appended to the stored distance.
					double distance = AppUtil.convertDistance(measurement.getUnit3(), newUnit,
							AppUtil.stringToDouble(measurement.getDistance()));
					String unit = newUnit == 0 ? monitor.getString(R.string.unit_km)
							: monitor.getString(R.string.unit_mile);
					measurement.setDistance(AppUtil.doubleToString(distance) + " " + unit);
					measurement.setSpeed1(AppUtil.doubleToString(AppUtil.convertSpeed(measurement.getUnit2(), newUnit,
							AppUtil.stringToDouble(measurement.getSpeed1()))));
					measurement.setSpeed2(AppUtil.doubleToString(AppUtil.convertSpeed(measurement.getUnit2(), newUnit,
							AppUtil.stringToDouble(measurement.getSpeed2()))));
					measurement.setSpeed3(AppUtil.doubleToString(AppUtil.convertSpeed(measurement.getUnit2(), newUnit,
							AppUtil.stringToDouble(measurement.getSpeed3()))));
					measurement.setUnit1(newUnit);
					measurement.setUnit2(newUnit);
					measurement.setUnit3(newUnit);
					monitor.dataStore.updateMeasurement(measurement);
				}
			}
			break;
		case 17: // ostomy
			for (Measurement measurement : monitor.dataStore.getMeasurements(DataStore.getPersonId(), type)) {
				if (measurement.getUnit1() != newUnit) {
					double value1 = AppUtil.stringToDouble(measurement.getValue1());
					measurement.setValue1(AppUtil.doubleToString(AppUtil.convertVolume(measurement.getUnit1(), newUnit,
							value1)));
					measurement.setUnit1(newUnit);
					monitor.dataStore.updateMeasurement(measurement);
				}
			}
			break;
		case 18: // HbA1c
			for (Measurement measurement : monitor.dataStore.getMeasurements(DataStore.getPersonId(), type)) {
				if (measurement.getUnit1() != newUnit) {
					double value1 = AppUtil.stringToDouble(measurement.getValue1());
					measurement.setValue1(AppUtil.doubleToString(AppUtil.convertHba1c(measurement.getUnit1(), newUnit,
							value1)));
					measurement.setUnit1(newUnit);
					monitor.dataStore.updateMeasurement(measurement);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Zero means no recording. Otherwise the literal 991 in the resource text is replaced by the
	 * interval, so 5 puts "5" in its place.
	 */
	private String recordIntervalLabel(int interval) {
		return interval == 0 ? getString(R.string.do_not_record) : getString(R.string.record_every_time).replace("991",
				Integer.toString(interval));
	}

	private void saveConfiguration(boolean showProblemWarnings) {
		boolean problem = false;

		if (showProblemWarnings) {
			// Thresholds are required only when analysis and the monitor are both on, and zero
			// means not entered. Max is checked first, so a missing min is reported only once max
			// is set.
			if (analysisSwitch.isChecked() && activeSwitch.isChecked()) {
				if (maxValue == 0) {
					problem = true;
					AppUtil.showMessage(this, getString(R.string.please_enter_the_max_threshold_value));
				} else if (minValue == 0) {
					problem = true;
					AppUtil.showMessage(this, getString(R.string.please_enter_the_min_threshold_value));
				}
			}
			if (problem) {
				return;
			}
		}

		boolean saveRequired = false;

		// A non-zero interval is demanded only on an explicit save, so a pause can store
		// continuous monitoring with an interval of 0.
		if (showProblemWarnings && continuousSwitch.isChecked() && recordInterval == 0) {
			AppUtil.showMessage(this, getString(R.string.please_enter_recording_interval));
			return;
		}

		// Any exception from here on, including one from a missing monitor slot, is logged and
		// closes the screen.
		MonitorSlot measurementType = dataStore.getMonitor(monitorType);

		try {
			measurementType.setType(monitorType);
			measurementType.setPersonId(DataStore.getPersonId());
			measurementType.setActive(activeSwitch.isChecked());
			measurementType.setAudioEnabled(audioSwitch.isChecked());
			measurementType.setReminderOn(reminderSwitch.isChecked());
			measurementType.setAnalysisEnabled(analysisSwitch.isChecked());
			measurementType.setMaxValue(AppUtil.doubleToString(maxValue));
			measurementType.setMinValue(AppUtil.doubleToString(minValue));
			measurementType.setTargetValue(AppUtil.doubleToString(targetValue));
			measurementType.setAsthmaPlanEnabled(asthmaPlanSwitch.isChecked());
			measurementType.setGreenZone(AppUtil.intToString(greenZone));
			measurementType.setYellowZone(AppUtil.intToString(yellowZone));
			measurementType.setRedZone(AppUtil.intToString(yellowZone));
			// The profile is saved together with the monitor, so a height entered through the
			// two-number dialog is kept as well.
			dataStore.saveProfile(userProfile, false);
			measurementType.setContinuousEnabled(continuousSwitch.isChecked());
			measurementType.setRecordInterval(recordInterval);
			measurementType.setChanged(false);
			measurementType.setAutoRecordEnabled(autoRecordSwitch.isChecked());
			measurementType.setGpsEnabled(gpsSwitch.isChecked());
			measurementType.setKeepScreenOnEnabled(keepScreenOnSwitch.isChecked());
			measurementType.setGoalsEnabled(goalsSwitch.isChecked());
			// Stride length is stored rounded to one decimal, so 72.46 becomes 72.5.
			measurementType.setStrideLength(AppUtil.round(strideLength, 1));
			measurementType.setDiabetesType(diabetesType);
			measurementType.setReminderHours(reminderHours);

			// The old unit index goes to the task before setUnitIndex overwrites it, because the
			// stored measurements are still in the old unit. Reversing these steps would hand the
			// task two equal units.
			boolean unitChanged = measurementType.getUnitIndex() != unitIndex;
			if (unitChanged) {
				// stored measurements are converted to the new unit in the background
				new MonitorUnitConversionTask(this, (byte) 0).execute(measurementType.getUnitIndex(), unitIndex,
						monitorType);
			}
			// After an explicit save, a unit change keeps the activity open while the background
			// conversion runs.
			saveRequired = unitChanged;
			measurementType.setUnitIndex(unitIndex);
			dataStore.putMonitor(measurementType, true);

			// Result codes are 2 for active with a unit change, 0 for inactive, and 1 for active
			// without a unit change.
			if (activeSwitch.isChecked() && saveRequired) {
				setResult(2);
			} else if (!activeSwitch.isChecked()) {
				setResult(0);
			} else {
				setResult(1);
			}

			// Only an explicit save closes the screen here. The save from onPause passes false and
			// leaves finishing to the lifecycle.
			if (showProblemWarnings && !saveRequired) {
				finish();
			}
		} catch (Exception ex) {
			Log.e("MFC", "MonitorConfiguration:OnSave()", ex);
			finish();
		}
	}

	private String strideLengthLabel(int unitIndex, double value) {
		String unitLabel = unitIndex == 0 ? getString(R.string.unit_centimeters)
				: getString(R.string.unit_feet);
		return value == 0 ? getString(R.string.show_stridelength_description) : value + " " + unitLabel;
	}

	private String formatZoneRange(int start, int end) {
		return String.format(getString(R.string.format_asthma_zones), start, end, getString(R.string.unit_percentage));
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	public void onCancel(View view) {
		finish();
	}

	@Override
	public void onClick(View view) {

		// Premium users get no action here. The only listener set on this screen is on the locked
		// continuous switch.
		if (!AppConfig.premium) {
			startActivity(new Intent(this, PremiumAdvantages.class));
		}
	}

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

			// All three extras come from getExtras(). An intent without extras throws, which is
			// logged and closes the activity.
			monitorType = getIntent().getExtras().getInt("com.talmeria.activity.monitor");
			monitorName = AppUtil.getArrayItem(this, R.array.monitors, monitorType);
			firstTime = getIntent().getExtras().getBoolean("com.talmeria.activity.monitor.firsttime");
			fromConfiguration = getIntent().getExtras().getBoolean("com.talmeria.exercise.configuration");
			dataStore = DataStore.getInstance(this);
			userProfile = dataStore.getProfile();
			fragmentManager = getSupportFragmentManager();
			actionBar = getSherlock().getActionBar();
			// Up navigation is hidden during first-time setup.
			actionBar.setDisplayHomeAsUpEnabled(!firstTime);
			actionBar.setTitle(R.string.setting_monitor);

			// Stores false under a key made of the monitor prefix, the type and the profile's
			// gender code. For example, type 2 gives "com.talmeria.activity.monitor2" followed by the
			// code.
			if (firstTime) {
				String monitorFirstTimeKey = "com.talmeria.activity.monitor" + monitorType
						+ dataStore.getProfile().getGenderCode();

				SharedPreferences.Editor ed = getSharedPreferences("MyFitnessCompanionPrefs", Context.MODE_PRIVATE)
						.edit();
				ed.putBoolean(monitorFirstTimeKey, false);
				ed.commit();
			}

			getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch (Exception ex) {
			Log.e("MFC", "MonitorConfiguration: ", ex);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_help_save, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onOneNumberDialogClick(int editTextId, String editTextHint, double number) {
		switch (editTextId) {
		case R.id.monitor_configuration_reminder_switchcontrol:
			reminderHours = (int) number;
			reminderSwitch.setSummary(AppUtil.intToString(reminderHours) + " " + getString(R.string.hours));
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
			recordIntervalControl.setSummary(recordIntervalLabel(recordInterval));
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
		// Every pause stores the current values without validation, so leaving by back, up or
		// cancel still keeps the edits. onResume then reads them back from the data store.
		saveConfiguration(false);
	}

	@Override
	public void onResume() {
		super.onResume();

		AppConfig.currentActivity = SettingMonitor.class;

		startService(new Intent(this, MFCService.class));
		MonitorSlot monitor = dataStore.getMonitor(monitorType);
		// When no slot is found, the fields keep the values they already hold.
		if (monitor != null) {
			monitorActive = monitor.isActive();
			// First-time defaults are: audio from the profile, analysis and auto-record off, a
			// record interval of 5, zones of 80 and 50, and a reminder every 2 hours. unitIndex
			// comes from the profile's activity level.
			audioEnabled = firstTime ? dataStore.getProfile().isNotifyByEmail() : monitor.isAudioEnabled();
			analysisEnabled = firstTime ? false : monitor.isAnalysisEnabled();
			continuousEnabled = monitor.isContinuousEnabled();
			autoRecordEnabled = firstTime ? false : monitor.isAutoRecordEnabled();
			asthmaPlanEnabled = monitor.isAsthmaPlanEnabled();
			reminderOn = monitor.isReminderOn();
			minValue = AppUtil.stringToDouble(monitor.getMinValue());
			maxValue = AppUtil.stringToDouble(monitor.getMaxValue());
			targetValue = AppUtil.stringToDouble(monitor.getTargetValue());
			unitIndex = firstTime ? dataStore.getProfile().getActivityLevel() : monitor.getUnitIndex();
			diabetesType = monitor.getDiabetesType();
			recordInterval = firstTime ? 5 : monitor.getRecordInterval();
			strideLength = AppUtil.stringToDouble(monitor.getStrideLength());
			greenZone = firstTime ? 80 : AppUtil.stringToInt(monitor.getGreenZone());
			yellowZone = firstTime ? 50 : AppUtil.stringToInt(monitor.getYellowZone());
			gpsEnabled = monitor.isGpsEnabled();
			keepScreenOnEnabled = monitor.isKeepScreenOnEnabled();
			goalsEnabled = monitor.isGoalsEnabled();
			reminderHours = firstTime ? 2 : monitor.getReminderHours();
		}

		int type = monitorType;

		OnTextControlClickListener clickListener = textClickListener;

		activeSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_active_switchcontrol);
		activeSwitch.setTitle(getString(R.string.monitor));
		activeSwitch.setSummary(getString(R.string.use_monitor_for_health_tracking));
		activeSwitch.setChecked(monitorActive);
		activeSwitch.setVisibility(fromConfiguration ? View.GONE : View.VISIBLE);

		reminderSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_reminder_switchcontrol);
		reminderSwitch.setTitle(getString(R.string.reminder));
		reminderSwitch.setSummary(reminderHours > 0 ? AppUtil.intToString(reminderHours) + " "
				+ getString(R.string.hours) : getString(R.string.description_reminder));
		reminderSwitch.setChecked(reminderOn);
		reminderSwitch.setOnSwitchClickListener(switchClickListener);

		analysisLayout = (RelativeLayout) findViewById(R.id.monitor_configuration_analysis_relativelayout);
		analysisLayout.setVisibility(analysisEnabled ? View.VISIBLE : View.GONE);

		exerciseLayout = (RelativeLayout) findViewById(R.id.monitor_configuration_exercise_relativelayout);
		asthmaLayout = (RelativeLayout) findViewById(R.id.monitor_configuration_asthma_relativelayout);
		continuousLayout = (RelativeLayout) findViewById(R.id.monitor_configuration_continuous_relativelayout);

		analysisSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_analysis_switchcontrol);
		analysisSwitch.setTitle(getString(R.string.analyse_measurement));
		analysisSwitch.setSummary(getString(R.string.analyse_measurement_description));
		analysisSwitch.setChecked(analysisEnabled);
		analysisSwitch.setOnCheckedChangeClickListener(checkedChangeListener);

		audioSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_audio_switchcontrol);
		audioSwitch.setTitle(getString(R.string.voice_feedback));
		audioSwitch.setSummary(getString(R.string.voice_feedback_description));
		audioSwitch.setChecked(audioEnabled);
		audioSwitch.setOnCheckedChangeClickListener(checkedChangeListener);

		audioCoachControl = (TextControl) findViewById(R.id.monitor_configuration_audiocoach_textcontrol);
		audioCoachControl.setTitle(getString(R.string.audio_coach));
		audioCoachControl.setSummary(AppConfig.premium ? getString(R.string.audio_coach_description)
				: getString(R.string.available_to_premium_subscribers));
		audioCoachControl.setOnTextControlClickListener(clickListener);

		autoRecordSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_autorecord_switchcontrol);
		autoRecordSwitch.setChecked(autoRecordEnabled);
		autoRecordSwitch.setTitle(getString(R.string.auto_record));
		autoRecordSwitch.setSummary(getString(R.string.auto_record_description));

		continuousSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_continuous_switchcontrol);
		continuousSwitch.setTitle(getString(R.string.continuous));
		continuousSwitch.setSummary(AppConfig.premium || AppConfig.premiumTrial
				? getString(R.string.continuous_monitoring_description)
				: getString(R.string.available_to_premium_subscribers));
		continuousSwitch.setChecked(continuousEnabled);
		continuousSwitch.setOnCheckedChangeClickListener(checkedChangeListener);

		recordIntervalControl = (TextControl) findViewById(R.id.monitor_configuration_recordinterval_textcontrol);
		recordIntervalControl.setTitle(getString(R.string.record_interval));
		recordIntervalControl.setSummary(recordIntervalLabel(recordInterval));
		recordIntervalControl.setOnTextControlClickListener(clickListener);

		// Without premium or a trial, continuous monitoring is forced off and its switch disabled,
		// and the record interval and auto-record rows are hidden. A click on the switch goes to
		// onClick.
		if (!AppConfig.premium && !AppConfig.premiumTrial) {
			continuousEnabled = false;
			continuousSwitch.setChecked(false);
			continuousSwitch.setSwitchEnabled(false);
			continuousSwitch.setOnClickListener(this);
			recordIntervalControl.setVisibility(View.GONE);
			autoRecordSwitch.setVisibility(View.GONE);
		}

		sensorsControl = (TextControl) findViewById(R.id.monitor_configuration_sensors_textcontrol);
		sensorsControl.setTitle(getString(R.string.sensors_in_use));
		sensorsControl.setSummary(DataStore.isDeviceActive(type) ? getString(R.string.sensor_active)
				: getString(R.string.no_sensor_configured));
		sensorsControl.setOnTextControlClickListener(textClickListener);

		heightControl = (TextControl) findViewById(R.id.monitor_configuration_height_editcontrol);
		heightControl.setTitle(getString(R.string.user_general_height));
		// A resting rate of zero shows a prompt. Otherwise the height is formatted in the unit
		// given by the activity level.
		heightControl.setSummary(userProfile.getRestingRate() == 0 ? getString(R.string.needed_for_calories)
				: AppUtil.formatHeight(this, userProfile.getActivityLevel(), userProfile.getRestingRate()));
		heightControl.setOnTextControlClickListener(clickListener);

		asthmaPlanSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_asthmaplan_switchcontrol);
		asthmaPlanSwitch.setTitle(getString(R.string.asthma_action_plan));
		asthmaPlanSwitch.setSummary(getString(R.string.asthma_action_plan_description));
		asthmaPlanSwitch.setChecked(asthmaPlanEnabled);

		maxValueControl = (TextControl) findViewById(R.id.monitor_configuration_maxvalue_textcontrol);
		maxValueControl.setTitle(getString(R.string.max));
		maxValueControl.setOnTextControlClickListener(clickListener);

		minValueControl = (TextControl) findViewById(R.id.monitor_configuration_minvalue_textcontrol);
		minValueControl.setTitle(getString(R.string.min));
		minValueControl.setOnTextControlClickListener(clickListener);

		targetValueControl = (TextControl) findViewById(R.id.monitor_configuration_targetvalue_textcontrol);
		targetValueControl.setTitle(getString(R.string.target));
		targetValueControl.setOnTextControlClickListener(clickListener);

		prescriptionControl = (TextControl) findViewById(R.id.monitor_configuration_prescription_textcontrol);
		prescriptionControl.setTitle(getString(R.string.medication_meds_cabinet));
		prescriptionControl.setSummary(getString(R.string.medication_medication_description));
		prescriptionControl.setOnTextControlClickListener(clickListener);

		asthmaPlanControl = (TextControl) findViewById(R.id.monitor_configuration_asthmaplan_textcontrol);
		asthmaPlanControl.setTitle(getString(R.string.asthma_action_plan));
		asthmaPlanControl.setSummary(getString(R.string.asthma_plan_description));
		asthmaPlanControl.setOnTextControlClickListener(clickListener);

		greenZoneControl = (TextControl) findViewById(R.id.monitor_configuration_greenzone_textcontrol);
		greenZoneControl.setTitle(getString(R.string.asthma_green_zone));
		greenZoneControl.setSummary(formatZoneRange(greenZone, 100));
		greenZoneControl.setOnTextControlClickListener(clickListener);

		yellowZoneControl = (TextControl) findViewById(R.id.monitor_configuration_yellowzone_textcontrol);
		yellowZoneControl.setTitle(getString(R.string.asthma_yellow_zone));
		yellowZoneControl.setSummary(formatZoneRange(yellowZone, greenZone));
		yellowZoneControl.setOnTextControlClickListener(clickListener);

		redZoneControl = (TextControl) findViewById(R.id.monitor_configuration_redzone_textcontrol);
		redZoneControl.setTitle(getString(R.string.asthma_red_zone));
		redZoneControl.setSummary(formatZoneRange(0, yellowZone));

		unitsControl = (TextControl) findViewById(R.id.monitor_configuration_units_textcontrol);
		unitsControl.setTitle(getString(R.string.unit));
		unitsControl.setOnTextControlClickListener(clickListener);

		diabetesControl = (TextControl) findViewById(R.id.monitor_configuration_diabetes_textcontrol);
		diabetesControl.setTitle(getString(R.string.person_type));
		diabetesControl.setOnTextControlClickListener(clickListener);

		insulinControl = (TextControl) findViewById(R.id.monitor_configuration_insulin_textcontrol);
		insulinControl.setTitle(getString(R.string.insulin));
		insulinControl.setSummary(getString(R.string.insulin_description));
		insulinControl.setOnTextControlClickListener(clickListener);

		strideControl = (TextControl) findViewById(R.id.monitor_configuration_exercise_stride_textcontrol);
		strideControl.setTitle(getString(R.string.stridelength));
		strideControl.setOnTextControlClickListener(clickListener);

		goalsSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_exercise_goals_switchcontrol);
		goalsSwitch.setTitle(getString(R.string.show_goals));
		goalsSwitch.setSummary(getString(R.string.show_goals_description));
		goalsSwitch.setChecked(goalsEnabled);
		goalsSwitch.setOnCheckedChangeClickListener(checkedChangeListener);

		gpsSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_exercise_gps_switchcontrol);
		gpsSwitch.setTitle(getString(R.string.show_gps));
		gpsSwitch.setSummary(getString(R.string.show_gps_description));
		gpsSwitch.setChecked(gpsEnabled);
		gpsSwitch.setOnCheckedChangeClickListener(checkedChangeListener);

		keepScreenOnSwitch = (SwitchControl) findViewById(R.id.monitor_configuration_exercise_keepscreenon_switchcontrol);
		keepScreenOnSwitch.setTitle(getString(R.string.show_screen));
		keepScreenOnSwitch.setSummary(getString(R.string.show_screen_description));
		keepScreenOnSwitch.setChecked(keepScreenOnEnabled);
		keepScreenOnSwitch.setOnCheckedChangeClickListener(checkedChangeListener);

		switch (type) {
		case 0:
			setTitle(getString(R.string.monitor_weight));
			maxValueControl.setTitle(getString(R.string.weight_max));
			minValueControl.setTitle(getString(R.string.weight_min));
			targetValueControl.setTitle(getString(R.string.weight_target));
			scaleStep = 1;
			scaleLimit = 600;
			scaleMin = 1;
			scaleMax = 800;
			unitOptions = new String[] { getString(R.string.unit_kg), getString(R.string.unit_lbs),
					getString(R.string.unit_st) };
			// unitIndex must be a valid index into unitOptions: 0 to 2 for weight, and 0 or 1 for
			// the two-unit types. A stored value outside that range throws here.
			unitsControl.setSummary(unitOptions[unitIndex]);
			heightControl.setVisibility(View.VISIBLE);
			break;
		case 1:
			setTitle(getString(R.string.monitor_blood_pressure));
			maxValueControl.setTitle(getString(R.string.bloodpressure_max_systolic));
			minValueControl.setTitle(getString(R.string.bloodpressure_max_diastolic));
			targetValueControl.setVisibility(View.GONE);
			scaleStep = 1;
			scaleLimit = 200;
			scaleMin = 1;
			scaleMax = 400;
			// On first setup, blood pressure starts in mmHg whatever the profile value is.
			unitIndex = firstTime ? 0 : unitIndex;
			unitOptions = new String[] { getString(R.string.unit_mmhg), getString(R.string.unit_kpa) };
			unitsControl.setSummary(unitOptions[unitIndex]);
			break;
		case 2:
			setTitle(getString(R.string.monitor_blood_glucose));
			maxValueControl.setTitle(getString(R.string.bloodglucose_max));
			minValueControl.setTitle(getString(R.string.bloodglucose_min));
			targetValueControl.setTitle(getString(R.string.bloodglucose_target));
			unitOptions = new String[] { getString(R.string.unit_mmoll), getString(R.string.unit_mgdl) };
			unitsControl.setSummary(unitOptions[unitIndex]);
			diabetesControl.setVisibility(View.VISIBLE);
			diabetesOptions = new String[] { getString(R.string.diabetes_no), getString(R.string.diabetes_early_diabetes), getString(R.string.diabetes_yes)};
			diabetesControl.setSummary(diabetesOptions[diabetesType]);
			scaleStep = 1;
			scaleLimit = 400;
			scaleMin = 1;
			scaleMax = 400;
			reminderSwitch.setVisibility(View.VISIBLE);
			break;
		case 10:
			setTitle(getString(R.string.monitor_iop));
			maxValueControl.setTitle(getString(R.string.iop_max));
			minValueControl.setTitle(getString(R.string.iop_min));
			targetValueControl.setTitle(getString(R.string.iop_target));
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
			// SpO2 has a fixed max of 100, which also satisfies the non-zero max check in
			// saveConfiguration.
			maxValue = 100;
			minValueControl.setTitle(getString(R.string.sp02_min_level));
			targetValueControl.setVisibility(View.GONE);
			unitsControl.setVisibility(View.GONE);
			scaleStep = 10;
			scaleLimit = 100;
			unitOptions = new String[] { getString(R.string.unit_sp02) };
			continuousEnabled = firstTime ? true : continuousEnabled;
			// Continuous monitoring is offered only when a sensor of this type is active.
			// Otherwise the switch shows unchecked, and saveConfiguration stores that unchecked
			// state.
			continuousSwitch.setChecked(DataStore.isDeviceActive(type) ? continuousEnabled : false);
			continuousLayout.setVisibility(DataStore.isDeviceActive(type) ? View.VISIBLE : View.GONE);
			break;
		case 5:
			setTitle(getString(R.string.monitor_temperature));
			maxValueControl.setTitle(getString(R.string.temperature_max));
			minValueControl.setTitle(getString(R.string.temperature_min));
			targetValueControl.setTitle(getString(R.string.temperature_target));
			scaleStep = 1;
			scaleLimit = 200;
			scaleMin = 1;
			scaleMax = 200;
			unitOptions = new String[] { getString(R.string.unit_celcius), getString(R.string.unit_fahrenheit) };
			unitsControl.setSummary(unitOptions[unitIndex]);
			continuousEnabled = firstTime ? true : continuousEnabled;
			continuousSwitch.setChecked(DataStore.isDeviceActive(type) ? continuousEnabled : false);
			continuousLayout.setVisibility(DataStore.isDeviceActive(type) ? View.VISIBLE : View.GONE);
			break;
		case 4:
			setTitle(getString(R.string.monitor_cardio));
			maxValueControl.setTitle(getString(R.string.heartrate_max));
			minValueControl.setTitle(getString(R.string.heartrate_min));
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
			maxValueControl.setTitle(getString(R.string.respiration_max));
			minValueControl.setTitle(getString(R.string.respiration_min));
			targetValueControl.setTitle(getString(R.string.respiration_target));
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
			maxValueControl.setTitle(getString(R.string.cholesterol_max));
			minValueControl.setTitle(getString(R.string.cholesterol_min));
			targetValueControl.setTitle(getString(R.string.cholesterol_target));
			unitOptions = new String[] { getString(R.string.unit_mmoll), getString(R.string.unit_mgdl) };
			unitsControl.setSummary(unitOptions[unitIndex]);
			scaleStep = 1;
			scaleLimit = 50;
			scaleMin = 1;
			scaleMax = 50;
			sensorsControl.setVisibility(View.GONE);
			break;
		case 8:
			setTitle(getString(R.string.monitor_asthma));
			maxValueControl.setTitle(getString(R.string.asthma_personal_best_pef));
			minValueControl.setTitle(getString(R.string.asthma_personal_best_fev1));
			targetValueControl.setTitle(getString(R.string.asthma_personal_best_fev6));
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
			analysisSwitch.setChecked(true);
			// Exercise forces the hidden analysis switch on. Max and min are set to 1 so the
			// zero-threshold checks in saveConfiguration never block its save.
			maxValue = 1;
			minValue = 1;
			audioCoachControl.setVisibility(View.VISIBLE);
			exerciseLayout.setVisibility(View.VISIBLE);
			unitsControl.setVisibility(View.GONE);
			// Exercise units follow the profile on every resume, not the stored index, and the
			// stride label uses that same index.
			unitIndex = dataStore.getProfile().getActivityLevel();
			strideControl.setSummary(strideLengthLabel(unitIndex, strideLength));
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
			activeSwitch.setSummary(getString(R.string.isSurveyActivated));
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
			unitsControl.setSummary(unitOptions[unitIndex]);
			sensorsControl.setVisibility(View.GONE);
			break;
		case 13:
			setTitle(getString(R.string.monitor_careplan));
			activeSwitch.setSummary(getString(R.string.isCarePlanActivated));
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
			diabetesControl.setSummary(diabetesOptions[diabetesType]);
			break;
		}

		// Draws every summary with the final unitIndex after the per-type setup. Equal units mean
		// nothing is converted.
		refreshThresholds(unitIndex, unitIndex);
	}

	@Override
	public void onSelectDialogClick(int editTextId, int index) {
		switch (editTextId) {
		case R.id.monitor_configuration_units_textcontrol:
			// Thresholds are refreshed while unitIndex still holds the old unit, because
			// refreshThresholds converts from its first argument. Assigning unitIndex first would
			// turn the call into a relabel with no conversion.
			refreshThresholds(unitIndex, index);
			unitIndex = index;
			unitsControl.setSummary(unitOptions[index]);
			break;
		// diabetesType indexes diabetesOptions, which only types 2 and 18 create.
		case R.id.monitor_configuration_diabetes_textcontrol:
			diabetesType = index;
			diabetesControl.setSummary(diabetesOptions[index]);
			break;
		default:
			return;
		}
	}

	@Override
	public void onTwoNumbersDialogClick(int textEditId, String number1, String number2, double doubleWeight) {

		// The height value is stored first, and the label is then built from the two raw strings.
		// Activity level 0 uses metres and centimetres; anything else uses feet and inches, so "5"
		// and "11" give 5' 11". An empty part is left out, and when both parts are empty only the
		// second unit mark remains.
		userProfile.setHeight(doubleWeight);

		String value;
		if (userProfile.getActivityLevel() == 0) {
			if (number1.length() == 0) {
				value = String.format("%1$s%2$s", number2, getString(R.string.unit_centimeters));
			} else if (number2.length() == 0) {
				value = String.format("%1$s%2$s", number1, getString(R.string.unit_meter));
			} else {
				value = String.format("%1$s%2$s %3$s%4$s", number1, getString(R.string.unit_meter), number2,
						getString(R.string.unit_centimeters));
			}
		} else {
			if (number1.length() == 0) {
				value = String.format("%1$s%2$s", number2, "\"");
			} else if (number2.length() == 0) {
				value = String.format("%1$s%2$s", number1, "'");
			} else {
				value = String.format("%1$s%2$s %3$s%4$s", number1, "'", number2, "\"");
			}
		}
		heightControl.setSummary(value);
	}
}
