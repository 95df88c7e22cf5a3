/*
 * Robolectric tests that hand the app's own licence check built billing inventories and purchases,
 * then drive the features that run once the premium flag is set: chart and reading-detail export,
 * HealthVault transfers, background sync through HealthCenterService, and the spoken workout
 * coach. setUp reopens the DataStore singleton, gives the emulated device an id and one Google
 * account, and selects a new profile. tearDown puts the static AppConfig licence flags back to
 * free so one test's purchase does not reach the next. The helpers tap menus, pick-list rows,
 * switches and dialog buttons, idling the main looper after each tap so the work it posted has run
 * before the next step.
 */
package com.talmeria.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.Window;

import com.android.vending.billing.util.BillingResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.microsoft.hsg.android.ShellActivity;
import com.myfitnesscompanion.R;
import com.talmeria.TestSupport;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.activity.report.ReportChart;
import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.fitbit.FitbitClient;
import com.talmeria.service.HealthCenterService;
import com.talmeria.stubs.FitbitServer;
import com.talmeria.stubs.LocalServer;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The premium licence bought through the billing stand-in, and the jobs behind the premium gate. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
	/**
	 * Product id carried by every purchase built here; a purchase with it and state 0 sets both
	 * premiumLicense and yearlySubscribed.
	 */
	static final String YEARLY = "mfc.subscription.yearly.p1";

	/**
	 * Shared by the helpers: personId is the profile made in setUp, and later tests switch back to
	 * it with selectPerson after creating others.
	 */
	Application app;
	DataStore store;
	int personId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Closed before getInstance below so this test opens a store for its own application
		// rather than reusing the previous test's instance.
		DataStore.close();
		// The class is looked up by name and its cached instance cleared, so the workout test's
		// TextToSpeech is created within that test.
		TestSupport.clearInstance(Class.forName("com.talmeria.util.Speaker"));
		TestSupport.runAsyncTasksAtOnce();
		// the phone's identity: its id (the purchase's payload) and its Google account
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// The single account added here is the one getAccountEmail reports after a purchase.
		shadowOf(AccountManager.get(app)).addAccount(new Account("anna@example.com", "com.google"));
		store = DataStore.getInstance(app);
		personId = person("Ann");
	}

	@After
	public void tearDown() {
		// back on the free licence, as the app's own check does for an unpaid inventory (AppConfig is static)
		AppUtil.checkPurchasedItems(app, new Inventory(), false);
		// Drops any async tasks still queued, so they cannot run during the next test.
		ShadowPausedAsyncTask.reset();
		DataStore.close();
	}

	// ---- helpers ----

	int person(String name) {
		// Saving and then selecting makes the new profile current, so later readings, imports and
		// exports act on it; callers keep the id to switch back.
		int id = store.saveProfile(TestSupport.adult(name), true);
		store.selectPerson(id);
		return id;
	}

	static void idle() {
		// Runs everything posted to the main looper so far; clicks and broadcasts post their work,
		// so assertions come after this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms, idling the looper between tries, and fails with "timed out" after 8
		// seconds; used where work runs on background threads or a local server that idle alone
		// does not finish.
		long end = System.currentTimeMillis() + 8000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
	}

	/** A yearly subscription bought a day ago on this phone, as the billing helper reports it. */
	Purchase yearly(int state) {
		// Purchase time is now minus 86400000 ms (one day), and the payload is this device's id; a
		// purchase with a different payload grants nothing, as
		// purchaseMadeForAnotherPhoneOrFailedGrantsNothing shows.
		return new Purchase(YEARLY, "GPA.1234-5678..0", state, System.currentTimeMillis() - 86400000L,
				AppUtil.getAndroidId(app));
	}

	Inventory inventory(Purchase p) {
		Inventory inv = new Inventory();
		inv.addPurchase(p);
		return inv;
	}

	/** The licence as bought: the inventory handed to the app's own check (InventoryFinishedListener's call). */
	void buyPremium() {
		// State 0 is the bought state; both the check's return and the flag are asserted, so a
		// test stops here if the licence did not take.
		assertTrue(AppUtil.checkPurchasedItems(app, inventory(yearly(0)), false));
		assertTrue(AppConfig.premiumLicense);
	}

	static void clickMenu(Activity activity, int id) {
		Menu menu = new RoboMenu(activity);
		// Filling the RoboMenu through the activity's own panel callback gives the item the same
		// setup as a real options menu before it is selected.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}

	static void clickControl(Activity activity, int controlId, int row) {
		// Taps the row inside the composite control, which opens a pick list; the newest dialog is
		// then taken to be that list, and the zero-based row is chosen.
		activity.findViewById(controlId).findViewById(R.id.text_control_relativelayout).performClick();
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(row);
		idle();
	}

	static void clickSwitch(Activity activity, int id) {
		activity.findViewById(id).findViewById(R.id.switch_control_switch).performClick();
		idle();
	}

	static AlertDialog latestDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no AlertDialog is showing, so transfer can report a missing result dialog
		// instead of reading a dismissed one.
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	static void clickDialog(int button) {
		latestDialog().getButton(button).performClick();
		idle();
	}

	String result(int id, int first, int second) {
		// Fills the resource text's 991 and 992 placeholders, e.g.
		// result(R.string.data_importresult, 1, 2) puts 1 and 2 in, giving the same text the
		// result dialog builds.
		return app.getString(id).replace("991", "" + first).replace("992", "" + second);
	}

	static Intent chooser(Activity a) throws Exception {
		final ShadowActivity s = shadowOf(a);
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = s.getNextStartedActivity();
				return found[0] != null;
			}
		});
		// The share goes through a chooser wrapping an ACTION_SEND intent; the inner intent is
		// returned so callers can check its type and stream.
		assertEquals(Intent.ACTION_CHOOSER, found[0].getAction());
		Intent send = (Intent) found[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	Reading reading(int monitor, String value) {
		Reading r = new Reading();
		r.setPersonId(personId);
		r.setMonitorId(monitor);
		// Monitor 4 keeps its value in reading2 and every other monitor in reading1; the workout
		// test also sends pulse for monitor 4 in reading2.
		if (monitor == 4)
			r.setReading2(value);
		else
			r.setReading1(value);
		r.setManual(true);
		r.setDateTime(Calendar.getInstance());
		assertTrue(store.putReadingAndSave(r));
		return r;
	}

	// ---- the purchase ----

	@Test
	public void yearlySubscriptionBoughtMakesThePremiumLicenceWithItsExpiry() throws Exception {
		// unpaid, as the billing stand-in answers: free
		assertTrue(AppUtil.checkPurchasedItems(app, new Inventory(), false));
		// An empty inventory still makes the check return true while leaving the free licence, so
		// the return value does not say whether premium was found.
		assertTrue(AppConfig.freeLicense);
		assertFalse(AppConfig.premiumLicense);

		// the purchase finishes on the premium screen: the one account is the holder, the licence is premium
		PremiumAdvantages screen = Robolectric.buildActivity(PremiumAdvantages.class).setup().get();
		idle();
		Purchase bought = yearly(0);
		screen.onBillingPurchaseFinished(new BillingResult(0, "OK"), bought);
		assertTrue(AppConfig.premiumLicense);
		assertEquals(11, AppConfig.licenseVersion);
		assertTrue(AppConfig.yearlySubscribed);
		Intent licence = null;
		// The last broadcast with the licence action wins; its end date is the purchase time plus
		// one year plus two days, as a string of milliseconds.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.talmeria.add.licenses".equals(i.getAction()))
				licence = i;
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(bought.getPurchaseTime());
		end.add(Calendar.YEAR, 1);
		end.add(Calendar.DATE, 2);
		assertEquals(String.valueOf(end.getTimeInMillis()), licence.getStringExtra("com.talmeria.license.enddate"));
		assertEquals("anna@example.com", AppUtil.getAccountEmail(app));

		// the next start's inventory: premium, expiry a year and a day after the purchase
		buyPremium();
		// The stored expiry differs from the broadcast one: year plus one and day of month plus
		// one, so a purchase made a day ago expires a year from now; the lenient Calendar rolls a
		// day past month end into the next month, and 1000 ms of slack covers the clock.
		end.setTimeInMillis(bought.getPurchaseTime());
		end.set(Calendar.YEAR, end.get(Calendar.YEAR) + 1);
		end.set(Calendar.DAY_OF_MONTH, end.get(Calendar.DAY_OF_MONTH) + 1);
		assertEquals(end.getTimeInMillis(), app.getSharedPreferences("MyFitnessCompanionPrefs", 0)
				.getLong("com.talmeria.action.license.expires", 0), 1000);

		// a purchase in another state (cancelled) leaves the licence free
		assertTrue(AppUtil.checkPurchasedItems(app, inventory(yearly(1)), false));
		assertTrue(AppConfig.freeLicense);
	}

	@Test
	public void purchaseMadeForAnotherPhoneOrFailedGrantsNothing() {
		PremiumAdvantages screen = Robolectric.buildActivity(PremiumAdvantages.class).setup().get();
		idle();
		// the billing stand-in's own answer to the upgrade button: no purchase
		screen.onUpgradeYearly(null);
		assertTrue(AppConfig.freeLicense);
		// a purchase whose payload is another phone's id
		screen.onBillingPurchaseFinished(new BillingResult(0, "OK"), new Purchase(YEARLY, "GPA.1..0", 0,
				System.currentTimeMillis(), "ffffffffffffffff"));
		assertFalse(AppConfig.premiumLicense);
		assertTrue(AppConfig.freeLicense);
	}

	// ---- the jobs behind the gate ----

	@Test
	public void chartExportWritesThePictureAndOpensTheShareChooser() throws Exception {
		buyPremium();
		// Three weight readings, 70, 71 and 72, on monitor 0 for the current profile.
		for (int k = 0; k < 3; k++)
			reading(0, "" + (70 + k));
		// as MonitorReadings' graph menu opens it
		Intent i = new Intent(app, ReportChart.class);
		// The window runs from ten days back to a minute ahead, so readings stamped now fall
		// inside it.
		i.putExtra("com.talmeria.report.starttime", System.currentTimeMillis() - 10L * 86400000L);
		i.putExtra("com.talmeria.report.endtime", System.currentTimeMillis() + 60000L);
		i.putExtra("com.talmeria.activity.monitor", 0);
		i.putExtra("com.talmeria.activity.report.type", 0);
		i.putExtra("com.talmeria.graph.summary", "Weight");
		ReportChart chart = Robolectric.buildActivity(ReportChart.class, i).setup().get();
		// The chart's first toast is taken as the sign that loading has ended before the export
		// item is clicked.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > 0;
			}
		});
		shadowOf(chart).clickMenuItem(104);
		Intent send = chooser(chart);
		assertEquals("image/jpg", send.getType());
		File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The picture is stored under the profile's graphs folder and named after the summary
		// extra.
		assertTrue(picture.getPath(), picture.getPath().contains("Ann/graphs/Weight-"));
		byte[] head = new byte[4];
		java.io.FileInputStream in = new java.io.FileInputStream(picture);
		in.read(head);
		in.close();
		// Bytes 1 to 3 of the PNG signature spell PNG, which shows the file holds an image and not
		// empty output.
		assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
	}

	@Test
	public void detailExportOpensTheMailChooserWithTheReport() throws Exception {
		buyPremium();
		reading(0, "80");
		// as ReadingAdapter opens it from a row of the readings list
		Intent intent = new Intent(app, MeasurementDetail.class);
		intent.putExtra("com.talmeria.activity.monitor", 0);
		intent.putExtra("com.talmeria.action.reading", store.getReadingsForMonitor(personId, 0).get(0));
		MeasurementDetail detail = Robolectric.buildActivity(MeasurementDetail.class, intent).setup().get();
		// Polls up to 500 times 10 ms, about five seconds, until the detail row shows text,
		// meaning the reading has been loaded before the export item is clicked.
		for (int n = 0; n < 500 && "".contentEquals(((android.widget.TextView) detail.findViewById(R.id.measurement_detail_row2_middleitem)).getText()); n++) {
			idle();
			Thread.sleep(10);
		}
		shadowOf(detail).clickMenuItem(9);
		Intent send = chooser(detail);
		assertEquals("text/html", send.getType());
		File report = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		String content = new String(java.nio.file.Files.readAllBytes(report.toPath()), "UTF-8");
		// The HTML report must contain the reading's value 80.
		assertTrue(content, content.contains("80"));
	}

	// HealthVault: the account linked as a person does (HealthVaultTest's steps)
	void linkHealthVault() {
		// Server 2 is the HealthVault record; the first listed server name is chosen before
		// authenticating.
		ServerMicrosoftHVAccount screen = Robolectric.buildActivity(ServerMicrosoftHVAccount.class,
				new Intent().putExtra("com.talmeria.activity.server", 2)).setup().get();
		clickControl(screen, R.id.healthvault_account_servername_textcontrol, 0);
		clickMenu(screen, R.id.configuration_authenticate);
		// Authenticating starts ShellActivity for a result; it is built from that intent and its
		// result code and data fed back to the account screen by hand.
		ShadowActivity.IntentForResult shell = shadowOf(screen).getNextStartedActivityForResult();
		ShellActivity page = Robolectric.buildActivity(ShellActivity.class, shell.intent).setup().get();
		shadowOf(screen).receiveResult(shell.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		idle();
		clickControl(screen, R.id.healthvault_account_recordname_textcontrol, 0);
		clickSwitch(screen, R.id.healthvault_account_active_switchcontrol);
		clickSwitch(screen, R.id.healthvault_account_sync_switchcontrol);
		clickMenu(screen, R.id.configuration_save);
		// Save ends on a dialog; its negative button closes it and lets the screen finish, which
		// the assertion checks.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
	}

	/** One export or import on the HealthVault screen for the monitor row; the result dialog's text. */
	String transfer(boolean isImport, int monitorRow) {
		// The isimport extra picks import or export on the same screen; monitorRow picks the
		// zero-based monitor row and the first user is always chosen.
		ImportExportHealthVault screen = Robolectric.buildActivity(ImportExportHealthVault.class, new Intent()
				.putExtra("com.talmeria.importexport.isimport", isImport)
				.putExtra("com.talmeria.activity.server", 2)).setup().get();
		idle();
		clickControl(screen, R.id.import_export_healthvault_monitor_textcontrol, monitorRow);
		clickControl(screen, R.id.import_export_healthvault_user_textcontrol, 0);
		screen.findViewById(R.id.import_export_healthvault_button).performClick();
		idle();
		AlertDialog result = latestDialog();
		// No result dialog yields null; otherwise its message is read before the positive button
		// dismisses it.
		if (result == null)
			return null;
		String text = shadowOf(result).getMessage().toString();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		return text;
	}

	@Test
	public void healthVaultMedicationRoundTrip() throws Exception {
		buyPremium();
		linkHealthVault();
		Reading pill = new Reading();
		pill.setPersonId(personId);
		pill.setMonitorId(19);
		pill.setReading18("Aspirin");
		pill.setReading1("2");
		pill.setDateTime(Calendar.getInstance());
		assertTrue(store.putReadingAndSave(pill));
		// One medication exported, so the counts are 1 and 0.
		assertEquals(result(R.string.data_exportresult, 1, 0), transfer(false, 0));
		// person selects the new profile, so the import below lands in it and the check reads only
		// what came back.
		int empty = person("Empty");
		assertEquals(result(R.string.data_importresult, 1, 0), transfer(true, 0));
		List<Reading> back = store.getReadingsForMonitor(empty, 19);
		assertEquals(1, back.size());
		assertEquals("Aspirin", back.get(0).getReading18());
		assertEquals(2.0, Double.parseDouble(back.get(0).getReading1()), 1e-6);

		// another medication taken at the same time is no duplicate
		store.selectPerson(personId);
		Reading other = new Reading();
		other.setPersonId(personId);
		other.setMonitorId(19);
		other.setReading18("Ibuprofen");
		other.setReading1("1");
		other.setDateTime(pill.getDateTime());
		assertTrue(store.putReadingAndSave(other));
		transfer(false, 0);
		store.selectPerson(empty);
		// Import into the profile that already holds the first pill reports 1 and 2 and leaves two
		// readings, so the second medication is stored, not dropped as a duplicate.
		assertEquals(result(R.string.data_importresult, 1, 2), transfer(true, 0));
		assertEquals(2, store.getReadingsForMonitor(empty, 19).size());
	}

	@Test
	public void backgroundSyncUploadsAndImportsHealthVaultReadings() throws Exception {
		// The service is created first so it is running when the upload and import broadcasts
		// below are sent.
		Robolectric.buildService(HealthCenterService.class).create();
		linkHealthVault();
		buyPremium();
		reading(0, "80.5");
		// the service's upload puts the reading on HealthVault
		app.sendBroadcast(new Intent("com.talmeria.action.upload.data"));
		idle();
		person("Empty");
		// Importing monitor row 3 into an empty profile shows the upload broadcast put the 80.5
		// reading on the server.
		assertEquals(result(R.string.data_importresult, 1, 0), transfer(true, 3));

		// the service's import brings it back into the account owner's emptied profile
		store.selectPerson(personId);
		// The reading is deleted so the import broadcast, carrying the saved server 2 record, has
		// to bring it back.
		store.deleteReading2(store.getReadingsForMonitor(personId, 0).get(0));
		app.sendBroadcast(new Intent("com.talmeria.action.import").putExtra("com.talmeria.action.import", store.loadServer(personId, 2)));
		idle();
		List<Reading> back = store.getReadingsForMonitor(personId, 0);
		assertEquals(1, back.size());
		assertEquals(80.5, Double.parseDouble(back.get(0).getReading1()), 1e-6);
	}

	@Test
	public void backgroundSyncUploadsAndImportsFitbitReadings() throws Exception {
		final FitbitServer fitbit = new FitbitServer();
		// Both client hosts point at the local server whose base address start returns; it is
		// stopped in finally even when a step fails.
		FitbitClient.apiHost = FitbitClient.authHost = fitbit.start();
		try {
			Robolectric.buildService(HealthCenterService.class).create();
			// the account linked as WebServicesTest links it: Active, the verification page's answer, Sync, save
			final ServerOathAccount screen = Robolectric.buildActivity(ServerOathAccount.class,
					new Intent().putExtra("com.talmeria.activity.server", 3)).setup().get();
			clickSwitch(screen, R.id.server_oath_active_switchcontrol);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(screen).getNextStartedActivity() != null;
				}
			});
			// Feeds the verification page's answer, verifier v1, back to the screen after the
			// browser intent has started.
			screen.onActivityResult(100, 7, new Intent().putExtra("oauth_verifier", "v1"));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Waits for the verification result dialog, skipping any progress dialog shown
					// while the request runs.
					return latestDialog() != null && !(latestDialog() instanceof ProgressDialog);
				}
			});
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			clickSwitch(screen, R.id.server_oath_sync_switchcontrol);
			clickMenu(screen, R.id.configuration_save);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Saving a synced account offers a data import, titled with the dataimport
					// string; it is declined with the negative button.
					return latestDialog() != null && app.getString(R.string.dataimport).equals(String.valueOf(shadowOf(latestDialog()).getTitle()));
				}
			});
			clickDialog(DialogInterface.BUTTON_NEGATIVE);
			buyPremium();

			// a pulse measured: the service uploads it to Fitbit
			Reading pulse = reading(4, "66");
			// Broadcasting the processed pulse makes the service upload it.
			app.sendBroadcast(new Intent("com.talmeria.action.reading.processed").putExtra("com.talmeria.action.reading.processed", pulse));
			final String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
			// A separate client queries the local server for today's heart rate until the 66
			// appears.
			final FitbitClient client = new FitbitClient(app, "k", "s", "t", "s");
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return client.getHeartRate(today).toString().contains("66");
				}
			});

			// a blood pressure on Fitbit: the service's import stores it
			LocalServer.post(fitbit.getUrl() + "/1/user/-/bp.json", "application/x-www-form-urlencoded",
					"systolic=128&diastolic=84&date=" + today + "&time=08:15");
			app.sendBroadcast(new Intent("com.talmeria.action.import").putExtra("com.talmeria.action.import", store.loadServer(personId, 3))
					.putExtra("com.talmeria.activity.monitor", 1));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return store.getReadingsForMonitor(personId, 1).size() == 1;
				}
			});
			assertEquals(128, Double.parseDouble(store.getReadingsForMonitor(personId, 1).get(0).getReading3()), 0);
		} finally {
			fitbit.stop();
		}
	}

	@Test
	public void workoutCoachSpeaksTimeDistanceAndPulse() {
		app.getSharedPreferences("MyFitnessCompanionPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("com.talmeria.show.exercise.settings.once", true)
				.putBoolean("com.talmeria.activity.monitor9" + personId, false).commit();
		// the audio coach as SettingAudioCoach saves it: time, distance and pulse every tick; GPS and a belt
		ExerciseTest.coachSettings(store);
		buyPremium();

		Exercise e = Robolectric.buildActivity(Exercise.class, new Intent(app, Exercise.class)).setup().get();
		// Presses the start button through its click handler.
		e.onStart(e.findViewById(R.id.exercise_start));
		idle();
		// Each of three ticks broadcasts a pulse of 120 to 122, moves the GPS fix 0.0005 degrees
		// north, advances the looper one second and runs the timer task by hand.
		for (int k = 0; k < 3; k++) {
			Reading r = new Reading();
			r.setMonitorId(4);
			r.setReading2("" + (120 + k));
			app.sendBroadcast(new Intent("com.talmeria.action.reading.processed").putExtra("com.talmeria.action.reading.processed", r));
			Location loc = new Location(LocationManager.GPS_PROVIDER);
			loc.setLatitude(52.0 + k * 0.0005);
			loc.setLongitude(4.0);
			loc.setAccuracy(5f);
			loc.setSpeed(3f);
			loc.setTime(System.currentTimeMillis());
			loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			new WorkoutTimerTask(e).run();
			idle();
		}
		// The spoken phrases come from the last TextToSpeech instance: first the start phrase,
		// then metres and the last pulse 122 among more than four phrases.
		List<String> said = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
		String all = said.toString();
		assertEquals(app.getString(R.string.workout_speak_start), said.get(0));
		assertTrue(all, all.contains(app.getString(R.string.unit_speak_meters)));
		assertTrue(all, all.contains("122"));
		assertTrue(all, said.size() > 4);
	}
}
