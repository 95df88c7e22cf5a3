package com.talmeria.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.service.MFCService;
import com.myfitnesscompanion.R;

import java.util.Set;

/**
 * Lists the paired Bluetooth devices for the user to choose from.
 */
public class SelectionBluetoothDevice extends SherlockActivity {
	private ActionBar actionBar;

	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Array adapter of the paired devices
	 */
	private ArrayAdapter<String> deviceAdapter;

	/**
	 * The on-click listener for all devices in the ListView
	 */
	private AdapterView.OnItemClickListener itemClickListener = new SelectionBluetoothDeviceListener(this);

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtil.updateLocale2(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
		    
			setTheme(R.style.MFC_Theme);
			super.onCreate(savedInstanceState);

			// Setup the window
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			// requestWindowFeature above must stay before this call. The platform rejects window
			// features requested after the content is set.
			setContentView(R.layout.bluetooth_device_selection);

			// Set result CANCELED in case the user backs out
			setResult(Activity.RESULT_CANCELED);

			actionBar = getSherlock().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.bluetooth_device_selection_select_device);

			// Initialize the array adapter for the paired devices
			deviceAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name);

			// Find and set up the ListView for paired devices
			ListView pairedListView = (ListView) findViewById(R.id.bluetooth_device_selection_paired_devices);
			pairedListView.setAdapter(deviceAdapter);
			// The same listener handles every row, including the "none paired" placeholder.
			pairedListView.setOnItemClickListener(itemClickListener);

			// Get the local Bluetooth adapter
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// Get a set of currently paired devices
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

			// If there are paired devices, add each one to the ArrayAdapter
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice d : pairedDevices) {
					// Each row is the device name, a newline, then the hardware address.
					deviceAdapter.add(d.getName() + "\n" + d.getAddress());
				}
			} else {
				String noDevices = getResources().getText(R.string.bluetooth_device_selection_none_paired).toString();
				// The placeholder is added as an ordinary row, so it can be clicked. It has no
				// address line.
				deviceAdapter.add(noDevices);
			}

		} catch (Exception ex) {
			// Also reached when the device has no Bluetooth, because getDefaultAdapter then
			// returns null. The screen stays open with whatever rows were added before the
			// failure.
			Log.e("MFC", "SelectionBluetoothDevice", ex);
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

		AppConfig.MAIN_ACTIVITY = SelectionBluetoothDevice.class;
		// Runs on every resume, so the service is started again each time the activity returns to
		// the foreground.
		startService(new Intent(this, MFCService.class));
	}
}
