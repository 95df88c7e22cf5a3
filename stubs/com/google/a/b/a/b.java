// Stand-in for the Google Drive client's obfuscated Drive builder (com.google.a.b.a.b), written for this project from its callers.
package com.google.a.b.a;

/** Builds the Drive of a credential's account. */
public class b {
	private final com.google.a.a.a.a.a.b.a.a_2 credential;

	/**
	 * transport and jsonFactory are ignored here, while the real Drive builder sends its requests
	 * through them.
	 */
	public b(com.google.a.a.b.Transport transport, com.google.a.a.c.a.a_2 jsonFactory, com.google.a.a.a.a.a.b.a.a_2 credential) {
		this.credential = credential;
	}

	public a_2 a() {
		return new a_2(credential);
	}
}
