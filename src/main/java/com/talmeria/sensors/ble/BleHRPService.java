/*
 * Runs the heart-rate profile on Android's platform BLE API. connect opens a GATT client with
 * gattCallback, closing any earlier one first, and the other operations use that client.
 * enableHeartRateNotifications reads the heart rate measurement's client configuration descriptor,
 * and then either handleDescriptorRead or the refused-read fallback writes the notification value
 * through enableNotification. readBatteryLevel only starts a battery read, setScanning starts or
 * stops an LE scan with one shared callback, and onDestroy closes the client.
 */
package com.talmeria.sensors.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import com.talmeria.util.AppConfig;

/**
 * The Heart Rate Sensor fitness profile service.
 */
@SuppressLint("NewApi")
public class BleHRPService extends HRPService {

	BluetoothGatt gatt;
	String address;
	/**
	 * The same instance must reach both startLeScan and stopLeScan, since stopLeScan stops only
	 * the scan started with that callback.
	 */
	private BluetoothAdapter.LeScanCallback scanCallback = new BleHRPScanCallback(this);
	private BluetoothGattCallback gattCallback = new BleHRPGattCallback(this);

	/**
	 * Same three steps as the Samsung variants: local enable, descriptor lookup, then writing
	 * ENABLE_NOTIFICATION_VALUE; any failed step is logged and the method returns false.
	 */
	private boolean enableNotification(
			BluetoothGattCharacteristic characteristic) {
		boolean notification = false;
		if (gatt == null) {
			Log.e("MFC", "BleHRPService: setNotification: mBluetoothGatt = null");
		} else {
			// Enable notification for the characteristic.
			if (!gatt.setCharacteristicNotification(characteristic, true)) {
				Log.e("MFC",
						"BleHRPService: setCharacteristicNotification: error");
			} else {
				// Enable notifications for this characteristic locally
				// Enable the characteristic remotely
				BluetoothGattDescriptor btGattDescriptor = characteristic
						.getDescriptor(cccDescriptor);
				if (btGattDescriptor == null) {
					Log.e("MFC", "BleHRPService: btGattDescriptor = null");
				} else {
					btGattDescriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					notification = gatt.writeDescriptor(btGattDescriptor);
				}
			}
		}
		return notification;
	}

	@Override
	public final void enableHeartRateNotifications(BluetoothDevice device) {
		if (AppConfig.debug)
			Log.d("MFC", "BleHRPService: startHeartRateNotifications");

		// getService returns null until service discovery has run on this connection, which then
		// shows up as the not-found log.
		final BluetoothGattService heartRateService = gatt
				.getService(BleHRPService.heartRateService);

		if (heartRateService == null) {
			Log.e("MFC", "BleHRPService: HRP service not found!");
		} else {
			final BluetoothGattCharacteristic measurementChar = heartRateService
					.getCharacteristic(heartRateMeasurement);
			if (measurementChar == null) {
				Log.e("MFC",
						"BleHRPService: HEART RATE MEASUREMENT charateristic not found!");
			} else {
				BluetoothGattDescriptor clientConfigDescriptor = measurementChar
						.getDescriptor(BleHRPService.cccDescriptor);
				if (clientConfigDescriptor == null) {
					Log.e("MFC",
							"BleHRPService: CCC for HEART RATE MEASUREMENT charateristic not found!");
				} else {
					// Read the client configuration descriptor
					boolean readPending = gatt.readDescriptor(clientConfigDescriptor);
					// False means the read was not queued, so notifications are enabled right
					// here; a true result leaves the write to handleDescriptorRead.
					if (!readPending) {
						Log.e("MFC",
								"BleHRPService: enableHRNotification failed");
					}

					// When the read is pending, handleDescriptorRead enables notifications
					if (!readPending && enableNotification(measurementChar)) {
						Log.i("MFC",
								"BleHRPService: enableNotification HeartRate: success");
					}
				}
			}
		}
	}

	@Override
	public final void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public final boolean isBleDevice(BluetoothDevice device) {
		return false;
	}

	@Override
	public final void setScanning(boolean scanning) {
		// Uses the bluetoothAdapter set in onCreate rather than gatt, so scanning does not need a
		// connection.
		if (scanning)
			bluetoothAdapter.startLeScan(scanCallback);
		else {
			bluetoothAdapter.stopLeScan(scanCallback);
		}
	}

	@Override
	public final void readBatteryLevel(BluetoothDevice device) {
		// Get the battery service
		final BluetoothGattService batteryService = gatt
				.getService(BleHRPService.batteryService);
		if (batteryService == null) {
			Log.e("MFC", "BleHRPService: Battery service not found!");
		} else {
			final BluetoothGattCharacteristic batteryLevel = batteryService
					.getCharacteristic(BleHRPService.batteryLevel);
			if (batteryLevel == null) {
				Log.e("MFC", "BleHRPService:  Battery charateristic not found!");
			} else {
				// Only queues the read; the level is not returned here.
				if (!gatt.readCharacteristic(batteryLevel)) {
					Log.e("MFC",
							"BleHRPService: : Cannot read battery level");
				}
			}
		}
	}

	@Override
	public final void setSecondaryHandler(Handler handler) {

	}

	/**
	 * autoConnect is false, so this attempts a direct connection. Each call closes and replaces gatt.
	 */
	@Override
	public final void connect(BluetoothDevice device) {
		Log.e("MFC", "BleHRPService: connect: " + device.getAddress());
		// Closing first releases the client from the previous call before the field is
		// overwritten.
		if (gatt != null)
			gatt.close();
		gatt = device.connectGatt(this, false, gattCallback);
	}

	@Override
	public final void disconnect(BluetoothDevice device) {
		if (gatt != null) {
			if (device != null)
				Log.e("MFC", "BleHRPService: disconnect: "
						+ device.getAddress());
			// gatt is disconnected but kept, not closed; the next connect or onDestroy closes it.
			gatt.disconnect();
		}
	}

	/**
	 * The client configuration read back from the sensor is only logged; notifications are
	 * enabled whatever it holds.
	 */
	final void handleDescriptorRead(BluetoothGattCharacteristic characteristic) {
		if (AppConfig.debug)
			Log.d("MFC", "BleHRPService: handleDescriptorRead: " + characteristic.getUuid());
		if (enableNotification(characteristic)) {
			Log.i("MFC",
					"BleHRPService: enableNotification HeartRate: success");
		}
	}

	@Override
	public void onCreate() {
		// Keeps an adapter that is already set and otherwise takes the default one.
		if (this.bluetoothAdapter == null)
			this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Log.d("MFC", "BleHRPService: onCreate()");
	}

	@Override
	public void onDestroy() {
		// Clearing the field after close makes later calls that check gatt, such as disconnect, do
		// nothing.
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		super.onDestroy();
		Log.d("MFC", "BleHRPService: onDestroy()");
	}
}
