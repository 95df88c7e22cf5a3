/*
 * Checks internet connectivity for BackupRestore off the UI thread. When there is no connection,
 * it passes the no_connection string to com.android.a.a_2.a on the UI thread.
 */
package com.talmeria.activity;

import android.os.AsyncTask;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

final class InternetCheckTask extends AsyncTask {
    final BackupRestore restore;
    private Exception error;

    InternetCheckTask(BackupRestore restore) {
        super();
        this.restore = restore;
    }

    InternetCheckTask(BackupRestore restore, byte ignored) {
        this(restore);
    }

    @Override
    protected final Object doInBackground(Object... params) {
        if (!AppUtil.isConnectedToInternet(restore)) {
            // The exception is never thrown; only its being non-null is checked in onPostExecute.
            error = new Exception(restore.getString(R.string.server_no_internet_connection));
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute((Void) result);
        if (error != null) {
            com.android.a.a_2.a(restore, restore.getString(R.string.no_connection), restore, com.android.a.a_2.b);
        }
    }
}
