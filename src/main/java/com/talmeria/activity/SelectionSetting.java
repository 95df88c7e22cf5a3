/*
 * Shows the settings menu as a plain list of strings, with the user entry labelled by the current
 * profile name, and hands item taps to a SettingItemClickListener. Everything beyond the action
 * bar is set up in onResume, so the profile name is read again whenever the screen comes back. If
 * anything in that setup throws, the activity closes itself.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.data.DataStore;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

public class SelectionSetting extends SherlockListActivity {

    /**
     * Action bar private field
     */
    private ActionBar actionBar;

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        // Reapplies the app locale after the system configuration changes.
        AppUtil.updateLocale2(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the window and action bar are created
        // with it.
        setTheme(R.style.MFC_Theme);
        super.onCreate(savedInstanceState);
        // Setup action bar
        actionBar = getSherlock().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // This ID represents the Home or Up button
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up only closes this screen; control then falls through to the superclass
                // handler.
                this.finish();
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // actionBar was assigned in onCreate, which always runs before onResume.
            actionBar.setTitle(R.string.settings);
            AppConfig.MAIN_ACTIVITY = SelectionSetting.class;
            // Start background service
            startService(new Intent(this, MFCService.class));
            // Retrieve user's profile
            DataStore dataStore = DataStore.getInstance(this);
            // Reading the name on every resume means a changed profile name shows up as soon as
            // the screen is shown again.
            String user = dataStore.getProfile2().getName();
            // A tap reports its entry's index in this array to the click listener, so reordering
            // entries changes which setting each index refers to.
            String strArr[] = {getString(R.string.setting_general),
                    getString(R.string.setting_user) + ": " + user,
                    getString(R.string.setting_monitor), getString(R.string.setting_reminders),
                    getString(R.string.setting_server), getString(R.string.setting_sensor),
                    getString(R.string.setting_license), getString(R.string.setting_backup),
                    getString(R.string.setting_features), getString(R.string.setting_about)};
            setListAdapter(new ArrayAdapter<String>(this, R.layout.sherlock_spinner_dropdown_item, strArr));
            SettingItemClickListener listener = new SettingItemClickListener(this);
            getListView().setOnItemClickListener(listener);
        } catch (Exception e) {
            // Any exception during setup closes the screen instead of leaving a half-built list.
            finish();
        }
    }
}
