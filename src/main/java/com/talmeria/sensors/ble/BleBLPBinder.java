/*
 * Hands a bound client the BLPService passed to its constructor, through getService.
 */
package com.talmeria.sensors.ble;

import android.os.Binder;

public final class BleBLPBinder extends Binder {
	final BLPService service;

	public BleBLPBinder(BLPService service) {
		this.service = service;
	}

	public final BLPService getService() {
		return service;
	}
}
