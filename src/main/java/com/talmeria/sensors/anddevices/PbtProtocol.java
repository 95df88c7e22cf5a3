/*
 * Decodes one whole packet from a byte array at fixed offsets. createPacket fills the header with
 * type, device time, name and scale, then hands the bytes to parseWeight or parseBloodPressure
 * according to the type. Weight text that cannot be read throws out of createPacket, while
 * blood-pressure errors are caught and leave zero values.
 */
package com.talmeria.sensors.anddevices;

import android.util.Log;

import com.talmeria.util.AppUtil;
import com.talmeria.util.ByteHelper;

import java.util.Calendar;

/**
 * AND devices PBT protocol parser 
 */
public final class PbtProtocol {
    
    public static final int WEIGHT_PACKET_TYPE = (int) 0x0141;
    public static final int BLOOD_PRESSUE_PACKET_TYPE = (int) 0x02ff;
    
    public static PbtPacket createPacket(byte[] buf) {
        PbtPacket packet = new PbtPacket();
                
        PacketHeader header;
                
        header = new PacketHeader();
                
        // Type and year are two-byte little-endian fields at 6–7 and 9–10. Month through second
        // are single bytes at 11 to 15.
        int packetType = AppUtil.bytesToShortLittleEndian(buf[6], buf[7]);
        
        header.setType(packetType);
        
        int year = AppUtil.bytesToShortLittleEndian(buf[9], buf[10]);
        int month = buf[11];
        int day = buf[12];
        
        int hour = buf[13];
        int minute = buf[14];
        int sec = buf[15];
                        
        Calendar timestamp = Calendar.getInstance();
        
        // Calendar months are zero-based, hence month - 1. Milliseconds keep the value from the
        // current time.
        timestamp.set(year, month - 1, day, hour, minute, sec);
                
        header.setTimestamp(timestamp);
        
        String name = "";
        
        // Bytes 35 to 46 give a 12-character name, trimmed of padding spaces.
        for (int i = 35; i < 47; i++) {
            name += (char) buf[i];
        }
        
        header.setName(name.trim());
               
		switch (packetType) {
			case WEIGHT_PACKET_TYPE: {
				
				// For example, buf[57] = 10 gives 0.02*10 + 1.9 = 2.1 for weight and 0.03*10 + 2.3
				// = 2.6 for blood pressure.
				header.setScale(0.02 * buf[57] + 1.9);
				
				break;
			}
			case BLOOD_PRESSUE_PACKET_TYPE: {
				
				header.setScale(0.03 * buf[57] + 2.3);
				
				break;
			}
			default:
				break;
		}

        packet.header = header;
        
        switch (packet.header.getType()) {
			case WEIGHT_PACKET_TYPE:
			    packet.weight = parseWeight(buf);				                    	
				break;
        case BLOOD_PRESSUE_PACKET_TYPE:
        	// The blood-pressure parser gets only the 10 bytes starting at offset 60.
        	packet.bloodPressure = parseBloodPressure(ByteHelper.copyRange(buf, 60 , 10));
								
			break;

        default:
            Log.e("MFC", "PBTProtocol: createPBTPacket " + packet.header.getType());
        }
        
        return packet;
    }

	/**
	 * Reads the six chars at 64 to 69 as a decimal, so "072.40" gives 72.4, and surrounding spaces
	 * are ignored by Double.parseDouble. The unit is the chars at 70 and 71: "kg" in any case
	 * gives 0, anything else gives 1. A bad number throws NumberFormatException to the caller.
	 */
	private static WeightPacket parseWeight(byte[] buf) {
		
		WeightPacket w = new WeightPacket();
			
		String weight = "";
		
		for (int i = 64; i < 70; i++) {
		    weight += (char) buf[i];
		}
		
		w.setWeight(Double.parseDouble(weight));
		
		String unit = "";
		
		for (int i = 70; i < 72; i++) {
		    unit += (char) buf[i];
		}
		
		if (unit.equalsIgnoreCase("kg"))
		    w.setUnit(0);
		else
		     w.setUnit(1);
		
		return w;
	}

    /**
     * Reads the 10 bytes as five two-char hex pairs: marker, diastolic, systolic, pulse and mean
     * arterial. For example, "8046783C5A" gives flag true, systolic 0x78 = 120, diastolic 0x46 +
     * 120 = 190, pulse 60 and mean arterial 90.
     */
    private static BloodPressurePacket parseBloodPressure(byte[] buf) {
    	BloodPressurePacket bp = new BloodPressurePacket();
        try {
        	String result = "";
        	boolean isMmHg = false;
     		
    		for (int i = 0; i < 10; i++) {
    		    result += (char) buf[i];
    		}
            
            String first = result.substring(0, 2);
            
            if (first.equalsIgnoreCase("80"))
            	isMmHg = true;
            else
            	isMmHg = false;
        				
            String diastolicString = result.substring(2, 4);
            String systolicString = result.substring(4, 6);
            String pulseString = result.substring(6, 8);
            String meanArterialString = result.substring(8, 10);
            
            int diastolic = Integer.parseInt(diastolicString, 16);
    		
    		bp.setFlag(isMmHg);
    		bp.setSystolic(Integer.parseInt(systolicString, 16));    		
    		bp.setDiastolic(diastolic + bp.getSystolic());
    		bp.setPulse(Integer.parseInt(pulseString, 16));
    		bp.setMeanArterial(Integer.parseInt(meanArterialString, 16));
    	
        } catch (Exception e) {
            // A short array or a non-hex pair lands here, and every value not yet set stays 0.
            Log.e("MFC", "PBTProtocol:createBloodPressurePacket()", e);
        }
        return bp;
    }
}
