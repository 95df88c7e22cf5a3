/*
 * Dispatches on each broadcast's action. A licence list is parsed from the response message extra
 * and shown. A validated device, or the removal of all devices, starts a new
 * LicenseValidationTask. A web server error cancels any progress dialog and calls a_2.a with the
 * no-connection text.
 */
package com.talmeria.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.myfitnesscompanion.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the four licence-server answers SettingLicense registers for.
 */
final class LicenseBroadcastReceiver extends BroadcastReceiver
{
	final SettingLicense license;

	LicenseBroadcastReceiver(SettingLicense license)
	{
		this.license = license;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (action.equals("com.talmeria.retrieved.licenses"))
		{
			try
			{
				license.showLicenseInfo(new JSONObject(intent.getStringExtra("com.talmeria.action.response.message")));
			}
			catch (JSONException ex)
			{
				// A message that is not valid JSON is only logged, and showLicenseInfo is not
				// called.
				Log.e("MFC", "SettingLicense: " + ex.getMessage());
			}
		}
		else if (action.equals("com.talmeria.action.validated.device")
				|| action.equals("com.talmeria.action.removed.all.devices"))
		{
			// the licence state changed on the server: show it again
			new LicenseValidationTask(license).execute();
		}
		else if (action.equals("com.talmeria.webserver.error"))
		{
			if (license.progressDialog != null) license.progressDialog.cancel();

			com.android.a.a_2.a(license, license.getString(R.string.no_connection), license, com.android.a.a_2.b);
		}
	}
}
