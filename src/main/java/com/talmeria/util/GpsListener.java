/*
 * Callback type that LocationTracker calls on the main thread; on each fix, onGPSStatus(true)
 * comes before onGPSUpdate.
 */
package com.talmeria.util;

import android.location.Location;

/**
 * Receives what LocationTracker learns from the GPS: whether there is a fix, and each new fix.
 */
public interface GpsListener {

	void onGPSStatus(boolean fix);

	void onGPSUpdate(Location location);
}
