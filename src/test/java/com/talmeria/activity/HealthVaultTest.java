/*
 * Robolectric tests cover linking a profile to the remote record account and moving readings both
 * ways through the import/export screen. authenticatedAccount and linkAccount click through the
 * account screen: the region, then the sign-in page, which finishes at once and whose result is
 * fed back by hand, then the record, the Active and Sync switches, and Save. transfer opens the
 * transfer screen for one monitor row and returns the result dialog's text. MONITORS ties each
 * screen row to a reading type and to "name=value" columns; typed turns these into a Reading by
 * reflection, and assertSameValues compares them after import. roundTrip exports from one profile,
 * imports into a fresh empty one, then imports again to check the duplicate count.
 */
package com.talmeria.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.hsg.android.ShellActivity;
import com.myfitnesscompanion.R;
import com.talmeria.TestSupport;
import com.talmeria.data.DataStore;
import com.talmeria.data.PatientRecord;
import com.talmeria.data.PersonProfile;
import com.talmeria.data.Reading;
import com.talmeria.gui.SwitchControl;
import com.talmeria.gui.TextControl;
import com.talmeria.service.HealthCenterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HealthVaultTest {
	/**
	 * The name the tests expect as both the chosen record's name and its account holder.
	 */
	private static final String RECORD_NAME = "HealthVault User";

	/**
	 * Every monitor the screen offers: its row in the screen's monitor list, the app's reading type and the
	 * columns typed in (the table_readings layout of each monitor). Medication (row 0) is behind the premium gate.
	 */
	private static final Object[][] MONITORS = {
			{1, 15, "reading17=Apple;reading1=25;reading2=95;reading4=0.5;answer4=1 medium;answer6=1;category=2"},
			{2, 9, "note=Running;reading1=350;reading2=160;reading3=90;reading4=130;reading13=10.5;reading15=5000;reading16=1800"},
			{3, 0, "reading1=80.5;category=1;remark=2"},
			{4, 1, "reading2=65;reading3=120;reading4=80;category=1;remark=2"},
			{5, 2, "reading1=5.5;category=1;remark=2"},
			{6, 14, "reading1=4.5;reading2=30;question1=Rapid"},
			{7, 18, "reading1=48;reading2=6.5"},
			{8, 8, "reading1=480;reading2=3.1;reading3=4.2;reading7=1;category=1;remark=2"},
			{9, 7, "reading1=5.2;reading2=1.3;reading3=3.1;reading4=1.7;category=1;remark=2"},
			{10, 4, "reading2=72;category=1;remark=2"},
			{11, 3, "reading1=97;reading2=66;category=1;remark=2"},
			{12, 5, "reading1=36.8;category=1;remark=2"},
			{13, 6, "reading3=16;category=1;remark=2"},
			{14, 10, "reading1=15;category=1;remark=2"},
			{15, 12, "category=3;remark=1"},
			{16, 17, "reading1=250;category=1;remark=2"},
	};

	/**
	 * Opened in setUp; personId is the profile that owns the account and the typed readings.
	 */
	private DataStore store;
	private int personId;

	@Before
	public void setUp() {
		// AsyncTasks run at once on the calling thread; their results are posted to the main looper.
		TestSupport.runAsyncTasksAtOnce();
		// Closed first so the instance is rebuilt against this test's application.
		DataStore.close();
		store = DataStore.getInstance(RuntimeEnvironment.getApplication());
		personId = person("Anna");
	}

	@After
	public void tearDown() {
		DataStore.close();
	}

	// ---- helpers ----

	private int person(String name) {
		// The birth date is today; saving with true and selecting makes the new profile current,
		// so after person("Empty") DataStore.getPersonId() returns the empty profile.
		PersonProfile p = new PersonProfile();
		p.setName(name);
		p.setBirthDate(Calendar.getInstance());
		int id = store.saveProfile(p, true);
		store.selectPerson(id);
		return id;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickControl(Activity activity, int controlId, int row) {
		// The control's inner layout opens a single-choice dialog; clickOnItem picks the row,
		// counted from 0.
		activity.findViewById(controlId).findViewById(R.id.text_control_relativelayout).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		idle();
	}

	private static void clickMenu(Activity activity, int id) {
		// the options menu the activity itself fills (its action bar's items)
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}

	private static AlertDialog latestDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a showing AlertDialog counts; a dismissed one or another dialog type gives null,
		// which callers treat as no result.
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	private static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
	}

	private static String string(int id, int first, int second) {
		// The result strings hold 991 and 992 as slots for two counts;
		// string(R.string.data_importresult, 1, 0) fills them with 1 and 0.
		return RuntimeEnvironment.getApplication().getString(id).replace("991", "" + first).replace("992", "" + second);
	}

	/** Opens the account screen (server 2), picks the USA region, authenticates and picks the record. */
	private static ServerMicrosoftHVAccount authenticatedAccount() {
		ServerMicrosoftHVAccount screen = Robolectric.buildActivity(ServerMicrosoftHVAccount.class,
				new Intent().putExtra("com.talmeria.activity.server", 2)).setup().get();
		clickControl(screen, R.id.healthvault_account_servername_textcontrol, 0);
		clickMenu(screen, R.id.configuration_authenticate);
		// Authenticate must start the sign-in page for a result; built here, it finishes during
		// setup, and its result code and intent are handed back to the account screen.
		ShadowActivity.IntentForResult shell = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ShellActivity.class.getName(), shell.intent.getComponent().getClassName());
		ShellActivity page = Robolectric.buildActivity(ShellActivity.class, shell.intent).setup().get();
		assertTrue(page.isFinishing());
		shadowOf(screen).receiveResult(shell.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		idle();
		// Row 0 of the record list picks the record once authentication has filled the list.
		clickControl(screen, R.id.healthvault_account_recordname_textcontrol, 0);
		return screen;
	}

	private static void clickSwitch(Activity activity, int id) {
		activity.findViewById(id).findViewById(R.id.switch_control_switch).performClick();
		idle();
	}

	/** Sets up the HealthVault account as a person does: region, authenticate, record, Active and Sync, save. */
	private static ServerMicrosoftHVAccount linkAccount() {
		ServerMicrosoftHVAccount screen = authenticatedAccount();
		clickSwitch(screen, R.id.healthvault_account_active_switchcontrol);
		clickSwitch(screen, R.id.healthvault_account_sync_switchcontrol);
		// Saving leaves a question dialog open (import_now, as the first test shows); callers
		// answer it before the screen finishes.
		clickMenu(screen, R.id.configuration_save);
		return screen;
	}

	/** Runs one export or import on the HealthVault screen for the monitor row; returns the result dialog's text. */
	private static String transfer(boolean isImport, int monitorRow) {
		// isImport chooses import or export; server 2 is the account linked above.
		ImportExportHealthVault screen = Robolectric.buildActivity(ImportExportHealthVault.class, new Intent()
				.putExtra("com.talmeria.importexport.isimport", isImport)
				.putExtra("com.talmeria.activity.server", 2)).setup().get();
		idle();
		clickControl(screen, R.id.import_export_healthvault_monitor_textcontrol, monitorRow);
		clickControl(screen, R.id.import_export_healthvault_user_textcontrol, 0);
		screen.findViewById(R.id.import_export_healthvault_button).performClick();
		idle();
		AlertDialog result = latestDialog();
		// No result dialog, as when the premium gate answers with a toast instead.
		if (result == null) {
			return null;
		}
		String text = shadowOf(result).getMessage().toString();
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// OK on the result must close the screen.
		assertTrue(screen.isFinishing());
		return text;
	}

	private static Method method(String name, Class<?>... types) throws Exception {
		return Reading.class.getMethod(name, types);
	}

	private static String capital(String s) {
		// Upper-cases the first letter, so "reading17" becomes the accessor suffix "Reading17"; an
		// empty name would throw.
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** A reading of the monitor with the typed columns, five minutes apart per monitor. */
	private Reading typed(int type, String columns) throws Exception {
		Reading r = new Reading();
		r.setPersonId(personId);
		r.setMonitorId(type);
		r.setDateTime(when(type));
		// Each "name=value" part becomes one setter call, e.g. "reading2=95" calls
		// setReading2("95"); category and remark take int setters, so "category=2" calls
		// setCategory(2). Values must not contain ';' or '='.
		for (String column : columns.split(";")) {
			String[] kv = column.split("=");
			if (kv[0].equals("category") || kv[0].equals("remark")) {
				method("set" + capital(kv[0]), int.class).invoke(r, Integer.parseInt(kv[1]));
			} else {
				method("set" + capital(kv[0]), String.class).invoke(r, kv[1]);
			}
		}
		return r;
	}

	private static Calendar when(int type) {
		Calendar c = Calendar.getInstance();
		// The minute field is three times the type, e.g. type 9 gives minute 27, so each monitor's
		// reading has its own time within the hour for types up to 19.
		c.set(2024, Calendar.MARCH, 5, 10, type * 3, 0);
		// Milliseconds are cleared so the time survives the round trip exactly; getInstance would
		// otherwise keep the current milliseconds.
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static void assertSameValues(String monitor, String columns, Reading back) throws Exception {
		// The expected time is rebuilt from the returned reading's monitor id, the same way typed
		// set it.
		assertEquals(monitor + " time", when(back.getMonitorId()).getTimeInMillis(), back.getDateTime().getTimeInMillis());
		for (String column : columns.split(";")) {
			String[] kv = column.split("=");
			// String.valueOf lets int getters be compared as text. Both sides are first parsed as
			// numbers with a 1e-6 tolerance, so "80.5" and "80.50" match; if either is not a
			// number, e.g. "1 medium", the texts must match exactly.
			String value = String.valueOf(method("get" + capital(kv[0])).invoke(back));
			try {
				assertEquals(monitor + " " + kv[0], Double.parseDouble(kv[1]), Double.parseDouble(value), 1e-6);
			} catch (NumberFormatException e) {
				assertEquals(monitor + " " + kv[0], kv[1], value);
			}
		}
	}

	// ---- jobs ----

	@Test
	public void accountIsAuthenticatedAndSavedActiveWithTheRecord() {
		ServerMicrosoftHVAccount screen = linkAccount();
		AlertDialog ask = latestDialog();
		assertEquals(screen.getString(R.string.import_now), shadowOf(ask).getMessage().toString());
		// OK starts an import: the screen finishes and the last broadcast carries the import
		// action.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.talmeria.action.import", sent.get(sent.size() - 1).getAction());

		// The saved row for server 2 must be active and syncing and hold the record chosen at row
		// 0.
		PatientRecord row = store.loadServer(personId, 2);
		assertTrue(row.isActive());
		assertTrue(row.isAutoSync());
		// The expected id is the name-based UUID of the bytes of "healthvault-record", computed
		// here the same way.
		String recordId = java.util.UUID.nameUUIDFromBytes("healthvault-record".getBytes()).toString();
		assertEquals(recordId, row.getRecordId());
		assertEquals(RECORD_NAME, row.getRecordName());
		assertEquals(RECORD_NAME, row.getAccountHolder());
		assertEquals(0, row.getRecordPos());
		assertEquals("https://platform.healthvault.com/platform/wildcat.ashx", row.getServiceUrl());
	}

	/**
	 * Types in a reading of each monitor, exports each through the screen, then imports each into an empty
	 * profile: the same values come back, and a second import counts the reading as a duplicate.
	 */
	private void roundTrip(Object[]... monitors) throws Exception {
		// The import question is declined, so no import runs before the readings are typed in.
		latestAccountDialogAnswered(linkAccount());
		for (Object[] m : monitors) {
			assertTrue(store.putReadingAndSave(typed((Integer) m[1], (String) m[2])));
		}
		for (Object[] m : monitors) {
			// Each export must report one reading sent and zero in the second count.
			assertEquals("export monitor " + m[1], string(R.string.data_exportresult, 1, 0), transfer(false, (Integer) m[0]));
		}
		// A fresh, selected profile receives the imports.
		person("Empty");
		for (Object[] m : monitors) {
			int type = (Integer) m[1];
			// The first import counts the one reading as new; the repeat counts it only in the
			// duplicate slot and leaves one row.
			assertEquals("import monitor " + type, string(R.string.data_importresult, 1, 0), transfer(true, (Integer) m[0]));
			List<Reading> back = store.getReadingsForMonitor(DataStore.getPersonId(), type);
			assertEquals("monitor " + type, 1, back.size());
			assertSameValues("monitor " + type, (String) m[2], back.get(0));
			assertEquals("again monitor " + type, string(R.string.data_importresult, 0, 1), transfer(true, (Integer) m[0]));
			assertEquals(1, store.getReadingsForMonitor(DataStore.getPersonId(), type).size());
		}
	}

	// The monitors of the screen in four groups of four (MONITORS rows), to keep each test short.
	@Test
	public void dietExerciseWeightAndBloodPressureRoundTrip() throws Exception {
		roundTrip(MONITORS[0], MONITORS[1], MONITORS[2], MONITORS[3]);
	}

	@Test
	public void glucoseInsulinHbA1cAndAsthmaRoundTrip() throws Exception {
		roundTrip(MONITORS[4], MONITORS[5], MONITORS[6], MONITORS[7]);

		// a glucose entry that another app wrote, with a note and no assessment in its tags, keeps its note
		Calendar later = when(2);
		// One hour after the round-tripped glucose reading, so the two readings have different
		// times.
		later.add(Calendar.HOUR_OF_DAY, 1);
		String xml = new com.talmeria.healthvault.BloodGlucoseReading(later, 7.2, 7.2, "mmol/L", "", "", "After lunch", "", "Whole blood").toXml();
		// Writes the entry straight into the record through the library connection's PutThings
		// call, with the glucose thing type id and the entry's XML.
		com.microsoft.hsg.android.HealthVaultService.initialize(RuntimeEnvironment.getApplication()).getConnection().execute(null,
				java.util.UUID.nameUUIDFromBytes("healthvault-record".getBytes()).toString(), "PutThings", "<info><thing><type-id>"
				+ com.talmeria.healthvault.BloodGlucoseReading.BLOOD_GLUCOSE_TYPE_ID + "</type-id><data-xml>" + xml + "</data-xml></thing></info>");
		// Row 5 is glucose (monitor 2): the written entry comes in as new and the earlier one as a
		// duplicate.
		assertEquals(string(R.string.data_importresult, 1, 1), transfer(true, 5));
		List<Reading> back = store.getReadingsForMonitor(DataStore.getPersonId(), 2);
		assertEquals(2, back.size());
		// The entry is picked out by its 7.2 value rather than by list position.
		assertEquals("After lunch", back.get(back.get(0).getReading1().equals("7.2") ? 0 : 1).getNote());
	}

	@Test
	public void cholesterolCardioSpO2AndTemperatureRoundTrip() throws Exception {
		roundTrip(MONITORS[8], MONITORS[9], MONITORS[10], MONITORS[11]);
	}

	@Test
	public void respirationIopStoolAndOstomyRoundTrip() throws Exception {
		roundTrip(MONITORS[12], MONITORS[13], MONITORS[14], MONITORS[15]);
	}

	@Test
	public void medicationStaysBehindThePremiumGate() throws Exception {
		latestAccountDialogAnswered(linkAccount());
		// Type 19 sits on row 0; exporting it gives no result dialog, only the premium toast.
		assertTrue(store.putReadingAndSave(typed(19, "reading18=Aspirin;reading1=2")));
		assertNull(transfer(false, 0));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.available_to_premium_subscribers), lastToast());
	}

	@Test
	public void resetClearsTheRecordAndActiveAccountNeedsARecord() {
		ServerMicrosoftHVAccount screen = authenticatedAccount();
		clickMenu(screen, R.id.configuration_reset);
		// OK on the reset question empties the record name and turns Active off.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", ((TextControl) screen.findViewById(R.id.healthvault_account_recordname_textcontrol)).getInput());
		assertFalse(((SwitchControl) screen.findViewById(R.id.healthvault_account_active_switchcontrol)).isSwitchOn());

		// Turning Active on without a record and saving shows the select-record toast, keeps the
		// screen open and leaves the stored row inactive.
		clickSwitch(screen, R.id.healthvault_account_active_switchcontrol);
		clickMenu(screen, R.id.configuration_save);
		assertEquals(screen.getString(R.string.select_healthvault_user), lastToast());
		assertFalse(screen.isFinishing());
		assertFalse(store.loadServer(personId, 2).isActive());
	}

	@Test
	public void backgroundSyncStaysBehindTheLicenceGate() throws Exception {
		// Created before the account is linked; the assertion below checks that a receiver for the
		// import action exists.
		Robolectric.buildService(HealthCenterService.class).create();
		latestAccountDialogAnswered(linkAccount());
		assertTrue(store.putReadingAndSave(typed(0, "reading1=80.5")));
		Application app = RuntimeEnvironment.getApplication();
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent("com.talmeria.action.import")).isEmpty());
		// the service's upload on the free licence sends nothing to HealthVault
		app.sendBroadcast(new Intent("com.talmeria.action.upload.data"));
		idle();
		person("Empty");
		// After the service's upload, an import into an empty profile finds nothing: 0 and 0.
		assertEquals(string(R.string.data_importresult, 0, 0), transfer(true, 3));

		// the service's import on the free licence brings nothing back into the account owner's emptied profile
		store.selectPerson(personId);
		// A manual export puts the owner's reading in the record; it is then deleted locally.
		assertEquals(string(R.string.data_exportresult, 1, 0), transfer(false, 3));
		store.deleteReading2(store.getReadingsForMonitor(personId, 0).get(0));
		// The service's import, given the stored server row, leaves the owner's profile empty,
		// while a manual import still brings the reading back.
		app.sendBroadcast(new Intent("com.talmeria.action.import").putExtra("com.talmeria.action.import", store.loadServer(personId, 2)));
		idle();
		assertEquals(0, store.getReadingsForMonitor(personId, 0).size());
		assertEquals(string(R.string.data_importresult, 1, 0), transfer(true, 3));
	}

	private static void latestAccountDialogAnswered(ServerMicrosoftHVAccount screen) {
		// The negative button declines the import question; the screen must still finish.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
	}
}
