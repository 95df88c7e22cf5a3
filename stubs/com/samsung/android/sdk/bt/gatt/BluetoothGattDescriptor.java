// Stand-in for the Samsung BLE SDK's BluetoothGattDescriptor (com.samsung.android.sdk.bt.gatt, no
// registry serves it). The stand-in stack finds no characteristic, so no descriptor is made; the
// two values are those of the Client Characteristic Configuration descriptor.
package com.samsung.android.sdk.bt.gatt;

public final class BluetoothGattDescriptor {

	public static final byte[] ENABLE_NOTIFICATION_VALUE = { 0x01, 0x00 };
	public static final byte[] ENABLE_INDICATION_VALUE = { 0x02, 0x00 };

	private BluetoothGattDescriptor() {
	}

	public boolean setValue(byte[] value) {
		return false;
	}

	public BluetoothGattCharacteristic getCharacteristic() {
		return null;
	}
}
