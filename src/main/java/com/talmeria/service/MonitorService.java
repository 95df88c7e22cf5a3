/*
 * Holds the reading recorders as app-wide instances and turns streamed sensor values into averaged
 * readings. onCreate runs initServices, which fetches the data store and every recorder through
 * getInstance and then registers sensorReceiver for sensor and manual reading broadcasts;
 * onDestroy unregisters it. The two protected averaging methods share readingRecord with the
 * caller, so it must hold the current reading before each call. While collecting they add the
 * record's values to per-device running sums. When a batch is complete they write the rounded
 * averages back into readingRecord, pass it to the matching recorders, ask for the Bluetooth
 * device to be disconnected when the related monitors are inactive, and reset the sums.
 */
package com.talmeria.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.reading.AsthmaReadingHandler;
import com.talmeria.reading.BloodGlucoseReadingHandler;
import com.talmeria.reading.BloodPressureReadingHandler;
import com.talmeria.reading.CardioRecorder;
import com.talmeria.reading.CholesterolRecorder;
import com.talmeria.reading.ExerciseRecorder;
import com.talmeria.reading.FoodRecorder;
import com.talmeria.reading.Hba1cRecorder;
import com.talmeria.reading.InsulinRecorder;
import com.talmeria.reading.IopRecorder;
import com.talmeria.reading.MedicationRecorder;
import com.talmeria.reading.OstomyRecorder;
import com.talmeria.reading.PefReadingHandler;
import com.talmeria.reading.RespirationRecorder;
import com.talmeria.reading.Spo2Recorder;
import com.talmeria.reading.StoolRecorder;
import com.talmeria.reading.TemperatureRecorder;
import com.talmeria.reading.WeightRecorder;
import com.talmeria.util.AppConfig;

/**
 * MonitorService holds together the various recorders that store sensor and
 * manual readings.
 */
public class MonitorService extends Service {

	/* local binder for connecting to service */
	private final IBinder binder = new MonitorBinder(this);

	/**
	 * Set in initServices from the application context before any reading broadcast can arrive.
	 */
	DataStore dataStore;

	// data recorders
	CardioRecorder cardioRecorder;

	Hba1cRecorder hba1cRecorder;

	/**
	 * initServices assigns the blood glucose handler here; blood pressure readings go through
	 * bloodPressureReadingHandler.
	 */
	BloodGlucoseReadingHandler bloodPressureRecorder;

	AsthmaReadingHandler asthmaRecorder;

	BloodPressureReadingHandler bloodPressureReadingHandler;

	/**
	 * Store new Peak Expiratory Flow (PEF) Readings
	 */
	PefReadingHandler peakFlowReadingHandler;

	/**
	 * Receives the averaged reading1 values from the first averaging method.
	 */
	Spo2Recorder weightSpo2Recorder;
	WeightRecorder weightRecorder;

	RespirationRecorder respirationRecorder;

	TemperatureRecorder temperatureRecorder;

	CholesterolRecorder cholesterolRecorder;

	OstomyRecorder ostomyRecorder;

	StoolRecorder stoolRecorder;

	InsulinRecorder insulinRecorder;

	FoodRecorder foodRecorder;

	MedicationRecorder medicationRecorder;

	ExerciseRecorder exerciseRecorder;

	IopRecorder IopRecorder;

	int deviceType;
	int readingMode;

	// holds the reading being processed
	Reading readingRecord;

	// highest Vitalograph value of the current batch of three, and the count of that batch
	int sampleLimit;
	int zephyrSampleLimit;

	// used for averaging BlueTooth readings
	private int noninvasiveCount = 0;
	/**
	 * Sums are kept as doubles so fractional sensor values add up exactly before rounding, and
	 * they are reset after every emitted reading.
	 */
	private double noninvasiveSumC = 0, noninvasiveSumD = 0;

	// used for averaging Zephyr Readings
	private int zephyrCount = 0;
	/**
	 * The three sums follow reading1, reading2 and reading3 of the shared record; zephyrCount
	 * counts the samples added.
	 */
	private double zephyrSumE = 0, zephyrSumD = 0, zephyrSumC = 0;

	// receiver used to collect sensor readings
	private BroadcastReceiver sensorReceiver = new MonitorReadingReceiver(this);

