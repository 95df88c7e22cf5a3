/*
 * Dialog button listener that cancels its dialog; the MainOverview reference is kept, but onClick
 * never uses it.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Cancel button of the reminders dialog.
 */
final class ReminderCancelListener implements DialogInterface.OnClickListener
{
	final MainOverview overview;

	ReminderCancelListener(MainOverview overview)
	{
		this.overview = overview;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
