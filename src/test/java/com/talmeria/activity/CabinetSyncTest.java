/*
 * Robolectric tests of the sync menu in the medication list, monitor 30. setUp builds a fresh
 * DataStore with one selected adult and makes AsyncTasks run inline. It also gives the device an
 * Android id and a Google account, creates HealthCenterService and links a HealthVault account
 * through the account screen. On the free licence, sync must show a toast and send no import
 * broadcast. With a paid inventory, an exported prescription must arrive in the list and the
 * store; tearDown restores the free licence and closes the store.
 */
package com.talmeria.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.microsoft.hsg.android.HealthVaultService;
import com.microsoft.hsg.android.Record;
import com.microsoft.hsg.android.ShellActivity;
import com.myfitnesscompanion.R;
import com.talmeria.TestSupport;
import com.talmeria.data.DataStore;
import com.talmeria.data.PatientRecord;
import com.talmeria.data.Reading;
import com.talmeria.data.SessionSettings;
import com.talmeria.healthvault.HealthVaultExporter;
import com.talmeria.service.HealthCenterService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The medicine cabinet's sync: the premium gate, and the HealthVault prescriptions brought into list 30. */
@RunWith(RobolectricTestRunner.class)
public class CabinetSyncTest {
	Application app;
	DataStore store;
	int personId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Closed first, so the getInstance below builds a store on this test's application rather
		// than keeping one from an earlier test.
		DataStore.close();
		TestSupport.runAsyncTasksAtOnce();
		// Set before any purchase check, because the paid test builds its Purchase with
		// AppUtil.getAndroidId.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		shadowOf(AccountManager.get(app)).addAccount(new Account("anna@example.com", "com.google"));
		store = DataStore.getInstance(app);
		personId = store.saveProfile(TestSupport.adult("Ann"), true);
		store.selectPerson(personId);
		// Created before any sync, so the import broadcast has a service to handle it.
		Robolectric.buildService(HealthCenterService.class).create();
		linkHealthVault();
	}

	@After
	public void tearDown() {
		// back on the free licence, as the app's own check does for an unpaid inventory
		AppUtil.checkPurchasedItems(app, new Inventory(), false);
		// Resets the AsyncTask shadow, dropping the inline executor set in setUp, before the store
		// is closed.
		ShadowPausedAsyncTask.reset();
		DataStore.close();
	}

	/** The HealthVault account linked as a person does it (PremiumTest's steps): region, sign-in, record, Active, Sync, save. */
	void linkHealthVault() {
		ServerMicrosoftHVAccount screen = Robolectric.buildActivity(ServerMicrosoftHVAccount.class,
				new Intent().putExtra("com.talmeria.activity.server", 2)).setup().get();
		PremiumTest.clickControl(screen, R.id.healthvault_account_servername_textcontrol, 0);
		PremiumTest.clickMenu(screen, R.id.configuration_authenticate);
		// Sign-in starts ShellActivity for a result. That page is built and its result code and
		// intent are handed back to the account screen as the sign-in answer.
		ShadowActivity.IntentForResult shell = shadowOf(screen).getNextStartedActivityForResult();
		ShellActivity page = Robolectric.buildActivity(ShellActivity.class, shell.intent).setup().get();
		shadowOf(screen).receiveResult(shell.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		PremiumTest.idle();
		PremiumTest.clickControl(screen, R.id.healthvault_account_recordname_textcontrol, 0);
		PremiumTest.clickSwitch(screen, R.id.healthvault_account_active_switchcontrol);
		PremiumTest.clickSwitch(screen, R.id.healthvault_account_sync_switchcontrol);
		PremiumTest.clickMenu(screen, R.id.configuration_save);
		PremiumTest.clickDialog(DialogInterface.BUTTON_NEGATIVE);
	}

	/** The cabinet as SelectionMonitor's Medication entry opens it, its rows loaded. */
	SelectionListItems openCabinet() {
		Intent intent = new Intent(app, SelectionListItems.class);
		intent.putExtra("com.talmeria.activity.monitor", 30);
		intent.putExtra("com.talmeria.action.reminder", false);
		SelectionListItems list = Robolectric.buildActivity(SelectionListItems.class, intent).setup().get();
		// Idled so rows loaded after setup are in the adapter before the caller counts them.
		PremiumTest.idle();
		return list;
	}

	static String text(SelectionListItems list, int row, int id) {
		// populateItems lays out the list's children; without it, getChildAt can return null.
		shadowOf(list.listView).populateItems();
		return ((TextView) list.listView.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** The import request the sync broadcast to HealthCenterService, or null. */
	Intent importSent() {
		// Broadcasts are searched in the order they were sent, so the first import request found
		// is returned. If none was sent the result is null, which the free-licence test relies on.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.talmeria.action.import".equals(i.getAction()))
				return i;
		return null;
	}

	@Test
	public void syncOnTheFreeLicenceSaysPremiumOnlyAndImportsNothing() {
		SelectionListItems list = openCabinet();
		PremiumTest.clickMenu(list, R.id.listitems_sync);
		Toast toast = ShadowToast.getLatestToast();
		assertEquals(app.getString(R.string.available_to_premium_subscribers),
				((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
		assertNull(importSent());
		// No import ran, so the list stays empty.
		assertEquals(0, list.listView.getAdapter().getCount());
	}

	@Test
	public void syncBringsTheHealthVaultPrescriptionIntoTheCabinet() throws Exception {
		// the licence bought: the paid inventory handed to the app's own check
		Inventory paid = new Inventory();
		paid.addPurchase(new Purchase(PremiumTest.YEARLY, "GPA.1234-5678..0", 0, System.currentTimeMillis() - 86400000L,
				AppUtil.getAndroidId(app)));
		// tearDown calls the same check with an empty inventory. Here it must report the licence
		// and set AppConfig.premiumLicense.
		assertTrue(AppUtil.checkPurchasedItems(app, paid, false));
		assertTrue(AppConfig.premiumLicense);

		// a prescription (type 30) put on HealthVault by the app's exporter, as the service's upload calls it
		Reading pill = new Reading();
		pill.setPersonId(personId);
		pill.setMonitorId(30);
		pill.setReading18("Aspirin");
		pill.setReading2("500");
		pill.setUnit2(0);
		pill.setReading1("2");
		pill.setUnit1(0);
		pill.setRemark(0);
		pill.setDateTime(Calendar.getInstance());
		HealthVaultService vault = HealthVaultService.initialize(app);
		Record record = vault.getAuthorizedPeopleList().get(0).getRecords().get(0);
		assertTrue(HealthVaultExporter.getInstance(app).exportRecord(vault, record, pill));

		final SelectionListItems list = openCabinet();
		// Empty before the sync, so the single row that appears later can only come from
		// HealthVault.
		assertEquals(0, list.listView.getAdapter().getCount());
		PremiumTest.clickMenu(list, R.id.listitems_sync);
		Intent sync = importSent();
		// Server id 2 matches the server extra used to open the account screen in linkHealthVault.
		assertEquals(2, ((PatientRecord) sync.getSerializableExtra("com.talmeria.action.import")).getServerId());
		assertEquals(30, sync.getIntExtra("com.talmeria.activity.monitor", -1));
		// The import runs through the service rather than inside the click, so the test polls the
		// adapter until the row appears.
		PremiumTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.listView.getAdapter().getCount() == 1;
			}
		});
		assertEquals("Aspirin", text(list, 0, R.id.measurement_row_line1_textview));
		// Strength 500 with unit 0 is shown as "500 mg", and dose 2 with unit 0 as "2 Tablet", so
		// unit code 0 maps to those labels.
		assertEquals("500 mg", text(list, 0, R.id.measurement_row_line2_textview));
		assertEquals("2 Tablet", text(list, 0, R.id.measurement_row_line3_textview));
		// The store is checked as well, so the prescription is known to be saved and not only
		// shown.
		List<SessionSettings> stored = store.getListItems2(personId, 30);
		assertEquals(1, stored.size());
		assertEquals("Aspirin", stored.get(0).getDescription());
		assertEquals(500.0, stored.get(0).getStrength(), 1e-6);
		assertEquals(2.0, stored.get(0).getDose(), 1e-6);
	}
}
