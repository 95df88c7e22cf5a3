// Stand-in for Google Analytics v3's obfuscated tracker class `p` (no registry serves GA v3).
// The tracker sends nothing; `a(Map)` takes a hit and drops it.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

public class p {

	p() {
	}

	/** The tracker for this app: the one EasyTracker.getInstance gives. */
	public static p a(Context context) {
		return EasyTracker.getInstance(context);
	}

	/** Sends nothing. */
	public void a(Map<String, String> hit) {
	}
}
