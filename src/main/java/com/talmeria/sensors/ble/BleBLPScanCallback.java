package com.talmeria.sensors.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Message;

final class BleBLPScanCallback implements BluetoothAdapter.LeScanCallback {

	final BleBLPService service;

	BleBLPScanCallback(BleBLPService service) {
		this.service = service;
	}

	/**
	 * Only the device whose address matches service.address, ignoring case, is reported. While
	 * service.address is null, nothing matches. Each matching scan result sends another 9003
	 * message carrying the address.
	 */
	@Override
	public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (device.getAddress().equalsIgnoreCase(service.address)) {
			Bundle bundle = new Bundle(); // Send the address
			Message msg = Message.obtain(service.handler, 9003);
			bundle.putString(BluetoothDevice.EXTRA_DEVICE,
					device.getAddress());
			msg.setData(bundle); // Place the data bundle in the message
			msg.sendToTarget(); // Send the message to the handler
		}
	}
}
