// Stand-in for Google Analytics v3's ExceptionReporter (no registry serves GA v3). The stand-in
// never installs a reporter as the uncaught exception handler, so Start's instanceof check finds
// none.
package com.google.analytics.tracking.android;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private ExceptionParser exceptionParser;

	/**
	 * Private here, so no reporter can be made, while GA's ExceptionReporter has a public
	 * constructor.
	 */
	private ExceptionReporter() {
	}

	public void setExceptionParser(ExceptionParser exceptionParser) {
		this.exceptionParser = exceptionParser;
	}

	/** Sends nothing. */
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
	}
}
