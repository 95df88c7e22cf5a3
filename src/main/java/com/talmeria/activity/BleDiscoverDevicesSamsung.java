/*
 * Shows a list of Bluetooth devices for the user to pick, backed by a heart-rate service that this
 * activity both starts and binds in onCreate. initDeviceList builds the list from bonded devices
 * that the service accepts as BLE, then turns on scanning. addDevice merges each reported device
 * into devices by address and records its latest signal strength in rssiByAddress. initDeviceList
 * and onDestroy both call into service, so it has to be assigned before initDeviceList runs, and
 * the broadcast receiver is registered only between onStart and onStop.
 */
package com.talmeria.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.sensors.ble.BleHRPServiceSamsung;
import com.talmeria.sensors.ble.HRPService;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleDiscoverDevicesSamsung extends Activity
{
	/**
	 * Starts null. initDeviceList dereferences it directly, while in onDestroy a failure is caught
	 * and reported.
	 */
	HRPService service = null;

	private EasyTracker tracker;
	private ServiceConnection serviceConnection = null;
	
	Handler handler = new BleMessageHandler(BleDiscoverDevicesSamsung.this);
	List<BluetoothDevice> devices;
	/**
	 * Latest signal strength per device address. It is overwritten on every addDevice call,
	 * including calls for devices already listed.
	 */
	Map<String, Integer> rssiByAddress;
	SamsungDeviceListAdapter deviceAdapter;
	BluetoothAdapter bluetoothAdapter;
	TextView emptyView;
	
	AdapterView.OnItemClickListener itemClickListener  = new DeviceItemClickListener(BleDiscoverDevicesSamsung.this);

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		setContentView(R.layout.bluetooth_ble_device_list);
        
        tracker = EasyTracker.getInstance(this);
		serviceConnection = new BleServiceConnection(BleDiscoverDevicesSamsung.this);
		// Starting the service before binding keeps it running after unbindService in onDestroy,
		// since a started service lives until it is stopped. With BIND_AUTO_CREATE alone, its life
		// would be tied to this binding.
		startService(new Intent(BleDiscoverDevicesSamsung.this, BleHRPServiceSamsung.class));
		bindService(new Intent(BleDiscoverDevicesSamsung.this, BleHRPServiceSamsung.class), serviceConnection, Context.BIND_AUTO_CREATE);
		
		//Initializing Bluetooth adapter. 
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		emptyView = (TextView)findViewById(R.id.empty);

		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new SamsungCancelClickListener(BleDiscoverDevicesSamsung.this));
	} 

	@Override
	protected void onDestroy() 
	{
		try
		{
			super.onDestroy();
			
			unbindService(serviceConnection);
			service.setScanning(false);
		}
		catch (Exception exception) 
		{
			// Any failure in the teardown, for example service still being null when setScanning
			// is called, is sent to analytics as a non-fatal exception instead of ending the app.
			tracker.send(MapBuilder.createException(new StandardExceptionParser(getApplicationContext(), null).getDescription("BleDiscoverDevicesSamsung: onDestroy" + exception.getStackTrace(), exception), false).build());
		}
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		//Following broadcast receiver is required for discovered devices. 
		IntentFilter discoveryFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		discoveryFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Paired with unregisterReceiver in onStop, so the receiver listens only while the screen
		// is visible.
		registerReceiver(receiver, discoveryFilter);
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		unregisterReceiver(receiver);
	}
	
	//Receives discovery-finished and adapter state broadcasts.
	private final BroadcastReceiver receiver = new SamsungDiscoveryReceiver(BleDiscoverDevicesSamsung.this);

	//Sets up the device list with the bonded supported devices and starts scanning.
	void initDeviceList()
	{
		devices = new ArrayList<BluetoothDevice>();
		// The adapter is backed by this same devices list, so addDevice only has to append and
		// call notifyDataSetChanged.
		deviceAdapter = new SamsungDeviceListAdapter(BleDiscoverDevicesSamsung.this, BleDiscoverDevicesSamsung.this, devices);
		rssiByAddress = new HashMap<String, Integer>();

		ListView deviceList = (ListView) findViewById(R.id.new_devices);
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(itemClickListener);

		// Bonded devices appear before any scan result, with a placeholder signal strength of 0.
		for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
		{
			if (service.isBleDevice(device))
			{
				addDevice(device, 0);
			}
		}
		service.setScanning(true);
	}

	//Following method used to add the devices after scanning.
	final void addDevice(BluetoothDevice device, int rssi) 
	{
		boolean deviceFound = false;

		// Duplicates are detected by device address, with a linear pass over the list.
		for (BluetoothDevice listDevice : devices) 
		{
			if (listDevice.getAddress().equals(device.getAddress())) 
			{
				deviceFound = true;
				break;
			}
		}
		
		// The signal value is stored even for a known device, but the list is only notified for
		// new ones. Seeing address A at -60 and then at -55 leaves one row, and -55 in the map.
		rssiByAddress.put(device.getAddress(), rssi);
		if (!deviceFound) 
		{
			emptyView.setVisibility(View.GONE);
			devices.add(device);
			deviceAdapter.notifyDataSetChanged();
		}
	}
}
