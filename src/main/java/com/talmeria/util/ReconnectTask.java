/*
 * Runs on the owner's Timer after the delay set in BluetoothOutgoing.reconnect and calls connect
 * for the stored device; it logs exceptions so that none escapes to kill the Timer thread.
 */
package com.talmeria.util;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.TimerTask;

/**
 * Timer task that retries the connection to a remote device.
 */
final class ReconnectTask extends TimerTask {
	final BluetoothOutgoing outgoing;
	private BluetoothDevice device;

	public ReconnectTask(BluetoothOutgoing outgoing, BluetoothDevice device) {
		this.outgoing = outgoing;
		this.device = device;
	}

	public final void run() {
		try {
			this.outgoing.connect(this.device);
		} catch (Exception e) {
			Log.e("MFC", "BluetoothOutgoing::ReconnectThread: ", e);
		}
	}
}
