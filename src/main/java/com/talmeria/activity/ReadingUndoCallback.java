package com.talmeria.activity;

final class ReadingUndoCallback implements a.a.a.m {
	final ReadingAdapter adapter;
        
    ReadingUndoCallback(ReadingAdapter adapter) {
    	this.adapter = adapter;
    }

	@Override
	public final a.a.a.r a(int position) {
    	adapter.pendingItem = adapter.readings.readingsAdapter.getItem(position); //get the item from the current adapter
    	adapter.readings.readingsAdapter.remove(adapter.pendingItem); //remove it according to position in listview
		return new ReadingUndoAction(this, position);
	}
}
