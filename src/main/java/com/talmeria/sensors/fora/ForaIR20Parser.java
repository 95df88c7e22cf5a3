/*
 * Uses the same buffering and 8-byte 0x51 packet scan as the D15 parser, with its own handling of
 * the reply codes. A storage-time packet (code 37) starts a Reading stamped with the current phone
 * time and monitor id 5, held in a static field. A storage-result packet (code 38) scales bytes
 * 2-3 into reading1 and adds that Reading to the list. Clock replies (codes 35 and 51) are decoded
 * only for logging. Null is returned when no data is available, when fewer than 8 bytes are held,
 * or on error.
 */
package com.talmeria.sensors.fora;

import android.util.Log;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.ByteHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public final class ForaIR20Parser {
	private static BluetoothDevice2 request = null;
    private static byte[] buffer;
	private static Reading reading = null;
	
	public synchronized static List<Reading> parse(BluetoothDevice2 request) {
    	
    	List<Reading> readings = null;
    	
    	try {
    		if ((request.getPayload() == null || request.getPayload().length == 0) && buffer.length == 0) {
    			if (AppConfig.debug) Log.d("MFC", "parseForaIR20Data: parseData: NO DATA");
    			return readings;
    		}
    		
    		ForaIR20Parser.request = request;
    		
    		byte[] data = ByteHelper.concat2(buffer, request.getPayload());
    		buffer = data;
    		
    		if (data.length < 8) {
    			if (AppConfig.debug) Log.d("MFC", "parseForaIR20Data: parseData: not enough data return");
    			return readings;
    		}
    		
    		data = buffer;
    			
    		readings = new ArrayList<Reading>();
			
    		byte[] packet;
			int index = 0;
			
			// packets start with 0x51 and are 8 bytes long
			while (index < data.length) {
				// Steps one byte at a time to a 0x51 (81) that has a full 8 bytes after it. A
				// shorter tail is kept in buffer for the next call.
				if ((int) data[index] != 81) {
					index++;
					continue;
				}
				if (index + 8 > data.length) {
					break;
				}
				
				// get complete packet from data array
				packet = ByteHelper.copyRange(data, index, 8);
				
				switch((int) packet[1]) {
					case 35: { // read system clock
						Log.d("MFC", "ForaIR20 read system clock");
	                	
	                	// parse the clock; the result is only logged
	                	ForaCommands.parseDateTime(packet);
	                	
						break;
					}
					case 37: { // read storage data time
						Log.d("MFC", "ForaIR20 read storage data time");
						
						// Unlike the D15 parser, the time is taken from the phone clock at parse
						// time, not from the packet.
						reading = new Reading();
						reading.setPersonId(request.getPersonId());
						reading.setSensorId(request.getSensorId());
						reading.setMonitorId(5);
						
						Calendar time = Calendar.getInstance();
						reading.setDateTime(time);
						
						break;
					}
					case 38: { // read storage result
						Log.d("MFC", "ForaIR20 read storage data result");
						
						// Bit 6 of byte 4 only selects the debug message here, and both values are
						// handled the same way below.
						int mResultStatus = ByteHelper.copyRange(packet, 4, 2)[0] >> 6 & 1;
						
						if (AppConfig.debug) {
							if(mResultStatus == 0) 
								Log.d("MFC", "ForaIR20Parser:getLatestStorageType: Ear");
							else 
								Log.d("MFC", "ForaParser:getLatestStorageType: Forehead");
						}
						
						if (reading == null) {
	        				Log.e("MFC", "ForaIR20Parser:getLastestStorageResult: mReading is null");
						} else {
							byte[] resultTemp = ByteHelper.copyRange(packet, 2, 2);
							
							// Bytes 3 and 2 are merged into the raw object value, with byte 3
							// passed first.
							int data17 = ByteHelper.combineBytes(resultTemp[1], resultTemp[0]);
							
							// Scaled by 0.1001, so a raw 370 becomes about 37.04. The unrounded
							// double's string is what reading1 stores.
							double objectTemp = (double)(data17 * 0.1001);
						
							byte[] resultAmbient = ByteHelper.copyRange(packet, 4, 2);
							
							// Bytes 4-5 give the ambient value, which is scaled by 0.1 and used
							// only in the debug log.
							int data19 = ByteHelper.combineBytes(resultAmbient[1], resultAmbient[0]);
									
						 	double ambientTemp = (double)(data19 * 0.1);
						 	
						 	if (AppConfig.debug)
                		    	Log.d("MFC", "objectTemp: " + objectTemp + "C    ambientTemp: " + AppUtil.doubleToStringRounded(ambientTemp, 1) + "C");
						 	
						 	reading.setReading1(Double.toString(objectTemp));
							reading.setUnit1(0);
							// Each result packet adds the held Reading; nothing is added without a
							// prior code 37 packet.
							readings.add(reading);
						}
						
						break;
					}
	                case 51: { //write system clock
	                	Log.d("MFC", "ForaIR20 response write system clock");
	                	
	                	// Code 51 replies are decoded for the clock only, and the result is
	                	// discarded.
	                	ForaCommands.parseDateTime(packet);
	                	
	                	break;
	                }
				}
				index += 8;
			}
			
			// index never passes data.length here, so this keeps the bytes of an incomplete 0x51
			// packet, or nothing. For example, 12 bytes with one packet at 0 and a 0x51 at 9 keep
			// bytes 9 to 11.
			buffer = Arrays.copyOfRange(data, Math.min(index, data.length), data.length);
		 } catch (Exception e) {
			Log.e("MFC", "parseForaIR20Data: parseData()", e);
			
			// Errors drop all buffered bytes and return null.
			buffer = new byte[0];
			readings = null;
		 }
    	
    	return readings;
    }
}
