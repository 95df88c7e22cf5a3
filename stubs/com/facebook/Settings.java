// Stand-in for the Facebook SDK 3.x Settings (com.facebook; the SDK is served only as an AAR with
// its own resources). The stand-in logs nothing, so there is no logging to set.
package com.facebook;

public final class Settings {

	private Settings() {
	}

	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
