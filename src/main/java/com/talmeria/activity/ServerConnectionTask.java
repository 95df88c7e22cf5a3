/*
 * Checks internet connectivity for Start in the background using start.context. When the check
 * returns false, it passes the no_connection string to com.android.a.a_2.a on the UI thread; a
 * connected result does nothing.
 */
package com.talmeria.activity;

import android.os.AsyncTask;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

final class ServerConnectionTask extends AsyncTask {
    final Start start;

    private ServerConnectionTask(Start start) {
        super();
        this.start = start;
    }

    ServerConnectionTask(Start start, byte ignored) {
        this(start);
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return AppUtil.isConnectedToInternet(start.context);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean connected = (Boolean) result;
        super.onPostExecute(connected);
        if (!connected) {
            com.android.a.a_2.a(start, start.getString(R.string.no_connection), start, com.android.a.a_2.b);
        }
    }
}
