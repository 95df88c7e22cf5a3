package com.talmeria.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.myfitnesscompanion.R;
import com.talmeria.TestSupport;
import com.talmeria.activity.SelectionBluetoothDevice;
import com.talmeria.activity.SelectionSensor;
import com.talmeria.activity.SensorConfiguration;
import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.DataStore;
import com.talmeria.data.PersonProfile;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sensors: configure a device, keep the link, play the device's bytes, read the stored reading.
 * The set-up and the small helpers here are shared with SensorDevicesTest, which holds an instance.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
	static final String MAC = "00:1C:05:00:AB:CD";
	Application app;
	DataStore ds;
	int personId;
	BluetoothDevice device;
	ServiceController<MonitorService> monitor;
	ServiceController<SensorService> sensors;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
		// singletons of the app keep the context of an earlier test: start them afresh
		DataStore.close();
		for (String c : new String[] {"reading.Spo2Recorder", "reading.CardioRecorder", "reading.WeightRecorder",
				"reading.BloodGlucoseReadingHandler", "reading.BloodPressureReadingHandler", "reading.TemperatureRecorder",
				"reading.RespirationRecorder", "util.Speaker"}) {
			TestSupport.clearInstance(Class.forName("com.talmeria." + c));
		}
		AppConfig.sp02 = false;
		AppConfig.oneTimeReadingDone = false;
		AppConfig.temperature = false;
		// a person, as UserProfile saves and selects one
		ds = DataStore.getInstance(app);
		PersonProfile p = new PersonProfile();
		p.setName("Ann");
		p.setBirthDate(Calendar.getInstance());
		p.setEnabled(true);
		personId = ds.saveProfile(p, true);
		ds.selectPerson(personId);
		// the phone: Bluetooth on, one paired device
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		shadowOf(ba).setEnabled(true);
		device = ShadowBluetoothDevice.newInstance(MAC);
		shadowOf(device).setName("Meter");
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		bonded.add(device);
		shadowOf(ba).setBondedDevices(bonded);
		ShadowBluetoothDevice.reset();
	}

	@After
	public void tearDown() {
		if (sensors != null) sensors.destroy();
		if (monitor != null) monitor.destroy();
	}

	/** Stores the sensor row the way SensorConfiguration's save does. */
	BluetoothDevice2 storeSensor(int sensorId, int commType) {
		BluetoothDevice2 s = DataStore.getSensor2(sensorId);
		s.setActive(true);
		s.setConnectAtStart(true);
		s.setSensorId(sensorId);
		s.setDeviceId("Meter");
		s.setCommunicationType(commType);
		s.setMacAddress(MAC);
		s.setConfigureMode(false);
		ds.putSensor(s, true);
		ds.activateMonitorsForType(sensorId);
		return s;
	}

	/** Starts the services as the app does; SensorService connects the active sensors. */
	void startServices() {
		monitor = Robolectric.buildService(MonitorService.class).create();
		sensors = Robolectric.buildService(SensorService.class).create();
	}

	/** The socket the app opened to the device (Robolectric hands out one per run). */
	BluetoothSocket socket() throws Exception {
		return device.createRfcommSocketToServiceRecord(AppConfig.SPP_UUID);
	}

	/** Lets the link threads and the main looper run until the monitor has a new stored reading. */
	List<Reading> waitForReadings(int monitorId, int count) throws Exception {
		List<Reading> list = null;
		for (int i = 0; i < 120; i++) {
			ShadowLooper.idleMainLooper();
			list = ds.getReadingsForMonitor(personId, monitorId);
			if (list.size() >= count) return list;
			Thread.sleep(50);
		}
		return list;
	}

	/** Lets the link threads and the main looper run until the sensor reaches the state (4: connected). */
	static int waitForState(int sensorId, int state) throws Exception {
		for (int i = 0; i < 120 && DataStore.getSensor2(sensorId).getState() != state; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		return DataStore.getSensor2(sensorId).getState();
	}

	/** What the phone has sent, once at least n bytes have come. */
	static byte[] sent(BluetoothSocket s, int n) throws Exception {
		for (int i = 0; i < 120 && shadowOf(s).getOutputStreamSink().available() < n; i++)
			Thread.sleep(50);
		return sent(s);
	}

	static byte[] sent(BluetoothSocket s) throws Exception {
		InputStream in = shadowOf(s).getOutputStreamSink();
		byte[] b = new byte[in.available()];
		in.read(b);
		return b;
	}

	@Test
	public void configureSensorStoresRowAndActivatesMonitors() throws Exception {
		SelectionSensor list = Robolectric.buildActivity(SelectionSensor.class).setup().get();
		ExpandableListView lv = list.getExpandableListView();
		lv.expandGroup(2); // SpO2 group: Nonin is its first child
		lv.performItemClick(null, 3, 3);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(3, open.getIntExtra("com.talmeria.activity.sensor.id", -1));

		SensorConfiguration conf = Robolectric.buildActivity(SensorConfiguration.class, open).setup().get();
		shadowOf(conf).clickMenuItem(R.id.configuration_select);
		Intent pick = shadowOf(conf).getNextStartedActivityForResult().intent;
		SelectionBluetoothDevice devices = Robolectric.buildActivity(SelectionBluetoothDevice.class, pick).setup().get();
		ListView paired = (ListView) devices.findViewById(R.id.bluetooth_device_selection_paired_devices);
		shadowOf(paired).populateItems();
		shadowOf(paired).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
		shadowOf(conf).receiveResult(pick, Activity.RESULT_OK, shadowOf(devices).getResultIntent());

		shadowOf(conf).clickMenuItem(R.id.configuration_save);
		assertTrue(conf.isFinishing());
		ds.selectPerson(personId); // reload the caches from the tables
		BluetoothDevice2 stored = DataStore.getSensor2(3);
		assertEquals(MAC, stored.getMacAddress());
		assertEquals(1, stored.getCommunicationType());
		assertTrue(DataStore.getMonitor2(3).isActive());
		assertTrue(DataStore.getMonitor2(4).isActive());
	}

	@Test
	public void noninReadingIsStoredForSpo2AndCardio() throws Exception {
		storeSensor(3, 1);
		startServices();
		BluetoothSocket s = socket();
		OutputStream dev = shadowOf(s).getInputStreamFeeder();
		dev.write(noninFrames());
		dev.flush();
		List<Reading> spo2 = waitForReadings(3, 1);
		assertEquals(1, spo2.size());
		assertEquals("97", spo2.get(0).getReading1());
		assertArrayEquals(NONIN_FORMAT, sent(s));
		assertEquals("72", waitForReadings(4, 1).get(0).getReading2());
		assertTrue(processed());
	}

	/** ACK, then 26 frames of data format 2: 01 status pleth float chk; HR 72 (frames 1+2), SpO2 97 (frame 3). */
	static byte[] noninFrames() {
		byte[] b = new byte[1 + 26 * 5];
		b[0] = 0x06;
		for (int f = 0; f < 26; f++) {
			int o = 1 + f * 5;
			b[o] = 0x01;
			b[o + 1] = (byte) (f == 0 ? 0x81 : 0x80);
			b[o + 2] = 0x40;
			b[o + 3] = (byte) (f == 0 ? 0 : f == 1 ? 72 : f == 2 ? 97 : 0);
			b[o + 4] = (byte) ((b[o] + b[o + 1] + b[o + 2] + b[o + 3]) & 0xFF);
		}
		return b;
	}

	boolean processed() {
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.talmeria.action.reading.processed".equals(i.getAction())) return true;
		return false;
	}

	@Test
	public void foraBloodPressureIsStoredAndSensorReleased() throws Exception {
		storeSensor(20, 1);
		startServices();
		BluetoothSocket s = socket();
		OutputStream dev = shadowOf(s).getInputStreamFeeder();
		// answers to "read storage time" (1 Dec 2026 10:30) and "read storage result" (BP: sys 128, MAP 96, dia 80, pulse 70)
		dev.write(new byte[] {0x51, 0x25, (byte) 0x81, 0x35, 0x1E, 0x0A, (byte) 0xA5, 0});
		dev.write(new byte[] {0x51, 0x26, (byte) 128, 96, 80, 70, (byte) 0xA5, 0});
		List<Reading> bp = waitForReadings(1, 1);
		assertEquals(1, bp.size());
		assertEquals("128", bp.get(0).getReading3());
		assertEquals("80", bp.get(0).getReading4());
		assertEquals("70", bp.get(0).getReading2());
		assertEquals(2026, bp.get(0).getDateTime().get(Calendar.YEAR));
		byte[] cmds = sent(s);
		assertEquals(0x25, cmds[1]);
		boolean released = false;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			released |= "com.talmeria.action.bluetooth.device.disconnect".equals(i.getAction());
		assertTrue(released);
	}

	@Test
	public void smartLabGlucoseIsStored() throws Exception {
		storeSensor(15, 1);
		startServices();
		BluetoothSocket s = socket();
		OutputStream dev = shadowOf(s).getInputStreamFeeder();
		// single record: 2C, serial (6), settings (bit0 = mg/dL), BCD 26-12-01 08:15, LE16 mg/dL 112, end
		dev.write(new byte[] {0x2C, 1, 2, 3, 4, 5, 6, 0x01, 0x26, 0x12, 0x01, 0x08, 0x15, 112, 0, 0});
		List<Reading> g = waitForReadings(2, 1);
		assertEquals(1, g.size());
		// 112 mg/dL is 6.2 mmol/L, the monitor's unit
		assertEquals("6.2", g.get(0).getReading1());
		assertEquals(2026, g.get(0).getDateTime().get(Calendar.YEAR));
		assertEquals(0x40, sent(s)[0]);
	}

	/** The GATT link the app opened to the BLE sensor. */
	static android.bluetooth.BluetoothGatt waitForGatt() throws Exception {
		BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		for (int i = 0; i < 100 && shadowOf(remote).getBluetoothGatts().isEmpty(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertFalse(shadowOf(remote).getBluetoothGatts().isEmpty());
		return shadowOf(remote).getBluetoothGatts().get(0);
	}

	/** The listening socket SensorService opened for devices that connect to the phone. */
	android.bluetooth.BluetoothServerSocket listeningSocket() throws Exception {
		java.lang.reflect.Field f = SensorService.class.getDeclaredField("discoveryThread");
		f.setAccessible(true);
		Object thread = f.get(sensors.get());
		java.lang.reflect.Field g = thread.getClass().getDeclaredField("serverSocket");
		g.setAccessible(true);
		return (android.bluetooth.BluetoothServerSocket) g.get(thread);
	}

	@Test
	public void andScaleConnectsToPhoneAndWeightIsStored() throws Exception {
		storeSensor(5, 2);
		startServices();
		BluetoothSocket s = shadowOf(listeningSocket()).deviceConnected(device);
		OutputStream dev = shadowOf(s).getInputStreamFeeder();
		byte[] b = new byte[72];
		b[0] = 'P'; b[1] = 'W';
		b[6] = 0x41; b[7] = 0x01; // weight packet
		b[9] = (byte) 0xEA; b[10] = 0x07; // 2026
		b[11] = 12; b[12] = 1; b[13] = 7; b[14] = 45; b[15] = 0;
		System.arraycopy("  72.4kg".getBytes(), 0, b, 64, 8);
		// the packet comes in two reads
		dev.write(b, 0, 40);
		Thread.sleep(800);
		dev.write(b, 40, 32);
		List<Reading> w = waitForReadings(0, 1);
		assertEquals(1, w.size());
		assertEquals(72.4, Double.parseDouble(w.get(0).getReading1()), 0.01);
		assertEquals("PWA1", new String(sent(s)));
	}

	@Test
	public void bleHeartRateIsStoredForCardio() throws Exception {
		storeSensor(27, 5);
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
		// binding: the system hands the app the heart-rate service's binder
		com.talmeria.sensors.ble.BleHRPService hrp = Robolectric.buildService(com.talmeria.sensors.ble.BleHRPService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new android.content.ComponentName(app, com.talmeria.sensors.ble.BleHRPService.class), hrp.onBind(null));
		startServices();
		android.bluetooth.BluetoothGatt gatt = waitForGatt();
		// the monitor notifies Heart Rate Measurement: flags 0 (8-bit value), 75 bpm
		android.bluetooth.BluetoothGattCharacteristic hr = new android.bluetooth.BluetoothGattCharacteristic(
				java.util.UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), 0x10, 0);
		hr.setValue(new byte[] {0x00, 75});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, hr);
		List<Reading> cardio = waitForReadings(4, 1);
		assertEquals(1, cardio.size());
		assertEquals("75", cardio.get(0).getReading2());
	}

	static final byte[] NONIN_FORMAT = {0x02, 0x70, 0x02, 0x02, 0x02, 0x03};

	@Test
	public void connectAllConnectsActiveStartSensorsOnly() throws Exception {
		startServices(); // nothing stored yet: nothing connects
		storeSensor(3, 1);
		BluetoothDevice2 later = storeSensor(22, 1);
		later.setConnectAtStart(false);
		later.setMacAddress("00:1C:05:00:AB:CE");
		int before = later.getState();
		// leaving the sensor list broadcasts connect.all
		Robolectric.buildActivity(SelectionSensor.class).setup().destroy();
		assertEquals(4, waitForState(3, 4));
		assertArrayEquals(NONIN_FORMAT, sent(socket(), 6));
		assertEquals(before, DataStore.getSensor2(22).getState());
	}

	@Test
	public void acceptedDiscoverableRequestKeepsTheConfigurationOpen() {
		for (boolean accept : new boolean[] {true, false}) {
			Intent open = new Intent(app, SensorConfiguration.class);
			open.putExtra("com.talmeria.activity.sensor.id", 4);
			open.putExtra("com.talmeria.activity.sensor.name", "A&D");
			SensorConfiguration conf = Robolectric.buildActivity(SensorConfiguration.class, open).setup().get();
			org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(conf).getNextStartedActivityForResult();
			assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
			assertEquals(31, request.requestCode);
			// the system makes the adapter discoverable, then answers with the duration asked for: 0
			shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setScanMode(accept
					? android.bluetooth.BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE : android.bluetooth.BluetoothAdapter.SCAN_MODE_CONNECTABLE);
			shadowOf(conf).receiveResult(request.intent, 0, null);
			assertEquals(!accept, conf.isFinishing());
		}
	}

	@Test
	public void disconnectAllClosesTheLinks() throws Exception {
		storeSensor(3, 1);
		startServices();
		assertEquals(4, waitForState(3, 4));
		assertTrue(socket().isConnected());
		// opening a sensor's configuration broadcasts disconnect.all
		Intent open = new Intent(app, SensorConfiguration.class);
		open.putExtra("com.talmeria.activity.sensor.id", 3);
		open.putExtra("com.talmeria.activity.sensor.name", "Nonin");
		Robolectric.buildActivity(SensorConfiguration.class, open).setup();
		ShadowLooper.idleMainLooper();
		assertFalse(socket().isConnected());
		assertEquals(1, DataStore.getSensor2(3).getState());
	}

	@Test
	public void measureNowConnectsTheMonitorsSensorAndReadingComesBack() throws Exception {
		storeSensor(3, 1).setConnectAtStart(false);
		startServices();
		Intent open = new Intent(app, com.talmeria.activity.MonitorReadings.class);
		open.putExtra("com.talmeria.activity.monitor", 3);
		com.talmeria.activity.MonitorReadings list = Robolectric.buildActivity(com.talmeria.activity.MonitorReadings.class, open).setup().get();
		assertNotEquals(4, DataStore.getSensor2(3).getState());
		shadowOf(list).clickMenuItem(R.id.monitor_readings_sensor);
		assertEquals(4, waitForState(3, 4));
		shadowOf(socket()).getInputStreamFeeder().write(noninFrames());
		assertEquals("97", waitForReadings(3, 1).get(0).getReading1());
	}

	@Test
	public void failedLinkRetriesAtOnceThenThroughTheReconnectTask() throws Exception {
		socket().close(); // the device is out of reach
		storeSensor(3, 1);
		startServices();
		java.lang.reflect.Field f = SensorService.class.getDeclaredField("classicConnections");
		f.setAccessible(true);
		Object outgoing = ((java.util.Map<?, ?>) f.get(sensors.get())).get(MAC);
		java.lang.reflect.Field t = outgoing.getClass().getDeclaredField("reconnectTask");
		t.setAccessible(true);
		// the first failure reconnects at once, the second schedules the task 10 s later
		for (int i = 0; i < 100 && t.get(outgoing) == null; i++)
			Thread.sleep(50);
		assertNotNull(t.get(outgoing));
		assertNotEquals(4, DataStore.getSensor2(3).getState());
		// the device is back: the scheduled step connects and the opening command goes out
		ShadowBluetoothDevice.reset();
		((Runnable) t.get(outgoing)).run();
		assertEquals(4, waitForState(3, 4));
		assertArrayEquals(NONIN_FORMAT, sent(socket(), 6));
	}
}
