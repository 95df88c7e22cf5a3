/*
 * Deletes a batch of reminders off the UI thread behind a progress dialog, then reloads the list.
 * onPreExecute shows the dialog that onPostExecute dismisses, and the reload starts only after the
 * deletions end.
 */
package com.talmeria.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.talmeria.data.MonitorEvent;
import com.myfitnesscompanion.R;

import java.util.List;

final class ReminderListDeleteTask
  extends AsyncTask<List<MonitorEvent>, Void, Void> {
    final ReminderList reminderList;
    ProgressDialog progressDialog;

    /*package*/ ReminderListDeleteTask(final ReminderList reminderList) {
        super();

        this.reminderList = reminderList;
    }

    @Override
    protected final Void doInBackground(final List<MonitorEvent>... events) {
        // Only the first list passed to execute is deleted.
        final List<MonitorEvent> ceremonies = events[0];
        reminderList.adapter.deleteItems(ceremonies);

        return null;
    }

    @Override
    protected final void onPostExecute(final Void arg) {
        super.onPostExecute(arg);

        progressDialog.dismiss();

        // Reload the list after deleting
        new ReminderListLoadTask(reminderList).execute();
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();

        // Indeterminate and cancelable, with an empty title.
        progressDialog =
            ProgressDialog.show(reminderList, "", reminderList.getString(R.string.one_moment), true, true);
    }
}
