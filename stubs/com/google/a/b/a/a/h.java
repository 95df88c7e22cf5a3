// Stand-in for the Google Drive client's obfuscated parent reference (com.google.a.b.a.a.h), written for this project from its callers.
package com.google.a.b.a.a;

/** Names the folder a Drive file is put in. */
public class h {
	String id;

	public h a(String id) {
		this.id = id;
		return this;
	}
}
