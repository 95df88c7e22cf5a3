/*
 * Drives the contextual action bar that appears while reminder rows are checked in ReminderList.
 * It adds a select-all item and a delete item and passes their clicks to the list activity. When
 * the mode closes, it drops the list's actionMode reference and re-syncs the adapter's check
 * marks, so the next checkbox tap opens a fresh action mode.
 */
package com.talmeria.activity;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.myfitnesscompanion.R;

final class ReminderListActionCallback
  implements com.actionbarsherlock.view.ActionMode.Callback {

    final ReminderList list;

    /*package*/ ReminderListActionCallback(final ReminderList list) {
        super();

        this.list = list;
    }

    @Override
    public final boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        // Item ids match those given to menu.add in onCreateActionMode: 1 is select-all and 0 is
        // delete.
        switch (item.getItemId()) {
            case 1:
                // Select or de-select all items
                list.toggleSelection();
                break;

            case 0:
                // Delete the selected rows
                list.deleteSelected();
                // Finishing after the delete leads to onDestroyActionMode, which clears the
                // selection state.
                list.actionMode.finish();
                break;
        }

        return true;
    }

    @Override
    public final boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.monitor_readings_select_all)
            .setIcon(R.drawable.menu_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.report_delete_measurements)
            .setIcon(R.drawable.menu_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public final void onDestroyActionMode(final ActionMode mode) {
        // Nulled first so the adapter's checkbox handler knows it must start a new action mode
        // next time.
        list.actionMode = null;

        list.clearSelection();

        // Copies the list's allSelected flag, as clearSelection leaves it, onto every row, and
        // then redraws the rows.
        list.adapter.setAllChecked(list.allSelected);
        list.adapter.notifyDataSetChanged();
    }

    @Override
    public final boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        // False tells the action mode that the menu was not changed here.
        return false;
    }
}
