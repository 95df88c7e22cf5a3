/*
 * Called with a swiped row's position, it moves that reminder from the list into the adapter's
 * removedItem slot, restarts the undo hide timer, and returns the action that can undo or commit
 * the removal.
 */
package com.talmeria.activity;

import a.a.a.m;
import a.a.a.r;

/*package*/ final class ReminderListUndoFactory
  implements m {

    final ReminderListAdapter adapter;

    /*package*/ ReminderListUndoFactory(final ReminderListAdapter adapter) {
        super();

        this.adapter = adapter;
    }

    @Override
    public final r a(final int position) {
        adapter.removedItem = adapter.reminderList.adapter.getItem(position);
        adapter.reminderList.adapter.remove(adapter.removedItem);
        // Removing any pending hide first leaves a single timer, counted from the latest swipe.
        adapter.reminderList.listView.removeCallbacks(adapter.undoHider);
        adapter.reminderList.listView.postDelayed(adapter.undoHider, adapter.undoHideDelay);

        return new ReminderListUndoAction(this, position);
    }
}
