package com.talmeria.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talmeria.data.BluetoothDevice2;

import java.util.Date;

/**
 * One classic Bluetooth socket session for a sensor. A ConnectedThread does the reading, and a
 * lost connection is reported to the given handler.
 */
public final class BluetoothIncoming {

    private final Handler handler;
    boolean stopped;
    BluetoothSocket socket;
    ConnectedThread connectedThread;
    BluetoothDevice2 sensor;
    Context context;

    /*
       * Constructor.
       *
       * @param ctx Context used for broadcasts
       * @param bluetoothDevice2 The BluetoothDevice2 to connect
       * @param handler2 A Handler that is told when the connection drops
       */

    public BluetoothIncoming(Context ctx, BluetoothDevice2 bluetoothDevice2, Handler handler2) {
        if (AppConfig.debug) {
            Log.d("MFC", "BluetoothIncoming: " + bluetoothDevice2.getDeviceId());
        }
        handler = handler2;
        sensor = bluetoothDevice2;
        context = ctx;

        // The connection time is stamped when this object is built, before any socket is
        // connected.
        sensor.setTimeConnected(new Date());
    }

    final synchronized void notifyDevice() {
        // nothing is reported once stop() was called
        if (!stopped) {
            // Sent only from ConnectedThread after its read loop fails.
            Message msg = handler.obtainMessage(9);
            Bundle bundle = new Bundle();
            bundle.putSerializable("com.talmeria.bluetooth.devicename", sensor);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Acknowledge that the socket is connected and there is now
     * a ConnectedThread to send data.
     */
    public final synchronized void onConnected(BluetoothSocket socket, BluetoothDevice device) {
        if (AppConfig.debug) {
            Log.d("MFC", "BluetoothIncoming: connected " + device.getName());
        }
        this.socket = socket;
        // Only one reader thread at a time; the previous one is cancelled before the new one
        // starts.
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        connectedThread = new ConnectedThread(this, this.socket);
        connectedThread.start();
    }

    public final synchronized void stop(boolean closeSocket) {
        try {
            if (AppConfig.debug) {
                Log.d("MFC", "BluetoothIncoming Stop: " + sensor.getDeviceId());
            }
            // Set before cancelling, so the reader's failure on the closed streams is not reported
            // as a lost connection.
            stopped = true;
            if (connectedThread != null) {
                connectedThread.cancel();
                connectedThread = null;
            }
      /*
            * When you close a socket, the input and output streams
            * associated with it are automatically closed as well.
            */
            if (closeSocket && socket != null) {
                socket.close();
                if (AppConfig.debug) {
                    Log.e("MFC", "BluetoothIncoming: CloseSocket");
                }
            }
        } catch (Exception e) {
            Log.e("MFC", "BluetoothIncoming: Stop()", e);
        }
    }
}
