/*
 * Gathers Bluetooth payload chunks in a static buffer until PwrProtocolParser.parseData gives a
 * non-null result, then writes PWA1 to the device's output stream and empties the buffer. Both
 * methods are synchronized on the class, so calls that share the buffer run one at a time.
 */
package com.talmeria.sensors.polymap;

import android.util.Log;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.ByteHelper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PolymapLifeScanParser {

	private static byte[] receivedData = new byte[0]; // used to store data for cases when the data comes in multiple packets
	
	private static OutputStream outputStream;
	
//===============================================================================================================	
	 
	 public static synchronized List<Reading> emptyList() {
		 List<Reading> list = new ArrayList<Reading>();
		 
		 return list;
	 }
	
	public static synchronized List<Reading> parseData6(final BluetoothDevice2 bluetoothReading) {
		  List<Reading> readings = null;

		  try {
			  // Returns null only when there is no new payload and nothing buffered.
			  if ((bluetoothReading.getPayload() == null || bluetoothReading.getPayload().length == 0) && receivedData.length == 0) {
				  if (AppConfig.debug)
					  Log.d("MFC", "PolymapLifeScanParser: parseData: NO DATA");
				  
				  return readings;
			  }
			  
			  receivedData = ByteHelper.concat2(receivedData, bluetoothReading.getPayload());
			 
			 // Below 4 bytes the chunk stays buffered and null is returned.
			 if (receivedData.length < 4) {
				 if (AppConfig.debug)
					 Log.d("MFC", "PolymapLifeScanParser: parseData: not enough data return");	
				 
				 return readings;
			 }
			 
		         readings = PwrProtocolParser.parseData(receivedData, bluetoothReading);	         
		         	         
				 // Null from the protocol parser means the data is incomplete: the buffer is kept
				 // and an empty list is returned.
				 if (readings == null) {
					 if (AppConfig.debug)
						 Log.d("MFC", "PolymapLifeScanParser: Packet is not complete");
					 readings = new ArrayList<Reading>();
				 } else {
					 // all data received: send the PWA1 command and clear the buffer
					 outputStream = bluetoothReading.getOutputStream();
					 
				     outputStream.write("PWA1".getBytes());
				     // An empty list from the parser, as for an unknown header, also reaches here
				     // and discards the buffer.
				     receivedData = new byte[0];
				 }
	    } catch (final Exception e) {
        	Log.e("MFC", "PolymapLifeScanParser: parseData()", e);
        	// Any failure, including the write, drops the buffer.
        	receivedData = new byte[0];
	    }
	    
		return readings;
	}  
	  
}
