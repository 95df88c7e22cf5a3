// Stand-in for the Facebook SDK 3.x SessionState (com.facebook; the SDK is served only as an AAR
// with its own resources): the states the stand-in Session goes through. It never opens.
package com.facebook;

/**
 * Unlike the SDK, this enum has no OPENING, OPENED or OPENED_TOKEN_UPDATED state.
 */
public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
