/*
 * Samples an Exercise in the background. While workoutActive is true, it copies the current heart
 * rate, HRV, respiration, temperature and speed into BioReading records and per-metric lists, then
 * sleeps. It reads and writes the Exercise's fields directly, so the exercise ends it by clearing
 * workoutActive or by interrupting the thread.
 */
package com.talmeria.activity;

import com.talmeria.data.BioReading;

final class MonitorRunnable implements Runnable {

final Exercise exercise;
/**
 * The pause between samples in milliseconds. The constructor sets it to 1000, and this class never
 * changes it.
 */
int intervalMillis;

public MonitorRunnable(Exercise exercise) {
this.exercise = exercise;
intervalMillis = 1000;
}

@Override
public final void run() {
try {
// Samples every intervalMillis (1000 ms) while the exercise runs, and stops quietly if
// interrupted. Each buffered heart-rate value adds its own reading, all with the current values.
// With an empty buffer, one reading is added.
while (exercise.workoutActive) {
if (exercise.beatIntervals.size() > 0) {
for (Integer value : exercise.beatIntervals) {
// With three buffered intervals, three readings share one timestamp and one set of sensor values
// and differ only in the interval.
exercise.bioReadings.add(new BioReading(System.currentTimeMillis(), exercise.heartRate, exercise.hrv, exercise.respiration, exercise.temperature, exercise.currentSpeed, value.intValue()));
}
} else {
exercise.bioReadings.add(new BioReading(System.currentTimeMillis(), exercise.heartRate, exercise.hrv, exercise.respiration, exercise.temperature, exercise.currentSpeed));
}
// Only positive values go into the per-metric sample lists.
if (exercise.heartRate > 0.0D)
exercise.heartRates.add(Double.valueOf(exercise.heartRate));
if (exercise.hrv > 0.0D)
exercise.stressValues.add(Double.valueOf(exercise.hrv));
if (exercise.respiration > 0.0D)
exercise.respirationRates.add(Double.valueOf(exercise.respiration));
if (exercise.temperature > 0.0D)
exercise.temperatures.add(Double.valueOf(exercise.temperature));
if (exercise.currentSpeed > 0.0D)
exercise.speeds.add(Double.valueOf(exercise.currentSpeed));
// The buffered intervals are appended only when there are any.
if (exercise.beatIntervals.size() > 0)
exercise.intervalSamples.addAll(exercise.beatIntervals);
// workoutActive is checked only after the sleep, so the loop can take up to one more interval to
// notice the stop.
Thread.sleep(intervalMillis);
}
return;
} catch (InterruptedException ex) {

}
}
}
