/*
 * Pairs the primary and secondary StatusFlags of one record; RecordPacket fills primary from bytes
 * 1, 3, 6 and 8 and secondary from bytes 11 and 13.
 */
package com.talmeria.sensors.nonin;

public final class StatusPair {

    protected StatusFlags primary;
    protected StatusFlags secondary;

    public final StatusFlags getPrimary() {
        return this.primary;
    }

    public final void setPrimary(final StatusFlags primary) {
        this.primary = primary;
    }

    public final StatusFlags getSecondary() {
        return this.secondary;
    }

    public final void setSecondary(final StatusFlags secondary) {
        this.secondary = secondary;
    }

}
