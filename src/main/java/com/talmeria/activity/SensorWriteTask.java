/*
 * doInBackground copies the screen's sensor id, MAC address, optional device name, connection type
 * and profile index onto configuration.sensorRecord and writes it through putSensor with false.
 * onPostExecute then passes the same object to connectSensor on the UI thread.
 */
package com.talmeria.activity;

import android.os.AsyncTask;

import com.talmeria.data.BluetoothDevice2;

/**
 * Test connection, first step: the sensor record takes the device chosen on the screen, in
 * configure mode, and SensorService is asked to connect it. The record is only cached here; the
 * save menu stores it.
 */
final class SensorWriteTask extends AsyncTask<Void, Void, BluetoothDevice2>
{
	final SensorConfiguration configuration;

	SensorWriteTask(SensorConfiguration configuration)
	{
		this.configuration = configuration;
	}

	@Override
	protected final BluetoothDevice2 doInBackground(Void... params)
	{
		BluetoothDevice2 sensor = configuration.sensorRecord;
		sensor.setSensorId(configuration.sensorId);
		sensor.setMacAddress(configuration.macAddress);
		// An empty or null deviceName leaves the record's existing device id in place.
		if (configuration.deviceName != null && configuration.deviceName.length() > 0)
			sensor.setDeviceId(configuration.deviceName);
		sensor.setCommunicationType(configuration.connectionType);
		sensor.setProfileType(configuration.profileIndex);
		sensor.setConfigureMode(true);
		configuration.database.putSensor(sensor, false);
		return sensor;
	}

	@Override
	protected final void onPostExecute(BluetoothDevice2 sensor)
	{
		configuration.connectSensor(sensor);
	}
}
