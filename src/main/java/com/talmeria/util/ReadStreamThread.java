/*
 * Runs the receive side of one Bluetooth connection for its BluetoothOutgoing owner. The
 * constructor marks the session connected and reports status 4. run first writes sensor-specific
 * opening commands through the owner's writeThread, then loops reading chunks into the session. It
 * hands each chunk to the parser chosen by the session's sensor id and broadcasts every returned
 * Reading. openStreams creates and starts the writeThread before this thread, so that writeThread
 * already exists when run uses it. A read failure or end of stream ends the loop and reports
 * status 6, which sendStatus turns into a reconnect unless the owner is stopped.
 */
package com.talmeria.util;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.sensors.affectiva.AffectivaParser;
import com.talmeria.sensors.cms50e.Cms50ECommands;
import com.talmeria.sensors.cms50e.Cms50EParser;
import com.talmeria.sensors.fora.ForaCommands;
import com.talmeria.sensors.fora.ForaD15Parser;
import com.talmeria.sensors.fora.ForaIR20Parser;
import com.talmeria.sensors.glucose.GlucoseCommands;
import com.talmeria.sensors.glucose.GlucoseParser;
import com.talmeria.sensors.nonin.NoninCommands;
import com.talmeria.sensors.nonin.NoninParser;
import com.talmeria.sensors.smartlab.SmartLabParser;
import com.talmeria.sensors.vitalograph.VitalographCommands;
import com.talmeria.sensors.vitalograph.VitalographParser;
import com.talmeria.sensors.zephyr.CommandBuilder;
import com.talmeria.sensors.zephyr.Crc8;
import com.talmeria.sensors.zephyr.DeviceDataParser;
import com.talmeria.sensors.zephyr.ZephyrHxMParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

final class ReadStreamThread extends Thread {
	final BluetoothOutgoing outgoing;
	//InputStream
	private InputStream inputStream = null;
	private boolean running = true;

	/**
	 * Called from the owner's synchronized openStreams; sendStatus locks the same owner, so the
	 * nested call is allowed. Status 4 resets the owner's firstAttempt, so the next loss
	 * reconnects at once instead of through the timer.
	 */
	public ReadStreamThread(BluetoothOutgoing outgoing, BluetoothSocket socket) {
		this.outgoing = outgoing;
		try {
			this.inputStream = socket.getInputStream();
			this.outgoing.session.setConnected(true);
			this.outgoing.sendStatus(4);
		} catch (IOException e) {
			// Here inputStream stays null and no status is sent, so run only sleeps in its loop
			// until closeInputStream clears running.
			Log.e("MFC", "BluetoothOutgoing::ConnectThread: no input", e);
		}
	}

