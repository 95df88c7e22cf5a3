/*
 * Static helpers for raw sensor bytes: joining two bytes into an unsigned 16-bit value, taking a
 * bit field from an int, reading a little-endian unsigned 32-bit value, and copying or joining
 * arrays. The copy and join helpers log failures and return an empty array instead of throwing.
 */
package com.talmeria.util;

import android.util.Log;

public final class ByteHelper {
	
	/**
	 * Masking with 0xFF stops sign extension, so hi 0x12 and lo 0xFE (-2 as a byte) give 0x12FE
	 * rather than a negative int.
	 */
	public static final int combineBytes(byte hi, byte lo) {
		return (((hi & 0xFF) << 8) |
				 (lo & 0xFF));
	}

	/**
	 * Returns bits offset through length, inclusive, moved down to bit 0. The left shift drops the
	 * bits above length, and the unsigned right shift fills with zeros; for example, 0xB4 with
	 * offset 2 and length 3 gives 1.
	 */
	public static int extractBits(int sourceByte, int offset, int length) {
		return ((sourceByte << (31 - length)) >>> (31 - length + offset));
	} 
	   
	/**
	 * buffer[0] is the lowest byte and the sum is a long, so bytes 01 00 00 80 give 2147483649,
	 * not a negative value.
	 */
	public static long readUInt32LE(byte[] buffer) {
		return (buffer[0] & 0xFFL) +
		       ((buffer[1] & 0xFFL) << 8) +
		       ((buffer[2] & 0xFFL) << 16) +
		       ((buffer[3] & 0xFFL) << 24);
	}
	
	public static byte[] copyFrom(byte[] source, int offset) {
		return copyRange(source, offset, source.length - offset);
	}

	public static byte[] copyRange(byte[] source, int offset, int length) {
		byte[] array;

		try {
			if (source.length < length) {
				Log.e("MFC", "ByteHelper:copyArray(): array.length < length");
				array = new byte[source.length];
				System.arraycopy(source, offset, array, 0, source.length);
			} else {
				array = new byte[length];
				System.arraycopy(source, offset, array, 0, length);
			}
		} catch (Exception ex) {
			Log.e("MFC", "ByteHelper:copyArray(): error");
			Log.e("MFC", "array length: " + source.length);
			Log.e("MFC", "offset: " + offset);
			Log.e("MFC", "length: " + length);
			Log.e("MFC", "ByteHelper:copyArray(): " + ex.getMessage());
			array = new byte[0];
		}
		return array;
	}

	/**
	 * Method to concat 2 byte arrays
	 * @param input1 Array 1
	 * @param input2 Array 2
	 * @return concatenated array
	 */
	public static synchronized byte[] concat2(byte[] input1, byte[] input2) {
		byte[] result;
		try {
			if (input1 == null && input2 == null) {
				result = new byte[0];
			} else if ((input1 == null || input1.length == 0) && input2 != null) {
				// Returns the other input array itself, not a copy.
				result = input2; 
			} else if ((input2 == null || input2.length == 0) && input1 != null) {
				result = input1; 
			} else if (input1 != null && input2 != null){
				result = new byte[input1.length + input2.length];
				System.arraycopy(input1, 0, result, 0, input1.length);
				System.arraycopy(input2, 0, result, input1.length, input2.length);
			} else {
				result = new byte[0];
			} 
		} catch (Exception e) {
			if (AppConfig.DEBUG) Log.e("MFC", "ByteHelper:concat() ", e);
			result = new byte[0];
		}
		return result;
	}
}
