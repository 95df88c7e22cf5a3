/*
 * Lists four remote servers with a status line each and sends a tap to the matching account setup
 * screen, or to the premium advantages screen when the licence does not cover that server. The
 * adapter is rebuilt in onResume every time the activity returns to the foreground, so each status
 * reflects the server's current active flag, and onListItemClick reads the server id back from
 * that adapter. Licence checks run twice, once for the status text and again on click, with the
 * same conditions per server: HealthVault and FatSecret accept a gold licence, while Fitbit and
 * Withings need premium or a valid trial.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.data.DataStore;
import com.talmeria.gui.ListItem;
import com.talmeria.gui.ListItemAdapter;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

/**
 * This class represents the activity where the user can see a list of remote servers that can be accessed from this application.
 * The user by clicking an item from this list can access the configuration activity for the selected server.
 */
public class SelectionServer extends SherlockListActivity {

    // Private fields

    private ActionBar actionBar;
    /**
     * Obtained once in onCreate and reused by onResume to read each server's active flag.
     */
    private DataStore dataStore;
    /**
     * A new instance is built on every onResume; onListItemClick relies on it, which works because
     * onResume always runs before the list can be tapped.
     */
    private ListItemAdapter adapter;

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
        dataStore = DataStore.getInstance(this);
        // Setup action bar
        actionBar = getSherlock().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.menu_server_configuration);
        // Show valid trial message to user
        if (AppUtil.isTrialValid(this) && AppConfig.showTrialMessage) {
            SharedPreferences prefs = getSharedPreferences("MyFitnessCompanionPrefs", 0);
            // If the expiry preference is missing, the default 0L is formatted like any other
            // timestamp.
            String expires = AppUtil.formatDate(this, prefs.getLong("com.talmeria.trial.expires", 0L));
            // The literal 991 in the resource string is the placeholder that the formatted expiry
            // date replaces.
            String msg = getString(R.string.free_trial_server).replace("991", expires);
            AppUtil.showToastWithOptions(this, msg, true, true);
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // The stored id, not the list position, selects the server, so the order of items added in
        // onResume can change without breaking this routing.
        ListItem exer = (ListItem) adapter.getItem(position);
        int mfcID = exer.getId();
        switch (mfcID) {
            case 3: // Fitbit
            case 6: // Withings
                // Unlike HealthVault and FatSecret, a gold licence alone does not unlock these two
                // servers.
                if (AppConfig.premiumLicense || AppUtil.isTrialValid(this)) {
                    Intent i = new Intent(this, ServerOathAccount.class);
                    // Passes the server id so the shared account screen can tell whether Fitbit or
                    // Withings was chosen.
                    i.putExtra("com.talmeria.activity.server", mfcID);
                    startActivity(i);
                } else {
                    Intent i = new Intent(this, PremiumAdvantages.class);
                    startActivity(i);
                }
                break;
            case 1: // FatSecret
                if (AppConfig.premiumLicense || AppConfig.goldLicense || AppUtil.isTrialValid(this)) {
                    Intent i = new Intent(this, ServerOathAccount.class);
                    i.putExtra("com.talmeria.activity.server", mfcID);
                    startActivity(i);
                } else {
                    Intent i = new Intent(this, PremiumAdvantages.class);
                    startActivity(i);
                }
                break;
            case 2: // HealthVault
                if (AppConfig.premiumLicense || AppConfig.goldLicense || AppUtil.isTrialValid(this)) {
                    Intent i = new Intent(this, ServerMicrosoftHVAccount.class);
                    i.putExtra("com.talmeria.activity.server", mfcID);
                    startActivity(i);
                } else {
                    Intent i = new Intent(this, PremiumAdvantages.class);
                    startActivity(i);
                }
                break;
            // Any other id is ignored.
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // This ID represents the Home or Up button
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up only closes this screen; control then falls through to the superclass
                // handler, whose result is returned.
                this.finish();
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Items are added in the order HealthVault, Fitbit, Withings, FatSecret, and that order is
        // what the list shows.
        adapter = new ListItemAdapter(this);
        // Unlicensed users see this text; the server's active flag is only read when the licence
        // check passes.
        String status = getString(R.string.available_to_premium_subscribers);
        // Check if user is premium or if user is in trial period
        if (AppConfig.premiumLicense || AppConfig.goldLicense || AppUtil.isTrialValid(this)) {
            status = dataStore.getServer2(2).isActive() ? getString(R.string.active) : getString(R.string.server_not_active);
        }
        adapter.addItem(new ListItem(2, getString(R.string.server_microsoft_healthvault), status,
                getResources().getDrawable(R.drawable.logo_healthvault)));
        // Status has to be reset before each server, otherwise the previous server's active text
        // would carry over when this server's licence check fails.
        status = getString(R.string.available_to_premium_subscribers);
        if (AppConfig.premiumLicense || AppUtil.isTrialValid(this)) {
            status = dataStore.getServer2(3).isActive() ? getString(R.string.active) : getString(R.string.server_not_active);
        }
        adapter.addItem(new ListItem(3, getString(R.string.server_fitbit), status, getResources()
                .getDrawable(R.drawable.logo_fitbit)));
        status = getString(R.string.available_to_premium_subscribers);
        if (AppConfig.premiumLicense || AppUtil.isTrialValid(this)) {
            status = dataStore.getServer2(6).isActive() ? getString(R.string.active) : getString(R.string.server_not_active);
        }
        adapter.addItem(new ListItem(6, getString(R.string.server_withings), status, getResources()
                .getDrawable(R.drawable.logo_withings)));
        status = getString(R.string.available_to_premium_subscribers);
        if (AppConfig.premiumLicense || AppConfig.goldLicense || AppUtil.isTrialValid(this)) {
            status = dataStore.getServer2(1).isActive() ? getString(R.string.active) : getString(R.string.server_not_active);
        }
        adapter.addItem(new ListItem(1, getString(R.string.server_fatsecret), status, getResources()
                .getDrawable(R.drawable.logo_fatsecret)));
        setListAdapter(adapter);
        // Records this screen as the current main activity in the shared static config.
        AppConfig.MAIN_ACTIVITY = SelectionServer.class;
        // Start background service
        startService(new Intent(this, MFCService.class));
    }
}
