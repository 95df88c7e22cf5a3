/*
 * Given a swiped row's position, it moves that entry from the activity's adapter into removedItem
 * and returns an undo action that remembers the position, so a() can put the entry back there.
 */
package com.talmeria.activity;

import a.a.a.m;
import a.a.a.r;

/*package*/ final class ReminderTimesMedicationUndoFactory
  implements m {

    final ReminderTimesMedicationAdapter adapter;

    /*package*/ ReminderTimesMedicationUndoFactory(final ReminderTimesMedicationAdapter adapter) {
        super();

        this.adapter = adapter;
    }

    @Override
    public final r a(final int position) {
        adapter.removedItem = adapter.medication.adapter.getItem(position);
        adapter.medication.adapter.remove(adapter.removedItem);

        return new ReminderTimesMedicationUndoAction(this, position);
    }
}
