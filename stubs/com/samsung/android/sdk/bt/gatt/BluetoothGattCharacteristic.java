// Stand-in for the Samsung BLE SDK's BluetoothGattCharacteristic (com.samsung.android.sdk.bt.gatt,
// no registry serves it). The stand-in stack finds no service, so no characteristic is made.
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public final class BluetoothGattCharacteristic {

	private BluetoothGattCharacteristic() {
	}

	public UUID getUuid() {
		return null;
	}

	public byte[] getValue() {
		return null;
	}

	public Integer getIntValue(int formatType, int offset) {
		return null;
	}

	public Float getFloatValue(int formatType, int offset) {
		return null;
	}

	public String getStringValue(int offset) {
		return null;
	}

	public BluetoothGattDescriptor getDescriptor(UUID uuid) {
		return null;
	}
}
