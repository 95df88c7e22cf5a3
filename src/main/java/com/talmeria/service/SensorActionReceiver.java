/*
 * Turns app and platform Bluetooth broadcasts into calls on SensorService. One chain of action
 * comparisons picks the call. App actions connect, disconnect or reconnect all sensors or one
 * sensor; the sensor is found by id or MAC through DataStore. Platform ACL, discovery and adapter
 * state broadcasts update connection state and show a toast or notification. Any exception is
 * logged and the broadcast ignored.
 */
package com.talmeria.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.DataStore;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

final class SensorActionReceiver extends BroadcastReceiver {
  final SensorService service;
  
  SensorActionReceiver(SensorService service) {
    this.service = service;
  }
  
  @Override
  public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    try {
      if (action.equals("com.talmeria.action.bluetooth.monitor.sensors")) {
        this.service.reconnectSensorGroup(intent.getExtras().getInt("com.talmeria.activity.monitor"));
      } else if (action.equals("com.talmeria.action.bluetooth.connect.all")) {
        this.service.connectDevices();
      } else if (action.equals("com.talmeria.action.bluetooth.disconnect.all")) {
        // disconnectAll runs first, so checkNoConnection sees the state after every link is
        // dropped.
        this.service.disconnectAll(true);
        this.service.checkNoConnection();
      } else if (action.equals("com.talmeria.action.bluetooth.disconnect.outgoing")) {
        this.service.disconnectAllSensors();
      } else if (action.equals("com.talmeria.action.bluetooth.device.connect")) {
        // Only communication types 1, 2, 4 and 5 lead to an action; type 2 starts discovery
        // instead of setting a state, and other types are ignored.
        BluetoothDevice2 sensor = DataStore.getSensor2(intent.getExtras().getInt("com.talmeria.activity.sensor.id"));
        switch (sensor.getCommunicationType()) {
          case 4:
            this.service.setState(1, sensor);
            break;
          case 2:
            this.service.startDiscovery();
            break;
          case 5:
          case 1:
            this.service.setState(1, sensor);
            break;
        } 
      } else if (action.equals("com.talmeria.action.bluetooth.device.disconnect")) {
        // This is the action MonitorReadingReceiver sends after certain readings, so those sensors
        // get reconnectDevice once a reading is in.
        this.service.reconnectDevice(DataStore.getSensor2(intent.getExtras().getInt("com.talmeria.activity.sensor.id")));
      } else if (action.equals("com.talmeria.action.new.connection")) {
        BluetoothDevice bluetoothDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        Toast.makeText(context, String.valueOf(context.getString(R.string.sensor_device)) + " " + bluetoothDevice.getName() + context.getString(R.string.sensor_mac_address) + bluetoothDevice.getAddress(), Toast.LENGTH_LONG).show();
      } else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
        BluetoothDevice bluetoothDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        this.service.onDeviceDisconnected(bluetoothDevice.getAddress());
        Toast.makeText(this.service.context, String.valueOf(this.service.getString(R.string.sensorservice_disconnected)) + " " + bluetoothDevice.getName(), Toast.LENGTH_SHORT).show();
      } else if (action.equals("com.talmeria.action.bluetooth.ble.connected")) {
        // The BLE broadcasts carry the MAC address as a string extra whose key is the same as the
        // action name.
        String address = intent.getStringExtra("com.talmeria.action.bluetooth.ble.connected");
        this.service.onDeviceConnected(address);
        (Toast.makeText(this.service.context, String.valueOf(this.service.getString(R.string.sensorservice_connected)) + " " + DataStore.getSensorByMac(address).getDeviceId(), Toast.LENGTH_SHORT)).show();
      } else if (action.equals("com.talmeria.action.bluetooth.ble.disconnected")) {
        String address = intent.getStringExtra("com.talmeria.action.bluetooth.ble.disconnected");
        this.service.onDeviceDisconnected(address);
        (Toast.makeText(this.service.context, String.valueOf(this.service.getString(R.string.sensorservice_disconnected)) + " " + DataStore.getSensorByMac(address).getDeviceId(), Toast.LENGTH_SHORT)).show();
      } else if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
        BluetoothDevice bluetoothDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        this.service.onDeviceConnected(bluetoothDevice.getAddress());
        Toast.makeText(this.service.context, String.valueOf(this.service.getString(R.string.sensorservice_connected)) + " " + bluetoothDevice.getName(), Toast.LENGTH_SHORT).show();
      } else if (action.equals("android.bluetooth.device.action.FOUND")) {
        // A discovered device is acted on only when its MAC matches a known sensor of
        // communication type 1; others are ignored.
        BluetoothDevice bluetoothDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        BluetoothDevice2 sensor = DataStore.getSensorByMac(bluetoothDevice.getAddress());
        if (sensor != null && sensor.getCommunicationType() == 1)
          this.service.setState(1, sensor); 
      } else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
        // The values are the platform adapter states: 13 is STATE_TURNING_OFF, which disconnects
        // everything and notifies, and 12 is STATE_ON, which clears links with false and
        // reconnects. A missing extra gives -1 and does nothing.
        switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1)) {
          case 13:
            AppUtil.showConfiguredNotification(this.service.context, context.getString(R.string.sensor_bluetooth_off));
            this.service.disconnectAll(true);
            break;
          case 12:
            this.service.disconnectAll(false);
            this.service.connectDevices();
            break;
        } 
      } 
      return;
    } catch (Exception exception) {
      Log.e("MFC", "SensorService: onReceive", exception);
      return;
    } 
  }
}
