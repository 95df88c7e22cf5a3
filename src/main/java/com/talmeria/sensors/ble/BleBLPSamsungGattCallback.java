/*
 * Adapts the com.samsung.android.sdk.bt.gatt callbacks for a blood pressure device to
 * BleBLPServiceSamsung, mirroring the platform callback. Measurement notifications and reads go to
 * the static handleBloodPressureMeasurement, battery reads post 9006, and descriptor reads go to
 * handleDescriptorRead. Connect, disconnect and discovery post 9000, 9001 and 9002 to
 * service.handler. No gatt object comes with each event: it is read from service.gatt, which
 * BleBLPSamsungProfileListener sets when the profile proxy connects. Scan results also arrive here
 * and go to a separate handler.
 */
package com.talmeria.sensors.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;

import java.util.UUID;

final class BleBLPSamsungGattCallback extends BluetoothGattCallback {

	final BleBLPServiceSamsung service;
	BleBLPSamsungGattCallback(BleBLPServiceSamsung service) {
		this.service = service;
	}

	@Override
	public final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
		UUID uuid = characteristic.getUuid();
		if (com.talmeria.util.AppConfig.debug)
			Log.d("MFC", "BleBLPServiceSamsung: onCharacteristicChanged: " + uuid.toString());
		if (uuid.equals(BleBLPServiceSamsung.bloodPressureMeasurement)) {
			// The service method is static, so the service instance is passed in explicitly.
			BleBLPServiceSamsung.handleBloodPressureMeasurement(service, characteristic);
		} 
	}

	@Override
	public final void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
		UUID uuid = characteristic.getUuid();
                if (com.talmeria.util.AppConfig.debug)
                        Log.d("MFC", "BleBLPServiceSamsung: onCharacteristicRead: " + uuid.toString());
                if (uuid.equals(BleBLPServiceSamsung.bloodPressureMeasurement)) {
			BleBLPServiceSamsung.handleBloodPressureMeasurement(service, characteristic);
                } else if (uuid.equals(BleBLPServiceSamsung.batteryLevel)) {
			// Same battery handling as the platform path: the whole value goes through
			// AppUtil.bytesToInt and is posted as 9006.
			Bundle bundle = new Bundle();
			Message msg = Message.obtain(service.handler, 9006);
			bundle.putInt("com.talmeria.ble.batterylevel", com.talmeria.util.AppUtil.bytesToInt(characteristic.getValue()));
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}

	// newState 2 is connected, 0 is disconnected
	@Override
	public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
		if (com.talmeria.util.AppConfig.debug)
			Log.d("MFC", "BleBLPServiceSamsung: onConnectionStateChange: " + device.getAddress());

		// Connection events are acted on only while service.gatt is set, that is, after the
		// profile proxy connected and before it disconnected; at other times they are dropped
		// without a message.
		if (newState == 2 && service.gatt != null) {
			Bundle bundle = new Bundle();
			Message msg = Message.obtain(service.handler, 9000);
			bundle.putString(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device.getAddress());
			msg.setData(bundle);
			msg.sendToTarget();
			// Discovery runs through the shared proxy and must name the device, because that proxy
			// is not tied to one connection.
			service.gatt.discoverServices(device);
		} else if (newState == 0 && service.gatt != null) {
			Message msg = Message.obtain(service.handler, 9001);
			msg.sendToTarget();
		}
	}

	@Override
	public final void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
		if (com.talmeria.util.AppConfig.debug)
			Log.d("MFC", "BleBLPServiceSamsung: onDescriptorRead");
		BluetoothGattCharacteristic ch = descriptor.getCharacteristic();
		// As on the platform path, the parent characteristic goes to the service rather than the
		// descriptor.
		service.handleDescriptorRead(ch);
	}

	@Override
	public final void onServicesDiscovered(BluetoothDevice device, int status) {
		// The status is ignored, so a failed discovery still posts 9002.
		Message msg = Message.obtain(service.handler, 9002);
		msg.sendToTarget();
	}

	@Override
	public final void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Records that isNonDiscoverable flags are logged and skipped. The rest are posted as 9004
		// to callbackHandler, not handler, carrying the device object, its RSSI and a source of 0.
		if (!BleBLPServiceSamsung.isNonDiscoverable(scanRecord)) {
			Bundle bundle = new Bundle();
			Message msg = Message.obtain(service.callbackHandler, 9004);
			bundle.putParcelable(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device);
			bundle.putInt("com.talmeria.ble.rssi", rssi);
			bundle.putInt("com.talmeria.ble.source", 0);
			msg.setData(bundle);
			msg.sendToTarget();

		} else {
			Log.i("MFC", "BleBLPServiceSamsung: " + "device =" + device + " is in Broadcast mode, hence not displaying");
		}
	}	

}
