/*
 * Starts a background connect thread for one Bluetooth LE sensor and tears that link down again.
 * The constructor maps the sensor id to a device type and starts a BleConnectThread. The bound
 * service, the service connection, the handler and the running flag live here and are shared with
 * BleHandler and BleServiceConnection, which read them and fill in the service fields. stop()
 * clears running, unbinds the service, then disconnects and stops whichever service matches the
 * device type.
 */
package com.talmeria.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.data.BluetoothDevice2;
import com.talmeria.sensors.ble.BLPService;
import com.talmeria.sensors.ble.HRPService;

/**
 * Owns one BLE sensor link: picks the heart rate or blood pressure service from the sensor id and
 * binds it on a BleConnectThread.
 */
public final class BleConnection {
    Context context;
    BluetoothDevice device;
    BluetoothDevice2 sensor;
    int deviceType;
    private Thread thread;
    boolean running;
    /**
     * BleServiceConnection passes this handler to the bound service, so the service's status and
     * data messages reach BleHandler.
     */
    Handler handler = new BleHandler(this);
    ServiceConnection serviceConnection;
    BLPService blpService;
    HRPService hrpService;
    int batteryLevel;
    /**
     * Counts heart rate messages between battery reads; BleHandler resets it to 1 after each read.
     */
    int messageCount;

    public BleConnection(Context ctx, BluetoothDevice2 sensor, BluetoothDevice dev) {
        context = ctx;
        device = dev;
        this.sensor = sensor;
        // the sensor id picks the BLE service: 0 = heart rate, 1 = blood pressure
        switch (sensor.getSensorId()) {
            case 27:
                deviceType = 0;
                break;
            case 28:
                deviceType = 1;
                break;
            // Any other id leaves deviceType at its default 0, so such a sensor takes the heart
            // rate path everywhere.
            default:
                break;
        }
        thread = new BleConnectThread(this, dev);
        thread.start();
    }

    public final void stop() {
        try {
            // Cleared first, so any message the handler still receives tears the service down
            // instead of being processed.
            running = false;
            if (AppConfig.debug) {
                if (device != null) {
                    Log.d("MFC", "BluetoothBLE: Stop: " + device.getAddress());
                }
            }
            context.unbindService(serviceConnection);
            // depending on the device
            switch (deviceType) {
                case 0:
                    if (hrpService != null) {
                        hrpService.disconnect(device);
                        hrpService.stopSelf();
                    }
                    break;
                case 1:
                    if (blpService != null) {
                        blpService.disconnect(device);
                        blpService.stopSelf();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Failures are reported to analytics as non-fatal exceptions rather than thrown, and
            // nothing after the failing step runs.
            EasyTracker.getInstance(context).send(MapBuilder
                    .createException(new StandardExceptionParser(context, null).getDescription("BluetoothBLE: stop: " + ex.getStackTrace(), ex), Boolean.valueOf(false))
                    .build());
        }
    }

}
