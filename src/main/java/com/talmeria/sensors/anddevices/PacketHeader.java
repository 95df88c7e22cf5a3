/*
 * Holds the type, device timestamp, scale and name that PbtProtocol.createPacket reads from fixed
 * header offsets. ANDDevicesParser chooses fields by the type and uses the timestamp as the
 * reading time.
 */
package com.talmeria.sensors.anddevices;

import java.util.Calendar;

/**
 * Packet header class, containing packet type, scale, timestamp and name fields
 */
final class PacketHeader {
	
	    /**
	     * Compared with PbtProtocol.WEIGHT_PACKET_TYPE and BLOOD_PRESSUE_PACKET_TYPE.
	     */
	    private int type;
	    private double scale;
	    private Calendar timestamp;
	    private String name;

	    public final int getType() {
	        return type;
	    }

	    public final void setScale(double scale) {
	        this.scale = scale;
	    }

	    public final void setType(int type) {
	        this.type = type;
	    }

	    public final Calendar getTimestamp() {
	        return timestamp;
	    }

	    public final void setName(String name) {
	        this.name = name;
	    }

	    public PacketHeader() {
	    }

	    public final void setTimestamp(Calendar timestamp) {
	        this.timestamp = timestamp;
	    }

}
