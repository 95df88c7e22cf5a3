/*
 * Dispatches taps on the monitor settings screen's controls by view id. Some open a single-choice,
 * one-number or two-number picker dialog seeded with the SettingMonitor's current value and shown
 * through its fragmentManager. Others start another activity. Each dialog is built with the tapped
 * view's id. The audio coach entry opens SettingAudioCoach only when a premium license is held,
 * and PremiumAdvantages otherwise. Ids not listed fall to the default case and do nothing.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.view.View;

import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.gui.NumberPickerDialog;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceDialogFragment;
import com.talmeria.gui.TwoNumberPickerDialog;
import com.talmeria.util.AppConfig;
import com.myfitnesscompanion.R;

final class ConfigurationClickListener implements OnTextControlClickListener {
	final SettingMonitor monitor;

	ConfigurationClickListener(SettingMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public final void onTextControlClick(View v) {
		String[] items;
		Intent intent;
		
		switch (v.getId()) {
		case R.id.monitor_configuration_diabetes_textcontrol:
			// diabetesType is passed with diabetesOptions as the current choice, in the same way
			// as unitIndex with unitOptions below.
			new SingleChoiceDialogFragment(v.getId(), monitor.getString(R.string.select), monitor.diabetesOptions, monitor.diabetesType).show(monitor.fragmentManager, "fragment_select");
			break;
		case R.id.monitor_configuration_asthmaplan_textcontrol:
			intent = new Intent(monitor, AsthmaActionPlan.class);
			// Sends true under the report-edit key, so AsthmaActionPlan is started with that extra
			// set.
			intent.putExtra("com.talmeria.action.report.edit", true);
			monitor.startActivity(intent);
			break;
		case R.id.monitor_configuration_height_editcontrol:
			// The labels depend only on whether getUnits is 0: meter/centimeter for 0,
			// feet/inches for any other value.
			switch (monitor.userProfile.getUnits()) {
			case 0:
				items = new String[] { monitor.getString(R.string.unit_meter),monitor.getString(R.string.unit_centimeters) };
				break;

			default:
				items = new String[] { monitor.getString(R.string.unit_feet), monitor.getString(R.string.unit_inches) };
				break;
			}
			// The dialog gets the profile's stored height together with the two labels chosen
			// above.
			new TwoNumberPickerDialog(v.getId(), monitor.getString(R.string.user_general_height), items, monitor.userProfile.getHeight()).show(monitor.fragmentManager, "fragment_two_numberpicker");
			break;
		case R.id.monitor_configuration_sensors_textcontrol:
			monitor.startActivity(new Intent(monitor, SelectionSensor.class));
			break;
		case R.id.monitor_configuration_audiocoach_textcontrol:
			// premiumLicense is read on each tap, so a license that changes while the screen is
			// open takes effect on the next tap.
			if (AppConfig.premiumLicense) {
				monitor.startActivity(new Intent(monitor, SettingAudioCoach.class));
			}
			else {
				monitor.startActivity(new Intent(monitor, PremiumAdvantages.class));
			}
			break;
		case R.id.monitor_configuration_units_textcontrol:
			new SingleChoiceDialogFragment(v.getId(), monitor.getString(R.string.select), monitor.unitOptions, monitor.unitIndex).show(monitor.fragmentManager, "fragment_select");
			break;
		case R.id.monitor_configuration_insulin_textcontrol:
			intent = new Intent(monitor, SelectionListItems.class);
			// Passes this monitor's own monitorType under the monitor extra key.
			intent.putExtra("com.talmeria.activity.monitor", monitor.monitorType);
			monitor.startActivity(intent);
			break;
		case R.id.monitor_configuration_prescription_textcontrol:
			intent = new Intent(monitor, SelectionListItems.class);
			// Uses the fixed code 30 here, not this monitor's monitorType as the insulin entry
			// does.
			intent.putExtra("com.talmeria.activity.monitor", 30);
			monitor.startActivity(intent);
			break;
		case R.id.monitor_configuration_exercise_stride_textcontrol:
			// Stride length is limited to 1..200 in unitLabel units, whatever the monitor's scale
			// is.
			new NumberPickerDialog(v.getId(), monitor.getString(R.string.stridelength), monitor.unitLabel, monitor.strideLength, 1.0, 200.0).show(monitor.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.monitor_configuration_minvalue_textcontrol:
			// The minimum is bounded above by scaleLimit. The maximum below is bounded below by
			// scaleStep. Target and zones use the full scaleMin..scaleMax.
			new NumberPickerDialog(v.getId(), monitor.monitorName, monitor.unitLabel, monitor.minValue, monitor.scaleMin, monitor.scaleLimit).show(monitor.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.monitor_configuration_maxvalue_textcontrol:
			new NumberPickerDialog(v.getId(), monitor.monitorName, monitor.unitLabel, monitor.maxValue, monitor.scaleStep, monitor.scaleMax).show(monitor.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.monitor_configuration_targetvalue_textcontrol:
			new NumberPickerDialog(v.getId(), monitor.monitorName, monitor.unitLabel, monitor.targetValue, monitor.scaleMin, monitor.scaleMax).show(monitor.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.monitor_configuration_greenzone_textcontrol:
			// Zone values are labelled as percentages but bounded by the monitor's
			// scaleMin..scaleMax, not by 0..100.
			new NumberPickerDialog(v.getId(), monitor.monitorName, monitor.getString(R.string.unit_percentage), monitor.greenZone, monitor.scaleMin, monitor.scaleMax).show(monitor.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.monitor_configuration_yellowzone_textcontrol:
			new NumberPickerDialog(v.getId(), monitor.monitorName, monitor.getString(R.string.unit_percentage), monitor.yellowZone, monitor.scaleMin, monitor.scaleMax).show(monitor.fragmentManager, "fragment_one_numberpicker");
			break;
		case R.id.monitor_configuration_recordinterval_textcontrol:
			// The record interval is picked in seconds from 0 to 300, and 0 is allowed.
			new NumberPickerDialog(v.getId(), monitor.monitorName, monitor.getString(R.string.seconds), monitor.recordInterval, 0.0, 300.0).show(monitor.fragmentManager, "fragment_one_numberpicker");
			break;
		default:
			break;
		}
	}

}
