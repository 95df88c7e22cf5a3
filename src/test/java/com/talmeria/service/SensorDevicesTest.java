package com.talmeria.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

/**
 * Sensors, more devices: each test plays one device's bytes into the link the app opened and reads the stored row.
 * Set-up, services and small helpers are SensorTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorDevicesTest {
	final SensorTest rig = new SensorTest();
	ByteArrayOutputStream sentSoFar = new ByteArrayOutputStream();
	BluetoothSocket link;

	@Before
	public void setUp() throws Exception {
		rig.setUp();
	}

	@After
	public void tearDown() {
		rig.tearDown();
	}

	/** The socket the app opened to the device. */
	OutputStream outgoingLink(int sensorId) throws Exception {
		rig.storeSensor(sensorId, 1);
		rig.startServices();
		link = rig.socket();
		return shadowOf(link).getInputStreamFeeder();
	}

	/** The device connects to the phone's listening socket. */
	OutputStream incomingLink(int sensorId, boolean configure) throws Exception {
		BluetoothDevice2 s = rig.storeSensor(sensorId, 2);
		s.setConfigureMode(configure);
		s.setProfileType(1); // the profile picked on the configuration screen
		rig.startServices();
		link = shadowOf(rig.listeningSocket()).deviceConnected(rig.device);
		return shadowOf(link).getInputStreamFeeder();
	}

	List<Reading> waitForReadings(int monitorId, int count) throws Exception {
		return rig.waitForReadings(monitorId, count);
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
		assertEquals(0, rig.ds.getReadingsForMonitor(rig.personId, 3).size());
	}

	@Test
	public void bleBloodPressureIsStored() throws Exception {
		rig.storeSensor(28, 5);
		android.app.Application app = rig.app;
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
		com.talmeria.sensors.ble.BleBLPService blp = Robolectric.buildService(com.talmeria.sensors.ble.BleBLPService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new android.content.ComponentName(app, com.talmeria.sensors.ble.BleBLPService.class), blp.onBind(null));
		rig.startServices();
		android.bluetooth.BluetoothGatt gatt = SensorTest.waitForGatt();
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

	/** A Zephyr BioHarness general packet: date 2026-12-01 08:15:00, then the fields at the given offsets. */
	static byte[] zephyrPacket(int length, int prefix2, int prefix3, int[] offsetsAndValues) {
		byte[] b = new byte[length];
		b[0] = 0x02; b[1] = (byte) prefix2; b[2] = (byte) prefix3;
		b[4] = (byte) 0xEA; b[5] = 0x07; b[6] = 12; b[7] = 1;
		int ms = (8 * 60 + 15) * 60000;
		for (int i = 0; i < 4; i++)
			b[8 + i] = (byte) (ms >> (8 * i));
		for (int i = 0; i < offsetsAndValues.length; i += 2) {
			b[offsetsAndValues[i]] = (byte) offsetsAndValues[i + 1];
			b[offsetsAndValues[i] + 1] = (byte) (offsetsAndValues[i + 1] >> 8);
		}
		return b;
	}

	@Test
	public void zephyrBh2HeartRateAndTemperatureAreStored() throws Exception {
		OutputStream dev = outgoingLink(1);
		// HR 74 @12, steps 1230 @14, temperature 367 @16 (36.7 C), posture @54
		dev.write(zephyrPacket(55, 0x20, 0x35, new int[] {12, 74, 14, 1230, 16, 367, 53, 0}));
		assertEquals("74", waitForReadings(4, 1).get(0).getReading2());
		assertEquals(36.7, Double.parseDouble(waitForReadings(5, 1).get(0).getReading1()), 0.01);
		// after 2 s: clock, data request, then the general-data request 02 14 01 01 crc 03
		byte[] out = sent(27);
		assertEquals(27, out.length);
		assertArrayEquals(new byte[] {0x02, 0x14, 0x01, 0x01}, java.util.Arrays.copyOfRange(out, 21, 25));
		assertEquals(0x03, out[26]);
	}

	@Test
	public void zephyrBh3HeartRateIsStoredWhenConfident() throws Exception {
		OutputStream dev = outgoingLink(19);
		// HR 66 @13, steps @15, confidence 100 @40, temperature 365 @64 (36.5 C)
		dev.write(zephyrPacket(66, 0x2B, 0x47, new int[] {13, 66, 15, 500, 40, 100, 64, 365}));
		assertEquals("66", waitForReadings(4, 1).get(0).getReading2());
		assertEquals(36.5, Double.parseDouble(waitForReadings(5, 1).get(0).getReading1()), 0.01);
		byte[] out = sent(24);
		assertArrayEquals(new byte[] {0x02, (byte) 0xBD, 0x02, 0x01, 0x00}, java.util.Arrays.copyOfRange(out, out.length - 7, out.length - 2));
	}

	@Test
	public void pwrLifeScanUltraGlucoseIsStored() throws Exception {
		OutputStream dev = incomingLink(11, false);
		byte[] header = new byte[60];
		header[0] = 2;
		header[6] = 9;                               // OneTouch Ultra: text records
		header[9] = (byte) 0xEA; header[10] = 0x07;  // 2026
		header[11] = 12; header[12] = 1; header[13] = 8; header[14] = 15;
		String text = "SU?\r\nP,\"12/01/26\",\"08:15:00\",\"112\",B,0\r\n";
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(header);
		packet.write(ascii(text));
		dev.write(packet.toByteArray());
		List<Reading> g = waitForReadings(2, 1);
		assertEquals(1, g.size());
		assertEquals("6.2", g.get(0).getReading1()); // 112 mg/dL in the monitor's mmol/L
		Calendar t = g.get(0).getDateTime();
		assertEquals(2026, t.get(Calendar.YEAR));
		assertEquals(8, t.get(Calendar.HOUR_OF_DAY));
		assertEquals("PWA1", new String(sent(4)));
	}

	@Test
	public void foraD40GlucoseIsStoredForGlucoseOnly() throws Exception {
		OutputStream dev = outgoingLink(29);
		// storage time 1 Dec 2026 10:30; storage result b4 bit6 = 0: glucose LE(b2, b3) = 112 mg/dL
		dev.write(new byte[] {0x51, 0x25, (byte) 0x81, 0x35, 0x1E, 0x0A, (byte) 0xA5, 0,
				0x51, 0x26, 112, 0, 0, 0, (byte) 0xA5, 0});
		List<Reading> g = waitForReadings(2, 1);
		assertEquals(1, g.size());
		assertEquals("6.2", g.get(0).getReading1());
		assertEquals(2026, g.get(0).getDateTime().get(Calendar.YEAR));
		assertEquals(0, rig.ds.getReadingsForMonitor(rig.personId, 1).size());
	}

	/** The first processed-reading broadcast, waited for up to six seconds; null without one. */
	Reading awaitProcessedReading() throws InterruptedException {
		Reading r = null;
		for (int i = 0; i < 120 && r == null; i++) {
			ShadowLooper.idleMainLooper();
			for (android.content.Intent in : shadowOf(rig.app).getBroadcastIntents())
				if ("com.talmeria.action.reading.processed".equals(in.getAction()))
					r = (Reading) in.getSerializableExtra("com.talmeria.action.reading.processed");
			Thread.sleep(50);
		}
		return r;
	}

	@Test
	public void affectivaReadingIsBroadcastForMonitor16ButNotStored() throws Exception {
		OutputStream dev = outgoingLink(21);
		// one line (>= 30 bytes): type, hr, br, brMax, respCnt, skinTemp, activity
		dev.write(ascii("5,72.0,14.0,18.0,30.0,33.5,0.125\r\n"));
		Reading r = awaitProcessedReading();
		assertNotNull(r);
		assertEquals(16, r.getMonitorId());
		assertEquals(33.5, Double.parseDouble(r.getReading1()), 0.01);
		assertEquals(72, Double.parseDouble(r.getReading3()), 0.01);
		assertEquals(0.125, Double.parseDouble(r.getReading2()), 0.001);
		assertEquals(0, rig.ds.getReadingsForMonitor(rig.personId, 16).size());
	}

	@Test
	public void affectivaRecordSplitOverTwoReadsIsPutTogether() throws Exception {
		OutputStream dev = outgoingLink(21);
		// the first 31 bytes of a record, then the rest
		dev.write(ascii("5,72.00,14.00,18.00,30.00,33.5"));
		Thread.sleep(700);
		dev.write(ascii("0,0.125\r\n"));
		Reading r = awaitProcessedReading();
		assertNotNull(r);
		assertEquals(72, Double.parseDouble(r.getReading3()), 0.01);
		assertEquals(33.5, Double.parseDouble(r.getReading1()), 0.01);
	}
}
