package com.talmeria.sensors.nonin;

import android.util.Log;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.ByteHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Nonin 9560 data parser
 */
public final class NoninParser {

    /**
     * Static and shared by every device. The synchronized method serialises access to it.
     */
    private static byte[] buffer = new byte[0];

    /**
     * Parse one packet data
     * and return a list of new readings
     *
     * @param device that give data
     */
    public static synchronized List<Reading> parseData5(BluetoothDevice2 device) {
        List<Reading> readings = new ArrayList<>();

        try {
            if ((device.getPayload() != null && device.getPayload().length != 0) || buffer.length != 0) {
                // Concat data to buffer
                byte[] data = ByteHelper.copyFrom(device.getPayload(), 0);
                // Nothing is parsed until at least 125 bytes are buffered; smaller reads only
                // accumulate.
                buffer = ByteHelper.concat2(buffer, data);

                // Check if new buffer is enough for process (125 byte record packet)
                if (buffer.length >= 125) {
                    // iterate through buffer
                    int i = 0;
                    while (i < buffer.length) {
                        // Check for ACK (0x06) or NAK (0x15)
                        if (i < buffer.length) {
                            // 6 is ACK and 21 (0x15) is NAK. The byte is stepped over and produces
                            // no reading.
                            boolean testACK = buffer[i] == 6 || buffer[i] == 21;
                            if (testACK) {
                                AckPacket ack = new AckPacket(new byte[]{buffer[i]});
                                if (AppConfig.DEBUG)
                                    Log.d("MFC", "Nonin9560Parser:parseData(): " + !ack.isAck());
                                i++;
                                continue;
                            }
                        }

                        // Check for start bit
                        boolean startBitFound = buffer[i] == 0x01;
                        if (startBitFound) {
                            // Take the five bytes starting at the start bit
                            byte[] testBuffer = ByteHelper.copyRange(buffer, i, 5);
                            // A record starts with 0x01 followed by a byte with bit 0 set. It is
                            // parsed only when more than 125 bytes remain from i.
                            boolean testPacketBit = (testBuffer[1] & 0x01) == 1;
                            if (testPacketBit) {
                                // Check for availability of one full packet
                                if (i + 125 < buffer.length) {
                                    // Parse record packet
                                    byte[] packet = ByteHelper.copyRange(buffer, i, 125);
                                    RecordPacket rp = new RecordPacket(packet);

                                    rp.parse();

                                    // Primary level is stored as the secondary value and secondary
                                    // level as the value.
                                    int hr = rp.getStatus().getPrimary().getLevel();
                                    int spo = rp.getStatus().getSecondary().getLevel();

                                    Reading reading = new Reading();

                                    // Timestamp is the time of receipt, since no device time is
                                    // decoded.
                                    reading.setDateTime(Calendar.getInstance());
                                    reading.setPersonId(device.getPersonId());
                                    reading.setSensorId(device.getSensorId());
                                    reading.setReading1(Integer.toString(spo));
                                    reading.setReading2(Integer.toString(hr));

                                    readings.add(reading);

                                    // Drop the parsed packet from the buffer
                                    buffer = ByteHelper.copyFrom(buffer, i + 125);

                                    // Restart at the beginning of the shifted buffer
                                    i = 0;
                                    continue;
                                }
                                // If the whole packet was not yet recieved, shift
                                buffer = ByteHelper.copyFrom(buffer, i);
                                // Ends the loop; the trimmed partial packet waits for more bytes.
                                i = buffer.length;
                                continue;
                            }
                            // If the packet bit is not set, skip five bytes
                            i += 5;
                            // Without the packet bit set, the next five bytes are skipped.
                            continue;
                        }
                        i++;
                    }
                }

            }
        } catch (Exception e) {
            Log.e("MFC", "Nonin9560Parser:parseData(): " + e.getMessage());
            // A failure discards the whole buffer.
            buffer = ByteHelper.copyRange(buffer, 0, 0);
        }

        return readings;
    }

}
