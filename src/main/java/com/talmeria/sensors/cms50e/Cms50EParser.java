package com.talmeria.sensors.cms50e;

import android.util.Log;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.Reading;
import com.talmeria.util.ByteHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class Cms50EParser {

    /**
     * Shared by every call; parse is synchronized, so only one call touches it at a time.
     */
    private static byte[] buffer = new byte[0];

    public synchronized static List<Reading> parse(BluetoothDevice2 request) {

        List<Reading> readings = new ArrayList<Reading>();

        try {
            // Returns an empty list, never null, when nothing new arrived and nothing is buffered.
            if ((request.getPayload() == null || request.getPayload().length == 0) && buffer.length == 0)
                return readings;

            byte[] data = ByteHelper.copyFrom(request.getPayload(), 0);
            buffer = ByteHelper.concat2(buffer, data);

            boolean foundReading = false;
            int s = 0;

            // a packet needs five bytes starting at s
            while ((s + 4) < buffer.length && !foundReading){
                byte b1 = buffer[s];
                byte b2 = buffer[s+1];
                byte b3 = buffer[s+2];
                byte b4 = buffer[s+3];
                byte b5 = buffer[s+4];

                int b1H1H = ByteHelper.extractBits(b1, 7, 7); // byte 1 bit high
                int b2H1H = ByteHelper.extractBits(b2, 7, 7); // byte 2 bit high
                int b3H1H = ByteHelper.extractBits(b3, 7, 7); // byte 3 bit high
                int b4H1H = ByteHelper.extractBits(b4, 7, 7); // byte 4 bit high
                int b5H1H = ByteHelper.extractBits(b5, 7, 7); // byte 5 bit high
                int b1H1L5 = ByteHelper.extractBits(b1, 4, 4); // byte 1 bit 5
                int b1H1L6 = ByteHelper.extractBits(b1, 5, 5); // byte 1 bit 6

                // the high bit of every byte must be high
                boolean isHighBitSet = b1H1H == 1 && b2H1H == 1 && b3H1H == 1 && b4H1H == 1 && b5H1H == 1;
                // the fifth and the sixth bit in byte 1 must be 0
                boolean isMagicBitsSet = isHighBitSet && b1H1L5 == 0 && b1H1L6 == 0;

                if(isHighBitSet && isMagicBitsSet) {
                    // byte 4 holds the pulse rate
                    int pulseRate = ByteHelper.extractBits(b4, 0, 6);
                    // byte 5 holds the spo2 value
                    int spO2 = ByteHelper.extractBits(b5, 0, 6);

                    // Only pulse 1..229 and SpO2 1..100 make a reading; any other frame is skipped
                    // and the scan goes on.
                    if(pulseRate > 0 && pulseRate < 230 && spO2 > 0 && spO2 < 101) {

                        Reading reading = new Reading();

                        Calendar timestamp = Calendar.getInstance();
                        reading.setDateTime(timestamp);
                        reading.setPersonId(request.getPersonId());
                        reading.setSensorId(request.getSensorId());
                        // value holds SpO2 and value2 the pulse rate, both as decimal strings.
                        reading.setReading1(Integer.toString(spO2));
                        reading.setReading2(Integer.toString(pulseRate));

                        readings.add(reading);

                        // Ends the scan, so each call yields at most one reading.
                        foundReading = true;
                    }
                }

                s++;
            }

        }
        catch (Exception ex) {
            // Any exception is logged, and the readings found so far are still returned.
            Log.e("MFC", "CMS50EParser(): " + ex.getMessage());
        }

        // drop the buffered bytes
        buffer = ByteHelper.copyRange(buffer, 0, 0);

        // Bytes after the first reading, and any partial frame, are not kept for the next call.
        return readings;
    }
}
