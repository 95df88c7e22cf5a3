// Stand-in for Google Analytics v3's EasyTracker (no registry serves GA v3): one tracker for the
// app that sends nothing. It is the obfuscated tracker `p` under its plain name.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

public class EasyTracker extends p {

	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			// The context is ignored here, while GA's EasyTracker reads its settings through it.
			instance = new EasyTracker();
		}
		return instance;
	}

	/** Sends nothing. */
	public void send(Map<String, String> hit) {
		a(hit);
	}
}
