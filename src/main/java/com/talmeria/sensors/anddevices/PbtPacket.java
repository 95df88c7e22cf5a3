package com.talmeria.sensors.anddevices;

/**
 * Packet class, containing header, weight and blood pressure information
 */
final class PbtPacket {
	
	
	PacketHeader header;
    BloodPressurePacket bloodPressure;
    WeightPacket weight;

    /**
     * All three parts are created up front, so none is null even when the type is neither weight
     * nor blood pressure.
     */
    public PbtPacket() {
    	this.header = new PacketHeader();
    	this.bloodPressure = new BloodPressurePacket();
    	this.weight = new WeightPacket();
    }
}
