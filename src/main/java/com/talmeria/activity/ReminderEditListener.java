/*
 * On click, starts ReminderList for the monitor id given at construction, passed as an int extra
 * under the monitor key; the dialog itself is not closed here.
 */
package com.talmeria.activity;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Edit button of the reminders dialog: opens the reminder list of the monitor.
 */
final class ReminderEditListener implements DialogInterface.OnClickListener
{
	final MainOverview overview;
	private final int monitorId;

	ReminderEditListener(MainOverview overview, int monitorId)
	{
		this.overview = overview;
		this.monitorId = monitorId;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		Intent intent = new Intent(overview, ReminderList.class);
		intent.putExtra("com.talmeria.activity.monitor", monitorId);
		overview.startActivity(intent);
	}
}
