/*
 * Wraps an API error as a checked exception whose message reads code, colon, then text.
 */
package com.talmeria.fatsecret;

/**
 * An error answered by the FatSecret API; the message starts with its code.
 */
public final class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApiException(int code, String message) {
		super(code + ": " + message);
	}
}
