// Stand-in for the legacy AdMob SDK's AdView (com.google.ads, no registry serves it): an empty
// view that never loads an ad, so its listener is never called.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {

	private AdListener adListener;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		// adSize and adUnitId are ignored, while the SDK's AdView uses them for the ad it
		// requests.
		super(activity);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/** Loads nothing. */
	public void loadAd(AdRequest adRequest) {
	}

	/** With no ad loaded, the view takes no room. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	/** destroy */
	public void a() {
	}
}
