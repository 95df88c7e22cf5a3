/*
 * Runs on the UI thread and adds a scanned device only if it is not yet listed; BluetoothDevice
 * equality compares addresses, so repeated scan results for one device are skipped.
 */
package com.talmeria.activity;

import android.bluetooth.BluetoothDevice;

final class ScanResultRunnable
implements Runnable {
	final BleScanCallback outer;
	   ScanResultRunnable(BleScanCallback outer,BluetoothDevice device) { this.outer = outer; this.device = device; }
       private final BluetoothDevice device;
	   public final void run() {
	       if (!outer.activity.devices.contains(device)) {
	           outer.activity.addDiscoveredDevice(device);
	       }
	   }
}
