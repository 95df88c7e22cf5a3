/*
 * Supplies the rows of the discovery list, binding each BluetoothDevice in the list it is given to
 * a reused or newly inflated row. Bonded devices are shown in grey and labelled as paired; other
 * devices are shown in white. The list is held by reference, so devices the activity adds appear
 * once the list view redraws.
 */
package com.talmeria.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.myfitnesscompanion.R;

import java.util.List;

final class DeviceListAdapter extends BaseAdapter
{
	final BleDiscoverDevices activity;
  LayoutInflater inflater;
  List<BluetoothDevice> devices;

  public DeviceListAdapter(BleDiscoverDevices activity, Context c, List devices)
  {
	this.activity = activity;
    inflater = LayoutInflater.from(c);
    this.devices = devices;    
  }

  public final int getCount()
  {
    return devices.size();
  }

  public final Object getItem(int position)
  {
    return devices.get(position);
  }

  public final long getItemId(int position)
  {
    return position;
  }

  public final View getView(int position, View convertView, ViewGroup parent)
  {
    ViewGroup row = null;
    // Rows are recycled, so each branch below sets every colour and visibility again; otherwise a
    // reused row would keep the look of the device it showed before.
    if (convertView == null) {
      row = (ViewGroup)inflater.inflate(R.layout.bluetooth_ble_device_element,null);
    }
    else {
      row = (ViewGroup) convertView;
    }
    BluetoothDevice device = devices.get(position);

    TextView address = (TextView) row.findViewById(R.id.address);
    TextView name = (TextView) row.findViewById(R.id.name);
    TextView paired = (TextView) row.findViewById(R.id.paired);
    TextView rssi = (TextView) row.findViewById(R.id.rssi);

    name.setText(device.getName());
    address.setText(device.getAddress());
    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
      name.setTextColor(Color.GRAY);
      address.setTextColor(Color.GRAY);
      paired.setTextColor(Color.GRAY);
      paired.setVisibility(View.VISIBLE);
      paired.setText(R.string.bluetooth_device_selection_title_paired_devices);
      rssi.setVisibility(View.GONE);
    }
    else {
      name.setTextColor(Color.WHITE);
      address.setTextColor(Color.WHITE);
      paired.setVisibility(View.GONE);
      // The RSSI view is made visible and then hidden two lines later, so this adapter never shows
      // an RSSI, whether the device is bonded or not.
      rssi.setVisibility(View.VISIBLE);
      rssi.setTextColor(Color.WHITE);
      rssi.setVisibility(View.GONE);
    }
    
    return row;
  }
}
