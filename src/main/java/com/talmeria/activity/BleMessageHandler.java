package com.talmeria.activity;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class BleMessageHandler
extends Handler {
	final BleDiscoverDevicesSamsung activity;
    BleMessageHandler(BleDiscoverDevicesSamsung activity) { super(); this.activity = activity; }
    @Override
    public final void handleMessage (Message msg) {
      Bundle extra;
      BluetoothDevice device;
      int rssi;
      switch (msg.what) {
        // Message 9004 carries a found device and its RSSI, stored under com.talmeria.ble.rssi in the
        // data bundle. Other codes go to the default Handler.
        case 9004:
          extra = msg.getData(); 
          device = extra.getParcelable(BluetoothDevice.EXTRA_DEVICE);
          rssi = extra.getInt("com.talmeria.ble.rssi");
          // The update is posted to the UI thread because it changes the activity's device list.
          activity.runOnUiThread(new DeviceUpdateRunnable(this,device,rssi));
          break;
        default:
          super.handleMessage(msg);
      }
    }
}
