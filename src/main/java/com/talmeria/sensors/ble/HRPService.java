/*
 * Base class for the heart-rate services: it holds the GATT UUIDs its subclasses look up, the
 * adapter and handlers they fill in, and tests for bits of the measurement flags byte. onBind
 * returns one HRPBinder built around this instance, so a bound client gets the concrete subclass
 * and calls the abstract connection, scanning, notification and battery operations on it.
 */
package com.talmeria.sensors.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.UUID;

public abstract class HRPService extends Service {

	/* Gatt sevices */
	protected static final UUID deviceInfoService = UUID
			.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard 16-bit assigned numbers are written in the Bluetooth base UUID form, so 0x180D
	 * appears as 0000180d-0000-1000-8000-00805f9b34fb.
	 */
	protected static final UUID heartRateService = UUID
			.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	protected static final UUID batteryService = UUID
			.fromString("0000180f-0000-1000-8000-00805f9b34fb");

	/* Gatt Attributes */
	// Service Characteristics
	protected static final UUID heartRateMeasurement = UUID
			.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	protected static final UUID bodySensorLocation = UUID
			.fromString("00002a38-0000-1000-8000-00805f9b34fb");

	// Device Information Characteristics
	protected static final UUID serialNumber = UUID
			.fromString("00002a25-0000-1000-8000-00805f9b34fb");
	protected static final UUID manufacturerName = UUID
			.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	protected static final UUID icd = UUID
			.fromString("00002a2a-0000-1000-8000-00805f9b34fb");
	protected static final UUID heartRateControlPoint = UUID
			.fromString("00002a39-0000-1000-8000-00805f9b34fb");
	protected static final UUID firmwareRevision = UUID
			.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	protected static final UUID batteryLevel = UUID
			.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	// Descriptors
	protected static final UUID cccDescriptor = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	protected static final UUID vendorService = UUID
			.fromString("befdff10-c979-11e1-9b21-0800200c9a66");
	protected static final UUID vendorServiceAlt = UUID
			.fromString("befdffb0-c979-11e1-9b21-0800200c9a66");
	protected static final UUID vendorNotifyChar = UUID
			.fromString("befdff11-c979-11e1-9b21-0800200c9a66");
	protected static final UUID vendorWriteChar = UUID
			.fromString("befdff12-c979-11e1-9b21-0800200c9a66");
	protected static final UUID vendorNotifyAltChar = UUID
			.fromString("befdffb1-c979-11e1-9b21-0800200c9a66");
	protected static final UUID vendorWriteAltChar = UUID
			.fromString("befdffb2-c979-11e1-9b21-0800200c9a66");
	/**
	 * Holds the same UUID as cccDescriptor.
	 */
	protected static final UUID cccDescriptorAlt = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/* Gatt Bluetooth Values */

	protected BluetoothAdapter bluetoothAdapter;

	/**
	 * Tests bit 4 of the flags byte: flags 0x16 give 0x16 & 0x10 = 0x10, so the result is true.
	 */
	protected static boolean hasRrIntervals(byte paramByte) {
		return (paramByte & 0x10) != 0;
	}

	/**
	 * Tests bit 3: 0x16 & 0x08 = 0, so the result is false for the same flags.
	 */
	protected static boolean hasEnergyExpended(byte paramByte) {
		return (paramByte & 0x8) != 0;
	}

	/**
	 * Bit 0 marks a 16-bit heart rate value instead of an 8-bit one: 0x01 gives true and 0x16
	 * gives false.
	 */
	protected static boolean isUint16HeartRate(byte paramByte) {
		return (paramByte & 0x1) != 0;
	}

	/* Gatt Bluetooth Actions */

	public abstract void enableHeartRateNotifications(BluetoothDevice device);

	/**
	 * Stored by setHandler in both BleHRPService and BleHRPServiceSamsung.
	 */
	protected Handler handler;

	public abstract void setHandler(Handler handler);

	public abstract boolean isBleDevice(BluetoothDevice device);

	public abstract void setScanning(boolean b);

	public abstract void readBatteryLevel(BluetoothDevice device);

	protected Handler secondaryHandler;

	/*
	 * Binding to service
	 */
	private IBinder binder = new HRPBinder(this);

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public abstract void setSecondaryHandler(Handler handler);

	public abstract void connect(BluetoothDevice device);

	/**
	 * Disconnects from the given device.
	 * 
	 * @param device
	 */
	public abstract void disconnect(BluetoothDevice device);
}
