/*
 * Turns Bluetooth LE GATT callbacks into broadcasts sent through BluetoothLeService. A connect
 * stores the new state, broadcasts it and starts service discovery on the service's bluetoothGatt;
 * a disconnect stores and broadcasts that state. Characteristic changes, successful reads and
 * successful discoveries each become a broadcast.
 */
package com.talmeria.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

final class GattCallback extends BluetoothGattCallback {
	
	final BluetoothLeService service;
	
	GattCallback(BluetoothLeService service) {
		super();
		this.service = service;
	}

	@Override
	public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		BluetoothLeService.broadcastUpdate(this.service, "com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
	}

	@Override
	public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Status 0 is BluetoothGatt.GATT_SUCCESS; a failed read sends nothing.
		if(status == 0) {
			BluetoothLeService.broadcastUpdate(this.service, "com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
		}
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// In BluetoothProfile, 2 is STATE_CONNECTED and 0 is STATE_DISCONNECTED; connecting and
		// disconnecting states are ignored.
		if(newState == 2) {
			this.service.connectionState = 2;
			BluetoothLeService.broadcastAction (this.service, "com.example.bluetooth.le.ACTION_GATT_CONNECTED");
			Log.i("MFC", "Connected to GATT server.");
			// Discovery is started on the service's stored bluetoothGatt, not on the gatt
			// argument, so that field must be set before a connection completes.
			Log.i("MFC", "Attempting to start service discovery:" + this.service.bluetoothGatt.discoverServices());
		} else if(newState == 0) {
			this.service.connectionState = 0;
			Log.i("MFC", "Disconnected from GATT server.");
			BluetoothLeService.broadcastAction (this.service, "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		}
	}

	@Override
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if(status == 0) {
			BluetoothLeService.broadcastAction (this.service, "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		} else {
			Log.w("MFC", "onServicesDiscovered received: " + status);
		}

	}

}
