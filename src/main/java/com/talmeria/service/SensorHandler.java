/*
 * Handles messages about the connection state of a sensor and updates SensorService. Each message
 * carries the sensor in its data bundle. Codes 10, 8, 4 and 1 have their own actions and return.
 * Codes 5 and 6 share a failure path: it counts a retry, notifies, and either asks the service for
 * state 1 or reports that retrying stopped. Any other code is ignored.
 */
package com.talmeria.service;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.Date;

final class SensorHandler extends Handler {
  final SensorService service;
  
  SensorHandler(SensorService service) {
    this.service = service;
  }
  
  @Override
  public final void handleMessage(Message message) {
    // Read before the switch, so every code, including ignored ones, unpacks the bundle.
    BluetoothDevice2 bluetoothDevice2 = (BluetoothDevice2)message.getData().getSerializable("com.talmeria.bluetooth.devicename");
    switch (message.what) {
      default:
        return;
      case 10:
        this.service.reconnectDevice(bluetoothDevice2);
        AppUtil.showConfiguredNotification(this.service.context, "Retry connecting to sensor");
        return;
      case 8:
        Toast.makeText(this.service.context, String.valueOf(this.service.context.getString(R.string.sensor_unknown_sensor)) + " " + bluetoothDevice2.getDeviceId() + this.service.context.getString(R.string.sensor_mac_address) + " " + bluetoothDevice2.getMacAddress() + this.service.context.getString(R.string.sensor_check_mac_address), Toast.LENGTH_LONG).show();
        return;
      case 4:
        // Sets discovering so the next failure message restamps the connect time and clears the
        // flag.
        this.service.discovering = true;
        bluetoothDevice2.setTimeConnected(new Date());
        this.service.setState(4, bluetoothDevice2);
        AppUtil.cancelNotifications(this.service.context);
        Toast.makeText(this.service.context, String.valueOf(this.service.getString(R.string.sensorservice_connected)) + " " + bluetoothDevice2.getDeviceId(), Toast.LENGTH_SHORT).show();
        return;
      case 1:
        // Sets state 6 through the service; the failure path below stops retrying for a sensor
        // whose own state reads 6.
        this.service.setState(6, bluetoothDevice2);
        return;
      case 5:
      case 6:
        break;
    } 
    // Reached only by codes 5 and 6.
    bluetoothDevice2.incrementRetries();
    AppUtil.showConfiguredNotification(this.service.context, String.valueOf(this.service.getString(R.string.sensorservice_disconnected)) + " " + bluetoothDevice2.getDeviceId());
    if (this.service.discovering) {
      this.service.discovering = false;
      bluetoothDevice2.setTimeConnected(new Date());
    } 
    // Checked before the setState(1) below, so it sees the sensor's state when the message
    // arrived.
    if (bluetoothDevice2.getState() != 6) {
      this.service.setState(1, bluetoothDevice2);
    } else {
      AppUtil.showConfiguredNotification(this.service.context, String.valueOf(this.service.getString(R.string.sensor_service_stop_retry_connecting)) + " " + bluetoothDevice2.getDeviceId());
    } 
    // Runs on both branches, so the sensor always leaves this path in state 1.
    bluetoothDevice2.setState(1);
  }
}
