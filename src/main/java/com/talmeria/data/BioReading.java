/*
 * Holds one timestamped sample with up to six channels. The constructors chain, so each kind of
 * sample fills only its own channels and every other channel stays 0.0. Objects are written to and
 * read from files by Java serialization, and a Parcel constructor rebuilds one from its fields in
 * declaration order.
 */
package com.talmeria.data;

import android.os.Parcel;

import java.io.Serializable;

/**
 * One sample of a recorded series (the bio data of a Reading), kept in a file with object
 * streams by AppUtil.writeBioDataToFile and read back by AppUtil.readBioDataFromFile. value1 to
 * value6 are the channels in the order the constructors take them; AppUtil.summarizeBioReadings
 * summarizes each channel. A workout sample holds heart rate, average heart rate, respiration,
 * temperature, speed and RR interval; a cardio sample heart rate, stress score (HRV) and RR
 * interval; an SpO2 sample SpO2 and pulse; a respiration or temperature sample its one value.
 */
public final class BioReading implements Serializable {
	/**
	 * 9 for a workout sample, otherwise the monitor type the caller passed; no getter exposes it.
	 */
	private int type;
	/**
	 * These fields form the serialized form of the sample files, so renaming or retyping any of
	 * them breaks reading files written earlier.
	 */
	private long time;
	/**
	 * A channel that no constructor sets keeps Java's default of 0.0, so 0.0 can mean either
	 * absent or a real zero.
	 */
	private double value1, value2, value3, value4, value5, value6;

	/**
	 * A workout sample: time in epoch milliseconds, heart rate, average heart rate, respiration,
	 * temperature, speed and RR interval.
	 */
	public BioReading(long time, double heartRate, double heartRateAverage, double respiration, double temperature, double speed, int rrInterval) {
		this(time, heartRate, heartRateAverage, respiration, temperature, speed);
		// Set after chaining because the six-value constructor leaves value6 at 0.0; the int
		// interval is stored as a double, so 812 becomes 812.0.
		this.value6 = rrInterval;
	}

	public BioReading(long time, double heartRate, double heartRateAverage, double respiration, double temperature, double speed) {
		this.type = 9;
		this.time = time;
		this.value1 = heartRate;
		this.value2 = heartRateAverage;
		this.value3 = respiration;
		this.value4 = temperature;
		this.value5 = speed;
	}

	/**
	 * A cardio sample with its RR (peak to peak) interval.
	 */
	public BioReading(long time, double heartRate, double stressScore, int rrInterval) {
		// A cardio sample is therefore type 4, with heart rate in value1, stress score in value2
		// and the RR interval in value3.
		this(4, time, heartRate, stressScore);
		this.value3 = rrInterval;
	}

	/**
	 * A sample of monitor type with two values, for example SpO2 and pulse (3) or heart rate and
	 * stress score (4).
	 */
	public BioReading(int type, long time, double value1, double value2) {
		this(type, time, value1);
		this.value2 = value2;
	}

	/**
	 * A sample of monitor type with one value, for example temperature (5) or respiration (6).
	 */
	public BioReading(int type, long time, double value1) {
		this.type = type;
		this.time = time;
		this.value1 = value1;
	}

	/**
	 * Reads the fields in declaration order: type, time, value1 to value6.
	 */
	public BioReading(Parcel source) {
		// The Parcel must hold exactly one int, one long and then six doubles in this order; any
		// other layout shifts every later field.
		this.type = source.readInt();
		this.time = source.readLong();
		this.value1 = source.readDouble();
		this.value2 = source.readDouble();
		this.value3 = source.readDouble();
		this.value4 = source.readDouble();
		this.value5 = source.readDouble();
		this.value6 = source.readDouble();
	}

	public final long getTime() {
		return this.time;
	}

	public final double getValue1() {
		return this.value1;
	}

	public final double getValue2() {
		return this.value2;
	}

	public final double getValue3() {
		return this.value3;
	}

	public final double getValue4() {
		return this.value4;
	}

	public final double getValue5() {
		return this.value5;
	}

	public final double getValue6() {
		return this.value6;
	}
}
