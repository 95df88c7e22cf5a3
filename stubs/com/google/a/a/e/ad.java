// Stand-in for the Google API client's obfuscated string joiner (com.google.a.a.e.ad), written for this project from its callers.
package com.google.a.a.e;

import java.util.Collection;

/** Joins strings with a single space. */
public class ad {

	public static ad a() {
		return new ad();
	}

	public String a(Collection<?> parts) {
		StringBuilder joined = new StringBuilder();
		for (Object part : parts) {
			if (joined.length() > 0) {
				joined.append(' ');
			}
			joined.append(part);
		}
		return joined.toString();
	}
}
