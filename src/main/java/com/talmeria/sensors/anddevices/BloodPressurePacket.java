/*
 * Holds the flag and the four blood-pressure values that PbtProtocol.parseBloodPressure decodes.
 * ANDDevicesParser copies systolic, diastolic, pulse and mean arterial into a Reading.
 */
package com.talmeria.sensors.anddevices;

/**
 * Blood pressure packet class
 */
final class BloodPressurePacket {

	/**
	 * Every value stays 0 if decoding stops before it is set, and that 0 is passed on as the
	 * reading.
	 */
	private int systolic;
    private boolean flag;
    private int diastolic;
    private int pulse;
    private int meanArterial;

    public final int getSystolic() {
        return systolic;
    }

    public final void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public final void setFlag(boolean flag) {
        this.flag = flag;
    }

    public BloodPressurePacket() {
    }

    public final int getDiastolic() {
        return diastolic;
    }

    public final void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public final int getPulse() {
        return pulse;
    }

    public final void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public final int getMeanArterial() {
        return meanArterial;
    }

    public final void setMeanArterial(int meanArterial) {
        this.meanArterial = meanArterial;
    }
	
}
