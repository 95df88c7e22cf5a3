/*
 * Holds the header fields that PwrProtocolParser.parseData decodes from the first 54 bytes of a
 * packet. The parser fills it through the setters and reads back only the device type, which
 * decides how the rest of the packet is parsed. toString renders all fields as a block of name =
 * value lines.
 */
package com.talmeria.sensors.polymap;

import java.text.SimpleDateFormat;
import java.util.Calendar;

final class PacketHeader {
	
	private String serialNumber;

	private Calendar measurementDateTime;
	
	/**
	 * Byte 0 of the packet, set only when that byte equals 2.
	 */
	private int packetType;
	
	/**
	 * Zero when the packet did not start with type 2, which the parser treats as a header error.
	 */
	private int deviceType;
	
	private String batteryLevel;
	private int packetLength;

	// =====================================================================================================================
	
	public PacketHeader() {}
	
	public final int getDeviceType() {
		return this.deviceType;
	}
	
	public final void setPacketType(int packetType) {
		this.packetType = packetType;
	}
	
	public final void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	public final void setMeasurementDateTime(Calendar measurementDateTime) {
		this.measurementDateTime = measurementDateTime;
	}
	
	public final void setDeviceType(int deviceType) {	
		this.deviceType = deviceType;
	}

	public final void setBatteryLevel(String batteryLevel) {
		this.batteryLevel = batteryLevel;
	}
	
	public final void setPacketLength(int packetLength) {
		this.packetLength = packetLength;
	}
	
	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("=======================================");
		sb.append("\n");
		
		sb.append("packetType = ").append(this.packetType).append("\n");
		sb.append("deviceType = ").append(this.deviceType).append("\n");
		sb.append("packetLength = ").append(this.packetLength).append("\n");
		
		// measurementDateTime must already be set, since getTime() is called on it directly.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		
		sb.append("measurementDateTime = ").append(sdf.format(this.measurementDateTime.getTime())).append("\n");
		sb.append("transmissionDateTime = not used").append("\n");
		sb.append("remoteBluetoothClient = not used").append("\n");		

		sb.append("serialNumber = ").append(this.serialNumber).append("\n");		
		
		sb.append("batteryLevel = ").append(this.batteryLevel).append("\n");		
		
		sb.append("=======================================");
		sb.append("\n");
		
		return sb.toString();
	}

}
