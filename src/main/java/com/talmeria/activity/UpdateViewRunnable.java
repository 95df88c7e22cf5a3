/*
 * Wraps MainOverview.loadMonitors in a Runnable so that the reload can be queued, and holds the
 * activity it reloads.
 */
package com.talmeria.activity;

/**
 * Posted to MainOverview's handler: rebuilds the tiles on the UI thread.
 */
final class UpdateViewRunnable implements Runnable
{
	final MainOverview overview;

	UpdateViewRunnable(MainOverview overview)
	{
		this.overview = overview;
	}

	@Override
	public final void run()
	{
		overview.loadMonitors();
	}
}
