// Stand-in for the in-app billing helper's BillingResult (com.android.vending.billing.util, no
// registry serves it): a response code (0 is success) with its message.
package com.android.vending.billing.util;

public class BillingResult {

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		// The message is kept as given, while the real result adds the response's description to
		// it.
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	/** isSuccess */
	public boolean b() {
		return isSuccess();
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return message;
	}
}
