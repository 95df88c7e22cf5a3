/*
 * Returns the HRPService given at construction to the bound client, which can then call it
 * directly.
 */
package com.talmeria.sensors.ble;

import android.os.Binder;

public final class HRPBinder extends Binder {

	final HRPService service;
	public HRPBinder(HRPService service) {
		this.service = service;
	}

	public final HRPService getService() {
		return service;
	}

}
