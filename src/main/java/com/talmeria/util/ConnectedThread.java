/*
 * Reads a classic Bluetooth socket on its own thread, turns each chunk of bytes into Readings with
 * the parser for the sensor's id and broadcasts them to this app's package. The constructor takes
 * the socket's streams and gives the output stream to the sensor. run first sends any start-up
 * commands the sensor needs, then loops reading until it is cancelled or something fails. Any
 * exception in the loop ends it and, unless BluetoothIncoming was stopped, reports the loss
 * through notifyDevice; cancel closes both streams and the shared socket and clears
 * BluetoothIncoming.socket.
 */
package com.talmeria.util;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.Reading;
import com.talmeria.sensors.anddevices.ANDDevicesParser;
import com.talmeria.sensors.cms50e.Cms50EParser;
import com.talmeria.sensors.nonin.NoninCommands;
import com.talmeria.sensors.polymap.PolymapLifeScanParser;
import com.talmeria.sensors.zephyr.CommandBuilder;
import com.talmeria.sensors.zephyr.DeviceDataParser;
import com.talmeria.sensors.tanita.TanitaParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

final class ConnectedThread extends Thread {
    final BluetoothIncoming incoming;
    /**
     * Checked only between reads; clearing it does not end a read that is already waiting.
     */
    private boolean running = true;
    private InputStream inputStream;
    private OutputStream outputStream;

    public ConnectedThread(BluetoothIncoming bluetoothIncoming, BluetoothSocket paramSocket) {
        incoming = bluetoothIncoming;
        if (AppConfig.debug) {
            Log.d("MFC", "BluetoothIncoming:ConnectedThread: " + bluetoothIncoming.sensor.getDeviceId());
        }
        try {
            // If getInputStream fails, inputStream stays null and the first read in run throws,
            // ending the thread as a lost connection.
            inputStream = paramSocket.getInputStream();
            outputStream = paramSocket.getOutputStream();
            // Set the device outputstream so other parts of the app can send data to this device
            bluetoothIncoming.sensor.setOutputStream(outputStream);
        } catch (IOException ioexception) {
            Log.e("MFC", "BluetoothIncoming:ConnectedThread:temp sockets not created", ioexception);
        }
    }

    public final void cancel() {
        running = false;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            // Closes the socket through BluetoothIncoming and clears its reference, so a later
            // stop(true) finds nothing to close.
            if (incoming.socket != null) {
                incoming.socket.close();
                incoming.socket = null;
            }
        } catch (IOException ioexception) {
            Log.e("MFC", "BluetoothIncoming:ConnectedThread:cancel() ", ioexception);
        }
    }

    /**
     * Writes nothing when the output stream could not be obtained; write failures are logged, not
     * thrown.
     */
    public final void write(byte[] command) {
        try {
            if (outputStream != null) {
                outputStream.write(command);
                outputStream.flush();
            }
        } catch (IOException ioexception) {
            Log.e("MFC", "BluetoothIncoming:ConnectedThread: write() ", ioexception);
        }
    }

    public final void run() {
        if (AppConfig.debug) {
            Log.d("MFC", "BluetoothIncoming:ConnectedThread:run() " + incoming.sensor.getDeviceId());
        }
        byte[] buffer = new byte[1024];
        // The sensor object carries the output stream and each payload, and it is the parsers'
        // only input.
        BluetoothDevice2 sensor = incoming.sensor;
        // send any start-up commands the sensor needs
        try {
            if (AppConfig.debug) {
                Log.d("MFC", "BluetoothIncoming: processOutgoingData: sensor id: " + sensor.getSensorId());
            }
            switch (sensor.getSensorId()) {
                case 3:
                    if (AppConfig.debug) {
                        Log.d("MFC", "BluetoothIncoming: Send DataFormat 2 to Nonin");
                    }
                    // incoming.connectedThread is this thread when it was started through
                    // BluetoothIncoming.onConnected, which assigns it before calling start.
                    incoming.connectedThread.write(NoninCommands.buildDataFormatCommand());
                    break;
                case 19:
                    byte[] readCurrent = CommandBuilder.buildDataRequest();
                    incoming.connectedThread.write(readCurrent);
                    byte[] dataRequest = CommandBuilder.buildQueryCommand();
                    incoming.connectedThread.write(dataRequest);
                    break;
                case 22:
                    if (AppConfig.debug) {
                        Log.d("MFC", "BluetoothIncoming: CMS50E");
                    }
                    break;
                default:
                    // nothing to send for the other sensors
                    break;
            }
        } catch (Exception e) {
            // A failed start-up command is logged and reading still begins.
            Log.e("MFC", "BluetoothIncoming:processOutgoingData: ", e);
        }
        while (running) {
            try {
                // Each pass waits 300 ms before reading, so at most one chunk of up to 1024 bytes
                // is handled per pass.
                Thread.sleep(300);
                // A return of 0 is skipped and the loop reads again; -1 ends the loop.
                int length = inputStream.read(buffer);
                if (length < 0) {
                    throw new IOException("end of stream");
                }
                if (length > 0) {
                    // Example: a read of 17 bytes gives a 17-byte payload, so the parsers see only
                    // the bytes of this read, not the rest of the 1024-byte buffer.
                    byte[] payload = new byte[length];
                    System.arraycopy(buffer, 0, payload, 0, length); // truncate the buffer
                    sensor.setPayload(payload);
                    if (AppConfig.debug) {
                        Log.d("MFC", "BluetoothIncoming: processInComingData: sensor id: " + sensor.getSensorId());
                    }
                    List<Reading> readings = null;
                    switch (sensor.getSensorId()) {
                        case 1:
                        case 19:
                            readings = DeviceDataParser.parse(sensor);
                            break;
                        case 3:
                        // Bytes from sensors 3 and 17 are stored as the payload but produce no
                        // readings.
                        case 17:
                            break;
                        case 4:
                            readings = ANDDevicesParser.parseData3(sensor);
                            break;
                        case 6:
                            readings = TanitaParser.parse(sensor);
                            break;
                        case 22:
                            readings = Cms50EParser.parse(sensor);
                            break;
                        case 5:
                        case 7:
                        case 8:
                            readings = ANDDevicesParser.parseData3(sensor);
                            break;
                        case 11:
                            readings = PolymapLifeScanParser.parseData6(sensor);
                            break;
                        case 12:
                            readings = PolymapLifeScanParser.emptyList();
                            break;
                        // An unknown id is logged and its bytes are dropped; the loop keeps
                        // reading.
                        default:
                            Log.e("MFC", "BluetoothIncoming" + " processInComingData: invalid hardware id. This should not happen!");
                            break;
                    }
                    // Loop through the list and send out
                    if (readings != null) {
                        for (Reading item : readings) {

                            Intent intent = new Intent();
                            intent.setAction("com.talmeria.action.reading.sensor");
                            intent.setPackage(incoming.context.getPackageName());
                            intent.putExtra("com.talmeria.action.reading", item);
                            incoming.context.sendBroadcast(intent);
                        }
                    }
                }
            } catch (Exception exception) {
                // This catch also takes parser and broadcast failures, so any of them ends the
                // connection just like a read error.
                if (AppConfig.debug) {
                    Log.d("MFC", "BluetoothIncoming::ConnectedThread: run() " + exception.getMessage());
                }
                running = false;
                if (!incoming.stopped) {
                    // report the lost connection unless stopped on purpose
                    incoming.notifyDevice();
                }
            }
        }
        // Runs after every exit from the loop, closing the streams and socket even when nothing
        // called cancel.
        cancel();
    }
}
