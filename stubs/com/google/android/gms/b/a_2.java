// Stand-in for Google Play services' obfuscated cloud messaging client (GCM,
// com.google.android.gms.b, no registry serves it as a plain jar). Registration gives no id: it
// fails the way the service does when it cannot be reached.
package com.google.android.gms.b;

import android.content.Context;

import java.io.IOException;

public class a_2 {

	private a_2() {
	}

	public static a_2 a(Context context) {
		return new a_2();
	}

	/** Registers with the senders: the service is not available, so there is no id. */
	public String a(String... senderIds) throws IOException {
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}
}
