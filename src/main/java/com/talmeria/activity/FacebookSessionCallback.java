/*
 * Facebook session status callback that only logs whether the session is open and its state, and
 * only when AppConfig.debug is set; it changes nothing and ignores the exception argument.
 */
package com.talmeria.activity;

import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.talmeria.util.AppConfig;

final class FacebookSessionCallback implements Session.StatusCallback {

	final FacebookLogin facebookLogin;

	FacebookSessionCallback(FacebookLogin facebookLogin) {
		this.facebookLogin = facebookLogin;
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (AppConfig.debug) {
			Log.d("MFC", "FacebookLogin: isOpened: " + session.isOpened());
			Log.d("MFC", "FacebookLogin: state: " + state);
		}
	}

}
