// Stand-in for Google Analytics v3's obfuscated map builder `at` (no registry serves GA v3): the
// MapBuilder under its obfuscated names.
package com.google.analytics.tracking.android;

import java.util.Map;

public class at {

	private final MapBuilder builder;

	private at(MapBuilder builder) {
		this.builder = builder;
	}

	/** MapBuilder.createEvent */
	public static at a(String category, String action, String label, Long value) {
		return new at(MapBuilder.createEvent(category, action, label, value));
	}

	/** MapBuilder.createException */
	public static at a(String description, Boolean fatal) {
		return new at(MapBuilder.createException(description, fatal));
	}

	/** MapBuilder.build */
	public Map<String, String> a() {
		return builder.build();
	}
}
