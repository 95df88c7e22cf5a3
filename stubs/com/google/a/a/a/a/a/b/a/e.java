// Stand-in for the Google API client's obfuscated recoverable authorisation error (com.google.a.a.a.a.a.b.a.e), written for this project from its callers.
package com.google.a.a.a.a.a.b.a;

import android.content.Intent;

import java.io.IOException;

/** Thrown by a Drive call that needs the user first; c() is the intent that asks them. */
public class e extends IOException {
	private final Intent intent;

	public e(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent c() {
		return intent;
	}
}
