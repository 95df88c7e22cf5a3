/*
 * Runs the blood-pressure service on the Samsung BLE SDK. onCreate requests a GATT profile proxy,
 * which is reported to serviceListener rather than returned; the gatt field is then used by
 * connect, disconnect and the read and indication calls. Turning on measurements takes two steps:
 * enableNotification reads the measurement's client configuration descriptor, and then either
 * handleDescriptorRead or the refused-read fallback calls enableIndication. enableIndication
 * enables the characteristic locally and writes the indication value.
 * handleBloodPressureMeasurement parses a measurement into whole numbers and posts them, as
 * message 9006, to the handler set by setHandler. onDestroy closes the proxy with the same profile
 * id used to open it.
 */
package com.talmeria.sensors.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talmeria.util.AppConfig;
import com.talmeria.util.ByteHelper;
import com.talmeria.util.AppUtil;
import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.util.Arrays;

@SuppressLint("NewApi")
public class BleBLPServiceSamsung extends BLPService {

	/**
	 * Samsung SDK GATT proxy, null until assigned; while it is null, connect, disconnect and
	 * readBloodPressure do nothing and enableIndication returns false.
	 */
	BluetoothGatt gatt;

	/**
	 * Passed to getProfileProxy in onCreate, which reports the requested proxy to it instead of
	 * returning it.
	 */
	private BluetoothProfile.ServiceListener serviceListener = new BleBLPSamsungProfileListener(
			this);

	/*
	 * Callback to catch events from peripherals
	 */

	BluetoothGattCallback gattCallback = new BleBLPSamsungGattCallback(this);

	/*
	 * Parses a Blood Pressure Measurement characteristic and sends the values
	 * to the handler. Values are read as 16-bit SFLOAT (format 50).
	 */
	static void handleBloodPressureMeasurement(BleBLPServiceSamsung service,
			BluetoothGattCharacteristic characteristic) {
		// Unit code sent with the reading: it stays 1 unless isMmHg accepts the flags byte, which
		// sets it to 0.
		int unit = 1;
		Log.i("MFC",
				"Array data: " + Arrays.toString(characteristic.getValue()));
		long timestamp = 0L;
		float systolic;
		float diastolic;
		float meanArterialPressure;
		// Both branches read the same offsets, with byte 0 as the flags byte and three 2-byte
		// SFLOAT values at 1, 3 and 5, so only the unit code and the log line differ.
		if (isMmHg(characteristic.getValue()[0])) {
			Log.i("MFC", "BleBLPServiceSamsung: Unit:  mmhg");
			systolic = characteristic.getFloatValue(50, 1);
			diastolic = characteristic.getFloatValue(50, 3);
			meanArterialPressure = characteristic.getFloatValue(50, 5);
			unit = 0;
		} else {
			Log.i("MFC", "BleBLPServiceSamsung: Unit:  kPa");
			systolic = characteristic.getFloatValue(50, 1);
			diastolic = characteristic.getFloatValue(50, 3);
			meanArterialPressure = characteristic.getFloatValue(50, 5);
		}
		// The timestamp bytes begin at offset 7, just after the three values (1 + 3 × 2 = 7);
		// without the flag, timestamp stays 0 and is sent as 0.
		if (hasTimeStamp(characteristic.getValue()[0])) {
			Log.i("MFC", "BleBLPServiceSamsung: TimeStamp present");
			timestamp = parseDateTime(ByteHelper.copyRange(
					characteristic.getValue(), 7, 7));
		} else {
			Log.w("MFC", "BleBLPServiceSamsung: no TimeStamp present");
		}
		float pulse;
		// The pulse offset depends on the timestamp flag: it is 7 without the flag and 14 with it,
		// which leaves 7 bytes for the timestamp; with no pulse flag, pulse is sent as 0.
		if (hasTimeStamp(characteristic.getValue()[0])
				&& hasPulse(characteristic.getValue()[0])) {
			Log.i("MFC", "BleBLPServiceSamsung: Pulse present");
			pulse = characteristic.getFloatValue(50, 14);
		} else if (!hasTimeStamp(characteristic.getValue()[0])
				&& hasPulse(characteristic.getValue()[0])) {
			Log.i("MFC", "BleBLPServiceSamsung: Pulse present");
			pulse = characteristic.getFloatValue(50, 7);
		} else {
			Log.w("MFC", "BleBLPServiceSamsung:Pulse not present");
			pulse = 0.0F;
		}
		if (AppConfig.debug) {
			Log.d("MFC", "BleBLPServiceSamsung: sys: " + systolic + "  dia: "
					+ diastolic + "  pulse: " + pulse + "  map: "
					+ meanArterialPressure + "  date: "
					+ AppUtil.formatDayAndTimeMillis(
							service.getApplicationContext(), timestamp));
		}
		// The int casts drop any fraction, so an SFLOAT of 120.7 is sent as 120; the message
		// targets service.handler, so setHandler must have run before a measurement is handled.
		Bundle bundle = new Bundle();
		Message message = Message.obtain(service.handler, 9006);
		bundle.putInt("com.talmeria.ble.blp.sys", (int) systolic);
		bundle.putInt("com.talmeria.ble.blp.dia", (int) diastolic);
		bundle.putInt("com.talmeria.ble.blp.pulse", (int) pulse);
		bundle.putInt("com.talmeria.ble.blp.map", (int) meanArterialPressure);
		bundle.putInt("com.talmeria.ble.blp.unit", unit);
		bundle.putLong("com.talmeria.ble.blp.timestamp", timestamp);
		message.setData(bundle);
		message.sendToTarget();
	}

