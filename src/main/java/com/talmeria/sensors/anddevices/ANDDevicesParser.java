/*
 * Handles the byte exchange with a weighing or blood-pressure device. Payload bytes build up in a
 * static buffer, and parseData3 either finishes the device's configuration handshake or, once a
 * whole packet has arrived, acknowledges it and turns it into one Reading. The device's output
 * stream is stored in a static field so isConfigurationCompleted2 can answer the device. Every
 * path that consumes bytes empties the shared buffer. parseData3 is synchronized because both
 * static fields are shared across calls.
 */
package com.talmeria.sensors.anddevices;

import android.util.Log;

import com.talmeria.data.Reading;
import com.talmeria.data.BluetoothDevice2;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.ByteHelper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class ANDDevicesParser {
	
	/**
	 * Holds bytes not yet consumed. It is emptied after a parsed packet, after every configuration
	 * check and after any exception.
	 */
	private static byte[] buffer = new byte[0];
	private static OutputStream os;
	
	public synchronized static List<Reading> parseData3(BluetoothDevice2 dev ) {
		
		List<Reading> l = new ArrayList<Reading>();
		
		try {
			
			// Returns an empty list at once when no new bytes came and nothing is waiting.
			if( (dev.getPayload() == null || dev.getPayload().length == 0) && buffer.length == 0) {
				if(AppConfig.debugEnabled) Log.d ("MFC", "ANDDevicesParser: parseData: NO DATA");
				return l;
			}
			
			buffer = ByteHelper.concat2(buffer, dev.getPayload());
						
			if (buffer.length < 4) {
				if(AppConfig.debugEnabled) Log.d ("MFC", "ANDDevicesParser: parseData: not enough data return");
				return l;
			}
			
			// This must be set before the configuration check, because isConfigurationCompleted2
			// writes its answers to this stream.
			os = dev.getOutputStream();
			
			if(AppConfig.debugEnabled) Log.d ("MFC", "ANDDevicesParser: ConfigureMode: " + dev.isConfigureMode());
			
			// In configure mode a result comes only when the check succeeds. Otherwise the list is
			// empty, and the check has already emptied the buffer, so the next chunk starts
			// afresh.
			if (dev.isConfigureMode() && isConfigurationCompleted2()) {
				
				if(AppConfig.debugEnabled) Log.d ("MFC", "ANDDevicesParser: Configure mode");
				
				dev.setConfigureMode(false);
				
				Reading r = new Reading();
				
				r.setPersonId(dev.getPersonId());
				r.setSensorId(dev.getSensorId());
				r.setTest(true); //Sensor configured
								
				l.add(r);
				
				if(AppConfig.debugEnabled) Log.d ("MFC", "ANDDevicesParser: Finished configure mode.");
				
			} else if (!dev.isConfigureMode()) {
				
				if(AppConfig.debugEnabled) Log.d ("MFC", "ANDDevicesParser: Reading mode");
				
				// A packet can come in several chunks: createPacket reads up to byte 71 of a weight
				// packet and byte 69 of a blood-pressure packet, so the bytes wait until those are
				// here, and only then is the device answered.
				if (buffer.length < 8 || buffer.length < (AppUtil.bytesToShortLittleEndian(buffer[6], buffer[7]) == PbtProtocol.WEIGHT_PACKET_TYPE ? 72 : 70)) {
					return l;
				}
				
				// The device is answered after a 250 ms pause and before the packet is decoded;
				// the pause runs while the class lock is held.
				Thread.sleep(250);
				
				os.write("PWA1".getBytes());
				
				// The whole buffer is parsed as one packet at fixed offsets.
				PbtPacket packet = PbtProtocol.createPacket(buffer);
								
				Reading r = new Reading();
								
				// monitorId tells a weight Reading (0) from a blood-pressure one (1). An unknown
				// type is logged, yet a Reading carrying only the packet timestamp is still added.
				switch (packet.header.getType()) {
				
					case PbtProtocol.WEIGHT_PACKET_TYPE:
						
						r.setMonitorId(0);
						r.setPersonId(dev.getPersonId());
						r.setSensorId(dev.getSensorId());
						// The weight goes out as Double.toString text, for example 72.4 becomes
						// "72.4", with unit 0 for kg and 1 otherwise.
						r.setReading1(Double.toString(packet.weight.getWeight()));
						r.setUnit1(packet.weight.getUnit());
						break;
					case PbtProtocol.BLOOD_PRESSUE_PACKET_TYPE:
						
						r.setMonitorId(1);
						r.setPersonId(dev.getPersonId());
						r.setSensorId(dev.getSensorId());
						r.setReading1(AppUtil.safeIntToString(packet.bloodPressure.getMeanArterial()));
						r.setReading2(AppUtil.safeIntToString(packet.bloodPressure.getPulse()));
						r.setReading3(AppUtil.safeIntToString(packet.bloodPressure.getDiastolic()));
						r.setReading4(AppUtil.safeIntToString(packet.bloodPressure.getSystolic()));
						break;
					default:
						Log.e("MFC", "Wrong packet header: " + packet.header.getType());
				}
				
				r.setDateTime(packet.header.getTimestamp());
				l.add(r);
				// Any bytes past the decoded packet are dropped along with the rest of the buffer.
				buffer= new byte[0];
			}
			
		} catch(Exception ioe) {
			
            Log.e ("MFC", "ANDDevicesParser: parseData()", ioe);           
            // A decode error, a write error or an interrupted sleep all end here, and the buffered
            // bytes are dropped.
            buffer= new byte[0];
		}
		
		return l;
	}
	
	/**
	 * Picks the handshake step from the buffer length and answers the device. Exactly 4 bytes must
	 * read "PWC1" in any case to count as done. Exactly 6 bytes get a 91-byte date and time
	 * command. Any other length gets "PWA2". Only the 4-byte case can return true, and finally
	 * always empties the buffer.
	 */
	private static boolean isConfigurationCompleted2() {

		boolean retVal = false;
		
		try { 
			String confirmationPacket = new String(buffer);
			
			if(AppConfig.debugEnabled) Log.d("MFC", "isConfigurationCompleted(): buffer length: " + buffer.length);
			
			// Sleeps while the caller still holds the class lock.
			Thread.sleep(250);
			
			if(buffer.length == 4) {
				
				if(AppConfig.debugEnabled) Log.d("MFC", "isConfigurationCompleted(): Confirmation packet: " + confirmationPacket) ;
				
				retVal = confirmationPacket.equalsIgnoreCase("PWC1");
			
			} else if (buffer.length == 6) {
				
				if(AppConfig.debugEnabled) {
					Log.d("MFC", "isConfigurationCompleted(): Before setDateTimeConfiguration PWRQCF " + confirmationPacket.equalsIgnoreCase("PWRQCF"));			
				}
				
				// Bytes not set here stay zero. The year's two bytes go into 63 and 64 in swapped
				// order, followed by one byte each for month through second.
				byte[] cmd = new byte[91];
                cmd[0] = (byte) 0x00;
                cmd[21] = (byte) 0x00;
                cmd[62] = (byte) 0x01;
                
               Calendar calendar = Calendar.getInstance();
                byte[] yeardata = AppUtil.intToHexBytes(calendar.get(Calendar.YEAR));
                
                cmd[63] = yeardata[1]; // year 	
                cmd[64] = yeardata[0];
                // Calendar.MONTH is zero-based, so March reads 2 and is sent as 3.
                cmd[65] = (byte) (calendar.get(Calendar.MONTH) + 1); // month
                cmd[66] = (byte) calendar.get(Calendar.DAY_OF_MONTH); // day
                cmd[67] = (byte) calendar.get(Calendar.HOUR_OF_DAY); // hour
                cmd[68] = (byte) calendar.get(Calendar.MINUTE); // min
                cmd[69] = (byte) calendar.get(Calendar.SECOND); // sec
                os.write(cmd);
				os.flush();			
			} else {
			
				Log.d("MFC", "Before setDataAcceptedAndEnterConfigureMode");
				os.write("PWA2".getBytes());
				os.flush();			
				Log.d("MFC", "After setDataAcceptedAndEnterConfigureMode");
			} 
		} catch (Exception e) {
			Log.e("MFC", "ANDDevicesParser: isConfigurationCompleted(): ", e);
		} finally {
			if(AppConfig.debugEnabled) Log.d("MFC", "isConfigurationCompleted(): Empty the buffer");
			buffer = new byte[0];
		}
	
		return retVal;
			
	}
}
