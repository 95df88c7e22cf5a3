/*
 * Writes gold.freemium.1 as false into the private MyFitnessCompanionPrefs file; the code that
 * reads this flag decides whether the dialog appears.
 */
package com.talmeria.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * OK on the gold freemium dialog: the dialog is not shown again.
 */
final class GoldDialogListener implements DialogInterface.OnClickListener
{
	final MainOverview overview;

	GoldDialogListener(MainOverview overview)
	{
		this.overview = overview;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		SharedPreferences.Editor editor = overview.getSharedPreferences("MyFitnessCompanionPrefs", 0).edit();
		editor.putBoolean("gold.freemium.1", false);
		// commit writes synchronously, so the flag is stored before onClick returns.
		editor.commit();
	}
}
