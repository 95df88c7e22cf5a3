/*
 * Runs a background loop that accepts incoming Bluetooth connections on a server socket and hands
 * each one to a new BluetoothIncoming. The loop repeats while listening is true. Each accepted
 * socket is matched to a sensor by its remote MAC through DataStore and registered in the
 * service's bleConnections map. Any exception during an accept stops listening through cancel3, so
 * the thread then exits.
 */
package com.talmeria.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.DataStore;
import com.talmeria.util.AppConfig;
import com.talmeria.util.BluetoothIncoming;

import java.io.IOException;

final class IncomingListenThread extends Thread {
  final SensorService service;
  
  /**
   * Cleared by cancel3; the run loop checks it only before each accept, so clearing it alone does
   * not end a blocked accept.
   */
  private boolean listening;
  
  private BluetoothServerSocket serverSocket = null;
  
  private int listenPort = -1;
  
  public IncomingListenThread(SensorService service, BluetoothServerSocket serverSocket, int listenPort) {
    this.service = service;
    this.serverSocket = serverSocket;
    this.listenPort = listenPort;
    this.listening = true;
  }
  
  /**
   * Closing the server socket makes a blocked accept in run throw, which lets the loop see
   * listening as false and finish. The socket is nulled so a second call does nothing.
   */
  final synchronized void cancel3() {
    try {
      this.listening = false;
      if (this.serverSocket != null) {
        this.serverSocket.close();
        this.serverSocket = null;
      } 
      return;
    } catch (IOException e) {
      Log.e("MFC", "AdditionalListenThread: cancel() cannot close server socket");
      return;
    } 
  }
  
  @Override
  public final void run() {
    while (this.listening) {
      try {
        // Blocks until a remote device connects or the socket is closed.
        BluetoothSocket bluetoothSocket = this.serverSocket.accept();
        BluetoothDevice bluetoothDevice = bluetoothSocket.getRemoteDevice();
        BluetoothDevice2 bluetoothDevice2 = DataStore.getSensorByMac(bluetoothDevice.getAddress());
        if (AppConfig.DEBUG)
          Log.d("MFC", "AdditionalListenThread: incomingConnection Sensor ID: " + bluetoothDevice2.getSensorId()); 
        BluetoothIncoming bluetoothIncoming = new BluetoothIncoming(this.service.context, bluetoothDevice2, this.service.handler);
        bluetoothIncoming.onConnected(bluetoothSocket, bluetoothSocket.getRemoteDevice());
        // Only the first connection per MAC is stored; a later BluetoothIncoming for the same MAC
        // is connected but not put in the map.
        if (!this.service.bleConnections.containsKey(bluetoothDevice2.getMacAddress()))
          this.service.bleConnections.put(bluetoothDevice2.getMacAddress(), bluetoothIncoming); 
      } catch (Exception exception) {
        if (AppConfig.DEBUG)
          Log.d("MFC", "AdditionalListenThread: ServerSocket closed: " + exception.getMessage()); 
        // Any failure ends the thread, not just a closed socket.
        cancel3();
      } 
    } 
  }
}
