/*
 * Binder wrapping a HealthCenterService so same-package code holding it reaches that service.
 */
package com.talmeria.service;

import android.os.Binder;

public final class HealthCenterBinder extends Binder {
    final HealthCenterService service;

    public HealthCenterBinder(HealthCenterService service) {
        this.service = service;
    }

}
