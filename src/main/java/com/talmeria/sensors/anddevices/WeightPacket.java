/*
 * Holds the weight value and the unit code (0 for kg, 1 for any other unit text) that
 * PbtProtocol.parseWeight decodes.
 */
package com.talmeria.sensors.anddevices;

final class WeightPacket {

	
	private double weight;
    private int unit;

    public WeightPacket() {
    }

    public final double getWeight() {
        return weight;
    }

    public final void setWeight(double weight) {
        this.weight = weight;
    }

    public final void setUnit(int unit) {
        this.unit = unit;
    }

    public final int getUnit() {
        return unit;
    }
	
}
