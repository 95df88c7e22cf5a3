package com.talmeria.service;

import android.os.Binder;

/**
 * Holds the WorkoutService; the package-private field is readable only within com.talmeria.service.
 */
public final class WorkoutBinder extends Binder {
    final WorkoutService service;

    public WorkoutBinder(WorkoutService service) {
        this.service = service;
    }
}
