// Stand-in for Google Analytics v3's StandardExceptionParser (no registry serves GA v3): describes
// an exception as the given text and the throwable.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser implements ExceptionParser {

	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	@Override
	public String getDescription(String threadName, Throwable throwable) {
		// GA's parser also names the throwing class, method and line.
		return threadName + " " + throwable;
	}
}
