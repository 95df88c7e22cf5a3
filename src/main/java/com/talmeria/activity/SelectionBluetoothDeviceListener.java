package com.talmeria.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talmeria.util.AppConfig;

final class SelectionBluetoothDeviceListener
  implements AdapterView.OnItemClickListener {

    final SelectionBluetoothDevice device;

    /*package*/ SelectionBluetoothDeviceListener(final SelectionBluetoothDevice device) {
        super();

        this.device = device;
    }

    @Override
    public final void onItemClick(final AdapterView<?> av, final View view, final int position,
      final long id) {

        // Get the device name and MAC address
        final String name = ((TextView)view).getText().toString();
        // Row text is the name, one separator character, then the 17-character address, such as
        // "AA:BB:CC:DD:EE:FF". "Scale" plus a separator plus an address is 23 characters, so the
        // name is substring(0, 5). Rows without a trailing address, such as the placeholder, are ignored.
        if (name.length() < 18
          || !BluetoothAdapter.checkBluetoothAddress(name.substring(name.length() - 17))) {
            return;
        }
        final String deviceName = name.substring(0, name.length() - 18);
        final String address = name.substring(name.length() - 17);

        // Return the details of the selected device
        final Intent intent = new Intent();
        intent.putExtra("com.talmeria.bluetooth.devicename", deviceName);
        intent.putExtra(AppConfig.INTENT_BLUETOOTH_DEVICE_ADDRESS, address);
        device.setResult(Activity.RESULT_OK, intent);
        device.finish();
    }
}