	/**
	 * Close the input stream
	 */
	public final synchronized void closeInputStream() {
		try {
			// running is cleared before the close, and closing makes a read blocked in run throw,
			// which ends the loop through its catch.
			running = false;
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
				if (AppConfig.DEBUG) {Log.d("MFC", "BluetoothOutgoing::ReadStreamThread:Cancel(): closed readstream");}

			}
		} catch (Exception ex) {
			Log.e("MFC", "BluetoothOutgoing::ReadStreamThread: close() of readstream socket failed", ex);
		}
	}

	/**
	 * Keep listening to the InputStream while connected
	 */
	public final void run() {
		// outgoing.device is set by connect before the socket is opened, so it is present by the
		// time this thread runs.
		setName("ReadingThread: " + this.outgoing.device.getName());

		//send opening command
		byte[] buffer = new byte[1024];
		byte[] message;
		try {
			switch (this.outgoing.session.getSensorId()) {
			case 3: // Nonin
				if (AppConfig.DEBUG) {Log.d("MFC", "BluetoothOutgoing: Send DataFormat 2 to Nonin");}
				message = NoninCommands.buildDataFormatCommand();
				this.outgoing.writeThread.write(message);
				break;
			case 6: // TANITA BC590BT
				if (AppConfig.DEBUG) {Log.d("MFC", "BluetoothOutgoing: Send Pair request to TANITA BC590BT");}
				// No bytes go to this device; a test Reading for sensor 6 is broadcast with the
				// same action and extra as the parsed readings below.
				Reading r = new Reading();
				r.setTest(true);
				r.setSensorId(6);
				
				Intent i = new Intent();
				i.setAction("com.talmeria.action.reading.sensor");
				i.putExtra("com.talmeria.action.reading", r);
				this.outgoing.context.sendBroadcast(i);
				break;
			case 1:
				Thread.sleep(2000);
				message = CommandBuilder.buildTimeSyncCommand();
				this.outgoing.writeThread.write(message);
				message = CommandBuilder.buildDataRequest();
				this.outgoing.writeThread.write(message);
				// framed packet with a checksum byte over the payload
				message = new byte[6];
				message[0] = 0x02;
				message[1] = 0x14;
				message[2] = 0x01;
				message[3] = 0x01;
				// Only message[3] is passed to the checksum, so a longer payload needs both the
				// array and the checksum input widened.
				message[4] = (byte) Crc8.checksum(new byte[]{message[3]});
				message[5] = 0x03;
				this.outgoing.writeThread.write(message);
				break;
			case 19: 
				Thread.sleep(2000);
				message = CommandBuilder.buildTimeSyncCommand();
				this.outgoing.writeThread.write(message);
				message = CommandBuilder.buildDataRequest();
				this.outgoing.writeThread.write(message);
				message = CommandBuilder.buildQueryCommand();
				this.outgoing.writeThread.write(message);
				break;
			case 2: // myglucohealth
				if (AppConfig.DEBUG) {Log.d("MFC", "BluetoothOutgoing: Send Start request to myglucohealth meter");}
				GlucoseParser.getInstance().reset();
				message = GlucoseCommands.buildPairingPacket();
				this.outgoing.writeThread.write(message);
				break;
			case 10: // FORA IR20
				// The clock command is sent twice, then storage time, storage result and status,
				// each after a 500 ms pause.
				Thread.sleep(500);
				Log.d("MFC", "BluetoothOutgoing: Send Date/Time to FORA IR20 thermometer");
				message = ForaCommands.getClockCommand();
				this.outgoing.writeThread.write(message);
				Thread.sleep(500);
				Log.d("MFC", "BluetoothOutgoing: Send Date/Time to FORA IR20 thermometer");
				message = ForaCommands.getClockCommand();
				this.outgoing.writeThread.write(message);
				Thread.sleep(500);
				Log.d("MFC", "BluetoothOutgoing: Send Get Result TIME to FORA IR20 thermometer");
				message = ForaCommands.getStorageTimeCommand();
				this.outgoing.writeThread.write(message);
				Thread.sleep(500);
				Log.d("MFC", "BluetoothOutgoing: Send Get Result RESULT to FORA IR20 thermometer");
				message = ForaCommands.getStorageResultCommand();
				this.outgoing.writeThread.write(message);
				Thread.sleep(500);
				Log.d("MFC", "BluetoothOutgoing: Send Turn off FORA IR20 BP monitor");
				message = ForaCommands.getStatusCommand();
				this.outgoing.writeThread.write(message);
				break;
			// These three sensor ids share one command sequence here and ForaD15Parser in the
			// parse switch below.
			case 9:
			case 20:
			case 29: // FORA BP monitors
				Thread.sleep(500);
				Log.d("MFC", "BluetoothOutgoing: Send Get Result TIME to FORA BP monitor");
				message = ForaCommands.getStorageTimeCommand();
				this.outgoing.writeThread.write(message);
				Thread.sleep(500);
				Log.d("MFC", "BluetoothOutgoing: Send Get Result RESULT to FORA BP monitor");
				message = ForaCommands.getStorageResultCommand();
				this.outgoing.writeThread.write(message);
				Thread.sleep(500);
				Log.d("MFC", "BluetoothOutgoing: Send Turn off FORA BP monitor");
				message = ForaCommands.getStatusCommand();
				this.outgoing.writeThread.write(message);
				break;
			case 13: // Vitalograph
				if (AppConfig.DEBUG) {Log.d("MFC", "BluetoothOutgoing: Send Device Identification Message to Vitalograph asma-1");}
				message = VitalographCommands.buildDeviceInfoCommand();
				this.outgoing.writeThread.write(message);
				if (AppConfig.DEBUG) {Log.d("MFC", "BluetoothOutgoing: Send Set Time to Vitalograph asma-1");}
				message = VitalographCommands.buildSetTimeCommand();
				this.outgoing.writeThread.write(message);
				if (AppConfig.DEBUG) {Log.d("MFC", "BluetoothOutgoing: Send Exit Remote Mode to Vitalograph asma-1");}
				message = VitalographCommands.buildExportCommand();
				this.outgoing.writeThread.write(message);
				break;
			case 15:
				message = new byte[]{0x40};
				this.outgoing.writeThread.write(message);
				Thread.sleep(1000);
				message = new byte[]{0x65};
				this.outgoing.writeThread.write(message);
				break;
			case 22: // CMS50E
				if (AppConfig.DEBUG) {Log.d("MFC", "BluetoothOutgoing: CMS50E do something?");}
				message = Cms50ECommands.getPacket();
				this.outgoing.writeThread.write(message);
				break;
			}
		} catch (Exception ex) {
			Log.e("MFC", "BluetoothOutGoing:run()", ex);
		}

		while (running) {
			try {
				// The 300 ms pause comes before every read, so one read can return several device
				// messages at once.
				Thread.sleep(300L);
				if (this.inputStream != null) {
					int bytes = inputStream.read(buffer);
					// read() returns -1 at end of stream; that ends the loop like a read failure.
					if (bytes < 0) {
						throw new IOException("end of stream");
					}
					if (bytes > 0) {
						byte[] newBuffer = new byte[bytes];
						System.arraycopy(buffer, 0, newBuffer, 0, bytes);
						// The session payload is replaced by this chunk alone, and each parser
						// receives the whole session.
						this.outgoing.session.setPayload(newBuffer);

						try {
							// For a sensor id with no case, readings stays null, and the broadcast
							// loop then throws into the inner catch, so reading continues.
							List<Reading> readings = null;

							//process incoming data
							switch (this.outgoing.session.getSensorId()) {
							case 3: 
								readings = NoninParser.parseData5(this.outgoing.session);
								break;
							case 0: 
								readings = ZephyrHxMParser.parse(this.outgoing.session);
								break;
							case 10:
								readings = ForaIR20Parser.parse(this.outgoing.session);
								break;
							case 9:
							case 20:
							case 29:
								readings = ForaD15Parser.parse(this.outgoing.session);
								break;
							case 1:	
							case 19:	
								readings = DeviceDataParser.parse(this.outgoing.session);
								break;
							case 15: 
								readings = SmartLabParser.parseData7(this.outgoing.session);
								break;
							case 21: 
								readings = AffectivaParser.parseData2(this.outgoing.session);
								break;
							case 13: 
								readings = VitalographParser.parseData8(this.outgoing.session);
								break;
							case 22:
								readings = Cms50EParser.parse(this.outgoing.session);
								// The same packet sent at startup is written again after every
								// chunk from this sensor.
								byte[] message2 = Cms50ECommands.getPacket();
								this.outgoing.writeThread.write(message2);	
								break;
							case 2:
								GlucoseParser gp = GlucoseParser.getInstance();
								// Glucose readings pile up in the owner's readings list across
								// chunks; the list is emptied only while the parser reports ready.
								if (gp.isReady()) {
									this.outgoing.readings.clear();
								}
								this.outgoing.readings.addAll(gp.parseData4(this.outgoing.session));
								if (gp.isFinished()) {
									List<Reading> list = DataStore.getInstance(outgoing.context).getReadingsForMonitor(this.outgoing.session.getPersonId(), 2);
									// Readings already stored for this person under sensor 2 are
									// dropped. If none remain, one test Reading with reading1 "-2"
									// is broadcast instead.
									readings = AppUtil.removeExistingReadings(this.outgoing.readings, list);
									if (readings.size() == 0) {
										Reading r = new Reading();
										r.setSensorId(this.outgoing.session.getSensorId());
										r.setTest(true);
										r.setReading1("-2"); 
										readings.add(r);
									}
								} else {
									// nothing to broadcast until the transfer is finished
									continue;
								}
								break;
							default:
								Log.e("MFC", "BluetoothOutGoing processData: This should not happen. sensorId: " + this.outgoing.session.getSensorId());
								break;
							}//end switch

							// Broadcast each reading
							for (Reading r : readings) {
								Intent i = new Intent();
								i.setAction("com.talmeria.action.reading.sensor");
								i.putExtra("com.talmeria.action.reading", r);
								this.outgoing.context.sendBroadcast(i);
							}
						} catch (Exception e) {
							// A parser error is only logged, and the loop keeps reading.
							Log.e("MFC", "processIncomingData: ", e);
						}
					}
				}

			} catch (Exception ex) {
				Log.e("MFC", "BluetoothOutgoing:ReadStreamThread1 : " + ex.getMessage());
				// Any sleep or read failure, including end of stream, stops this thread. Status 6
				// is skipped when the owner is stopped, so stop2, which sets stopped before
				// closing the streams, causes no reconnect.
				running = false;
				if (!this.outgoing.stopped) {
					this.outgoing.sendStatus(6);
				}
			}
		}//end while
	}
}
