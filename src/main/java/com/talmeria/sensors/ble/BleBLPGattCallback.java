/*
 * Receives platform GATT events for one blood pressure connection and hands them to BleBLPService.
 * Some events call the service's handlers directly; others post numbered messages to
 * service.handler. A connect stores the BluetoothGatt on the service, posts 9000 with the device
 * address and starts service discovery. Discovery completion then posts 9002, and a disconnect
 * posts 9001. Measurement notifications and reads go to handleBloodPressureMeasurement, battery
 * reads post 9006, and descriptor reads go to handleDescriptorRead.
 */
package com.talmeria.sensors.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.UUID;

final class BleBLPGattCallback extends BluetoothGattCallback {

	final BleBLPService service;

	BleBLPGattCallback(BleBLPService service) {
		this.service = service;
	}

	@Override
	public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		UUID uuid = characteristic.getUuid();
		if (com.talmeria.util.AppConfig.debug)
			Log.d("MFC", "BleBLPService: onCharacteristicChanged: " + uuid.toString());
		// Only the blood pressure measurement is handled on notification; any other changed UUID
		// is logged when AppConfig.debug is set and otherwise dropped.
		if (uuid.equals(BleBLPService.bloodPressureMeasurement)) {
			service.handleBloodPressureMeasurement(characteristic);
		} 
	}

	@Override
	public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		UUID uuid = characteristic.getUuid();
                if (com.talmeria.util.AppConfig.debug)
                        Log.d("MFC", "BleBLPService: onCharacteristicRead: " + uuid.toString());
                if (uuid.equals(BleBLPService.bloodPressureMeasurement)) {
			service.handleBloodPressureMeasurement(characteristic);
                } else if (uuid.equals(BleBLPService.batteryLevel)) {
			// The battery value is the whole value array run through AppUtil.bytesToInt and sent
			// as 9006; UUIDs other than the two checked here are ignored.
			Bundle bundle = new Bundle();
			Message msg = Message.obtain(service.handler, 9006);
			bundle.putInt("com.talmeria.ble.batterylevel", com.talmeria.util.AppUtil.bytesToInt(characteristic.getValue()));
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		if (com.talmeria.util.AppConfig.debug)
			Log.d("MFC", "BleBLPService: onConnectionStateChange: " + gatt.getDevice().getAddress()
					+ " State: " + ((newState == BluetoothGatt.STATE_CONNECTED) ? "Connected" : "Disconnected"));

		// Storing the event's gatt keeps the service holding the connection object that raised the
		// latest event; a null gatt leaves any earlier one in place.
		if (gatt != null)
			service.gatt = gatt;

		if (newState == BluetoothGatt.STATE_CONNECTED && gatt != null) {
			Bundle bundle = new Bundle();
			// The address is posted before discovery starts, and the discovery result arrives
			// later through onServicesDiscovered.
			Message msg = Message.obtain(service.handler, 9000);
			bundle.putString(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, gatt.getDevice().getAddress());
			msg.setData(bundle);
			msg.sendToTarget();
			if (com.talmeria.util.AppConfig.debug)
				Log.d("MFC", "BleBLPService: onConnectionStateChange: discover services");
			gatt.discoverServices();
		} else if (newState == BluetoothGatt.STATE_DISCONNECTED && gatt != null) {
			// The disconnect message carries no bundle, so the receiver gets no address with it.
			Message msg = Message.obtain(service.handler, 9001);
			msg.sendToTarget();
		} else if (gatt == null) {
			Log.e("MFC", "BleBLPService: onConnectionStateChange: gatt is null");
		}
	}

	@Override
	public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		if (com.talmeria.util.AppConfig.debug)
			Log.d("MFC", "BleBLPService: onDescriptorRead: " + descriptor.getUuid().toString());
		BluetoothGattCharacteristic ch = descriptor.getCharacteristic();
		// The service receives the descriptor's parent characteristic, not the descriptor itself.
		service.handleDescriptorRead(ch);
	}

	@Override
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// The status is not checked, so 9002 is posted even when discovery reports a failure.
		Message msg = Message.obtain(service.handler, 9002);
		msg.sendToTarget();
	}

}
