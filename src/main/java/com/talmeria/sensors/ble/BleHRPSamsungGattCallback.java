/*
 * Applies the same heart rate handling as the platform callback, written against the
 * com.samsung.android.sdk.bt.gatt API and BleHRPServiceSamsung. Notifications are parsed into
 * heart rate, energy expended and RR intervals and posted as 9005. Other characteristic reads also
 * post 9005 under per-characteristic keys, and connect, disconnect and discovery post 9000, 9001
 * and 9002. The gatt proxy is read from service.gatt, which BleHRPSamsungProfileListener sets, so
 * connection events do nothing until that listener has run. Scan results that pass the
 * discoverability check go to secondaryHandler as 9004.
 */
package com.talmeria.sensors.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.UUID;

final class BleHRPSamsungGattCallback extends BluetoothGattCallback {

	final BleHRPServiceSamsung service;
	BleHRPSamsungGattCallback(BleHRPServiceSamsung service) {
		this.service = service;
	}

	// the flags byte decides the heart rate format (18 = uint16, 17 = uint8) and which optional fields follow it
	@Override
	public final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
		Bundle bundle = new Bundle();
                Message msg = Message.obtain(service.handler, 9005);
		// Stays -1 when the flags report no energy expended field.
		int eeval = -1;
		ArrayList<Integer> rrvallist = new ArrayList<Integer>();
		int dataLength = characteristic.getValue().length;
		// The heart rate starts at offset 1, and its width moves every later field.
		int hrm = service.isUint16HeartRate(characteristic.getValue()[0]) ? characteristic.getIntValue(
				18, 1) : characteristic.getIntValue(
				17, 1);
		if (service.hasEnergyExpended(characteristic.getValue()[0])){
			if(service.isUint16HeartRate(characteristic.getValue()[0])){
	        	                // With a uint16 heart rate the layout is flags 0, heart rate 1-2
	        	                // and energy expended 3-4, with RR intervals from 5.
	        	                eeval = characteristic.getIntValue(18, 3);
				if(service.hasRrIntervals(characteristic.getValue()[0])){
					// RR intervals are two bytes each; a 9-byte value starting at 5 yields offsets
					// 5 and 7.
					for (int index = 5; index < dataLength; index = index + 2)
	               				rrvallist.add(characteristic.getIntValue(18, index));
				}
			}else{
                		// With a uint8 heart rate, energy expended sits at 2-3 and RR intervals
                		// start at 4.
                		eeval = characteristic.getIntValue(18, 2);
				if(service.hasRrIntervals(characteristic.getValue()[0])){
					for (int index = 4; index < dataLength; index = index + 2)
	               				rrvallist.add(characteristic.getIntValue(18, index));
				}
			}
           	}else{
	                if(service.isUint16HeartRate(characteristic.getValue()[0])){
				if(service.hasRrIntervals(characteristic.getValue()[0])){
					// Without energy expended, RR intervals start at 3 after a uint16 heart rate
					// and at 2 after a uint8 one.
					for (int index = 3; index < dataLength; index = index + 2)
	               				rrvallist.add(characteristic.getIntValue(18, index));
				}
			}else{
				if(service.hasRrIntervals(characteristic.getValue()[0])){
					for (int index = 2; index < dataLength; index = index + 2)
	               				rrvallist.add(characteristic.getIntValue(18, index));
				}
			}
               	}
		bundle.putInt("com.talmeria.ble.hrmval", hrm);
		bundle.putInt("com.talmeria.ble.eeval", eeval);
                // The list is empty when no RR intervals are flagged.
                bundle.putIntegerArrayList("com.talmeria.ble.rrval", rrvallist);
                msg.setData(bundle);
                msg.sendToTarget();

	}

	@Override
	public final void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
		UUID uuid = characteristic.getUuid();
		// Heart rate measurement reads are skipped; its values reach the handler from
		// onCharacteristicChanged.
		if (!uuid.equals(BleHRPServiceSamsung.heartRateMeasurement)) {
                	Bundle bundle = new Bundle();
	                Message msg = Message.obtain(service.handler, 9005);
        	        if (uuid.equals(BleHRPServiceSamsung.bodySensorLocation)) {
                	        bundle.putByteArray("com.talmeria.ble.bslval", characteristic.getValue());
	                } else if (uuid.equals(BleHRPServiceSamsung.serialNumber)) {
        	                // Only the serial number is decoded as a string; the other values go
        	                // as raw bytes or, for the battery, an int.
        	                bundle.putString("com.talmeria.ble.serialstring", characteristic.getStringValue(0));
                	} else if (uuid.equals(BleHRPServiceSamsung.manufacturerName)) {
	                        bundle.putByteArray("com.talmeria.ble.manfname", characteristic.getValue());
        	        } else if (uuid.equals(BleHRPServiceSamsung.icd)) {
                	        bundle.putByteArray("com.talmeria.ble.icdl", characteristic.getValue());
                	} else if (uuid.equals(BleHRPServiceSamsung.batteryLevel)) {
			        bundle.putInt("com.talmeria.ble.batterylevel", com.talmeria.util.AppUtil.bytesToInt(characteristic.getValue()));
        		}
		        // An unmatched UUID still posts 9005, with an empty bundle.
		        msg.setData(bundle);
        		msg.sendToTarget();
		}
	}

	// newState 2 is connected, 0 is disconnected
	@Override
	public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
		if (com.talmeria.util.AppConfig.debug)
			Log.d("MFC", "BleHRPServiceSamsung: onConnectionStateChange: " + device.getAddress());

		// Nothing happens unless the profile proxy is connected and service.gatt is set.
		if (newState == 2 && service.gatt != null) {
			Bundle bundle = new Bundle();
			Message msg = Message.obtain(service.handler, 9000);
			bundle.putString(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device.getAddress());
			msg.setData(bundle);
			msg.sendToTarget();
			// The shared proxy needs the device named for discovery.
			service.gatt.discoverServices(device);
		} else if (newState == 0 && service.gatt != null) {
			Message msg = Message.obtain(service.handler, 9001);
			msg.sendToTarget();
		}
	}

	@Override
	public final void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
		if (com.talmeria.util.AppConfig.debug)
			Log.d("MFC", "BleHRPServiceSamsung: onDescriptorRead");
		BluetoothGattCharacteristic ch = descriptor.getCharacteristic();
		// The service receives the descriptor's parent characteristic.
		service.handleDescriptorRead(ch);
	}

	@Override
	public final void onServicesDiscovered(BluetoothDevice device, int status) {
		// The status is ignored, so 9002 follows even a failed discovery.
		Message msg = Message.obtain(service.handler, 9002);
		msg.sendToTarget();
	}

	@Override
	public final void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Non-discoverable records are logged and skipped. The rest go to secondaryHandler, not
		// handler, as 9004 with the device, its RSSI and a source of 0.
		if (!BleHRPServiceSamsung.isNonDiscoverable(scanRecord)) {
			Bundle bundle = new Bundle();
			Message msg = Message.obtain(service.secondaryHandler, 9004);
			bundle.putParcelable(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device);
			bundle.putInt("com.talmeria.ble.rssi", rssi);
			bundle.putInt("com.talmeria.ble.source", 0);
			msg.setData(bundle);
			msg.sendToTarget();

		} else {
			Log.i("MFC", "BleHRPServiceSamsung: " + "device =" + device + " is in Broadcast mode, hence not displaying");
		}
	}	

}
