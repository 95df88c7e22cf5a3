/*
 * Collects device payloads in a static buffer. Once 53 or more bytes have gathered, it splits the
 * text on byte 2 and turns each piece containing "TD" and byte 3 into a Reading. parseData8 is
 * synchronized because the buffer and the current source are static fields that parseRecords and
 * parseRecord read and replace. parseRecord takes the person, sensor and test-mode values from
 * that stored source, so it must run after parseData8 sets it.
 */
package com.talmeria.sensors.vitalograph;

import android.util.Log;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.ByteHelper;

import java.util.ArrayList;
import java.util.List;

public final class VitalographParser 
{
	private static byte[] buffer;
	private static BluetoothDevice2 source;
	
	public static synchronized List<Reading> parseData8(BluetoothDevice2 deviceData)
	{
		List<Reading> readings = new ArrayList<Reading>();
	
		try 
		{
			if ((deviceData.getPayload() == null || deviceData.getPayload().length == 0) && buffer.length == 0)
			{
				if (AppConfig.debugLogging) Log.d("MFC", "parseVitalographData: parseData: NO DATA");
				return readings;
			}

			source = deviceData;
			
			buffer = ByteHelper.concat2(buffer, deviceData.getPayload());
	        // Below 53 bytes the data is kept for the next call, and no record is attempted.
	        if (buffer.length < 53)
	        {
	            if (AppConfig.debugLogging) Log.d("MFC", "parseVitalographData: parseData: not enough data return");
	            return readings;
	        }
	        
			readings = parseRecords(buffer);
		} 
		catch (Exception ex) 
		{
			Log.e("MFC", "parseVitalographData: parseData()", ex);
			// Any failure drops everything buffered, so the next payload starts fresh.
			buffer = new byte[0];
		}
	
		return readings;
	}
	
	private static List<Reading> parseRecords(byte[] buffer)
	{
        List<Reading> readings = new ArrayList<Reading>();

        String text = new String(buffer);

        String tokenSeparator = new String(new byte[] { 2 });
    	String tokenDelim = new String(new byte[] { 3 });

    	// split the buffer into tokens using the seperator.  Each token should be a data record.
        String[] tokens = text.split(tokenSeparator);
        for (String record : tokens)
        {
        	// A piece without byte 3 is incomplete and is not parsed here; the carry-over below
        	// keeps it if it is the last piece.
        	if(record.contains("TD") && record.contains(tokenDelim))
        	{
        		readings.add(parseRecord(record));
        	}
        }
        
        // A last record without its end byte is carried into the next call; the rest is cleared.
        int last = text.lastIndexOf(tokenSeparator);
        // Example: if the text holds one finished record followed by byte 2 and two more
        // characters, the last byte 2 has no byte 3 after it, so those three characters become the
        // new buffer. If the text ends with a complete record, the buffer is emptied.
        VitalographParser.buffer = (last >= 0 && text.indexOf(tokenDelim, last) < 0)
        		? text.substring(last).getBytes() : new byte[0];
        return readings;
    }    
    
    private static Reading parseRecord(String recordString)
    {
    	Reading reading = new Reading();
		reading.setPersonId(source.getPersonId());
		reading.setSensorId(source.getSensorId());
		reading.setMonitorId(8);
		reading.setManual(false);
    	
        try 
        {		          	
        	int dataStartingPosition = recordString.indexOf("TD") + 2;
        	String dataString = recordString.substring(dataStartingPosition);
 
        	// start number (10 chars)
        	dataString.substring(0, 10);   
        	// encoded weight (3 chars)
        	String tempWeight = dataString.substring(10, 13);           	
        	// encoded bmi (3 chars)
        	String tempBmi = dataString.substring(13, 16);
        	// standing height reference (3 chars)
        	String tempSHRef = dataString.substring(16, 19);
        	// encoded standing height (3 chars)
        	String tempSH = dataString.substring(19, 22);
        	// body type (3 chars)
        	String bodyType = dataString.substring(28, 31);
        	// gender (3 chars)
        	String gender = dataString.substring(31, 34);
        	
            long weight = Long.parseLong(tempWeight);
            long standingHeightRef = Long.parseLong(tempSHRef);
           
            reading.setReading1(tempBmi);
            // The weight digits are hundredths, so "725" becomes 7.25; the standing height
            // reference below is scaled the same way.
            reading.setReading2(AppUtil.doubleToStringRounded((double)weight / 100, 2));
            reading.setReading8(tempSH);
            reading.setReading3(AppUtil.doubleToStringRounded((double)standingHeightRef / 100, 2));
            reading.setReading5(bodyType);
            reading.setReading6(gender);
                        
			reading.setTest(source.isConfigureMode());
        }
        catch (Exception ex) 
        {
            // On a short record or non-numeric digits the reading is still returned, holding only
            // the fields set before the failure and not the test flag.
            Log.e("MFC", "parseVitalographData: processAutomaticSingleTestData()", ex);
        }
        

        return reading;
    }
}
