/*
 * Links the Samsung discovery activity to the service behind HRPBinder: on connect it stores the
 * service, routes the service's messages to the activity's handler and builds the device list; on
 * disconnect it clears the stored service.
 */
package com.talmeria.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.talmeria.sensors.ble.HRPBinder;

final class BleServiceConnection
implements ServiceConnection {
	final BleDiscoverDevicesSamsung activity;
	BleServiceConnection(BleDiscoverDevicesSamsung activity) { this.activity = activity; }
	@Override
      public final void onServiceConnected(ComponentName name,
          IBinder service) {
        activity.service = ((HRPBinder) service).getService();
        if (activity.service != null) {
          activity.service.setSecondaryHandler(activity.handler);
        }
        // The device list is built whether or not getService returned a service.
        activity.initDeviceList();
      }

	@Override
      public final void onServiceDisconnected(ComponentName name) {
        activity.service = null;
      }
}
