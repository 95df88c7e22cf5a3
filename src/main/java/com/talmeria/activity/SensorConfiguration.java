/*
 * Configures one Bluetooth sensor, chosen by the sensor id and name in the launching intent, and
 * saves its settings to the stored record in DataStore. onCreate loads the record, fills the
 * switches and text controls, and runs configurePin, which sets the PIN and connectionType from
 * the sensor id. It then broadcasts a disconnect of all sensors, asks for Bluetooth to be enabled
 * (or made discoverable when connectionType is 2), and registers one receiver for reading,
 * bond-state and adapter-state broadcasts. The result of that request leads to
 * startDeviceDiscovery for BLE sensors, whose scan result picks the device and starts the write
 * and delay tasks. Save writes every field back to the record, and onDestroy disconnects again and
 * unregisters the receiver.
 */
package com.talmeria.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.gui.EditDialogListener;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.gui.SwitchControl;
import com.talmeria.gui.TextControl;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

public class SensorConfiguration extends SherlockFragmentActivity implements EditDialogListener, SingleChoiceListener {

	SwitchControl activeSwitch;
	private TextControl sensorNameControl;
	private TextControl deviceNameControl;
	private TextControl pinControl;
	private TextControl profileControl;

	private BroadcastReceiver receiver;
	private BluetoothAdapter adapter;

	/**
	 * Index into profiles; onSelectDialogClick stores it unchecked, and Save writes it to the
	 * record as is.
	 */
	int profileIndex;
	private String sensorName;
	private boolean active;
	/**
	 * Set only by configurePin: 0 for an unknown id, otherwise 1, 2, 4 or 5; 5 routes selection
	 * and pairing to BLE discovery, 2 makes onCreate ask for discoverability.
	 */
	int connectionType;
	boolean skipPin;
	/**
	 * Set per sensor id in onCreateOptionsMenu and replaced when a BLE scan returns a device.
	 */
	String statusMessage;
	/**
	 * Set true when discovery or the connection tasks start; nothing shown here sets it back to
	 * false.
	 */
	boolean connecting;

	DataStore database;
	BluetoothDevice2 sensorRecord;
	String deviceName;
	String macAddress;

	BluetoothDevice remoteDevice;
	FragmentManager fragmentManager;
	int sensorId;
	ProgressDialog progressDialog;
	AsyncTask<?, ?, ?> discoveryTask;
	AsyncTask<?, ?, ?> readingTask;
	private boolean activeOnStartup;
	private SwitchControl startupSwitch;
	private String videoId;
	private final String andVideoId = "-UfZ9IKmgRQ";
	private final String foraVideoId = "1ffvw93fsIU";
	private String pin;
	/**
	 * Stays 30 unless onCreateOptionsMenu sets it; ids 4, 5, 7, 8, 11, 12 and 28 get 4*60 + 30 =
	 * 270.
	 */
	int readingDuration = 30;
	OnTextControlClickListener valueChangedListener;
	private ActionBar actionBar;
	String[] profiles;

	private ClipboardManager clipboard;

	/**
	 * Both objects are built here, so they exist before onCreate registers the receiver and
	 * attaches the click listener.
	 */
	public SensorConfiguration() {
		this.receiver = new SensorReadingReceiver(this);
		this.valueChangedListener = new SensorConfigClickListener(this);
	}

