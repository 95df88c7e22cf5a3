/*
 * Ends BleDiscoverDevicesSamsung with the tapped device's address, so the activity that started it
 * receives the address through its activity result.
 */
package com.talmeria.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

final class DeviceItemClickListener
implements AdapterView.OnItemClickListener  {
		/**
		 * Every entry of its devices list must be a BluetoothDevice; any other entry fails the
		 * cast with a ClassCastException.
		 */
		final BleDiscoverDevicesSamsung activity;
		DeviceItemClickListener(BleDiscoverDevicesSamsung activity) { this.activity = activity; }
	    /**
	     * Returns the chosen device's address to the caller under BluetoothDevice.EXTRA_DEVICE
	     * with RESULT_OK, then closes the list. The position indexes activity.devices directly.
	     */
	    public final void onItemClick(AdapterView<?> parent, View v,
	        int position, long id) {
	      // get bluetooth device and return the address to the calling activity
	      Bundle b = new Bundle();
	      b.putString(BluetoothDevice.EXTRA_DEVICE, ((BluetoothDevice) activity.devices.get(position)).getAddress());

	      Intent result = new Intent();
	      result.putExtras(b);
	      
	      activity.setResult(Activity.RESULT_OK, result);
	      // finish follows setResult, so the result is delivered when the activity closes.
	      activity.finish();
	    }
}