	/**
	 * Returns true only when gatt exists, the local notification switch succeeds, the
	 * characteristic has a client configuration descriptor and the descriptor write is started;
	 * true means the write was issued, not that the sensor accepted it.
	 */
	private boolean enableIndication(
			BluetoothGattCharacteristic paramBluetoothGattCharacteristic) {
		if (this.gatt == null) {
			Log.e("MFC",
					"BleBLPServiceSamsung: setNotification:  setNotification = null");
			return false;
		}
		if (!this.gatt.setCharacteristicNotification(
				paramBluetoothGattCharacteristic, true)) {
			Log.e("MFC",
					"BleBLPServiceSamsung: setCharacteristicNotification:  false");
			return false;
		}
		BluetoothGattDescriptor localBluetoothGattDescriptor = paramBluetoothGattCharacteristic
				.getDescriptor(clientConfigDescriptor);
		if (localBluetoothGattDescriptor == null) {
			Log.e("MFC", "BleBLPServiceSamsung: btGattDescriptor = null");
			return false;
		}
		localBluetoothGattDescriptor
				.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		return this.gatt.writeDescriptor(localBluetoothGattDescriptor);
	}

	/*
	 * Walks the advertising data structures and returns true when the Flags
	 * structure has neither discoverable mode bit set.
	 */
	static boolean isNonDiscoverable(byte[] advertisingData) {
		boolean nonDiscoverable = false;
		int index = 0;
		// Each advertising structure is a length byte, a type byte and length − 1 data bytes, so
		// index jumps from one length byte to the next; a zero length ends the walk, and data
		// shorter than 3 bytes returns false at once.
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
					// Only the two lowest flag bits are tested: for data {2, 1, 0x06} the flag
					// byte gives 0x06 & 3 = 2 and the result is false, while a flag byte of 0x04
					// gives 0x04 & 3 = 0 and true.
					if ((advertisingData[index] & 3) <= 0) {
						nonDiscoverable = true;
					}
					return nonDiscoverable;
				}
				if (length != 1) {
					break;
				}
				// A Flags structure with length 1 holds no data byte, and index already points at
				// the next structure, so the walk moves on.
				continue;
			default:
				break;
			}
			// Skips the data of any other structure: for {3, 3, 0x0d, 0x18, 2, 1, 0} index goes 0
			// → 2 → 4, where the Flags byte 0 makes the result true.
			index += length - 1;
		}
		return nonDiscoverable;
	}

	@Override
	public final void disconnect(BluetoothDevice paramBluetoothDevice) {
		// Without gatt, nothing is cancelled and nothing is logged.
		if (this.gatt != null) {
			this.gatt.cancelConnection(paramBluetoothDevice);
			if (AppConfig.debug)
				Log.w("MFC",
						"BleBLPServiceSamsung: disconnect: "
								+ paramBluetoothDevice.getAddress());
		}
	}

	@Override
	public final void setHandler(Handler paramHandler) {
		this.handler = paramHandler;
	}

	@Override
	public final void connect(BluetoothDevice paramBluetoothDevice) {
		if (this.gatt != null) {
			// The second argument is true here, while BleHRPServiceSamsung passes false for the
			// same call.
			this.gatt.connect(paramBluetoothDevice, true);
			if (AppConfig.debug)
				Log.w("MFC",
						"BleBLPServiceSamsung: connect: "
								+ paramBluetoothDevice.getAddress());
		}
	}

	/**
	 * Reads the CCC descriptor, then enables indication once the read completes. A failed read
	 * is only logged, and enabling still proceeds.
	 */
	@Override
	public final void enableNotification(
			BluetoothDevice paramBluetoothDevice) {
		BluetoothGattService localBluetoothGattService = this.gatt.getService(
				paramBluetoothDevice, bloodPressureService);
		if (localBluetoothGattService == null) {
			Log.e("MFC", "BleBLPServiceSamsung: BLP service not found!");
			return;
		}
		BluetoothGattCharacteristic localBluetoothGattCharacteristic = localBluetoothGattService
				.getCharacteristic(bloodPressureMeasurement);
		if (localBluetoothGattCharacteristic == null) {
			Log.e("MFC",
					"BleBLPServiceSamsung: Blood Pressure charateristic not found!");
			return;
		}
		BluetoothGattDescriptor localBluetoothGattDescriptor = localBluetoothGattCharacteristic
				.getDescriptor(clientConfigDescriptor);
		if (localBluetoothGattDescriptor == null) {
			Log.e("MFC",
					"BleBLPServiceSamsung: CCC for Blood Pressure charateristic not found!");
			return;
		}
		// A true result means the read is queued and this method stops; indication is then enabled
		// by handleDescriptorRead, so only one of the two paths issues the descriptor write.
		if (!this.gatt.readDescriptor(localBluetoothGattDescriptor)) {
			Log.e("MFC",
					"BleBLPServiceSamsung: enableNotification: failed");
			if (enableIndication(localBluetoothGattCharacteristic))
				Log.i("MFC",
						"BleBLPServiceSamsung: enableNotification Blood Pressure: success");
		}
	}

	@Override
	public final void readBloodPressure(BluetoothDevice paramBluetoothDevice) {
		if (this.gatt == null) {
			Log.e("MFC",
					"BleBLPServiceSamsung: readBloodPressure:  mBluetoothGatt = null");
			return;
		}
		// Get Services
		BluetoothGattService localBluetoothGattService = this.gatt.getService(
				paramBluetoothDevice, bloodPressureService);
		// Get characteristic
		if (localBluetoothGattService == null) {
			Log.e("MFC",
					"BleBLPServiceSamsung: readBloodPressure: Blood pressure service not found!");
			return;
		}
		// Only starts the read; the measurement arrives later rather than being returned here.
		BluetoothGattCharacteristic localBluetoothGattCharacteristic = localBluetoothGattService
				.getCharacteristic(bloodPressureMeasurement);
		if (localBluetoothGattCharacteristic == null) {
			Log.e("MFC",
					"BleBLPServiceSamsung:  Blood Pressure charateristic not found!");
			return;
		}
		// Read characteristic
		if (!this.gatt.readCharacteristic(localBluetoothGattCharacteristic))
			Log.e("MFC",
					"BleBLPServiceSamsung: Cannot read blood pressure");
	}

	/**
	 * The client configuration read back from the sensor is only logged; notifications are
	 * enabled whatever it holds.
	 */
	final void handleDescriptorRead(BluetoothGattCharacteristic characteristic) {
		if (AppConfig.debug)
			Log.d("MFC", "BleBLPServiceSamsung: handleDescriptorRead: " + characteristic.getUuid());
		// Makes the same enableIndication call as enableNotification's fallback, so both paths
		// write the indication value.
		if (enableIndication(characteristic))
			Log.i("MFC",
					"BleBLPServiceSamsung: enableNotification Blood Pressure: success");
	}

	@Override
	public void onCreate() {
		if (this.bluetoothAdapter == null)
			this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The proxy is requested only while gatt is null; profile id 7 here must match the one
		// given to closeProfileProxy in onDestroy.
		if (this.gatt == null)
			BluetoothGattAdapter.getProfileProxy(this, this.serviceListener, 7);
		if (AppConfig.debug)
			Log.d("MFC", "BleBLPServiceSamsung: onCreate()");
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// super.onDestroy runs first inside the try, so an exception from it skips closing the
			// proxy, and any exception is swallowed without a log line.
			if ((this.bluetoothAdapter != null) && (this.gatt != null))
				BluetoothGattAdapter.closeProfileProxy(7, this.gatt);
			return;
		} catch (Exception localException) {
		}
	}
}
