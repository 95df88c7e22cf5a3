/*
 * Runs the launch sequence as a state machine: onCreate picks an entry state, and handleState
 * dispatches on an integer that starts child activities, dialogs or background tasks, or recurses
 * into a further state. Results come back as new states: child activities through
 * onActivityResult, billing setup through onBillingSetupFinished, and the connection prompt
 * through onUndo. The usual path runs from the disclaimer or a Play services check, through cloud
 * registration and billing or a locally stored license expiry, to a license level, a profile
 * choice and the overview. Closing the overview stops the services and finishes. The fields
 * lastState and startupPending are shared by all these callbacks and gate whether startup runs
 * again.
 */
package com.talmeria.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.billing.util.BillingHelper;
import com.android.vending.billing.util.BillingHelper.OnBillingSetupFinishedListener;
import com.android.vending.billing.util.BillingResult;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.data.DataStore;
import com.talmeria.service.HealthCenterService;
import com.talmeria.service.MFCService;
import com.talmeria.service.MonitorService;
import com.talmeria.service.SensorService;
import com.talmeria.service.WorkoutService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.ExceptionFormatter;
import com.talmeria.util.Speaker;
import com.myfitnesscompanion.R;

import java.util.Calendar;

public class Start extends Activity implements com.android.a.d, OnBillingSetupFinishedListener
{
	/**
	 * Handled exactly like state 7: both run checkLicenseExpiry. State 6 falls back to it when the
	 * subscription query throws.
	 */
	protected static final int CHECK_EXPIRY_DATE = 17;
	/**
	 * State 8 reinitialises the data store and then finishes the activity.
	 */
	protected static final int DISAGREE_CLAIMER = 8;
	public final static String EXTRA_MESSAGE = "message";
	private BillingHelper billingHelper;
	com.google.android.gms.b.a_2 playServicesHelper;
	/**
	 * True from onCreate until state 5 opens the overview. While it is true, onResume re-enters
	 * state 10.
	 */
	private boolean startupPending;
	/**
	 * Lets checkGooglePlayServices show the library's resolution dialog once. It is cleared after
	 * that dialog and set again in onCreate and in state 11.
	 */
	private boolean googlePlayRetryPending;
	private final String firstTimeKey = "FirstTime";
	/**
	 * Read from the "FirstTime" preference, defaulting to true. It selects entry state 1 or 10 and
	 * is passed to the profile screen.
	 */
	private boolean firstTimeLaunch;
	Context context;
	private DataStore dataManager;
	/**
	 * Written at the end of handleState for every state except the early return in state 10.
	 * Nested calls write first, so the outermost state is the value left behind.
	 */
	private int lastState;
	EasyTracker tracker;
	String savedKey;

	/**
	 * Turns the stored license data into one of three states. State 14 is the offline prompt, 15
	 * unlocks all features, and 16 allows offline features only.
	 */
	private void checkLicenseExpiry()
	{
		if (AppConfig.unlockAllFeatures)
		{
			handleState(15);
			return;
		}

		// Both values come from preferences. A missing code defaults to 301, which always leads to
		// state 16.
		long expiryMillis = getSharedPreferences("MyFitnessCompanionPrefs", 0)
				.getLong("com.talmeria.action.license.expires",
						AppConfig.defaultLicenseExpiry);
		int code = getSharedPreferences("MyFitnessCompanionPrefs", 0).getInt(
				"com.talmeria.action.license.code", 301);
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(expiryMillis);
		if (AppConfig.debug)
			Log.d("MFC", "Start: locally expires: "
					+ AppUtil.formatDate(context, date));
		// Expired only when the stored instant is strictly before now.
		boolean locallyExpired = expiryMillis < Calendar.getInstance()
				.getTimeInMillis();
		int whatNext = 0;
		// Being offline matters only once the license has expired. Offline with an unexpired
		// license still falls through to the code switch.
		if (!AppUtil.isConnectedToInternet(context) && locallyExpired)
		{
			whatNext = 14;
		}
		else
		{
			// Worked cases: code 101 shows a toast and gives 16, and code 301 gives 16. Any other
			// code, such as 200, gives 15 if the expiry is still in the future and 16 if it has
			// passed.
			switch (code)
			{
			case 101:
				AppUtil.showToast(Start.this,
						getString(R.string.paypal_msg));
				whatNext = 16;
				break;
			case 301:
				whatNext = 16;
				break;
			default:
				if (locallyExpired)
					whatNext = 16;
				else
					whatNext = 15;
			}
		}
		handleState(whatNext);
	}

