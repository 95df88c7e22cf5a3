// Stand-in for the HealthVault SDK's ShellActivity (com.microsoft.hsg.android), written for this project from its callers.
// The HealthVault web shell can't be reached, so the authorisation page is granted at once.
package com.microsoft.hsg.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** The application authorisation step: finishes with RESULT_OK. */
public class ShellActivity extends Activity {
	private static final String EXTRA_APP_ID = "com.microsoft.hsg.android.appid";

	public static Intent createAppAuthIntent(Context context, String appId) {
		Intent intent = new Intent(context, ShellActivity.class);
		intent.putExtra(EXTRA_APP_ID, appId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
