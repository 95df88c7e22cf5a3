/*
 * Reads the current profile's reminders in the background, keeps those that match the list's
 * monitor filter, and installs a new adapter on the UI thread. Because a new adapter is built on
 * every load, all check marks start cleared.
 */
package com.talmeria.activity;

import android.os.AsyncTask;
import android.os.Build;

import com.talmeria.data.MonitorEvent;

import java.util.ArrayList;

final class ReminderListLoadTask
  extends AsyncTask<Void, Void, Void> {
    final ReminderList reminderList;

    /*package*/ ReminderListLoadTask(final ReminderList reminderList) {
        super();

        this.reminderList = reminderList;
    }

    @Override
    protected final Void doInBackground(final Void... monitor) {
        final ArrayList<MonitorEvent> list =
            (ArrayList<MonitorEvent>)reminderList.dataStore.getReminders(reminderList.profile);

        // A filter of -1 keeps all reminders; any other value keeps only reminders with that
        // monitor id, so 19 keeps only id 19 reminders.
        if (reminderList.monitorFilter == -1) {
            reminderList.reminders = list;

        } else {
            reminderList.reminders = new ArrayList<MonitorEvent>();

            for (final MonitorEvent item : list) {
                if (item.getMonitorId() == reminderList.monitorFilter) {
                    reminderList.reminders.add(item);
                }
            }
        }

        return null;
    }

    @Override
    protected final void onPostExecute(final Void arg) {
        super.onPostExecute(arg);

        // Built after doInBackground, so the filtered reminders list is already set.
        reminderList.adapter = new ReminderListAdapter(reminderList, reminderList, reminderList.reminders);
        reminderList.listView.setAdapter(reminderList.adapter);

        // The action bar helper is refreshed only on API levels above 13.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            reminderList.actionBarHelper.update();
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }
}
