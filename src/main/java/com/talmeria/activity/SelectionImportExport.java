/*
 * Lists external data services for either import or export, chosen by a boolean intent extra, and
 * opens the matching screen when a row is tapped. onResume rebuilds the list on each resume. Each
 * row's status text depends on the premiumLicense and goldLicense flags in AppConfig and on
 * whether DataStore reports the server as active. onListItemClick switches on the ListItem id, so
 * the ids there must match the ones given to addItem. Ids 2 and 3 are listed in both modes, ids 6,
 * 1, 5 and 8 only for import, and id 7 only for export.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.data.DataStore;
import com.talmeria.gui.ListItem;
import com.talmeria.gui.ListItemAdapter;
import com.talmeria.service.MFCService;
import com.myfitnesscompanion.R;

public class SelectionImportExport extends SherlockListActivity {
	private ListItemAdapter adapter;
	private DataStore database;
	private boolean isImport;
	private ActionBar actionBar;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtil.updateLocale2(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.MFC_Theme);
		super.onCreate(savedInstanceState);
		database = DataStore.getInstance(this);
		// Extras must be present. A missing key reads as false, which means export mode.
		isImport = getIntent().getExtras().getBoolean("com.talmeria.importexport.isimport"); // Is it import?

		actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(isImport ? R.string.menu_import_data : R.string.menu_export_data);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The id is the one assigned in onResume. An id with no case below does nothing.
		int i = ((ListItem) adapter.getItem(position)).getId();
		Intent runtimeIntent = null;
		switch (i) {
		case 1: // FatSecret
			// Ids 1 and 2 accept a premium or a gold license, while ids 3, 6 and 7 need premium.
			// Without the license each of them opens PremiumAdvantages instead.
			if (AppConfig.premiumLicense || AppConfig.goldLicense) {
				runtimeIntent = new Intent(this, ImportFatSecret.class);
				// The target screen gets both the mode and the server id.
				runtimeIntent.putExtra("com.talmeria.importexport.isimport", isImport);
				runtimeIntent.putExtra("com.talmeria.activity.server", i);
				startActivity(runtimeIntent);
			} else {
				runtimeIntent = new Intent(this, PremiumAdvantages.class);
				startActivity(runtimeIntent);
			}
			break;

		case 2: // Microsoft HealthVault
			if (AppConfig.premiumLicense || AppConfig.goldLicense) {
				// If server 2 is not active yet, the account screen opens first. It gets only the
				// server id, not the import flag.
				if (DataStore.getServer2(2).isActive()) {
					runtimeIntent = new Intent(this, ImportExportHealthVault.class);
					runtimeIntent.putExtra("com.talmeria.importexport.isimport", isImport);
					runtimeIntent.putExtra("com.talmeria.activity.server", i);
					startActivity(runtimeIntent);
				} else {
					runtimeIntent = new Intent(this, ServerMicrosoftHVAccount.class);
					runtimeIntent.putExtra("com.talmeria.activity.server", i);
					startActivity(runtimeIntent);
				}
			} else {
				runtimeIntent = new Intent(this, PremiumAdvantages.class);
				startActivity(runtimeIntent);
			}
			break;

		case 3: // Fitbit.com
			if (AppConfig.premiumLicense) {
				runtimeIntent = new Intent(this, ImportExportFitbit.class);
				runtimeIntent.putExtra("com.talmeria.importexport.isimport", isImport);
				runtimeIntent.putExtra("com.talmeria.activity.server", i);
				startActivity(runtimeIntent);
			} else {
				runtimeIntent = new Intent(this, PremiumAdvantages.class);
				startActivity(runtimeIntent);
			}
			break;

		case 6: // Withings
			if (AppConfig.premiumLicense) {
				runtimeIntent = new Intent(this, ImportWithings.class);
				runtimeIntent.putExtra("com.talmeria.importexport.isimport", isImport);
				runtimeIntent.putExtra("com.talmeria.activity.server", i);
				startActivity(runtimeIntent);
			} else {
				runtimeIntent = new Intent(this, PremiumAdvantages.class);
				startActivity(runtimeIntent);
			}
			break;

		case 7: // Microsoft Excel
			if (AppConfig.premiumLicense) {
				// This export screen is started without any extras.
				startActivity(new Intent(this, ExportExcel.class));
			} else {
				runtimeIntent = new Intent(this, PremiumAdvantages.class);
				startActivity(runtimeIntent);
			}
			break;

		case 5: // iBodySoftware
		case 8: // BP Watch
			// Ids 5 and 8 share one importer, have no license check, and are told apart only by
			// the server extra.
			runtimeIntent = new Intent(this, ImportCSV.class);
			runtimeIntent.putExtra("com.talmeria.activity.server", i);
			startActivity(runtimeIntent);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppConfig.MAIN_ACTIVITY = SelectionImportExport.class;
		startService(new Intent(this, MFCService.class));

		// A new adapter on each resume lets status text reflect license or server changes made in
		// screens opened from here.
		adapter = new ListItemAdapter(this);

		// Microsoft HealthVault
		String healthVault = getString(R.string.available_to_premium_subscribers);
		// Without the license the row shows the premium-only text. With it, the row shows active
		// or not active from server 2. For example, a gold-only license shows server 2's state but
		// the premium text for ids 3 and 6.
		if (AppConfig.premiumLicense || AppConfig.goldLicense) {
			healthVault = DataStore.getServer2(2).isActive() ? getString(R.string.active) : getString(R.string.server_not_active);
		}
		adapter.addItem(new ListItem(2, getString(R.string.server_microsoft_healthvault), healthVault, getResources().getDrawable(R.drawable.logo_healthvault)));

		// Fitbit
		String fitbit = getString(R.string.available_to_premium_subscribers);
		if (AppConfig.premiumLicense) {
			fitbit = DataStore.getServer2(3).isActive() ? getString(R.string.active) : getString(R.string.server_not_active);
		}
		adapter.addItem(new ListItem(3, getString(R.string.server_fitbit), fitbit, getResources().getDrawable(R.drawable.logo_fitbit)));

		// Withings
		String withings = getString(R.string.available_to_premium_subscribers);
		// The status of server 6 is looked up in both modes, but the row is added only for import.
		if (AppConfig.premiumLicense) {
			withings = DataStore.getServer2(6).isActive() ? getString(R.string.active) : getString(R.string.server_not_active);
		}
		if (isImport) {
			adapter.addItem(new ListItem(6, getString(R.string.server_withings), withings, getResources().getDrawable(R.drawable.logo_withings)));
		}

		// FatSecret
		String fatSecret = getString(R.string.available_to_premium_subscribers);
		if (AppConfig.premiumLicense || AppConfig.goldLicense) {
			fatSecret = DataStore.getServer2(1).isActive() ? getString(R.string.active) : getString(R.string.server_not_active);
		}
		if (isImport) {
			adapter.addItem(new ListItem(1, getString(R.string.server_fatsecret), fatSecret, getResources().getDrawable(R.drawable.logo_fatsecret)));
		}

		// iBody
		if (isImport) {
			// The rows for ids 5 and 8 have an empty status line, since they need no license or
			// account.
			adapter.addItem(new ListItem(5, getString(R.string.server_ibody), "", getResources().getDrawable(R.drawable.logo_ibody)));
		}

		// BpWatch
		if (isImport) {
			adapter.addItem(new ListItem(8, getString(R.string.server_bp_watch), "", getResources().getDrawable(R.drawable.logo_bp_watch)));
		}

		// Microsoft Excel
		if (!isImport) {
			// The export row for id 7 has no server lookup; its status depends only on
			// premiumLicense.
			String excel = AppConfig.premiumLicense ? getString(R.string.active) : getString(R.string.available_to_premium_subscribers);
			adapter.addItem(new ListItem(7, getString(R.string.server_excel), excel, getResources().getDrawable(R.drawable.logo_excel)));
		}

		setListAdapter(adapter);
	}
}
