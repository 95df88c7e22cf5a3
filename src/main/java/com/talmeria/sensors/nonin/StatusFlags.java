/*
 * Mutable decoded state of one Nonin channel: a level, alarm, warning and fault flags, and a mode
 * that RecordPacket sets to 0, 1 or 2. Fields stay false or 0 until set.
 */
package com.talmeria.sensors.nonin;

public final class StatusFlags {

    protected boolean alarm;
    protected boolean warning;
    protected boolean fault;

    protected int mode;
    /**
     * RecordPacket stores 0 here when the record marks the value as invalid.
     */
    protected int level;

    public final void setMode(final int mode) {
        this.mode = mode;
    }

    public final void setAlarm(final boolean alarm) {
        this.alarm = alarm;
    }

    public final boolean isAlarm() {
        return this.alarm;
    }

    public final void setLevel(final int level) {
        this.level = level;
    }

    public final void setWarning(final boolean warning) {
        this.warning = warning;
    }

    public final boolean isWarning() {
        return this.warning;
    }

    public final void setFault(final boolean fault) {
        this.fault = fault;
    }

    public final boolean isFault() {
        return this.fault;
    }

    public final int getMode() {
        return this.mode;
    }

    public final int getLevel() {
        return this.level;
    }

}
