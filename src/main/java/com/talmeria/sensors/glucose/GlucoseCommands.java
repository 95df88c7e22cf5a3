package com.talmeria.sensors.glucose;

import com.talmeria.util.ByteHelper;

import java.math.BigInteger;

/**
 * Glucose sensor command builder
 * Builds binary packets for device communication
 */
public final class GlucoseCommands {

    /**
     * Build request data packet
     *
     * @return Request packet bytes
     */
    public static byte[] buildRequestPacket() {
        // Worked example with data_len 1, cmd 0 and no payload: the packet is 0x80, 0x01, 0xFE,
        // 0x00, 0x81, 0xFE.
        return buildPacket((byte) 0x0, null);
    }

    /**
     * Build packet with command and optional data
     *
     * @param cmd  Command byte
     * @param data Optional data payload (null for no payload)
     * @return Complete packet bytes
     */
    private static byte[] buildPacket(byte cmd, byte[] data) {
        // Layout is STX 0x80, length, complemented length, command, payload, CS_HL, CS_LL. A null
        // data gives a six-byte packet.
        byte[] cmd_stream = {};
        int data_len, xor = 0;

        // The length counts the command byte plus the payload. One payload byte gives 2.
        data_len = 1;

        if (data != null)
            data_len += data.length;

        // Compose S_LEN fields
        int s_len_c = ~data_len;

        // CS_HL field
        for (int j = 0; data != null && j < data.length; j++)
            if (j % 2 == 0)
                xor ^= data[j];

        // CS_HL complements the XOR of the complemented length, STX and the even-indexed payload
        // bytes.
        int cs_hl = ~(s_len_c ^ 0x80 ^ xor);

        // CS_LL field
        xor = 0;

        for (int j = 0; data != null && j < data.length; j++)
            if (j % 2 != 0)
                xor ^= data[j];

        // CS_LL complements the XOR of the length, the command and the odd-indexed payload bytes.
        int cs_ll = ~(data_len ^ cmd ^ xor);

        // Generate packet in byte array
        cmd_stream = ByteHelper.concat2(cmd_stream, new byte[]{(byte) 0x80}); // STX byte
        // Each int field is cast to a byte, so only its low 8 bits are sent.
        cmd_stream = ByteHelper.concat2(cmd_stream, new byte[]{(byte) data_len}); // S-Len_E
        cmd_stream = ByteHelper.concat2(cmd_stream, new byte[]{(byte) s_len_c}); // S-Len_C
        cmd_stream = ByteHelper.concat2(cmd_stream, new byte[]{cmd}); // Command
        if (data != null)
            cmd_stream = ByteHelper.concat2(cmd_stream, data); // Data
        cmd_stream = ByteHelper.concat2(cmd_stream, new byte[]{(byte) cs_hl}); // CS_HL
        cmd_stream = ByteHelper.concat2(cmd_stream, new byte[]{(byte) cs_ll}); // CS_LL

        return cmd_stream;
    }

    /**
     * Build read packet with specified sequence number
     *
     * @param currentSeq Current sequence number to read
     * @return Read packet bytes
     */
    public static byte[] buildReadPacket(int currentSeq) {
        // Payload is the big-endian two's-complement form of currentSeq. 5 gives {0x05}; 200 gives
        // {0x00, 0xC8} because BigInteger adds a sign byte.
        byte[] data = (new BigInteger(Integer.toHexString(currentSeq), 16)).toByteArray();

        return buildPacket((byte) 0x01, data);
    }

    /**
     * Build pairing request packet
     *
     * @return Pairing packet bytes
     */
    public static byte[] buildPairingPacket() {
        return buildPacket((byte) 0x10, null);
    }

}
