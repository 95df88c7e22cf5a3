/*
 * Shows the user's membership type, license holder, expiry and installation count, and offers buy,
 * upgrade and reset actions. Free users see a local summary at once, while other license types
 * start LicenseValidationTask, whose server replies come back through the broadcast receiver
 * registered in onResume and are shown by showLicenseInfo. Buying runs a PayPal activity under
 * request code 45, and a successful return triggers validation again. The type label and visible
 * controls follow the static license flags in AppConfig.
 */
package com.talmeria.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.undo.UndoListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.gui.TextControl;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UndoListener so that an undo request re-runs license validation.
 */
public class SettingLicense extends SherlockFragmentActivity implements UndoListener
{
	private ActionBar actionBar;
    TextControl licensesControl;
    TextControl expiryControl;
    TextControl typeControl;
    TextControl idControl;
    ProgressDialog progressDialog;
    EasyTracker tracker;

	/**
	 * One receiver instance handles all four actions registered in onResume, and onDestroy
	 * unregisters it.
	 */
	private BroadcastReceiver receiver = new LicenseBroadcastReceiver(this);
	
	// Starts the PayPal buy process showing the given message
	void startBuyLicense(String message)
	{
		Intent intent = new Intent(this, PayPalBuyLicense.class);
		intent.putExtra("com.talmeria.action.response.message", message);
		// Request code 45 is the same one onBuy uses, so the result goes through the same branch
		// in onActivityResult.
		startActivityForResult(intent, 45);
	}
	
	// Shows the license information returned by the server
	void showLicenseInfo(JSONObject license)
	{
		// Closes the reset progress dialog, if one exists, before any fields are filled.
		if (progressDialog != null) progressDialog.cancel();
		
		try
		{
			// Flags are tested in order free, premium, gold, silver, so the first true flag
			// decides the label; with none set the type label keeps its previous text.
			if (AppConfig.freeLicense)
			{
				typeControl.setInput(getString(R.string.membership_free));
			}
			else if (AppConfig.premiumLicense)
			{
				typeControl.setInput(getString(R.string.membership_premium));
			}
			else if (AppConfig.goldLicense)
			{
				typeControl.setInput(getString(R.string.membership_gold));
			}
			else if (AppConfig.silverLicense)
			{
				typeControl.setInput(getString(R.string.membership_silver));
			}
			
			idControl.setInput(license.getString("id"));
			expiryControl.setInput(license.getString("licenseExpiryDates"));
			// The expiry date is filled in for every type but shown only for premium licenses.
			expiryControl.setVisibility(AppConfig.premiumLicense ? View.VISIBLE : View.GONE);
			
			// Installations / licenses
			String licenses = license.getString("licenses");
			String installations = license.getString("installations");
			// Shown as installations over purchased licenses, for example "2/5" for two
			// installations out of five licenses.
			licensesControl.setInput(installations + "/" + licenses);
		}
		catch (JSONException ex)
		{
			// A missing key stops the remaining updates, but the fields already set keep their new
			// values.
			Log.e("MFC", "SettingLicense: " + ex.getMessage());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{	
		switch (requestCode)
		{
		// Returning from the Pay Pal Buy License Process 
		case 45:
			if (resultCode == RESULT_OK)
			{
				// Revalidates so the screen reflects the newly bought license.
				new LicenseValidationTask(this).execute();		
			}
			else
			{
				// User has retreated from buying process
				finish();
			}
			break;
		}	
	}
	
	/**
	 * Back simply finishes the activity.
	 */
	public void onBackPressed()
	{
		finish();
	}

	public void onBuy(View view)
	{
		// Version 11 buys directly through PayPal; every other version opens the premium
		// advantages screen.
		switch (AppConfig.version)
		{
		// PayPal version
		case 11:
			Intent intent = new Intent(this, PayPalBuyLicense.class);
			intent.putExtra("com.talmeria.action.response.message", getString(R.string.buy_license));
			startActivityForResult(intent, 45);
			break;

		default:
			startActivity(new Intent(this, PremiumAdvantages.class));
			break;

		}
	}

	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		
		// If the language has been changed then change the configuration 
		AppUtil.updateLocale2(this);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
	        setTheme(R.style.MFC_Theme);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.license);
			
			// Get GA Tracker 
			tracker = EasyTracker.getInstance(this);

			// Action Bar
			actionBar = getSherlock().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.licenses);
			
