/*
 * Decodes one 125-byte Nonin record into a StatusPair: a primary level built from two bytes, with
 * flags merged from two status bytes, and a secondary level with its own status byte. parse runs
 * from Packet's constructor and again from this constructor, and each run replaces status with new
 * objects.
 */
package com.talmeria.sensors.nonin;

public final class RecordPacket extends StatusPacket {

    // Compile-time constants, so they are inlined even when parse() runs from the superclass constructor
    protected final int valueMask9 = 511;
    protected final int valueMask7 = 127;
    protected final int code3 = 3;
    protected final int code8 = 8;
    protected final int code2 = 2;
    protected final byte flagBit5 = (byte) 0x20;
    protected final byte flagBit4 = (byte) 0x10;
    protected final byte flagBit3 = (byte) 0x08;
    protected final byte modeBits = (byte) 0x06;
    protected final byte modeCode4 = (byte) 4;
    protected final byte modeBits6 = (byte) 0x06;
    protected final byte modeCode2 = (byte) 2;
    protected final byte modeCode3 = (byte) 3;

    public RecordPacket(final byte[] buffer) {
        super(buffer);
        parse();
    }

    /**
     * Decode alarm, warning, fault and mode bits of one status byte
     *
     * @param status       flags to fill
     * @param status2Index index of the status byte
     */
    private void decodeFlags(final StatusFlags status, final int status2Index) {
        // Bit 0x20 marks alarm, 0x10 warning and 0x08 fault; bits 0x06 give the mode, with 2
        // mapped to 0, 6 to 1, 4 to 2 and 0 to 0.
        status.setAlarm(flagBit5 == this.maskByte(status2Index, flagBit5));
        status.setWarning(flagBit4 == this.maskByte(status2Index, flagBit4));
        status.setFault(flagBit3 == this.maskByte(status2Index, flagBit3));
        switch (this.maskByte(status2Index, modeBits6)) {
            case 2:
                status.setMode(0);
                break;
            case 6:
                status.setMode(1);
                break;
            case 4:
                status.setMode(2);
                break;
            default:
                status.setMode(0);
        }
    }

    @Override
    protected final void parse() {
        this.status = new StatusPair();

        // Create leveled status flag objects
        StatusPair statusPair = this.status;
        StatusFlags primaryStatus = new StatusFlags();

        // Disregard invalid values
        int value = (byte) (data[3] & code3);
        value <<= 7;
        value = value | data[8] & valueMask7;
        primaryStatus.setLevel(value == valueMask9 ? 0 : value);

        StatusFlags status1Data = new StatusFlags();
        decodeFlags(status1Data, 1);
        StatusFlags status2Data = new StatusFlags();
        decodeFlags(status2Data, 6);

        primaryStatus.setAlarm(status1Data.isAlarm() || status2Data.isAlarm());
        primaryStatus.setWarning(status1Data.isWarning() || status2Data.isWarning());
        primaryStatus.setFault(status1Data.isFault() || status2Data.isFault());

        // Mode 2 from either status byte wins over 1, which wins over 0.
        if (status1Data.getMode() == 2 || status2Data.getMode() == 2)
            primaryStatus.setMode(2);
        else if (status1Data.getMode() == 1 || status2Data.getMode() == 1)
            primaryStatus.setMode(1);
        else
            primaryStatus.setMode(0);

        statusPair.setPrimary(primaryStatus);

        StatusFlags secondaryStatus = new StatusFlags();
        // Byte 13 is taken as a signed byte; 127 is read as 0.
        value = data[13];
        secondaryStatus.setLevel(value == valueMask7 ? 0 : value);
        decodeFlags(secondaryStatus, 11);

        statusPair.setSecondary(secondaryStatus);
    }

}
