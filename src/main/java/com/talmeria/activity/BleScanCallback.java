/*
 * Gets each LE scan result on the Bluetooth callback thread and posts a ScanResultRunnable to the
 * activity's UI thread, passing the device only; the RSSI and scan record are dropped.
 */
package com.talmeria.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class BleScanCallback implements BluetoothAdapter.LeScanCallback {
   final BleDiscoverDevices activity;
	BleScanCallback(BleDiscoverDevices activity) { this.activity = activity; }
	@Override
    public final void onLeScan(final BluetoothDevice newDevice, final int newRssi, byte[] scanRecord) {
        activity.runOnUiThread(new ScanResultRunnable(this,newDevice));
    }
}
