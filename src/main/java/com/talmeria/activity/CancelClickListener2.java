package com.talmeria.activity;

import android.view.View;

final class CancelClickListener2
implements View.OnClickListener {
		final BleDiscoverDevices activity;
		CancelClickListener2(BleDiscoverDevices activity) { this.activity = activity; }
	    public final void onClick(View v) {
	      // Closes the screen without setting a result.
	      activity.finish();
	    }

}
