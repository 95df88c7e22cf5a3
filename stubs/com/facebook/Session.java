// Stand-in for the Facebook SDK 3.x Session (com.facebook; the SDK is served only as an AAR with
// its own resources). Facebook sign-in cannot be reached: an open request fails at once
// (CLOSED_LOGIN_FAILED, told to the callbacks), so a session never opens, and there is no cached
// token.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static final class NewPermissionsRequest {

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
		}
	}

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public Session(Context context) {
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Makes a new active session and asks to open it, which fails. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		// allowLoginUI is ignored, so a session is always made, set active and returned. The SDK
		// returns null instead when no token is cached and the login UI is not allowed.
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	/** There is no cached token, so there is no session to open. */
	public static Session openActiveSessionFromCache(Context context) {
		return null;
	}

	/** A session that never opens holds nothing to save. */
	public static void saveSession(Session session, Bundle bundle) {
	}

	/** No permission is ever granted. */
	public List<String> getPermissions() {
		return Collections.emptyList();
	}

	/** Asks nothing: the session is not open. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
	}

	public SessionState getState() {
		return state;
	}

	/** Sign-in cannot be reached: the login fails at once. */
	public void openForRead(OpenRequest request) {
		if (request.callback != null) {
			addCallback(request.callback);
		}
		setState(SessionState.CLOSED_LOGIN_FAILED,
				new Exception("Facebook sign-in is not available"));
	}

	/**
	 * This is always false, as no state here is an open one. The SDK answers true for OPENED and
	 * OPENED_TOKEN_UPDATED.
	 */
	public boolean isOpened() {
		return false;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED_LOGIN_FAILED || state == SessionState.CLOSED;
	}

	public void closeAndClearTokenInformation() {
		setState(SessionState.CLOSED, null);
	}

	/** No login activity is ever started, so no result is this session's. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		List<StatusCallback> toCall;
		synchronized (callbacks) {
			toCall = new ArrayList<StatusCallback>(callbacks);
		}
		for (StatusCallback callback : toCall) {
			callback.call(this, newState, exception);
		}
	}
}
