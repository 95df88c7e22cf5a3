/*
 * Exercises MainOverview and the screens and services reached from it under Robolectric: the
 * monitor tiles, the action-bar person switch, the options menu, profile editing, general and
 * licence settings, the premium, help, about and feature-history screens, and several services and
 * broadcasts. setUp clears the DataStore singleton, makes AsyncTasks run at once, sets licence
 * version 0, turns the first-time help off and adds a person with five monitors active. tearDown
 * resets the AsyncTask shadow and closes the store. Helpers build an activity's options menu and
 * select an item as a tap would, and read the class or action of the next started activity.
 */
package com.talmeria.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.myfitnesscompanion.R;
import com.talmeria.TestSupport;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.PersonProfile;
import com.talmeria.data.Reading;
import com.talmeria.gui.MonitorControl;
import com.talmeria.service.HealthCenterService;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import example.api.LicenseServer;

/** The overview and the screens and services around it, for a person stored the way the app stores one. */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {
	Application app;
	DataStore store;
	int personId;

	@Before
	public void setUp() throws Exception {
		// Clearing the singleton through TestSupport gives each test a store of its own.
		TestSupport.clearInstance(DataStore.class);
		// Because AsyncTasks run at once, tests can read results right after a click without
		// polling.
		TestSupport.runAsyncTasksAtOnce();
		app = RuntimeEnvironment.getApplication();
		// as Start's free-licence branch (state 16) leaves it
		AppUtil.setLicenseVersion(app, 0);
		// With the first-time help switched off, it does not appear when the overview opens.
		prefs().edit().putBoolean("FirstTimeHelp", false).commit();
		store = DataStore.getInstance(app);
		personId = addPerson("Ann");
		store.selectPerson(personId);
	}

	@After
	public void tearDown() {
		// Resets the AsyncTask shadow so that tasks queued in one test do not run in the next.
		ShadowPausedAsyncTask.reset();
		DataStore.close();
	}

	android.content.SharedPreferences prefs() {
		return app.getSharedPreferences("MyFitnessCompanionPrefs", Context.MODE_PRIVATE);
	}

	// as UserProfile.saveProfile stores a new person and activates its monitors
	int addPerson(String name) {
		// The true flag saves a new profile. The returned id is selected so that the monitor
		// changes below apply to this person.
		int id = store.saveProfile(TestSupport.person(name), true);
		store.selectPerson(id);
		// Monitors 1, 0, 2, 9 and 19 are activated. Together with the user tile, keyed -1, they
		// make the six tiles the first test counts.
		for (int m : new int[] { 1, 0, 2, 9, 19 }) {
			MeasurementType monitor = store.getMonitor2(m);
			monitor.setActive(true);
			store.putMonitor(monitor, true);
		}
		return id;
	}

	void idle() {
		// Runs everything posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	MainOverview openOverview() {
		MainOverview o = Robolectric.buildActivity(MainOverview.class).setup().get();
		idle();
		return o;
	}

	// the activity builds its options menu, then the item is selected as a tap on it does
	static void clickMenu(Activity a, int id) {
		// RoboMenu is a plain in-memory menu. Creating and preparing the panel fills it from the
		// activity's own code, so an item the activity leaves out makes findItem return null.
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		// Selecting through onMenuItemSelected with the options-panel id reaches the same handler
		// a tap does.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Gives the target class name for an explicit intent, the action for an implicit one, or
		// null when nothing was started. Each call consumes one started intent.
		return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
	}

	static String toastText() {
		android.widget.Toast toast = ShadowToast.getLatestToast();
		// Reads the text from the custom toast view, or returns null when no toast was shown.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
	}

	@Test
	public void tilesShowActiveMonitorsLatestReadingAndUser() {
		Reading r = new Reading();
		r.setPersonId(personId);
		r.setMonitorId(0);
		r.setReading1("81.5");
		r.setManual(true);
		r.setDateTime(Calendar.getInstance());
		store.putReadingAndSave(r);

		MainOverview o = openOverview();
		// Six tiles: the five active monitors plus the user tile under key -1.
		assertEquals(6, o.monitorViews.size());
		for (int m : new int[] { -1, 0, 1, 2, 9, 19 })
			assertNotNull(o.monitorViews.get(m));
		TextView weight = (TextView) o.monitorViews.get(0).findViewById(R.id.monitor_control_measurement_textview);
		// The weight tile formats the latest reading with the no-BMI format and the name of the
		// reading's unit1.
		assertEquals(String.format(o.getString(R.string.format_weight_no_bmi), "81.5", AppUtil.getUnitName(o, 0, r.getUnit1())),
				weight.getText().toString());
		TextView pressure = (TextView) o.monitorViews.get(1).findViewById(R.id.monitor_control_measurement_textview);
		// Monitor 1 has no reading, so its tile shows the no-items text.
		assertEquals(o.getString(R.string.monitor_readings_no_items), pressure.getText().toString());
		// the person's name is in the action bar's user switch
		assertTrue(StartTest.texts(o.getWindow().getDecorView()).contains("Ann"));
	}

	@Test
	public void cholesterolTileWaitingForItsSensorAnimates() {
		MeasurementType cholesterol = store.getMonitor2(7);
		cholesterol.setActive(true);
		store.putMonitor(cholesterol, true);
		// Monitor 7 is activated and then given status 5; with that status its tile icon is an
		// AnimationDrawable.
		store.setMonitorStatus2(7, 5);
		MainOverview o = openOverview();
		ImageView icon = (ImageView) o.monitorViews.get(7).findViewById(R.id.monitor_control_monitor_imageview);
		assertTrue(icon.getDrawable() instanceof android.graphics.drawable.AnimationDrawable);
	}

	@Test
	public void actionBarUserSwitchSelectsTheOtherPerson() {
		int bob = addPerson("Bob");
		store.selectPerson(personId);
		MainOverview o = openOverview();
		// The position passed is Bob's index in getProfileNames.
		o.onNavigationItemSelected(store.getProfileNames().indexOf("Bob"), 0);
		idle();
		assertEquals(bob, DataStore.getPersonId());
		boolean disconnect = false;
		// The loop ORs over every broadcast the app sent, so the disconnect-all broadcast counts
		// wherever it appears in the order.
		for (Intent b : shadowOf(app).getBroadcastIntents())
			disconnect |= "com.talmeria.action.bluetooth.disconnect.all".equals(b.getAction());
		assertTrue(disconnect);
	}

	@Test
	public void menuItemsOpenWhatTheirCodeOpens() {
		MainOverview o = openOverview();
		// Activities started while the overview opened are dropped, so each check below sees only
		// what its menu item started.
		shadowOf(o).clearNextStartedActivities();
		clickMenu(o, R.id.mainoverview_import);
		Intent i = shadowOf(o).getNextStartedActivity();
		assertEquals(SelectionImportExport.class.getName(), i.getComponent().getClassName());
		// Import and export open the same screen and are told apart by the isimport extra. The
		// export check uses true as the default, so a missing extra fails it.
		assertTrue(i.getBooleanExtra("com.talmeria.importexport.isimport", false));
		clickMenu(o, R.id.mainoverview_export);
		assertFalse(shadowOf(o).getNextStartedActivity().getBooleanExtra("com.talmeria.importexport.isimport", true));
		clickMenu(o, R.id.mainoverview_settings);
		assertEquals(SelectionSetting.class.getName(), started(o));
		clickMenu(o, R.id.mainoverview_feedback);
		// Feedback and tell-a-friend go through choosers, so the real intent is the chooser's
		// EXTRA_INTENT.
		Intent mail = (Intent) shadowOf(o).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		clickMenu(o, R.id.mainoverview_tell_a_friend);
		Intent tell = (Intent) shadowOf(o).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, tell.getAction());
		assertTrue(tell.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith("http://app.example/download"));
		clickMenu(o, R.id.mainoverview_upgrade_premium);
		assertEquals(PremiumAdvantages.class.getName(), started(o));
		clickMenu(o, R.id.mainoverview_help);
		assertEquals(SelectionHelp.class.getName(), started(o));
	}

	@Test
	public void upgradeWithPayPalCodeOpensPayPal() {
		// With licence code 101 in prefs, upgrade opens PayPalBuyLicense instead of
		// PremiumAdvantages.
		prefs().edit().putInt("com.talmeria.action.license.code", 101).commit();
		MainOverview o = openOverview();
		shadowOf(o).clearNextStartedActivities();
		clickMenu(o, R.id.mainoverview_upgrade_premium);
		assertEquals(PayPalBuyLicense.class.getName(), started(o));
	}

	@Test
	public void exitStoresThePersonAndAnswersSeven() {
		int second = addPerson("Bob");
		MainOverview o = openOverview();
		// Exit stores the selected person, which is the last one added, and finishes with result
		// code 7.
		clickMenu(o, R.id.mainoverview_exit);
		assertEquals(second, prefs().getInt("com.talmeria.personid", -1));
		assertEquals(7, shadowOf(o).getResultCode());
		assertTrue(o.isFinishing());
	}

	@Test
	public void userTileOpensProfileWhereANewNameIsStored() {
		addPerson("Bob");
		store.selectPerson(personId);
		MainOverview o = openOverview();
		shadowOf(o).clearNextStartedActivities();
		// The user tile is keyed -1, and the click goes to its root layout.
		o.monitorViews.get(-1).findViewById(R.id.monitor_control_root_relativelayout).performClick();
		Intent i = shadowOf(o).getNextStartedActivity();
		assertEquals(UserProfile.class.getName(), i.getComponent().getClassName());
		UserProfile p = Robolectric.buildActivity(UserProfile.class, i).setup().get();
		// another profile's name is refused
		p.onFinishEditDialog(R.id.user_profile_username_editcontrol, "bob");
		clickMenu(p, R.id.configuration_save);
		assertFalse(p.isFinishing());
		assertEquals("Ann", store.loadProfile(personId).getName());
		p.onFinishEditDialog(R.id.user_profile_username_editcontrol, "Anna");
		clickMenu(p, R.id.configuration_save);
		assertTrue(p.isFinishing());
		assertEquals("Anna", store.loadProfile(personId).getName());
		// Renaming does not add a profile, so the count stays 2.
		assertEquals(2, store.getProfileCount());
	}

	UserProfile openProfile() {
		Intent i = new Intent(app, UserProfile.class);
		// The profile screen is opened for the currently selected person.
		i.putExtra("com.talmeria.personid", DataStore.getPersonId());
		UserProfile p = Robolectric.buildActivity(UserProfile.class, i).setup().get();
		idle();
		return p;
	}

	@Test
	public void profileSwitchSelectsTheOtherPerson() {
		int bob = addPerson("Bob");
		store.selectPerson(personId);
		UserProfile p = openProfile();
		p.onNavigationItemSelected(store.getProfileNames().indexOf("Bob"), 0);
		assertEquals(bob, DataStore.getPersonId());
		assertEquals("Bob", store.getProfile2().getName());
	}

	@Test
	public void freeLicenceDeleteAndAddOpenPremium() {
		addPerson("Bob");
		UserProfile p = openProfile();
		// On the free licence, both delete and add open PremiumAdvantages, and the profile count
		// stays 2.
		clickMenu(p, R.id.configuration_delete);
		assertEquals(PremiumAdvantages.class.getName(), started(p));
		clickMenu(p, R.id.configuration_add);
		assertEquals(PremiumAdvantages.class.getName(), started(p));
		assertEquals(2, store.getProfileCount());
	}

	@Test
	public void generalSettingsStoreCsvSeparatorAndNotification() {
		SettingGeneral s = Robolectric.buildActivity(SettingGeneral.class).setup().get();
		// Each TextControl is tapped on its inner layout. The AlertDialog that opens is answered
		// by item position: 2 for the CSV separator and 1 for the notification.
		s.findViewById(R.id.general_configuration_cvs_textcontrol).findViewById(R.id.text_control_relativelayout).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		s.findViewById(R.id.general_configuration_notifications_textcontrol).findViewById(R.id.text_control_relativelayout).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		clickMenu(s, R.id.configuration_save);
		assertTrue(s.isFinishing());
		PersonProfile stored = store.loadProfile(personId);
		// The stored separator and notification equal the clicked positions, so positions are what
		// the profile stores.
		assertEquals(2, stored.getSeparator());
		assertEquals(1, stored.getNotification());
	}

	@Test
	public void settingsHubOpensEachScreen() {
		SelectionSetting s = Robolectric.buildActivity(SelectionSetting.class).setup().get();
		ListView lv = s.getListView();
		// Row 1 shows the user setting label followed by the selected person's name.
		assertEquals(s.getString(R.string.setting_user) + ": Ann", lv.getAdapter().getItem(1));
		Class<?>[] screens = { SettingGeneral.class, UserProfile.class, SelectionMonitor.class, ReminderList.class,
				SelectionServer.class, SelectionSensor.class, SettingLicense.class, BackupRestore.class,
				FeatureHistory.class, AboutMyFitnessCompanion.class };
		// Clicking row i must start screens[i], so the array order is the list order. All ten rows
		// are checked.
		for (int i = 0; i < screens.length; i++) {
			lv.performItemClick(null, i, i);
			assertEquals(screens[i].getName(), started(s));
		}
	}

	@Test
	public void licenceScreenShowsFreeState() {
		prefs().edit().putString("com.talmeria.license.holder", "ann@example.test").commit();
		SettingLicense l = Robolectric.buildActivity(SettingLicense.class).setup().get();
		assertTrue(StartTest.texts(l.getWindow().getDecorView()).contains(l.getString(R.string.membership_free)));
		assertTrue(StartTest.texts(l.getWindow().getDecorView()).contains("ann@example.test"));
		// On the free licence the reset button is hidden, and buy opens PremiumAdvantages.
		assertEquals(android.view.View.GONE, l.findViewById(R.id.license_reset_button).getVisibility());
		l.findViewById(R.id.license_buy_button).performClick();
		assertEquals(PremiumAdvantages.class.getName(), started(l));
	}

	LicenseServer server;

	HealthCenterService startServiceAgainstStandIn() throws Exception {
		// The license server's base URL is written to prefs before the service starts, so the
		// service's requests go to it. Callers stop the server at the end.
		server = LicenseServer.start();
		prefs().edit().putString("com.talmeria.license.holder", "ann@example.test")
				.putString("com.talmeria.license.server.url", server.getBaseUrl()).commit();
		// create and then startCommand, with flags 0 and start id 1, return the running service.
		return Robolectric.buildService(HealthCenterService.class).create().startCommand(0, 1).get();
	}

	@Test
	public void validateDeviceAgainstRefusingServerStoresFreeCode() throws Exception {
		startServiceAgainstStandIn();
		// Code 200 is set before the validate broadcast. After the server refuses, the stored code
		// is 301.
		prefs().edit().putInt("com.talmeria.action.license.code", 200).commit();
		app.sendBroadcast(new Intent("com.talmeria.action.validate.device"));
		idle();
		assertTrue(server.getRequests().contains("validateDevice"));
		assertEquals(301, prefs().getInt("com.talmeria.action.license.code", -1));
		server.stop();
	}

	@Test
	public void licenceResetIsRefusedAndTheScreenOffersRetry() throws Exception {
		startServiceAgainstStandIn();
		SettingLicense l = Robolectric.buildActivity(SettingLicense.class).setup().get();
		// Reset is called directly. The server receives deleteAllDevices and the screen then shows
		// the no-connection text.
		l.onReset(l.findViewById(R.id.license_reset_button));
		idle();
		assertTrue(server.getRequests().contains("deleteAllDevices"));
		assertTrue(StartTest.texts(l.getWindow().getDecorView()).contains(l.getString(R.string.no_connection)));
		server.stop();
	}

	@Test
	public void premiumShowsPagesAndPurchaseStaysUnpaid() {
		PremiumAdvantages p = Robolectric.buildActivity(PremiumAdvantages.class).setup().get();
		idle();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) p.findViewById(R.id.upgrade_premium_pager);
		assertEquals(14, pager.getAdapter().getCount());
		p.onUpgradeMonthly(null);
		idle();
		// Without billing on the device, the monthly purchase shows a toast and the licence flags
		// stay free. The default of 301 means the code check also passes when no code is stored.
		assertEquals("Billing is not available on this device", toastText());
		assertTrue(AppConfig.freeLicense);
		assertFalse(AppConfig.premiumLicense);
		assertEquals(301, prefs().getInt("com.talmeria.action.license.code", 301));
	}

	@Test
	public void facebookLoginThatCannotOpenLeavesFacebookOff() {
		PersonProfile ann = store.getProfile2();
		ann.setFacebookActive(true);
		store.saveProfile(ann, false);
		Intent i = new Intent(app, FacebookLogin.class);
		// The ACTION_VIEW constant is used as the key of a boolean extra.
		i.putExtra(Intent.ACTION_VIEW, true);
		FacebookLogin f = Robolectric.buildActivity(FacebookLogin.class, i).setup().get();
		idle();
		assertFalse(com.facebook.Session.getActiveSession().isOpened());
		// A result for request code 64206 is delivered with RESULT_CANCELED and no data. The
		// activity finishes cancelled, and the flag set true above is false again in the stored
		// profile.
		f.onActivityResult(64206, Activity.RESULT_CANCELED, null);
		assertTrue(f.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(f).getResultCode());
		assertFalse(store.loadProfile(personId).getFacebookActive());
	}

	@Test
	public void foregroundNotificationOpensTheMainActivity() {
		// MAIN_ACTIVITY is a static that the service reads for its notification's target, so it is
		// set before the service starts.
		AppConfig.MAIN_ACTIVITY = MainOverview.class;
		MFCService s = Robolectric.buildService(MFCService.class).create().startCommand(0, 1).get();
		Notification n = shadowOf(s).getLastForegroundNotification();
		assertNotNull(n);
		// The saved intent of the notification's PendingIntent names the activity it opens.
		Intent opened = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainOverview.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void helpListsTheVideosAndATapPlaysOne() {
		SelectionHelp h = Robolectric.buildActivity(SelectionHelp.class).setup().get();
		ListView lv = h.getListView();
		assertEquals(5, lv.getAdapter().getCount());
		assertEquals(h.getString(R.string.video_firsttime), lv.getAdapter().getItem(0));
		// Tapping row 1 starts an ACTION_VIEW intent with that row's video URI.
		lv.performItemClick(null, 1, 1);
		Intent play = shadowOf(h).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("vnd.youtube:QFoWLkl8CHw", play.getData().toString());
	}

	@Test
	public void aboutShowsVersionMailAndDisclaimer() {
		AboutMyFitnessCompanion a = Robolectric.buildActivity(AboutMyFitnessCompanion.class).setup().get();
		// The version line joins the version label, the app's version name and the membership in
		// brackets.
		assertEquals(a.getString(R.string.version) + " " + AppUtil.getAppVersionName(a) + " (" + a.getString(R.string.membership_free) + ")",
				((TextView) a.findViewById(R.id.about_mfc_version)).getText().toString());
		TextView mail = (TextView) a.findViewById(R.id.about_mfc_email);
		android.text.Spanned link = (android.text.Spanned) mail.getText();
		// The mail text is a Spanned, and its first URLSpan carries the mailto link.
		assertEquals("mailto:feedback@support.example", link.getSpans(0, link.length(), android.text.style.URLSpan.class)[0].getURL());
		TextView disclaimer = (TextView) a.findViewById(R.id.about_mfc_disclaimer);
		assertEquals(a.getString(R.string.disclaimers), disclaimer.getText().toString());
		// Tapping the disclaimer opens an AlertDialog whose message is the full disclaimer text.
		disclaimer.performClick();
		idle();
		assertEquals(a.getString(R.string.disclaimer_mfc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void featureHistoryRowsShowReleasesAndOpenPremium() {
		FeatureHistory f = Robolectric.buildActivity(FeatureHistory.class).setup().get();
		ListView lv = f.getListView();
		assertEquals(14, lv.getAdapter().getCount());
		// Rows are built straight from the adapter with no parent reuse. Row 0 shows a release
		// title and its first item; row 1 hides its title and shows the new-feature icon.
		android.view.View first = lv.getAdapter().getView(0, null, lv);
		assertEquals(f.getString(R.string.new_version_3_0_4), ((TextView) first.findViewById(R.id.icon_list_row_title)).getText().toString());
		assertEquals(f.getString(R.string.new_version_3_0_4_item1), ((TextView) first.findViewById(R.id.icon_list_row_text)).getText().toString());
		android.view.View second = lv.getAdapter().getView(1, null, lv);
		assertEquals(android.view.View.GONE, second.findViewById(R.id.icon_list_row_title).getVisibility());
		assertEquals(R.drawable.new_feature_mfc, shadowOf(((android.widget.ImageView) second.findViewById(R.id.icon_list_row_icon)).getDrawable()).getCreatedFromResId());
		// Clicking row 1 opens PremiumAdvantages.
		lv.performItemClick(second, 1, 1);
		assertEquals(PremiumAdvantages.class.getName(), started(f));
	}

	@Test
	public void bluetoothTurningOffShowsItsToastWhenBluetoothIsUsed() {
		// the Bluetooth switch of SettingGeneral, and an A&D sensor as SensorConfiguration saves it
		PersonProfile ann = store.getProfile2();
		// Bluetooth permission is switched on and an active sensor with communication type 2 is
		// stored for this person, so Bluetooth counts as in use.
		ann.setBluetoothPermission(true);
		store.saveProfile(ann, false);
		com.talmeria.data.BluetoothDevice2 sensor = new com.talmeria.data.BluetoothDevice2();
		sensor.setPersonId(personId);
		sensor.setSensorId(5);
		sensor.setActive(true);
		sensor.setCommunicationType(2);
		sensor.setMacAddress("00:11:22:33:44:55");
		sensor.setPin("39121440");
		store.putSensor(sensor, true);
		Intent off = new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED);
		off.putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF);
		// The state-changed broadcast with STATE_TURNING_OFF makes the app show its deactivated
		// toast and set the static bluetoothTurningOff flag.
		app.sendBroadcast(off);
		idle();
		assertEquals(app.getString(R.string.bluetooth_deactivated), toastText());
		assertTrue(AppConfig.bluetoothTurningOff);
		// The static flag is reset by hand because it outlives the test and would otherwise affect
		// later tests.
		AppConfig.bluetoothTurningOff = false;
	}
}
