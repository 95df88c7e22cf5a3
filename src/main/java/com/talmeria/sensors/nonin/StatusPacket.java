/*
 * Holds the StatusPair that a subclass's parse() builds; getStatus returns null until then.
 */
package com.talmeria.sensors.nonin;

public abstract class StatusPacket extends Packet {

    protected StatusPair status;

    public StatusPacket(final byte[] buffer) {
        super(buffer);
    }

    public final StatusPair getStatus() {
        return this.status;
    }

}
