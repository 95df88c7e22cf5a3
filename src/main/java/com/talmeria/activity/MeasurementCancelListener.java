/*
 * Cancels the dialog it is attached to and clears MainOverview's progressDialog reference, so the
 * overview no longer holds a dialog that is closed.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * Cancel button of the sensor reading progress dialog.
 */
final class MeasurementCancelListener implements DialogInterface.OnClickListener
{
	final MainOverview overview;

	MeasurementCancelListener(MainOverview overview)
	{
		this.overview = overview;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
		overview.progressDialog = null;
	}
}
