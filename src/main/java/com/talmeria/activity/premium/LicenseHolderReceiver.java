/*
 * Takes the reply to the license-holder request sent by InventoryListener and stores the holder in
 * PremiumAdvantages.licenseHolder. The activity registers it in onCreate and unregisters it in
 * onDestroy. A holder set here makes onBillingPurchaseFinished skip the account dialog, and makes
 * onSelectDialogClick keep this holder over the user's choice.
 */
package com.talmeria.activity.premium;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

final class LicenseHolderReceiver extends BroadcastReceiver {
	final PremiumAdvantages activity;

	LicenseHolderReceiver(PremiumAdvantages activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals("com.talmeria.retrieved.license.holder")) {
			try {
				JSONObject responseObj = new JSONObject(intent.getExtras().getString("com.talmeria.action.response.message"));
				// The holder is the "id" field of the JSON reply; a missing field or unparseable
				// text throws JSONException, which clears licenseHolder instead.
				activity.licenseHolder = responseObj.getString("id");
				Log.w("MFC", "PremiumAdvantages: onReceive: " + activity.licenseHolder);
			} catch (JSONException ex) {
				activity.licenseHolder = null;
				Log.w("MFC", "PremiumAdvantages: onReceive error: " + activity.licenseHolder);
			}
		}
	}
}
