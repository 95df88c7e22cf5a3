// Stand-in for the Google API client's obfuscated argument check (com.google.a.a.e.ao), written for this project from its callers.
package com.google.a.a.e;

public class ao {

	/** Throws IllegalArgumentException when the condition is false. */
	public static void a(boolean condition) {
		if (!condition) {
			throw new IllegalArgumentException();
		}
	}
}
