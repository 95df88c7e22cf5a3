/*
 * Click handler that opens the PremiumAdvantages screen. The MeasurementDetail activity serves as
 * both the intent's context and the activity that starts it.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.view.View;

import com.talmeria.activity.premium.PremiumAdvantages;

final class MeasurementPremiumClickListener implements View.OnClickListener {
	final MeasurementDetail detail;

	MeasurementPremiumClickListener(MeasurementDetail detail) {
		this.detail = detail;
	}
	
	@Override
	public final void onClick(View v) {
		Intent in3 = new Intent(detail, PremiumAdvantages.class);
		detail.startActivity(in3);
	}

}
