// Stand-in for the Samsung BLE SDK's BluetoothGattCallback (com.samsung.android.sdk.bt.gatt, no
// registry serves it): the events a GATT link reports. The stand-in stack makes no link, so none
// is reported.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

public abstract class BluetoothGattCallback {

	public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
	}

	public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
	}

	public void onServicesDiscovered(BluetoothDevice device, int status) {
	}

	public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
	}

	public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
	}

	public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
	}
}
