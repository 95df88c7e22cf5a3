// Stand-in for the legacy AdMob SDK's AdListener (com.google.ads, no registry serves it). Callers
// implement onFailedToReceiveAd with either error type, so both are defaults; the stand-in AdView
// never calls any of these.
package com.google.ads;

public interface AdListener {

	void onReceiveAd(Ad ad);

	default void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	}

	default void onFailedToReceiveAd(Ad ad, e errorCode) {
	}

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
