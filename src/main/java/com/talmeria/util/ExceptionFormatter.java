/*
 * Builds the analytics exception description from the thread name, the throwable's cause and a
 * comma-separated trace: the throwable's own text, then each stack frame, each followed by a
 * comma.
 */
package com.talmeria.util;

import com.google.analytics.tracking.android.ExceptionParser;

public final class ExceptionFormatter implements ExceptionParser {

    private static String formatStackTrace(final Throwable t) {
        final StringBuilder builder = new StringBuilder();
        builder.append(t.toString());
        builder.append(',');
        for (final StackTraceElement element : t.getStackTrace()) {
            builder.append(element.toString());
            builder.append(",");
        }
        return builder.toString();
    }

    @Override
	public String getDescription(final String threadName, final Throwable throwable) {
        // A null cause is printed as "null" by the string concatenation.
        return "ThreadName = " + threadName+ "\nCause = " + throwable.getCause() + "\nStackTrace = " + formatStackTrace(throwable);
    }
}
