// Stand-in for the Samsung BLE SDK's BluetoothGatt profile proxy (com.samsung.android.sdk.bt.gatt,
// no registry serves it). BluetoothGattAdapter never hands one out, so the class is abstract and
// leaves BluetoothProfile's own members open; as a proxy it connects to no device and finds no
// service.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

public abstract class BluetoothGatt implements BluetoothProfile {

	public boolean registerApp(BluetoothGattCallback callback) {
		return false;
	}

	public void unregisterApp() {
	}

	public boolean startScan() {
		return false;
	}

	public void stopScan() {
	}

	public boolean isBLEDevice(BluetoothDevice device) {
		return false;
	}

	public boolean connect(BluetoothDevice device, boolean autoConnect) {
		return false;
	}

	public void cancelConnection(BluetoothDevice device) {
	}

	public boolean discoverServices(BluetoothDevice device) {
		return false;
	}

	public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
		return null;
	}

	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		return false;
	}

	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
			boolean enable) {
		return false;
	}

	public boolean readDescriptor(BluetoothGattDescriptor descriptor) {
		return false;
	}

	public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
		return false;
	}
}
