/*
 * Watches pages finishing in a WebView for the OAuth callback URL and returns its tokens to the
 * OathVerification activity. The three values from OathVerification.parseTokens go into an Intent,
 * which is set as result code 7 before the activity finishes.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class OauthWebViewClient extends WebViewClient {
    final OathVerification verification;
    private final int mode;
    
    OauthWebViewClient(final OathVerification aVerification, final int aMode) {
    	verification = aVerification;
    	mode = aMode;
    }

    @Override
    public final void onPageFinished(final WebView webView, final String url) {
        // && binds tighter than ||, so oauth_verifier matches in any mode, while postVerify
        // matches only when mode is 1.
        if (url.contains("oauth_verifier") || mode == 1 && url.contains("postVerify")) {
    		//parse authorisation token
        	final Uri uri = Uri.parse(url);           
        	final String[] tokens = OathVerification.parseTokens(mode, uri);
        	final Intent intent = new Intent();
        	intent.putExtra("oauth_token", tokens[0]);
        	intent.putExtra("oauth_verifier", tokens[1]); //verification code
        	intent.putExtra("userid", tokens[2]);
        	verification.setResult(7, intent);
        	verification.finish();
        }
    }
}
