/*
 * Watches platform LE scan results for the one device named by service.address, comparing
 * addresses without regard to case. Each time that device is reported, it posts 9003 with the
 * address to service.handler; all other devices are ignored.
 */
package com.talmeria.sensors.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

final class BleHRPScanCallback implements BluetoothAdapter.LeScanCallback {
	
	final BleHRPService service;
	BleHRPScanCallback(BleHRPService service) {
		this.service = service;
	}

	@Override
	public final void onLeScan(BluetoothDevice d, int rssi, byte[] scanRecord) {
		// A null service.address never matches, because equalsIgnoreCase returns false for null.
		if (d.getAddress().equalsIgnoreCase(service.address)) {
			Bundle bundle = new Bundle();
			Message msg = Message.obtain(service.handler, 9003);
			bundle.putString(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, d.getAddress());
			msg.setData(bundle);
			msg.sendToTarget();
			Log.d("MFC", "BleHRPService: Scan result: Device found");
		}
	}

}
