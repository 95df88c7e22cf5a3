package com.talmeria.sensors.glucose;

import java.util.Calendar;

/**
 * Glucose reading data class
 * Contains timestamp, sequence, value, unit, status and flags
 */
public final class GlucoseReading {

    /**
     * Raw 10-bit field, 0 to 1023. Zero marks a reading the parser drops.
     */
    private int value;
    private int sequence;
    private int status;
    /**
     * 0 until setUnitMmol sets it to 1.
     */
    private int unit;
    private int flags;

    /**
     * Null until setTimestamp is called, which never happens when decoding fails early.
     */
    private Calendar timestamp;

    /**
     * Default constructor
     */
    public GlucoseReading() {
    }

    /**
     * Get Value
     *
     * @return Value
     */
    public final int getValue() {
        return value;
    }

    /**
     * Set Value
     *
     * @param val Value
     */
    public final void setValue(final int val) {
        this.value = val;
    }

    /**
     * Set Timestamp
     *
     * @param time Timestamp
     */
    public final void setTimestamp(final Calendar time) {
        this.timestamp = time;
    }

    /**
     * Get Unit
     *
     * @return Unit
     */
    public final int getUnit() {
        return unit;
    }

    /**
     * Set Sequence
     *
     * @param seq Sequence
     */
    public final void setSequence(final int seq) {
        this.sequence = seq;
    }

    /**
     * Set Unit mmol/L
     */
    public final void setUnitMmol() {
        // This code is passed to AppUtil.convertGlucose as the source unit.
        unit = 1;
    }

    /**
     * Set flags
     *
     * @param val Flags value
     */
    public final void setFlags(final int val) {
        this.flags = val;
    }

    /**
     * Clear Status
     */
    public final void clearStatus() {
        this.status = 0;
    }

    /**
     * Get Flags
     *
     * @return Flags
     */
    public final int getFlags() {
        return flags;
    }

    /**
     * Get Timestamp
     *
     * @return Timestamp
     */
    public final Calendar getTimestamp() {
        return timestamp;
    }

}
