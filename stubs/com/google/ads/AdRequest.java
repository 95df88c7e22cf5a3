// Stand-in for the legacy AdMob SDK's AdRequest (com.google.ads, no registry serves it). No ad is
// ever requested, so no ErrorCode is ever given.
package com.google.ads;

public class AdRequest {

	/**
	 * Empty here, while the SDK's ErrorCode has values such as NO_FILL.
	 */
	public enum ErrorCode {
	}
}
