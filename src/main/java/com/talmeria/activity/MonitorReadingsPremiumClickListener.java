/*
 * Click handler that opens the PremiumAdvantages screen from a MonitorReadings activity, matching
 * the premium listener used by MeasurementDetail.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.view.View;

import com.talmeria.activity.premium.PremiumAdvantages;

final class MonitorReadingsPremiumClickListener implements View.OnClickListener {
	final MonitorReadings readings;

	MonitorReadingsPremiumClickListener(MonitorReadings readings) {
		this.readings = readings;
	}
	
	@Override
	public final void onClick(View v) {
		readings.startActivity(new Intent(readings, PremiumAdvantages.class));
	}
	
}
