/*
 * Runs the heart-rate profile on the Samsung BLE SDK, in the same shape as the blood-pressure
 * Samsung service. onCreate requests a GATT profile proxy, which is reported to serviceListener;
 * until gatt is set, connect, disconnect and setScanning do nothing and isBleDevice returns false.
 * Notifications take two steps: enableHeartRateNotifications reads the measurement's client
 * configuration descriptor, and then handleDescriptorRead or the refused-read fallback writes the
 * notification value in enableNotification. readBatteryLevel starts a battery read, and
 * setSecondaryHandler stores a second handler in the base class.
 */
package com.talmeria.sensors.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.util.Log;

import com.talmeria.util.AppConfig;
import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

@SuppressLint("NewApi")
public class BleHRPServiceSamsung extends HRPService {

	/**
	 * Samsung SDK GATT proxy, also used for scanning and for isBleDevice; it stays null until
	 * assigned.
	 */
	BluetoothGatt gatt;

	/**
	 * Passed to getProfileProxy in onCreate, which reports the proxy to it rather than returning
	 * it.
	 */
	private BluetoothProfile.ServiceListener serviceListener = new BleHRPSamsungProfileListener(
			this);

	/*
	 * Callback to catch events from peripherals
	 */

	BluetoothGattCallback gattCallback = new BleHRPSamsungGattCallback(this);

	/**
	 * Writes the notification value where the blood-pressure Samsung service writes the indication
	 * value; a failure at any step is logged and false is returned.
	 */
	private boolean enableNotification(
			BluetoothGattCharacteristic characteristic) {
		boolean notification = false;
		if (this.gatt == null) {
			Log.e("MFC",
					"BleHRPServiceSamsung: setNotification:  setNotification = null");
		} else {
			// Enable notification for the characteristic.
			if (!this.gatt.setCharacteristicNotification(characteristic, true)) {
				Log.e("MFC",
						"BleHRPServiceSamsung: setCharacteristicNotification:  false");
			} else {
				// Enable notifications for this characteristic locally
				// Enable the characteristic remotely
				BluetoothGattDescriptor clientConfig = characteristic
						.getDescriptor(cccDescriptor);
				if (clientConfig == null) {
					Log.e("MFC", "BleHRPServiceSamsung: btGattDescriptor = null");
				} else {
					clientConfig
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					notification = gatt.writeDescriptor(clientConfig);
				}
			}

		}
		return notification;
	}

	/*
	 * Walks the advertising data structures and returns true when the Flags
	 * structure has neither discoverable mode bit set.
	 */
	static boolean isNonDiscoverable(byte[] advertisingData) {
		boolean nonDiscoverable = false;
		int index = 0;
		// Same walk as in BleBLPServiceSamsung: for {2, 1, 0x05} the Flags byte gives 0x05 & 3 =
		// 1, so the result is false, and input with no Flags structure also returns false.
		while (index < advertisingData.length - 2) {
			int typeIndex = index + 1;
			byte length = advertisingData[index];
			if (length == 0) {
				break;
			}
			index = typeIndex + 1;
			switch (advertisingData[typeIndex]) {
			case 1:
				if (length >= 2) {
					if ((advertisingData[index] & 3) <= 0) {
						nonDiscoverable = true;
					}
					return nonDiscoverable;
				}
				if (length != 1) {
					break;
				}
				continue;
			default:
				break;
			}
			index += length - 1;
		}
		return nonDiscoverable;
	}

