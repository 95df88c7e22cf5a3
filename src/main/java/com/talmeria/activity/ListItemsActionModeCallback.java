/*
 * Drives the contextual action bar of SelectionListItems. onCreateActionMode adds the select-all
 * and delete items. onActionItemClicked either deletes the selected rows and ends the mode, or
 * toggles select-all. onDestroyActionMode resets the selection and redraws the list. Everything
 * works on the activity's actionMode, allSelected and adapter fields, so the running mode must be
 * stored in actionMode for the delete branch to finish it.
 */
package com.talmeria.activity;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.myfitnesscompanion.R;

final class ListItemsActionModeCallback implements ActionMode.Callback {
    
    final SelectionListItems listItems;
    
    private ListItemsActionModeCallback(SelectionListItems activity) {
        listItems = activity;
    }

    // Package-level entry point to the private constructor
    ListItemsActionModeCallback(SelectionListItems activity, byte dummy) {
        this(activity);
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The ids 0 and 1 must match the ids given to the menu items in onCreateActionMode.
        switch (item.getItemId()) {
            case 0:
                listItems.deleteSelected();
                // Finishing the mode calls onDestroyActionMode, which clears the selection and
                // refreshes the rows.
                listItems.actionMode.finish();
                break;
            case 1:
                SelectionListItems.toggleSelectAll(listItems);
                break;
        }
        
        // true is returned for every item, including ids other than 0 and 1, so each click counts
        // as handled.
        return true;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Show-as-action 2 keeps both actions on the bar rather than in an overflow menu.
        menu.add(0, 1, 0, R.string.monitor_readings_select_all).setIcon(R.drawable.menu_select_all).setShowAsAction(2);
        menu.add(0, 0, 0, R.string.report_delete_measurements).setIcon(R.drawable.menu_discard).setShowAsAction(2);
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        // This is cleared before setAllSelected runs, so the closing mode is not retitled.
        listItems.actionMode = null;
        SelectionListItems.resetAllSelected(listItems);
        // allSelected is read after resetAllSelected, so the adapter receives the reset value.
        listItems.adapter.setAllSelected(listItems.allSelected);
        listItems.adapter.notifyDataSetChanged();
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Here you can perform updates to the CAB due to an invalidate() request.
        // Return false if nothing is done.
        return false;
    }
}
