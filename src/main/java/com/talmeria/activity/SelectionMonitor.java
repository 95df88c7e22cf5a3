/*
 * Shows a fixed list of monitors, each labelled active or not from DataStore, and opens
 * SettingMonitor for the one tapped. onCreate only sets the theme and the action bar; the list
 * itself is rebuilt in every onResume, so the labels reflect the current state whenever the user
 * comes back from SettingMonitor. Each item's id is the same code passed to getMonitor2, and
 * onListItemClick sends it on together with a first-time flag read from shared preferences for
 * that monitor and profile.
 */
package com.talmeria.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.data.DataStore;
import com.talmeria.gui.ListItem;
import com.talmeria.gui.ListItemAdapter;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

public class SelectionMonitor extends SherlockListActivity {
    /**
     * Replaced in each onResume and null until the first resume.
     */
    private ListItemAdapter monitorAdapter;
    private DataStore dataManager;
    private ActionBar actionBar;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's locale through AppUtil after a configuration change.
        AppUtil.updateLocale2(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.MFC_Theme);
        super.onCreate(savedInstanceState);
        // The shared DataStore instance supplies both the active labels and the profile id used in
        // the first-time key.
        dataManager = DataStore.getInstance(this);
        actionBar = getSherlock().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.menu_monitor_configuration);
    }

    @Override
    public void onListItemClick(ListView l, final View v, final int position, long id) {
        // Adapter items are the ListItem objects built in onResume, so getId() returns the monitor
        // code given there.
        ListItem liObj = (ListItem) monitorAdapter.getItem(position);
        int monitor = liObj.getId();

        // get first time value
        boolean firstTime = this.getSharedPreferences("MyFitnessCompanionPrefs",
                Context.MODE_PRIVATE).getBoolean("com.talmeria.activity.monitor" + monitor + dataManager.getProfile2().getPersonId(), true);
        // The flag key is the prefix, the monitor code and the profile id joined with no
        // separator. For example, monitor 9 and profile 3 give "com.talmeria.activity.monitor93". If
        // the key is absent, the value is true.
        Intent intent = new Intent(this, SettingMonitor.class);
        // The monitor code and the first-time flag are the only extras sent. This class never
        // writes the flag, so it reads as true until something else stores false under the same
        // key.
        intent.putExtra("com.talmeria.activity.monitor", monitor);
        intent.putExtra("com.talmeria.activity.monitor.firsttime", firstTime);

        // Started without requesting a result; the list is refreshed on return because onResume
        // rebuilds the adapter.
        this.startActivity(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // Up in the action bar simply closes this screen.
                finish();
            break;
            default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Records this class in AppConfig.MAIN_ACTIVITY on each resume.
            AppConfig.MAIN_ACTIVITY = SelectionMonitor.class;

            // MFCService is started on every resume; calling startService on a running service
            // only delivers another start command to it.
            startService(new Intent(this, MFCService.class));

            // A fresh adapter on each resume keeps the seventeen entries from being appended again
            // to an adapter that already holds them.
            monitorAdapter = new ListItemAdapter(this);

            // Insert the items to ListView using the addItem method.
            monitorAdapter.addItem(new ListItem(9, getString(R.string.monitor_exercise),
                    dataManager.getMonitor2(9).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.exerciseIcon)));
            // Like the entry above and every one below, this passes its code to getMonitor2 and
            // shows the active string when isActive() is true, or an empty label otherwise. The
            // same code becomes the ListItem id read on click. Items appear in the order of these
            // calls, not in numeric order of the codes.
            monitorAdapter.addItem(new ListItem(15, getString(R.string.monitor_food),
                    dataManager.getMonitor2(15).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.foodIcon)));
            monitorAdapter.addItem(new ListItem(19, getString(R.string.monitor_medication),
                    dataManager.getMonitor2(19).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.medicationIcon)));
            monitorAdapter.addItem(new ListItem(0, getString(R.string.monitor_weight),
                    dataManager.getMonitor2(0).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.weightIcon)));
            monitorAdapter.addItem(new ListItem(1, getString(R.string.monitor_blood_pressure),
                    dataManager.getMonitor2(1).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.bloodPressureIcon)));
            monitorAdapter.addItem(new ListItem(2, getString(R.string.monitor_blood_glucose),
                    dataManager.getMonitor2(2).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.bloodGlucoseIcon)));
            monitorAdapter.addItem(new ListItem(14, getString(R.string.monitor_insulin),
                    dataManager.getMonitor2(14).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.insulinIcon)));
            monitorAdapter.addItem(new ListItem(4, getString(R.string.monitor_cardio),
                    dataManager.getMonitor2(4).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.cardioIcon)));
            monitorAdapter.addItem(new ListItem(3, getString(R.string.monitor_sp02),
                    dataManager.getMonitor2(3).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.spo2Icon)));
            monitorAdapter.addItem(new ListItem(8, getString(R.string.monitor_asthma),
                    dataManager.getMonitor2(8).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.asthmaIcon)));
            monitorAdapter.addItem(new ListItem(7, getString(R.string.monitor_cholesterol),
                    dataManager.getMonitor2(7).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.cholesterolIcon)));
            monitorAdapter.addItem(new ListItem(18, getString(R.string.monitor_hba1c),
                    dataManager.getMonitor2(18).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.hba1cIcon)));
            monitorAdapter.addItem(new ListItem(5, getString(R.string.monitor_temperature),
                    dataManager.getMonitor2(5).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.temperatureIcon)));
            monitorAdapter.addItem(new ListItem(6, getString(R.string.monitor_respiration),
                    dataManager.getMonitor2(6).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.respirationIcon)));
            monitorAdapter.addItem(new ListItem(12, getString(R.string.monitor_stool),
                    dataManager.getMonitor2(12).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.stoolIcon)));
            monitorAdapter.addItem(new ListItem(10, getString(R.string.monitor_iop),
                    dataManager.getMonitor2(10).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.iopIcon)));
            monitorAdapter.addItem(new ListItem(17, getString(R.string.monitor_ostomy),
                    dataManager.getMonitor2(17).isActive() ? getString(R.string.active) : "",
                    getResources().getDrawable(AppConfig.ostomyIcon)));

            // Apply the adapter to ListView
            setListAdapter(monitorAdapter);

        } catch (Exception e) {
            // Any failure in this block is logged under the tag MFC, and the screen closes;
            // setListAdapter is not reached, so no partial list is shown.
            Log.e("MFC", "MonitorSelection:onResume: ", e);
            finish();
        }
    }
}
