/*
 * Joins each incoming payload to a static byte buffer and cuts the result into 8-byte packets that
 * start with 0x51, dispatching on the code in byte 1. A storage-time packet (code 37) starts a
 * Reading held in a static field. A later storage-result packet (code 38) fills that Reading as
 * glucose or blood pressure and adds it to the returned list, so the two halves may arrive in
 * separate calls. All state is static and parse is synchronized on the class. The method returns
 * null when nothing is available, when fewer than 8 bytes are held, or on error, and otherwise
 * returns a list that may be empty.
 */
package com.talmeria.sensors.fora;

import android.util.Log;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.ByteHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class ForaD15Parser {
	
	private static BluetoothDevice2 request = null;
    /**
     * Bytes received but not yet consumed, placed in front of the next payload.
     */
    private static byte[] buffer;
	/**
	 * Holds the Reading begun by a storage-time packet until a storage-result packet fills it,
	 * possibly in a later call.
	 */
	private static Reading reading = null;
	
	public synchronized static List<Reading> parse(BluetoothDevice2 request) {
    	
    	List<Reading> readings = null;
    	
    	try {
    		// Returns null, not an empty list, when there is no new payload and nothing is
    		// buffered.
    		if ((request.getPayload() == null || request.getPayload().length == 0) && buffer.length == 0) {
    			if (AppConfig.debug) Log.d("MFC", "parseForaData: parseData: NO DATA");
    			return readings;
    		}
    		
    		ForaD15Parser.request = request;
    		
    		byte[] data = ByteHelper.concat2(buffer, request.getPayload());
    		buffer = data;
    		
    		// buffer already holds the joined bytes, so a short chunk waits for the next call and
    		// null is returned.
    		if (data.length < 8) {
    			if (AppConfig.debug) Log.d("MFC", "parseForaData: parseData: not enough data return");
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
				// index stays on this 0x51 so that the partial packet is kept in buffer below.
				if (index + 8 > data.length) {
					break;
				}
				
				packet = ByteHelper.copyRange(data, index, 8);
                
				// Byte 1 is the reply code matching the ForaCommands request: 35 for clock, 37 for
				// storage time, 38 for storage result.
				switch((int) packet[1]) {
	                case 35: { // read system clock
	                	if (AppConfig.debug)
	        				Log.d("MFC", "Fora read system clock");
	                	
	                	// parse the clock; the result is only logged
	                	ForaCommands.parseDateTime(packet);
	                	break;
	                }
	                case 37: { // read storage data time
	                	if (AppConfig.debug)
	        				Log.d("MFC", "Fora read storage data time");
	                		
	            		// Starts a new Reading stamped with the date and time stored in the
	            		// packet, replacing any earlier one not yet completed.
	            		reading = new Reading();
	            		reading.setPersonId(request.getPersonId());
	            		reading.setSensorId(request.getSensorId());
	                	
	                	// convert it to a calendar object
	                	Calendar time = ForaCommands.parseDateTime(packet);
                		reading.setDateTime(time);
	                	
	                	break;
	                }
	                case 38: { // read storage result
	        			Log.d("MFC", "Fora read storage data result");

	                	// >> binds tighter than &, so this is bit 6 of byte 4: 0 selects glucose
	                	// and 1 selects blood pressure. For example, byte 4 = 0x45 gives 1.
	                	int mResultStatus = ByteHelper.copyRange(packet, 4, 2)[0] >> 6 & 1;
	        			
	        			if (AppConfig.debug) {
	        				if(mResultStatus == 0) 
	        					Log.d("MFC", "ForaParser:getLatestStorageType: Glucose");
	        				else 
	        					Log.d("MFC", "ForaParser:getLatestStorageType: Blood Pressure");
	        			}
	        			
	        			// A result with no preceding storage-time packet is only logged and adds
	        			// nothing.
	        			if (reading == null) {
	        				Log.e("MFC", "ForaD15Parser:getLastestStorageResult: mReading is null");
	        			} else {
    			    		int pressureType;
    			    		
    		    			switch (mResultStatus) {
    			    			case 0: {
    			    					byte[] resultGlucose = ByteHelper.copyRange(packet, 2, 2);
    							    	
    									// Bytes 3 and 2 are merged into the glucose value, with
    									// byte 3 passed first.
    									int data17 = ByteHelper.combineBytes(resultGlucose[1], resultGlucose[0]);
                    		    		
    		    			    		reading.setMonitorId(2);
    		    			    		reading.setReading1(AppUtil.safeIntToString(data17));
    		    			    		reading.setUnit1(1);
    									
    		    			    		break;
    		    			    	}
    			    			case 1:
    			    			{
                                  		// the layout of the pressure bytes depends on the sensor
    			        				pressureType = request.getSensorId();
    			        				
    			        				int systolic = 0, diastolic = 0, pulseRate = 0, meanArt = 0;

    			        				byte[] resultPressure;;

									// Sensor ids other than 9, 20 and 29 leave systolic and
									// meanArt at 0.
									switch (pressureType) {
										case 9: {
											resultPressure = ByteHelper.copyRange(packet, 2, 2);

											// The byte cast keeps only the low 8 bits of the sum,
											// and these come from byte 2 alone. data1 therefore
											// ends up as byte 2 read unsigned: bytes 0x78, 0x01
											// give 120.
											int data1 = (byte) ((resultPressure[1] << 8) + resultPressure[0]);
											data1 = data1 & 0xFF;
											int data2 = resultPressure[0] & 0xFF;

											if (data1 <= 300) {
												systolic = data1;
											} else {
												systolic = data2;
											}

											break;
										}
										case 20:
										case 29: {
											resultPressure = ByteHelper.copyRange(packet, 2, 2);

											// Byte 2 is systolic and byte 3 is meanArt, both read
											// unsigned as 0..255.
											systolic = resultPressure[0] & 0xFF;
											meanArt = resultPressure[1] & 0xFF;
											break;
										}
									}
    					        	
    			        			// For every sensor id, byte 4 gives diastolic and byte 5 gives
    			        			// pulse rate, both unsigned.
    			        			resultPressure = ByteHelper.copyRange(packet, 4, 2);
    		    			    	
    			    		    	diastolic = resultPressure[0] & 0xFF;
    			    		    	pulseRate = resultPressure[1] & 0xFF;
				
                                	if (AppConfig.debug)
                                	{
	    			    		    	Log.d("MFC", "Syst: " + systolic + " Dia: " + diastolic + "  Bpm: " + pulseRate + "  Map: " + meanArt);
	    		    		    	}
			        		    	
			        		    	reading.setMonitorId(1);
			        		    	reading.setReading2(AppUtil.safeIntToString(pulseRate));
			        		    	reading.setReading3(AppUtil.safeIntToString(systolic));
			        		    	reading.setReading4(AppUtil.safeIntToString(diastolic));
			        		    	// reading1 carries meanArt, which is 0 unless the sensor id is
			        		    	// 20 or 29.
			        		    	reading.setReading1(AppUtil.safeIntToString(meanArt));

			        		    	break;
			        			}
			    			}
	                    }
		        		// A Reading is added only here, after a storage-result packet; clock and
		        		// storage-time packets add nothing themselves.
		        		if (reading != null) readings.add(reading);

	                	break;
	                }
                }
				// Advances a full packet even for codes not handled above, so their bytes are
				// consumed.
				index += 8;
			}	
			
			// Only a trailing packet that is not yet complete is kept for the next call.
			buffer = ByteHelper.copyFrom(data, index);
    	 } catch (Exception e) {
     		Log.e("MFC", "parseForaD15Data: parseData()", e);
     		
     		// On any error the buffered bytes are dropped so they are not parsed again, and null
     		// is returned.
     		buffer = new byte[0];
     		readings = null;
     	 }
    	
    	return readings;
    }
}
