/*
 * The licence check reads overview.dataStore at click time, so a reminder added since the dialog
 * opened still counts toward the limit.
 */
package com.talmeria.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.data.MonitorEvent;
import com.talmeria.util.AppConfig;

/**
 * Add button of the reminders dialog: opens ReminderEntry for a new reminder of the monitor. As in
 * ReminderList, the free licence allows one reminder; a second one leads to the premium screen.
 */
final class ReminderAddListener implements DialogInterface.OnClickListener
{
	final MainOverview overview;
	private final int monitorId;
	private final int personId;

	ReminderAddListener(MainOverview overview, int monitorId, int personId)
	{
		this.overview = overview;
		this.monitorId = monitorId;
		this.personId = personId;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// With a paid licence the list is never queried and any number of reminders may be added.
		if (AppConfig.freeLicense && !overview.dataStore.getRemindersForMonitor(personId, monitorId).isEmpty())
		{
			overview.startActivity(new Intent(overview, PremiumAdvantages.class));
			return;
		}

		// Only person, monitor and a frequency id of -1 are set; every other field keeps the
		// MonitorEvent constructor's defaults.
		MonitorEvent newReminder = new MonitorEvent();
		newReminder.setPersonId(personId);
		newReminder.setMonitorId(monitorId);
		newReminder.setFrequencyId(-1);

		Intent intent = new Intent(overview, ReminderEntry.class);
		intent.putExtra("com.talmeria.action.reminder", newReminder);
		// The ACTION_INSERT string is used here as an extra key set to true, not as the intent's
		// action.
		intent.putExtra(Intent.ACTION_INSERT, true);
		overview.startActivity(intent);
	}
}
