/*
 * Lets the user set up an account for the HealthVault service. onCreate reads a stored
 * PatientRecord, shows its server, active, sync, record and holder values in switch and text
 * controls, and then calls connect(). connect() either reports an existing connection through
 * OnConnected() or writes the chosen endpoints into the library settings and starts the library's
 * connect. OnConnected() loads the records through HvLoadRecordsTask, but only while
 * connectPending is set. Choosing a server swaps the app id and endpoints and reconnects, and
 * saving writes every value back into the same record. The Hv* listeners and tasks are each built
 * with this activity and share its package-visible fields.
 */
package com.talmeria.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.data.DataStore;
import com.talmeria.data.PatientRecord;
import com.talmeria.gui.OnCheckedChangeClickListener;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.gui.SwitchControl;
import com.talmeria.gui.TextControl;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.microsoft.hsg.android.HealthVaultInitializationHandler;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.HealthVaultSettings;
import com.microsoft.hsg.android.Record;
import com.microsoft.hsg.android.ShellActivity;
import com.myfitnesscompanion.R;

import java.util.Calendar;
import java.util.List;

public class ServerMicrosoftHVAccount extends SherlockFragmentActivity implements com.android.a.d, SingleChoiceListener, HealthVaultInitializationHandler {
	/**
	 * Endpoint of the chosen server. Null or empty means no server has been picked, and then both
	 * connect() and authentication stop with a toast.
	 */
	private String serviceUrl;
	private String masterAppId;
	FragmentManager fragmentManager;
	/**
	 * Loaded from the stored auto-sync flag only to set syncSwitch; saving reads the switch, not
	 * this field.
	 */
	private boolean uploadData;
	boolean deleteMode;
	/**
	 * Registered in onResume for the "com.talmeria.webserver.error" action and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver statusReceiver = new HvErrorReceiver(this);

	//access to the data
	DataStore dataManager;
	private ActionBar actionBar;
	private int serverId;
	PatientRecord account;
	  private OnTextControlClickListener textListener = new HvAccountClickListener(this);
	  private OnCheckedChangeClickListener switchListener = new HvActiveSwitchListener(this);

	  HealthVaultService healthVault;
	  String recordName;
	  String recordId;
	  boolean active;
	  
		SwitchControl activeSwitch;
		private SwitchControl syncSwitch;
		private TextControl mfcUsernameControl;
		private TextControl recordNameControl;
		private TextControl accountHolderControl;
	  /**
	   * onSelectDialogClick reads this list by the chosen position, so it has to be filled before
	   * a record can be picked.
	   */
	  List<Record> records;
	  /**
	   * Position of the chosen record, where -1 means none. Saving is blocked while the account is
	   * switched on and this is -1.
	   */
	  int recordIndex;
	  String[] extraStrings;
	  String accountHolder;
	  ProgressDialog progressDialog;
	  /**
	   * Set by connect() and cleared by the first OnConnected() that follows. Records are
	   * therefore loaded once per connect request, even though onResume can also call
	   * OnConnected().
	   */
	  boolean connectPending;
	  /**
	   * Set when authentication is requested. While it is true, refreshControls shows an empty
	   * record name.
	   */
	  boolean authenticating;
	  private TextControl serverNameControl;
	  private String serverName;
	  /**
	   * Display names indexed by serverIndex: position 0 is the first server and 1 is the other.
	   */
	  String[] serverNames;
	  /**
	   * A negative value means no server has been chosen, so no server name is shown.
	   */
	  int serverIndex;
	  private String shellUrl;
	  
