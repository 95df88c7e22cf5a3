/*
 * Builds command frames. Each frame is bytes 2, 67 and 86, then a two-letter command name,
 * optional data text, end byte 3 and one XOR checksum byte. The public methods differ only in the
 * command name and the data.
 */
package com.talmeria.sensors.vitalograph;

import com.talmeria.util.ByteHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class VitalographCommands 
{
	public static byte[] buildDeviceInfoCommand()
	{
		return buildFrame("DI", null);
	}
	
	private static byte[] buildFrame(String commandName, String data)
	{
		byte[] frame = new byte[0];
		frame = ByteHelper.concat2(frame, new byte[] { 2 });
		frame = ByteHelper.concat2(frame, new byte[] { 67 });
		frame = ByteHelper.concat2(frame, new byte[] { 86 });
		frame = ByteHelper.concat2(frame, commandName.getBytes());
		if(data != null)
		{	
			frame = ByteHelper.concat2(frame, data.getBytes());
		}
		frame = ByteHelper.concat2(frame, new byte[] { 3 });
		
		// XOR checksum over the whole frame
		int value = 0;
	    for (int idx = 0; idx < frame.length; idx++) 
	    	value ^= frame[idx];	    
		// The XOR covers the leading 2 and the end byte 3; the cast keeps the low 8 bits.
		frame = ByteHelper.concat2(frame, new byte[] { (byte)value });
		return frame;
	}
	
	public static byte[] buildExportCommand()
	{
		return buildFrame("XR", null);		
	}

	public static byte[] buildSetTimeCommand()
	{
		Date currentTime = Calendar.getInstance().getTime();
		// Local time in the default time zone, written as six two-digit fields separated by
		// spaces, 17 characters in all.
		SimpleDateFormat sdf = new SimpleDateFormat("yy MM dd HH mm ss");
		String formattedDate = sdf.format(currentTime);
	
		return buildFrame("ST", formattedDate);		
	}
	
}