	/**
	 * Acts only when connectionType is 5; for any other type the call does nothing. Both scan
	 * activities return under code 3859, which onActivityResult handles the same way.
	 */
	final void startDeviceDiscovery() {
		// Used by Bluetooth LE sensors
		if (connectionType == 5) {
			connecting = true;
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				startActivityForResult(new Intent(this, BleDiscoverDevices.class), 3859);
				return;
			} else {
				// MODEL is upper-cased first, so the match does not depend on the case the device
				// reports.
				if (Build.MODEL.toUpperCase().contains("I9500") || Build.MODEL.toUpperCase().contains("I9505")) {
					startActivityForResult(new Intent(this, BleDiscoverDevicesSamsung.class),	3859);
					return;
				}
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					// With no BLE scan available, both switches are disabled so this sensor cannot
					// be turned on.
					AppUtil.showToast(this, getString(R.string.ble_not_supported));
					activeSwitch.setSwitchEnabled(false);
					startupSwitch.setSwitchEnabled(false);
				}
			}
		}
	}

	/**
	 * The builder uses the given context, but the OK listener is always bound to this activity.
	 */
	void showAlertDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new AlertOkListener(this));
		builder.show();
	}

	/**
	 * Only readings from sensor id 13 are stored: the four values are copied into a new Reading
	 * for the current person with monitor id 8, and every other id is dropped.
	 */
	void handleSensorReading(Reading reading) {
		switch (reading.getSensorId()) {
		case 13: {
			Reading record = new Reading();
			record.setPersonId(DataStore.getPersonId());
			record.setMonitorId(8);
			record.setReading1(reading.getReading1());
			record.setReading2(reading.getReading2());
			record.setReading3(reading.getReading3());
			record.setReading4(reading.getReading4());
			database.putReading(record, true);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Sends a broadcast with only the sensor id; whatever receives it does the actual connecting.
	 */
	void connectSensor(BluetoothDevice2 sensor) {
		Intent intent = new Intent("com.talmeria.action.bluetooth.device.connect");
		intent.putExtra("com.talmeria.activity.sensor.id", sensor.getSensorId());
		this.sendBroadcast(intent);
	}

	/**
	 * Each call builds a new dialog and replaces the field, so only the latest one is reachable
	 * from progressDialog.
	 */
	void showConnectingDialog(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(getString(R.string.progress_dialog_connecting));
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new ConnectingCancelListener(this));
		progressDialog.show();
	}

	/**
	 * Both requests return under code 31. A cancel there finishes the activity unless the adapter
	 * is discoverable; any other result starts BLE discovery. A duration of 0 asks for
	 * discoverability with no time limit.
	 */
	final void requestBluetoothAccess(boolean discoverable) {
		if (discoverable) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
			startActivityForResult(discoverableIntent, 31);
		} else {
			startActivityForResult(
				new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
				31
			);			
		}
	}

	/**
	 * connecting is set before the address check, so it stays true even when the toast path
	 * returns. A null macAddress would throw here.
	 */
	private void		startConnectionTasks() {
		connecting = true;
		if (macAddress.length() < 5) {
			AppUtil.showToast(this, getString(R.string.no_mac_address));
			return;
		}
		// Both tasks start together; the write task goes in discoveryTask and the delay task in
		// readingTask.
		discoveryTask = new SensorWriteTask(this).execute();
		readingTask = new SensorDelayTask(this).execute();
	}

	/**
	 * An empty address gives the generic configuration title; otherwise the result is the device
	 * name, a newline and the upper-cased address in parentheses.
	 */
	private String  buildTitle() {
		String 		title = getString(R.string.device_configuration);

		if (macAddress.length() > 0)
			title = deviceName + "\n(" + macAddress.toUpperCase() + ")";
		return (title);
	}

	/**
	 * Sets pin, the pin control's text and connectionType from sensorId, and returns
	 * connectionType. Callers use the return value as the stored communication type, so Save and
	 * home always store the value for the current sensorId.
	 */
	private int configurePin() {
		switch (sensorId) {
		case 0:
		case 1:
		case 19:
			pin = "1234";
			pinControl.setInput(pin);
			connectionType = 1;
			break;

		case 2:
			pin = "0000";
			pinControl.setInput(pin);
			connectionType = 1;
			break;

		// Sensor id 3 has an empty PIN; the control shows an explanatory string instead.
		case 3:
			pin = "";
			pinControl.setInput(getString(R.string.sensor_configuration_nonin));
			connectionType = 1;
			break;

		case 4:
		case 5:
		case 7:
		case 8:
		case 11:
		case 12:
			pin = "39121440";
			pinControl.setInput(pin);
			connectionType = 2;
			break;

		case 6:
			pin = "0000";
			pinControl.setInput(pin);
			// Id 6 is the only case that makes the profile control visible.
			profileControl.setVisibility(View.VISIBLE);
			connectionType = 2;
			break;

		case 9:
		case 10:
		case 20:
		case 29:
			pin = "111111";
			pinControl.setInput(pin);
			connectionType = 1;
			break;

		case 13:
			pin = "8158";
			pinControl.setInput(pin);
			connectionType = 1;
			break;

		case 15:
			pin = "8888";
			pinControl.setInput(pin);
			connectionType = 1;
			break;

		case 17:
			pin = "0000";
			pinControl.setInput(pin);
			connectionType = 4;
			break;

		case 21:
			pin = "0000";
			pinControl.setInput(pin);
			connectionType = 1;
			break;
			
		// BLE ids hide the PIN and leave pin unchanged from any earlier call.
		case 27:
		case 28:
			pinControl.setVisibility(View.GONE);
			connectionType = 5;
			break;
			
		case 22:
			pin = "7762";
			pinControl.setInput(pin);
			connectionType = 1;
			break;

		default:
			pinControl.setInput("Unknown sensor. Contact us to report problem");
			connectionType = 0;
			break;
		}
		// Runs on every call, including from Save and home. For ids 27, 28 and unknown ids, pin is
		// not set in this call, so the clipboard gets whatever pin held before.
		clipboard.setText(pin);
		return connectionType;
	}

	/**
	 * Runs at both create and destroy, so this screen starts and ends with no sensor connected.
	 */
	final void		disconnectAllSensors() {
		AppUtil.cancelNotifications(this);
		// Broadcast intent
		Intent intent = new Intent("com.talmeria.action.bluetooth.disconnect.all");
		this.sendBroadcast(intent);		
	}

	void showNotConnectedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sensor_configuration_title_test);
		builder.setMessage(getString(R.string.server_configuration_not_connected_to_sensor));
		builder.setPositiveButton(getString(R.string.ok), new NotConnectedOkListener(this));
		builder.create();
		builder.show();
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case 31:
       		// An accepted discoverable request with duration 0 returns 0, the value of
       		// RESULT_CANCELED, so a cancel counts only while the adapter is not discoverable.
       		if (resultCode == RESULT_CANCELED && BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
    			AppUtil.showToast(this, getString(R.string.sensor_bluetooth_off));
    			finish();
    		} else {
    			startDeviceDiscovery();
    		}
			break;
    		
    	case 7:
    		// On RESULT_OK the picker's data is read without a null check.
    		if (resultCode == RESULT_OK) {
				deviceName = data.getExtras().getString("com.talmeria.bluetooth.devicename");
				macAddress = data.getExtras().getString(AppConfig.INTENT_BLUETOOTH_DEVICE_ADDRESS);
				deviceNameControl.setInput(buildTitle());
    		}
    		break;

    	case 3859:
    		if (resultCode == RESULT_OK && data != null) {
				// The scan returns the address as a string extra under EXTRA_DEVICE; the adapter
				// turns it back into a device, from which name and address are read.
				String 		deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				
				remoteDevice = adapter.getRemoteDevice(deviceAddress);
	    		deviceName = remoteDevice.getName();
	    		macAddress = remoteDevice.getAddress();
				deviceNameControl.setInput(buildTitle());
				statusMessage = getString(R.string.take_measurement);
				// Unlike onTestConnection, this path replaces statusMessage with the
				// take-measurement text before starting the tasks.
				startConnectionTasks();
    		}
    		break;
    	}
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	     // Reapplies the app locale after any configuration change.
	     super.onConfigurationChanged(newConfig);
	     AppUtil.updateLocale2(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception in setup is logged and closes the screen.
		try {
		    this.setTheme(R.style.MFC_Theme);
			super.onCreate(savedInstanceState);
	        this.setContentView(R.layout.sensor_configuration);

			database = DataStore.getInstance(this);
			clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
			
			fragmentManager = getSupportFragmentManager();
			
			// Get values from last activity
			sensorId = this.getIntent().getExtras().getInt("com.talmeria.activity.sensor.id");
			sensorName = this.getIntent().getExtras().getString("com.talmeria.activity.sensor.name");
			
			// Setup action bar
			actionBar = this.getSherlock().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			
			// Check physical adapter
			adapter = BluetoothAdapter.getDefaultAdapter();
			// Without an adapter the screen finishes before registering the receiver; onDestroy's
			// catch covers the unregister that then fails.
			if (adapter == null) {
				Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
				this.finish();
			} else {
				// Retreive device record.
				sensorRecord = DataStore.getSensor2(sensorId);
				// With no stored record, macAddress stays null and buildTitle throws further down,
				// so the catch closes the screen.
				if (sensorRecord != null) {
					macAddress = sensorRecord.getMacAddress();
					deviceName = sensorRecord.getDeviceId();
					profileIndex = sensorRecord.getProfileType();
					active = sensorRecord.isActive();
					activeOnStartup = sensorRecord.isConnectAtStart();
				}

				// Sensor name
				sensorNameControl = (TextControl) findViewById(R.id.sensor_configuration_sensorname_textcontrol);
				sensorNameControl.setHeader(getString(R.string.sensor));
				sensorNameControl.setInput(sensorName);
	
				// Sensor is active for health tracking
		    	activeSwitch = (SwitchControl) findViewById(R.id.sensor_configuration_active_switchcontrol);
		    	activeSwitch.setHeader(getString(R.string.sensor));
				activeSwitch.setInput(getString(R.string.use_sensor_for_health_tracking));
				activeSwitch.setChecked(active);

				// Active on startup
		    	startupSwitch = (SwitchControl) findViewById(R.id.sensor_configuration_activestartup_switchcontrol);
		    	startupSwitch.setHeader(getString(R.string.startup));
				startupSwitch.setInput(getString(R.string.sensor_configuration_active_onstartup));
				startupSwitch.setChecked(activeOnStartup);

				// User profile
		    	profileControl = (TextControl) findViewById(R.id.sensor_configuration_profile_textcontrol);
		    	profileControl.setHeader(getString(R.string.setting_user));
				profiles = getResources().getStringArray(R.array.profile);
				// An out-of-range index, such as -1, displays profiles[0], but the field keeps -1
				// and Save writes that back.
				profileControl.setInput(profiles[((profileIndex < 0 || profileIndex >= profiles.length) ? 0 : profileIndex)]);
		    	profileControl.setClickListener(valueChangedListener);

		    	// Device address 
		    	deviceNameControl = (TextControl) findViewById(R.id.sensor_configuration_devicename_textcontrol);
		    	deviceNameControl.setHeader(getString(R.string.sensor_configuration_device));
		    	deviceNameControl.setInput(buildTitle());
		    	deviceNameControl.setClickListener(valueChangedListener);

		    	// Pin
		    	pinControl = (TextControl) findViewById(R.id.sensor_configuration_pin_textcontrol);
		    	pinControl.setHeader(getString(R.string.sensor_configuration_pin));

		    	// Configure sensor
		    	skipPin = false;
				// Must run after the controls are found: this switch and configurePin both use
				// them.
				switch (sensorId) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 9:
				case 10:
				case 13:
				case 15:
				case 19:
				case 20:
				case 21:
				case 22:
				case 29:
					startupSwitch.setVisibility(View.VISIBLE);
					break;

				case 4:
				case 5:
				case 7:
				case 8:
				case 11:
				case 12:
					skipPin = true;
					break;

				case 27:
				case 28:
					// BLE devices
					startupSwitch.setChecked(true);
					startupSwitch.setVisibility(View.GONE);
					break;
				}

				// Configure pin and connection type
				configurePin();
				
				// Turn off all sensors now
				disconnectAllSensors();
				
				// Turn on adapter
				requestBluetoothAccess(connectionType == 2);
				// One receiver takes three filters; the single unregisterReceiver in onDestroy
				// removes all of them.
				registerReceiver(receiver, new IntentFilter("com.talmeria.action.reading.sensor"));
				registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
				registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			}		
		} catch (Exception e) {
			Log.e("MFC", "SensorConfiguration: onCreate()", e);
			this.finish();
		}
	}

	
	/**
	 * Besides building the menu, sets statusMessage, readingDuration and videoId per sensor id.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.menu_sensor_configuration, menu);

		videoId = "";
		switch (sensorId) {
		case 0:
			statusMessage = getString(R.string.sensor_configuration_zephyr_hxm_message);
			readingDuration = 30;
			break;

		case 1:
		case 19:
			statusMessage = getString(R.string.sensor_configuration_zephyr_bioharness_message);
			readingDuration = 30;
			break;

		case 2:
			statusMessage = getString(R.string.sensor_configuration_myglucohealth_message);
			readingDuration = 60;
			break;

		case 3:
			statusMessage = getString(R.string.sensor_configuration_nonin_onyx2_message);
			readingDuration = 30;
			break;

		case 4:
			statusMessage = getString(R.string.sensor_configuration_and_message);
			readingDuration = 4*60 + 30;
			videoId = andVideoId;
			break;

		case 5:
			statusMessage = getString(R.string.sensor_configuration_and_message);
			readingDuration = 4*60 + 30;
			videoId = andVideoId;
			break;

		case 6:
			statusMessage = getString(R.string.sensor_configuration_tanita_message);
			readingDuration = 60;
			break;

		case 7:
			statusMessage = getString(R.string.sensor_configuration_and_message);
			readingDuration = 4*60 + 30;
			videoId = andVideoId;
			break;

		case 8:
			statusMessage = getString(R.string.sensor_configuration_and_message);
			readingDuration = 4*60 + 30;
			videoId = andVideoId;
			break;

		case 9:
		case 20:
		case 29:
			statusMessage = getString(R.string.sensor_configuration_fora_d15_message);
			readingDuration = 60;
			videoId = this.foraVideoId;
			break;

		case 10:
			statusMessage = getString(R.string.sensor_configuration_fora_ir20_message);
			readingDuration = 60;
			break;

		case 11:
		case 12:
			statusMessage = getString(R.string.sensor_configuration_pwr_message);
			readingDuration = 4*60 + 30;
			break;

		case 13:
			statusMessage = getString(R.string.sensor_configuration_vitalograph_asma1_message);
			readingDuration = 60;
			break;

		case 15:
			statusMessage = getString(R.string.sensor_configuration_smartlab_message);
			readingDuration = 60;
			break;

		case 17:
			statusMessage = getString(R.string.sensor_configuration_scosche_message);
			readingDuration = 30;
			break;

		case 21:
			statusMessage = getString(R.string.sensor_configuration_affectiva_message);
			readingDuration = 60;
			break;

		case 22:
			statusMessage = getString(R.string.sensor_configuration_contec_cms50e_message);
			readingDuration = 30;
			break;

		// Id 28 sets only the duration and takes the default message. Id 27 and unknown ids keep
		// the current readingDuration.
		case 28:
			readingDuration = 4*60 + 30;
			// falls through to the default message
		default:
			statusMessage = getString(R.string.sensor_configuration_turnon_sensor);
			break;
		}
		// Item 1 is the help entry only if it comes second in the menu resource; it is shown only
		// when a video id was chosen.
		if (videoId.length() > 0)
			menu.getItem(1).setVisible(true);
		else
			menu.getItem(1).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		try {
			// Exceptions here, such as unregistering a receiver that was never registered, are
			// logged and ignored.
			super.onDestroy();
			disconnectAllSensors();
			unregisterReceiver(receiver);
		} catch (Exception e) {
			Log.e("MFC", "SensorConfiguration: onDestroy(): ", e);
		}
	} 

    @Override
    public void onFinishEditDialog(int id, String macAddress) {
    	// Only the device-name control is handled. The parameter shadows the field, and the
    	// control shows the bare address rather than buildTitle's format.
    	switch (id) {
    	case R.id.sensor_configuration_devicename_textcontrol:
    		this.macAddress = macAddress.toUpperCase().trim();
    		this.deviceNameControl.setInput(this.macAddress);
    		break;
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	// Changes only the in-memory record; putSensor is not called on this path before
        	// finish().
        	sensorRecord.setActive(activeSwitch.isSwitchOn());
        	sensorRecord.setConfigureMode(false);
			sensorRecord.setCommunicationType(configurePin());
			this.finish();
			break;

        case R.id.configuration_help:
			String videoId = this.videoId;
	        // Tries the app URI scheme first; if starting it throws, for example because nothing
	        // handles that scheme, the same id opens in a browser.
	        try {
	            Intent intent = new Intent(
	            	Intent.ACTION_VIEW, 
	            	Uri.parse("vnd.youtube:" + videoId)
	            );
	            intent.putExtra("VIDEO_ID", videoId);
	            intent.putExtra("force_fullscreen",true);
	            startActivity(intent);
	        } catch (Exception e) {
	        	// Start in web browser
	            startActivity(new Intent(
	            	Intent.ACTION_VIEW, 
	            	Uri.parse("http://www.youtube.com/watch?v=" + videoId)
	            ));
	        }
 			break;

        case R.id.configuration_select:
        	// BLE sensors go to discovery (result 3859); all others go to the device picker
        	// (result 7).
        	if (connectionType == 5)
        		startDeviceDiscovery();
        	else 
        		startActivityForResult(new Intent(this, SelectionBluetoothDevice.class), 7);
        	break;

		case R.id.configuration_save:
			if (macAddress.length() == 0)
				AppUtil.showToast(this, getString(R.string.no_mac_address));
			else {	
	        	sensorRecord.setActive(activeSwitch.isSwitchOn());
	        	// A hidden start-up switch, as for BLE ids, saves connectAtStart as true.
	        	if (this.startupSwitch.isShown())
	        		sensorRecord.setConnectAtStart(startupSwitch.isSwitchOn());
	        	else
	        		sensorRecord.setConnectAtStart(true);
				sensorRecord.setSensorId(sensorId);
				// A null or empty deviceName keeps the name already in the record.
				if (deviceName != null && deviceName.length() > 0)
					sensorRecord.setDeviceId(deviceName);
				sensorRecord.setCommunicationType(configurePin());
				sensorRecord.setMacAddress(macAddress);
    			sensorRecord.setProfileType(profileIndex);
				sensorRecord.setConfigureMode(false);
				database.putSensor(sensorRecord, true);

				// Reset the stored port if the sensor is disabled
				if (!sensorRecord.isActive()) {
					SharedPreferences sharedPreferences = getSharedPreferences("MyFitnessCompanionPrefs", MODE_PRIVATE);
					Editor editor = sharedPreferences.edit();
					
					switch (sensorId) {
					case 4:
						editor.putInt("com.talmeria.hardware.ua767bt.port", -1);
						break;
					case 5:
						editor.putInt("com.talmeria.hardware.uc321bt.port", -1);
						break;
					case 7:
						editor.putInt("com.talmeria.hardware.uc324pbt.port", -1);
						break;
					case 8:
						editor.putInt("com.talmeria.hardware.ua851pbt.port", -1);
						break;
					}
					editor.commit();				
				}
				database.activateMonitorsForType(sensorId);
				this.finish();
			}
			break;
		}
        // Every handled case also reaches the superclass call.
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Click handler from the layout: BLE sensors scan, all others open the system Bluetooth
	 * settings.
	 */
	public void onPairDevice(View view) {
    	if (connectionType == 5)
    		startDeviceDiscovery();
    	else 
    		// Open the system Bluetooth settings to pair the device
    		startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// Runs on every resume; starting an already running service only delivers another start
    	// request to it.
    	AppConfig.MAIN_ACTIVITY = SensorConfiguration.class;
		startService(new Intent(this, MFCService.class));
    }
	
    @Override
	public void onSelectDialogClick(int id, int index) {
    	switch (id) {
    	case R.id.sensor_configuration_profile_textcontrol:
    		// The index is stored unchecked and reaches the record only when Save is pressed.
    		profileIndex = index;
    		profileControl.setInput(profiles[profileIndex]);
    		break;
    	}
    }

    public void onTestConnection(View view) {
    	// Uses the current macAddress and statusMessage, with the same address check as after a
    	// BLE scan.
    	this.startConnectionTasks();
    }

}
