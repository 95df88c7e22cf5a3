/*
 * Runs adapter.deleteReadings on a background thread with the list passed to execute. It then
 * calls notifyDataSetChanged on the same adapter in onPostExecute so the list view shows the
 * removals.
 */
package com.talmeria.activity;

import android.os.AsyncTask;

import com.talmeria.data.SessionSettings;

import java.util.List;

final class DeleteReadingsTask extends AsyncTask<List<SessionSettings>, Void, Void> {
	
	final SelectionListItems listItems;

	private DeleteReadingsTask(SelectionListItems activity) {
		listItems = activity;
	}

	// Package-level entry point to the private constructor
	DeleteReadingsTask(SelectionListItems activity, byte dummy) {
		this(activity);
	}

	@Override
	protected final void onPostExecute(Void v) {
		super.onPostExecute(v);
		listItems.adapter.notifyDataSetChanged();
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected final Void doInBackground(List<SessionSettings>... params) {
		// Only the first list argument is read. Any exception from the delete is swallowed, and
		// onPostExecute still refreshes the adapter afterwards.
		try {
			listItems.adapter.deleteReadings(params[0]);
		}
		catch (Exception ignore) {
		}
		return null;
	}
}
