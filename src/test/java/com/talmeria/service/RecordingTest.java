/*
 * Runs continuous recording end to end through SensorTest's helpers. setUp gives the phone an
 * ANDROID_ID and an account and stores FirstTimeHelp as false. A test stores a sensor, sets the
 * monitor flags, starts the services, opens MainOverview and taps a tile's button. It then writes
 * device frames into the socket the app opened and polls the stored readings. Premium is switched
 * on through AppUtil.checkPurchasedItems, and because AppConfig.premiumLicense is static, tearDown
 * resets it with an empty inventory. The waits mix Thread.sleep with idling the main looper,
 * because frames are read on link threads while the UI updates are posted to the main looper.
 */
package com.talmeria.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.myfitnesscompanion.R;
import com.talmeria.activity.MainOverview;
import com.talmeria.activity.SettingMonitor;
import com.talmeria.data.BioReading;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.gui.MonitorControl;
import com.talmeria.gui.SwitchControl;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Continuous recording of monitors 3-6 and "measure now" from the overview's tile, with a device's bytes played into
 * the link the app opened. Set-up, services and small helpers are SensorTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	/**
	 * SensorTest is used as a plain helper object, so its setUp and tearDown are called by hand
	 * from this class's own JUnit hooks.
	 */
	final SensorTest rig = new SensorTest();

	@Before
	public void setUp() throws Exception {
		rig.setUp();
		// the phone's identity: its id (the purchase's payload) and its Google account
		Settings.Secure.putString(rig.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		shadowOf(AccountManager.get(rig.app)).addAccount(new Account("anna@example.com", "com.google"));
		rig.app.getSharedPreferences("MyFitnessCompanionPrefs", 0).edit().putBoolean("FirstTimeHelp", false).commit();
	}

	@After
	public void tearDown() {
		rig.tearDown();
		// back on the free licence, as the app's own check does for an unpaid inventory
		AppUtil.checkPurchasedItems(rig.app, new Inventory(), false);
	}

	/** A yearly subscription bought through the billing stand-in, handed to the app's own check. */
	void buyPremium() {
		Inventory inv = new Inventory();
		// The purchase time is one day (86,400,000 ms) in the past, and the payload is the
		// ANDROID_ID set in setUp, read back through AppUtil.getAndroidId.
		inv.addPurchase(new Purchase("mfc.subscription.yearly.p1", "GPA.1234-5678..0", 0,
				System.currentTimeMillis() - 86400000L, AppUtil.getAndroidId(rig.app)));
		// The check sets the static AppConfig.premiumLicense, which later activities read;
		// tearDown has to undo it.
		assertTrue(AppUtil.checkPurchasedItems(rig.app, inv, false));
		assertTrue(AppConfig.premiumLicense);
	}

	/** The monitor's settings as SettingMonitor saves them: continuous, recording on or off, 1 s interval. */
	void setContinuous(int monitorId, boolean record) {
		MeasurementType m = DataStore.getMonitor2(monitorId);
		m.setContinuous(true);
		m.setAutoRecording(record);
		m.setRecordingInterval(1);
		// putMonitor(m, true) stores the settings, so this must run before startServices for the
		// services to see them.
		rig.ds.putMonitor(m, true);
	}

	@SuppressWarnings("unchecked")
	static MonitorControl tile(MainOverview o, int monitorId) throws Exception {
		// monitorViews is a private map keyed by monitor id, read through reflection; it returns
		// null if the overview has no tile for that id.
		java.lang.reflect.Field f = MainOverview.class.getDeclaredField("monitorViews");
		f.setAccessible(true);
		return ((Map<Integer, MonitorControl>) f.get(o)).get(monitorId);
	}

	/** The tile's recording / sensor-reading button, tapped. */
	static void tapRecordingButton(MainOverview o, int monitorId) throws Exception {
		tile(o, monitorId).findViewById(R.id.monitor_control_measurement_recording_imagebutton).performClick();
		// Idling runs the work the click posted, so assertions after a tap see its result.
		ShadowLooper.idleMainLooper();
	}

	/** Lets the link threads, the sampling loop and the main looper run for a while. */
	static void runFor(long millis) throws Exception {
		// Uses real time so background threads can run, idling the looper about every 50 ms;
		// runFor(1100) idles about 22 times.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
			ShadowLooper.idleMainLooper();
	}

	MainOverview openOverview() {
		MainOverview o = Robolectric.buildActivity(MainOverview.class).setup().get();
		ShadowLooper.idleMainLooper();
		return o;
	}

	@Test
	public void spo2RecordingFromNoninIsStoredWithItsSamplesWhenTheTileStopsIt() throws Exception {
		rig.storeSensor(3, 1);
		// the monitor's settings on a first visit: continuous monitoring is premium's, offered after the purchase
		for (boolean premium : new boolean[] { false, true }) {
			if (premium) buyPremium();
			Intent first = new Intent(rig.app, SettingMonitor.class).putExtra("com.talmeria.activity.monitor", 3)
					.putExtra("com.talmeria.activity.monitor.firsttime", true);
			org.robolectric.android.controller.ActivityController<SettingMonitor> c = Robolectric.buildActivity(SettingMonitor.class, first).setup();
			assertEquals(premium, ((SwitchControl) c.get().findViewById(R.id.monitor_configuration_continuous_switchcontrol)).isSwitchOn());
			assertEquals(premium, c.get().findViewById(R.id.monitor_configuration_recordinterval_textcontrol).isShown());
			// The monitor settings are checked after pause().
			c.pause();
			assertEquals(premium, DataStore.getMonitor2(3).isContinuous());
		}
		setContinuous(3, true);
		rig.startServices();
		// Asserting the returned state makes a timeout fail here rather than at a later step.
		assertEquals(4, SensorTest.waitForState(3, 4));
		MainOverview o = openOverview();
		// the tile's button starts the recording
		tapRecordingButton(o, 3);
		assertTrue(DataStore.getMonitor2(3).isRecording());
		OutputStream dev = shadowOf(rig.socket()).getInputStreamFeeder();
		// first reading: stored once; the next ones feed the recording
		dev.write(SensorTest.noninFrames());
		// The first frame gives the single one-time row; the two frames after it, about 1.1 s
		// apart, each fall within the 1 s recording interval.
		assertEquals(1, rig.waitForReadings(3, 1).size());
		for (int k = 0; k < 2; k++) {
			dev.write(SensorTest.noninFrames());
			runFor(1100);
		}
		tapRecordingButton(o, 3);
		List<Reading> stored = rig.waitForReadings(3, 2);
		assertEquals(2, stored.size());
		assertFalse(DataStore.getMonitor2(3).isRecording());
		// The two stored rows come back in no fixed order, so the recording is the row that has a
		// sample file.
		Reading rec = stored.get(0).getBioDataFile() != null ? stored.get(0) : stored.get(1);
		assertEquals(97, Double.parseDouble(rec.getReading1()), 0);
		assertEquals(72, Double.parseDouble(rec.getReading2()), 0);
		assertTrue(rec.getBioDataSize() >= 1);
		List<BioReading> samples = AppUtil.readBioDataFromFile(rec.getBioDataFile());
		// The stored sample count must match the number of samples read back from the file.
		assertEquals(rec.getBioDataSize(), samples.size());
		assertEquals(97, samples.get(0).getValue1(), 0);
		assertEquals(72, samples.get(0).getValue2(), 0);
	}

	/** The stored reading that holds a recording's samples. */
	Reading recording(int monitorId) throws Exception {
		// Polls up to 120 times at 50 ms, about six seconds, idling the looper each time; fail
		// throws, so the null return is never reached.
		for (int i = 0; i < 120; i++) {
			ShadowLooper.idleMainLooper();
			for (Reading r : rig.ds.getReadingsForMonitor(rig.personId, monitorId))
				if (r.getBioDataFile() != null && r.getBioDataSize() > 0)
					return r;
			Thread.sleep(50);
		}
		fail("no recording stored for monitor " + monitorId);
		return null;
	}

	@Test
	public void cardioTemperatureAndRespirationRecordingsFromZephyrBh3AreStored() throws Exception {
		// Premium is bought before the taps, so the buttons start recordings instead of asking for
		// a single reading.
		buyPremium();
		rig.storeSensor(19, 1);
		for (int m = 4; m <= 6; m++)
			setContinuous(m, true);
		rig.startServices();
		assertEquals(4, SensorTest.waitForState(19, 4));
		MainOverview o = openOverview();
		for (int m = 4; m <= 6; m++)
			tapRecordingButton(o, m);
		OutputStream dev = shadowOf(rig.socket()).getInputStreamFeeder();
		// HR 66 @13, steps 500 @15 (read as 50 breaths), confidence 100 @40, temperature 365 @64 (36.5 C)
		// the first packet is stored once (cardio, temperature), the second starts the sampling loops
		byte[] packet = SensorDevicesTest.zephyrPacket(66, 0x2B, 0x47, new int[] {13, 66, 15, 500, 40, 100, 64, 365});
		dev.write(packet);
		assertEquals(1, rig.waitForReadings(4, 1).size());
		dev.write(packet);
		// Gives each sampling loop a second to take at least one sample before the taps below stop
		// the recordings.
		runFor(1000);
		for (int m = 4; m <= 6; m++)
			tapRecordingButton(o, m);
		Reading cardio = recording(4);
		assertEquals(66, Double.parseDouble(cardio.getReading2()), 0);
		assertEquals(66, AppUtil.readBioDataFromFile(cardio.getBioDataFile()).get(0).getValue1(), 0);
		Reading temperature = recording(5);
		assertEquals(36.5, Double.parseDouble(temperature.getReading1()), 0.01);
		assertEquals(36.5, AppUtil.readBioDataFromFile(temperature.getBioDataFile()).get(0).getValue1(), 0.01);
		Reading breath = recording(6);
		assertEquals(50, Double.parseDouble(breath.getReading3()), 0);
		assertEquals(50, AppUtil.readBioDataFromFile(breath.getBioDataFile()).get(0).getValue1(), 0);
		for (int m = 4; m <= 6; m++)
			assertFalse(DataStore.getMonitor2(m).isRecording());
	}

	@Test
	public void withRecordingOffOnlyTheOneTimeReadingIsStored() throws Exception {
		buyPremium();
		rig.storeSensor(3, 1);
		setContinuous(3, false);
		rig.startServices();
		MainOverview o = openOverview();
		OutputStream dev = shadowOf(rig.socket()).getInputStreamFeeder();
		for (int k = 0; k < 3; k++) {
			dev.write(SensorTest.noninFrames());
			runFor(400);
		}
		// the later readings are shown live only
		int live = 0;
		// Counts processed-reading broadcasts for monitor 3; more than one shows that later frames
		// reach the screen while only one row is stored.
		for (Intent i : shadowOf(rig.app).getBroadcastIntents())
			if ("com.talmeria.action.reading.processed".equals(i.getAction())
					&& ((Reading) i.getSerializableExtra("com.talmeria.action.reading.processed")).getMonitorId() == 3)
				live++;
		assertTrue("" + live, live > 1);
		// the tile's button asks for a reading instead of starting or storing a recording
		tapRecordingButton(o, 3);
		// lastSensorRequest returns null if no request was sent; the -1 default fails the check if
		// the monitor extra is missing.
		assertEquals(3, lastSensorRequest().getIntExtra("com.talmeria.activity.monitor", -1));
		runFor(500);
		// After half a second there is still only the first reading, so the tap stored nothing.
		assertEquals(1, rig.ds.getReadingsForMonitor(rig.personId, 3).size());
		assertFalse(DataStore.getMonitor2(3).isRecording());
	}

	@Test
	public void continuousSpo2WithoutARecordingIntervalStaysActive() throws Exception {
		rig.storeSensor(3, 1);
		setContinuous(3, false);
		MeasurementType m = DataStore.getMonitor2(3);
		m.setRecordingInterval(0); // "do not record", as a pause of the monitor settings can store it
		rig.ds.putMonitor(m, true);
		rig.startServices();
		openOverview();
		OutputStream dev = shadowOf(rig.socket()).getInputStreamFeeder();
		for (int k = 0; k < 3; k++) {
			dev.write(SensorTest.noninFrames());
			runFor(400);
		}
		// A zero recording interval must leave the monitor active after frames arrive.
		assertTrue(DataStore.getMonitor2(3).isActive());
	}

	/** The last "read the monitor's sensors" request broadcast. */
	Intent lastSensorRequest() {
		// Each matching broadcast replaces the one before, so the last one is returned, or null if
		// none was sent.
		Intent sent = null;
		for (Intent i : shadowOf(rig.app).getBroadcastIntents())
			if ("com.talmeria.action.bluetooth.monitor.sensors".equals(i.getAction()))
				sent = i;
		return sent;
	}

	@Test
	public void tileSensorReadingConnectsTheSensorAndShowsTheReading() throws Exception {
		// With connect-at-start off, the sensor is not linked after startServices (checked below),
		// so only the tap's request can connect it.
		rig.storeSensor(3, 1).setConnectAtStart(false);
		// recording set up, but on the free licence the button asks for one reading
		setContinuous(3, true);
		rig.startServices();
		MainOverview o = openOverview();
		assertNotEquals(4, DataStore.getSensor2(3).getState());
		tapRecordingButton(o, 3);
		assertEquals(3, lastSensorRequest().getIntExtra("com.talmeria.activity.monitor", -1));
		assertEquals(4, SensorTest.waitForState(3, 4));
		shadowOf(rig.socket()).getInputStreamFeeder().write(SensorTest.noninFrames());
		assertEquals("97", rig.waitForReadings(3, 1).get(0).getReading1());
		// Idling applies the tile's text update, which is posted to the main looper after the
		// reading is stored.
		ShadowLooper.idleMainLooper();
		TextView shown = (TextView) tile(o, 3).findViewById(R.id.monitor_control_measurement_textview);
		assertTrue(shown.getText().toString(), shown.getText().toString().contains("97"));
		assertFalse(DataStore.getMonitor2(3).isRecording());
	}
}
