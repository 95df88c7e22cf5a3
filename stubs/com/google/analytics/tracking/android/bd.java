// Stand-in for Google Analytics v3's obfuscated exception parser `bd` (no registry serves GA v3):
// the StandardExceptionParser under its obfuscated names.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public class bd {

	private final StandardExceptionParser parser;

	public bd(Context context, Collection<String> additionalPackages) {
		parser = new StandardExceptionParser(context, additionalPackages);
	}

	/** StandardExceptionParser.getDescription */
	public String a(String threadName, Throwable throwable) {
		return parser.getDescription(threadName, throwable);
	}
}
