/*
 * Completes one row removal started by ReadingUndoCallback, which stored the removed reading in
 * the adapter's pendingItem and passed its list position here. a() puts pendingItem back at that
 * position through the activity's readingsAdapter and clears it. b() deletes pendingItem from the
 * database, then writes back the list's first reading, or a blank Reading for the account and
 * monitor type when the list is empty.
 */
package com.talmeria.activity;

import android.util.Log;

import com.talmeria.data.Reading;

final class ReadingUndoAction extends a.a.a.r {
	final ReadingUndoCallback callback;
	private final int position;
        
	ReadingUndoAction(ReadingUndoCallback callback, int position) {
		this.callback = callback;
		this.position = position;
	}
        
	@Override
	public final void a() {
		try {
        	// A null pendingItem means nothing is waiting, so the insert is skipped.
        	if (callback.adapter.pendingItem != null) {
        		callback.adapter.readings.readingsAdapter.insert(callback.adapter.pendingItem, position); //add back to original position
        	}
        	callback.adapter.pendingItem = null; //clear pending flag
        } catch (Exception e) {
            Log.e("MFC", "MonitorReadings: ReadingsAdapter: onDismiss: " + e.getMessage());
        }
	}
	
	@Override
	public final void b() {
        try {
        	callback.adapter.readings.database.deleteReading2(callback.adapter.pendingItem);
        	if (callback.adapter.readingList.size() > 0) callback.adapter.readings.database.putReading(callback.adapter.readingList.get(0), false);
			else {
				Reading r = new Reading(); //write new object
				r.setPersonId(callback.adapter.readings.accountId);
				r.setMonitorId(callback.adapter.readings.monitorType);
				callback.adapter.readings.database.putReading(r, false);
			}
        } catch (Exception e) {
            Log.e("MFC", "MonitorReadings: ReadingsAdapter: discard: " + e.getMessage());
        }
	}
}
