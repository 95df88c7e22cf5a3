/*
 * Logs the user into Facebook with publish permission, or logs them out, depending on a boolean
 * extra stored under the Intent.ACTION_VIEW key. For login, onCreate reuses or creates the active
 * Session, asks for publish_actions when it is missing and opens the session. The Facebook login
 * screen reports back through onActivityResult, which hands the result to the session, records in
 * the saved profile whether the session opened, and finishes with RESULT_OK or RESULT_CANCELED.
 * For logout, onCreate clears any cached session and finishes at once with RESULT_CANCELED.
 */
package com.talmeria.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.talmeria.data.DataStore;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FacebookLogin extends SherlockActivity 
{
	private ActionBar actionBar;
	private com.talmeria.data.DataStore dataManager;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		Session mySession = Session.getActiveSession();
		// The session needs the login screen's result to finish opening, so the result is
		// forwarded before isOpened is read.
		mySession.onActivityResult(FacebookLogin.this, requestCode, resultCode, data);
		
		mySession = Session.getActiveSession();
		if (AppConfig.debugLogging)	Log.d("MFC", "FacebookLogin: onActivityResult: " + mySession.isOpened());

		// After the login screen returns, the profile's Facebook flag is set to match the session
		// state and saved each time.
		com.talmeria.data.PersonProfile person = DataStore.getProfile2();
		person.setFacebookActive(mySession.isOpened());
		dataManager.saveProfile(person, false);
	      
		setResult(mySession.isOpened()?Activity.RESULT_OK:Activity.RESULT_CANCELED);

		finish();
	}
	
	/**
	 * Receives Facebook session state changes.
	 */
	private Session.StatusCallback statusCallback = new FacebookSessionCallback(FacebookLogin.this);
	
	/**
	 * used for checking permissions
	 */
	private static boolean containsAllPermissions(Collection<String> requiredSubset,Collection<String> superSet) 
	{
	    // Returns false at the first required entry missing from superSet and true when none is
	    // missing, so an empty requiredSubset always passes. For example, [publish_actions]
	    // checked against [email] gives false.
	    for(String string: requiredSubset)
	        if(!superSet.contains(string)) 
	            return false; 
	    
	    return true;
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		AppUtil.updateLocale2(FacebookLogin.this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		setTheme(R.style.MFC_Theme);
		
		super.onCreate(savedInstanceState);

        setContentView(R.layout.facebook_login);

        dataManager = DataStore.getInstance(FacebookLogin.this);

		//Prepare action bar item
		actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.logo_facebook);
		actionBar.setTitle(R.string.facebook);

		Bundle params = getIntent().getExtras();
		// getBoolean yields false when the key is absent, which takes the logout branch below.
		boolean loginRequested = params.getBoolean(Intent.ACTION_VIEW);
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

		List<String> permissionNeeded = Arrays.asList("publish_actions");

		if (loginRequested)
		{
			Session activeSession = Session.getActiveSession();

			if (activeSession == null)
			{
				Session mySession = new Session(FacebookLogin.this);
				// publish_actions is requested only when the new session lacks it.
				if (!containsAllPermissions(permissionNeeded,mySession.getPermissions()))
					mySession.requestNewPublishPermissions(new Session.NewPermissionsRequest(FacebookLogin.this, permissionNeeded));
				
				Session.setActiveSession(mySession);
				
				// A session created with a cached token is opened for read right away.
				if (mySession.getState().equals(SessionState.CREATED_TOKEN_LOADED)) 
				{
			        mySession.openForRead(new Session.OpenRequest(FacebookLogin.this).setCallback(statusCallback));
			    }
				
				// A session that is neither opened nor closed is opened for read with
				// statusCallback. Otherwise openActiveSession is called with the login UI allowed.
				if (!mySession.isOpened() && !mySession.isClosed()) 
			    {
					mySession.openForRead(new Session.OpenRequest(FacebookLogin.this).setCallback(statusCallback));
			    }
			    else 
			    {
			    	Session.openActiveSession(FacebookLogin.this, true, statusCallback);
			    }
			}
			else
			{
				if(!containsAllPermissions(permissionNeeded,activeSession.getPermissions()))
				{
					activeSession.requestNewPublishPermissions(new Session.NewPermissionsRequest(FacebookLogin.this, permissionNeeded));
				}
				
				if (!activeSession.isOpened() && !activeSession.isClosed()) 
	            {
					activeSession.openForRead(new Session.OpenRequest(FacebookLogin.this).setCallback(statusCallback));
	            }
	            else 
	            {
	                Session.openActiveSession(FacebookLogin.this, true, statusCallback);
	            }
				if (AppConfig.debugLogging)	Log.d("MFC", "FacebookLogin: session.isOpened: " + activeSession.isOpened());
			}
		}
		else
		{
			Session mySession = new Session(FacebookLogin.this);
			// The cached session replaces the one just built. A null result skips the clearing
			// step below.
			mySession = Session.openActiveSessionFromCache(FacebookLogin.this);

			if (mySession != null && !mySession.isClosed()) 
			{
			  // Clears the stored token as well as closing the session, so the cached token is not
			  // reused on a later start.
			  mySession.closeAndClearTokenInformation();
			  if (AppConfig.debugLogging)	Log.d("MFC", "FacebookLogin: closeAndClearTokenInformation: " + mySession.isClosed());
			}
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				finish();
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		AppConfig.MAIN_ACTIVITY = FacebookLogin.class;
		startService(new Intent(FacebookLogin.this, MFCService.class));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	    Session currentSession = Session.getActiveSession();
	    // Stores the active session in outState so it can be restored with the activity.
	    Session.saveSession(currentSession, outState);
	}

	@Override
	public void onStart() 
	{
	    super.onStart();
	    // Attaches the callback only when a session exists; onStop removes it again.
	    if (Session.getActiveSession() != null)
	    	Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() 
	{
	    super.onStop();
	    Session.getActiveSession().removeCallback(statusCallback);
	}

}
