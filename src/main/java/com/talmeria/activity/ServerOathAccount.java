/*
 * Edits the stored account for an OAuth-based service, chosen by the server id in the launching
 * intent: 1, 3 and 6 select the FatSecret, Fitbit or Withings client with its title, icon and user
 * label. onCreate loads the PatientRecord, decides whether the account can count as active, and
 * fills the switches and the user text. Authentication starts with OauthRequestTask. A result with
 * request code 100 carries oauth_verifier and userid extras, which a task for the current service
 * then uses. Saving copies the tokens, user and switch states back into the record and stores it,
 * then either offers an import or finishes.
 */
package com.talmeria.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.data.DataStore;
import com.talmeria.data.PatientRecord;
import com.talmeria.gui.OnCheckedChangeClickListener;
import com.talmeria.gui.SwitchControl;
import com.talmeria.gui.TextControl;
import com.talmeria.fatsecret.FatSecretApi;
import com.talmeria.fitbit.FitbitClient;
import com.talmeria.withings.WithingsApi;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.Calendar;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class ServerOathAccount extends SherlockActivity implements com.android.a.d {
	/**
	 * Values of authAction; onUndo uses them to decide whether to rerun authentication,
	 * subscription or revocation.
	 */
	protected static final int SUBSCRIBE = 1;
	protected static final int REVOKE = 2;
	protected static final int AUTHENTICATION = 0;
	
	private BroadcastReceiver statusReceiver = new OathErrorReceiver(this);

	//access to the data
	DataStore dataManager;
	private ActionBar actionBar;
	
	/**
	 * Server id from the intent. It keys the stored account and chooses the service-specific
	 * client, dialogs and tasks.
	 */
	int authType;
	PatientRecord account;
	FatSecretApi fatSecretClient;
	FitbitClient fitbitClient;
	String requestToken;
	String requestSecret;
	String accessToken;
	String accessSecret;
	boolean active;
	
	SwitchControl activeSwitch;
	SwitchControl syncSwitch;
	TextControl userControl;
	ProgressDialog progressDialog;
	String userId;
	String userName;
	/**
	 * True while onCreate sets up the screen; startAuthentication clears it.
	 */
	boolean loading;
	CommonsHttpOAuthConsumer consumer;
	CommonsHttpOAuthProvider provider;
	private boolean syncEnabled;
	WithingsApi withingsClient;
	/**
	 * One of AUTHENTICATION, SUBSCRIBE or REVOKE; any other value makes onUndo do nothing.
	 */
	int authAction;
	private String userLabel;
	
	OnCheckedChangeClickListener switchListener = new OathSwitchListener(this);
	
	@SuppressLint("NewApi")
	final void startAuthentication() {
		loading = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new OauthRequestTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new OauthRequestTask(this).execute();			
	}
	
	/**
	 * Used by Back and by the Up button: returns RESULT_CANCELED and closes without saving.
	 */
	private void cancel() {
			setResult(RESULT_CANCELED);
			finish();
	}
	
	/**
	 * The weight unit code passed to convertWeight is 0 when weightUnit is "kg" in any letter case
	 * and 1 otherwise, and the result is rounded to one decimal for display.
	 */
	void showFatSecretDetails(String weightUnit, String lastReadingDays, String weight) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.logo_fatsecret);
		builder.setTitle(R.string.server_fatsecret);
		// the last reading is given as days since 1970-01-01
		int days = AppUtil.stringToInt(lastReadingDays);
		Calendar lastReading = Calendar.getInstance();
		// Only the date is reset here, so the current time of day is kept in the calendar.
		lastReading.set(1970, 0, 1);
		// add rolls the days over into months and years: "3" gives 1970-01-04, and "365" gives
		// 1971-01-01.
		lastReading.add(Calendar.DAY_OF_YEAR, days);
		double weightValue = AppUtil.convertWeight(0, weightUnit.equalsIgnoreCase("kg") ? 0 : 1, AppUtil.stringToDouble(weight));
		String lastReadingText = AppUtil.formatDate(this, lastReading.getTime());
		builder.setMessage(getString(R.string.account_details) + "\n"
				+ getString(R.string.monitor_last_reading) + ": " + lastReadingText + "\n"
				+ getString(R.string.monitor_weight) + ": " + AppUtil.doubleToStringRounded(weightValue, 1) + "  " + weightUnit);
		builder.setPositiveButton(R.string.ok, new FatSecretDetailsListener(this));
		builder.show();
	}
	
	/**
	 * The values are shown as received; this dialog differs from the Withings one only in its
	 * icon, title and last line.
	 */
	void showFitbitDetails(String memberSince, String name, String dateOfBirth) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.logo_fitbit);
		builder.setTitle(R.string.server_fitbit);
		builder.setMessage(getString(R.string.account_details) + "\n"
				+ getString(R.string.name) + ": " + name + "\n"
				+ getString(R.string.date_of_birth) + ": " + dateOfBirth + "\n"
				+ getString(R.string.member_since) + ": " + memberSince);
		builder.setPositiveButton(R.string.ok, new FitbitDetailsListener(this));
		builder.show();
	}
	
	void showWithingsDetails(String accountNumber, String name, String dateOfBirth) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.logo_withings);
		builder.setTitle(R.string.server_withings);
		builder.setMessage(getString(R.string.account_details) + "\n"
				+ getString(R.string.name) + ": " + name + "\n"
				+ getString(R.string.date_of_birth) + ": " + dateOfBirth + "\n"
				+ getString(R.string.account_number) + ": " + accountNumber);
		builder.setPositiveButton(R.string.ok, new WithingsDetailsListener(this));
		builder.show();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        	case 100: {
        		if(data == null){
        			activeSwitch.setChecked(active);
        			break;
        		}
        		
        		String verifier = data.getExtras().getString("oauth_verifier");
        		// This local value, not the userId field, is what the Withings task receives.
        		String userId = data.getExtras().getString("userid");
        		
	            switch (authType) {
	            	case 3:
		 	    		new FitBitAuthTask(this, verifier).execute();
		 	    		return;
	            	case 6:
		 	    		new AccountAuthTask(this, verifier, userId).execute();
		 	    		return;
	                case 1:
		 	    		new OathAuthTask(this, verifier).execute();
		 	    		return;
	            }
        	}
        }
        return;
	}
	
	@Override
	public void onBackPressed() {
		cancel();	
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	  AppUtil.updateLocale2(this);	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure during setup is logged and the activity finishes.
		try{
		setTheme(R.style.MFC_Theme); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_oath_account);
		
		Bundle b = getIntent().getExtras();
		authType = b.getInt("com.talmeria.activity.server");
	
		dataManager = DataStore.getInstance(this);
		account = dataManager.getServer2(authType);
		
		active = account.isActive();
		syncEnabled = account.isAutoSync();
		// Sync only starts enabled for an active account: a stored sync flag of true with an
		// inactive account gives false.
		syncEnabled = active ? syncEnabled : false;
		accessToken = account.getToken();
		accessSecret = account.getTokenSecret();
		userId = account.getAccountHolder();
		userName = account.getRecordName();
		loading = true;
		
		actionBar = getSherlock().getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    
	    // Any other authType leaves every client null and keeps the default title, icon and a null
	    // user label.
	    switch (authType) {
	    	case 1:
	    		String consumer = "YOUR_FATSECRET_CONSUMER_KEY";
				String secret = "YOUR_FATSECRET_CONSUMER_SECRET";
				fatSecretClient = FatSecretApi.getInstance(consumer, secret, accessToken, accessSecret);
			    actionBar.setTitle(R.string.server_fatsecret);
			    actionBar.setIcon(R.drawable.logo_fatsecret);
			    userLabel = getString(R.string.fatsecret_user);
			    break;
	    	case 3:
	    		fitbitClient = new FitbitClient(this, "YOUR_FITBIT_CONSUMER_KEY", "YOUR_FITBIT_CONSUMER_SECRET", accessToken, accessSecret);
			    actionBar.setTitle(R.string.server_fitbit);
			    actionBar.setIcon(R.drawable.logo_fitbit);
			    userLabel = getString(R.string.fitbit_user);
			    break;
		    case 6:
		    	withingsClient = new WithingsApi(this,
		    			"YOUR_WITHINGS_CONSUMER_KEY", 
		    			"YOUR_WITHINGS_CONSUMER_SECRET",
		    			accessToken, accessSecret, userId);
		        actionBar.setTitle(R.string.server_withings);
		        actionBar.setIcon(R.drawable.logo_withings);
		        userLabel = getString(R.string.withings_user);
			    break;
	    }
	    // Active also needs a non-empty access token that is not "error" in any letter case. For
	    // example, a stored active account with token "ERROR" shows as inactive.
	    active = active && accessToken.length() > 0 && !accessToken.equalsIgnoreCase("error");
	    
		activeSwitch = (SwitchControl)findViewById(R.id.server_oath_active_switchcontrol);
		activeSwitch.setHeader(getString(R.string.server));
		activeSwitch.setInput(getString(R.string.server_account_description));
		activeSwitch.setChecked(active);
		activeSwitch.setCheckedChangeListener(switchListener);
		
		syncSwitch = (SwitchControl)findViewById(R.id.server_oath_sync_switchcontrol);
		syncSwitch.setHeader(getString(R.string.synchronise));
		syncSwitch.setInput(getString(R.string.server_automatically_download_data));
		syncSwitch.setChecked(syncEnabled);
		syncSwitch.setCheckedChangeListener(switchListener);
		// Sync can only be toggled while the account is active. The row is hidden for FatSecret
		// (1) and whenever AppConfig.syncRestricted is set, and that flag also forces the switch
		// off.
		syncSwitch.setSwitchEnabled(active);
		syncSwitch.setRootVisible(authType != 1 && !AppConfig.syncRestricted);
		if (AppConfig.syncRestricted)
			syncSwitch.setChecked(false);
		
		userControl = (TextControl)findViewById(R.id.server_oath_user_textcontrol);
			userControl.setHeader(userLabel);
			userControl.setInput(userName.length() > 0 ? userName : "");
			// The user row is hidden only for FatSecret.
			userControl.setVisibility(authType == 1 ? View.GONE : View.VISIBLE);
		}catch (Exception e) {
			Log.e("MFC", "ServerOathAccount: onCreate()", e);
			finish();
		}
	  
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getSupportMenuInflater().inflate(R.menu.menu_server_account, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		try{
	      super.onDestroy();
	      unregisterReceiver(statusReceiver);
		}catch (Exception e) {
			Log.e("MFC", "ServerOathAccount: onDestroy()", e);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		cancel();
	    		break;
	    	case R.id.configuration_reset:
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.dialog_warning);
				builder.setTitle(R.string.server_microsoft_hv_reset_account);
				builder.setMessage(R.string.reset_account_message);
				// Yes goes to OathResetDialogListener and No goes to OathNoOpDialogListener; no
				// internet check is made before asking.
				builder.setPositiveButton(R.string.yes, new OathResetDialogListener(this));
				builder.setNegativeButton(R.string.no, new OathNoOpDialogListener(this));
				builder.show();
	    		break;
	    	case R.id.configuration_authenticate:
	    		startAuthentication();
	    		break;
	    	case R.id.configuration_save:
	    		try{
	    		// The switch states are saved as they stand, together with the current token pair
	    		// and user. Any exception while storing is logged and the screen stays open.
	    		account.setServerId(authType);
	    		account.setPersonId(dataManager.getPersonId());
	    		account.setAutoSync(syncSwitch.isSwitchOn());
	    		account.setActive(activeSwitch.isSwitchOn());
	    		account.setToken(accessToken);
	    		account.setTokenSecret(accessSecret);
	    		account.setAccountHolder(userId);
	    		account.setRecordName(userName);
	    		account.setDateTime(Calendar.getInstance());
	    		AppUtil.resetLastSyncTimes(this, authType);
	    		
	    		dataManager.putServer(account);
	
	    		// An active account offers an immediate import through OathImportDialogListener,
	    		// or finishes through OathFinishDialogListener.
	    		if (activeSwitch.isSwitchOn()) {
				    builder = new AlertDialog.Builder(this);
				    builder.setTitle(R.string.dataimport);
				    builder.setMessage(R.string.import_now);
		            builder.setPositiveButton(R.string.yes, new OathImportDialogListener(this));		            
		            builder.setNegativeButton(R.string.no, new OathFinishDialogListener(this));
	    			builder.show();
	    		}
	    		else {
	    			// In this branch the switch is off, so the result is RESULT_CANCELED.
	    			setResult(activeSwitch.isSwitchOn() ? RESULT_OK : RESULT_CANCELED);
	    			finish();
	    		}
	    		} catch (Exception e) {
	    			 Log.e("MFC", "ServerOathAccount: doSave()", e);
	    		}
	    		
	    		break;
	    	default:
	    			
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
    protected void onResume() {
    	super.onResume();
	    // Registered on each resume; onDestroy unregisters it and logs any exception that occurs
	    // there.
	    registerReceiver(statusReceiver, new IntentFilter("com.talmeria.webserver.error"));
		
    	AppConfig.MAIN_ACTIVITY = ServerOathAccount.class;
    	startService(new Intent(this, MFCService.class));
	}

	@SuppressLint("NewApi")
	@Override
	public void onUndo(Parcelable token) {
		// The token is ignored. Subscribe and revoke tasks use the same executor choice by
		// platform version as startAuthentication.
		switch (authAction) {
	    	case AUTHENTICATION:
	    		startAuthentication();
	    		break;
	    	case SUBSCRIBE:
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    			new AddServerTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    		else
	    			new AddServerTask(this).execute();
	    		break;
	    	case REVOKE:
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    			new RemoveServerTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    		else
	    			new RemoveServerTask(this).execute();
	    		break;
		}
    	
	}
    
}
