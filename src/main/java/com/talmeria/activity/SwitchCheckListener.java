/*
 * Shows or hides parts of the monitor settings screen when its switches change: the analysis
 * switch toggles analysisLayout, and the continuous switch toggles the auto-record switch and the
 * record interval control.
 */
package com.talmeria.activity;

import android.view.View;

import com.talmeria.gui.OnCheckedChangeClickListener;
import com.talmeria.gui.SwitchControl;
import com.myfitnesscompanion.R;

final class SwitchCheckListener implements OnCheckedChangeClickListener {
final SettingMonitor monitor;

SwitchCheckListener(SettingMonitor monitor) {
	this.monitor = monitor;
}

@Override
public final void onCheckedChangeClicked(View v) {
	// Every view passed here must be a SwitchControl, or this cast throws.
	boolean switchvalue = ((SwitchControl) v).isSwitchOn();

	switch (v.getId()) {
	case R.id.monitor_configuration_analysis_switchcontrol:
		monitor.analysisLayout.setVisibility(switchvalue ? View.VISIBLE : View.GONE);
		break;
	case R.id.monitor_configuration_continuous_switchcontrol:
		// If either control is null, the continuous switch changes nothing, not even the
		// auto-record check.
		if (monitor.autoRecordSwitch != null && monitor.recordIntervalControl != null) {
			monitor.autoRecordSwitch.setVisibility(switchvalue ? View.VISIBLE : View.GONE);
			monitor.recordIntervalControl.setVisibility(switchvalue ? View.VISIBLE : View.GONE);
			// Reads continuousSwitch's own state rather than switchvalue. Turning continuous off
			// also unchecks auto-record.
			if (!monitor.continuousSwitch.isSwitchOn()) {
				monitor.autoRecordSwitch.setChecked(false);
			}
		}
		break;
	default:
		break;
	}
}

}
