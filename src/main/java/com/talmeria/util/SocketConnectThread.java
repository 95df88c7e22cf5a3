/*
 * Prepares an RFCOMM socket for a BluetoothOutgoing as soon as the thread is built, using a
 * reflective call on old platforms and the SPP UUID on newer ones. The run method cancels
 * discovery, connects, and hands the socket to openStreams. Status codes report a failure. The
 * connectThread field of the owner is always cleared when run ends.
 */
package com.talmeria.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Creates the RFCOMM socket in the constructor and connects on its own thread, because connect()
 * blocks.
 */
final class SocketConnectThread extends Thread {
	/**
	 * The constructor and run write the owner's device, socket and connectThread fields and call
	 * its sendStatus and openStreams.
	 */
	final BluetoothOutgoing outgoing;
	
	public SocketConnectThread(BluetoothOutgoing outgoing, BluetoothDevice device) {
		this.outgoing = outgoing;
		this.outgoing.device = device;
		final int sdk = Build.VERSION.SDK_INT;
		try {
			// Below API 10 a socket on fixed channel 1 is created by reflection, since
			// createRfcommSocket is not public API. Newer versions use the SPP service record
			// UUID.
			if (sdk < Build.VERSION_CODES.GINGERBREAD_MR1) {
				Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
				// The reflective call uses channel 1 and does not look up a service record.
				this.outgoing.socket = (BluetoothSocket) m.invoke(device, 1);
			} else {
				this.outgoing.socket = device.createRfcommSocketToServiceRecord(AppConfig.SPP_UUID);
			}
		} catch (Exception e) {
			// On failure outgoing.socket keeps whatever value it held before.
			Log.e("MFC", "BluetoothOutgoing::ConnectThread1()" + e.getMessage());
		}
	}

	public final void run() {		
		// Naming the thread after the device helps identify it in thread dumps.
		setName("BluetoothOutgoing:" + this.outgoing.device.getName());
		
		// Cancel discovery before connecting
		this.outgoing.adapter.cancelDiscovery();

		// Connect to the bluetooth socket
		try {
			if (this.outgoing.socket != null) {
				// Blocks until the link is up or throws; either way the finally block runs.
				this.outgoing.socket.connect();
			} else {
				this.outgoing.sendStatus(10);
			}
			if (AppConfig.DEBUG) {Log.d("MFC", "BluetoothOutgoing::Connected to: " + this.outgoing.device.getName());}

			this.outgoing.openStreams(this.outgoing.socket, this.outgoing.device);
		} catch (Exception ex) {
			// Any failure, including one in openStreams, reports 6, which schedules a reconnect
			// unless stopped.
			this.outgoing.sendStatus(6);
		} finally {
			// Runs after success and after failure, so the owner is left without a reference to
			// this finished thread.
			this.outgoing.connectThread = null;
		}
	}
}
