/*
 * Undo record for one swiped dose time. a() puts the removed item back at the row it came from and
 * empties the adapter's removedItem slot, while b() deletes that item through the medication
 * activity. No undo listener is told.
 */
package com.talmeria.activity;

import a.a.a.r;

final class ReminderTimesMedicationUndoAction
  extends r {

    final ReminderTimesMedicationUndoFactory factory;

    private final int position;

    /*package*/ ReminderTimesMedicationUndoAction(final ReminderTimesMedicationUndoFactory factory,
      final int position) {
        super();

        this.factory = factory;
        this.position = position;
    }

    @Override
    public final void a() {
        // Reinsert item to list
        if (factory.adapter.removedItem != null) {
            factory.adapter.medication.adapter.insert(factory.adapter.removedItem, position);
        }

        factory.adapter.removedItem = null;
    }

    @Override
    public final void b() {
        factory.adapter.medication.deleteItem(factory.adapter.removedItem);
    }
}
