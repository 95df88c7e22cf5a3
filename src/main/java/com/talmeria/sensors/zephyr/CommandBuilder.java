package com.talmeria.sensors.zephyr;

import java.util.Calendar;

public final class CommandBuilder 
{
	/**
	 * Layout is 2, message id 7, data length 7, then seven data bytes (day, month, year low, year
	 * high, hour, minute, second), the CRC and 3.
	 */
	public static byte[] buildTimeSyncCommand()
	{
		Calendar currentTime = Calendar.getInstance();
 
        byte[] payload = new byte[12];      
		payload[0] = 2;
        payload[1] = 7;
		payload[2] = 7;   			
        payload[3] = (byte)currentTime.get(Calendar.DATE);
        // Calendar months are zero-based. The device gets 1..12.
        payload[4] = (byte)(currentTime.get(Calendar.MONTH) + 1);

        // The year is read from the Calendar, in the same time zone as the other fields.
        byte[] year = intToBytes(currentTime.get(Calendar.YEAR));
		// year is sent little endian
        payload[5] = year[3];
        payload[6] = year[2];
        payload[7] = (byte)currentTime.get(Calendar.HOUR_OF_DAY);
        payload[8] = (byte)currentTime.get(Calendar.MINUTE);
        payload[9] = (byte)currentTime.get(Calendar.SECOND);            	

        byte[] newVal = new byte[7];
        System.arraycopy(payload, 3, newVal, 0, 7);
		
		// the crc covers only the date and time bytes, starting at index 3
		payload[10] = (byte)Crc8.checksum(newVal);
        payload[11] = 3;
		
		return payload;
	}	    
	
    // big endian bytes of the value, using only as many low bytes as the value needs
    private static byte[] intToBytes(final int i) 
    {
        // Bytes needed including a sign bit, e.g. 300 (0x12C) gives (40 - 23) / 8 = 2, so bytes[2]
        // = 0x01 and bytes[3] = 0x2C. 0 and 1 both give one byte.
        int size = (40 - Integer.numberOfLeadingZeros(i < 0 ? ~i : i)) / 8;

        byte[] bytes = new byte[4];
        for (int x = 0; x < size; x++) 
        {
            bytes[(bytes.length - 1) - x] = (byte) (i >>> (8 * x));
        }
        return bytes;
    }	
	
	/**
	 * Sends id 0xBD with two data bytes holding 1 little endian, which is 1 then 0.
	 */
	public static byte[] buildQueryCommand()
	{
		byte[] payload = new byte[7];
		payload[0] = 2;
		payload[1] = (byte)0xBD;
		payload[2] = 2;
        
        byte[] intBytes = intToBytes(1);
        byte[] newVal = new byte[2];
        newVal[0] = intBytes[3];
        newVal[1] = intBytes[2];
        
        payload[3] = newVal[0];
        payload[4] = newVal[1];
        
        System.arraycopy(payload, 3, newVal, 0, 2);
		payload[5] = (byte)Crc8.checksum(newVal);
        payload[6] = 3;
		
		return payload;
	}

	/**
	 * Sends id 0xA4 with four data bytes: start and end, each 0 as two little-endian bytes.
	 */
	public static byte[] buildDataRequest()
	{
		byte[] payload = new byte[9];
		payload[0] = 2;
		payload[1] = (byte)0xA4;
		payload[2] = 4;   
		
		byte[] start = intToBytes(0);
        payload[3] = start[3];
        payload[4] = start[2];
        
        byte[] end = intToBytes(0);
        payload[5] = end[3];
        payload[6] = end[2];
        
        byte[] newVal = new byte[4];
        System.arraycopy(payload, 3, newVal, 0, 4);
		payload[7] = (byte)Crc8.checksum(newVal);
        payload[8] = 3;
		
		return payload;
	}
}
