/*
 * Drives a request and read exchange with a glucose meter over the device's output stream and
 * turns the replies into Reading objects. parseData4 appends each incoming payload to a shared
 * buffer and hands it to analyseResponse, which acts on the command byte at offset 3. A
 * record-count reply (0) sets how many reads to send, each read reply (1) sends the next read
 * through handleState, and once none are pending the buffered 13-byte records are decoded by
 * parseReading. reset clears the state and starts a GlucoseTimer thread that resends pairing and
 * request packets if reads are still pending after 15 seconds.
 */
package com.talmeria.sensors.glucose;

import android.util.Log;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.ByteHelper;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Glucose sensor data parser
 * Handles binary protocol parsing for glucose meter communication
 */
public final class GlucoseParser {

    /**
     * Used only as handleState arguments: STATE_REQUEST sends a request packet, and
     * STATE_GET_READING sends the next read or falls through to STATE_READ_ALL, which decodes the
     * buffered records.
     */
    private static final int STATE_READ_ALL = 0;
    private static final int STATE_GET_READING = 1;
    private static final int STATE_REQUEST = 2;

    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static GlucoseParser instance = null;

    /**
     * parseData4 returns this same list instance every time, so callers must copy it before the
     * next parseData4 or reset clears it.
     */
    private List<Reading> readings = new ArrayList<>();
    /**
     * device, buffer and pendingReads are package-private so GlucoseTimer can write to them;
     * device is set only when parseData4 has payload or buffered bytes.
     */
    BluetoothDevice2 device;
    /**
     * Bytes received so far, kept across parseData4 calls; emptied on a record-count reply, a
     * request, an error, reset and a timer resend.
     */
    byte[] buffer = new byte[0];
    /**
     * Read packets still to send; GlucoseTimer also sets it to 1, so a missing record-count reply
     * leaves it above zero at the timeout check.
     */
    int pendingReads = 0;
    /**
     * Count from the last record-count reply, capped at 20; STATE_READ_ALL loops this many times.
     */
    private int recordCount;
    /**
     * Cleared at the start of each parseData4 and by reset, and set after STATE_READ_ALL runs, so
     * isFinished is true only right after the call that decoded the records.
     */
    private boolean finished = false;
    /**
     * False after reset until STATE_REQUEST has written a request packet.
     */
    private boolean ready = true;

    private GlucoseParser() {
    }

    /**
     * Get singleton parser instance
     */
    public static GlucoseParser getInstance() {
        if (instance == null)
            instance = new GlucoseParser();
        return instance;
    }

