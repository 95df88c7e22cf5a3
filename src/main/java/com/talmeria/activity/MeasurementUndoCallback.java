/*
 * Given a row position, a() stores that entry in the adapter's selectedReading, removes it from
 * the list, and returns a MeasurementUndoAction for that position.
 */
package com.talmeria.activity;

import a.a.a.m;
import a.a.a.r;

final class MeasurementUndoCallback implements m {
	
	final MeasurementAdapter adapter;

	MeasurementUndoCallback(MeasurementAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final r a(int position) {
	    adapter.selectedReading = adapter.activity.adapter.getItem(position);
	    adapter.activity.adapter.remove(adapter.selectedReading);
		return new MeasurementUndoAction(this, position);
}}
