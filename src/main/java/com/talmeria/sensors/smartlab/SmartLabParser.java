/*
 * Buffers Bluetooth payloads and scans them byte by byte for marker values. 0x01 starts a settings
 * block whose fields are only logged, 0x2C starts a 16-byte record that parseRecord turns into a
 * Reading, and 0x50 is only logged. A record cut short keeps the bytes from its marker in the
 * static buffer for the next call, while a finished scan or any exception empties the buffer.
 * Readings take the person, sensor and required unit from the BluetoothDevice2 passed in.
 */
package com.talmeria.sensors.smartlab;

import android.util.Log;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.ByteHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public final class SmartLabParser {

	/**
	 * Carries unparsed bytes between calls.
	 */
	private static byte[] buffer = new byte[0];
	
	public static List<Reading> parseData7(final BluetoothDevice2 bluetoothReading) {
		List<Reading> list = new ArrayList<Reading>();
		
		try {
			// Appended before any check, so short chunks accumulate.
			buffer = ByteHelper.concat2(buffer, bluetoothReading.getPayload());
			
			Log.e("MFC", "SmartLabParser: rawData length: " + buffer.length);
			
			// Under 8 bytes the buffer is kept and an empty list is returned.
			if (buffer == null || buffer.length < 8) {
				Log.d("MFC", "SmartLabParser: not enough data in buffer");
				
				return list;
			}
			
			// index of current char under processing
			int i;
			
			Log.i("MFC", Arrays.toString(buffer));
			
			// Bytes that match no case are passed over one at a time.
			for (i=0; i<buffer.length; i++) {
				switch (buffer[i]) {
					case 0x01 : {
						Log.w("MFC", "===========> Read meter settings ");
						
						// Only an 8-byte buffer can return here, since shorter ones already left
						// above; it is kept for the next call.
						if (buffer.length < 9) {
							Log.d("MFC", "SmartLabParser: not enough data in buffer for settings");
							
							return list;
						}
						
						Log.e("MFC", "RAWDATA: " + Arrays.toString(buffer));
						
						// Fallback used when no 0x40 has nine bytes after it: the whole buffer
						// from index 0.
						byte[] settings0 = ByteHelper.copyFrom(buffer, 0);
						
						// settings are the 9 bytes after the first 0x40 that has 9 bytes following it
						for (int k=0; k<buffer.length; k++) {
							if (buffer[k] == 0x40) {
								// For example, a 0x40 at index 3 needs a buffer length of at least
								// 13.
								if ((k + 1 + 9) <=  buffer.length) { // make sure not to read beyond the end of the array
									settings0 = ByteHelper.copyRange(buffer, k+1, 9);
						    		
									break;

								}
							}
						}					

						Log.i("MFC", "Settings Array: " + Arrays.toString(settings0));
						
						byte[] settings8 = ByteHelper.copyRange(settings0, 0, 1);
						
						// debug binary position
						logSettingsBits(settings8);
						
						// Bits 0 to 2 of the first settings byte select the unit, beep and
						// clock-mode labels.
						String mgOrmmol = (isBitSet(settings8[0], 0)) ? "mg/dL" : "mmol/L"; //0=mmol, 1=mg
						String beep = (isBitSet(settings8[0], 1)) ? "beep OFF":"beep ON"; //0=beep on, 1=beep off
						String time = (isBitSet(settings8[0], 2)) ? "24 Hr":"12 Hr"; //0=12hr, 1=24 hr					
						
						Log.e("MFC", "SETTINGS: " + mgOrmmol + "   " + beep + "    " + time);
						
						byte[] settings10 = ByteHelper.copyRange(settings0, 1, 1);
						
						byte[] settings11 = ByteHelper.copyRange(settings0, 2, 1);
						
						byte[] settings12 = ByteHelper.copyRange(settings0, 3, 1);
						
						byte[] settings13 = ByteHelper.copyRange(settings0, 4, 1);
						
						byte[] settings14 = ByteHelper.copyRange(settings0, 5, 1);
						
						// Date parts and firmware are logged as the hex text of single bytes.
						String year = AppUtil.bytesToHex(settings10);
						String month = AppUtil.bytesToHex(settings11);
						String day = AppUtil.bytesToHex(settings12);
						String hour = AppUtil.bytesToHex(settings13);
						String minute = AppUtil.bytesToHex(settings14);
						
						Log.e("MFC", "SETTINGS: " + day + "-" + month + "-" + year + "  " + hour + ":" + minute);
						
						byte[] settings15 = ByteHelper.copyRange(settings0, 6, 1);
						
						String firmware = AppUtil.bytesToHex(settings15);
						
						Log.e("MFC", "SETTINGS: Firmware: " + firmware);
						
						// Moves past the nine settings bytes; the loop's i++ then steps once more.
						i = i + 9;
						
						break;
					}
					
					case 0x50 : {
						Log.w("MFC", "=========> Read multiple records");
						
						break;
					}
					
					case 0x2C : {
						Log.w("MFC", "=========> Read single record");						
						
						// A record needs 16 bytes from its 0x2C. If it is short, the bytes from
						// the 0x2C on are kept for the next call.
						if (buffer.length < (i + 16)) {
							Log.d("MFC", "SmartLabParser: not enough data in buffer for single record");
							
							// Keeps the bytes from the 0x2C onward and drops anything before it.
							buffer = ByteHelper.copyFrom(buffer, i);
							
							return list;
						}
						
						byte[] singleRecord = ByteHelper.copyRange(buffer, 0 + i, 16);
						
						list.add(parseRecord(bluetoothReading, singleRecord));
						
						i = i + 15; // all 16 bytes are processed here, so we can jump 15 characters ahead
						
						break;
					}
				}
				
				Log.d("MFC", "SmartLabParser: index " + i + "  character: " + buffer[i]);
			}
			
			// processing done, reset buffer
			buffer = ByteHelper.copyRange(buffer, 0, 0);
		} catch (Exception ex) {
			Log.e("MFC", "SmartLabParser: parseData() " + ex.getMessage());
			
			buffer = ByteHelper.copyRange(buffer, 0, 0); // if exception occurs, reset for next time
		}
		
		return list;
	}
	
	/**
	 * Builds a Reading from one 16-byte record whose byte 0 is the 0x2C marker. The value is read
	 * as mg/dL and converted to the device's required unit, which also becomes the reading's unit.
	 * The unit bit in byte 7 is only logged.
	 */
	private static Reading parseRecord(final BluetoothDevice2 bluetoothReading, byte[] record) {
		// record layout: [1..6] serial, [7] unit bit, [8..12] year, month, day, hour, minute, [13..14] value in mg/dL
		
		String serial = parseSerial(ByteHelper.copyRange(record, 1, 6));
		if (AppConfig.debug)
			Log.d("MFC", "SmartLabParser: serial: " + serial);
		
		byte[] tempBytes =  ByteHelper.copyRange(record, 7, 1);
		
		int unit = 0;

		if (isBitSet(tempBytes[0], 0)) //0=mmol/l, 1=mg/dl
			unit = 1; // mg/dl
		
		if (AppConfig.debug)
			Log.d("MFC", "SmartLabParser: unit: " + (unit == 0 ? "mmol/l" : "mg/dL"));
		
		// Each date part is the byte's bytesToHex text read back by stringToInt.
		int year = AppUtil.stringToInt(AppUtil.bytesToHex(ByteHelper.copyRange(record, 8, 1)));
		int month = AppUtil.stringToInt(AppUtil.bytesToHex(ByteHelper.copyRange(record, 9, 1)));
		int day = AppUtil.stringToInt(AppUtil.bytesToHex(ByteHelper.copyRange(record, 10, 1)));
		int hour = AppUtil.stringToInt(AppUtil.bytesToHex(ByteHelper.copyRange(record, 11, 1)));
		int minute = AppUtil.stringToInt(AppUtil.bytesToHex(ByteHelper.copyRange(record, 12, 1)));
		
		if (AppConfig.debug)
			Log.d("MFC", "SmartLabParser: date: " + day + "-" + month + "-" + year + "  " + hour + ":" + minute);
		
		
		Calendar calendar = Calendar.getInstance();

		try {
			// The year is offset from 2000 and the month made zero-based. Seconds are set to 0,
			// and the milliseconds keep their getInstance value.
			calendar.set(2000 + year, month - 1, day, hour, minute, 0);
			
		} catch (Exception ex) {
			Log.e("MFC", "SmartLabParser: parseValField()", ex);
		}

		byte[] valById = ByteHelper.copyRange(record, 13, 2);
		// Bytes 13 and 14 are passed in that order to bytesToShortLittleEndian.
		int value1 = AppUtil.bytesToShortLittleEndian(valById[0], valById[1]);
		
		if (AppConfig.debug)
			Log.d("MFC", "SmartLabParser: value1: " + value1 + " mg/dL");
		
		// Source unit 1 is mg/dL, the same code the Polymap parser stores for mg/dL readings.
		double value = AppUtil.convertGlucose(1, bluetoothReading.getRequiredUnit(), value1, true);
		
		if (AppConfig.debug)
			Log.d("MFC", "SmartLabParser: value2: " + value + (bluetoothReading.getRequiredUnit() == 0 ? " mmol/l" : " mg/dL"));

		Reading r = new Reading();
		
		r.setPersonId(bluetoothReading.getPersonId());
		r.setSensorId(bluetoothReading.getSensorId());
		
		r.setUnit1(bluetoothReading.getRequiredUnit());
		r.setReading1(AppUtil.formatOneDecimal(value));
		r.setDateTime(calendar);
			
		if (AppConfig.debug)
			Log.d("MFC", "SmartLabParser: new reading!");
		
		return r;
	}
	
	
	private static void logSettingsBits(byte[] setting) {
		for (int i=0; i<8; i++) {
			Log.d("MFC", "Bit: " + i + "    " + (isBitSet(setting[0], i) ? "1" : "0"));
		}
	}			
		
	private static boolean isBitSet(byte b, int bit) {
	    // For example, b = 0x05 has bits 0 and 2 set, so bit 1 tests false.
	    return (b & (1 << bit)) != 0;
	}
	
	private static String parseSerial(byte[] serial) {
		String manuf;
		
		try {
			// The serial is the first two bytes as UTF-8 text followed by the hex text of the next
			// four; unknown is returned only on the encoding exception.
			manuf = new String(ByteHelper.copyRange(serial, 0, 2), "UTF-8");
			
			String device = AppUtil.bytesToHex(ByteHelper.copyRange(serial, 2, 4));
			
			return manuf + device;
		} catch (UnsupportedEncodingException e) {}
		
		return "unknown";
	}
	
}
