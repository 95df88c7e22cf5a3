/*
 * Shows nearby Bluetooth LE devices in a list and handles taps on them. onCreate builds the list
 * over a shared devices list, starts an LE scan and wires the cancel button; onDestroy stops the
 * scan. addDiscoveredDevice adds a device only if its address is new, then refreshes
 * DeviceListAdapter. A broadcast receiver for discovery-finished and adapter-state events is
 * registered in onStart and unregistered in onStop.
 */
package com.talmeria.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class BleDiscoverDevices extends Activity {
	/**
	 * Guards against starting a second scan while one is running; stopping always clears it.
	 */
	private boolean scanning;
	TextView emptyView;
	BluetoothAdapter bluetoothAdapter;
	DeviceListAdapter deviceAdapter;
	List<BluetoothDevice> devices;
	
	private BluetoothAdapter.LeScanCallback leScanCallback = new BleScanCallback(this);
	private AdapterView.OnItemClickListener itemClickListener = new DeviceClickListener(this);

	// Adds the device to the list unless a device with the same address is already there
	void addDiscoveredDevice(BluetoothDevice device) {
		boolean found = false;
		// Linear search by address, so a device reported many times is listed only once.
		for (BluetoothDevice listedDevice : devices) {
			if (listedDevice.getAddress().equals(device.getAddress())) {
				found = true;
				break;
			}
		}
		
		if (!found) {
			// Hides the empty-list view on the first added device.
			emptyView.setVisibility(View.GONE);
			devices.add(device);
			deviceAdapter.notifyDataSetChanged();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) 
	private void setScanning(boolean start) {
		if (start) {
			if (!scanning) {
				scanning = true;
				// startLeScan and stopLeScan exist only from API 18, so on older devices the flag
				// changes but no scan runs.
				if(Build.VERSION.SDK_INT >= 18) {
					bluetoothAdapter.startLeScan(leScanCallback);
				}
			}
		}
		else {
			scanning = false;
			if(Build.VERSION.SDK_INT >= 18) {
				bluetoothAdapter.stopLeScan(leScanCallback);
			}
		}
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		// Get a reference to BluetoothAdapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		setContentView(R.layout.bluetooth_ble_device_list); 
		
		emptyView = (TextView) findViewById(R.id.empty);
		devices = new ArrayList<BluetoothDevice>();
		
		// Initialize the device list adapter
		deviceAdapter = new DeviceListAdapter(BleDiscoverDevices.this, this, devices);
		
		ListView deviceListView = (ListView) findViewById(R.id.new_devices); 
		deviceListView.setAdapter(deviceAdapter); 
		deviceListView.setOnItemClickListener(itemClickListener);
				
		setScanning(true);
		Button cancelButton = (Button) findViewById(R.id.btn_cancel); 
		cancelButton.setOnClickListener(new DiscoverCancelClickListener(this));
    } 
    
    @Override 
	protected void onDestroy() {
		super.onDestroy(); 
		setScanning(false);
    }
 
	@Override 
	public void onStart() { 
		super.onStart(); 
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); 
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); 
		// Registered here and unregistered in onStop, so the two calls stay paired.
		this.registerReceiver(discoveryReceiver, filter); 
    } 
    
    @Override 
	public void onStop() { 
		super.onStop(); 
		this.unregisterReceiver(discoveryReceiver); 
    } 
    
    // Receives discovery-finished and adapter state change broadcasts
	private final BroadcastReceiver discoveryReceiver = new DiscoveryReceiver(this); 
}
