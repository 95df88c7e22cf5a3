/*
 * Holds the state of one GATT connection. Its static helpers let code outside the service, such as
 * the callback, send broadcasts through it. Clients get the service through the binder returned by
 * onBind.
 */
package com.talmeria.service;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.IBinder;

/**
 * Generic GATT link: GattCallback keeps its connection state and reports the link and the data
 * as broadcasts; bound clients reach it through LeBinder.
 */
public class BluetoothLeService extends Service {

	private final IBinder binder = new LeBinder(this);

	/* 0 disconnected, 2 connected */
	int connectionState = 0;

	BluetoothGatt bluetoothGatt;

	/**
	 * Sends a broadcast that carries only the action, with no data.
	 */
	static void broadcastAction(BluetoothLeService service, String action) {
		service.sendBroadcast(new Intent(action));
	}

	/**
	 * The value of the characteristic goes under the action name as extra key.
	 */
	static void broadcastUpdate(BluetoothLeService service, String action, BluetoothGattCharacteristic characteristic) {
		// Receivers read the bytes with getByteArrayExtra under the same action string.
		Intent intent = new Intent(action);
		intent.putExtra(action, characteristic.getValue());
		service.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
