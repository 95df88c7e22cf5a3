/*
 * Rebuilds BioReading objects from a Parcel and allocates BioReading arrays when Android
 * unmarshals parcelled readings.
 */
package com.talmeria.data;

import android.os.Parcel;
import android.os.Parcelable;

final class HeartRateDataCreator implements Parcelable.Creator {

	@Override
	public final Object[] newArray(final int size) {
		return (new BioReading[size]);
	}

	@Override
	public final Object createFromParcel(final Parcel source) {
		return (new BioReading(source));
	}

}
