package com.talmeria.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sensors, more devices: each test plays one device's bytes into the link the app opened and reads the stored row.
 * Setup as in SensorTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorDevicesTest {
	static final String MAC = "00:1C:05:00:AB:CD";
	Application app;
	DataStore ds;
	int personId;
	BluetoothDevice device;
	ServiceController<MonitorService> monitor;
	ServiceController<SensorService> sensors;
	ByteArrayOutputStream sentSoFar = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
		DataStore.close();
		for (String c : new String[] {"reading.Spo2Recorder", "reading.CardioRecorder", "reading.WeightRecorder",
				"reading.BloodGlucoseReadingHandler", "reading.BloodPressureReadingHandler", "reading.TemperatureRecorder",
				"reading.RespirationRecorder", "util.Speaker"}) {
			java.lang.reflect.Field f = Class.forName("com.talmeria." + c).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		AppConfig.sp02 = false;
		AppConfig.oneTimeReadingDone = false;
		AppConfig.temperature = false;
		ds = DataStore.getInstance(app);
		PersonProfile p = new PersonProfile();
		p.setName("Ann");
		p.setBirthDate(Calendar.getInstance());
		p.setEnabled(true);
		personId = ds.saveProfile(p, true);
		ds.selectPerson(personId);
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

	void startServices() {
		monitor = Robolectric.buildService(MonitorService.class).create();
		sensors = Robolectric.buildService(SensorService.class).create();
	}

	/** The socket the app opened to the device. */
	OutputStream outgoingLink(int sensorId) throws Exception {
		storeSensor(sensorId, 1);
		startServices();
		link = device.createRfcommSocketToServiceRecord(AppConfig.SPP_UUID);
		return shadowOf(link).getInputStreamFeeder();
	}

	/** The device connects to the phone's listening socket. */
	OutputStream incomingLink(int sensorId, boolean configure) throws Exception {
		BluetoothDevice2 s = storeSensor(sensorId, 2);
		s.setConfigureMode(configure);
		s.setProfileType(1); // the profile picked on the configuration screen
		startServices();
		java.lang.reflect.Field f = SensorService.class.getDeclaredField("discoveryThread");
		f.setAccessible(true);
		Object thread = f.get(sensors.get());
		java.lang.reflect.Field g = thread.getClass().getDeclaredField("serverSocket");
		g.setAccessible(true);
		link = shadowOf((android.bluetooth.BluetoothServerSocket) g.get(thread)).deviceConnected(device);
		return shadowOf(link).getInputStreamFeeder();
	}

	BluetoothSocket link;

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

	/** All bytes the phone has sent so far, once at least n have come. */
	byte[] sent(int n) throws Exception {
		InputStream in = shadowOf(link).getOutputStreamSink();
		for (int i = 0; i < 100 && sentSoFar.size() + in.available() < n; i++)
			Thread.sleep(50);
		byte[] b = new byte[in.available()];
		in.read(b);
		sentSoFar.write(b);
		return sentSoFar.toByteArray();
	}

	static byte[] ascii(String s) {
		return s.getBytes();
	}

	@Test
	public void cms50eFrameIsStoredForSpo2AndCardio() throws Exception {
		OutputStream dev = outgoingLink(22);
		// noise byte, then one 5-byte frame: every byte bit7 set, b1 bits 4-5 clear; pulse 68, SpO2 96
		dev.write(new byte[] {0x01, (byte) 0x80, (byte) 0x81, (byte) 0x82, (byte) (0x80 | 68), (byte) (0x80 | 96)});
		List<Reading> spo2 = waitForReadings(3, 1);
		assertEquals(1, spo2.size());
		assertEquals("96", spo2.get(0).getReading1());
		assertEquals("68", waitForReadings(4, 1).get(0).getReading2());
		// the request packet goes out on connect and again after the chunk
		byte[] cmd = sent(18);
		assertEquals(18, cmd.length);
		assertEquals(0x7D, cmd[9]);
	}

	@Test
	public void zephyrHxmHeartRateIsStoredForCardio() throws Exception {
		OutputStream dev = outgoingLink(0);
		byte[] b = new byte[60];
		b[0] = 0x02; b[1] = 0x26; b[2] = 0x37;
		b[11] = 5;    // vector magnitude
		b[12] = 81;   // heart rate
		b[50] = (byte) 0xF0; b[51] = 0; // breath 15/min
		b[54] = 3;    // sequence
		b[59] = 0x03;
		dev.write(b);
		List<Reading> cardio = waitForReadings(4, 1);
		assertEquals(1, cardio.size());
		assertEquals("81", cardio.get(0).getReading2());
	}

	@Test
	public void myGlucoHealthExchangeStoresGlucose() throws Exception {
		OutputStream dev = outgoingLink(2);
		assertEquals(0x10, sent(6)[3]); // pairing
		dev.write(new byte[] {(byte) 0x80, 0x01, (byte) 0xFE, 0x10, 0, 0}); // meter: pairing request
		assertEquals(0x00, sent(12)[9]); // phone: how many records?
		dev.write(new byte[] {(byte) 0x80, 0x02, (byte) 0xFD, 0x00, 0x01, 0, 0}); // meter: 1 record
		byte[] out = sent(19);
		assertEquals(0x01, out[15]); // phone: read record 0
		// record: date 2026-12-01 (BE16 y7 m4 d5), seq 1 + value 112 mg/dL, flags 1 + 08:15
		dev.write(new byte[] {(byte) 0x80, 0x0A, (byte) 0xF5, 0x01, 0x00, 0x35, (byte) 0x81, 0x04, 0x70, 0x0A, 0x0F, 0, 0});
		List<Reading> g = waitForReadings(2, 1);
		assertEquals(1, g.size());
		assertEquals("6.2", g.get(0).getReading1());
		Calendar t = g.get(0).getDateTime();
		assertEquals(2026, t.get(Calendar.YEAR));
		assertEquals(Calendar.DECEMBER, t.get(Calendar.MONTH));
		assertEquals(8, t.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, t.get(Calendar.MINUTE));
	}

	@Test
	public void foraIr20TemperatureIsStored() throws Exception {
		OutputStream dev = outgoingLink(10);
		// storage time answer, then storage result: object 366 (x0.1001 = 36.6 C), ambient 220
		dev.write(new byte[] {0x51, 0x25, (byte) 0x81, 0x35, 0x1E, 0x0A, (byte) 0xA5, 0,
				0x51, 0x26, 0x6E, 0x01, (byte) 0xDC, 0x00, (byte) 0xA5, 0});
		List<Reading> t = waitForReadings(5, 1);
		assertEquals(1, t.size());
		assertEquals(36.6, Double.parseDouble(t.get(0).getReading1()), 0.05);
		assertEquals(0x23, sent(8)[1]); // first command: write the clock
	}

	/** One asma-1 test record: after "TD" 10 chars of date, FEV1 x100, PEF, FEV6 x100, ... */
	static String vitalographRecord(int pef) {
		return "\u0002TD2612011030" + "325" + pef + "410" + "100" + "000000" + "001" + "002" + "\u0003";
	}

	@Test
	public void vitalographBestOfThreeBlowsIsStoredForAsthma() throws Exception {
		OutputStream dev = outgoingLink(13);
		dev.write(ascii(vitalographRecord(450) + vitalographRecord(480) + vitalographRecord(470)));
		List<Reading> pf = waitForReadings(8, 1);
		assertEquals(1, pf.size());
		assertEquals("480", pf.get(0).getReading1());
		assertEquals("3.25", pf.get(0).getReading2());
		assertEquals("DI", new String(sent(6), 3, 2));
	}

	@Test
	public void andBloodPressureConfigureThenReadingIsStored() throws Exception {
		OutputStream dev = incomingLink(4, true);
		dev.write(ascii("PWRQCF"));              // device asks for the clock
		byte[] date = sent(91);
		assertEquals(91, date.length);
		assertEquals(1, date[62]);
		dev.write(ascii("PWC1"));                // configured
		Thread.sleep(800);
		byte[] b = new byte[72];
		b[0] = 'P'; b[1] = 'W';
		b[6] = (byte) 0xFF; b[7] = 0x02;           // blood-pressure packet
		b[9] = (byte) 0xEA; b[10] = 0x07;          // 2026
		b[11] = 12; b[12] = 1; b[13] = 7; b[14] = 45; b[15] = 0;
		// "80", sys-dia 0x28 (40), dia 0x50 (80), pulse 0x46 (70), MAP 0x5F (95)
		System.arraycopy(ascii("802850465F"), 0, b, 60, 10);
		dev.write(b);
		List<Reading> bp = waitForReadings(1, 1);
		assertEquals(1, bp.size());
		assertEquals("95", bp.get(0).getReading1());
		assertEquals("70", bp.get(0).getReading2());
		assertEquals("120", bp.get(0).getReading3());
		assertEquals("80", bp.get(0).getReading4());
		assertEquals("PWA1", new String(sent(95), 91, 4));
	}

	@Test
	public void tanitaWeightIsStored() throws Exception {
		OutputStream dev = incomingLink(6, false);
		String text = "{0,16,~0,1,~1,1,~2,1,MO,\"BC-590BT\",DT,\"01/12/2026\",Ti,\"07:45\",Bt,0,GE,2,AG,35,Hm,168.0,AL,2,"
				+ "PN,1,Wk,64.2,FW,24.5,ww,53.1,mW,45.6,PR,5,bW,2.4,rD,1900,rA,30,IF,4,CS,00";
		assertTrue(text.length() >= 137);
		dev.write(ascii(text));
		List<Reading> w = waitForReadings(0, 1);
		assertEquals(1, w.size());
		assertEquals(64.2, Double.parseDouble(w.get(0).getReading1()), 0.01);
		assertEquals("24.5", w.get(0).getReading11());
	}

	@Test
	public void readingForInactiveMonitorIsNotStored() throws Exception {
		OutputStream dev = outgoingLink(22);
		DataStore.getMonitor2(3).setActive(false); // SpO2 switched off; cardio stays on
		dev.write(new byte[] {(byte) 0x80, (byte) 0x81, (byte) 0x82, (byte) (0x80 | 68), (byte) (0x80 | 96)});
		assertEquals(1, waitForReadings(4, 1).size());
		assertEquals(0, ds.getReadingsForMonitor(personId, 3).size());
	}

	@Test
	public void bleBloodPressureIsStored() throws Exception {
		storeSensor(28, 5);
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
		com.talmeria.sensors.ble.BleBLPService blp = Robolectric.buildService(com.talmeria.sensors.ble.BleBLPService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new android.content.ComponentName(app, com.talmeria.sensors.ble.BleBLPService.class), blp.onBind(null));
		startServices();
		BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		android.bluetooth.BluetoothGatt gatt = null;
		for (int i = 0; i < 100 && gatt == null; i++) {
			ShadowLooper.idleMainLooper();
			if (!shadowOf(remote).getBluetoothGatts().isEmpty()) gatt = shadowOf(remote).getBluetoothGatts().get(0);
			Thread.sleep(20);
		}
		assertNotNull(gatt);
		// the monitor indicates Blood Pressure Measurement: flags mmHg + pulse, SFLOAT sys 121, dia 79, MAP 93, pulse 66
		android.bluetooth.BluetoothGattCharacteristic bp = new android.bluetooth.BluetoothGattCharacteristic(
				java.util.UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb"), 0x20, 0);
		bp.setValue(new byte[] {0x04, 121, 0, 79, 0, 93, 0, 66, 0});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, bp);
		List<Reading> r = waitForReadings(1, 1);
		assertEquals(1, r.size());
		assertEquals("93", r.get(0).getReading1());
		assertEquals("66", r.get(0).getReading2());
		assertEquals("121", r.get(0).getReading3());
		assertEquals("79", r.get(0).getReading4());
	}
}
