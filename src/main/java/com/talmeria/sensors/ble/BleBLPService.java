/*
 * Implements the blood pressure service over a single BluetoothGatt connection. connect opens the
 * connection, and enableNotification reads the measurement characteristic's configuration
 * descriptor and switches indications on. Each measurement value is decoded into a Message for the
 * handler given to setHandler. GATT results arrive later, on the callback object passed to
 * connectGatt.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.ByteHelper;

import java.util.Arrays;

/**
 * BLE Blood Pressure sensor class
 */

@SuppressLint("NewApi")
public class BleBLPService extends BLPService {
	
	String address;
		
	/**
	 * The only connection. connect closes any earlier one before replacing it, and every GATT call
	 * here goes through this field.
	 */
	BluetoothGatt gatt;	
	private BluetoothAdapter.LeScanCallback scanCallback = new BleBLPScanCallback(this);
	private BluetoothGattCallback gattCallback = new BleBLPGattCallback(this);
	
	@Override
	public final void setHandler(Handler h) {
		this.handler = h;		
	}

	@Override
	public final void connect(final BluetoothDevice device) {
		

		if(AppConfig.debugEnabled) Log.e("MFC", "BleBLPService: connect: " + device.getAddress());
		if (gatt != null) gatt.close();
		// autoConnect is true, so Android waits and connects when the sensor becomes available
		// instead of failing at once.
		gatt = device.connectGatt(this, true, gattCallback);
		
	}

	@Override
	public final void disconnect(final BluetoothDevice device) {
		
		
		if (gatt != null) {
			
			if(device != null) Log.e("MFC", "BleBLPService: disconnect: " + device.getAddress());
			
			// The device argument is used only for logging. The stored connection is disconnected
			// and closed, but the field keeps its reference.
			gatt.disconnect();
			gatt.close();
		}

	}
	
