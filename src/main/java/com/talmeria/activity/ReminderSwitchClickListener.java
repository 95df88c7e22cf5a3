/*
 * Builds a NumberPickerDialog for the reminder switch of the SettingMonitor screen, titled with
 * the reminder_diabetes text and labelled in hours, and shows it through monitor.fragmentManager
 * under one fixed tag.
 */
package com.talmeria.activity;

import android.view.View;

import com.talmeria.gui.NumberPickerDialog;
import com.talmeria.gui.OnSwitchClickListener;
import com.myfitnesscompanion.R;

/**
 * Opens the reminder picker when the reminder switch is clicked.
 */
final class ReminderSwitchClickListener implements OnSwitchClickListener{
	final SettingMonitor monitor;

	ReminderSwitchClickListener(SettingMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public final void onSwitchClick(View v) {
		NumberPickerDialog dialog=null;
		switch (v.getId()) {
		// Only this one switch id is handled.
		case R.id.monitor_configuration_reminder_switchcontrol:
			// Reminder hours can be picked from 0 to 300, starting at monitor.reminderHours.
			dialog=new NumberPickerDialog(v.getId(), monitor.getString(R.string.reminder_diabetes), monitor.getString(R.string.hours), monitor.reminderHours, 0.0, 300.0);
			break;
		default:
			break;
		}
		dialog.show(monitor.fragmentManager, "fragment_one_numberpicker");
	}

}
