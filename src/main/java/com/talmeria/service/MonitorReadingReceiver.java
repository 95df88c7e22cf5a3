/*
 * Receives reading broadcasts and routes each Reading to one of the MonitorService recorders.
 * Sensor readings are routed by sensor id and gated by flags from DataStore monitors. Manual
 * readings are routed by monitor id with no flag checks. Before routing, the reading is stored in
 * the service's readingRecord, so the service holds the latest reading. For some sensors a
 * disconnect broadcast follows once the reading is handled; SensorActionReceiver answers that
 * broadcast by calling reconnectDevice.
 */
package com.talmeria.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.Speaker;
import com.myfitnesscompanion.R;

final class MonitorReadingReceiver extends BroadcastReceiver {
  final MonitorService service;
  
  MonitorReadingReceiver(MonitorService service) {
    this.service = service;
  }
  
  @Override
  public final void onReceive(Context context, Intent intent) {
    try {
      // A null action throws here and is caught by the handler below, so the broadcast is dropped.
      if (intent.getAction().equals("com.talmeria.action.reading.sensor")) {
        // Stored on the service before any recorder runs, so readingRecord holds the latest
        // reading even when no case handles it.
        this.service.readingRecord = (Reading)intent.getExtras().getSerializable("com.talmeria.action.reading");
        Reading reading = this.service.readingRecord;
        // The flags are read once per broadcast. Each flag is the isActive state of the DataStore
        // monitor with that number, whatever the local name suggests; for example the flag from
        // monitor 5 gates temperatureRecorder.
        boolean cadenceActive = DataStore.getMonitor2(5).isActive();
        boolean heartRateActive = DataStore.getMonitor2(4).isActive();
        boolean zephyrActive = DataStore.getMonitor2(6).isActive();
        boolean activityActive = DataStore.getMonitor2(16).isActive();
        boolean powerActive = DataStore.getMonitor2(3).isActive();
        boolean calorieActive = DataStore.getMonitor2(2).isActive();
        boolean sensorActive = DataStore.getMonitor2(0).isActive();
        boolean distanceActive = DataStore.getMonitor2(1).isActive();
        boolean bikeActive = DataStore.getMonitor2(8).isActive();
        // Built for every reading but only sent by the cases that set its action.
        Intent disconnectIntent = new Intent();
        switch (reading.getSensorId()) {
          case 0:
          case 17:
          case 27:
            if (heartRateActive)
              this.service.cardioRecorder.processReading(reading); 
            break;
          case 1:
          case 19:
            if (heartRateActive)
              this.service.cardioRecorder.processReading(reading); 
            if (cadenceActive)
              this.service.temperatureRecorder.processReading(reading); 
            if (zephyrActive)
              this.service.respirationRecorder.recordReading(reading); 
            // Called even when every flag is false; the flags are passed on so the service decides
            // what to do with them.
            this.service.processZephyrData(DataStore.getSensor2(reading.getSensorId()), heartRateActive, zephyrActive, cadenceActive);
            break;
          case 2:
          case 15:
            if (calorieActive)
              this.service.bloodPressureRecorder.processReading(reading); 
            // Ends the exchange for this sensor once the reading is handled, whether or not the
            // recorder ran.
            disconnectIntent.setAction("com.talmeria.action.bluetooth.device.disconnect");
            disconnectIntent.putExtra("com.talmeria.activity.sensor.id", reading.getSensorId());
            this.service.sendBroadcast(disconnectIntent);
            break;
          case 3:
          case 22:
            if (heartRateActive)
              this.service.cardioRecorder.processReading(reading); 
            if (powerActive)
              this.service.weightSpo2Recorder.processReading(reading); 
            this.service.processNoninData(DataStore.getSensor2(reading.getSensorId()), powerActive, heartRateActive);
            break;
          case 4:
          case 8:
          case 28:
            if (heartRateActive)
              this.service.cardioRecorder.processReading(reading); 
            if (distanceActive)
              this.service.bloodPressureReadingHandler.processReading(reading); 
            break;
          case 5:
          case 7:
            if (sensorActive)
              this.service.weightRecorder.processReading(reading); 
            break;
          case 6:
          case 14:
            if (sensorActive)
              this.service.weightRecorder.processReading(reading); 
            break;
          case 9:
          case 20:
          case 29:
            // These sensors are split by the reading's monitor id: monitor 2 goes to
            // bloodPressureRecorder, and monitor 1 goes to cardioRecorder and
            // bloodPressureReadingHandler. Any other monitor id is recorded nowhere, but the
            // disconnect is still sent.
            if (calorieActive && reading.getMonitorId() == 2)
              this.service.bloodPressureRecorder.processReading(reading); 
            if (heartRateActive && reading.getMonitorId() == 1)
              this.service.cardioRecorder.processReading(reading); 
            if (distanceActive && reading.getMonitorId() == 1)
              this.service.bloodPressureReadingHandler.processReading(reading); 
            disconnectIntent.setAction("com.talmeria.action.bluetooth.device.disconnect");
            disconnectIntent.putExtra("com.talmeria.activity.sensor.id", reading.getSensorId());
            this.service.sendBroadcast(disconnectIntent);
            break;
          case 10:
            if (cadenceActive)
              this.service.temperatureRecorder.processReading(reading); 
            disconnectIntent.setAction("com.talmeria.action.bluetooth.device.disconnect");
            disconnectIntent.putExtra("com.talmeria.activity.sensor.id", reading.getSensorId());
            this.service.sendBroadcast(disconnectIntent);
            break;
          case 11:
          case 12:
            if (calorieActive)
              this.service.bloodPressureRecorder.processReading(reading); 
            break;
          case 13:
            if (bikeActive) {
              // sampleLimit keeps the highest value seen in the current group, and
              // zephyrSampleLimit counts the readings in it.
              int value = AppUtil.stringToInt(reading.getReading1());
              int current = this.service.sampleLimit;
              int max = current;
              if (value > current)
                max = value; 
              this.service.sampleLimit = max;
              MonitorService monitorService = this.service;
              monitorService.zephyrSampleLimit++;
              // Only every third measurement (or a final one) is stored; otherwise ask for another one
              if (this.service.zephyrSampleLimit % 3 == 0 || reading.isLastMeasurement()) {
                // For example, values 300, 350 and 320 leave sampleLimit at 300, then 350, then
                // 350. The counter reaches 3 on the third reading, so that reading is stored with
                // value "350".
                reading.setReading1(Integer.toString(this.service.sampleLimit));
                this.service.asthmaRecorder.processReading(reading);
                disconnectIntent.setAction("com.talmeria.action.bluetooth.device.disconnect");
                disconnectIntent.putExtra("com.talmeria.activity.sensor.id", reading.getSensorId());
                this.service.sendBroadcast(disconnectIntent);
                // Both are reset so the next group starts from zero; the max works because
                // readings are taken as non-negative in this logic.
                this.service.sampleLimit = 0;
                this.service.zephyrSampleLimit = 0;
              } else {
                // Readings before the third only update the max, and the user is asked by toast
                // and speech for another one.
                String str = this.service.getString(R.string.take_another_measurement);
                AppUtil.showToast(this.service.getApplicationContext(), str);
                Speaker.getInstance(this.service.getApplicationContext()).speak(str);
              } 
            } 
            break;
          case 21:
            if (activityActive)
              this.service.peakFlowReadingHandler.processReading(reading); 
            break;
          default:
            if (AppConfig.DEBUG)
              Log.d("MFC", "MonitorService:processSensorReading(): unknown sensor id: " + reading.getSensorId()); 
            break;
        } 
      } else if (intent.getAction().equals("com.talmeria.action.reading.manual")) {
        this.service.readingRecord = (Reading)intent.getExtras().getSerializable("com.talmeria.action.reading");
        Reading reading = this.service.readingRecord;
        switch (reading.getMonitorId()) {
          // Unknown monitor ids are logged and dropped before the shared return below.
          default:
            Log.e("MFC", "processManualReading: Monitor id is not set!!");
            return;
          case 19:
            this.service.medicationRecorder.recordReading(reading);
            break;
          case 18:
            this.service.hba1cRecorder.recordReading(reading);
            break;
          case 9:
            this.service.exerciseRecorder.recordExercise(reading);
            break;
          case 2:
            this.service.bloodPressureRecorder.processReading(reading);
            break;
          case 15:
            this.service.foodRecorder.recordFood(reading);
            break;
          case 17:
            this.service.ostomyRecorder.recordReading(reading);
            break;
          case 12:
            this.service.stoolRecorder.processReading(reading);
            break;
          case 7:
            this.service.cholesterolRecorder.recordCholesterol(reading);
            break;
          case 8:
            this.service.asthmaRecorder.processReading(reading);
            break;
          case 6:
            this.service.respirationRecorder.recordReading(reading);
            break;
          case 4:
            this.service.cardioRecorder.processReading(reading);
            break;
          case 3:
            this.service.weightSpo2Recorder.processReading(reading);
            break;
          case 5:
            this.service.temperatureRecorder.processReading(reading);
            break;
          case 10:
            this.service.IopRecorder.recordReading(reading);
            break;
          case 14:
            this.service.insulinRecorder.recordReading(reading);
            break;
          case 1:
            this.service.bloodPressureReadingHandler.processReading(reading);
            break;
          case 0:
            this.service.weightRecorder.processReading(reading);
            break;
          // Monitors 16 and 28 are accepted but not recorded.
          case 16:
          case 28:
            break;
        } 
      } 
      return;
    } catch (Exception exception) {
      Log.e("MFC", "MonitorService:onReceive() " + exception);
      return;
    } 
  }
}