    /**
     * Handle parser state transitions
     */
    private void handleState(int state) {
        // An IOException from a write or an InterruptedException from a sleep is logged here, and
        // the state change simply stops.
        try {
            switch (state) {
                case STATE_REQUEST: {
                    buffer = new byte[0];
                    device.getOutputStream().write(GlucoseCommands.buildRequestPacket());
                    this.ready = true;
                    break;
                }

                case STATE_READ_ALL: {
                    if (!finished) {
                        // This wait runs on the caller's thread while analyseResponse still holds
                        // its lock.
                        Thread.sleep(1000);

                        byte[] packet = buffer;
                        // Only logged, e.g. 39 buffered bytes give 3; the loop below runs
                        // recordCount times whatever the buffer holds.
                        int numberOfReadings = packet.length / 13;

                        if (AppConfig.DEBUG)
                            Log.d("MFC", "MyGlucoseHealthParser: processAllReadings: " + numberOfReadings);
                        if (numberOfReadings != recordCount)
                            Log.e("MFC", "MyGlucoseHealthParser: processAllReadings: Did not read all records...");

                        for (int i = 0; i < recordCount; i++) {
                            // Skips any bytes before the next STX (0x80) so each pass starts on a
                            // frame.
                            packet = getStartOfPacket(packet);

                            if (packet.length < 12) {
                                Log.e("MFC", "MyGlucoseHealthParser: processAllReadings: Packet too short!");
                                continue;
                            }

                            // Takes the six bytes from offset 5, past STX, length, its complement,
                            // the command byte and one more byte; parseReading decodes date, value
                            // and time from them.
                            byte[] valueData = ByteHelper.copyRange(packet, 5, 6);
                            GlucoseReading reading = parseReading(valueData);
                            // A zero value, which is also what parseReading leaves when decoding
                            // throws, produces no Reading.
                            if (reading.getValue() > 0) {
                                Reading dbReading = new Reading();

                                dbReading.setPersonId(device.getPersonId());
                                dbReading.setSensorId(device.getSensorId());
                                dbReading.setMonitorId(2);

                                // parseReading labels every value mmol/L, so this converts it to
                                // the device's required unit and formats it to one decimal.
                                dbReading.setReading1(AppUtil.formatOneDecimal(AppUtil.convertGlucose(reading.getUnit(), device.getRequiredUnit(), reading.getValue(), true)));
                                dbReading.setUnit1(device.getRequiredUnit());
                                dbReading.setDateTime(reading.getTimestamp());

                                // Of two readings with the same date-time in this pass, only the
                                // first is kept unless it is marked deleted.
                                if (!isDuplicate(dbReading))
                                    readings.add(dbReading);
                            }

                            // Advances to the next 13-byte record.
                            if (packet.length > 13)
                                packet = ByteHelper.copyRange(packet, 13, packet.length - 13);
                        }

                    }
                    // Set even when the records were already decoded, so a repeated call does not
                    // decode them again.
                    finished = true;
                    break;
                }

                case STATE_GET_READING: {
                    // Decremented before the packet is built, so with 3 records the sequences sent
                    // are 2, 1 and 0.
                    if (this.pendingReads > 0) {
                        this.pendingReads--;
                        if (AppConfig.DEBUG)
                            Log.d("MFC", "MyGlucoseHealthParser: Get Reading: " + this.pendingReads);
                        device.getOutputStream().write(GlucoseCommands.buildReadPacket(this.pendingReads));
                        Thread.sleep(500);
                    } else {
                        // Reached when the reply to the last read arrives, so the buffer then
                        // holds every read reply.
                        handleState(STATE_READ_ALL);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("MFC", "MyGlucoseHealthParser: setState", e);
        }
    }

    /**
     * Start timeout timer to re-request if device doesn't respond
     */
    final void startTimer() {
        // Each call starts a new thread; GlucoseTimer calls this again after a resend, forming a
        // chain.
        Thread t = new Thread(new GlucoseTimer(this));
        t.start();
    }

    /**
     * Parse data from device
     *
     * @param device Device which provided data
     * @return list of parsed readings
     */
    public final List<Reading> parseData4(BluetoothDevice2 device) {
        // Clearing here also empties the list returned by the previous call.
        this.readings.clear();
        finished = false;

        try {
            // Runs on new payload or on leftover buffer bytes, so a call with no payload still
            // re-analyses a pending buffer.
            if ((device.getPayload() != null && device.getPayload().length != 0) || buffer.length != 0) {
                this.device = device;
                buffer = ByteHelper.concat2(buffer, device.getPayload());
                // Empties the payload so the same bytes are not appended twice.
                device.setPayload(new byte[]{});
                analyseResponse(buffer);
            }
        } catch (Exception e) {
            Log.e("MFC", "MyGlucoHealthParser:parseData() ", e);
            // Drops partial data after any failure so the next payload starts from an empty
            // buffer.
            buffer = new byte[0];
        }

        return readings;
    }

    /**
     * Process a response from the glucose device and advance the read state
     *
     * @param bufferData Data to analyse
     */
    private synchronized void analyseResponse(byte[] bufferData) {
        try {
            bufferData = getStartOfPacket(bufferData);

            // Fewer than four bytes cannot hold the command byte at offset 3, so the record count
            // is requested again.
            if (bufferData.length < 4) {
                if (AppConfig.DEBUG)
                    Log.d("MFC", "MyGlucoseHealthParser: analyseResponseMessage: Packet length too small");
                handleState(STATE_REQUEST);
                return;
            }

            byte unparsedCommand = bufferData[3];
            // Sign-extended, so command bytes 0x80 and above become negative and go to the default
            // branch.
            int cmd = new Byte(unparsedCommand).intValue();

            switch (cmd) {
                case 1: { // CMD_READ_ONE_DATA
                    if (AppConfig.DEBUG)
                        Log.d("MFC", "MyGlucoseHealthParser: CMD_READ_ONE_DATA");
                    handleState(STATE_GET_READING);
                    break;
                }

                case 0: { // number of records response
                    // Read as unsigned and capped at 20: a count byte of 35 gives 20 reads, 7
                    // gives 7. A reply of only 4 bytes throws here and falls to the pairing resend
                    // below.
                    int recordNumber = bufferData[4] & 0xFF;
                    recordNumber = recordNumber < 20 ? recordNumber : 20;
                    this.recordCount = recordNumber;
                    pendingReads = recordNumber;
                    if (AppConfig.DEBUG)
                        Log.d("MFC", "MyGlucoseHealthParser: Response Number of records: " + pendingReads);

                    // Cleared so the buffer holds only read replies when STATE_READ_ALL decodes
                    // it.
                    buffer = new byte[0];

                    handleState(STATE_GET_READING);
                    break;
                }

                case 11: { // CMD_POWER_OFF
                    if (AppConfig.DEBUG)
                        Log.e("MFC", "MyGlucoseHealthParser: CMD_POWER_OFF");
                    break;
                }

                case 16: { // CMD_PAIRING_REQ
                    if (AppConfig.DEBUG)
                        Log.e("MFC", "MyGlucoseHealthParser: CMD_PAIRING_REQ");
                    handleState(STATE_REQUEST);
                    break;
                }

                case 23: { // CMD_PAIRING_RES
                    if (AppConfig.DEBUG)
                        Log.e("MFC", "MyGlucoseHealthParser: CMD_PAIRING_RES");
                    break;
                }

                case 17: { // CMD_START_RES
                    if (AppConfig.DEBUG)
                        Log.e("MFC", "MyGlucoseHealthParser: CMD_START_RES");
                    break;
                }

                default: {
                    Log.e("MFC", "MyGlucoseHealthParser: Unhandled command: " + cmd);
                }
            }

        } catch (Exception e) {
            Log.e("MFC", "MyGlucoseHealthParser: analyseResponseMessage: " + e.getMessage());

            // After any failure the buffer is dropped and a pairing packet is sent to restart the
            // exchange.
            try {
                buffer = new byte[0];
                device.getOutputStream().write(GlucoseCommands.buildPairingPacket());
            } catch (IOException e1) {
                Log.e("MFC", "MyGlucoseHealthParser: analyseResponseMessage: " + e1.getMessage());
            }

        }
    }

    /**
     * Check if reading is duplicate
     *
     * @param reading Reading to check against
     * @return is the given reading duplicate ?
     */
    private boolean isDuplicate(Reading reading) {
        // Checks only readings collected since the last clear.
        for (Reading iterator : readings)
            if (!iterator.isDeleted())
                if (AppUtil.isSameDateTime(iterator.getDateTime(), reading.getDateTime())) {
                    if (AppConfig.DEBUG)
                        Log.e("MFC", "MyGlucoHealthParser: duplicate: " + reading.getReading1());
                    return true;
                }
        return false;
    }

    /**
     * Find the start of packet in given buffer
     *
     * @param buffer Buffer containing data
     * @return Shifted buffer to begin with start of packet
     */
    private static byte[] getStartOfPacket(byte[] buffer) {
        int i;

        // Stops at the first 0x80 or at the end, where i equals the buffer length.
        for (i = 0; i < buffer.length; i++)
            if (buffer[i] == (byte) 0x80) // STX byte
                break;

        byte[] out;

        if (i > buffer.length) {
            Log.e("MFC", "MyGlucoseHealthParser: getStartOfPacket cannot find STX bit!");
            out = null;
        } else
            out = ByteHelper.copyFrom(buffer, i);

        return out;
    }

    /**
     * Parse buffer data into reading object
     *
     * @param data Buffer data
     * @return Parsed reading
     */
    private static GlucoseReading parseReading(byte[] data) {
        GlucoseReading res = new GlucoseReading();

        String y3 = null, y5 = null;

        int value, month, year, dayOfMonth;
        int seq, hour, min;
        int rr;

        Calendar cal = null;

        try {
            byte[] date = new byte[]{data[0], data[1]};
            // BigInteger drops leading zeros, so the low 5 bits are the day, the next 4 the month
            // and the rest the year after 2000: bytes 0x1A 0x6F give "1101001101111", i.e. day 15,
            // month 3, year 2013. A string of 9 characters or fewer throws, leaving value 0.
            y3 = new BigInteger(date).toString(2);
            y5 = y3.substring(y3.length() - 5, y3.length());
            dayOfMonth = new BigInteger(y5, 2).intValue();
            y5 = y3.substring(y3.length() - 9, y3.length() - 5);
            month = new BigInteger(y5, 2).intValue();
            y5 = y3.substring(0, y3.length() - 9);
            year = 2000 + new BigInteger(y5, 2).intValue();

            date = new byte[]{data[2], data[3]};
            // toBits16 keeps leading zeros, so the low 10 bits are the value and the top 6 the
            // sequence: 0x04 0x78 gives value 120, sequence 1.
            y3 = toBits16(date);
            y5 = y3.substring(y3.length() - 10, y3.length());
            value = new BigInteger(y5, 2).intValue();
            y5 = y3.substring(0, y3.length() - 10);
            seq = new BigInteger(y5, 2).intValue();

            date = new byte[]{data[4], data[5]};
            // The low 6 bits are minutes and the next 5 hours; the top 5 bits are parsed and
            // discarded. Example: 0x03 0x9E gives 14:30.
            y3 = toBits16(date);
            y5 = y3.substring(y3.length() - 6, y3.length());
            min = new BigInteger(y5, 2).intValue();
            y5 = y3.substring(y3.length() - 11, y3.length() - 6);
            hour = new BigInteger(y5, 2).intValue();
            y5 = y3.substring(0, y3.length() - 11);
            new BigInteger(y5, 2).intValue();

            // data[4] is shifted right by 3 with sign extension, then made positive: 0x03 gives 0
            // and 0x48 gives 9.
            rr = data[4];
            rr = rr >> 3;
            rr = Math.abs(rr);

            cal = Calendar.getInstance();
            try {
                month--; //Java January is 0, Feb = 1...
                cal.set(year, month, dayOfMonth, hour, min, 0);
            } catch (Exception e) {
                Log.e("MFC", "MyGlucoHealthParser: parseValField()", e);
            }

            res.setTimestamp(cal);
            res.setSequence(seq);
            res.clearStatus();
            res.setValue(value);
            res.setUnitMmol();
            res.setFlags(rr);

        } catch (Exception e) {
            Log.e("MFC", "MyGlucoHealthParser: parseValField1(): " + e.getMessage());
        }

        return res;
    }

    /**
     * Two bytes as an unsigned 16-character binary string, leading zeros kept
     */
    private static String toBits16(byte[] b) {
        // OR-ing 0x10000 forces a 17-character string, and dropping its first character leaves
        // exactly 16: 0x00 0x05 gives "0000000000000101".
        return Integer.toBinaryString(0x10000 | ((b[0] & 0xFF) << 8) | (b[1] & 0xFF)).substring(1);
    }

    /**
     * Reset parser for new data
     */
    public final void reset() {
        if (AppConfig.DEBUG)
            Log.d("MFC", "MyGlucoseHealthParser: reset");
        // ready stays false until a request packet is written again.
        this.finished = false;
        this.readings.clear();
        this.ready = false;
        this.buffer = new byte[0];

        startTimer();
    }

    /**
     * Is parsing finished ?
     *
     * @return parsed finished ?
     */
    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Is ready ?
     *
     * @return is ready ?
     */
    public final boolean isReady() {
        return this.ready;
    }

}
