// Stand-in for Google Analytics v3's obfuscated service manager `v` (no registry serves GA v3):
// there are no stored hits, so dispatching sends nothing.
package com.google.analytics.tracking.android;

public class v {

	private static final v instance = new v();

	private v() {
	}

	public static v a() {
		return instance;
	}

	/** Dispatches the stored hits: there are none. */
	public void c() {
	}
}
