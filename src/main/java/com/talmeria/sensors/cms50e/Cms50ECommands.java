/*
 * Builds one fixed nine-byte command and returns a new array on every call, so callers may change
 * it freely.
 */
package com.talmeria.sensors.cms50e;

public final class Cms50ECommands {
    public static byte[] getPacket() {
        byte[] command = new byte[]{
                (byte) 125, (byte) 129, (byte) 175, (byte) 128, (byte) 128,
                (byte) 128, (byte) 128, (byte) 128, (byte) 128 };

        return command;
    }

}
