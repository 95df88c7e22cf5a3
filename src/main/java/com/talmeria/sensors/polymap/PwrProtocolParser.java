/*
 * Decodes one buffered response from a meter: parseData reads a fixed binary header into a
 * PacketHeader, then dispatches on its device type to one of two body parsers. parseUltraReadings
 * reads the bytes from 60 onward as CRLF-separated text rows, and parseUltraMiniReadings reads
 * binary fields at fixed offsets after byte 60. Results carry the buffering state for the caller.
 * Null means the data could not be parsed yet or parsing failed, an empty list means nothing
 * usable, and a non-empty list holds Readings tagged with the device's person and sensor ids.
 */
package com.talmeria.sensors.polymap;

import android.util.Log;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.ByteHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class PwrProtocolParser {
	
	
//===============================================================================================================
	private static Calendar parseDateTime(final String strDate, final String strTime) {		
		// Strips quotes from both fields and picks a 12-hour pattern when the time holds am or pm,
		// otherwise a 24-hour one. For example, 03/15/21 with 14:05:00 parses as 15 March 2021
		// 14:05:00, with the two-digit year resolved by SimpleDateFormat's usual century window. A
		// ParseException leaves the current time in the result.
		Calendar dateTime = Calendar.getInstance();
		
		try {
			String zTime = strTime.replace("\"", "");
			
			zTime = zTime.toLowerCase();
			
			SimpleDateFormat sdf = null;
			
			// Tested after lowercasing, so AM or PM in any case selects the 12-hour pattern.
			if (zTime.contains("am") || zTime.contains("pm")) {				
				sdf = new SimpleDateFormat("MM/dd/yy hh:mm:ss aa", AppUtil.getAppLocale());
			} else {
				sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss", AppUtil.getAppLocale());
			}
							
			String zDate = strDate.replace("\"", "");
			
			dateTime.setTime(sdf.parse(zDate + " " + zTime));
			
			if (AppConfig.debug)
				Log.d("MFC", "PWRProtocol:createDateTime " + dateTime.getTime().toLocaleString());
		} catch (final ParseException e) {
			Log.e("MFC", "PWRProtocol: ERROR createDateTime ", e);
			
			dateTime.setTime(new Date());
		}
		return dateTime;
	}
	
//===============================================================================================================
	
	/**
	 * Does the parsing
	 * @param rawData
	 * @return null if it was not possible to parse the data. A array with zero elements means
	 * there was no recognizable data to parse or the data was not a sequence of the same device type.
	 */
	public static List<Reading> parseData(final byte[] rawData, final BluetoothDevice2 bluetoothReading) {	
		// Header layout: byte 0 is the packet type (must be 2), 2..5 the length, 6..7 the device
		// type, 9..10 the year, 11..15 month to second, 35..46 the serial and 51..53 the battery.
		// With byte 0 equal to 2, an array shorter than 54 bytes returns null as not yet complete.
		final PacketHeader pwrHeader = new PacketHeader();
		
		if (rawData[0] == 2) {
			// Null here tells the caller to keep buffering until all 54 header bytes are present.
			if (rawData.length < 54) {
				return null;
			}
			pwrHeader.setPacketType(rawData[0]);
			
			// Bytes 5, 4, 3 and 2 are passed in that order, reversing the wire order before
			// bytesToInt.
			final byte[] packetLength = new byte[]{rawData[5], rawData[4], rawData[3], rawData[2]};			
			pwrHeader.setPacketLength(AppUtil.bytesToInt(packetLength));			
	        
			pwrHeader.setDeviceType(AppUtil.bytesToShortLittleEndian(rawData[6], rawData[7]));
			
	        byte[] year = new byte[]{rawData[9], rawData[10]};
	        byte month = rawData[11];
	        byte day = rawData[12];
	        byte hour = rawData[13];
	        byte minute = rawData[14];
	        byte second = rawData[15];
	        
	        Calendar cal = Calendar.getInstance();
			// Calendar months are zero-based, hence month-1. Byte 8 is not read, and the
			// milliseconds keep their value from getInstance because set does not clear them.
			cal.set(AppUtil.bytesToShortLittleEndian(year[0], year[1]), (month-1), day, hour, minute, second);	        
			
	        pwrHeader.setMeasurementDateTime(cal);
	     	        
	        String serialNumber = "";
	        
	        for (int i=35; i<47; i++) {
	        	// Bytes 35 to 46 become one character each; trim then drops leading and trailing
	        	// spaces and control bytes such as 0x00.
	        	serialNumber = serialNumber + (char)rawData[i];
	        }
	        
	        pwrHeader.setSerialNumber(serialNumber.trim());	        
	        
	        String batteryLevel = "";
	        
	        // Bytes 51 to 53, trimmed the same way.
	        for (int i=51; i<54; i++) {
	        	batteryLevel = batteryLevel + (char)rawData[i];
	        }
	        
	        pwrHeader.setBatteryLevel(batteryLevel.trim());
		}else {
			if (AppConfig.debug) 
				Log.d("MFC", "PWRProtocol Data Packet does not start with right header packet type");
			
			// Type 0 goes to the header-error case below, which returns an empty list.
			pwrHeader.setDeviceType(0);
		}
		
		// Parse the readings according to the device type.
		switch (pwrHeader.getDeviceType()) {
			// Reached for a first byte other than 2 or for a header whose type field reads 0; it
			// breaks out to the empty list.
			case 0 : {
				if (AppConfig.debug)
					Log.e("MFC", "PWRProtocol: Error in header");
				break;
			}
			// Types 9 and 25 share the text parser and type 41 uses the binary one. Their null
			// results pass straight through, so the caller keeps the buffer.
			case 9 : return parseUltraReadings(rawData, bluetoothReading);
			case 25 : return parseUltraReadings(rawData, bluetoothReading);
			case 41 : return parseUltraMiniReadings(rawData, bluetoothReading);
			// Unknown types are logged and also end in the empty list.
			default : Log.e("MFC", "PWRProtocol: createPWRHeader " + pwrHeader.getDeviceType());
		}
		
		return new ArrayList<Reading>();
	}	
	
	// Text response after the 60 header bytes; rows starting with "P" hold date, time, value, flag letter and tag type.
    private static List<Reading> parseUltraReadings(final byte[] rawData, final BluetoothDevice2 bluetoothReading) {
        List<Reading> list = new ArrayList<Reading>(); 

    	try {
    		// The first 60 bytes are header and only the rest is text. With 60 bytes or fewer the
    		// string is empty and the SU? check below returns null.
    		final int offset = 60;
    		
    		String responseString = "";
    		
    		for (int i=offset; i<rawData.length; i++) {
    			responseString = responseString + (char)rawData[i];
    		}
    		
    		if (AppConfig.debug) 
    			Log.d("MFC", "Raw data OneTouch Ultra or Ultra2" + "\n" + responseString);
    		
    		// Until SU? appears in the text, the response counts as incomplete.
    		if (!responseString.contains("SU?")) {
    			return null;
    		}
    		
    		// String.split drops trailing empty strings, so a response ending in CRLF has its last
    		// real row as the final element.
    		String[] splitResponse = responseString.split("\r\n");

            // Row 0 is skipped. A P row without date, time and value is skipped, and missing
            // flag or tag fields are ignored.
            for (int i = 1; i < splitResponse.length; i++) {
            	String[] splitRow = splitResponse[i].split(",");
            	// A short last row without its line end is still arriving.
            	if (i == splitResponse.length - 1 && splitRow.length < 6 && !responseString.endsWith("\r\n")) {
            		// Null keeps the buffer so the row can be finished by the next chunk.
            		return null;
            	}

            	// Worked row: P,"03/15/21","14:05:00","C123","B","2" takes its date from fields 1
            	// and 2, gives value 123 once the C is removed, and maps tag 2 to category 11.
            	if (splitRow[0].startsWith("P") && splitRow.length > 3) {
		            	Reading reading = new Reading();
		            	
		            	Calendar cal = parseDateTime(splitRow[1], splitRow[2]);

		                // Value
		                String zValue = splitRow[3].replace("\"", "");
		                
		                // HIGH and CHIGH both become 601; other values starting with C lose every
		                // C.
		                if (zValue.contentEquals("HIGH")) {
		                	zValue = "601";	                		
		                } else if (zValue.contentEquals("CHIGH")) {
		                	zValue = "601";
		                } else if (zValue.startsWith("C")) {
		                	zValue = zValue.replace("C", "");	                		
		                }
		                	                
		                // flag letter
		                if (splitRow.length > 4 && splitRow[4].replace("\"", "").matches("^[a-zA-Z]+$")) { // IF IS A STRING			                	
		                	String meal = splitRow[4].replace("\"", "").toUpperCase();
		                	
		                	if (meal.contentEquals("B")) {
		                	} else if  (meal.contentEquals("A")) {
		                	} else {
		                	}
		                
			                // tag type			        			
			                if (splitRow.length > 5 && splitRow[5].replace("\"", "").matches("^[0-9]+$")) { // IF IS A NUMBER
			                	// Checked only when field 4 is alphabetic, because this block sits
			                	// inside that test. A digit string too large for an int throws,
			                	// and the catch below then makes the whole call return null.
			                	int tagType = Integer.parseInt(splitRow[5].replace("\"", ""));
			                	
			                	switch (tagType) {
				            		// Tags 0 to 11 map to categories 9 to 20, that is tag plus 9;
				            		// any other number leaves the category unset.
				            		case 0 : reading.setCategory(9); break;
				            		
				            		case 1 : reading.setCategory(10); break;
				            		case 2 : reading.setCategory(11); break;
				            		case 3 : reading.setCategory(12); break;
				            		case 4 : reading.setCategory(13); break;
				            		case 5 : reading.setCategory(14); break;       		
				            		case 6 : reading.setCategory(15); break;
				            		case 7 : reading.setCategory(16); break;
				            		case 8 : reading.setCategory(17);	break;  
				            		case 9 : reading.setCategory(18); break;
				            		case 10 : reading.setCategory(19); break;
				            		case 11 : reading.setCategory(20); break;
			            		}	                		                 	
			                }
		                }
		                
		                double zValueDouble = AppUtil.stringToDouble(zValue);
		                
		                reading.setPersonId(bluetoothReading.getPersonId());
		                reading.setSensorId(bluetoothReading.getSensorId());
		                
		                // Rounded to one decimal and stored with unit 1, the mg/dL code.
		                reading.setReading1(AppUtil.doubleToStringRounded(zValueDouble, 1));  
		                reading.setUnit1(1); // mg/dL
		                reading.setDateTime(cal);
		                
	            		list.add(reading);            		
            		}
            	}
    	} catch (Exception e) {
    		// Rows parsed so far are discarded, and the null makes the caller keep the buffer.
    		Log.e("MFC", "PWRProtocol:createType9UltraReadings ", e);
    		
    		return null;
    	}
        
		return list;
    }
    
    private static List<Reading> parseUltraMiniReadings(final byte[] rawData, final BluetoothDevice2 bluetoothReading) {
    	List<Reading> list = new ArrayList<Reading>();	
    	
    	try {
        	int offset = 60;
        	int readingNrBytes = 12;
        	
        	// rawDataPart starts at byte 60 of rawData, so the offsets below count from there.
        	byte[] rawDataPart = ByteHelper.copyFrom(rawData, offset);
        	// offset - 5 is 55, so unitBytes[5] is rawDataPart[60], which is rawData[120]; a
        	// nonzero value there selects unit 0.
        	byte[] unitBytes = ByteHelper.copyRange(rawDataPart, offset - 5, readingNrBytes);
        	
        	int unitId = 1; // default is mg/dL
        	
        	if (unitBytes[5] != 0) {
        		unitId = 0; // mmol/L
        	}
        	
        	offset = 79;
        	readingNrBytes = 10;
        	
        	byte[] nrRecordBytes = ByteHelper.copyRange(rawDataPart, offset, readingNrBytes);
        	
        	// The record count comes from rawDataPart bytes 85 and 84, passed to combineBytes in
        	// that order.
        	int nrReadings = ByteHelper.combineBytes(nrRecordBytes[6], nrRecordBytes[5]);
        	if (AppConfig.debug)
        		Log.v("MFC", "createType29UltraMiniReadings: Nr Records: " + nrReadings);
        	
        	offset = 89;
        	// Each record is 16 bytes, starting at rawDataPart 89. For example, 3 readings span 48
        	// bytes, indices 89 to 136.
        	readingNrBytes = nrReadings * 16;
        	byte[] recordsBytes = ByteHelper.copyRange(rawDataPart, offset, readingNrBytes);
        	
        	for (int i=0; i < nrReadings; i++) {
        		byte[] singleRecordBytes = ByteHelper.copyRange(recordsBytes, i*16, 16);
        		// In each record, bytes 5 to 8 hold the timestamp and bytes 9 to 12 hold the
        		// value.
        		byte[] dateTimeBytes = ByteHelper.copyRange(singleRecordBytes, 5, 4);
        		byte[] readingBytes = ByteHelper.copyRange(singleRecordBytes, 9, 4);
        		
        		long dateTimeInt = ByteHelper.readUInt32LE(dateTimeBytes);
        		
            	// timestamp is in seconds
            	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            	// Seconds are scaled to milliseconds since 1970, in a GMT calendar.
            	cal.setTimeInMillis(dateTimeInt * 1000l);
            	
            	long value = ByteHelper.readUInt32LE(readingBytes);

            	if (AppConfig.debug)
            		Log.v("MFC", "createType29UltraMiniReadings: Reading: " + value);
            	
            	Reading reading = new Reading();
            	
            	reading.setPersonId(bluetoothReading.getPersonId());
            	reading.setSensorId(bluetoothReading.getSensorId());
            	
            	// Values above 60000 are stored as the fixed text 20 instead of the number.
            	if (value > 60000) {
            		reading.setReading1("20");
            	} else {
            		reading.setReading1(AppUtil.doubleToStringRounded(value, 1));
            	}
            	
            	reading.setUnit1(unitId);
            	reading.setDateTime(cal);	
            	
            	list.add(reading);
        	}
    	} catch (Exception e) {
    		Log.e("MFC", "PWRProtocol:createType29UltraMiniReadings ", e);
    		
    		// As with the text parser, null makes the caller keep buffering.
    		return null;
    	}
    	
    	return list;
    }
    
}
