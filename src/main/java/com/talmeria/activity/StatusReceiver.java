/*
 * Turns status broadcasts into screen changes. Each action is matched by its exact string, and at
 * most one branch runs. The tile refresh at the end runs for every intent received, even an action
 * that no branch names.
 */
package com.talmeria.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

/**
 * Handles the broadcasts that MainOverview registers in onResume. A processed reading ends the
 * running sensor request; messages are shown as toasts; every action refreshes the tiles.
 */
final class StatusReceiver extends BroadcastReceiver
{
	final MainOverview overview;

	StatusReceiver(MainOverview overview)
	{
		this.overview = overview;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (action.equals("com.talmeria.action.reading.processed"))
		{
			if (overview.progressDialog != null)
			{
				overview.progressDialog.cancel();
				// Clearing the field after cancel means a repeated processed broadcast finds null
				// and does nothing more.
				overview.progressDialog = null;
			}
		}
		else if (action.equals("com.talmeria.action.show.toast"))
		{
			// The toast text is read from the extra stored under the same key as the action name.
			AppUtil.showToast(context, intent.getStringExtra("com.talmeria.action.show.toast"));
		}
		else if (action.equals("com.talmeria.action.reading.uploaded"))
		{
			// The upload results and the authentication failure show fixed string resources rather
			// than text carried in the intent.
			AppUtil.showToast(context, overview.getString(R.string.server_succesfully_uploaded_measurement));
		}
		else if (action.equals("com.talmeria.action.reading.notuploaded"))
		{
			AppUtil.showToast(context, overview.getString(R.string.server_can_not_sync_data));
		}
		else if (action.equals("com.talmeria.server.user.not.authenticated"))
		{
			AppUtil.showToast(context, overview.getString(R.string.healthvault_user_not_authenticated));
		}

		overview.updateViewInBackground();
	}
}
