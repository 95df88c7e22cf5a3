/*
 * Holds one measurement group: body-composition values, systolic and diastolic pressure, pulse, a
 * timestamp and a group id. All values are set once in the constructor and are read through
 * getters, since the class has no setters.
 */
package com.talmeria.withings;

public final class BloodPressureReading {
	
	private long timestamp;
	private float weight;
	private int height;
	private float fatFreeMass;
	private float fatRatio;
	private float fatMass;
	private int status;
	private long groupId;
	// blood pressure values
	private int systolic;
	private int diastolic;
	private int pulse;
	

	/**
	 * The parameters take fatMass before fatRatio, which is not the field order, so callers
	 * passing arguments by position must follow this signature. Status is not a parameter.
	 */
	public BloodPressureReading(long timestamp, float weight, int height,
			float fatFreeMass, float fatMass, float fatRatio, int systolic, int diastolic, int pulse, long groupId) {
		this.timestamp = timestamp;
		this.weight = weight;
		this.height = height;
		this.fatFreeMass = fatFreeMass;
		this.fatMass = fatMass;
		this.fatRatio = fatRatio;
		this.status = 0;// status is always 0
		this.systolic = systolic;
		this.diastolic = diastolic;
		this.pulse = pulse;
		this.groupId = groupId;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	public float getWeight() {
		return weight;
	}
	public int getStatus() {
		return status;
	}
	public float getFatRatio() {
		return fatRatio;
	}
	public long getGroupId() {
		return groupId;
	}
	public int getSystolic() {
		return systolic;
	}
	public int getDiastolic() {
		return diastolic;
	}
	public int getPulse() {
		return pulse;
	}

}
