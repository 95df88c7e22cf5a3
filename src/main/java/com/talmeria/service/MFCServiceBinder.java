/*
 * Binder wrapping an MFCService for same-package code holding the binder.
 */
package com.talmeria.service;

import android.os.Binder;

public final class MFCServiceBinder extends Binder {
    final MFCService service;

    public MFCServiceBinder(MFCService service) {
        this.service = service;
    }
}
