/*
 * Loads the current person's list items for the activity's monitor off the UI thread, then builds
 * a fresh MeasurementAdapter over them and attaches it to the list view. For the exercise list
 * (monitor 9) it also inserts the built-in entries with custom ids 108 and 101 when they are
 * missing, marks them non-deletable, and queries again so they appear.
 */
package com.talmeria.activity;

import android.os.AsyncTask;

import com.talmeria.data.SessionSettings;
import com.myfitnesscompanion.R;

import java.util.ArrayList;

final class LoadItemsTask extends AsyncTask<Void, Void, Long> {
	
	final SelectionListItems listItems;

	private LoadItemsTask(SelectionListItems activity) {
		listItems = activity;
	}

	// Package-level entry point to the private constructor
	LoadItemsTask(SelectionListItems activity, byte dummy) {
		this(activity);
	}

	@Override
	protected final void onPostExecute(Long result) {
		super.onPostExecute(result);
        // A new adapter is needed because doInBackground assigned a new selectedItems list, while
        // the old adapter still holds the previous one.
        listItems.adapter = new MeasurementAdapter(listItems, listItems, listItems.selectedItems);
        listItems.listView.setAdapter(listItems.adapter);
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected final Long doInBackground(Void... params) {
		// The built-in entries belong to the exercise list (9) only; other lists count them as present.
		boolean hasActivityTracker = listItems.monitor != 9, hasRunning = listItems.monitor != 9;
        listItems.selectedItems = (ArrayList<SessionSettings>) listItems.dataManager.getListItems2(listItems.patientId, listItems.monitor);
        // Example: a monitor 9 list holding only custom id 101 leaves hasActivityTracker false, so
        // only the tracker entry is added below.
        for (SessionSettings item : listItems.selectedItems) {
            if (item.getCustomId() == 108) {
                hasActivityTracker = true;
            }
            if (item.getCustomId() == 101) {
                hasRunning = true;
            } }
        // Make sure the built-in activity tracker and running entries exist
        if (!hasActivityTracker) {
            SessionSettings settings = new SessionSettings();
            settings.setDescription(listItems.getString(R.string.activity_tracker));
            settings.setPersonId(listItems.patientId);
            settings.setMonitorId(9);
            settings.setCustomId(108);
            settings.setDeletable(false);
            listItems.dataManager.addListItem2(settings, true);
        }
        if (!hasRunning) {
			SessionSettings settings = new SessionSettings();
			settings.setDescription(listItems.getString(R.string.workout_running));
			settings.setPersonId(listItems.patientId);
			settings.setMonitorId(9);
			settings.setCustomId(101);
			settings.setDeletable(false);
			listItems.dataManager.addListItem2(settings, true);
        }
        // The second query runs only when something was added, which skips it when both entries
        // already exist.
        if (!hasActivityTracker || !hasRunning) {
        	listItems.selectedItems = (ArrayList<SessionSettings>) listItems.dataManager.getListItems2(listItems.patientId, listItems.monitor);	
		}
		return null;
	}
}