	/**
	 * The receivers are registered last, so every recorder field is set before the first reading
	 * broadcast can be handled.
	 */
	private void initServices() {

		dataStore = DataStore.getInstance(getApplicationContext());

		cardioRecorder = CardioRecorder.getInstance(getApplicationContext());
		bloodPressureRecorder = BloodGlucoseReadingHandler.getInstance(getApplicationContext());
		hba1cRecorder = Hba1cRecorder.getInstance(getApplicationContext());
		bloodPressureReadingHandler = BloodPressureReadingHandler.getInstance(getApplicationContext());
		peakFlowReadingHandler = PefReadingHandler.getInstance(getApplicationContext());
		weightRecorder = WeightRecorder.getInstance(getApplicationContext());
		respirationRecorder = RespirationRecorder.getInstance(getApplicationContext());
		temperatureRecorder = TemperatureRecorder.getInstance(getApplicationContext());
		weightSpo2Recorder = Spo2Recorder.getInstance(getApplicationContext());
		cholesterolRecorder = CholesterolRecorder.getInstance(getApplicationContext());
		asthmaRecorder = AsthmaReadingHandler.getInstance(getApplicationContext());
		IopRecorder = IopRecorder.getInstance(getApplicationContext());
		ostomyRecorder = OstomyRecorder.getInstance(getApplicationContext());
		stoolRecorder = StoolRecorder.getInstance(getApplicationContext());
		insulinRecorder = InsulinRecorder.getInstance(getApplicationContext());
		foodRecorder = FoodRecorder.getInstance(getApplicationContext());
		medicationRecorder = MedicationRecorder.getInstance(getApplicationContext());
		exerciseRecorder = ExerciseRecorder.getInstance(getApplicationContext());

		// Sensor and manual readings share one receiver, which tells the two apart by action.
		registerReceiver(sensorReceiver, new IntentFilter("com.talmeria.action.reading.sensor"));
		registerReceiver(sensorReceiver, new IntentFilter("com.talmeria.action.reading.manual"));

	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		if (AppConfig.DEBUG)
			Log.d("MFC", "MonitorService: onCreate");

		// initialize service
		initServices();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (AppConfig.DEBUG)
			Log.d("MFC", "MonitorService: onStartCommand");

		// START_STICKY makes the system recreate the service after killing it, and onCreate then
		// registers the receiver again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregistering here pairs with the registration in initServices; a second onDestroy
		// without onCreate in between would throw.
		unregisterReceiver(sensorReceiver);

		if (AppConfig.DEBUG)
			Log.d("MFC", "MonitorService: onDestroy");

	}

	// process Nonin Data
	protected final boolean processNoninData(BluetoothDevice2 dataGenerator, boolean sumC, boolean sumD) {

		try {

			// The first call only stores a sample and returns false; the next call emits it.
			// Example: a first reading of 97 makes the count 1 and the sum 97, and the second call
			// writes 97 into reading1 of the current record.
			if (noninvasiveCount > 0) {

				boolean disconnectBluetooth = false;

				if (sumC) {

					// Math.round gives the nearest whole value, so a sum of 97.6 over a count of 1
					// becomes 98, stored as the string "98".
					int avgC = (int) Math.round(noninvasiveSumC / noninvasiveCount);
					readingRecord.setReading1(Integer.toString(avgC));

					weightSpo2Recorder.processReading(readingRecord); // process and
					// save reading here
				}
				if (sumD) {

					int avgD = (int) Math.round(noninvasiveSumD / noninvasiveCount);
					readingRecord.setReading2(Integer.toString(avgD));


					cardioRecorder.processReading(readingRecord); // process and
					// save reading here
				}

				// A monitor only counts as in use if its value was averaged in this call, so with
				// sumC alone the device is disconnected whenever monitor 3 is inactive.
				boolean d3 = DataStore.getMonitor2(3).isActive();
				boolean d4 = DataStore.getMonitor2(4).isActive();
				if (!sumD)
					d4 = false;
				if (!sumC)
					d3 = false;

				// if neither monitor (3) nor (4) is enabled stop bluetooth
				if (!d3 && !d4)
					disconnectBluetooth = true;


				// The disconnect request names the sensor by id, so only the device that sent the
				// data is affected.
				if (disconnectBluetooth) {
					Intent intent = new Intent();
					intent.setAction("com.talmeria.action.bluetooth.device.disconnect");
					intent.putExtra("com.talmeria.activity.sensor.id", dataGenerator.getSensorId());
					this.sendBroadcast(intent);
				}

				// Resetting here starts the next sample on empty sums.
				noninvasiveCount = 0;
				noninvasiveSumC = 0;
				noninvasiveSumD = 0;
				// True tells the caller that an averaged reading was processed in this call.
				return true;

			} else {

				if (noninvasiveCount == 0) {

					noninvasiveSumC = 0;
					noninvasiveSumD = 0;

				}

				// reading1 and reading2 must parse as numbers; a non-numeric value throws and goes
				// to the catch block.
				noninvasiveCount++;
				if (sumC)
					noninvasiveSumC += Double.parseDouble(readingRecord.getReading1());
				if (sumD)
					noninvasiveSumD += Double.parseDouble(readingRecord.getReading2());

				// False means the value was only stored and nothing was recorded yet.
				return false;
			}

		} catch (Exception ex) {

			Log.e("MFC", "MonitorService: processNoninData ", ex);

			// On failure true is returned and the count and sums are left as they were.
			return true;
		}
	}

