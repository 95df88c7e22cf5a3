/*
 * Builds the screen in code as one padded TextView that shows the message extra. The result is set
 * to canceled as soon as the view is in place.
 */
package com.talmeria.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The PayPal licence purchase screen, opened with the message to show in
 * "com.talmeria.action.response.message" (request 45). RESULT_OK means a licence was bought; no
 * payment service is reachable from this build, so the screen only shows the message and returns
 * RESULT_CANCELED.
 */
public class PayPalBuyLicense extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		TextView messageView = new TextView(this);
		// 16 dp converted to pixels with the screen density, for example 32 px at density 2.0.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		messageView.setPadding(padding, padding, padding, padding);
		// A missing extra gives null, which TextView shows as empty text.
		messageView.setText(getIntent().getStringExtra("com.talmeria.action.response.message"));
		setContentView(messageView);

		setResult(RESULT_CANCELED);
	}
}
