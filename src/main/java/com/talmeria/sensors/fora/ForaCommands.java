/*
 * Builds fixed-format Fora request packets and decodes the date and time fields of Fora reply
 * packets. Each get*Command method sets start byte 0x51 and a command byte and leaves four zero
 * bytes. It passes them to buildPacket, which appends 0xA3 and a one-byte checksum to make an
 * 8-byte packet. parseDateTime reads bytes 2-3 for the date and bytes 4-5 for the time of an
 * 8-byte reply, and the Fora parsers call it for clock and storage-time replies.
 */
package com.talmeria.sensors.fora;

import android.util.Log;

import com.talmeria.util.ByteHelper;
import com.talmeria.util.AppConfig;

import java.util.Calendar;

public final class ForaCommands {
	
	/**
	 * Converts the date and time bytes of a Fora packet into a Calendar.
	 * @param data the packet
	 * @return Calendar
	 */
	public static Calendar parseDateTime(byte[] data) {
		// Bytes 2-3 carry the date. Byte 3 holds the year offset in its upper seven bits and the
		// month's high bit in bit 0. Byte 2 holds the month's low three bits in its top bits and
		// the day in its low five.
		byte[] dateData = ByteHelper.copyRange(data, 2, 2);
		dateData[0] = (byte) (dateData[0] & 0xFF);
		dateData[1] = (byte) (dateData[1] & 0xFF);
		
		int byteOne = (int) dateData[1];
		int byteTwo = (int) dateData[0];

		int year = Math.abs((byteOne >>1)) + 2000;

		// the month is split over both date bytes
		byteOne = Math.abs((byteOne & 1) << 3);
		// The shift is arithmetic on a sign-extended byte, so a set high bit gives -4..-1. Adding
		// 8 restores the top three bits: for example 0xAF gives -3 + 8 = 5.
		byteTwo = byteTwo >>5;

		if (byteTwo < 0)
			byteTwo = byteTwo + 8;
		
		// Example: byte 3 = 0x1A and byte 2 = 0xAF give year 13 + 2000 = 2013, month 0 + 5 = 5 and
		// day 15.
		int month = byteOne + byteTwo;
		int date  = Math.abs((dateData[0] & 31));
		
		// Byte 4 holds the minute in its low six bits and byte 5 holds the hour in its low five.
		byte[] timeData = ByteHelper.copyRange(data, 4, 2);
		
		int hour  = Math.abs((timeData[1] & 31));
		int min   = Math.abs((timeData[0] & 63));
		Calendar mCal = Calendar.getInstance();
		
    	try {
	   		// Calendar months are zero-based, hence month-1. Milliseconds keep the value from
	   		// getInstance because this set call does not touch them.
	   		mCal.set(year, month-1, date, hour, min, 0);
	   		
			if (AppConfig.debug) 
				Log.d("MFC", "ForaParser:getDateTime: " + mCal.getTime().toLocaleString());
    	} catch (Exception e) {
    		Log.e("MFC", "ForaParser:getDateTime()", e);
    	}

    	// The calendar is returned even when an exception was logged above.
    	return mCal;
	}

	/**
	 * Command byte 0x23 (35) matches the clock reply code the parsers handle, and the packet built
	 * is 51 23 00 00 00 00 A3 17.
	 */
	public static byte[] getClockCommand() {
        byte[] part1 = new byte[1];
        part1[0] = (byte) 0x51;
        byte[] part2 = new byte[1];
        part2[0] = (byte) 0x23; //"#"                    
        byte[] part3 = new byte[1];
        byte[] part4 = new byte[1];
        byte[] part5 = new byte[1];
        byte[] part6 = new byte[1];
        return buildPacket(part1, part2, part3, part4, part5, part6);
	}

    /**
     * Joins the six one-byte parts and appends 0xA3. It then appends a checksum byte equal to the
     * low 8 bits of the unsigned sum of those seven bytes, giving 8 bytes in all.
     */
    private static byte[] buildPacket(byte[] part1, byte[] part2, byte[] part3,
            byte[] part4, byte[] part5, byte[] part6) {
        byte[] part = ByteHelper.concat2(new byte[0], part1);
        part = ByteHelper.concat2(part, part2);
        part = ByteHelper.concat2(part, part3);
        part = ByteHelper.concat2(part, part4);
        part = ByteHelper.concat2(part, part5);
        part = ByteHelper.concat2(part, part6);
        // final A3
        byte[] packet = ByteHelper.concat2(part, new byte[] { (byte) 0xA3 });
        
        // calculate checksum
        int i = 0;
        // Example for the clock command: 0x51 + 0x23 + 0xA3 = 81 + 35 + 163 = 279, and 279 mod 256
        // = 23 (0x17).
        for (int j = 0; j < packet.length; j++) {
            i += (int) packet[j] & 0xFF;
        }
        
        // The byte cast and the 0xFF mask both keep only the low 8 bits, so a sum above 255 simply
        // wraps.
        i = (byte) i;
        byte[] cs = new byte[1];
        cs[0] = (byte) (i & 0xFF);
        
        // final packet
        return ByteHelper.concat2(packet, cs);
    }

    /**
     * Same layout with command byte 80 (0x50). The checksum is 81 + 80 + 163 = 324, whose low byte
     * is 68 (0x44).
     */
    public static byte[] getStatusCommand() {
        byte[] part1 = new byte[1];
        part1[0] = (byte) 0x51;
        byte[] part2 = new byte[1];
        part2[0] = (byte) 80;
        byte[] part3 = new byte[1];
        byte[] part4 = new byte[1];
        byte[] part5 = new byte[1];
        byte[] part6 = new byte[1];
        return buildPacket(part1, part2, part3, part4, part5, part6);
       
    }
	/**
	 * Command byte 37 matches the storage-time reply code both parsers handle, and its checksum
	 * byte is 81 + 37 + 163 = 281 mod 256 = 25.
	 */
	public static byte[] getStorageTimeCommand() {
	    byte[] part1 = new byte[1];
	    part1[0] = (byte) 0x51;
	    byte[] part2 = new byte[1];
	    part2[0] = (byte) 37;
	    byte[] part3 = new byte[1];
	    byte[] part4 = new byte[1];
	    byte[] part5 = new byte[1];
	    byte[] part6 = new byte[1];
	    return buildPacket(part1, part2, part3, part4, part5, part6);
	}
	
	/**
	 * Command byte 38 matches the storage-result reply code, and its checksum byte is 26.
	 */
	public static byte[] getStorageResultCommand() {
	    byte[] part1 = new byte[1];
	    part1[0] = (byte) 0x51;
	    byte[] part2 = new byte[1];
	    part2[0] = (byte) 38;
	    byte[] part3 = new byte[1];
	    byte[] part4 = new byte[1];
	    byte[] part5 = new byte[1];
	    byte[] part6 = new byte[1];
	    return buildPacket(part1, part2, part3, part4, part5, part6);
	}
}
