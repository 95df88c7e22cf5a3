// Stand-in for the Facebook SDK 3.x LoggingBehavior (com.facebook; the SDK is served only as an
// AAR with its own resources).
package com.facebook;

public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS
}
