/*
 * Ties BleBLPServiceSamsung to the GATT profile proxy. On connect it stores the proxy in
 * service.gatt and registers service.gattCallback; on disconnect it unregisters and clears the
 * field. That field is what turns the callback's connection handling on and off.
 */
package com.talmeria.sensors.ble;

import android.bluetooth.BluetoothProfile;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;

final class BleBLPSamsungProfileListener implements BluetoothProfile.ServiceListener {

	final BleBLPServiceSamsung service;
	BleBLPSamsungProfileListener(BleBLPServiceSamsung service) {
		this.service = service;
	}

	// profile 7 is the Samsung GATT profile
	@Override
	public final void onServiceConnected(int profile, BluetoothProfile proxy) {
		if (profile == 7) {
			service.gatt = (BluetoothGatt) proxy;
			service.gatt.registerApp(service.gattCallback);
		}
	}

	@Override
	public final void onServiceDisconnected(int profile) {
		if (profile == 7) {
			if (service.gatt != null)
				service.gatt.unregisterApp();
			service.gatt = null;
		}
	}

}