	// process Zephyr Medical Data
	protected final boolean processZephyrData(BluetoothDevice2 dataGenerator, boolean sumD, boolean sumE, boolean sumC) {

		try {

			// average over 5 samples
			if (zephyrCount >= 5) {

				if (sumC) {
					// Five samples are summed before output. Example: readings of 36, 37, 37, 36
					// and 38 sum to 184, and 184 / 5 = 36.8 rounds to 37.
					int avgC = (int) Math.round(zephyrSumC / zephyrCount);
					readingRecord.setReading1(Integer.toString(avgC));


					temperatureRecorder.processReading(readingRecord); // process and save reading here
				}

				if (sumD) {
					int avgD = (int) Math.round(zephyrSumD / zephyrCount);
					readingRecord.setReading2(Integer.toString(avgD));


					cardioRecorder.processReading(readingRecord); // process and save reading here

				}
				if (sumE) {
					int avgE = (int) Math.round(zephyrSumE / zephyrCount);
					readingRecord.setReading3(Integer.toString(avgE));

					// Respiration goes through recordReading, while temperature and cardio use
					// processReading.
					respirationRecorder.recordReading(readingRecord); // process and save reading here

				}
				// if none of monitors (5), (4) or (6) is enabled stop bluetooth
				boolean d5 = DataStore.getMonitor2(5).isActive();
				boolean d4 = DataStore.getMonitor2(4).isActive();
				boolean d6 = DataStore.getMonitor2(6).isActive();
				boolean close = false;
				// Unlike the first averaging method, the sum flags are not consulted here, so the
				// device is disconnected only when monitors 5, 4 and 6 are all inactive.
				if (!d5 && !d4 && !d6) close = true;

				if (close) {
					Intent intent = new Intent();
					intent.setAction("com.talmeria.action.bluetooth.device.disconnect");
					intent.putExtra("com.talmeria.activity.sensor.id", dataGenerator.getSensorId());
					this.sendBroadcast(intent);

				}
				// Resetting all three sums lets the next batch start from zero whatever flags it
				// uses.
				zephyrCount = 0;
				zephyrSumE = 0;
				zephyrSumD = 0;
				zephyrSumC = 0;
				return true;

			} else {
				if (zephyrCount == 0) {
					zephyrSumC = 0;
					zephyrSumD = 0;
					zephyrSumE = 0;
				}

				// Calls 1 to 5 only add their values and return false; the sixth call writes the
				// averages into its own record and does not add its own values.
				zephyrCount++;
				if (sumC)
					zephyrSumC += Double.parseDouble(readingRecord.getReading1());
				if (sumD)
					zephyrSumD += Double.parseDouble(readingRecord.getReading2());
				if (sumE)
					zephyrSumE += Double.parseDouble(readingRecord.getReading3());

				return false;
			}


		} catch (Exception ex) {
			// swallow exception
			Log.e("MFC", "MonitorService: processZephyrData ", ex);
			// An unparsable value returns true and leaves the count and sums as they were, so the
			// next call continues the same batch.
			return true;
		}

	}



}
