/*
 * Robolectric tests for linking Fitbit, FatSecret and Withings accounts through ServerOathAccount,
 * and for the screens that import and export readings. The calls go to local stub servers started
 * in setUp; their URLs are written into the static host fields of FitbitClient, FatSecretApi and
 * WithingsApi, and tearDown stops the stubs. Network work runs off the main thread, so waitFor
 * alternates idling the main looper with short sleeps until a condition holds, failing after 8 s.
 * Tests seed the stubs by posting form bodies with LocalServer.post and drive the screens through
 * menu, switch, control and dialog clicks. They check the result dialog's text, the readings and
 * account rows in DataStore, and what the stubs received.
 */
package com.talmeria.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.myfitnesscompanion.R;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.data.DataStore;
import com.talmeria.data.PatientRecord;
import com.talmeria.data.PersonProfile;
import com.talmeria.fitbit.FitbitClient;
import com.talmeria.gui.ListItem;
import com.talmeria.gui.SwitchControl;
import com.talmeria.stubs.FitbitServer;
import com.talmeria.stubs.FatSecretServer;
import com.talmeria.stubs.WithingsServer;
import com.talmeria.fatsecret.FatSecretApi;
import com.talmeria.withings.WithingsApi;
import com.talmeria.util.AppUtil;
import com.talmeria.stubs.LocalServer;
import com.talmeria.data.Reading;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

	private DataStore store;
	private int personId;
	/**
	 * One stub per server, started in setUp and stopped in tearDown.
	 */
	private FitbitServer fitbit;
	private FatSecretServer fatSecret;
	private WithingsServer withings;

	@Before
	public void setUp() throws Exception {
		store = DataStore.getInstance(RuntimeEnvironment.getApplication());
		PersonProfile person = new PersonProfile();
		person.setName("Anna");
		personId = store.saveProfile(person, true);
		store.selectPerson(personId);
		fitbit = new FitbitServer();
		String url = fitbit.start();
		// The API and auth hosts both point at the same stub. These are static fields, so each
		// setUp sets them again for the new stub.
		FitbitClient.apiHost = FitbitClient.authHost = url;
		fatSecret = new FatSecretServer();
		FatSecretApi.apiHost = FatSecretApi.authHost = fatSecret.start();
		withings = new WithingsServer();
		WithingsApi.apiHost = WithingsApi.authHost = withings.start();
	}

	@After
	public void tearDown() {
		fitbit.stop();
		fatSecret.stop();
		withings.stop();
	}

	// Lets posted work and background tasks run until the condition holds (at most 8 s).
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Deadline 8000 ms from now.
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			// The looper is idled before each check, so callbacks that background tasks posted run
			// first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			// The condition is checked before the deadline test, so a condition already true at
			// the deadline still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static Callable<Boolean> dialogShowing(final String title) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// String.valueOf turns a null title into "null", so an untitled dialog gives false
				// instead of throwing.
				return d instanceof AlertDialog && d.isShowing()
						&& title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
			}
		};
	}

	private static void clickMenu(Activity activity, int id) {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickDialog(int button) {
		// button is a DialogInterface constant such as BUTTON_POSITIVE.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickSwitch(Activity activity, int id) {
		activity.findViewById(id).findViewById(R.id.switch_control_switch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Turns Active on and waits for the verification page that the request token opens.
	private static Intent openVerification(final Activity screen) throws Exception {
		clickSwitch(screen, R.id.server_oath_active_switchcontrol);
		// A one-element array lets the anonymous Callable hand the started intent back, since
		// captured locals must be final.
		final Intent[] page = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				page[0] = shadowOf(screen).getNextStartedActivity();
				return page[0] != null;
			}
		});
		return page[0];
	}

	// Links the account of the given server through its screen; verifier extras as the page gives them.
	private ServerOathAccount link(int server, String userId, String title) throws Exception {
		// Server codes as these tests pass them: 3 with the Fitbit title, 1 with FatSecret and 6
		// with Withings.
		final ServerOathAccount screen = Robolectric.buildActivity(ServerOathAccount.class,
				new Intent().putExtra("com.talmeria.activity.server", server)).setup().get();
		Intent page = openVerification(screen);
		assertEquals(OathVerification.class.getName(), page.getComponent().getClassName());
		// The verification URL carries the request token "rt" that the stub handed out.
		assertTrue(page.getStringExtra("com.talmeria.oauth.url").contains("oauth_token=rt"));
		Intent answer = new Intent().putExtra("oauth_verifier", "v1").putExtra("userid", userId);
		// Delivered directly with request code 100 and result code 7, the pair these tests use for
		// a completed verification; the cancel test passes RESULT_CANCELED instead.
		screen.onActivityResult(100, 7, answer);
		// The linked account is announced in a dialog titled with the server's name; it is
		// accepted so the screen carries on.
		waitFor(dialogShowing(title));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		return screen;
	}


	private ServerOathAccount linkAndSave(int server, String userId, String title) throws Exception {
		ServerOathAccount screen = link(server, userId, title);
		clickMenu(screen, R.id.configuration_save);
		waitFor(dialogShowing(screenTitle(R.string.dataimport)));
		// Negative on the data-import prompt saves without importing. importNowSends... presses
		// positive instead.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		return screen;
	}

	private static void clickControl(Activity activity, int id) {
		activity.findViewById(id).findViewById(R.id.text_control_relativelayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Picks the monitor in the import screen's list and runs the import or export; returns the result text.
	private static String runTransfer(final Activity screen, int monitorPosition) throws Exception {
		clickControl(screen, R.id.import_server_monitor_textcontrol);
		// monitorPosition indexes the screen's monitor list, not the stored monitor id. For
		// Fitbit, position 2 stores under monitor 4.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(monitorPosition);
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.import_server_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// ProgressDialog is an AlertDialog too, so it is excluded. The loop waits for the
				// result dialog that has a message.
				return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
						&& shadowOf((AlertDialog) d).getMessage() != null;
			}
		});
		// The message is read before the dialog is dismissed.
		String message = String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		return message;
	}

	// Sets the screen's start date to today through its date picker.
	private static void startToday(Activity screen) {
		clickControl(screen, R.id.import_server_startdate_textcontrol);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar now = Calendar.getInstance();
		// The current date is set on the picker and confirmed, so each screen's range starts
		// today.
		picker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	private static ImportExportFitbit openFitbit(boolean isImport) {
		ImportExportFitbit screen = Robolectric.buildActivity(ImportExportFitbit.class,
				new Intent().putExtra("com.talmeria.importexport.isimport", isImport)).setup().get();
		startToday(screen);
		return screen;
	}

	private static String result(int id, int first, int second) {
		// The result strings hold the markers 991 and 992. result(R.string.data_importresult, 1,
		// 0) puts 1 in place of 991 and 0 in place of 992.
		return screenTitle(id).replace("991", Integer.toString(first)).replace("992", Integer.toString(second));
	}

	private static String today() {
		// Today's date in yyyy-MM-dd with the US locale, the form the stub bodies and Fitbit
		// lookups use.
		return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
	}

	@Test
	public void serverListShowsEachAccountAndGatesFreeLicence() {
		SelectionServer list = Robolectric.buildActivity(SelectionServer.class).setup().get();
		ListView view = list.getListView();
		// Four servers are listed, with Fitbit in row 1. On a free licence it is marked premium,
		// and tapping it opens PremiumAdvantages.
		assertEquals(4, view.getAdapter().getCount());
		ListItem fitbitRow = (ListItem) view.getAdapter().getItem(1);
		assertEquals(list.getString(R.string.server_fitbit), fitbitRow.getTitle());
		assertEquals(list.getString(R.string.available_to_premium_subscribers), fitbitRow.getSubtitle());
		shadowOf(view).performItemClick(1);
		assertEquals(PremiumAdvantages.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fitbitAccountIsLinkedAndSaved() throws Exception {
		ServerOathAccount screen = link(3, null, screenTitle(R.string.server_fitbit));
		assertTrue(((SwitchControl) screen.findViewById(R.id.server_oath_active_switchcontrol)).isSwitchOn());
		clickMenu(screen, R.id.configuration_save);
		waitFor(dialogShowing(screenTitle(R.string.dataimport)));
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
		PatientRecord row = store.loadServer(personId, 3);
		assertTrue(row.isActive());
		// The stub's account id and display name are stored with the server row.
		assertEquals("22FITB", row.getAccountHolder());
		assertEquals("Fitbit User", row.getRecordName());
		// The access token the stub issues begins with "at".
		assertTrue(row.getToken().startsWith("at"));
	}

	@Test
	public void fitbitImportStoresServerReadingsAndCountsDuplicates() throws Exception {
		linkAndSave(3, null, screenTitle(R.string.server_fitbit));
		// One blood pressure reading, 128 over 84, is posted at 08:15 today.
		LocalServer.post(fitbit.getUrl() + "/1/user/-/bp.json", "application/x-www-form-urlencoded",
				"systolic=128&diastolic=84&date=" + today() + "&time=08:15");
		ImportExportFitbit screen = openFitbit(true);
		// List position 1 is blood pressure, stored under monitor 1.
		assertEquals(result(R.string.data_importresult, 1, 0), runTransfer(screen, 1));
		assertTrue(screen.isFinishing());
		List<Reading> readings = store.getReadingsForMonitor(personId, 1);
		assertEquals(1, readings.size());
		assertEquals(128, Double.parseDouble(readings.get(0).getReading3()), 0);
		assertEquals(84, Double.parseDouble(readings.get(0).getReading4()), 0);
		// A second import of the same day finds the reading already stored: 0 new, 1 duplicate,
		// and the count stays 1.
		assertEquals(result(R.string.data_importresult, 0, 1), runTransfer(openFitbit(true), 1));
		assertEquals(1, store.getReadingsForMonitor(personId, 1).size());
	}

	@Test
	public void fitbitExportPutsReadingsOnTheServer() throws Exception {
		linkAndSave(3, null, screenTitle(R.string.server_fitbit));
		Reading reading = new Reading();
		reading.setMonitorId(4);
		reading.setPersonId(personId);
		reading.setReading2("66");
		reading.setDateTime(Calendar.getInstance());
		store.putReadingAndSave(reading);
		ImportExportFitbit screen = openFitbit(false);
		assertEquals(result(R.string.data_exportresult, 1, 0), runTransfer(screen, 2));
		// The day is read back from the stub through a client with throwaway credentials. The JSON
		// text is passed as the failure message.
		String day = new FitbitClient(screen, "k", "s", "t", "s").getHeartRate(today()).toString();
		assertTrue(day, day.contains("\"heartRate\":66"));
	}

	@Test
	public void fatSecretFoodImportStoresEntriesAndCountsDuplicates() throws Exception {
		linkAndSave(1, null, screenTitle(R.string.server_fatsecret));
		LocalServer.post(fatSecret.getUrl() + "/rest/server.api", "application/x-www-form-urlencoded",
				"method=food_entry.create&date=" + AppUtil.daysSinceEpoch(Calendar.getInstance())
						+ "&food_entry_name=Apple&food_entry_description=1 medium apple&calories=95&meal=Lunch");
		ImportFatSecret screen = Robolectric.buildActivity(ImportFatSecret.class).setup().get();
		startToday(screen);
		assertEquals(result(R.string.data_importresult, 1, 0), runTransfer(screen, 0));
		List<Reading> foods = store.getReadingsForMonitor(personId, 15);
		assertEquals(1, foods.size());
		// The entry's 95 calories are stored as reading 2 under monitor 15.
		assertEquals(95, Double.parseDouble(foods.get(0).getReading2()), 0);
		screen = Robolectric.buildActivity(ImportFatSecret.class).setup().get();
		startToday(screen);
		assertEquals(result(R.string.data_importresult, 0, 1), runTransfer(screen, 0));
	}

	@Test
	public void fatSecretExerciseImportStoresWorkouts() throws Exception {
		linkAndSave(1, null, screenTitle(R.string.server_fatsecret));
		LocalServer.post(fatSecret.getUrl() + "/rest/server.api", "application/x-www-form-urlencoded",
				"method=exercise_entry.create&date=" + AppUtil.daysSinceEpoch(Calendar.getInstance())
						+ "&exercise_id=7&exercise_name=Running&calories=310&minutes=30");
		ImportFatSecret screen = Robolectric.buildActivity(ImportFatSecret.class).setup().get();
		startToday(screen);
		// Position 1 is exercise, stored under monitor 9 with the 310 calories as reading 1.
		assertEquals(result(R.string.data_importresult, 1, 0), runTransfer(screen, 1));
		List<Reading> workouts = store.getReadingsForMonitor(personId, 9);
		assertEquals(1, workouts.size());
		assertEquals(310, Double.parseDouble(workouts.get(0).getReading1()), 0);
	}

	@Test
	public void withingsImportStoresWeightBloodPressureAndActivity() throws Exception {
		linkAndSave(6, withings.userId, screenTitle(R.string.server_withings));
		// Withings dates are in seconds; this is one hour ago.
		long hourAgo = System.currentTimeMillis() / 1000 - 3600;
		LocalServer.post(withings.getUrl() + "/measure?action=store", "application/x-www-form-urlencoded",
				"date=" + hourAgo + "&measures=1:72500:-3");
		LocalServer.post(withings.getUrl() + "/measure?action=store", "application/x-www-form-urlencoded",
				"date=" + hourAgo + "&measures=10:131:0,9:86:0,11:70:0");
		LocalServer.post(withings.getUrl() + "/v2/measure?action=setactivity", "application/x-www-form-urlencoded",
				"date=" + today() + "&steps=8000&distance=6000&calories=420&elevation=12");
		String one = result(R.string.data_importresult, 1, 0);
		assertEquals(one, runTransfer(Robolectric.buildActivity(ImportWithings.class).setup().get(), 0));
		assertEquals(one, runTransfer(Robolectric.buildActivity(ImportWithings.class).setup().get(), 1));
		// Positions 0, 1 and 2 import weight, blood pressure and activity, each giving 1 new
		// reading.
		assertEquals(one, runTransfer(Robolectric.buildActivity(ImportWithings.class).setup().get(), 2));
		assertEquals(72.5, Double.parseDouble(store.getReadingsForMonitor(personId, 0).get(0).getReading1()), 0.01);
		Reading bp = store.getReadingsForMonitor(personId, 1).get(0);
		assertEquals(131, Double.parseDouble(bp.getReading3()), 0);
		assertEquals(86, Double.parseDouble(bp.getReading4()), 0);
		// Steps are stored as text in reading 15 of monitor 9.
		assertEquals("8000", store.getReadingsForMonitor(personId, 9).get(0).getReading15());
		assertEquals(result(R.string.data_importresult, 0, 1),
				runTransfer(Robolectric.buildActivity(ImportWithings.class).setup().get(), 1));
	}

	@Test
	public void syncSwitchSubscribesAndUnsubscribes() throws Exception {
		ServerOathAccount screen = link(3, null, screenTitle(R.string.server_fitbit));
		clickSwitch(screen, R.id.server_oath_sync_switchcontrol);
		// For Fitbit the subscription is kept under the account id. For Withings, further down, it
		// is kept under a callback address.
		waitFor(subscribed(fitbit, "22FITB"));
		clickSwitch(screen, R.id.server_oath_sync_switchcontrol);
		waitFor(subscribed(fitbit, null));
		screen = link(6, withings.userId, screenTitle(R.string.server_withings));
		clickSwitch(screen, R.id.server_oath_sync_switchcontrol);
		waitFor(subscribed(withings, "http://sync.example/rest/withings"));
		clickSwitch(screen, R.id.server_oath_sync_switchcontrol);
		waitFor(subscribed(withings, null));
	}

	private static Callable<Boolean> subscribed(final Object server, final String id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				List<String> list = server instanceof FitbitServer ? ((FitbitServer) server).getSubscriptions()
						: ((WithingsServer) server).getSubscriptions();
				// A null id means wait for no subscriptions left. Any server that is not a
				// FitbitServer is cast to WithingsServer.
				return id == null ? list.isEmpty() : list.contains(id);
			}
		};
	}

	@Test
	public void resetUnlinksTheStoredAccount() throws Exception {
		linkAndSave(3, null, screenTitle(R.string.server_fitbit));
		ServerOathAccount screen = Robolectric.buildActivity(ServerOathAccount.class,
				new Intent().putExtra("com.talmeria.activity.server", 3)).setup().get();
		SwitchControl active = (SwitchControl) screen.findViewById(R.id.server_oath_active_switchcontrol);
		assertTrue(active.isSwitchOn());
		clickMenu(screen, R.id.configuration_reset);
		// Reset asks for confirmation, and positive carries it out.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(active.isSwitchOn());
		PatientRecord row = store.loadServer(personId, 3);
		assertFalse(row.isActive());
		// Reset keeps the row but empties the token and the account holder and clears the active
		// flag.
		assertEquals("", row.getToken());
		assertEquals("", row.getAccountHolder());
	}

	@Test
	public void cancelledOrRefusedVerificationLeavesActiveOff() throws Exception {
		final ServerOathAccount screen = Robolectric.buildActivity(ServerOathAccount.class,
				new Intent().putExtra("com.talmeria.activity.server", 3)).setup().get();
		final SwitchControl active = (SwitchControl) screen.findViewById(R.id.server_oath_active_switchcontrol);
		openVerification(screen);
		assertTrue(active.isSwitchOn());
		screen.onActivityResult(100, Activity.RESULT_CANCELED, null);
		// A cancelled verification turns Active back off.
		assertFalse(active.isSwitchOn());
		openVerification(screen);
		assertTrue(active.isSwitchOn());
		// With the stub stopped, the token exchange after verification fails. The switch then
		// turns off in the background, hence the wait.
		fitbit.stop();
		screen.onActivityResult(100, 7, new Intent().putExtra("oauth_verifier", "v1"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !active.isSwitchOn();
			}
		});
		assertFalse(store.loadServer(personId, 3).isActive());
	}

	@Test
	public void fitbitTransferRulesRefuseLongRangeNoMonitorAndNoAccount() throws Exception {
		ImportExportFitbit screen = Robolectric.buildActivity(ImportExportFitbit.class,
				new Intent().putExtra("com.talmeria.importexport.isimport", true)).setup().get();
		// No account linked: the screen asks for one first.
		Intent account = shadowOf(screen).getNextStartedActivity();
		assertEquals(ServerOathAccount.class.getName(), account.getComponent().getClassName());
		assertEquals(3, account.getIntExtra("com.talmeria.activity.server", 0));
		clickControl(screen, R.id.import_server_startdate_textcontrol);
		Calendar start = Calendar.getInstance();
		// A start 30 days back is refused with the more-than-30-days toast.
		start.add(Calendar.DAY_OF_YEAR, -30);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(start.get(Calendar.YEAR),
				start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		screen.findViewById(R.id.import_server_button).performClick();
		assertEquals(screenTitle(R.string.fatsecret_more_30_days), latestToast());
		startToday(screen);
		screen.findViewById(R.id.import_server_button).performClick();
		// With the range valid but no monitor picked, the next toast asks for a monitor.
		assertEquals(screenTitle(R.string.select_monitor), latestToast());
		clickControl(screen, R.id.import_server_monitor_textcontrol);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		screen.findViewById(R.id.import_server_button).performClick();
		// Only once range and monitor pass does the missing account stop the transfer. No readings
		// are stored.
		assertEquals(screenTitle(R.string.no_user_authenticated), latestToast());
		assertTrue(store.getReadingsForMonitor(personId, 1).isEmpty());
	}

	private static String latestToast() {
		// The toast is shown through posted work, so the looper is idled before reading it.
		shadowOf(Looper.getMainLooper()).idle();
		View view = ShadowToast.getLatestToast().getView();
		return ((TextView) view.findViewById(R.id.toast_text)).getText().toString();
	}

	@Test
	public void importNowSendsOneImportPerMonitorAndCloses() throws Exception {
		ServerOathAccount screen = link(6, withings.userId, screenTitle(R.string.server_withings));
		clickMenu(screen, R.id.configuration_save);
		waitFor(dialogShowing(screenTitle(R.string.dataimport)));
		// Positive on the data-import prompt imports now: the screen finishes with RESULT_OK and
		// sends the import broadcasts.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		StringBuilder monitors = new StringBuilder();
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.talmeria.action.import".equals(sent.getAction())) {
				PatientRecord row = (PatientRecord) sent.getSerializableExtra("com.talmeria.action.import");
				assertEquals(withings.userId, row.getAccountHolder());
				monitors.append(sent.getIntExtra("com.talmeria.activity.monitor", -1)).append(' ');
			}
		}
		// One broadcast per monitor, in the order 0, 1, 9; each append adds a trailing space.
		assertEquals("0 1 9 ", monitors.toString());
	}

	private static String screenTitle(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void fitbitImportOfEachMonitorStoresTheServerValue() throws Exception {
		linkAndSave(3, null, screenTitle(R.string.server_fitbit));
		String day = "&date=" + today() + "&time=07:30";
		// resource posted, body, list position, monitor, new, duplicates, value expected
		Object[][] rows = {
				{ "body.json", "weight=80.5" + day, 0, 0, 1, 0, 80.5 },
				{ "heart.json", "heartRate=72&tracker=Resting" + day, 2, 4, 1, 0, 72.0 },
				// HbA1c comes with the glucose task and is stored without being counted.
				{ "glucose.json", "hba1c=6.5&tracker=Fasting" + day, 4, 18, 0, 0, 6.5 },
				{ "glucose.json", "glucose=5.6&tracker=Fasting" + day, 3, 2, 1, 0, 5.6 } };
		for (Object[] row : rows) {
			LocalServer.post(fitbit.getUrl() + "/1/user/-/" + row[0], "application/x-www-form-urlencoded", (String) row[1]);
			assertEquals(String.valueOf(row[0]), result(R.string.data_importresult, (Integer) row[4], (Integer) row[5]),
					runTransfer(openFitbit(true), (Integer) row[2]));
			List<Reading> stored = store.getReadingsForMonitor(personId, (Integer) row[3]);
			assertEquals(String.valueOf(row[0]), 1, stored.size());
			Reading reading = stored.get(0);
			// Monitors 4 and 18 keep the value in reading 2; the others keep it in reading 1.
			String value = (Integer) row[3] == 4 || (Integer) row[3] == 18 ? reading.getReading2() : reading.getReading1();
			// The stored unit is added to the failure message to show the value's unit when a
			// check fails.
			assertEquals(String.valueOf(row[0]) + " unit " + reading.getUnit1(), (Double) row[6], Double.parseDouble(value), 0.01);
		}
	}

	@Test
	public void fitbitExportPutsWeightAndGlucoseOnTheServer() throws Exception {
		linkAndSave(3, null, screenTitle(R.string.server_fitbit));
		Reading weight = new Reading();
		weight.setMonitorId(0);
		weight.setPersonId(personId);
		weight.setReading1("80.5");
		weight.setDateTime(Calendar.getInstance());
		store.putReadingAndSave(weight);
		Reading glucose = new Reading();
		glucose.setMonitorId(2);
		glucose.setPersonId(personId);
		glucose.setReading1("5.6");
		glucose.setDateTime(Calendar.getInstance());
		store.putReadingAndSave(glucose);
		assertEquals(result(R.string.data_exportresult, 1, 0), runTransfer(openFitbit(false), 0));
		// Export positions 0 and 3 send weight and glucose, each counted as 1 new.
		assertEquals(result(R.string.data_exportresult, 1, 0), runTransfer(openFitbit(false), 3));
		FitbitClient client = new FitbitClient(RuntimeEnvironment.getApplication(), "k", "s", "t", "s");
		// The client reads both values back from the stub for today.
		assertEquals(80.5, client.getBodyMeasurements(today()).getJSONObject("body").getDouble("weight"), 0.01);
		assertEquals(5.6, client.getGlucose(today()).getJSONArray("glucose").getJSONObject(0).getDouble("glucose"), 0.01);
	}

	@Test
	public void fatSecretExpiredTokenImportsNothing() throws Exception {
		linkAndSave(1, null, screenTitle(R.string.server_fatsecret));
		LocalServer.post(fatSecret.getUrl() + "/rest/server.api", "application/x-www-form-urlencoded",
				"method=food_entry.create&date=" + AppUtil.daysSinceEpoch(Calendar.getInstance())
						+ "&food_entry_name=Apple&calories=95&meal=Lunch");
		// After tokens expire, the import finds nothing and reports 0 new and 0 duplicates.
		fatSecret.expireTokens();
		ImportFatSecret screen = Robolectric.buildActivity(ImportFatSecret.class).setup().get();
		startToday(screen);
		assertEquals(result(R.string.data_importresult, 0, 0), runTransfer(screen, 0));
		assertTrue(store.getReadingsForMonitor(personId, 15).isEmpty());
		// the sync day stays where linking put it, a month back, so the failed days are fetched again
		assertTrue(AppUtil.daysSinceEpoch(Calendar.getInstance()) - AppUtil.getStoredDaysSinceEpoch(screen, "com.talmeria.food.fatsecret.last.sync") > 1);
	}
}
