/*
 * Undo record for one swiped reminder. a() puts the removed row back at its old position and tells
 * the undo listener, while b() deletes the reminder from storage through the activity. Both read
 * the single removedItem slot on the adapter.
 */
package com.talmeria.activity;

import a.a.a.r;

final class ReminderListUndoAction
  extends r {

    final ReminderListUndoFactory undoFactory;

    private final int position;

    /*package*/ ReminderListUndoAction(final ReminderListUndoFactory factory, final int pos) {
        super();

        undoFactory = factory;
        position = pos;
    }

    @Override
    public final void a() {
        // Reinsert item to list
        if (undoFactory.adapter.removedItem != null) {
            undoFactory.adapter.reminderList.adapter.insert(undoFactory.adapter.removedItem, position);
        }

        // Cleared so a later call cannot reinsert this item again.
        undoFactory.adapter.removedItem = null;

        if (undoFactory.adapter.undoListener != null) {
            undoFactory.adapter.undoListener.onUndo(null);
        }
    }

    @Override
    public final void b() {
        undoFactory.adapter.reminderList.deleteReminder(undoFactory.adapter.removedItem);
    }
}