	/**
	 * Needs a server URL; without one it only shows a toast. When the service already reports
	 * Connected, it goes straight to OnConnected() and the settings are left as they are. Only
	 * when not connected are the endpoints, master app id and multi-instance flag written, before
	 * connect is started with this activity as the handler.
	 */
	final void connect() {
			if (serviceUrl == null || serviceUrl.length() == 0) {
				AppUtil.showToast(this, getString(R.string.server_healthvault_select_server));
				return;
			}
							
			// Must be set before OnConnected() runs, because OnConnected ignores every call while
			// this flag is false.
			connectPending = true;
			healthVault = HealthVaultService.initialize(this);
			HealthVaultSettings settings = healthVault.getSettings();
			if (settings.getConnectionStatus() == HealthVaultService.ConnectionStatus.Connected) 
			    OnConnected();
			else {
			
				settings.setServiceUrl(serviceUrl);
				settings.setShellUrl(shellUrl);
				settings.setMasterAppId(masterAppId);
				settings.setIsMultiInstanceAware(false);
				
		    	healthVault.connect(this, this);
			}
			
	}
	
	/**
	 * Asks before resetting the account. Yes goes to HvResetDialogListener and Cancel goes to
	 * HvCloseDialogListener.
	 */
	final void showResetDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setIcon(R.drawable.dialog_warning);
		builder.setTitle(R.string.server_microsoft_hv_reset_account);
		builder.setMessage(R.string.reset_account_message);
		builder.setPositiveButton(R.string.yes, new HvResetDialogListener(this));
		builder.setNegativeButton(R.string.cancel, new HvCloseDialogListener(this));
		builder.show();
	}	
 	
    /**
     * Pushes active, recordName and accountHolder into their controls; the server name and the
     * sync switch are not touched.
     */
    final void refreshControls() {
    	activeSwitch.setChecked(active);
    	recordNameControl.setInput(authenticating ? "" : recordName);
    	accountHolderControl.setInput(accountHolder);
    }
    
   
    
	@Override
	public void OnConnected() {
		// Guards against loading records twice, for example when both the connect callback and
		// onResume see a connected service.
		if (connectPending) {
			connectPending = false;
			new HvLoadRecordsTask(this).execute();
	      }
	    }
	
	@Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
		recordIndex = -1;
	   	new HvLoadRecordsTask(this).execute();
	}
	
	@Override
    public void onBackPressed() {
		// Leaves without saving; nothing is stored unless save is chosen.
		finish();	
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	  AppUtil.updateLocale2(this);	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	  // Any exception during setup is only logged, and the activity stays open with whichever
	  // controls were set up by then.
	  try{
		setTheme(R.style.MFC_Theme);
		super.onCreate(savedInstanceState);
		  setContentView(R.layout.server_microsoft_hv_account);
			actionBar = getSherlock().getActionBar();
		    actionBar.setDisplayHomeAsUpEnabled(true);
		    actionBar.setTitle(R.string.server_microsoft_healthvault);
		    actionBar.setIcon(R.drawable.logo_healthvault);

			fragmentManager = getSupportFragmentManager();
				
			Bundle b = getIntent().getExtras();
			// The server id from the launching intent selects which stored account is edited. The
			// ACTION_DELETE extra sets deleteMode.
			serverId = b.getInt("com.talmeria.activity.server");
			deleteMode = b.getBoolean(Intent.ACTION_DELETE);
	
			dataManager = DataStore.getInstance(this);
			account = dataManager.getServer2(serverId);
			
			active = account.isActive();
			uploadData = account.isAutoSync();
			recordId = account.getRecordId();
			recordName = account.getRecordName();
			recordIndex = account.getRecordPos();
			accountHolder = account.getAccountHolder();
			
			masterAppId = account.getAppId();
			serviceUrl = account.getServiceUrl();
			shellUrl = account.getShellUrl();
			serverIndex = account.getServerPos();
			serverNames = new String[] {getString(R.string.microsoft_usa),getString(R.string.microsoft_other)};
			// A stored position of 1 shows serverNames[1]. A negative position gives null, and the
			// control then shows the description text instead of a name.
			serverName = serverIndex >= 0 ? serverNames[serverIndex] : null;
			 
			serverNameControl = (TextControl)findViewById(R.id.healthvault_account_servername_textcontrol);
			serverNameControl.setHeader(getString(R.string.server));
			serverNameControl.setInput(serverName == null ? getString(R.string.server_account_servername_description) : serverName);
			serverNameControl.setClickListener(textListener);

			activeSwitch = (SwitchControl)findViewById(R.id.healthvault_account_active_switchcontrol);
			activeSwitch.setHeader(getString(R.string.server));
			activeSwitch.setInput(getString(R.string.server_account_description));
			activeSwitch.setChecked(active);
			activeSwitch.setCheckedChangeListener(switchListener);


			syncSwitch = (SwitchControl)findViewById(R.id.healthvault_account_sync_switchcontrol);
			syncSwitch.setHeader(getString(R.string.synchronise));
			syncSwitch.setInput(getString(R.string.server_healthvault_upload_data));
			syncSwitch.setChecked(uploadData);

			recordNameControl = (TextControl)findViewById(R.id.healthvault_account_recordname_textcontrol);
			recordNameControl.setHeader(getString(R.string.healthvault_user));
			recordNameControl.setInput(recordName);
			recordNameControl.setClickListener(textListener);

			mfcUsernameControl = (TextControl)findViewById(R.id.healthvault_account_mfcusername_textcontrol);
			mfcUsernameControl.setHeader(getString(R.string.mfc_username));
			mfcUsernameControl.setInput(dataManager.getProfile2().getName());
			
			accountHolderControl = (TextControl)findViewById(R.id.healthvault_account_accountholder_textcontrol);
			accountHolderControl.setHeader(getString(R.string.healthvault_accountholder));
			accountHolderControl.setInput(accountHolder);

			// Connecting starts at once; with no stored server URL this only shows the
			// select-server toast.
			connect();
		}catch (Exception e) {
			Log.e("MFC", "ServerMicrosoftHVAccount: onCreate()", e);
		}
	  }
	  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getSupportMenuInflater().inflate(R.menu.menu_server_account, menu);
	    return super.onCreateOptionsMenu(menu);
	}
		
	@Override
	public void onDestroy() {
	    super.onDestroy();
    	unregisterReceiver(statusReceiver);	
	}

	@Override
	public void onError(Exception e) {
		// Library error callback. The message is handed on together with this activity, and then
		// refreshControls puts the fields back into the controls.
		com.android.a.a_2.a(this, e.getMessage(), this, com.android.a.a_2.b);
		refreshControls();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		finish();
	        break;
	    	// Authentication needs internet and a chosen server. It opens the shell's app-auth
	    	// screen with request code 3, and onActivityResult then reloads the records. Without
	    	// internet the account is marked inactive on screen.
	    	case  R.id.configuration_authenticate:
				if (AppUtil.isConnectedToInternet(this)) {
				    authenticating = true;
			
					if (serviceUrl == null || serviceUrl.length() == 0) {
						AppUtil.showToast(this, getString(R.string.server_healthvault_select_server));
						break;
					}
					startActivityForResult(ShellActivity.createAppAuthIntent(this, healthVault.getAppId()), 3);
				}
				else {
					com.android.a.a_2.a(this, getString(R.string.no_connection), this, com.android.a.a_2.b);
					active = false;
					refreshControls();
				}
	    		break;
	    	case  R.id.configuration_reset:
	    		if(AppUtil.isConnectedToInternet(this))
	    			showResetDialog();
				else {
					AppUtil.showToast(this, getString(R.string.server_no_internet_connection));
					active = false;
					refreshControls();
				}
	    		break;
	    	case  R.id.configuration_save:
	    		// An active account can only be saved with a chosen record. An empty recordId or a
	    		// recordIndex of -1 shows a toast and keeps the screen open.
	    		if (activeSwitch.isSwitchOn() && (recordId.length() == 0 || recordIndex == -1)) {
	    			AppUtil.showToast(this, getString(R.string.select_healthvault_user));
					break;
				}
	    		
	    		// Every edited value is copied into the PatientRecord loaded in onCreate, along
	    		// with the device id and the current time. resetLastSyncTimes is called for this
	    		// server id before the record is stored.
	    		account.setServerId(serverId);
	    		account.setPersonId(dataManager.getPersonId());
	    		account.setActive(activeSwitch.isSwitchOn());
	    		account.setRecordName(recordName);
	    		account.setRecordId(recordId);
	    		account.setRecordPos(recordIndex);
	    		account.setAutoSync(syncSwitch.isSwitchOn());
	    		account.setAccountHolder(accountHolder);
	    		account.setDeviceId(AppUtil.getAndroidId(this));
	    		account.setServerPos(serverIndex);
	    		account.setAppId(masterAppId);
	    		account.setServiceUrl(serviceUrl);
	    		account.setShellUrl(shellUrl);
	    		account.setDateTime(Calendar.getInstance());
	    		AppUtil.resetLastSyncTimes(this, serverId);
	    		dataManager.putServer(account);
	
    			// An active account offers an immediate import: Yes goes to HvImportDialogListener
    			// and No goes to HvFinishDialogListener. An inactive account closes at once.
    			if(activeSwitch.isSwitchOn()) {
				    AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    builder.setTitle(R.string.dataimport);
				    builder.setMessage(R.string.import_now);
		            builder.setPositiveButton(R.string.yes, new HvImportDialogListener(this));		            
		            builder.setNegativeButton(R.string.no, new HvFinishDialogListener(this));
	    			builder.show();
	    		}
	    		else finish();
	    		break;
	    	default:
	    			
		}
		
		// Every item, whether handled above or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		try{
	      super.onResume();
		  // Registered on each resume; onDestroy is where it is unregistered.
		  registerReceiver(statusReceiver, new IntentFilter("com.talmeria.webserver.error"));
		  
		  // Re-checks the connection on each resume. OnConnected only acts if a connect request is
		  // still pending.
		  if (healthVault != null && healthVault.getSettings().getConnectionStatus() == HealthVaultService.ConnectionStatus.Connected) {
		      OnConnected();
	      }
		  
	 	  // Each resume records this class in AppConfig.MAIN_ACTIVITY and starts MFCService.
	 	  AppConfig.MAIN_ACTIVITY = ServerMicrosoftHVAccount.class;
	      startService(new Intent(this, MFCService.class));
		}catch (Exception e) {
			Log.e("MFC", "ServerMicrosoftHVAccount: onResume()", e);
		}
	}

	
	@Override
	public void onSelectDialogClick(int id, int selected) {
		switch (id) {
	    	case R.id.healthvault_account_recordname_textcontrol:
	    		// selected must be a valid position in records, which the record dialog was built
	    		// from.
	    		Record record = records.get(selected);
	    		recordName = record.getName();
	    		recordId = record.getId();
	    		recordIndex = selected;
	    		refreshControls();
	    		break;
	    	case R.id.healthvault_account_servername_textcontrol:
	    		// Another server drops the current connection, so connect() below applies its
	    		// endpoints.
	    		if (selected != serverIndex)
	    			HealthVaultService.initialize(this).reset();
	    		serverIndex = selected;
	    		serverNameControl.setInput(serverNames[serverIndex]);
	    		
	    		// Position 0 selects the first set of app id and endpoints; any other position,
	    		// including 1, selects the second set.
	    		switch (serverIndex) {
	    	     	case 0:
	    	     		masterAppId = "YOUR_HEALTHVAULT_MASTER_APP_ID_USA";
	    	     		serviceUrl = "https://platform.healthvault.com/platform/wildcat.ashx";
	    	     		shellUrl = "https://account.healthvault.com";
	    	     		break;
	    	     	default:
	    	     		masterAppId = "YOUR_HEALTHVAULT_MASTER_APP_ID_UK";
	    	     		serviceUrl = "https://platform.healthvault.co.uk/platform/wildcat.ashx";
	    	     		shellUrl = "https://account.healthvault.co.uk/";
	    		}
	    		// Reconnects so the new endpoints are used. They are applied only if the service
	    		// is not already connected, which a change of server has reset above.
	    		connect();
	    		
	    		break;
		}
	}
    
	@Override
	public void onUndo(Parcelable token) {
    	// The token is ignored; connect() simply runs again with the current server settings.
    	connect();
	}
    
}
