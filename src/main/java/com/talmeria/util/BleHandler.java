/*
 * Turns messages from the bound BLE service into app broadcasts. Once BleConnection.running is
 * false, every message instead disconnects and stops the service for the current device type.
 * Otherwise the message code selects the step: a connected or disconnected broadcast, subscribing
 * to notifications after service discovery, or building a Reading from heart rate or blood
 * pressure values and broadcasting it to this app's package. All state it reads and updates, such
 * as the battery level and the message count, lives on the owning BleConnection.
 */
package com.talmeria.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talmeria.data.Reading;

import java.util.ArrayList;
import java.util.Calendar;

final class BleHandler extends Handler {

    final BleConnection manager;

    BleHandler(BleConnection bleConnection) {
        manager = bleConnection;
    }

    /**
     * Only InterruptedException from the sleeps is caught; any other exception thrown here leaves
     * this method.
     */
    public final void handleMessage(Message msg) {
        try {
            // This teardown repeats for every message that arrives after stop, not just the first.
            if (!manager.running) {
                Log.d("MFC", "BluetoothBLE: Handler stopping....");
                switch (manager.deviceType) {
                    case 0:
                        if (manager.hrpService != null) {
                            manager.hrpService.disconnect(manager.device);
                            manager.hrpService.stopSelf();
                        }
                        break;
                    case 1:
                        if (manager.blpService != null) {
                            manager.blpService.disconnect(manager.device);
                            manager.blpService.stopSelf();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Do action depending on what the device send
                switch (msg.what) {
                    // A connection alone only logs; the connected broadcast waits until services
                    // are discovered and notifications are requested.
                    case 9000:
                        if (AppConfig.debug) {
                            Log.d("MFC", "BluetoothBLE: Device connected: " + manager.device.getAddress());
                        }
                        break;
                    case 9002:
                        if (AppConfig.debug) {
                            Log.d("MFC", "BluetoothBLE: Device services discovered: " + manager.device.getAddress());
                        }
                        // Depending on the device we need to subscribe to different service
                        switch (manager.deviceType) {
                            case 0:
                                // The sleeps block the thread this handler dispatches on, so later
                                // messages queue behind them.
                                Thread.sleep(1000);
                                manager.hrpService.enableHeartRateNotifications(manager.device);
                                break;
                            case 1:
                                Thread.sleep(1000);
                                // enableNotification reads the client configuration and turns
                                // indication on when the read returns; it is asked twice, one second
                                // apart.
                                manager.blpService.enableNotification(manager.device);

                                Thread.sleep(1000);
                                manager.blpService.enableNotification(manager.device);
                                break;
                            default:
                                break;
                        }
                        // broadcast that the device is connected
                        Intent connectedIntent = new Intent("com.talmeria.action.bluetooth.ble.connected");
                        // This broadcast and the disconnected one have no package set, so any
                        // receiver of the action gets them; the extra holds the device address.
                        connectedIntent.putExtra("com.talmeria.action.bluetooth.ble.connected", manager.device.getAddress());
                        manager.context.sendBroadcast(connectedIntent);
                        break;
                    case 9001:
                        if (AppConfig.debug) {
                            Log.d("MFC", "BluetoothBLE: Device disconnected: " + manager.device.getAddress());
                        }
                        Intent disconnectedIntent = new Intent("com.talmeria.action.bluetooth.ble.disconnected");
                        disconnectedIntent.putExtra("com.talmeria.action.bluetooth.ble.disconnected", manager.device.getAddress());
                        manager.context.sendBroadcast(disconnectedIntent);
                        break;
                    case 9005: // heart rate data
                        Bundle data = msg.getData();
                        // Missing keys read as 0, so a message without a heart rate value is never
                        // broadcast. The battery level is stored only when positive, so readings
                        // keep the last known level.
                        int hr = data.getInt("com.talmeria.ble.hrmval", 0);
                        int batteryLevel = data.getInt("com.talmeria.ble.batterylevel");
                        if (batteryLevel > 0) {
                            manager.batteryLevel = batteryLevel;
                        }
                        if (hr > 0) {
                            // Null when the service sent no RR intervals; it is passed on as is.
                            ArrayList<Integer> rr = data.getIntegerArrayList("com.talmeria.ble.rrval");
                            // broadcast the reading
                            Reading reading = new Reading();

                            reading.setPersonId(manager.sensor.getPersonId());
                            reading.setSensorId(manager.sensor.getSensorId());
                            reading.setDateTime(Calendar.getInstance());
                            reading.setReading2(AppUtil.safeIntToString(hr));
                            reading.setRrIntervals(rr);
                            reading.setBatteryLevel(AppUtil.safeIntToString(manager.batteryLevel));

                            // Limited to this app's package, so only its own receivers get the
                            // Reading.
                            Intent readingIntent = new Intent("com.talmeria.action.reading.sensor");
                            readingIntent.setPackage(manager.context.getPackageName());
                            readingIntent.putExtra("com.talmeria.action.reading", reading);
                            manager.context.sendBroadcast(readingIntent);
                        }

                        // messageCount starts at 0, so the first message triggers a battery read
                        // and resets the count to 1. It then climbs to 10 over the next nine
                        // messages, so the 11th triggers the next read, giving a read every tenth
                        // heart rate message.
                        if (manager.messageCount % 10 == 0) {
                            manager.messageCount = 1;
                            Thread.sleep(1000);
                            manager.hrpService.readBatteryLevel(manager.device);
                        } else {
                            manager.messageCount++;
                        }
                        break;
                    case 9006: // blood pressure data
                        Bundle data1 = msg.getData();
                        int sys = data1.getInt("com.talmeria.ble.blp.sys", 0);// Systole
                        int dia = data1.getInt("com.talmeria.ble.blp.dia", 0);
                        int pulse = data1.getInt("com.talmeria.ble.blp.pulse", 0);
                        int unit = data1.getInt("com.talmeria.ble.blp.unit", 0);
                        int map = data1.getInt("com.talmeria.ble.blp.map", 0);
                        long timestamp = data1.getLong("com.talmeria.ble.blp.timestamp", 0);

                        // only a reading with a systolic value is broadcast
                        if (sys != 0) {
                            Reading reading = new Reading();
                            reading.setPersonId(manager.sensor.getPersonId());
                            reading.setSensorId(manager.sensor.getSensorId());
                            // The slots differ from heart rate: reading1 holds map, reading2
                            // pulse, reading3 systolic and reading4 diastolic, and only this path
                            // sets a unit.
                            reading.setReading1(AppUtil.safeIntToString(map));
                            reading.setReading2(AppUtil.safeIntToString(pulse));
                            reading.setReading3(AppUtil.safeIntToString(sys));
                            reading.setReading4(AppUtil.safeIntToString(dia));
                            reading.setUnit1(unit);

                            // The reading's time comes from the device timestamp rather than the
                            // time of receipt, unlike heart rate readings; a missing timestamp
                            // gives 0 ms since the epoch.
                            Calendar date = Calendar.getInstance();
                            date.setTimeInMillis(timestamp);
                            reading.setDateTime(date);

                            Intent readingIntent = new Intent("com.talmeria.action.reading.sensor");
                            readingIntent.setPackage(manager.context.getPackageName());
                            readingIntent.putExtra("com.talmeria.action.reading", reading);
                            manager.context.sendBroadcast(readingIntent);
                        }
                        break;
                    // Other message codes are ignored.
                    default:
                        break;
                }
            }
        } catch (InterruptedException e) {
            // interrupted while waiting; the message is dropped
        }
    }
}