	@Override
	public final void enableHeartRateNotifications(BluetoothDevice device) {
		Log.d("MFC", "BleHRPServiceSamsung: enableHRNotification");
		// Get heart rate service
		BluetoothGattService heartRateService = gatt.getService(device,
				BleHRPService.heartRateService);
		// Get heart rate characteristic
		if (heartRateService == null) {
			Log.e("MFC", "BleHRPServiceSamsung: HRP service not found!");
		} else {
			BluetoothGattCharacteristic hrmChar = heartRateService
					.getCharacteristic(BleHRPServiceSamsung.heartRateMeasurement);
			if (hrmChar == null) {
				Log.e("MFC",
						"BleHRPServiceSamsung: Heart Rate Measurement charateristic not found.");
			} else {
				BluetoothGattDescriptor clientConfigDescriptor = hrmChar
						.getDescriptor(BleHRPService.cccDescriptor);
				if (clientConfigDescriptor == null) {
					Log.e("MFC",
							"BleHRPServiceSamsung: CCC descriptor not found.");
				} else {
					// Read the client configuration descriptor
					boolean readPending = gatt.readDescriptor(clientConfigDescriptor);
					// False means the read was not queued, so the notification write below runs at
					// once; a true result leaves it to handleDescriptorRead.
					if (!readPending) {
						Log.e("MFC",
								"BleHRPServiceSamsung: enableNotification failed");
					}

					// When the read is pending, handleDescriptorRead enables notifications
					if (!readPending && enableNotification(hrmChar))
						Log.i("MFC",
								"BleBLPService: Cannot set notification");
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
		// Without gatt, every device is reported as not BLE.
		return this.gatt != null ? gatt.isBLEDevice(device) : false;
	}

	@Override
	public final void setScanning(boolean scanning) {
		// Scanning goes through the gatt proxy, not bluetoothAdapter, so it is silently skipped
		// until gatt is set.
		if (gatt != null) {
			if (scanning)
				gatt.startScan();
			else
				gatt.stopScan();
		}
	}

	@Override
	public final void readBatteryLevel(BluetoothDevice device) {
		// Get the battery service from the peer device
		BluetoothGattService batteryService = gatt.getService(device,
				BleHRPService.batteryService);
		// The Samsung getService takes the device as well as the UUID and gives null when that
		// device exposes no battery service.
		if (batteryService == null) {
			Log.e("MFC",
					"BleHRPServiceSamsung: battery service not found!");
		} else {
			// Get the battery level characteristic for battery service
			BluetoothGattCharacteristic batteryCheck = batteryService
					.getCharacteristic(BleHRPService.batteryLevel);
			if (batteryCheck == null) {
				Log.e("MFC",
						"BleHRPServiceSamsung: battery charateristic not found!");
			} else {
				// Read the characteristic
				if (!gatt.readCharacteristic(batteryCheck))
					Log.e("MFC",
							"BleHRPServiceSamsung: Cannot read battery level");
				gatt.readCharacteristic(batteryCheck);
			}
		}
	}

	@Override
	public final void setSecondaryHandler(Handler handler) {
		this.secondaryHandler = handler;
	}

	@Override
	public final void connect(BluetoothDevice device) {
		if (gatt != null) {
			// false is passed where the blood-pressure Samsung service passes true; without gatt
			// the call is a silent no-op.
			gatt.connect(device, false);
			if (AppConfig.debug)
				Log.w("MFC", "BleHRPServiceSamsung: connect: "
						+ device.getAddress());
		}
	}

	@Override
	public final void disconnect(BluetoothDevice device) {
		if (gatt != null) {
			// cancelConnection leaves gatt in place, so later connect calls reuse the same proxy.
			this.gatt.cancelConnection(device);
			if (AppConfig.debug)
				Log.w("MFC", "BleHRPServiceSamsung: disconnect: "
						+ device.getAddress());
		}
	}

	/**
	 * The client configuration read back from the sensor is only logged; notifications are
	 * enabled whatever it holds.
	 */
	final void handleDescriptorRead(BluetoothGattCharacteristic characteristic) {
		if (AppConfig.debug)
			Log.d("MFC", "BleHRPServiceSamsung: handleDescriptorRead: " + characteristic.getUuid());
		if (enableNotification(characteristic))
			Log.i("MFC",
					"BleHRPServiceSamsung: enableNotification HeartRate: success");
	}

	@Override
	public void onCreate() {
		if (this.bluetoothAdapter == null)
			this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Requests the proxy only when gatt is null; the id 7 matches the one closeProfileProxy
		// receives in onDestroy.
		if (this.gatt == null)
			BluetoothGattAdapter.getProfileProxy(this, this.serviceListener, 7);
		if (AppConfig.debug)
			Log.d("MFC", "BleHRPServiceSamsung: onCreate()");
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();

			// The proxy is closed only if both the adapter and gatt exist; an exception, including
			// one from super.onDestroy, skips the close and is logged rather than thrown.
			if (bluetoothAdapter != null && gatt != null)
				BluetoothGattAdapter.closeProfileProxy(7, gatt);

			if (AppConfig.debug)
				Log.d("MFC", "BleHRPServiceSamsung: onDestroy()");
		} catch (Exception e) {
			Log.e("MFC", "BleHRPServiceSamsung: onDestroy()", e);
		}
	}
}
