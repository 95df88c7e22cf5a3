package com.talmeria.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.Reading;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Owns one outgoing connection for a session: the connect thread, the read/write stream pair and
 * the reconnect timer. Statuses go to the handler until stop() is called.
 */
public final class BluetoothOutgoing {
	private TimerTask reconnectTask;
	private boolean firstAttempt;
	private Timer timer;
	private int reconnectAttempts;
	//update BT status
	private final Handler handler;
	//details
	BluetoothDevice2 session;
	BluetoothSocket socket;
	BluetoothDevice device;
	
	final BluetoothAdapter adapter;
	WriteStreamThread writeThread;
	private ReadStreamThread readThread;
	SocketConnectThread connectThread;
	boolean stopped;
	Context context;
	
	List<Reading> readings = new ArrayList<Reading>();

	/**
	 * The session is marked disconnected and time-stamped here, at construction, not when the
	 * socket connects.
	 */
	public BluetoothOutgoing(Context context, BluetoothDevice2 session, Handler handler) {
		if (AppConfig.DEBUG) {Log.d("MFC", "BluetoothOutgoing: " + session.getDeviceId());}

		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.handler = handler;
		
		this.session = session; 
		session.setConnected(false);
		timer = new Timer();
		this.context = context;
		// Starting with firstAttempt true makes the first failure reconnect at once rather than
		// after the timer delay.
		firstAttempt = true;
		reconnectAttempts = 0;
		session.setTimeConnected(new Date());
	}

	/**
	 * Set the current state of the Bluetooth connection
	 * @param state  An integer defining the current connection state
	 */
	synchronized void sendStatus(int state) {
		// Every status is dropped after stop(), so closing the streams during shutdown does not
		// trigger reconnects or handler messages.
		if (!stopped) {
			
			switch (state) {
			case 4: // connected
				// A successful connection re-arms the immediate reconnect for the next loss.
				firstAttempt = true;
				break;
			case 5:
			case 6: // connection failed or lost
				if (!stopped) {
					// This runs while holding this object's lock; reconnect() calls the
					// synchronized connect() re-entrantly.
					reconnect(device);
				}

				break;
			}

			// Pass the new state to the handler
			Message msg = handler.obtainMessage(state);
			Bundle bundle = new Bundle();
			BluetoothDevice2 s = session;
			bundle.putSerializable("com.talmeria.bluetooth.devicename", s);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Open the read and write streams on a connected socket
	 *
	 */
	final synchronized void openStreams(BluetoothSocket socket, BluetoothDevice device) {
		// Closes any previous stream pair first, so only one reader and one writer use the socket.
		if (AppConfig.DEBUG) {Log.d("MFC", "BluetoothOutgoing openSocketStreams: " + device.getName());}

		// A socket that connects after stop() is closed instead of getting streams.
		if (stopped) {
			try {
				socket.close();
			} catch (Exception ex) {
				Log.e("MFC", "BluetoothOutgoing: openStreams ", ex);
			}
			return;
		}

		// Close any existing write stream
		if (writeThread != null) {writeThread.closeOutputStream(); writeThread = null;}

		// Close any existing read stream
		if (readThread != null) {readThread.closeInputStream(); readThread = null;}

		// Start the threads that read from and write to the socket
		writeThread = new WriteStreamThread(this, socket);
		// The write thread must be assigned before the read thread starts, because its run() sends
		// opening commands through outgoing.writeThread.
		readThread = new ReadStreamThread(this, socket);
		writeThread.start();
		readThread.start();
	}
	/**
	 * Start the SocketConnectThread to initiate a connection to a remote device
	 * @param device  The BluetoothDevice to connect
	 */
	final synchronized void connect(BluetoothDevice device) {
		// Clearing stopped lets a connect after stop() report statuses again.
		this.device = device;
		stopped = false;
		
		//close old stuff
		if (connectThread != null) {connectThread = null;}
		if (writeThread != null) {writeThread.closeOutputStream(); writeThread = null;}
		if (readThread != null) {readThread.closeInputStream(); readThread = null;}

	    // Start the thread to connect with the given device
		connectThread = new SocketConnectThread(this, device);
		connectThread.start();
	}
	/**
	 * The first retry after a connection connects immediately. Later retries wait 10 s each, up to
	 * 20 in total. The counter is set to 0 only in the constructor, so the limit covers the whole
	 * life of this object.
	 */
	public final void reconnect(BluetoothDevice device) {
		this.device = device;
		if (firstAttempt) {
			this.firstAttempt = false;
			connect(this.device);
		} else {
			try {
				// Cancelling any pending task keeps at most one retry queued.
				if (reconnectTask != null) {reconnectTask.cancel(); reconnectTask = null;}
				if (reconnectAttempts < 20) {
					reconnectAttempts++;
					reconnectTask = new ReconnectTask(this, this.device);
					timer.schedule(reconnectTask, 10000L);
				} else {
					// too many attempts: give up
					sendStatus(1);
				}
			} catch (Exception ex) {
				// After stop() the timer is null or cancelled, so scheduling throws here and is
				// only logged.
				Log.e("MFC", "BluetoothOutgoing: scheduleReconnection ", ex);
			}
		}//end else
	}
	/**
	 * Stop all threads
	 */
	public final synchronized void stop2(boolean issueDisconnect) {
		try {
			if (AppConfig.DEBUG) {Log.d("MFC", "BluetoothOutgoing Stop: " + session.getDeviceId());}

			// Set before the streams are closed, so the read failure this causes is not reported
			// as a lost connection.
			stopped = true;
			
			if (readThread != null) {
				readThread.closeInputStream();
				readThread = null;
			}
			if (writeThread != null) {
				writeThread.closeOutputStream();
				writeThread = null;
			}
			if (timer != null) {
				// A cancelled Timer cannot be reused; the timer stays unusable after this.
				timer.cancel();
				timer = null;
			}
			if (reconnectTask != null) {
				reconnectTask.cancel();
				reconnectTask = null;
			}
			if (connectThread != null) {
				connectThread = null;
			}
			// The socket itself is closed only when connected and issueDisconnect is true; the
			// streams are closed either way.
			if (session.isConnected() && issueDisconnect) {
				if (socket != null) {
					socket.close();
				}
			}
		} catch (Exception ex) {
			Log.e("MFC", "BluetoothOutgoing: stop() ", ex);
		}
	}
}