	/**
	 * Parses a Blood Pressure Measurement value (flags byte, SFLOAT values,
	 * optional timestamp and pulse) and sends it to the handler.
	 */
	void handleBloodPressureMeasurement(BluetoothGattCharacteristic characteristic) {
		
		// unit becomes 0 for mmHg and stays 1 for kPa; both branches read the same offsets.
		int unit = 1;
		
		Log.i("MFC", "Array data: " + Arrays.toString(characteristic.getValue()));
		
		long timestamp = 0L;
		float systolic;
		float diastolic;
		float meanArterial;
		
		if (isMmHg(characteristic.getValue()[0])) {
			
			Log.i("MFC", "BleBLPService: Unit:  mmhg");
			
			// SFLOAT values sit at offsets 1, 3 and 5: systolic, diastolic and mean arterial.
			systolic = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 1);
			diastolic = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 3);
			meanArterial = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 5);
			unit = 0;
		} else {
			
			Log.i("MFC", "BleBLPService: Unit:  kPa");
			
			systolic = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 1);
			diastolic = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 3);
			meanArterial = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 5);
		}
		
		if (hasTimeStamp(characteristic.getValue()[0])) {
			
			Log.i("MFC", "BleBLPService: TimeStamp present");
			
			// The timestamp is the seven bytes from offset 7. Without one, timestamp stays 0.
			timestamp = parseDateTime(ByteHelper.copyRange(characteristic.getValue(), 7, 7));
		} else {
			
			Log.w("MFC", "BleBLPService: no TimeStamp present");
		}
		
		float pulse;
		
		// Pulse sits at offset 14 after a timestamp, and at offset 7 otherwise. For example, flags
		// 0x06 put it at 14 and flags 0x04 at 7. Without the pulse bit it is sent as 0.
		if (hasTimeStamp(characteristic.getValue()[0]) && hasPulse(characteristic.getValue()[0])) {
			
			Log.i("MFC", "BleBLPService: Pulse present");
			
			pulse = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 14);
		} else if (!hasTimeStamp(characteristic.getValue()[0]) && hasPulse(characteristic.getValue()[0])) {
			
			Log.i("MFC", "BleBLPService: Pulse present");
			
			pulse = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 7);
		} else {
			
			Log.w("MFC", "BleBLPService:Pulse not present");
			
			pulse = 0.0F;
		}
		
		if(AppConfig.debugEnabled) Log.d ("MFC", "BleBLPService: sys: " + systolic + "  dia: " + diastolic + "  pulse: " + pulse + "  map: " + meanArterial + "  date: " + AppUtil.formatDayAndTimeMillis(getApplicationContext(), timestamp));
		
		Bundle bundle = new Bundle();
		// Each float is cut to an int, so 120.6 becomes 120, and the bundle is sent to the handler
		// with code 9006.
		Message message = Message.obtain(handler, 9006);
		bundle.putInt("com.talmeria.ble.blp.sys", (int) systolic);
		bundle.putInt("com.talmeria.ble.blp.dia", (int) diastolic);
		bundle.putInt("com.talmeria.ble.blp.pulse", (int) pulse);
		bundle.putInt("com.talmeria.ble.blp.map", (int) meanArterial);
		bundle.putInt("com.talmeria.ble.blp.unit", unit);
		bundle.putLong("com.talmeria.ble.blp.timestamp", timestamp);
		message.setData(bundle);
		message.sendToTarget();
	}
	
	@Override
	public final void enableNotification(final BluetoothDevice device) {

		// Walks from service to characteristic to descriptor and returns with a log entry at the
		// first one that is missing.
		BluetoothGattService btGattService = gatt.getService(bloodPressureService);

		if (btGattService == null) {

			Log.e("MFC", "BleBLPService: BLP service not found!");

			return;
		}
		BluetoothGattCharacteristic btGattCharacteristic = btGattService.getCharacteristic(bloodPressureMeasurement);

		if (btGattCharacteristic == null) {

			Log.e("MFC", "BleBLPService: Blood Pressure charateristic not found!");

			return;
		}
		BluetoothGattDescriptor btGattDescriptor = btGattCharacteristic.getDescriptor(clientConfigDescriptor);

		if (btGattDescriptor == null) {

			Log.e("MFC", "BleBLPService: CCC for Blood Pressure charateristic not found!");

			return;
		} 
		
		// The descriptor read only starts here, and its answer arrives later on the GATT callback.
		// Indication is switched on right here only when the read could not be started.
		boolean result = gatt.readDescriptor(btGattDescriptor);
		
		if(!result) Log.e("MFC", "BleBLPService: enableNotification: failed");
		
		if(!result && this.enableIndication(btGattCharacteristic)) {
			
			Log.i("MFC", "BleBLPService: enableNotification Blood Pressure: " + "success");
		}

	}
	
	/**
	 * setCharacteristicNotification only routes updates on the phone; writing
	 * ENABLE_INDICATION_VALUE to the configuration descriptor asks the sensor to send them. The
	 * result says whether that write was started, not whether it succeeded.
	 */
	private boolean enableIndication(BluetoothGattCharacteristic btGattCharacteristic) {
		
		if (gatt == null) {

			Log.e("MFC", "BleBLPService: setNotification:  mBluetoothGatt = null");

			return false;
		}

		boolean result = gatt.setCharacteristicNotification(btGattCharacteristic, true);

		if (!result) {

			Log.e("MFC", "BleBLPService: setCharacteristicNotification:  error");

			return false;
		}

		BluetoothGattDescriptor btGattDescriptor = btGattCharacteristic.getDescriptor(clientConfigDescriptor);

		if (btGattDescriptor == null) {

			Log.e("MFC", "BleBLPService: btGattDescriptor = null");

			return false;
		}

		btGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

		result = gatt.writeDescriptor(btGattDescriptor);

		return result;
	}
	
	@Override
	public final void readBloodPressure(final BluetoothDevice device) {

		if (gatt == null) {

			Log.e("MFC", "BleBLPService: readBloodPressure:  mBluetoothGatt = null");

			return;
		}
		BluetoothGattService btGattService = gatt.getService(bloodPressureService);

		if (btGattService == null) {

			Log.e("MFC", "BleBLPService: readBloodPressure: Blood pressure service not found!");

			return;
		}

		BluetoothGattCharacteristic btGattCharacteristic = btGattService.getCharacteristic(bloodPressureMeasurement);

		if (btGattCharacteristic == null) {

			Log.e("MFC", "BleBLPService:  Blood Pressure charateristic not found!");

			return;
		}
		
		// The read only starts here, and the value arrives later on the GATT callback.
		boolean result = gatt.readCharacteristic(btGattCharacteristic);

		if (!result) {

			Log.e("MFC", "BleBLPService: Cannot read blood pressure");

			return;
		}
	}

	/**
	 * The client configuration read back from the sensor is only logged; notifications are
	 * enabled whatever it holds.
	 */
	final void handleDescriptorRead(BluetoothGattCharacteristic characteristic) {
		if (AppConfig.debug)
			Log.d("MFC", "BleBLPService: handleDescriptorRead: " + characteristic.getUuid());
		// The characteristic passed in must own the configuration descriptor, because
		// enableIndication looks it up there.
		if (enableIndication(characteristic))
			Log.i("MFC", "BleBLPService: enableNotification Blood Pressure: " + "success");
	}

	@Override
	public void onCreate() {
		// The default adapter is fetched once and then reused.
		if (bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		if(AppConfig.debugEnabled) Log.d ("MFC","BleBLPService: onCreate()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Closing releases the connection when the service is destroyed.
		if (gatt != null) gatt.close();
		
		if(AppConfig.debugEnabled) Log.d ("MFC","BleBLPService: onDestroy()");
	}
}
