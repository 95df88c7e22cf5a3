/*
 * Routes taps on the overview's monitor tiles to MainOverview. The id of the tapped view picks
 * reminders, exercise, a manual reading, recording, or the readings list, each for the tapped
 * monitor type.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.view.View;

import com.talmeria.data.DataStore;
import com.talmeria.gui.OnMonitorControlClickListener;
import com.myfitnesscompanion.R;

/**
 * Dispatches a tap on a MonitorControl tile of MainOverview by the part that was tapped. The user
 * tile (-1) opens the profile; on a monitor tile the tapped monitor becomes selectedMonitor.
 */
final class MonitorClickHandler implements OnMonitorControlClickListener
{
	final MainOverview overview;

	MonitorClickHandler(MainOverview overview)
	{
		this.overview = overview;
	}

	@Override
	public final void onMonitorClick(int monitorType, View parentView)
	{
		// This check comes before selectedMonitor is set, so tapping the user tile leaves the
		// current selection unchanged.
		if (monitorType == -1)
		{
			Intent intent = new Intent(overview, UserProfile.class);
			intent.putExtra("com.talmeria.personid", DataStore.getPersonId());
			// Started for a result so that MainOverview can recognise the profile screen's reply
			// by ACTIVITY_REQUEST_IDENTITY.
			overview.startActivityForResult(intent, MainOverview.ACTIVITY_REQUEST_IDENTITY);
			return;
		}

		overview.selectedMonitor = monitorType;

		switch (parentView.getId())
		{
			case R.id.monitor_control_measurement_reminder_imagebutton:
				overview.showReminders(monitorType);
				break;

			case R.id.monitor_control_measurement_exercise_imagebutton:
				overview.showExercise();
				break;

			case R.id.monitor_control_measurement_manual_imagebutton:
				overview.startManualReading(monitorType);
				break;

			case R.id.monitor_control_measurement_recording_imagebutton:
				overview.onMonitorSelected(monitorType);
				break;

			default:
				// the tile itself or its icon: the readings of the monitor
				Intent intent = new Intent(overview, MonitorReadings.class);
				// The monitor type travels in this extra. The readings screen is started without a
				// result, so nothing comes back to the overview.
				intent.putExtra("com.talmeria.activity.monitor", monitorType);
				overview.startActivity(intent);
				break;
		}
	}
}
