package com.talmeria.sensors.nonin;

public abstract class Packet {

    protected byte[] data;

    /**
     * Parse runs before subclass field initializers, so subclass parse may rely only on constant
     * fields.
     */
    public Packet(final byte[] buffer) {
        this.data = buffer;
        parse();
    }

    protected abstract void parse();

    /**
     * Trigger a mask on a single byte field
     *
     * @param name index of the byte to mask
     * @param mask mask to apply
     * @return masked byte
     */
    protected final byte maskByte(final int name, final byte mask) {
        // Returns the masked bits in place, so callers compare against the mask itself.
        return (byte) (data[name] & mask);
    }

}