	/**
	 * Example of nesting: handleState(10) can call 7, then 15, then 5. Each call sets lastState as
	 * it unwinds, so 10 is the value left at the end.
	 */
	final void handleState(int state)
	{
		switch (state)
		{
		case 1: // first launch: create the shortcut and show the disclaimer
			// Guarded by a preference so the shortcut work runs once. The flag is set afterwards
			// even when both broadcasts failed.
			if (!getSharedPreferences("MyFitnessCompanionPrefs", 0).getBoolean(
					"com.talmeria.shortcut.created", false))
			{
				try
				{
					// An existing shortcut with the same name is removed first. A failure here is
					// reported and logged but does not stop the install below.
					try
					{
						Intent shortcutIntent = new Intent(Start.this,
								com.talmeria.activity.Start.class);
						shortcutIntent.setAction(Intent.ACTION_MAIN);
						Intent intent = new Intent();
						intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
								shortcutIntent);
						intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
								"myFitnessCompanion");
						intent.putExtra("duplicate", false);
						intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
						sendBroadcast(intent);
					}
					catch (Exception ex)
					{
						tracker.send(MapBuilder
								.createException(new StandardExceptionParser(Start.this, null).getDescription("Start-deleteShortCut"
										+ ex.getStackTrace(), ex),
										Boolean.valueOf(false)).build());
						Log.e("MFC", "deleteShortCut: ", ex);
					}

					// The shortcut targets this activity through its runtime class name. The
					// "duplicate" extra set to false asks the launcher not to add a second copy.
					Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
					String name = getClass().getName();
					shortcutIntent.setClassName(getApplicationContext(), name);
					// Then, set up the container intent.
					Intent intentContainer = new Intent(
							"com.android.launcher.action.INSTALL_SHORTCUT");
					intentContainer.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
							shortcutIntent);

					// Finally, set and send the container intent.
					intentContainer.putExtra(Intent.EXTRA_SHORTCUT_NAME,
							"myFitnessCompanion");
					intentContainer.putExtra("duplicate", false);
					Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
							.fromContext(getApplicationContext(),
									R.drawable.launcher_icon);
					intentContainer.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
							iconResource);
					sendBroadcast(intentContainer);
				}
				catch (Exception ex)
				{
					tracker.send(MapBuilder
							.createException(new StandardExceptionParser(Start.this, null)
									.getDescription("Start-createShortCut"
											+ ex.getStackTrace(), ex),
									Boolean.valueOf(false)).build());
					Log.e("MFC", "createShortCut: ", ex);
				}
				SharedPreferences.Editor edit = getSharedPreferences("MyFitnessCompanionPrefs",
						0).edit();
				edit.putBoolean("com.talmeria.shortcut.created", true);
				edit.commit();
			}

			// The locale is detected before the disclaimer text is loaded. Accept and reject are
			// handled by listener objects built on this activity.
			AppUtil.detectSystemLocale(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(R.drawable.logo_mfc);
			builder.setMessage(R.string.disclaimer_mfc);
			builder.setTitle(getString(R.string.disclaimers));
			builder.setPositiveButton(R.string.dlg_btn_accept,
					new FirstTimeDialogClickListener(this));
			builder.setNegativeButton(R.string.dlg_btn_reject,
					new SkipDialogClickListener(this));
			builder.show();

			break;
		case 2: // show the user profile
			// Request code 5 routes the result to onActivityResult. There, OK leads to settings
			// and cancel leads to shutdown.
			Intent userProfileIntent = new Intent(this, UserProfile.class);
			userProfileIntent.putExtra("mfc.firsttime.launch", firstTimeLaunch);
			startActivityForResult(userProfileIntent, 5);
			break;
		case 5: // show the overview
			// Cleared here so onResume stops restarting the sequence. Request code 7 makes the
			// overview's return trigger state 9.
			startupPending = false;
			userProfileIntent = new Intent(this, MainOverview.class);
			userProfileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(userProfileIntent, 7);
			break;
		case 3:
			finish();
			break;
		case DISAGREE_CLAIMER:
			// The instance is obtained before initialize is called, then the activity finishes.
			DataStore.getInstance(getApplicationContext());
			DataStore.initialize(getApplicationContext());
			finish();
			break;
		// Stops six services, closes the data store, cancels notifications and shuts down speech.
		// It does not set AppConfig.isExit, so onDestroy does not kill the process.
		case 9: // this is the least severe state of termination
			stopService(new Intent(this, SensorService.class));
			stopService(new Intent(this, MonitorService.class));
			stopService(new Intent(this, HealthCenterService.class));
			stopService(new Intent(this, WorkoutService.class));
			stopService(new Intent(this, com.talmeria.service.SpeechService.class));
			stopService(new Intent(this, MFCService.class));
			DataStore.close();
			AppUtil.cancelNotifications(context);
			Speaker.shutdown();
			finish();
			break;

		case 10: // normal startup
			// Proceeds only when the previous state is not 1, 6, 13 or 10. Otherwise it returns
			// without touching lastState. Example: onCreate's handleState(10) leaves lastState at
			// 10, so onResume's handleState(10) right after it does nothing.
			if (lastState != 1 && lastState != 6
					&& lastState != 13 && lastState != 10)
			{
				// The preference defaults to true. When it is false, the Play check is skipped and
				// startup goes straight to the local expiry check in state 7.
				boolean useGoogleServices = getSharedPreferences(
						"MyFitnessCompanionPrefs", 0).getBoolean(
						AppConfig.useGoogleServicesKey, true);
				if (useGoogleServices)
				{
					checkGooglePlayServices();
				}
				else
					handleState(7);
				break;
			}
			// the state stays unchanged
			return;
		case 13:
			// Request code 6. When settings closes, the overview opens through state 5.
			Intent settingsIntent = new Intent(this, SettingGeneral.class);
			startActivityForResult(settingsIntent, 6);
			break;

		case 4: // register with the cloud and set up billing
			// Coming from state 11, the profile screen is opened first. Registration and billing
			// setup below still run afterwards.
			if (lastState == 11)
			{
				handleState(2);
			}
			playServicesHelper = com.google.android.gms.b.a_2
					.a(context);
			savedKey = AppUtil
					.getGcmRegistrationId(context);
			// An empty stored registration id starts a background registration task.
			if (savedKey.length() == 0)
			{
				new GcmRegisterTask(this, (byte) 0).execute(new Void[0]);
			}
			String base64key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			// The setup result arrives in onBillingSetupFinished, because this activity is passed
			// as the listener.
			billingHelper = new BillingHelper(context, base64key);
			billingHelper.a(this);
			break;
		case 6: // check the subscription
			// The subscription query reports back through a listener object. If starting the query
			// throws, the local expiry check decides instead.
			try
			{
				billingHelper
						.a(new InventoryFinishedListener(this));
			}
			catch (Exception ex)
			{
				tracker.send(MapBuilder
						.createException(new StandardExceptionParser(this, null)
								.getDescription("Start-checkSubscription: "
										+ ex.getStackTrace(), ex),
								Boolean.valueOf(false)).build());
				Log.e("MFC",
						"Start: checkSubscription(): " + ex.getMessage());
				handleState(CHECK_EXPIRY_DATE);
			}
			break;
		case 7:
		case CHECK_EXPIRY_DATE:
			checkLicenseExpiry();
			break;
		case 16: // offline features only
			// Version 0 limits the app to offline features. State 15 sets the full version, and
			// both states then go on to the profile choice.
			AppUtil.setLicenseVersion(this, 0);
			determineNumberOfUsers2();
			break;
		case 15: // all features unlocked
			AppUtil.setLicenseVersion(this, AppConfig.fullLicenseVersion);
			determineNumberOfUsers2();
			break;
		case 14: // no internet connection
			// This activity is passed as the prompt's listener, so onUndo handles the user's
			// response.
			com.android.a.a_2.a(this, getString(R.string.no_connection),
					this, com.android.a.a_2.b);
			break;
		case 11: // retry once the connection is available
			// When online, the retry flag is re-armed so the library dialog can appear again. When
			// offline, a connection task runs instead.
			if (AppUtil.isConnectedToInternet(context))
			{
				googlePlayRetryPending = true;
				checkGooglePlayServices();
			}
			else
			{
				new ServerConnectionTask(this, (byte) 0).execute(new Void[0]);
			}
			break;
		case 12:
			handleState(7);
			break;
		}
		lastState = state;
	}

	/**
	 * A status of zero leads to cloud registration in state 4, and a missing package leads to the
	 * app's own dialog. For other statuses, a second check on the status decides between the
	 * dialogs and finishing through state 3.
	 */
	private void checkGooglePlayServices()
	{
		// check google play services
		try
		{
			int result;

			// first determine if the user has installed play services or not.
			if (!AppUtil.isPackageInstalled("com.google.android.gms",
					this))
			{
				showNoGooglePlayDialog();
			}
			else
			{
				if ((result = com.google.android.gms.common.a_2
						.a(this)) != 0)
				{
					if (com.google.android.gms.common.a_2
							.b(result))
					{
						// The library dialog appears only on the first attempt after the flag is
						// armed. Later failures show the app's own dialog.
						if (googlePlayRetryPending)
						{
							googlePlayRetryPending = false;
							com.google.android.gms.common.a_2
									.a(result, this).show();
							// 9: the installed services are invalid
							if (result == 9)
								showNoGooglePlayDialog();
						}
						else
							showNoGooglePlayDialog();
					}
					else
					{
						handleState(3);
					}
				}
				else
					handleState(4);
			}
		}
		catch (Exception ex)
		{
			// Any failure is reported to analytics and finishes the activity through state 3.
			tracker.send(MapBuilder
					.createException(new StandardExceptionParser(this, null)
							.getDescription("Start-checkGooglePlayServices"
									+ ex.getStackTrace(), ex),
							Boolean.valueOf(false)).build());
			handleState(3);
		}
	}

	/**
	 * With no profiles, the profile screen opens with id -1 under request 5. Otherwise the stored
	 * person id (default 1) is selected. Example: a stored id of 3 on a later launch opens the
	 * overview. On first launch the same id opens the profile screen under request 4, whose result
	 * onActivityResult handles.
	 */
	final void determineNumberOfUsers2()
	{
		try
		{
			int people = dataManager.getProfileCount();
			int pid = -1;
			switch (people)
			{
			case 0: // there is nobody
				Intent userProfileIntent = new Intent(this, UserProfile.class);
				userProfileIntent.putExtra("com.talmeria.personid", pid);
				userProfileIntent.putExtra("mfc.firsttime.launch",
						firstTimeLaunch);
				startActivityForResult(userProfileIntent, 5);
				break;
			default:
				pid = getSharedPreferences("MyFitnessCompanionPrefs", 0)
						.getInt("com.talmeria.personid", 1);

				DataStore.setPersonId(pid);
				dataManager.selectPerson(pid);
				if (DataStore.getPersonId() > 0
						&& !firstTimeLaunch)
					handleState(5);
				else
				{
					// Falls back to -1 when the data store reports no valid selected person.
					int id = DataStore.getPersonId() > 0 ? pid : -1;
					userProfileIntent = new Intent(this, UserProfile.class);
					userProfileIntent.putExtra("com.talmeria.personid", id);
					userProfileIntent.putExtra("mfc.firsttime.launch",
							firstTimeLaunch);
					startActivityForResult(userProfileIntent, 4);
				}
			}
		}
		catch (Exception ex)
		{
			tracker.send(MapBuilder
					.createException(new StandardExceptionParser(this, null)
							.getDescription("Start-determineNumberOfUsers: "
									+ ex.getStackTrace(), ex),
							Boolean.valueOf(false)).build());
			Log.e("MFC", "determineNumberOfUsers()", ex);
			// Setting isExit makes onDestroy kill the process after its delay.
			AppConfig.isExit = true;
			finish();
		}
	}

	private void showNoGooglePlayDialog()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setIcon(R.drawable.dialog_warning);
		alertDialog.setTitle(R.string.no_google_play_title);
		alertDialog.setMessage(R.string.no_google_play_msg);
		// Yes and No are handled by listener objects built on this activity.
		alertDialog.setPositiveButton(R.string.yes,
				new ResetPrefsDialogClickListener(this));
		alertDialog.setNegativeButton(R.string.no, new RetryDialogClickListener(
				this));
		alertDialog.show();
	}

	/**
	 * Maps each request code and result to the next state. Result codes not listed for a request
	 * are ignored, except for request 40, which always opens the overview.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 5:
			// Only OK and CANCELED are acted on. OK opens settings (13) and CANCELED shuts down
			// (9).
			switch (resultCode)
			{
			case RESULT_OK:
				handleState(13);
				break;
			case RESULT_CANCELED:
				handleState(9);
				break;
			}
			break;
		case 8:
		{
			Intent userProfileIntent = new Intent(Start.this, UserProfile.class);
			// Id -1 opens the profile screen for a new person.
			userProfileIntent.putExtra("com.talmeria.personid", -1);
			startActivityForResult(userProfileIntent, 5);
			break;
		}
		case 40:
			// facebook returned
			switch (resultCode)
			{
			case 51:
				AppUtil.showToast(context,
						getString(R.string.facebook_enabled));
				break;
			case 52:
			case 53:
				// Results 52 and 53 turn the feature off on the current profile. Result 51 only
				// shows a toast.
				dataManager.getProfile2().setFacebookActive(false);
				AppUtil.showToast(context, getString(R.string.facebook_disabled));
				break;
			}
			handleState(5);
			break;
		case 45:
			// Only OK broadcasts the device-validation action. Any other result shuts down.
			if (resultCode == RESULT_OK)
			{
				Intent lockScreenIntent = new Intent(
						"com.talmeria.action.validate.device");
				sendBroadcast(lockScreenIntent);
			}
			else
			{
				handleState(9);
			}
			break;
		case 4:
			int pid;

			// without result data the person is taken from the preferences
			if (data == null)
				pid = getSharedPreferences("MyFitnessCompanionPrefs", 0)
						.getInt("com.talmeria.personid", 1);
			else
				pid = data.getIntExtra("com.talmeria.personid", -1);

			// The person is selected before the result is checked, even on cancel.
			dataManager.selectPerson(pid);

			switch (resultCode)
			{
			case RESULT_CANCELED:
				// A cancel with no profiles asks whether to retry or exit. A cancel while profiles
				// exist does nothing.
				if (dataManager.getProfileCount() == 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(R.drawable.dialog_users);
					builder.setTitle(R.string.dlg_userprofile_title);
					builder.setMessage(R.string.dlg_userprofile_msg);
					builder.setPositiveButton(R.string.ok,
							new CancelDialogClickListener(this));
					builder.setNegativeButton(R.string.exit,
							new FinishDialogClickListener(this));
					builder.show();
				}
				break;
			case 7:
				handleState(9);
				break;
			default:
				handleState(5);
			}
			break;
		case 6: // settings closed
			handleState(5);
			break;
		case 7: // overview closed
			handleState(9);
			break;
		// Request 9000 re-enters the retry path in state 11.
		case 9000:
			handleState(11);
			break;
		}
	}

	@Override
	public void onBillingSetupFinished(BillingResult result)
	{
		try
		{
			// On success the subscription is checked in state 6. On failure a toast shows the
			// result text and the retry path runs. An exception shuts down through state 9.
			if (result.b())
			{
				handleState(6);
			}
			else
			{
				AppUtil.showToast(
						this,
						new StringBuilder(
								getString(R.string.cannot_verify_subscription))
								.append("\n").append(result).toString());
				handleState(11);
			}
		}
		catch (Exception ex)
		{
			tracker.send(MapBuilder.createException(
					new StandardExceptionParser(this, null).getDescription(
							"Start-onBillingSetupFinished"+ ex.getStackTrace(), ex),
					Boolean.valueOf(false)).build());
			handleState(9);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's locale after a configuration change.
		AppUtil.updateLocale2(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			// Context and dataManager are assigned before any state runs, because the states use
			// both.
			context = this;
			dataManager = DataStore.getInstance(this);

			AppUtil.updateLocale2(this);
			tracker = EasyTracker
					.getInstance(this);
			Thread.UncaughtExceptionHandler defaultHandler = Thread
					.getDefaultUncaughtExceptionHandler();
			// When the default uncaught-exception handler is the analytics reporter, its parser is
			// replaced with ExceptionFormatter.
			if (defaultHandler instanceof ExceptionReporter)
			{
				ExceptionReporter handler = (ExceptionReporter) defaultHandler;
				handler.setExceptionParser(new ExceptionFormatter());
			}
			googlePlayRetryPending = true;
			startupPending = true;
			firstTimeLaunch = getSharedPreferences("MyFitnessCompanionPrefs", 0)
					.getBoolean(firstTimeKey, true);
			AppConfig.androidId = Settings.Secure.getString(
					getContentResolver(), Settings.Secure.ANDROID_ID);
			// Debug logging is forced off and the exit flag is reset on each creation.
			AppConfig.debug = false;
			AppConfig.isExit = false;
			// The state dispatch runs before the background services are started below.
			handleState(firstTimeLaunch ? 1 : 10);
			startService(new Intent(this, HealthCenterService.class));
			startService(new Intent(this, SensorService.class));
			startService(new Intent(this, MonitorService.class));
			startService(new Intent(this, com.talmeria.service.SpeechService.class));
			// enable text to speech
			Speaker.init(this);
		}

		catch (Exception ex)
		{
			tracker.send(MapBuilder.createException(
					new StandardExceptionParser(this, null).getDescription(
							"Start-onCreate: "+ ex.getStackTrace(), ex),
					Boolean.valueOf(false)).build());
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (AppConfig.debug)
			Log.e("MFC", "Start: onDestroy(): isExit: "
					+ AppConfig.isExit);
		// When an exit was requested, the process waits three seconds on this thread and then
		// kills its own process. An interrupt is reported, and the process is not killed.
		if (AppConfig.isExit)
		{
			try
			{
				Thread.sleep(3000);
				if (AppConfig.debug)
					Log.e("MFC", "Start: Kill all processes....");
				Process.killProcess(Process.myPid());
			}
			catch (InterruptedException e)
			{
				tracker.send(MapBuilder
						.createException(new StandardExceptionParser(
								this,
								null)
								.getDescription("Start-onDestroy"
										+ e.getStackTrace(), e),
								Boolean.valueOf(false)).build());
			}
		}
	}

	@Override
	public void onResume()
	{
		try
		{
			super.onResume();
			// Startup is retried on each resume until the overview opens or an exit is requested.
			// A failure restarts the application.
			if (startupPending && !AppConfig.isExit)
			{
				handleState(10);
			}
		}
		catch (Exception ex)
		{
			tracker.send(MapBuilder
					.createException(new StandardExceptionParser(this, null)
							.getDescription("Start-onResume: "+ ex.getStackTrace(), ex),
							Boolean.valueOf(false)).build());
			AppUtil.restartApplication(this);
		}
	}

	/**
	 * Responds to the no-connection prompt. When online, the license check runs again; when
	 * offline, a connection task is started.
	 */
	@Override
	public void onUndo(Parcelable arg0)
	{
		if (AppUtil.isConnectedToInternet(context))
			checkLicenseExpiry();
		else
			new ServerConnectionTask(this, (byte) 0).execute(new Void[0]);
	}
}
