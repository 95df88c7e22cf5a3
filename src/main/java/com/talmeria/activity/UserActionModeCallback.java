/*
 * Keeps MainOverview.actionMode in step with the mode's life. The callback adds nothing to the
 * menu and handles no item clicks.
 */
package com.talmeria.activity;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action mode MainOverview opens when another user is picked in the action bar; its title
 * shows the user's name.
 */
final class UserActionModeCallback implements ActionMode.Callback
{
	final MainOverview overview;

	UserActionModeCallback(MainOverview overview)
	{
		this.overview = overview;
	}

	@Override
	public final boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		// Reports every item click as not handled.
		return false;
	}

	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		// Returning true lets the action mode start.
		return true;
	}

	@Override
	public final void onDestroyActionMode(ActionMode mode)
	{
		// Clearing the field when the mode ends drops MainOverview's reference to the finished
		// mode.
		overview.actionMode = null;
	}

	@Override
	public final boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		// Returning false reports that the menu was not changed.
		return false;
	}
}
