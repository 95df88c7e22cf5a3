// Stand-in for the Samsung BLE SDK's BluetoothGattAdapter (com.samsung.android.sdk.bt.gatt, no
// registry serves it). The Samsung stack is not on this device: no GATT profile proxy is ever
// given, so the services' gatt stays null and no device link is made.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

public final class BluetoothGattAdapter {

	private BluetoothGattAdapter() {
	}

	/** There is no Samsung GATT profile: answers false and never calls the listener. */
	public static boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener,
			int profile) {
		return false;
	}

	public static void closeProfileProxy(int profile, BluetoothProfile proxy) {
	}
}
