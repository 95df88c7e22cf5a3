package com.talmeria.service;

import android.os.Binder;

/**
 * Holds the SensorService; the package-private field is readable only within com.talmeria.service.
 */
public final class SensorBinder extends Binder {
    final SensorService    service;

    public SensorBinder(SensorService service) {
        this.service = service;
    }
}
