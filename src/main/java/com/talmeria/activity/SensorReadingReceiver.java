/*
 * All three actions act on the SensorConfiguration this receiver was built with. The connecting
 * flag gates the first two, so a reading or bond event that arrives while no test is running is
 * ignored.
 */
package com.talmeria.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.myfitnesscompanion.R;
import com.talmeria.data.Reading;
import com.talmeria.util.AppUtil;

/**
 * Watches the test connection of SensorConfiguration: the first reading of the sensor ends the
 * wait and is reported; a device bonded meanwhile is connected again; Bluetooth going off is shown.
 */
final class SensorReadingReceiver extends BroadcastReceiver
{
	final SensorConfiguration configuration;

	SensorReadingReceiver(SensorConfiguration configuration)
	{
		this.configuration = configuration;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.talmeria.action.reading.sensor".equals(action)) {
			Reading reading = (Reading) intent.getSerializableExtra("com.talmeria.action.reading");
			// Readings from other sensors, a missing extra, or a reading after the wait has ended
			// are dropped, so only the first match is reported.
			if (reading == null || reading.getSensorId() != configuration.sensorId || !configuration.connecting)
				return;
			// Clearing connecting first stops SensorDelayTask's loop and keeps its onPostExecute
			// from showing the not-connected dialog.
			configuration.connecting = false;
			if (configuration.readingTask != null)
				configuration.readingTask.cancel(true);
			if (configuration.progressDialog != null)
				configuration.progressDialog.dismiss();
			configuration.handleSensorReading(reading);
			configuration.showAlertDialog(configuration, configuration.getString(R.string.sensor_configuration_title_test),
					configuration.getString(R.string.sensorservice_connected) + " " + configuration.deviceName);
		} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// The bonded device must match macAddress ignoring case, and a missing bond state
			// counts as BOND_NONE, so only a completed bond reconnects sensorRecord.
			if (configuration.connecting && device != null && configuration.sensorRecord != null
					&& device.getAddress().equalsIgnoreCase(configuration.macAddress)
					&& intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED)
				configuration.connectSensor(configuration.sensorRecord);
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// A missing state counts as STATE_ON, so only an explicit off shows the toast; the
			// test itself is not stopped.
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON) == BluetoothAdapter.STATE_OFF)
				AppUtil.showToast(configuration, configuration.getString(R.string.sensor_bluetooth_off));
		}
	}
}
