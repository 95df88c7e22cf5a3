/*
 * Chooses one of four service classes from the owner's deviceType and the device's BLE support,
 * then starts and binds it with a new BleServiceConnection. The constructor resets the owner's
 * running flag and message count before the thread starts. The thread then hands control to that
 * connection's callbacks.
 */
package com.talmeria.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.talmeria.sensors.ble.BleBLPService;
import com.talmeria.sensors.ble.BleBLPServiceSamsung;
import com.talmeria.sensors.ble.BleHRPService;
import com.talmeria.sensors.ble.BleHRPServiceSamsung;

/**
 * Only starts and binds the service. The device connect happens later in BleServiceConnection once
 * the bind completes, so this thread ends at once.
 */
final class BleConnectThread extends Thread {
    /**
     * The run method writes the owner's serviceConnection and reads its deviceType and context.
     */
    final BleConnection owner;
    /**
     * Kept for BleServiceConnection, which is built with this thread.
     */
    BluetoothDevice device;

    public BleConnectThread(BleConnection bleConnection, BluetoothDevice dev) {
        owner = bleConnection;
        device = dev;
        // Set on the caller's thread before start(), so running is already true when the first
        // handler message can arrive.
        owner.running = true;
        owner.messageCount = 0;
    }

    /**
     * deviceType 0 selects the BleHRPService pair and 1 selects the BleBLPService pair.
     */
    public final void run() {
        if (AppConfig.debug) {
            Log.d("MFC", "BluetoothBLE: BLEThread start connecting to: " + device.getName());
        }
        // The connection gets this thread so that its callbacks can reach the device and the
        // owner.
        owner.serviceConnection = new BleServiceConnection(this);
        Intent intent = null;
        switch (owner.deviceType) {
            case 0:
                // Devices without the platform BLE feature get the alternative service class.
                if (owner.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    intent = new Intent(owner.context, BleHRPService.class);
                } else {
                    intent = new Intent(owner.context, BleHRPServiceSamsung.class);
                }
                break;
            case 1:
                if (owner.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    intent = new Intent(owner.context, BleBLPService.class);
                } else {
                    intent = new Intent(owner.context, BleBLPServiceSamsung.class);
                }
                break;
            default:
                break;
        }
        // Started as well as bound, so the service outlives the unbind in stop(). The service is
        // ended only by the stopSelf() calls.
        owner.context.startService(intent);
        owner.context.bindService(intent, owner.serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
