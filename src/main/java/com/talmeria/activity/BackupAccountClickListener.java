/*
 * Serves BackupRestore, using its credential, analyticsTracker and startActivityForResult. The
 * result of the started activity goes back to BackupRestore, not to this listener.
 */
package com.talmeria.activity;

import android.view.View;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.myfitnesscompanion.R;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.util.AppUtil;

//a different implementation of event capture to prevent duplication of code, the view id is used to determine which button was clicked without having to track object references.
final class BackupAccountClickListener implements OnTextControlClickListener  {
	final BackupRestore restore;
	
	BackupAccountClickListener(BackupRestore aRestore) {
		restore = aRestore;
	}
	
    @Override
	public final void onTextControlClick(final View view) {
    	// Only the account control is handled; other ids do nothing. Request code 1 must match the
    	// activity's result handling. Failures are reported and their message shown in a toast.
    	try {
    		switch (view.getId()) {
    			case R.id.backup_restore_google_account_textcontrol: restore.startActivityForResult(this.restore.credential.a(), 1); break;   			
    		}
    	} catch (Exception e) {
    		// The exception becomes an exception hit with fatal set to false, built through
    		// MapBuilder and passed to analyticsTracker.a.
    		restore.analyticsTracker.a(MapBuilder
					.createException(new StandardExceptionParser(restore, null)
					.getDescription("BackupRestore: mEditControlListener " + e.getStackTrace(), e), Boolean.valueOf(false))
					.build());
			// Runs after the tracker call, so the toast appears only if that call does not throw
			// itself.
			AppUtil.showToastWithOptions(restore, e.getMessage(), true, true);
    	}
    }
}
