/*
 * Finishes the Samsung discovery activity when the clicked view is pressed; it sets no result
 * itself.
 */
package com.talmeria.activity;

import android.view.View;

final class SamsungCancelClickListener
implements View.OnClickListener {
		final BleDiscoverDevicesSamsung activity;
		SamsungCancelClickListener(BleDiscoverDevicesSamsung activity) { this.activity = activity; }
	    public final void onClick(View v) {
	      activity.finish();
	    }

}
