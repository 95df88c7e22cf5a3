/*
 * Only the connection check runs in the background. The request itself is a broadcast sent on the
 * UI thread, and the answer arrives later through the receiver that SettingLicense registers.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.os.AsyncTask;

import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

/**
 * Asks the licence server for the licences of the account (answered by the
 * "com.talmeria.retrieved.licenses" broadcast); without a connection it offers a retry.
 */
final class LicenseValidationTask extends AsyncTask
{
	final SettingLicense license;

	LicenseValidationTask(SettingLicense license)
	{
		super();
		this.license = license;
	}

	@Override
	protected final Object doInBackground(Object... params)
	{
		return AppUtil.isConnectedToInternet(license);
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		// doInBackground always returns a Boolean, so this cast and unboxing always succeed.
		if ((Boolean) result)
		{
			license.sendBroadcast(new Intent("com.talmeria.retrieve.licenses"));
		}
		else
		{
			com.android.a.a_2.a(license, license.getString(R.string.no_connection), license, com.android.a.a_2.b);
		}
	}
}
