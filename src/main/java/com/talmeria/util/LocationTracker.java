/*
 * Keeps one static LocationManager registration and one static listener. start replaces any
 * earlier registration, and stop removes it. Updates arrive on the main looper and are passed to
 * whichever GpsListener is set at that moment. While none is set, updates are dropped.
 */
package com.talmeria.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Follows the GPS provider between start and stop and hands its fixes, and whether there is a
 * fix, to the one listener set, on the main thread.
 */
public class LocationTracker {

	/**
	 * Null while tracking is stopped; stop tests it to avoid removing updates twice.
	 */
	private static LocationManager locationManager;
	private static GpsListener listener;

	/**
	 * One shared instance, so removeUpdates in stop can find the exact object that start
	 * registered.
	 */
	private static final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Reads the field once into a local, so a listener cleared at the same moment is not
			// called after the null check.
			GpsListener l = listener;
			if (l != null) {
				l.onGPSStatus(true);
				l.onGPSUpdate(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			GpsListener l = listener;
			if (l != null) {
				l.onGPSStatus(status == 2);	// LocationProvider.AVAILABLE
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			GpsListener l = listener;
			if (l != null) {
				l.onGPSStatus(false);
			}
		}
	};

	public LocationTracker() {
	}

	/**
	 * Asks the GPS provider for updates; a second start replaces the first.
	 */
	public static synchronized void start(Context context) {
		try {
			// Stopping first keeps at most one active registration.
			stop();
			locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			// Asks for a fix at most every 1000 ms with no minimum distance, delivered on the main
			// thread. A missing permission or provider throws, and the error is only logged.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener, Looper.getMainLooper());
		} catch (Exception ex) {
			Log.e("MFC", "LocationTracker: start", ex);
		}
	}

	public static synchronized void stop() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
	}

	/**
	 * Not synchronized; null clears the listener, and later updates are then dropped.
	 */
	public static void setListener(GpsListener gpsListener) {
		listener = gpsListener;
	}
}
