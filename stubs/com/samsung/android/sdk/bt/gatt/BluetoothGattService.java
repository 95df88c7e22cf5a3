// Stand-in for the Samsung BLE SDK's BluetoothGattService (com.samsung.android.sdk.bt.gatt, no
// registry serves it). The stand-in stack finds no service on any device, so none is made.
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public final class BluetoothGattService {

	private BluetoothGattService() {
	}

	public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		return null;
	}
}
