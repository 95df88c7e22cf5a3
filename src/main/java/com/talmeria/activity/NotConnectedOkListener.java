/*
 * Button handler created with a SensorConfiguration. A click only dismisses the dialog, leaving
 * the activity open and its state unchanged.
 */
package com.talmeria.activity;

import android.content.DialogInterface;

/**
 * OK of a SensorConfiguration message dialog: closes the dialog, the screen stays.
 */
final class NotConnectedOkListener implements DialogInterface.OnClickListener
{
	final SensorConfiguration configuration;

	NotConnectedOkListener(SensorConfiguration configuration)
	{
		this.configuration = configuration;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
