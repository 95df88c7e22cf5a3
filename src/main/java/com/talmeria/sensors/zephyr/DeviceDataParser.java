/*
 * Decodes at most one packet from a single payload into a Reading, with nothing buffered between
 * calls. The sensor id picks the three prefix bytes and the packet length. The scan then slides
 * one byte at a time until a full packet with that prefix fits. Heart rate, a step count,
 * temperature, posture, an optional magnitude and a timestamp are then read at sensor-specific
 * offsets. Sensor ids other than 1 and 19 keep the default prefix and a length of 3, and every
 * field switch leaves their values at zero.
 */
package com.talmeria.sensors.zephyr;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;
import com.talmeria.util.ByteHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class DeviceDataParser 
{
    private static List<Byte> _bytes = new ArrayList<Byte>();	
	
	public static List<Reading> parse(BluetoothDevice2 source)
	{
        List<Reading> readings = new ArrayList<Reading>();
        
        byte[] currentData = ByteHelper.copyFrom(source.getPayload(), 0);
		if(currentData == null || currentData.length <= 0)
			return readings;
        
        byte packetPrefix_1 = 0x02;
        byte packetPrefix_2 = 0x20;
        byte packetPrefix_3 = 0x35;
        // number of bytes read from a packet, counted from its first prefix byte
        int packetLength = 3;
        
        switch(source.getSensorId())
        {
        	case 1:
        	{
                packetPrefix_2 = 0x20;
                packetPrefix_3 = 0x35;
                packetLength = 55;
                break;
        	}
        	case 19:
        	{
                packetPrefix_2 = 0x2B;
                packetPrefix_3 = 0x47;
                packetLength = 66;
        		break;
        	}
        }
           
        int idx = 0;
        // The bound keeps every offset read below inside the array: the largest offset is 54 for
        // sensor 1 (length 55) and 65 for sensor 19 (length 66).
        while (idx + packetLength <= currentData.length)
        {   
            if (currentData[idx] != packetPrefix_1 || currentData[idx + 1] != packetPrefix_2 || currentData[idx + 2] != packetPrefix_3)
            {
                idx++;
                continue;
            }

            int heartRate = 0;
            byte respirationRate = 0;
		
            switch(source.getSensorId())
            {
            	case 1: 
            	{
		            heartRate = AppUtil.bytesToShortLittleEndian(currentData[idx + 12], currentData[idx + 13]);
		            break;
            	}
            	case 19: 
            	{
            		respirationRate = currentData[idx + 40];
                    heartRate = AppUtil.bytesToShortLittleEndian(currentData[idx + 13], currentData[idx + 14]);
            		break;
            	}
            }
		
            // Heart rates above 220 are reported as 0.
            if (heartRate > 220)
                heartRate = 0;
            // For sensor 19 the heart rate is also reported as 0 when byte 40, read as a signed
            // byte, is below 100.
            if (source.getSensorId() == 19 && respirationRate < 100)
                heartRate = 0;
		
            int id = 0;		
		
            switch(source.getSensorId())
            {
            	case 1: 
            	{
                    id = AppUtil.bytesToShortLittleEndian(currentData[idx + 14], currentData[idx + 15]);
            		break;
            	}
            	case 19: 
            	{
                    id = AppUtil.bytesToShortLittleEndian(currentData[idx + 15], currentData[idx + 16]);
            		break;
            	}
            }
            // id / 10 is integer division before the cast, so 1234 gives 123 steps and the
            // rounding has no fraction to act on.
            int steps = AppUtil.roundToInt((double)(id / 10));
            
            double temp57 = 0;
            switch(source.getSensorId())
            {
            	case 1: 
            	{
                    temp57 = AppUtil.bytesToShortLittleEndian(currentData[idx + 16], currentData[idx + 17]);
            		break;
            	}
            	case 19: 
            	{
                    temp57 = AppUtil.bytesToShortLittleEndian(currentData[idx + 64], currentData[idx + 65]);
            		break;
            	}
            }
        
            // temp57 is a double, so this division keeps the fraction: a raw value of 365 gives
            // 36.5.
            double temp = AppUtil.roundToHundredths((double)(temp57 / 10));

              
            byte posture = 0;
            switch(source.getSensorId())
            {
            	case 1: 
            	{
                    posture = currentData[idx + 54];
            		break;
            	}
            	case 19: 
            	{
                    posture = currentData[idx + 27];
            		break;
            	}
            }
                
            int vMag = 0;
            int energy = 0;
            
            switch(source.getSensorId())
            {
            	case 1: 
            	{
                	break;
            	}         	
            	case 19: 
            	{
        		 	vMag = AppUtil.bytesToShortLittleEndian(currentData[idx + 38], currentData[idx + 39]);
        		 	// Energy comes from the same byte as respirationRate. For sensor 1 it stays 0,
        		 	// so vMag stays 0 and reading 5 is never set.
        		 	energy = currentData[idx + 40];
            		break;
            	}            	
            }
            if (energy < 100)
                vMag = 0;
   
            int year = 0;
            int month = 0;
            int day = 0;
            int hour = 0;
            int minutes = 0;
            int seconds = 0;
            int milli = 0;
            
        	switch(source.getSensorId())
            {
	        	case 1: 
	        	case 19: 
	        	{
	                year = AppUtil.bytesToShortLittleEndian(currentData[idx + 4], currentData[idx + 5]);
	                month = currentData[idx + 6];
	                day = currentData[idx + 7];
	                // milli is the time of day in milliseconds, which is split below into hours,
	                // minutes and seconds.
	                milli = AppUtil.bytesToIntLittleEndian(currentData[idx + 8], currentData[idx + 9], currentData[idx + 10], currentData[idx + 11]);
	        		break;
	        	}
            }
            
            // Example: 45,296,000 ms gives 12 h; the remainder of 2,096,000 gives 34 min, and the
            // 56,000 left gives 56 s.
            hour = milli / 3600000;
            minutes = (milli % 3600000) / 60000;
            seconds = ((milli % 3600000) % 60000) / 1000;

            // Starts from the current time, so the millisecond field comes from the clock rather
            // than from the packet.
            Calendar timestamp = Calendar.getInstance();
			timestamp.set(Calendar.YEAR, year);
			// The packet month is 1-based, while Calendar months start at 0.
			timestamp.set(Calendar.MONTH, month - 1);
			timestamp.set(Calendar.DAY_OF_MONTH, day);
			timestamp.set(Calendar.HOUR_OF_DAY, hour);
			timestamp.set(Calendar.MINUTE, minutes);
			timestamp.set(Calendar.SECOND, seconds);
			
			Reading item = new Reading();
			
			item.setPersonId(source.getPersonId());
			item.setSensorId(source.getSensorId());
			item.setManual(false);
			item.setReading1(AppUtil.formatOneDecimal(temp));
			item.setUnit1(0);
			item.setReading2(Integer.toString(heartRate));
			item.setReading3(Integer.toString(steps));
			if(vMag > 0)
				item.setReading5(Integer.toString(vMag));
			item.setReading7(Integer.toString(posture));
			item.setDateTime(timestamp);

			readings.add(item);

			// only the first packet in the payload is read
			break;
        }

        return readings;
	}
}
