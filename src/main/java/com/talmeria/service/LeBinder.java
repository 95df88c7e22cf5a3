/*
 * Binder that gives clients binding BluetoothLeService access to that service.
 */
package com.talmeria.service;

import android.os.Binder;

public final class LeBinder extends Binder {
	
	final BluetoothLeService service;

	public LeBinder(BluetoothLeService service) {
		super();
		this.service = service;
	}
}
