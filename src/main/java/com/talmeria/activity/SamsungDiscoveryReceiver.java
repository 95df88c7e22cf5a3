/*
 * Handles two adapter broadcasts for the Samsung discovery screen: when discovery finishes it
 * hides the progress indicator, sets the title and, if the device list is empty, shows a
 * none-found message; when the adapter is found disabled it closes the screen.
 */
package com.talmeria.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.myfitnesscompanion.R;

final class SamsungDiscoveryReceiver
extends BroadcastReceiver {
	final BleDiscoverDevicesSamsung activity;
	SamsungDiscoveryReceiver(BleDiscoverDevicesSamsung activity) { super(); this.activity = activity; }
    @Override 
    public final void onReceive(Context context, Intent intent) {
      if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent
          .getAction())) {
        activity.setProgressBarIndeterminateVisibility(false);
        activity.setTitle(R.string.select);
        
        if (activity.devices.size() == 0) {
          activity.emptyView.setText(R.string.bluetooth_device_selection_none_paired);
        }
      }

      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
        // The adapter is queried rather than the intent's state extra, so any state change that
        // leaves Bluetooth off finishes the activity.
        if (activity.bluetoothAdapter.isEnabled() == false) {
          activity.finish();
        }
      }
    }
}
