// Stand-in for Google Analytics v3's ExceptionParser interface (no registry serves GA v3).
package com.google.analytics.tracking.android;

public interface ExceptionParser {

	String getDescription(String threadName, Throwable throwable);
}
