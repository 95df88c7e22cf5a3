/*
 * Binder handed to clients that bind BackgroundService, giving them its reference.
 */
package com.talmeria.service;

import android.os.Binder;

public final class BackgroundBinder extends Binder {

	final BackgroundService service;

	public BackgroundBinder(BackgroundService service) {
		super();
		this.service = service;
	}
}
