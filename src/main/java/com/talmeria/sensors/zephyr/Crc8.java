/*
 * Table-driven reflected CRC-8. The static block precomputes one entry per byte value using
 * constant 0x8C, and checksum folds each byte through the table starting from 0.
 */
package com.talmeria.sensors.zephyr;

public final class Crc8 
{
	private static int[] crcTable;
	
	static 
	{    	
		crcTable = new int[256]; 
		int maxWord = 1 << 8;
		int nextCRC;
		
        for (int dividend = 0; dividend < maxWord; dividend ++)
        {        	
        	nextCRC = dividend;
			for(int idx = 0; idx < 8; idx++)
			{
				if((nextCRC & 1) != 0)
	            {
	                nextCRC = (nextCRC >> 1) ^ 0x8C;
	            }
	            else 
	            	nextCRC >>= 1;        		
			}		
			crcTable[dividend] = nextCRC;
        }		
    }
	
    public static int checksum(byte[] packet)
    {
    	int crc = 0;
        for(byte b : packet)
        {         
            // & binds tighter than ^, so this is crc ^ (b & 0xFF), which keeps the index in 0..255
            // for negative bytes.
            crc = crcTable[(crc ^ b & 0xFF)];
        }
        return crc;
    }
}
