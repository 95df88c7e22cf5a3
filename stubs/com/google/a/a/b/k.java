// Stand-in for the Google API client's obfuscated URL (com.google.a.a.b.k), written for this project from its callers.
package com.google.a.a.b;

/** A URL to fetch. */
public class k {
	private final String url;

	public k(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return url;
	}
}
