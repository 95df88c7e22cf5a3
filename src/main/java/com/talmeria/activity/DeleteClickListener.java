/*
 * Deletes the given items through the activity's reading adapter when the dialog is clicked, then
 * refreshes the list.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

import java.util.List;

final class DeleteClickListener implements DialogInterface.OnClickListener {
	final MonitorReadings readings;
	private final List items;

	DeleteClickListener(MonitorReadings activity, List items) {
		this.readings = activity;
		this.items = items;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		readings.readingsAdapter.deleteReadings(items);
		// Without this notification the list view keeps showing the removed rows.
		readings.readingsAdapter.notifyDataSetChanged();
	}
}
