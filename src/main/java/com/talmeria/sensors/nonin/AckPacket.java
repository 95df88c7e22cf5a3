package com.talmeria.sensors.nonin;

/**
 * Acknowledge packet (ACK or NAK byte)
 */
public final class AckPacket extends Packet {


    /**
     * True means NAK (0x15); ACK (0x06) and any other byte leave false. It has no initializer, so
     * the value set by parse in the super constructor survives.
     */
    protected boolean ack;

    public AckPacket(final byte[] buffer) {
        super(buffer);
    }

    /**
     * Get acknowledgment flag
     *
     * @return flag value, true when a NAK was received
     */
    public final boolean isAck() {
        return this.ack;
    }

    /**
     * Parse packet
     */
    @Override
    protected final void parse() {
        // First byte containts ACK (06hex)
        if (data[0] == (byte) 0x06)
            ack = false;

            // First byte containts NAK (15hex)
        else if (data[0] == (byte) 0x15)
            ack = true;

    }

}
