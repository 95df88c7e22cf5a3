/*
 * On bind it casts the binder to the heart rate or blood pressure type chosen by the owner's
 * deviceType. It then stores the service on the owning BleConnection, registers that connection's
 * handler and starts connecting to the device. When the service connection is lost, it disconnects
 * and stops the service, the same teardown BleConnection.stop performs.
 */
package com.talmeria.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.talmeria.sensors.ble.BleBLPBinder;
import com.talmeria.sensors.ble.HRPBinder;

/**
 * Receives the bind result for BleConnectThread's intent and hands the bound service the connection's
 * handler and device.
 */
final class BleServiceConnection implements ServiceConnection {
    final BleConnectThread connectThread;

    BleServiceConnection(BleConnectThread connectThread) {
        this.connectThread = connectThread;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        if (AppConfig.debug) {
            Log.d("MFC", "BluetoothBLE: onServiceConnected: " + connectThread.owner.device.getName());
        }
        // Only deviceType 0 and 1 bind a service here; other values leave both service fields
        // unset.
        switch (connectThread.owner.deviceType) {
            case 0:
                // The binder type must match deviceType, or this cast throws ClassCastException.
                connectThread.owner.hrpService = ((HRPBinder) service).getService();
                // setHandler comes before connect, so the handler is in place when the connection
                // starts and BleHandler can use the stored service.
                connectThread.owner.hrpService.setHandler(connectThread.owner.handler); // let the service know who to comm back with
                connectThread.owner.hrpService.connect(connectThread.owner.device);
                break;
            case 1:
                connectThread.owner.blpService = ((BleBLPBinder) service).getService();
                connectThread.owner.blpService.setHandler(connectThread.owner.handler); // let the service know who to comm back with
                connectThread.owner.blpService.connect(connectThread.owner.device);
                break;
            default:
                break;
        }
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        if (AppConfig.debug) {
            Log.d("MFC", "BluetoothBLE: onServiceDisconnected: " + connectThread.owner.device.getName());
        }
        switch (connectThread.owner.deviceType) {
            case 0:
                if (connectThread.owner.hrpService != null) {
                    connectThread.owner.hrpService.disconnect(connectThread.owner.device);
                    connectThread.owner.hrpService.stopSelf();
                }
                break;
            case 1:
                if (connectThread.owner.blpService != null) {
                    connectThread.owner.blpService.disconnect(connectThread.owner.device);
                    connectThread.owner.blpService.stopSelf();
                }
                break;
            default:
                break;
        }
    }
}
