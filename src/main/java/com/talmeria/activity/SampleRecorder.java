package com.talmeria.activity;

import com.talmeria.data.BioReading;

final class SampleRecorder implements Runnable {

final Exercise exercise;
int intervalMillis;

public SampleRecorder(Exercise exercise) {
this.exercise = exercise;
intervalMillis = 1000;
}

@Override
public final void run() {
try {
// Samples every intervalMillis (1000 ms) while the exercise runs, and stops quietly if
// interrupted. Each buffered heart-rate value adds its own reading, all with the current values.
// With an empty buffer, one reading is added.
while (exercise.running) {
if (exercise.heartRateBuffer.size() > 0) {
for (Integer value : exercise.heartRateBuffer) {
exercise.readings.add(new BioReading(System.currentTimeMillis(), exercise.heartRate, exercise.heartRateAverage, exercise.respirationRate, exercise.temperature, exercise.currentSpeed, value.intValue()));
}
} else {
exercise.readings.add(new BioReading(System.currentTimeMillis(), exercise.heartRate, exercise.heartRateAverage, exercise.respirationRate, exercise.temperature, exercise.currentSpeed));
}
// Only positive values go into the per-metric sample lists.
if (exercise.heartRate > 0.0D)
exercise.heartRateSamples.add(Double.valueOf(exercise.heartRate));
if (exercise.heartRateAverage > 0.0D)
exercise.stressSamples.add(Double.valueOf(exercise.heartRateAverage));
if (exercise.respirationRate > 0.0D)
exercise.respirationSamples.add(Double.valueOf(exercise.respirationRate));
if (exercise.temperature > 0.0D)
exercise.temperatureSamples.add(Double.valueOf(exercise.temperature));
if (exercise.currentSpeed > 0.0D)
exercise.speedSamples.add(Double.valueOf(exercise.currentSpeed));
// The buffer is appended only when heartRateInts is already non-empty.
if (exercise.heartRateInts.size() > 0)
exercise.heartRateInts.addAll(exercise.heartRateBuffer);
Thread.sleep(intervalMillis);
}
return;
} catch (InterruptedException ex) {

}
}
}
