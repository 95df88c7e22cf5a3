/*
 * Listens for the import-completed broadcast and reloads the list through a new LoadItemsTask,
 * then calls pullToRefresh.c() on API levels above 13.
 */
package com.talmeria.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

final class ImportCompletedReceiver extends BroadcastReceiver {
	
    final SelectionListItems listItems;

	ImportCompletedReceiver(SelectionListItems activity) {
		listItems = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Any other action delivered here is ignored.
		if (intent.getAction().equals("com.talmeria.action.import.completed")) {
			new LoadItemsTask(listItems, (byte) 0).execute();
            if (Build.VERSION.SDK_INT > 13) {
	            listItems.pullToRefresh.c();
            }
	} } }
