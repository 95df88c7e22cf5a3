// Stand-in for the Google API client's obfuscated file content (com.google.a.a.b.h), written for this project from its callers.
package com.google.a.a.b;

/** A local file sent as the content of a Drive file. */
public class h {
	private final String type;
	private final java.io.File file;

	public h(String type, java.io.File file) {
		this.type = type;
		this.file = file;
	}

	public String getType() {
		return type;
	}

	public java.io.File getFile() {
		return file;
	}
}
