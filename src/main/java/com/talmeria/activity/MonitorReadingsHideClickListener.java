/*
 * Click handler that hides the given layout with GONE, so it stops taking space. It then
 * re-enables options menu group 0 on the MonitorReadings screen.
 */
package com.talmeria.activity;

import android.view.View;
import android.widget.RelativeLayout;

final class MonitorReadingsHideClickListener implements View.OnClickListener {
	private final RelativeLayout layout;
	final MonitorReadings readings;
	
	MonitorReadingsHideClickListener(MonitorReadings readings, RelativeLayout layout) {
		this.readings = readings;
		this.layout = layout;
	}
	
	@Override
	public void onClick(View v) {
		layout.setVisibility(View.GONE);
		readings.optionsMenu.setGroupEnabled(0, true);
	}

}
