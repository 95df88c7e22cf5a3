/*
 * Confirm button of the restore dialog in BackupRestore. With an account chosen and a network
 * present, it starts a RestoreTask with a byte argument of 0; in the other cases it stops before
 * any task is made.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

import com.android.a.a_2;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

final class RestoreConfirmClickListener implements DialogInterface.OnClickListener {
	
	final BackupRestore restoreActivity;

	RestoreConfirmClickListener(BackupRestore activity) {
		restoreActivity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	    // An account must be chosen first. Without one, a prompt is shown and nothing else
	    // happens.
	    if (restoreActivity.accountName == null) {
	        AppUtil.showToastWithOptions(restoreActivity, restoreActivity.getString(R.string.select_account), false, true);    
	        return;
	    }
	    // Connectivity is checked once, at click time, and is not checked again here.
	    if (AppUtil.isConnectedToInternet(restoreActivity)) {
	        new RestoreTask(restoreActivity, (byte) 0).execute();
	    } else {
		    // When offline, no restore task is started and the no-connection text is shown
		    // instead.
		    a_2.a(restoreActivity, restoreActivity.getString(R.string.no_connection), restoreActivity, a_2.b);
	} } }
