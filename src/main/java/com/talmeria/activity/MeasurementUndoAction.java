/*
 * Holds one removed reading's position and resolves it one of two ways. a() reinserts the
 * adapter's selectedReading at that position and clears it. b() deletes the reading from storage
 * along with its reminders and saves the first remaining entry again.
 */
package com.talmeria.activity;

import a.a.a.r;

final class MeasurementUndoAction extends r {

    final MeasurementUndoCallback callback;
	private final int position;

	MeasurementUndoAction(MeasurementUndoCallback callback, int position) {
        this.callback = callback;
		this.position = position;
	}

	// Puts the swiped reading back at its old position
	@Override
    public final void a() {
        // A null selectedReading means there is nothing to put back.
        if (callback.adapter.selectedReading != null) {
            callback.adapter.activity.adapter.insert(callback.adapter.selectedReading, position);
        }
        callback.adapter.selectedReading = null;
    }

    // Deletes the swiped reading for good
    @Override
    public final void b() {
        callback.adapter.activity.dataManager.deleteListItem2(callback.adapter.selectedReading);
        SelectionListItems.deleteReminders(callback.adapter.activity, callback.adapter.selectedReading);
        if (callback.adapter.items.size() > 0) {
            callback.adapter.activity.dataManager.addListItem2(callback.adapter.items.get(0), false);
        }
    }
}
