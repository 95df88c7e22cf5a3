/*
 * Carries one found device and its RSSI onto the UI thread, where run passes both to addDevice on
 * the Samsung discovery activity held by the handler.
 */
package com.talmeria.activity;

import android.bluetooth.BluetoothDevice;

final class DeviceUpdateRunnable
implements Runnable {
	final BleMessageHandler handler;
       DeviceUpdateRunnable(BleMessageHandler handler,BluetoothDevice device,int rssi) { this.handler = handler; this.device = device; this.rssi = rssi; }
       private final BluetoothDevice device;
	   private final int rssi;
	   public final void run() {
	       handler.activity.addDevice(device,rssi);
	   }
}
