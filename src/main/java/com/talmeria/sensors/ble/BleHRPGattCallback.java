/*
 * Receives platform GATT events for a heart rate connection and turns them into messages on
 * BleHRPService.handler. Notifications are parsed into heart rate, energy expended and RR interval
 * values and posted as 9005. Reads of the other listed characteristics also post 9005, each under
 * its own bundle key, so a receiver tells them apart by which key is present. Connection changes
 * store the gatt on the service and post 9000 or 9001, and a connect also starts discovery, whose
 * completion posts 9002. Descriptor reads go to handleDescriptorRead.
 */
package com.talmeria.sensors.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.util.ArrayList;
import java.util.UUID;

final class BleHRPGattCallback extends BluetoothGattCallback {

	final BleHRPService service;
	BleHRPGattCallback(BleHRPService service) {
		this.service = service;
	}

	// the flags byte decides the heart rate format and which optional fields follow it
	@Override
	public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		Bundle bundle = new Bundle();
		Message msg = Message.obtain(service.handler, 9005);
		// Stays -1 in the bundle when the flags report no energy expended field.
		int eeval = -1;
		ArrayList<Integer> rrvallist = new ArrayList<Integer>();
		int dataLength = characteristic.getValue().length;
		// The heart rate always starts at offset 1, after the flags byte; whether it is one or two
		// bytes wide decides where every later field starts.
		int hrm = service.isUint16HeartRate(characteristic.getValue()[0]) ? characteristic.getIntValue(
				BluetoothGattCharacteristic.FORMAT_UINT16, 1) : characteristic.getIntValue(
				BluetoothGattCharacteristic.FORMAT_UINT8, 1);
		if (service.hasEnergyExpended(characteristic.getValue()[0])){
			if(service.isUint16HeartRate(characteristic.getValue()[0])){
				// With a uint16 heart rate the layout is flags at 0, heart rate at 1-2 and energy
				// expended at 3-4, so RR intervals start at 5.
				eeval = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3);
				if(service.hasRrIntervals(characteristic.getValue()[0])){
					// Each RR interval is a uint16, so the loop steps by 2 to the end of the
					// value; a 9-byte value starting at 5 reads offsets 5 and 7.
					for (int index = 5; index < dataLength; index = index + 2)
						rrvallist.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index));
				}
			}else{
				// With a uint8 heart rate, energy expended sits at 2-3 and RR intervals start at
				// 4.
				eeval = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
				if(service.hasRrIntervals(characteristic.getValue()[0])){
					for (int index = 4; index < dataLength; index = index + 2)
						rrvallist.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index));
				}
			}
		}else{
			if(service.isUint16HeartRate(characteristic.getValue()[0])){
				if(service.hasRrIntervals(characteristic.getValue()[0])){
					// Without energy expended, RR intervals follow the heart rate directly: offset
					// 3 after a uint16 value, 2 after a uint8 one.
					for (int index = 3; index < dataLength; index = index + 2)
						rrvallist.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index));
				}
			}else{
				if(service.hasRrIntervals(characteristic.getValue()[0])){
					for (int index = 2; index < dataLength; index = index + 2)
						rrvallist.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index));
				}
			}
		}
		bundle.putInt("com.talmeria.ble.hrmval", hrm);
		bundle.putInt("com.talmeria.ble.eeval", eeval);
		// The list is empty when the flags report no RR intervals.
		bundle.putIntegerArrayList("com.talmeria.ble.rrval", rrvallist);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	@Override
	public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		UUID uuid = characteristic.getUuid();
		// Reads of the heart rate measurement are skipped here; in this class its values are
		// posted only from onCharacteristicChanged.
		if (!uuid.equals(BleHRPService.heartRateMeasurement)) {
			Bundle bundle = new Bundle();
			Message msg = Message.obtain(service.handler, 9005);
			if (uuid.equals(BleHRPService.bodySensorLocation)) {
				bundle.putByteArray("com.talmeria.ble.bslval", characteristic.getValue());
			} else if (uuid.equals(BleHRPService.serialNumber)) {
				// The serial number is decoded as a string from offset 0, while the name and the
				// other identifiers are passed as raw bytes.
				bundle.putString("com.talmeria.ble.serialstring", characteristic.getStringValue(0));
			} else if (uuid.equals(BleHRPService.manufacturerName)) {
				bundle.putByteArray("com.talmeria.ble.manfname", characteristic.getValue());
			} else if (uuid.equals(BleHRPService.icd)) {
				bundle.putByteArray("com.talmeria.ble.icdl", characteristic.getValue());
			} else if (uuid.equals(BleHRPService.batteryLevel)) {
				bundle.putInt("com.talmeria.ble.batterylevel", AppUtil.bytesToInt(characteristic.getValue()));
			}
			// A UUID that matches none of the branches still posts 9005, with an empty bundle.
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		Log.d("MFC", "BleHRPService: onConnectionStateChange: " + gatt.getDevice().getAddress() + " State: "
				+ ((newState == BluetoothGatt.STATE_CONNECTED) ? "Connected" : "Disconnected"));

		// The service keeps the connection object from the latest event; a null gatt leaves an
		// earlier one in place.
		if (gatt != null)
			service.gatt = gatt;

		// The address is posted before discovery starts; the discovery result comes back through
		// onServicesDiscovered.
		if (newState == BluetoothGatt.STATE_CONNECTED && gatt != null) {
			Bundle bundle = new Bundle();
			Message msg = Message.obtain(service.handler, 9000);
			bundle.putString(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, gatt.getDevice().getAddress());
			msg.setData(bundle);
			msg.sendToTarget();
			Log.d("MFC", "BleHRPService: onConnectionStateChange: discover services");
			gatt.discoverServices();
		} else if (newState == BluetoothGatt.STATE_DISCONNECTED && gatt != null) {
			Message msg = Message.obtain(service.handler, 9001);
			msg.sendToTarget();
		} else if (gatt == null) {
			Log.e("MFC", "BleHRPService: onConnectionStateChange: gatt is null");
		}
	}

	@Override
	public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		if (AppConfig.debug)
			Log.d("MFC", "BleHRPService: onDescriptorRead: " + descriptor.getUuid().toString());
		BluetoothGattCharacteristic ch = descriptor.getCharacteristic();
		// The service receives the descriptor's parent characteristic.
		service.handleDescriptorRead(ch);
	}

	@Override
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Log.d("MFC", "BleHRPService: onServicesDiscovered: " + gatt.getDevice().getAddress());
		// The status is not checked, so 9002 is posted even after a failed discovery.
		Message msg = Message.obtain(service.handler, 9002);
		msg.sendToTarget();
	}

}
