/*
 * Cancel button of BleDiscoverDevices: finishing without setResult leaves the caller with
 * RESULT_CANCELED and no data.
 */
package com.talmeria.activity;

import android.view.View;

final class DiscoverCancelClickListener
implements View.OnClickListener {
		final BleDiscoverDevices activity;
		DiscoverCancelClickListener(BleDiscoverDevices activity) { this.activity = activity; }
	    public final void onClick(View v) {
	      // Closes the screen without setting a result.
	      activity.finish();
	    }

}