			typeControl = (TextControl) findViewById(R.id.license_type_textcontrol);
			typeControl.setHeader(getString(R.string.license_type));

			// License Holder
			idControl = (TextControl) findViewById(R.id.license_licenseholder_textcontrol);
			idControl.setHeader(getString(R.string.license_license_holder));
			
			// Number of Licenses
			licensesControl = (TextControl) findViewById(R.id.license_number_licenses_textcontrol);
			licensesControl.setHeader(getString(R.string.license_nr_licenses));
			
			// Expiration Date
			expiryControl = (TextControl) findViewById(R.id.license_expirydate_textcontrol);
			expiryControl.setHeader(getString(R.string.license_expiry_date));
			// The same premium-only visibility rule is applied again when showLicenseInfo fills
			// the expiry date.
			if (AppConfig.premiumLicense) expiryControl.setVisibility(View.VISIBLE); else expiryControl.setVisibility(View.GONE);

			((Button) findViewById(R.id.license_reset_button)).setVisibility(AppConfig.freeLicense ? View.GONE : View.VISIBLE);
			licensesControl.setVisibility(AppConfig.freeLicense ? View.GONE : View.VISIBLE);
			
			Button buyButton = (Button) findViewById(R.id.license_buy_button);
			switch (AppConfig.version)
			{
			// PayPal version
			case 11:
				buyButton.setText(R.string.buy);
				break;
				
			default:
				buyButton.setText(R.string.upgrade_premium);
				break;
			}
			
			// With no paid flag set the screen is filled locally from the device account, with no
			// server call.
			if (!AppConfig.premiumLicense && !AppConfig.goldLicense && !AppConfig.silverLicense)
			{
				
				typeControl.setInput(getString(R.string.membership_free));
				idControl.setInput(AppUtil.getAccountEmail(this));
			}
			else
			{
				new LicenseValidationTask(this).execute();
			}
		}
		catch (Exception ex)
		{
			tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null).getDescription("SettingLicense-" + "onCreate" + ex.getStackTrace(), ex), false).build());
			Log.e("MFC", "License: onCreate()", ex);
		}
	}

		
	// ACTION BAR
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// One call removes the receiver from all four filters it was registered with.
		unregisterReceiver(receiver);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		
        return super.onOptionsItemSelected(item);
    }
    
    public void onReset(View view)
    {    	
    	// Show a progress dialog
    	progressDialog = ProgressDialog.show(this, "", getString(R.string.one_moment), true, true);

    	// Send a broadcast request to remove all devices
    	sendBroadcast(new Intent("com.talmeria.action.remove.all.devices"));
    }

    @Override
	public void onResume()
	{
    	try
    	{
	    	super.onResume();
	
			// Register required receivers
			registerReceiver(receiver, new IntentFilter("com.talmeria.action.validated.device"));
			registerReceiver(receiver, new IntentFilter("com.talmeria.retrieved.licenses"));
			registerReceiver(receiver, new IntentFilter("com.talmeria.action.removed.all.devices"));
			registerReceiver(receiver, new IntentFilter("com.talmeria.webserver.error"));
			
	
			// Records this screen as the current main activity and starts the background service
			// on each resume.
			AppConfig.MAIN_ACTIVITY = SettingLicense.class;
			Intent intent = new Intent(this, MFCService.class);
			startService(intent);
    	}
		catch (Exception ex)
		{
			tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null).getDescription("SettingLicense-" + "onResume" + ex.getStackTrace(), ex), false).build());
			Log.e("MFC", "License: onResume()", ex);
		}
	}

	@Override
	public void onUndo(Parcelable token)
	{
		// Undo reloads the license state from the server.
		new LicenseValidationTask(this).execute();		
	}


}
