/*
 * Builds the rows of the Samsung discovery list, showing each device's name and address and, for
 * unbonded devices, the RSSI the activity stored in rssiByAddress. Bonded devices are shown in
 * grey, labelled as paired and shown without an RSSI.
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

final class SamsungDeviceListAdapter extends BaseAdapter
{
	final BleDiscoverDevicesSamsung activity;
  LayoutInflater inflater;
  List<BluetoothDevice> devices;
	Context context;

  public SamsungDeviceListAdapter(BleDiscoverDevicesSamsung activity, Context c, List devices)
  {
	this.activity = activity;
	this.context = c;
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

  public final long getItemId(int position) {
    return position;
  }

  public final View getView(int position, View convertView, ViewGroup parent) {
    ViewGroup row = null;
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

    rssi.setVisibility(View.VISIBLE);
    // Each listed device needs an entry in rssiByAddress, since a missing value fails on unboxing.
    // The value is narrowed to a byte, so -70 stays -70 but 200 becomes -56.
    byte rssival = (byte) ((Integer) activity.rssiByAddress.get(device.getAddress())).intValue();
    // A zero RSSI leaves the text unchanged, so a recycled row can still show the value of the
    // device it held before.
    if (rssival != 0) {
      rssi.setText("Rssi = " + String.valueOf(rssival));
    }    
    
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
      // Visibility is set again here because a recycled row may come from a bonded device, whose
      // RSSI view was hidden.
      rssi.setVisibility(View.VISIBLE);
      rssi.setTextColor(Color.WHITE);
    }
    return row;
  }
}
