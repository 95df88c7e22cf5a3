package com.talmeria.util;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds the output stream of a connection with a remote device and
 * writes outgoing data to it.
 */
final class WriteStreamThread extends Thread {
	final BluetoothOutgoing outgoing;
	//OutputStream
	private OutputStream outputStream = null;

	/**
	 * With a null socket, status 10 is sent and the session receives a null stream.
	 */
	public WriteStreamThread(BluetoothOutgoing outgoing, BluetoothSocket socket) {
		this.outgoing = outgoing;
		try {
			if (socket != null) {
				outputStream = socket.getOutputStream();
			} else {
				Log.e("MFC", "BluetoothOutgoing:WriteStreamThread: socket is null");
				this.outgoing.sendStatus(10);
			}
			if (this.outgoing.session != null) {this.outgoing.session.setOutputStream(outputStream);}
		} catch (Exception e) {
			Log.e("MFC", "BluetoothOutgoing:WriteStreamThread: " + e.getMessage());
		}
	}

	/**
	 * Close the output stream
	 */
	public final void closeOutputStream() {
		try {
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
				if (AppConfig.DEBUG) {Log.d("MFC", "BluetoothOutgoing::WriteStreamThread: Cancel(): closed writestream");}

			}
		} catch (Exception ex) {
			Log.e("MFC", "BluetoothOutgoing::ConnectThread:close() of connect socket failed", ex);
		}
	}

	/**
	 * Write to the connected writestream
	 * @param buffer  The bytes to write
	 */
	public final void write(byte[] buffer) {
		try {
			// write() runs on the caller's thread and flushes each command. A closed stream skips
			// the write, and an IOException is only logged, so the caller is never told.
			if (outputStream != null) {
				outputStream.write(buffer);
				//flush the stream
				outputStream.flush();
			} else {
				if (AppConfig.DEBUG) {Log.d("MFC", "BluetoothOutgoing:write(): stream is NOT open");}
			}

		} catch (IOException e) {
			Log.e("MFC", "BluetoothOutgoing:Write: Exception during write " + e.getMessage());
		}
	}
}
