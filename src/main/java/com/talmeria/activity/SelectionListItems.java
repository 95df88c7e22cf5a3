/*
 * Shows the SessionSettings items for one monitor code and lets the user add, delete, select all
 * and sync them. onCreate reads the monitor and reminder extras and sets up the action bar, plus
 * pull-to-refresh on API 14 and above. onResume starts MFCService, registers importReceiver for
 * "com.talmeria.action.import.completed" and runs LoadItemsTask; onPause unregisters the receiver.
 * The static helpers take the activity as a parameter and work on its package-private fields
 * adapter, dataManager, allSelected and pullToRefresh. The sync menu item, a pull and onUndo all
 * lead to onRefreshStarted, which runs ImportCheckTask.
 */
package com.talmeria.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.data.DataStore;
import com.talmeria.data.MonitorEvent;
import com.talmeria.data.SessionSettings;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class SelectionListItems extends SherlockFragmentActivity implements com.android.a.d,
        uk.co.senab.actionbarpulltorefresh.library.j {
    /**
     * Person id read from DataStore in onCreate; each new SessionSettings made by the add action
     * is given this id.
     */
    int patientId;
    /**
     * Monitor code from the launching intent: 30 changes the title, the add target and the sync
     * item, and 9 sets the exercise flag sent to ListItemDetail.
     */
    int monitor;
    boolean allSelected;
    /**
     * True when the reminder extra is set; it takes over the title and, for monitor 30, hides menu
     * items 0 and 1.
     */
    boolean reminder;
    ListView listView;
    EasyTracker tracker;
    Menu menu;
    ActionMode actionMode;
    MeasurementAdapter adapter;
    DataStore dataManager;
    ArrayList<SessionSettings> selectedItems;

    /**
     * Set only on API 14 and above, so every use below sits behind the same SDK_INT > 13 check.
     */
    PullToRefreshAttacher pullToRefresh;
    private ActionBar actionBar;
    /**
     * Reads the adapter's current selection and, if it holds anything, hands the whole list to one
     * DeleteReadingsTask; an empty selection only shows a toast. The local list shadows the
     * selectedItems field, which is not changed here.
     */
    final synchronized void deleteSelected() {
        try {
            List<SessionSettings> selectedItems = adapter.getSelectedReadings();
            if (selectedItems.size() <= 0) {
                Toast.makeText(SelectionListItems.this,
                        getString(R.string.delete_readings_nothing_selected), Toast.LENGTH_SHORT).show();
            } else {
                new DeleteReadingsTask(SelectionListItems.this, (byte) 0).execute(selectedItems);
            }
        } catch (Exception e) {
            // Any failure here, including a null adapter, is only logged under the tag MFC.
            Log.e("MFC", "doDelete: " + e.getMessage());
        }
    }

    // Deletes the reminders stored for the given item under monitor 19 (medication)
    static void deleteReminders(SelectionListItems items, SessionSettings item) {
        // Looks up reminders by the current person, code 19 and the item's id, then deletes each
        // one by row id and event id; an empty result deletes nothing.
        for (MonitorEvent reminder : items.dataManager.getRemindersByPrescription(items.dataManager.getPersonId(), 19,
                item.getId())) {
            items.dataManager.deleteReminder(reminder.getRowId(), reminder.getEventId());
        }
    }

    /**
     * Flips the flag before passing it. Because onCreate starts it at false, the first call is
     * selectAll(true), the next is selectAll(false), and so on.
     */
    static void toggleSelectAll(SelectionListItems items) {
        items.allSelected = !items.allSelected;
        items.adapter.setAllSelected(items.allSelected);
        items.adapter.notifyDataSetChanged();
    }

    /**
     * Makes the next toggle call selectAll(true).
     */
    static void resetAllSelected(SelectionListItems items) {
        items.allSelected = false;
    }

    /**
     * Passes the no-connection text to com.android.a.a_2.a, with the activity given twice, then
     * calls pullToRefresh.c() on API 14 and above.
     */
    static void showNoConnection(SelectionListItems items) {
        com.android.a.a_2.a(items, items.getString(R.string.no_connection), items, com.android.a.a_2.b);
        if (Build.VERSION.SDK_INT > 13) {
            items.pullToRefresh.c();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the one the add action uses. Only a RESULT_OK return reloads the list
        // through LoadItemsTask, so a cancelled add leaves the list as it was.
        switch (requestCode) {
            case 2:
                switch (resultCode) {
                    case RESULT_OK:
                        new LoadItemsTask(this, (byte) 0).execute();
                        break;
                    default:
                        break;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's locale through AppUtil after a configuration change.
        AppUtil.updateLocale2(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.MFC_Theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selection_listitems);
        dataManager = DataStore.getInstance(this);
        // getExtras() must not be null, so the launching intent has to carry extras. A missing
        // monitor key reads as 0 and a missing reminder key reads as false.
        monitor = this.getIntent().getExtras().getInt("com.talmeria.activity.monitor");
        reminder = this.getIntent().getExtras().getBoolean("com.talmeria.action.reminder");
        patientId = dataManager.getPersonId();
        // Get tracker
        tracker = EasyTracker.getInstance(this);
        // Starts false so the first toggleSelectAll selects everything.
        allSelected = false;
        actionBar = getSherlock().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Reminder mode takes precedence over the monitor code. Otherwise monitor 30 gets its own
        // title, and any other code is looked up in R.array.monitors through AppUtil.getArrayItem.
        actionBar.setTitle(reminder ? getString(R.string.select)
                : (monitor == 30 ? getString(R.string.medication_meds_cabinet)
                        : AppUtil.getArrayItem(this, R.array.monitors, monitor)));

        listView = (ListView) findViewById(R.id.selection_listitems_listview);

        // Pull-to-refresh is wired only on API 14 and above: the attacher is bound to the list
        // view and then to the layout, with this activity passed in both times.
        if (Build.VERSION.SDK_INT > 13) {
            // Now get the PullToRefreshAttacher instance
            pullToRefresh = PullToRefreshAttacher.a(this);

            // Mark the list view as pullable
            pullToRefresh.a(listView, this);

            // Set the Refreshable View to be the PullToRefreshLayout and set
            // the
            // listener
            PullToRefreshLayout ptrLayout = (PullToRefreshLayout) findViewById(R.id.selection_listitems_ptr_layout);
            ptrLayout.a(pullToRefresh, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            getSupportMenuInflater().inflate(R.menu.menu_listitems, menu);
            this.menu = menu;
            boolean visible = false;
            // Only monitor 30 can show item 1. It is visible when getServer2(2) is active and the
            // activity is not in reminder mode; in reminder mode item 0 is hidden as well. Indexes
            // 0 and 1 follow the item order in R.menu.menu_listitems.
            switch (monitor) {
                case 30:
                    visible = dataManager.getServer2(2).isActive();

                    if (reminder) {
                        menu.getItem(0).setVisible(false);
                        visible = false;
                    }
                    break;
                default:
                    break;
            }
            menu.getItem(1).setVisible(visible);
            if (Build.VERSION.SDK_INT > 13) {
                // The same visibility flag is passed to pullToRefresh.a on API 14 and above.
                pullToRefresh.a(visible);
            }
        } catch (Exception e) {
            // A failure is sent to the analytics tracker as a non-fatal exception, and the
            // activity closes.
            tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null).getDescription(
                    "SelectionListItems-onCreateOptionsMenu: " + e.getStackTrace(), e), false).build());
            finish();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.setResult(9);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SessionSettings li;
        Intent i = null;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
            break;
            case R.id.listitems_add:
                // A new SessionSettings for the current person and monitor is sent with the add
                // flag set. Both branches use request code 2, so onActivityResult reloads the list
                // on RESULT_OK.
                li = new SessionSettings(patientId, monitor);
                switch (monitor) {
                    case 30:
                        i = new Intent(this, MedicationCabinet.class);
                        i.putExtra("com.talmeria.listitem", li);
                        i.putExtra("com.talmeria.listitem.add", true);
                        startActivityForResult(i, 2);
                        break;
                    default:
                        i = new Intent(this, ListItemDetail.class);
                        i.putExtra("com.talmeria.listitem", li);
                        i.putExtra("com.talmeria.listitem.add", true);
                        // The exercise flag is true only for monitor 9.
                        i.putExtra("com.talmeria.listitem.exercise", (monitor == 9) ? true : false);
                        startActivityForResult(i, 2);
                        break;
                }

            break;
            case R.id.listitems_sync:
                // On API 14 and above the sync item takes the same path as a pull and as onUndo:
                // pullToRefresh.b(), then onRefreshStarted. Older devices show a toast and run
                // ImportCheckTask with plain execute.
                if (Build.VERSION.SDK_INT > 13) {
                    pullToRefresh.b();
                    onRefreshStarted(listView);
                } else {
                    AppUtil.showToast(this, getString(R.string.synchronising));
                    new ImportCheckTask(this, (byte) 0).execute();
                }
            break;
            default:
            break;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            // Pairs with registerReceiver in onResume. If that registration never happened, the
            // unregister throws, and the catch sends the exception to the tracker instead of
            // letting it propagate.
            unregisterReceiver(importReceiver);

            if (adapter != null) {
                // Dismisses the adapter's undoManager; the null check covers a pause before any
                // adapter was set.
                adapter.undoManager.dismiss();
            }

        } catch (Exception e) {
            tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null).getDescription(
                    "SelectionListItems-onPause: " + e.getStackTrace(), e), false).build());
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRefreshStarted(View view) {
        // From API 11 the task runs on THREAD_POOL_EXECUTOR, so it does not queue behind other
        // AsyncTasks on the default serial executor. Older versions use execute.
        if (Build.VERSION.SDK_INT >= 11) {
            new ImportCheckTask(this, (byte) 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ImportCheckTask(this, (byte) 0).execute();
        }
    }

    @Override
    public void onResume() {

        try {
            super.onResume();
            // Records this class in the shared static AppConfig.MAIN_ACTIVITY on every resume.
            AppConfig.MAIN_ACTIVITY = SelectionListItems.class;

            startService(new Intent(this, MFCService.class));

            // The receiver is registered only between onResume and onPause, so an import that
            // completes while the activity is paused is not delivered here.
            registerReceiver(importReceiver, new IntentFilter("com.talmeria.action.import.completed"));

            // The list is reloaded on every resume, not only after an add.
            new LoadItemsTask(this, (byte) 0).execute();

        } catch (Exception e) {
            tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null).getDescription(
                    "SelectionListItems-onResume: " + e.getStackTrace(), e), false).build());
            finish();
        }
    }

    @Override
    public void onUndo(Parcelable token) {
        // An undo starts a fresh sync on API 14 and above; on older versions it does nothing.
        if (Build.VERSION.SDK_INT > 13) {
            pullToRefresh.b();
            onRefreshStarted(listView);
        }
    }

    /**
     * Built when the activity object is constructed, before onCreate, with this activity passed
     * in.
     */
    private BroadcastReceiver importReceiver = new ImportCompletedReceiver(this);
}
