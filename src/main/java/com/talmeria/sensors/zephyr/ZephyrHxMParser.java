/*
 * Collects payloads in a static buffer and, once at least 59 bytes are present, scans for packets
 * that start with bytes 2, 38, 55. Each packet becomes a Reading with heart rate, breathing rate,
 * temperature, a magnitude and the sequence step since the previous packet. The step is measured
 * against AppConfig.lastSequence, a global value shared with resetTimeBase, which makes the next
 * packet its own base.
 */
package com.talmeria.sensors.zephyr;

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

// This class parses and returns various information from the HxM device
public final class ZephyrHxMParser 
{	
    /**
     * Shared across calls and emptied after every scan once 59 bytes are present, except for a
     * trailing partial packet. Other bytes carry over only while fewer have arrived.
     */
    private static byte[] buffer = new byte[0];
		
	public static List<Reading> parse(BluetoothDevice2 source)
	{				
		List<Reading> readings = new ArrayList<Reading>();
		
        try 
        {
	        buffer = ByteHelper.concat2(buffer, source.getPayload());
	        if (buffer != null && buffer.length >= 59) 
	        {

	            for (int i = 0; i < buffer.length; i++)
	            {
	                // A prefix that starts within 54 bytes of the end cannot yet hold byte 54, so
	                // it is kept as the new buffer and the readings found so far are returned.
	                // Prefix bytes past the end count as matching, so a trailing 2, or 2 followed
	                // by 38, is kept too.
	                if (i + 54 >= buffer.length && buffer[i] == 2
	                        && (i + 1 >= buffer.length || buffer[i + 1] == 38)
	                        && (i + 2 >= buffer.length || buffer[i + 2] == 55))
	                {
	                    buffer = Arrays.copyOfRange(buffer, i, buffer.length);
	                    return readings;
	                }
	                if (i + 2 < buffer.length && buffer[i] == 2 && buffer[i + 1] == 38 && buffer[i + 2] == 55)
	                {       	
	                    int heartrate = AppUtil.toUnsignedByte(buffer[i+12]);	

	                    // These are fixed-point values: a raw breath value of 320 gives 20.0, and
	                    // a raw temperature value of 256 gives 3.6.
	                    double breathRate = AppUtil.toUnsignedShort(buffer[i+51], buffer[i+50]) / 16.0;
	                    double temp = (AppUtil.toUnsignedShort(buffer[i+53], buffer[i+52]) / 256.0 * 3.6);

	                    int sequence = AppUtil.toUnsignedByte(buffer[i+54]);
	                	
	                    int vMag = AppUtil.toUnsignedByte(buffer[i+11]);
	                	
	                	Reading item = new Reading();
	        			item.setPersonId(source.getPersonId());
	        			item.setSensorId(source.getSensorId());
	        			item.setManual(false);	        			
	        			
	        			item.setDateTime(Calendar.getInstance());
	        			item.setReading2(AppUtil.safeIntToString(heartrate));
	        			item.setReading3(AppUtil.doubleToStringRounded(breathRate, 2));
	        			item.setUnit3(0);
	        			item.setReading8(AppUtil.doubleToStringRounded(temp, 2));
	        			
	        			int timeBase = AppConfig.lastSequence;
	        			if(AppConfig.sequenceReset)
	        			{
	        				AppConfig.sequenceReset = false;
	        				timeBase = sequence;
	        			}
	        			
	        			// the sequence number wraps around at 128
	        			int timeDelta = 0;      			
            			// Example: a base of 120 and a sequence of 5 give 128 - 120 + 5 = 13.
            			if(sequence < timeBase)
        					timeDelta = 128 - timeBase + sequence;
            			else 
            				timeDelta = sequence - timeBase;
            			// Updated for every packet, so each delta is measured from the packet
            			// before it, across calls too.
            			AppConfig.lastSequence = sequence;

            			item.setReading6(Integer.toString(timeDelta));
	        			item.setReading7(AppUtil.safeIntToString(vMag));
	        			
	        			readings.add(item);	               	
	                    i += 59;
	                }
	            }

	            buffer = ByteHelper.copyRange(buffer, 0, 0);		
		            
	        } 
        }
        catch (Exception ex) 
        {            
            Log.e("MFC", "ZephyrHxMParser: parseData() " + ex.getMessage());
            // Readings decoded before the failure are still returned below.
            buffer = ByteHelper.copyRange(buffer, 0, 0);
        }
        
        return readings;		
	}
	
	public static void resetTimeBase()
	{
		AppConfig.sequenceReset = true;
	}
}
