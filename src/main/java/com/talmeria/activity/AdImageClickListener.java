/*
 * Starts PremiumAdvantages from MainOverview with an explicit intent each time the view is
 * clicked; nothing is passed and no result is awaited.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.view.View;

import com.talmeria.activity.premium.PremiumAdvantages;

/**
 * The app's own banner, shown while no ad is loaded, leads to the premium screen.
 */
final class AdImageClickListener implements View.OnClickListener
{
	final MainOverview overview;

	AdImageClickListener(MainOverview overview)
	{
		this.overview = overview;
	}

	@Override
	public final void onClick(View v)
	{
		overview.startActivity(new Intent(overview, PremiumAdvantages.class));
	}
}
