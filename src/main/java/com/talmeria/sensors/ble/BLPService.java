/*
 * Base for a bound Android service that talks to a Bluetooth LE blood pressure sensor. Subclasses
 * implement connecting, notification and reading, while this class returns the binder and supplies
 * the UUIDs and helpers that decode the standard Blood Pressure Measurement value. The flag
 * helpers test bits 0 to 2 of that value's first byte. parseDateTime turns its seven-byte date and
 * time field into epoch milliseconds.
 */
package com.talmeria.sensors.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.talmeria.util.AppConfig;
import com.talmeria.util.ByteHelper;

import java.util.Calendar;
import java.util.UUID;

public abstract class BLPService extends Service {

	protected Handler handler =  null;
	protected Handler callbackHandler =  null;

	protected BluetoothAdapter bluetoothAdapter;
	private IBinder binder = new BleBLPBinder(this);
	
	/**
	 * These are standard 16-bit Bluetooth UUIDs inside the Bluetooth base UUID: 0x1810 is the
	 * Blood Pressure service and 0x180F is the Battery service.
	 */
	protected static final UUID bloodPressureService = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
	protected static final UUID vendorService = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	protected static final UUID batteryService = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

	
	/**
	 * 0x2A35 is Blood Pressure Measurement and 0x2A19 is Battery Level.
	 */
	protected static final UUID bloodPressureMeasurement = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
	protected static final UUID vendorCharacteristic = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	protected static final UUID batteryLevel = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	/**
	 * 0x2902 is the Client Characteristic Configuration descriptor, which is written to switch
	 * notifications or indications on.
	 */
	protected static final UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	public abstract void setHandler(Handler h);
	
	public abstract void connect(BluetoothDevice device);
	
	public abstract void disconnect(BluetoothDevice device);
	
	public abstract void enableNotification(BluetoothDevice device);
	
	public abstract void readBloodPressure(BluetoothDevice device);
		
	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}
	
	/**
	 * Bytes 0–1 form the year, and bytes 2 to 6 hold month, day, hour, minute and second. Masking
	 * with 0xff keeps bytes above 127 positive. Milliseconds keep the value from the current time.
	 */
	protected static long parseDateTime(byte[] buf) {
		
		int year = ByteHelper.combineBytes(buf[1], buf[0]); 
		int month = buf[2] & 0xff;
		int day = buf[3] & 0xff;
		int hour = buf[4] & 0xff;
		int min = buf[5] & 0xff;
		int sec = buf[6] & 0xff; 
		
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month - 1);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, min);
		c.set(Calendar.SECOND, sec);
	
		if(AppConfig.debugEnabled) Log.d ("MFC", "BleBLPService: getDateTime: Year: " + year +  "  month: " + (month - 1) + "  day: " + day + "  hours: " + hour + "  min: " + min + "  sec: " + sec);
	
		return c.getTimeInMillis();
	}
	
	protected static boolean isMmHg(byte data) {	    
		// Bit 0 clear means mmHg and set means kPa. For example, flags 0x06 mean mmHg with both a
		// timestamp and a pulse.
		return ((data & 1) == 0) ? true : false;
	}
	
	protected static boolean hasTimeStamp(byte data) {	    	    
		return ((data & 2) == 0) ? false : true;
	}
	
	protected static boolean hasPulse(byte data) {
	    return ((data & 4) == 0) ? false : true;
	}
}
