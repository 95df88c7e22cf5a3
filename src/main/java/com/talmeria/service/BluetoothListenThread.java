package com.talmeria.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.talmeria.util.AppConfig;
import com.talmeria.util.BluetoothIncoming;
import com.talmeria.data.BluetoothDevice2;
import com.ssiamerica.mytrek.btIapThread;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * This thread listens for incoming connections. It runs until cancelled,
 * accepting one incoming connection after another.
 */
final class BluetoothListenThread extends Thread {
	private boolean listening = true;
	private int listenPort = -1;
	/** The server socket. */
	private BluetoothServerSocket serverSocket = null;
	/** Additional listen threads, keyed by sensor MAC address. */
	private HashMap<String, Thread> additionalThreads = new HashMap<String, Thread>();
	final SensorService	service;
	/**
	 * Construct a listening BluetoothListenThread
	 */
	@TargetApi(10)
	public BluetoothListenThread(SensorService service) {
		this.service=service;
		
		try {
			// GINGERBREAD_MR1 (API 10) added insecure RFCOMM listening, so older releases must use
			// the secure, pairing-required variant. Both advertise the same service name and UUID.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
				this.serverSocket = service.ba.listenUsingRfcommWithServiceRecord("PWAccessP", AppConfig.SERVICE_UUID);
			} else {
				this.serverSocket = service.ba.listenUsingInsecureRfcommWithServiceRecord("PWAccessP", AppConfig.SERVICE_UUID);
			}

			// This must run after the server socket exists, because the port is read from it. It
			// yields -1 when the port cannot be read.
			listenPort = getListenPort();

			/* Try to restore listeners on previously stored ports */
			createAdditionalListenThread(4, "com.talmeria.hardware.ua767bt.port");
			createAdditionalListenThread(5, "com.talmeria.hardware.uc321bt.port");
			createAdditionalListenThread(7, "com.talmeria.hardware.uc324pbt.port");
			createAdditionalListenThread(8, "com.talmeria.hardware.ua851pbt.port");

			/* check if an iAP connection is enabled */
			try {
				// Sensor 17 uses an iAP thread instead of a listen socket. Its own try keeps an
				// iAP failure from closing the main server socket.
				if (service.ds.getSensor2(17) != null && service.ds.getSensor2(17).isActive()) {
					if (AppConfig.DEBUG) Log.d("MFC", "CreateExtraListenThread: SensorID: 17");

					BluetoothAdapter mBluetoothAdapter = service.ba;

					btIapThread mIapThread = btIapThread.getInstance(mBluetoothAdapter, service.handler, service.context, service.ds.getSensor2(17));
					mIapThread.startup();

					// Only the first thread per MAC address is tracked. An untracked thread is not
					// cancelled by stopListening().
					if (!this.additionalThreads.containsKey(service.ds.getSensor2(17).getMacAddress())) {
						this.additionalThreads.put(service.ds.getSensor2(17).getMacAddress(), mIapThread);
					}
				}
			} catch (Exception e) {
				Log.e("MFC", "createExtraListenThread ", e);
			}

		} catch (Exception e) {
			// Any failure to open the main socket stops listening and turns Bluetooth off.
			Log.e("MFC", "SensorService BluetoothListenThread: Can not create a serverSocket", e);
			stopListening();
			service.ba.disable();
		}
	}

	/**
	 * Returns the device-allocated port number for this listening
	 * BluetoothListenThread. This is retrieved via reflection on private
	 * members.
	 * 
	 * @return port nr, or -1 if it could not be read
	 */
	private int getListenPort() {
		int retP = -1;
		try {
			// mSocket and mPort are private framework fields. If they are missing or renamed, the
			// catch below turns that into -1.
			Field field = BluetoothServerSocket.class.getDeclaredField("mSocket");
			field.setAccessible(true);
			BluetoothSocket btSocket = (BluetoothSocket) field.get(this.serverSocket);
			field.setAccessible(false);
			field = BluetoothSocket.class.getDeclaredField("mPort");
			field.setAccessible(true);
			retP = (Integer) field.get(btSocket);
			field.setAccessible(false);

			if (AppConfig.DEBUG) Log.d("MFC", "BluetoothListenThread:getPortNr: Listening Port: " + retP);

		} catch (Exception e) {
			Log.e("MFC", "SensorService: getPortNr ", e);
			retP = -1;
		}
		return retP;
	}

	/**
	 * Create and start a additional bluetooth listen thread
	 * 
	 * @param sensorid The sensorID to restore the port and bluetooth connection
	 * @param sensordefaultport The preferences key holding the stored port
	 */
	private void createAdditionalListenThread(int sensorid, String sensordefaultport) {
		try {
			if (service.ds.getSensor2(sensorid) != null && service.ds.getSensor2(sensorid).isActive()) {
				SharedPreferences prefs = service.getSharedPreferences("MyFitnessCompanionPrefs", 0);
				int prefport = prefs.getInt(sensordefaultport, -1);
				// -1 means no port has been stored yet, so no extra socket is opened.
				if (prefport != -1) {
					if (AppConfig.DEBUG) Log.d("MFC", "CreateExtraListenThread: SensorID: " + sensorid + "  Port: " + prefport);
					BluetoothServerSocket tmpSocket;
					// listenUsingRfcommOn(int) is not public API and is looked up by reflection.
					// Errors thrown inside it arrive wrapped in InvocationTargetException.
					Method m = service.ba.getClass().getMethod("listenUsingRfcommOn", new Class[] { int.class });
					tmpSocket = (BluetoothServerSocket) m.invoke(service.ba, prefport);

					Thread mListenThread = new IncomingListenThread(service, tmpSocket, prefport);
					mListenThread.start();

					if (!this.additionalThreads.containsKey(service.ds.getSensor2(sensorid).getMacAddress())) {
						this.additionalThreads.put(service.ds.getSensor2(sensorid).getMacAddress(), mListenThread);
					}
				}
			}
		} catch (InvocationTargetException e) {
			Log.e("MFC", "createExtraListenThread:InvocationTargetException " + e.getMessage());
		} catch (Exception e) {
			Log.e("MFC", "createExtraListenThread ", e);
		}
	}

	/**
	 * Cancel the listen socket and stop all additional listen threads.
	 */
	final synchronized void stopListening() {
		try {
			this.listening = false;
			if (this.serverSocket != null) {
				this.serverSocket.close();
				this.serverSocket = null;
				if (AppConfig.DEBUG) Log.d("MFC", "SensorService: Stopped listening for incoming connections");
			}
			for (Thread threads : this.additionalThreads.values()) {
				if (threads instanceof btIapThread) {
					// iAP threads are only cancelled when IAP_ENABLED is set.
					if (AppConfig.IAP_ENABLED) ((btIapThread) threads).cancel();
				} else {
					((IncomingListenThread) threads).cancel3();
					
				}
				if (AppConfig.DEBUG) Log.d("MFC", "SensorService: Stop AdditionalListenThread");
			}
			// Clearing the map keeps a second call from cancelling the same threads again.
			this.additionalThreads.clear();
		} catch (Exception e) {
			Log.e("MFC", "SensorService BluetoothListenThread: cancel() ", e);
		}
	}

	/**
	 * Run the listen thread until it is stopped. Known sensors get a
	 * connection handler; unknown devices are reported to the service handler.
	 */
	@Override
	public final void run() {
		setName("BluetoothListenThread");
		while (this.listening) {
			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception
				Log.v("MFC", "SensorService: Listen for incoming connections....");
				BluetoothSocket socket = null;
				// This blocks until a device connects or the socket is closed.
				socket = this.serverSocket.accept();
				final BluetoothDevice btIncomingDevice = socket.getRemoteDevice();
				final BluetoothDevice2 sensor = this.service.ds.getSensorByMac(btIncomingDevice.getAddress());

				if (sensor != null) {
					if (AppConfig.DEBUG) Log.d("MFC", "SensorService: BluetoothListenThread: incoming connection sensor ID: " + sensor.getSensorId());
					final BluetoothIncoming server = new BluetoothIncoming(this.service.context, sensor, this.service.handler);
					server.onConnected(socket, socket.getRemoteDevice());
					sensor.setDeviceId(btIncomingDevice.getName());

					if (!this.service.bleConnections.containsKey(sensor.getMacAddress())) {
						this.service.bleConnections.put(sensor.getMacAddress(), server);
					}

					/*
					 * Store the listening port for devices that reconnect to a
					 * fixed port; it is reopened on the next start.
					 */
					int foundPort = this.listenPort;

					/* store the newly acquired listening port */
					SharedPreferences prefs = this.service.getSharedPreferences("MyFitnessCompanionPrefs", 0);
					SharedPreferences.Editor hackEditor = prefs.edit();
					switch (sensor.getSensorId()) {
					case 4:
						if (AppConfig.DEBUG) Log.d("MFC", "checkForSpecialPortNeeds: Storing port for UA767BT: " + foundPort);
						hackEditor.putInt("com.talmeria.hardware.ua767bt.port", foundPort);
						hackEditor.commit();
						// The sensor is saved after setDeviceId so the device name is persisted
						// too.
						this.service.ds.putSensor(sensor, true);
						break;
					case 5:
						if (AppConfig.DEBUG) Log.d("MFC", "checkForSpecialPortNeeds: Storing port for UC321BT: " + foundPort);
						hackEditor.putInt("com.talmeria.hardware.uc321bt.port", foundPort);
						hackEditor.commit();
						this.service.ds.putSensor(sensor, true);
						break;
					case 7:
						if (AppConfig.DEBUG) Log.d("MFC", "checkForSpecialPortNeeds: Storing port for UC324PBT: " + foundPort);
						hackEditor.putInt("com.talmeria.hardware.uc324pbt.port", foundPort);
						hackEditor.commit();
						this.service.ds.putSensor(sensor, true);
						break;
					case 8:
						if (AppConfig.DEBUG) Log.d("MFC", "checkForSpecialPortNeeds: Storing port for UA851PBT: " + foundPort);
						hackEditor.putInt("com.talmeria.hardware.ua851pbt.port", foundPort);
						hackEditor.commit();
						this.service.ds.putSensor(sensor, true);
						break;
					default:
						break;
					}
				} else {
					Log.v("MFC", "SensorService: BluetoothListenThread: Unknown device ignore the connection");
					// Unknown devices are disconnected before they are reported.
					socket.close();
					final BluetoothDevice2 unregDevice = new BluetoothDevice2();
					unregDevice.setDeviceId(btIncomingDevice.getName());
					unregDevice.setMacAddress(btIncomingDevice.getAddress());

					// 8: report a new, unregistered device
					Message msg = this.service.handler.obtainMessage(8);
					Bundle bundle = new Bundle();
					bundle.putSerializable("com.talmeria.bluetooth.devicename", unregDevice);
					msg.setData(bundle);
					this.service.handler.sendMessage(msg);
				}
			} catch (Exception e) {
				// The adapter is disabled only for failures that happen while still listening.
				if (this.listening) {
					Log.e("MFC", "SensorService:BluetoothListenThread: run(). This should not happen! ", e);
					this.service.ba.disable();
				}
				// This clears listening, so any exception ends the loop.
				stopListening();
			}
		}
	}
}
