/*
 * The static parseTokens returns the three callback values in a fixed order (token, verifier, user
 * id), so callers pick them by index. onCreate builds the WebView in code rather than from a
 * layout.
 */
package com.talmeria.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the provider's authorize page (extra "com.talmeria.oauth.url") in a WebView. The extra
 * "com.talmeria.activity.server" is the mode given to OauthWebViewClient, which returns the tokens
 * with result 7 once the page goes on to a URL that carries the verifier.
 */
public class OathVerification extends Activity {

	/**
	 * Returns the oauth_token, oauth_verifier and userid parameters of the URL, null where absent.
	 */
	static String[] parseTokens(int mode, Uri uri) {
		return new String[] {
				uri.getQueryParameter("oauth_token"),
				uri.getQueryParameter("oauth_verifier"),
				uri.getQueryParameter("userid") };
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras must be present. Both keys are read with no default of their own, so a
		// missing server mode reads as 0 and a missing URL as null.
		Bundle b = getIntent().getExtras();
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new OauthWebViewClient(this, b.getInt("com.talmeria.activity.server")));
		webView.loadUrl(b.getString("com.talmeria.oauth.url"));
	}
}
