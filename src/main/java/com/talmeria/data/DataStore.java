/*
 * Keeps the app's SQLite data for profiles, monitor settings, readings, sensors, server records,
 * reminders and list items, and holds the current person's copies in static in-memory maps.
 * getInstance builds the single instance: its constructor opens the DatabaseHelper, allocates
 * every cache map and fills the hardware-id name table, so getInstance must run before any static
 * accessor touches a map. selectPerson refills the caches for one person from the database. The
 * put and store methods replace a map entry and can write it back through the private save and
 * addOrUpdate helpers. Most queries build WHERE text with java.util.Formatter, copy cursor columns
 * into a model object, log exceptions and return an empty or default result instead of throwing.
 */
package com.talmeria.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.util.AppConfig;
import com.talmeria.util.Speaker;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton access to the SQLite data (profiles, monitors, readings, sensors,
 * servers, reminders, list items) with in-memory caches for the selected person.
 */
public final class DataStore {
	/**
	 * String array read from R.array.monitors in the constructor. Only its length is used here:
	 * selectPerson caches monitor ids 0 through length minus one, so a monitor id at or past that
	 * length is never present in the readings or monitors maps.
	 */
	private String[] monitorNames;
	
	/**
	 * Profile of the current person. selectPerson, reloadProfile and getProfileCount (when exactly
	 * one profile exists) assign it; it stays null until one of them runs.
	 */
	private static PersonProfile profile;
	/**
	 * Latest Reading per monitor id for the current person. selectPerson fills it, and putReading,
	 * putReadingAndSave and storeReading replace single entries.
	 */
	private static HashMap<Integer, Reading> readings;
	/**
	 * Monitor settings per monitor id, filled by selectPerson for ids 0 through
	 * monitorNames.length minus one. activateMonitorsForType and getMonitorsForSensor look ids up
	 * here, so they need selectPerson to have run first.
	 */
	private static HashMap<Integer, MeasurementType> monitors;
	/**
	 * Allocated in the constructor and cleared by selectPerson; no shown method adds entries.
	 */
	private static HashMap<Integer, MeasurementType> pendingMonitors;
	/**
	 * The current person's monitor rows as loadMonitors returns them, keyed by monitor id, so it
	 * holds only ids that have a stored row.
	 */
	private static HashMap<Integer, MeasurementType> personMonitors;
	/**
	 * Sensor settings keyed by hardware id. selectPerson loads one entry for every key of
	 * hardwareNames, and putSensor replaces entries. The static lookups isDeviceActive,
	 * hasActiveSensor and getSensorByMac read it.
	 */
	private static HashMap<Integer, BluetoothDevice2> sensors;
	/**
	 * Server records keyed by server id; selectPerson loads ids 1, 2, 3, 4 and 6, and putServer
	 * replaces an entry and saves it.
	 */
	private static HashMap<Integer, PatientRecord> servers;
	/**
	 * Display names keyed by hardware id, built from string resources in the constructor. Its 24
	 * keys also decide which sensor rows selectPerson loads, so adding a hardware id here makes it
	 * load and cache that sensor too.
	 */
	private static HashMap<Integer, String> hardwareNames;

	/**
	 * Id of the current person. selectPerson, setPersonId, getProfileCount and reloadProfile write
	 * it; getListItemIdByDescription reads it as the person filter.
	 */
	private static int personId;
	/**
	 * Private so that instances come only from getInstance. It reassigns the static dbHelper and
	 * allocates new empty maps, so building a second instance after close() discards every cache
	 * held by the previous one.
	 */
	private DataStore(final Context context) {
		dbHelper = new DatabaseHelper(context);
		readings = new HashMap<Integer, Reading>();
		monitors = new HashMap<Integer, MeasurementType>();
		pendingMonitors = new HashMap<Integer, MeasurementType>();
		personMonitors = new HashMap<Integer, MeasurementType>();
		sensors = new HashMap<Integer, BluetoothDevice2>();
		servers = new HashMap<Integer, PatientRecord>();
		hardwareNames = new HashMap<Integer, String>();
		
		// Keys are hardware ids and values are localized names. The same ids appear as sensor ids
		// in isDeviceActive, activateMonitorsForType and getMonitorsForSensor.
		hardwareNames.put(27, context.getString(R.string.hardware_hrm_ble));
		hardwareNames.put(28, context.getString(R.string.hardware_blp_ble));
		hardwareNames.put(0, context.getString(R.string.hardware_zephyr_hxm));
		hardwareNames.put(17, context.getString(R.string.hardware_scosche_pulse_monitor));
		hardwareNames.put(1, context.getString(R.string.hardware_zephyr_bh2));
		hardwareNames.put(19, context.getString(R.string.hardware_zephyr_bh3));
		hardwareNames.put(2, context.getString(R.string.hardware_myglucohealth));
		hardwareNames.put(3, context.getString(R.string.hardware_nonin_sp02));
		hardwareNames.put(22, context.getString(R.string.hardware_contec_cms50e));
		hardwareNames.put(4, context.getString(R.string.hardware_and_ua767bt));
		hardwareNames.put(5, context.getString(R.string.hardware_and_uc321bt));
		hardwareNames.put(6, context.getString(R.string.hardware_tanita_bc590bt));
		hardwareNames.put(9, context.getString(R.string.hardware_fora_d15));
		hardwareNames.put(20, context.getString(R.string.hardware_fora_d30));
		hardwareNames.put(29, context.getString(R.string.hardware_fora_d40));
		hardwareNames.put(10, context.getString(R.string.hardware_fora_ir20));
		hardwareNames.put(7, context.getString(R.string.hardware_and_uc324pbt));
		hardwareNames.put(8, context.getString(R.string.hardware_and_ua851pbt));
		hardwareNames.put(11, context.getString(R.string.hardware_pwr_08_06));
		hardwareNames.put(12, context.getString(R.string.hardware_pwr_08_07));
		hardwareNames.put(13, context.getString(R.string.hardware_vitalograph));
		hardwareNames.put(14, context.getString(R.string.hardware_withings_scale));
		hardwareNames.put(15, context.getString(R.string.hardware_smartlab_global));	
		hardwareNames.put(21, context.getString(R.string.hardware_affectiva_qsensor));	
		
		// The resource array's length, read once here, bounds the monitor loop in selectPerson.
		monitorNames = context.getResources().getStringArray(R.array.monitors);
	}

	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static DataStore getInstance(final Context context) {
		// context_ is replaced on every call, even when the instance already exists, so later
		// context_ users (getListItemNames, addOrUpdateReading2, saveReminder2, deleteReminder,
		// selectPerson) get the most recent caller's context.
		context_ = context;
		// The instance is built only while instance is null: on first use, or again after close()
		// has cleared it.
		if (instance == null)
			instance = new DataStore(context);
		return instance;
	}

	/**
	 * Shared loader behind loadMonitorById. qb carries the ready-made WHERE text. The returned
	 * object is pre-filled with the given ids, so a missing row still yields a MeasurementType
	 * with correct person and monitor ids and every other field at its default.
	 */
	private synchronized MeasurementType loadMonitor(int personId, int monitorId, Formatter qb) {
		MeasurementType monitor = new MeasurementType();
		monitor.setPersonId(personId);
		monitor.setMonitorId(monitorId);

		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_monitors");
			// appendWhere adds qb's text verbatim, so the caller's Formatter must produce a
			// complete SQL condition such as (person_id = 3) AND (monitor_id = 5).
			sb.appendWhere(qb.toString());

			// Ordering by monitor_id makes the choice deterministic if several rows match; only
			// the first row is read.
			final Cursor cur = sb.query(readDB, null, null, null, null, null, "monitor_id ASC");
			// Flag columns hold 1 for true. Any other stored value, such as 0 or NULL (read as 0),
			// becomes false.
			if(cur.moveToFirst()) {
				monitor.setPersonId(cur.getInt(cur.getColumnIndex("person_id")));
				monitor.setMonitorId(cur.getInt(cur.getColumnIndex("monitor_id")));
				
				monitor.setGoalsShown(cur.getInt(cur.getColumnIndex("isGoalsShown")) == 1);
				monitor.setGpsActive(cur.getInt(cur.getColumnIndex("isGpsActive")) == 1);
				monitor.setActionPlanActive(cur.getInt(cur.getColumnIndex("isActionPlanActive")) == 1);
				monitor.setScreenOn(cur.getInt(cur.getColumnIndex("isScreenOn")) == 1);
				
				monitor.setActive(cur.getInt(cur.getColumnIndex("isActive")) == 1);
				monitor.setOutputShown(cur.getInt(cur.getColumnIndex("isOutputShown")) == 1);
				monitor.setVoiceActivated(cur.getInt(cur.getColumnIndex("isVoiceActivated")) == 1);
				monitor.setContinuous(cur.getInt(cur.getColumnIndex("isContinuous")) == 1);
				monitor.setAutoRecording(cur.getInt(cur.getColumnIndex("isAutoRecording")) == 1);
				monitor.setFacebook(cur.getInt(cur.getColumnIndex("isFacebook")) == 1);
				monitor.setReminderActive(cur.getInt(cur.getColumnIndex("isReminderActive")) == 1);
				monitor.setSetting3(Boolean.valueOf(cur.getInt(cur.getColumnIndex("setting3")) == 1));
				
				monitor.setMinValue(cur.getString(cur.getColumnIndex("min_value")));
				monitor.setMaxValue(cur.getString(cur.getColumnIndex("max_value")));
				monitor.setTargetValue(cur.getString(cur.getColumnIndex("target_value")));
				monitor.setRecordingInterval(cur.getInt(cur.getColumnIndex("recordingInterval")));
				monitor.setDiabetesInterval(cur.getInt(cur.getColumnIndex("diabetesInterval")));
				monitor.setSetting4(cur.getString(cur.getColumnIndex("setting4")));
				monitor.setSetting5(cur.getString(cur.getColumnIndex("setting5")));
				monitor.setSetting6(cur.getString(cur.getColumnIndex("setting6")));
				monitor.setSetting7(cur.getString(cur.getColumnIndex("setting7")));
				monitor.setSetting8(cur.getString(cur.getColumnIndex("setting8")));
				monitor.setSetting9(cur.getString(cur.getColumnIndex("setting9")));
				monitor.setSetting10(cur.getString(cur.getColumnIndex("setting10")));
				
				monitor.setSetting11(cur.getString(cur.getColumnIndex("setting11")));
				monitor.setSetting12(cur.getString(cur.getColumnIndex("setting12")));
				monitor.setSetting13(cur.getString(cur.getColumnIndex("setting13")));
				monitor.setSetting14(cur.getString(cur.getColumnIndex("setting14")));
				monitor.setSetting15(cur.getString(cur.getColumnIndex("setting15")));
				monitor.setSetting16(cur.getString(cur.getColumnIndex("setting16")));
				monitor.setSetting17(cur.getString(cur.getColumnIndex("setting17")));
				monitor.setSetting18(cur.getString(cur.getColumnIndex("setting18")));
				
				monitor.setUnit1(cur.getInt(cur.getColumnIndex("unit1")));
				monitor.setUnit2(cur.getInt(cur.getColumnIndex("unit2")));
				monitor.setUnit3(cur.getInt(cur.getColumnIndex("unit3")));
				monitor.setUnit4(cur.getInt(cur.getColumnIndex("unit4")));
				monitor.setUnit5(cur.getInt(cur.getColumnIndex("unit5")));
				monitor.setUnit6(cur.getInt(cur.getColumnIndex("unit6")));
				monitor.setUnit7(cur.getInt(cur.getColumnIndex("unit7")));
				monitor.setUnit8(cur.getInt(cur.getColumnIndex("unit8")));
				
				monitor.setUnit9(cur.getInt(cur.getColumnIndex("unit9")));
				monitor.setUnit10(cur.getInt(cur.getColumnIndex("unit10")));
				monitor.setUnit11(cur.getInt(cur.getColumnIndex("unit11")));
				
				monitor.setUnit12(cur.getInt(cur.getColumnIndex("unit12")));
				monitor.setUnit13(cur.getInt(cur.getColumnIndex("unit13")));
				monitor.setUnit14(cur.getInt(cur.getColumnIndex("unit14")));
				monitor.setUnit15(cur.getInt(cur.getColumnIndex("unit15")));
				monitor.setUnit16(cur.getInt(cur.getColumnIndex("unit16")));
				monitor.setUnit17(cur.getInt(cur.getColumnIndex("unit17")));
				monitor.setUnit18(cur.getInt(cur.getColumnIndex("unit18")));		
				
				monitor.setStatus(cur.getInt(cur.getColumnIndex("status")));
				monitor.setPersonType(cur.getInt(cur.getColumnIndex("person_type")));
			}
			cur.close();
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:getMonitor(): ", e);
		}
		// On an exception the partly filled monitor is still returned, and the cursor is not
		// closed on that path.
		return monitor;
	}

	/**
	 * Returns "" for an id that is not in hardwareNames. The catch also turns a failure, such as
	 * the map not yet existing before getInstance, into "".
	 */
	public static String getHardwareName(final Integer i) {
		String name = "";
		try {
			if (hardwareNames.containsKey(i))
				name = hardwareNames.get(i);
		} catch (final Exception e) {}
		return name;
	}
	
	/**
	 * Static and unsynchronized. It closes the helper and clears instance, but the static maps,
	 * dbHelper reference and context_ stay in place until the next constructor run reassigns them.
	 */
	public static void close() {
		try {
			if (dbHelper != null) 
				dbHelper.close();
			// After this, the next getInstance builds a fresh DataStore, which reopens the
			// database helper and starts with empty caches.
			instance = null;
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:closeDatabase", e);
		}
	}

	/**
	 * Maps a hardware id to the monitor ids it feeds, sets each cached monitor active and saves it
	 * through putMonitor. Example: commType 19 activates monitors 4, 5 and 6, saving each in turn.
	 * Ids without a case, such as 16, 18 or 23, change nothing. Each monitors.get needs that id to
	 * be cached by selectPerson, or setActive is called on null.
	 */
	public final void activateMonitorsForType(int commType) {
		MeasurementType monitor = null;
		switch (commType) {
			case 0:
			case 17:
			case 27:
				// Ids 0, 17 and 27 share the single monitor 4.
				monitor = monitors.get(4);
				monitor.setActive(true);
				putMonitor(monitor, true);
				break;
				
			case 1:
			case 19:
				monitor = monitors.get(4);
				monitor.setActive(true);
				putMonitor(monitor, true);

				monitor = monitors.get(5);
				monitor.setActive(true);
				putMonitor(monitor, true);
				
				monitor = monitors.get(6);
				monitor.setActive(true);
				putMonitor(monitor, true);
				break;

			// Ids 2, 11, 12 and 15 share monitor 2; ids 9, 20 and 29 further down enable monitor 2
			// and monitor 1 together.
			case 2:
			case 11:
			case 12:
			case 15:
				monitor = monitors.get(2);
				monitor.setActive(true);
				putMonitor(monitor, true);
				break;
				
			case 3:	
			case 22:
				monitor = monitors.get(3);
				monitor.setActive(true);
				putMonitor(monitor, true);

				monitor = monitors.get(4);
				monitor.setActive(true);
				putMonitor(monitor, true);
				break;

			case 4:
			case 8:
			case 28:	
				monitor = monitors.get(1);
				monitor.setActive(true);
				putMonitor(monitor, true);
				break;
				
			case 5:
			case 6:
			case 7:
			case 14:
				monitor = monitors.get(0);
				monitor.setActive(true);
				putMonitor(monitor, true);
				break;
				
			case 9:	
			case 20:	
			case 29:	
				monitor = monitors.get(2);
				monitor.setActive(true);
				putMonitor(monitor, true);	
				
				monitor = monitors.get(1);
				monitor.setActive(true);
				putMonitor(monitor, true);			
				break;							
				
			case 10:	
				monitor = monitors.get(5);
				monitor.setActive(true);
				putMonitor(monitor, true);			
				break;			
				
			case 13:	
				monitor = monitors.get(8);
				monitor.setActive(true);
				putMonitor(monitor, true);			
				break;		
				
			// Monitor id 16 is cached only when monitorNames has at least 17 entries.
			case 21:	
				monitor = monitors.get(16);
				monitor.setActive(true);
				putMonitor(monitor, true);			
				break;						
		}
	}
	
	/**
	 * Unlike the cache lookups, this queries table_sensors directly and does not filter on
	 * person_id, so an active sensor row of any profile with communication_type 2 makes it return
	 * true. On error it returns false.
	 */
	public final synchronized boolean isBluetoothIncomingNeeded2() {
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		boolean state = false;
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_sensors");
			Formatter qb = new Formatter();
			qb.format("(%s = %d) AND (%s = %d)", "isActive", 1, "communication_type", 2);
			sb.appendWhere(qb.toString());

			final Cursor cur = sb.query(readDB, null, null, null, null, null, "sensor_id ASC");
			// Only the row count matters; no column is read.
			state = (cur.getCount()>0);
			cur.close();
		} catch (Exception e) {
			Log.e("MFC", "MFCData:isBluetoothIncomingNeeded(): ", e);
		}
		return state;
	}

	/**
	 * Reverse of the sensor-to-monitor mapping: returns true when any hardware id that feeds
	 * monitorId is cached and active. Example: monitorId 3 checks sensors 3 and 22 in that order
	 * and returns true at the first active one. Monitor ids 7, 10, 12, 14, 15, 17, 19 and any id
	 * without a case give false. containsKey guards each get, so a hardware id with no cached
	 * entry is skipped instead of dereferenced.
	 */
	public static boolean isDeviceActive(int monitorId) {
		switch (monitorId) {
			case 0:
				if (sensors.containsKey(5) && sensors.get(5).isActive())
					return true;
				if (sensors.containsKey(7) && sensors.get(7).isActive())
					return true;
				if (sensors.containsKey(6) && sensors.get(6).isActive())
					return true;
				break;
				
			case 1:
				if (sensors.containsKey(4) && sensors.get(4).isActive())
					return true;
				if (sensors.containsKey(8) && sensors.get(8).isActive())
					return true;
				if (sensors.containsKey(9) && sensors.get(9).isActive())
					return true;
				if (sensors.containsKey(20) && sensors.get(20).isActive())
					return true;
				if (sensors.containsKey(29) && sensors.get(29).isActive())
					return true;
				if (sensors.containsKey(28) && sensors.get(28).isActive())
					return true;
				break;
				
			case 2:
				if (sensors.containsKey(2) && sensors.get(2).isActive())
					return true;
				if (sensors.containsKey(11) && sensors.get(11).isActive())
					return true;
				if (sensors.containsKey(9) && sensors.get(9).isActive())
					return true;
				if (sensors.containsKey(15) && sensors.get(15).isActive())
					return true;
				break;
				
			case 3:
				if (sensors.containsKey(3) && sensors.get(3).isActive())
					return true;
				if (sensors.containsKey(22) && sensors.get(22).isActive())
					return true;
				break;
				
			// Monitor 4 has the longest list, twelve hardware ids, matching the cases that
			// activate monitor 4 in activateMonitorsForType and getMonitorsForSensor.
			case 4:
				if (sensors.containsKey(1) && sensors.get(1).isActive())
					return true;
				if (sensors.containsKey(19) && sensors.get(19).isActive())
					return true;
				if (sensors.containsKey(0) && sensors.get(0).isActive())
					return true;
				if (sensors.containsKey(27) && sensors.get(27).isActive())
					return true;
				if (sensors.containsKey(17) && sensors.get(17).isActive())
					return true;
				if (sensors.containsKey(3) && sensors.get(3).isActive())
					return true;
				if (sensors.containsKey(22) && sensors.get(22).isActive())
					return true;
				if (sensors.containsKey(9) && sensors.get(9).isActive())
					return true;
				if (sensors.containsKey(20) && sensors.get(20).isActive())
					return true;
				if (sensors.containsKey(29) && sensors.get(29).isActive())
					return true;
				if (sensors.containsKey(4) && sensors.get(4).isActive())
					return true;
				if (sensors.containsKey(8) && sensors.get(8).isActive())
					return true;
				break;
				
			case 5:
				if (sensors.containsKey(1) && sensors.get(1).isActive())
					return true;
				if (sensors.containsKey(19) && sensors.get(19).isActive())
					return true;
				if (sensors.containsKey(10) && sensors.get(10).isActive())
					return true;
				break;
				
			case 6:
				if (sensors.containsKey(1) && sensors.get(1).isActive())
					return true;
				if (sensors.containsKey(19) && sensors.get(19).isActive())
					return true;
				break;
				
			case 7:
				return false;
				
			case 8:
				// Cases 8 and 16 each depend on a single hardware id, 13 and 21 respectively.
				return sensors.containsKey(13) && sensors.get(13).isActive();
				
			case 9:
				if (sensors.containsKey(1) && sensors.get(1).isActive())
					return true;
				if (sensors.containsKey(19) && sensors.get(19).isActive())
					return true;
				if (sensors.containsKey(0) && sensors.get(0).isActive())
					return true;
				if (sensors.containsKey(27) && sensors.get(27).isActive())
					return true;
				if (sensors.containsKey(17) && sensors.get(17).isActive())
					return true;
				break;
				
			case 10:
			case 12:
			case 14:
			case 15:
			case 17:
			case 19:
				return false;
				
			case 16:
				return sensors.containsKey(21) && sensors.get(21).isActive();
				
			default:
				return false;
		}
		
		return false;
	}
	
	/**
	 * True as soon as any cached sensor, of any hardware id, reports isActive; false for an empty
	 * map.
	 */
	public static boolean hasActiveSensor() {
		for (final BluetoothDevice2 s : sensors.values()) {
			if (s.isActive())
				return true;
		}
		return false;
	}
	
	/**
	 * Same scan as hasActiveSensor, but it tests the cached device state for the value 4 instead
	 * of the active flag.
	 */
	public static boolean hasActiveSensorType() {
		for (final BluetoothDevice2 s : sensors.values()) {
			if (s.getState() == 4)
				return true;
		}
		return false;
	}
	
	/**
	 * Collects monitor ids whose cached settings are active. Iteration follows HashMap order, so
	 * callers must not rely on the ids being sorted.
	 */
	public static List<Integer> getActiveMonitorIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (MeasurementType t : monitors.values()) {
			if (t.isActive()) 
				ids.add(t.getMonitorId());
		}		
		return ids;
	}
	
	/**
	 * Returns the cached profile and does not query the database; it is null until selectPerson,
	 * reloadProfile or a single-profile getProfileCount has run.
	 */
	public static PersonProfile getProfile2() {
		return profile;
	}
	
	/**
	 * Changes only the id. It does not reload caches or touch shared preferences the way
	 * selectPerson does.
	 */
	public static void setPersonId(final int id_) {
		personId = id_;
	}
	
	public static int getPersonId() {
		return personId;
	}
	
	/**
	 * Loads one profile row by _id. The column-to-field pairing is shared with saveProfile and
	 * getAllProfiles2, each column going into the field of its name, and _id into the person id.
	 * saveProfile, selectProfileByName and getProfileCount use getPersonId as the profile id. An
	 * empty PersonProfile is returned when no row matches or on error.
	 */
	public final synchronized PersonProfile loadProfile(int personId) { 
		PersonProfile profile = new PersonProfile(); 
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_profile");
			// The id is formatted into the WHERE text with %d, so only an integer can reach the
			// SQL here.
			Formatter qb = new Formatter();
			qb.format("(%s = %d)", "_id", personId);
			sb.appendWhere(qb.toString());

			final Cursor cur = sb.query(readDB, null, null, null, null, null, null);
			if (cur.moveToFirst()) {
				profile.setPersonId(cur.getInt(cur.getColumnIndex("_id")));
				profile.setName(cur.getString(cur.getColumnIndex("username")));
				profile.setGender(cur.getInt(cur.getColumnIndex("gender")));
				Calendar cal = Calendar.getInstance();
				// birthdate is stored in epoch milliseconds, as saveProfile writes it; the
				// Calendar uses the device's default time zone.
				cal.setTimeInMillis(cur.getLong(cur.getColumnIndex("birthdate")));
				profile.setBirthDate(cal);	
				
				profile.setUnits(cur.getInt(cur.getColumnIndex("units")));
				// saveProfile puts height and weight as numbers; here they are read back as
				// strings and passed through AppUtil.stringToDouble.
				profile.setWeight(AppUtil.stringToDouble(cur.getString(cur.getColumnIndex("weight"))));
				profile.setHeight(AppUtil.stringToDouble(cur.getString(cur.getColumnIndex("height"))));
				
				// Boolean columns store 1 for true; any other value, including NULL (read as 0),
				// becomes false.
				profile.setEnabled(cur.getInt(cur.getColumnIndex("active")) == 1 ? true : false);
				profile.setFacebookActive(cur.getInt(cur.getColumnIndex("facebookActive")) == 1 ? true : false);
				profile.setAudioActive(cur.getInt(cur.getColumnIndex("audioActive")) == 1 ? true : false);
				profile.setAutostartActive(cur.getInt(cur.getColumnIndex("autostartActive")) == 1 ? true : false);
				profile.setBluetoothPermission(cur.getInt(cur.getColumnIndex("bluetoothPermission")) == 1 ? true : false);
				
				profile.setLanguage(cur.getInt(cur.getColumnIndex("language")));
				profile.setNotification(cur.getInt(cur.getColumnIndex("notification")));
				profile.setSeparator(cur.getInt(cur.getColumnIndex("separator")));
			}
			cur.close();
		} catch (final Exception e) {
			// On error the partly filled profile is returned, so callers cannot tell a failed read
			// from a missing row by the return value alone.
			Log.e("MFC", "MFCData:getProfile() ", e);
		}
		return profile;
	
	}

	/**
	 * Inserts a new profile or replaces an existing one. For a new profile, _id is left out so
	 * SQLite assigns it, and the new row id, narrowed to int, is returned. For an existing
	 * profile, getPersonId supplies _id and is returned. Any exception, including one from a
	 * null birth date, yields -1.
	 */
	public final synchronized int saveProfile(PersonProfile profile, boolean isNew) {
		final SQLiteDatabase writeDB = dbHelper.getReadableDatabase();
		int result = -1;
		try {
			final ContentValues values = new ContentValues();
			if (!isNew) {
				values.put("_id", profile.getPersonId());
			}
			values.put("username", profile.getName());
			values.put("gender", profile.getGender());
			values.put("units", profile.getUnits());
			// A null birth date throws here, before any database call, so the catch returns -1 and
			// nothing is written.
			values.put("birthdate", profile.getBirthDate().getTimeInMillis());	
			values.put("height", profile.getHeight());	
			values.put("weight", profile.getWeight());	
			
			values.put("active", profile.isEnabled() ? 1 : 0);
			values.put("facebookActive", profile.getFacebookActive() ? 1 : 0);
			values.put("audioActive", profile.isAudioActive() ? 1 : 0);
			values.put("autostartActive", profile.isAutostartActive() ? 1 : 0);
			values.put("bluetoothPermission", profile.isBluetoothPermission() ? 1 : 0);
			
			values.put("language", profile.getLanguage());
			values.put("notification", profile.getNotification());
			values.put("separator", profile.getSeparator());

			// insertOrThrow uses "_id" as the null-column hack; since _id is absent from values
			// for a new profile, SQLite picks the new row id.
			if (isNew) {
				result = (int)writeDB.insertOrThrow("table_profile", "_id", values);
			} else {
				// replaceOrThrow runs INSERT OR REPLACE with the caller's _id, so the returned id
				// is the caller's, not one read back from the database.
				writeDB.replaceOrThrow("table_profile", "_id", values);
				result = profile.getPersonId();
			}
		} catch (final Exception ex) {
			Log.e("MFC", "MFCData:setProfile(): ", ex);
			result = -1;
		}
		return result;
	}
	
	/**
	 * Counts every profile row. When exactly one exists it also loads that profile into the static
	 * profile and personId, without running selectPerson, so the other caches are left as they
	 * were. loadProfile is synchronized on this same instance, and Java's reentrant locking lets
	 * the nested call proceed.
	 */
	public final synchronized int getProfileCount() {
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		int count = 0;
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_profile");

			final Cursor cur = sb.query(readDB, null, null, null, null, null, null);
			count = cur.getCount();
			// With zero or two or more profiles nothing is selected here; the count alone is
			// returned.
			if (count == 1) {
				cur.moveToFirst();				
				profile = loadProfile(cur.getInt(cur.getColumnIndex("_id")));
				DataStore.personId = profile.getPersonId();
				
			}
			cur.close();
			if (AppConfig.DEBUG_MODE) 
				Log.w("MFC", "MFCData: getProfileCount: " + count);
		} catch (Exception e) {
			Log.e("MFC", "MFCData: getProfileCount : " + e.getMessage());
			// Any failure reports zero profiles, the same as an empty table.
			count = 0;
		}
		return count;
	}
	
	/**
	 * Delegates to DatabaseHelper.deleteDatabase; the static caches and the instance are left
	 * untouched.
	 */
	public static void initialize(final Context context) {
		DatabaseHelper.deleteDatabase(context);
	}
	
	/**
	 * Resolves the MAC to a cached sensor, then lists the cached monitors its hardware id feeds,
	 * using the same grouping as activateMonitorsForType. Example: a device with sensor id 3
	 * yields monitors 4 and 3 in that order. An unknown MAC or an unmapped id gives an empty list,
	 * and a monitor id not cached by selectPerson adds a null entry.
	 */
	public static List<MeasurementType> getMonitorsForSensor(String mac) {
		BluetoothDevice2 device = getSensorByMac(mac);
		List<MeasurementType> result = new ArrayList<MeasurementType>(20);
		if (device!=null) {
			switch (device.getSensorId()) {	
				case 0: 	
				case 17: 	
				case 27: {
					result.add(monitors.get(4));
					break;
				}
				case 1: 	
				case 19: {
					result.add(monitors.get(4));
					result.add(monitors.get(5));
					result.add(monitors.get(6));
					break;
				}
				case 2:
				case 11:
				case 12:
				case 15: {
					result.add(monitors.get(2));
					break;
				}
				case 3:	
				case 22: {
					result.add(monitors.get(4));
					result.add(monitors.get(3));
					break;
				}
				case 4: 
				case 8: {
					result.add(monitors.get(1));
					break;
				}
				case 5:
				case 6:
				case 7:
				case 14: {
					result.add(monitors.get(0));
					break;
				}
				case 9:
				case 20:
				case 29: {
					result.add(monitors.get(1));
					result.add(monitors.get(2));
					break;				
				}
				case 10: {
					result.add(monitors.get(5));
					break;
				}
				case 13: {
					result.add(monitors.get(8));
					break;
				}
				case 21: {
					result.add(monitors.get(16));
					break;
				}	
				case 28: {
					result.add(monitors.get(1));
					break;
				}
				default:
					break;
			}
		}
		return result;
	}
	
	/**
	 * Compares MAC addresses with colons removed and letters case-folded, so "AA:BB:CC:DD:EE:FF"
	 * matches "aabbccddeeff". Returns the first hit in HashMap order, or null. A cached sensor
	 * whose MAC is null, or a null argument, throws NullPointerException.
	 */
	public static BluetoothDevice2 getSensorByMac(String mac) {
		 for(BluetoothDevice2 k : sensors.values()){
			 if (k.getMacAddress().replace(":", "").equalsIgnoreCase(mac.replace(":", "")))
				 return k;
		 }
		 return null;		
	}
	
	/**
	 * Names come in the row order of the unsorted profile query; an empty table gives an empty
	 * list.
	 */
	public final List<String> getProfileNames() {
		List<PersonProfile> profiles = getAllProfiles2();
		List<String> names = new ArrayList<String>(5);
		for (PersonProfile p : profiles) {
			names.add(p.getName());
		}
		return names;
	}

	/**
	 * Same column mapping as loadProfile, except that birthdate is not read, so each listed
	 * profile keeps the birth date PersonProfile gets on construction.
	 */
	public final synchronized List<PersonProfile> getAllProfiles2() {
		List<PersonProfile> profiles = new ArrayList<PersonProfile>();
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_profile");
			final Cursor cur = sb.query(readDB, null, null, null, null, null, null);
			if (cur.moveToFirst()) {
				do {
					PersonProfile profile = new PersonProfile(); 	
					
					profile.setPersonId(cur.getInt(cur.getColumnIndex("_id")));
					profile.setName(cur.getString(cur.getColumnIndex("username")));
					profile.setGender(cur.getInt(cur.getColumnIndex("gender")));
					
					profile.setUnits(cur.getInt(cur.getColumnIndex("units")));
					profile.setWeight(AppUtil.stringToDouble(cur.getString(cur.getColumnIndex("weight"))));
					profile.setHeight(AppUtil.stringToDouble(cur.getString(cur.getColumnIndex("height"))));
					profile.setEnabled(cur.getInt(cur.getColumnIndex("active")) == 1 ? true : false);
					profile.setFacebookActive(cur.getInt(cur.getColumnIndex("facebookActive")) == 1 ? true : false);
					profile.setAudioActive(cur.getInt(cur.getColumnIndex("audioActive")) == 1 ? true : false);
					profile.setAutostartActive(cur.getInt(cur.getColumnIndex("autostartActive")) == 1 ? true : false);
					profile.setBluetoothPermission(cur.getInt(cur.getColumnIndex("bluetoothPermission")) == 1 ? true : false);
					profile.setLanguage(cur.getInt(cur.getColumnIndex("language")));
					profile.setNotification(cur.getInt(cur.getColumnIndex("notification")));
					profile.setSeparator(cur.getInt(cur.getColumnIndex("separator")));
					
					profiles.add(profile);
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (final Exception e) {
			// On error the profiles read before the failure are still returned.
			Log.e("MFC", "MFCData:getAllProfiles() ", e);
		}
		return profiles;
	
	}
	
	/**
	 * Cache lookup only; returns null for a hardware id that selectPerson or putSensor never
	 * stored.
	 */
	public static BluetoothDevice2 getSensor2(int sensorId) {
		return sensors.get(sensorId);
	}
	
	/**
	 * Updates only the cached object. Nothing is written to the database, so the status is lost on
	 * the next selectPerson unless the monitor is saved elsewhere.
	 */
	public static void setMonitorStatus2(final int monitorId,final  int status) {
		if (monitors.containsKey(monitorId)) {
			MeasurementType monitor = monitors.get(monitorId);
			monitor.setStatus(status);
			// The remove is followed by a put of the same object under the same key, so the net
			// effect is the setStatus call above.
			monitors.remove(Integer.valueOf(monitorId));
			monitors.put(monitorId, monitor);
		} else {
			Log.e("MFC", "MFCData: setMonitorStatus() monitor not in hashmap");
		}	
	}
	
	/**
	 * Returns the live cached object; changing it changes what every other reader of the monitors
	 * map sees.
	 */
	public static MeasurementType getMonitor2(int monitorId) {
		return monitors.get(monitorId);
	}
	
	/**
	 * Builds the person-and-monitor WHERE clause for loadMonitor; both ids go through %d, so only
	 * integers reach the SQL.
	 */
	private synchronized MeasurementType loadMonitorById(final int personId, final int monitorId) {
		final Formatter qb = new Formatter();
		qb.format("(%s = %d) AND (%s = %d)", "person_id", personId, "monitor_id", monitorId);
		return loadMonitor(personId, monitorId, qb);
	}
	
	/**
	 * Returns the live static map itself, not a copy, so callers that add or remove entries change
	 * the shared cache.
	 */
	public static HashMap<Integer, BluetoothDevice2> getSensors() {
		return sensors;
	}

	public static PatientRecord getServer2(int serverId) {
		return servers.get(serverId);
	}
	
	/**
	 * Exposes the live monitors map, the same object activateMonitorsForType and putMonitor
	 * modify.
	 */
	public static HashMap<Integer, MeasurementType> getMonitorMap() {
		return monitors;
	}

	/**
	 * Returns the cached latest reading, or null for a monitor id outside the range selectPerson
	 * fills.
	 */
	public static Reading getReading(final int monitorId) {
		return readings.get(monitorId);
	}
	
	/**
	 * Inserts or updates a list item.
	 */
	public final synchronized SessionSettings addListItem2(SessionSettings L, boolean isNew) {
		final SQLiteDatabase writeDB = dbHelper.getReadableDatabase();
		try {
			// Column names mirror the getters one to one, and getListItems2, getListItem and
			// searchListItem read the same columns back.
			final ContentValues values = new ContentValues();
			values.put("person_id", L.getPersonId());
			values.put("monitor_id", L.getMonitorId());
			
			values.put("custom_id", L.getCustomId());
			
			values.put("externalid", L.getExternalId());
			values.put("versionstamp", L.getVersionStamp());
			values.put("description", L.getDescription());
			values.put("details", L.getDetails());
			
			values.put("active", L.isActive() ? 1 : 0);
			values.put("deletable", L.isDeletable() ? 1 : 0);

			values.put("heartrate_max", L.getHeartRateMax());
			values.put("heartrate_target", L.getHeartRateTarget());
			values.put("duration", L.getDuration());
			values.put("distance", L.getDistance());
			values.put("steps", L.getSteps());
			values.put("calories", L.getCalories());

			// All four date getters must return non-null Calendars; a null throws, the catch logs
			// it and L comes back unsaved with its id unchanged.
			values.put("medication_startdate", L.getMedicationStartDate().getTimeInMillis()); 	
			values.put("medication_enddate", L.getMedicationEndDate().getTimeInMillis());	
			values.put("date_prescribed", L.getDatePrescribed().getTimeInMillis());	
			values.put("prescription_expiration", L.getPrescriptionExpiration().getTimeInMillis());
			
			values.put("prescription_code", L.getPrescriptionCode());
			values.put("prescribed_amount", L.getPrescribedAmount());		
			values.put("prescribed_by", L.getPrescribedBy());
			values.put("refills", L.getRefills());
			
			values.put("strength", L.getStrength());
			values.put("dose", L.getDose());   		
			values.put("strength_code", L.getStrengthCode());
			values.put("dose_code", L.getDoseCode());
			
			values.put("frequency", L.getFrequency());	
			values.put("medication_routecode", L.getMedicationRouteCode());
			values.put("medication_indication", L.getMedicationIndication());
			values.put("generic_name", L.getGenericName());
			values.put("days_supply", L.getDaysSupply());
			values.put("substitution_code", L.getSubstitutionCode());		
			values.put("instructions", L.getInstructions());
				
			if (isNew) {
				// SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so
				// a failed insert leaves L with id -1.
				final long row = writeDB.insert("table_listitems", null, values);
				L.setId((int) row);
			} else {
				// For an existing item the row is located by L's _id; if no row has that id,
				// nothing is updated and no error is raised.
				writeDB.update("table_listitems", values, "_id=?", new String[] {Integer.valueOf(L.getId()).toString()});				
			}
		} catch (final Exception e) {
			Log.e("MFC", "MFCData: addOrUpdateListItem(): ", e);
		}
		return L;
	}
	
	/**
	 * Searches only the current person's list items for monitor 9. There is no break, so with
	 * duplicate descriptions the id of the last match in description order is returned; -1 means
	 * no case-insensitive match.
	 */
	public final int getListItemIdByDescription(final String desc) {
		int id = -1;
		for (SessionSettings L : getListItems2(personId, 9)) {
			if (L.getDescription().equalsIgnoreCase(desc))
				id = L.getId();
		}	
		return id;
	}
	
	/**
	 * Despite its name, sensorId is compared with the person_id column. Returns the first
	 * description containing searchMe after trimming, in case-insensitive order, or an empty
	 * SessionSettings when nothing matches. Static and unsynchronized, unlike getListItems2.
	 */
	public static SessionSettings searchListItem(int sensorId, final String searchMe) {
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();		
		SessionSettings L = new SessionSettings();
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_listitems");
			// sensorId is an int concatenated into the SQL text, while the user-supplied search
			// term travels as a bound ? parameter.
			String sql = "SELECT DISTINCT * FROM table_listitems" 
					+ " WHERE (person_id = " + sensorId + ")" 
					+ " AND (description LIKE ?)" 
					+ " ORDER BY description COLLATE NOCASE ASC;";
			// Wrapping the trimmed term in % turns LIKE into a substring match; for example " asp
			// " becomes "%asp%" and matches "Aspirin" under SQLite's case-insensitive ASCII LIKE.
			final Cursor cur = readDB.rawQuery(sql, new String[] {"%" + searchMe.trim() + "%"});
			if (cur.moveToFirst()) {
				L.setId(cur.getInt(cur.getColumnIndex("_id")));
				L.setPersonId(cur.getInt(cur.getColumnIndex("person_id")));
				L.setMonitorId(cur.getInt(cur.getColumnIndex("monitor_id")));
				
				L.setCustomId(cur.getInt(cur.getColumnIndex("custom_id")));

				L.setExternalId(cur.getString(cur.getColumnIndex("externalid")));
				L.setVersionStamp(cur.getString(cur.getColumnIndex("versionstamp")));	
				L.setDescription(cur.getString(cur.getColumnIndex("description")));	
				L.setDetails(cur.getString(cur.getColumnIndex("details")));
				
				L.setActive(cur.getInt(cur.getColumnIndex("active")) == 1 ? true : false);
				L.setDeletable(cur.getInt(cur.getColumnIndex("deletable")) == 1 ? true : false);

				L.setHeartRateMax(cur.getInt(cur.getColumnIndex("heartrate_max")));
				L.setHeartRateTarget(cur.getInt(cur.getColumnIndex("heartrate_target")));
				L.setDuration(cur.getInt(cur.getColumnIndex("duration")));
				L.setDistance(cur.getInt(cur.getColumnIndex("distance")));
				L.setSteps(cur.getInt(cur.getColumnIndex("steps")));
				L.setCalories(cur.getInt(cur.getColumnIndex("calories")));
				
				L.setMedicationStartDate(AppUtil.calendarFromMillis(cur.getLong(cur
						.getColumnIndex("medication_startdate"))));
				L.setMedicationEndDate(AppUtil.calendarFromMillis(cur.getLong(cur
						.getColumnIndex("medication_enddate"))));
				L.setDatePrescribed(AppUtil.calendarFromMillis(cur.getLong(cur
						.getColumnIndex("date_prescribed"))));
				L.setPrescriptionExpiration(AppUtil.calendarFromMillis(cur.getLong(cur
						.getColumnIndex("prescription_expiration"))));
				L.setPrescriptionCode(cur.getInt(cur.getColumnIndex("prescription_code")));
				L.setPrescribedAmount(cur.getString(cur.getColumnIndex("prescribed_amount")));
				L.setPrescribedBy(cur.getString(cur.getColumnIndex("prescribed_by")));
				L.setRefills(cur.getInt(cur.getColumnIndex("refills")));
				L.setStrength(cur.getDouble(cur.getColumnIndex("strength")));
				L.setStrengthCode(cur.getInt(cur.getColumnIndex("strength_code")));
				L.setDose(cur.getDouble(cur.getColumnIndex("dose")));
				L.setDoseCode(cur.getInt(cur.getColumnIndex("dose_code")));
				L.setMedicationRouteCode(cur.getInt(cur.getColumnIndex("medication_routecode")));
				L.setFrequency(cur.getString(cur.getColumnIndex("frequency")));
				L.setMedicationIndication(cur.getString(cur.getColumnIndex("medication_indication")));	
				L.setGenericName(cur.getString(cur.getColumnIndex("generic_name")));			
				L.setDaysSupply(cur.getInt(cur.getColumnIndex("days_supply")));
				L.setSubstitutionCode(cur.getString(cur.getColumnIndex("substitution_code")));			
				L.setInstructions(cur.getString(cur.getColumnIndex("instructions")));
			}
			cur.close();
		 } catch (final Exception e) {
			Log.e("MFC", "MFCData: getListItems() ", e);
		}
		return L;
	}
	
	/**
	 * List items of a person and monitor, ordered by description.
	 */
	public final synchronized List<SessionSettings> getListItems2(final int sensorId, final int monitorId) {
		final List<SessionSettings> list = new ArrayList<SessionSettings>();
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_listitems");
			Formatter qb = new Formatter();
			// sensorId is matched against person_id, as in searchListItem and getListItem.
			qb.format("(%s = %d) AND (%s = %d)", "person_id", sensorId, "monitor_id", monitorId);
			sb.appendWhere(qb.toString());
			final Cursor cur = sb.query(readDB, null, null, null, null, null, "description ASC");
			if (cur.moveToFirst()) {
				do {
					SessionSettings L = new SessionSettings();
					L.setId(cur.getInt(cur.getColumnIndex("_id")));					
					L.setPersonId(cur.getInt(cur.getColumnIndex("person_id")));
					L.setMonitorId(cur.getInt(cur.getColumnIndex("monitor_id")));
					
					L.setCustomId(cur.getInt(cur.getColumnIndex("custom_id")));
					
					L.setExternalId(cur.getString(cur.getColumnIndex("externalid")));
					L.setVersionStamp(cur.getString(cur.getColumnIndex("versionstamp")));	
					L.setDescription(cur.getString(cur.getColumnIndex("description")));	
					L.setDetails(cur.getString(cur.getColumnIndex("details")));
					
					L.setActive(cur.getInt(cur.getColumnIndex("active")) == 1 ? true : false);
					L.setDeletable(cur.getInt(cur.getColumnIndex("deletable")) == 1 ? true : false);

					L.setHeartRateMax(cur.getInt(cur.getColumnIndex("heartrate_max")));
					L.setHeartRateTarget(cur.getInt(cur.getColumnIndex("heartrate_target")));
					L.setDuration(cur.getInt(cur.getColumnIndex("duration")));
					L.setDistance(cur.getInt(cur.getColumnIndex("distance")));
					L.setSteps(cur.getInt(cur.getColumnIndex("steps")));
					L.setCalories(cur.getInt(cur.getColumnIndex("calories")));
					
					L.setMedicationStartDate(AppUtil.calendarFromMillis(cur.getLong(cur
							.getColumnIndex("medication_startdate"))));
					L.setMedicationEndDate(AppUtil.calendarFromMillis(cur.getLong(cur
							.getColumnIndex("medication_enddate"))));
					L.setDatePrescribed(AppUtil.calendarFromMillis(cur.getLong(cur
							.getColumnIndex("date_prescribed"))));
					L.setPrescriptionExpiration(AppUtil.calendarFromMillis(cur.getLong(cur
							.getColumnIndex("prescription_expiration"))));
					L.setPrescriptionCode(cur.getInt(cur.getColumnIndex("prescription_code")));
					L.setPrescribedAmount(cur.getString(cur.getColumnIndex("prescribed_amount")));
					L.setPrescribedBy(cur.getString(cur.getColumnIndex("prescribed_by")));
					L.setRefills(cur.getInt(cur.getColumnIndex("refills")));
					L.setStrength(cur.getDouble(cur.getColumnIndex("strength")));
					L.setDose(cur.getDouble(cur.getColumnIndex("dose")));
					L.setStrengthCode(cur.getInt(cur.getColumnIndex("strength_code")));
					L.setDoseCode(cur.getInt(cur.getColumnIndex("dose_code")));
					L.setMedicationRouteCode(cur.getInt(cur.getColumnIndex("medication_routecode")));
					L.setFrequency(cur.getString(cur.getColumnIndex("frequency")));
					L.setMedicationIndication(cur.getString(cur.getColumnIndex("medication_indication")));	
					L.setGenericName(cur.getString(cur.getColumnIndex("generic_name")));			
					L.setDaysSupply(cur.getInt(cur.getColumnIndex("days_supply")));
					L.setSubstitutionCode(cur.getString(cur.getColumnIndex("substitution_code")));			
					L.setInstructions(cur.getString(cur.getColumnIndex("instructions")));
					
					list.add(L);
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (final Exception e) {
			Log.e("MFC", "MFCData: getListItems() ", e);
		}
		return list;
	}
	
	/**
	 * Display names of a person's list items; built-in workout codes use their localized names.
	 */
	public final String[] getListItemNames(final int personId, final int monitorId) {
		// Walks the items in the description order of getListItems2 and returns one name per item,
		// so index i of the result lines up with item i of that list.
		List<SessionSettings> items = getListItems2(personId, monitorId);
		List<String> names = new ArrayList<String>();
		for (SessionSettings L : items) {
			String name;
			// Custom ids 100 to 108 take a localized string resource, for example 103 gives
			// R.string.workout_rowing; any other id falls back to the stored description. Each
			// name is trimmed before it is added.
			switch (L.getCustomId()) {
				case 100:
					name = context_.getString(R.string.workout_walking);
					break;
				case 101:
					name = context_.getString(R.string.workout_running);
					break;
				case 102:
					name = context_.getString(R.string.workout_cycling);
					break;
				case 103:
					name = context_.getString(R.string.workout_rowing);
					break;
				case 104:
					name = context_.getString(R.string.workout_treadmill);
					break;
				case 105:
					name = context_.getString(R.string.workout_weights);
					break;
				case 106:
					name = context_.getString(R.string.workout_swimming);
					break;
				case 107:
					name = context_.getString(R.string.workout_elliptical);
					break;
				case 108:
					name = context_.getString(R.string.activity_tracker);
					break;
				default:
					name = L.getDescription();
					break;
			}
			names.add(name.trim());
		}
		return names.toArray(new String[0]);
	}
	
	/**
	 * Reads one list item by _id, restricted to person_id = sensorId, so an item belonging to
	 * another person is not returned. A miss or an error yields an empty SessionSettings.
	 */
	public static SessionSettings getListItem(int sensorId, final int tobaccoId) {
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();		
		SessionSettings L = new SessionSettings();
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_listitems");
			Formatter qb = new Formatter();
			
			qb.format("(%s = %d) AND (%s = %d)", "person_id", sensorId, "_id", tobaccoId);
			
			sb.appendWhere(qb.toString());
			final Cursor cur = sb.query(readDB, null, null, null, null, null, "description ASC");
			if (cur.moveToFirst()) {
				L.setId(cur.getInt(cur.getColumnIndex("_id")));
				L.setPersonId(cur.getInt(cur.getColumnIndex("person_id")));
				L.setMonitorId(cur.getInt(cur.getColumnIndex("monitor_id")));
				
				L.setCustomId(cur.getInt(cur.getColumnIndex("custom_id")));

				L.setExternalId(cur.getString(cur.getColumnIndex("externalid")));
				L.setVersionStamp(cur.getString(cur.getColumnIndex("versionstamp")));	
				L.setDescription(cur.getString(cur.getColumnIndex("description")));	
				L.setDetails(cur.getString(cur.getColumnIndex("details")));
				
				L.setActive(cur.getInt(cur.getColumnIndex("active")) == 1 ? true : false);
				L.setDeletable(cur.getInt(cur.getColumnIndex("deletable")) == 1 ? true : false);

				L.setHeartRateMax(cur.getInt(cur.getColumnIndex("heartrate_max")));
				L.setHeartRateTarget(cur.getInt(cur.getColumnIndex("heartrate_target")));
				L.setDuration(cur.getInt(cur.getColumnIndex("duration")));
				L.setDistance(cur.getInt(cur.getColumnIndex("distance")));
				L.setSteps(cur.getInt(cur.getColumnIndex("steps")));
				L.setCalories(cur.getInt(cur.getColumnIndex("calories")));
				L.setMedicationStartDate(AppUtil.calendarFromMillis(cur.getLong(cur
						.getColumnIndex("medication_startdate")))); 	
				L.setMedicationEndDate(AppUtil.calendarFromMillis(cur.getLong(cur
						.getColumnIndex("medication_enddate"))));	
				L.setDatePrescribed(AppUtil.calendarFromMillis(cur.getLong(cur
						.getColumnIndex("date_prescribed"))));	
				L.setPrescriptionExpiration(AppUtil.calendarFromMillis(cur.getLong(cur
						.getColumnIndex("prescription_expiration"))));		
				L.setPrescriptionCode(cur.getInt(cur
						.getColumnIndex("prescription_code")));	
				L.setPrescribedAmount(cur.getString(cur
						.getColumnIndex("prescribed_amount")));		
				L.setPrescribedBy(cur.getString(cur
						.getColumnIndex("prescribed_by")));
				L.setRefills(cur.getInt(cur
						.getColumnIndex("refills")));				
				L.setStrength(cur.getDouble(cur
						.getColumnIndex("strength")));
				L.setStrengthCode(cur.getInt(cur
						.getColumnIndex("strength_code")));		
				L.setDose(cur.getDouble(cur
						.getColumnIndex("dose")));   					
				L.setDoseCode(cur.getInt(cur
						.getColumnIndex("dose_code")));
				L.setMedicationRouteCode(cur.getInt(cur
						.getColumnIndex("medication_routecode")));	
				L.setFrequency(cur.getString(cur
						.getColumnIndex("frequency")));						
				L.setMedicationIndication(cur.getString(cur
						.getColumnIndex("medication_indication")));	
				L.setGenericName(cur.getString(cur
						.getColumnIndex("generic_name")));			
				L.setDaysSupply(cur.getInt(cur
						.getColumnIndex("days_supply")));	
				L.setSubstitutionCode(cur.getString(cur
						.getColumnIndex("substitution_code")));			
				L.setInstructions(cur.getString(cur
						.getColumnIndex("instructions")));			
			}
			cur.close();
		} catch (final Exception e) {
			Log.e("MFC", "MFCData: getListItems() ", e);
		}
		return L;
	}

	/**
	 * Selects the first profile whose name matches case-insensitively. If none matches, profile id
	 * 1 is selected even if no such profile exists, and selectPerson then loads empty objects for
	 * it.
	 */
	public final void selectProfileByName(String profileName) {
		int profileId = 1;
		for (PersonProfile p : getAllProfiles2()) {
			if (p.getName().equalsIgnoreCase(profileName)) {
				profileId = p.getPersonId();
				break;
			}
		}
		// Runs the full cache reload, writes the id to preferences and resets the speech language.
		selectPerson(profileId);	
	}

	/**
	 * Deletes by _id only; an item whose id was never set, or a repeated delete, removes nothing
	 * and does not throw.
	 */
	public final synchronized void deleteListItem2(final SessionSettings L) {
		final SQLiteDatabase writeDB = dbHelper.getWritableDatabase();
		try {
			final int row = writeDB.delete("table_listitems", "_id = ?", new String[] {Integer
					.valueOf(L.getId()).toString()});
			if (AppConfig.DEBUG_MODE)
				Log.w("MFC", "MFCData: deleteListItem : " + row);
		} catch (final Exception e) {
			Log.e("MFC", "MFCData: deleteListItem() : ", e);
		}
	}

	/**
	 * Central reading query used by getReadingsInRange, getReadingsForMonitor and
	 * getReadingsByServer. It filters by person and monitor, optionally by an inclusive date_time
	 * range and a server upload flag, sorts by date_time, limits rows through maxRows (null means
	 * no limit) and can keep only readings whose time of day falls in a window.
	 */
	public final synchronized List<Reading> getReadings2(final int personId, final int monitorId,
			final int direction, final String maxRows, final long startDate, final long endDate,
			final boolean isBetween, final boolean getTimeRange, final String startTime,
			final String endTime, final String serverId, final boolean isServerReading) {
		final List<Reading> R = new ArrayList<Reading>();
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_readings");
			Formatter qb = new Formatter();
			// Both bounds are inclusive. Example: person 7, monitor 2, start 1000 and end 2000
			// give "(person_id = 7) AND (monitor_id = 2) AND (date_time >= 1000) AND (date_time <=
			// 2000)".
			if (isBetween) {
				qb.format("(%s = %d) AND (%s = %d) AND (%s >= %d) AND (%s <= %d)",
						"person_id", personId, "monitor_id", monitorId,
						"date_time", startDate, "date_time", endDate);
			} else {
				qb.format("(%s = %d) AND (%s = %d)", "person_id",
						personId, "monitor_id", monitorId);
			}
			
			// optional filter on a server's upload flag
			Formatter sqb = new Formatter();
			if (serverId != null) {
				// A non-numeric serverId throws NumberFormatException, caught below, so the call
				// returns an empty list. Ids other than 1, 2, 3, 4 and 6 add no filter at all.
				switch (Integer.parseInt(serverId)) {
					case 1: {
						sqb.format(" AND (%s = %d)", "server_fatsecret", isServerReading ? 1:0);
						break;
					}
					case 2: {
						sqb.format(" AND (%s = %d)", "server_healthvault", isServerReading ? 1:0);
						break;
					}
					case 3: {
						sqb.format(" AND (%s = %d)", "server_fitbit", isServerReading ? 1:0);
						break;
					}
					case 4: {
						sqb.format(" AND (%s = %d)", "server_tmed", isServerReading ? 1:0);
						break;
					}
					case 6: {
						sqb.format(" AND (%s = %d)", "server_withings", isServerReading ? 1:0);
						break;
					}			
				}
			}
			
			// The upload-flag fragment starts with " AND", so it can only follow the person and
			// monitor condition. Example: serverId "4" with isServerReading true appends " AND
			// (server_tmed = 1)".
			sb.appendWhere(qb.toString() + sqb.toString());
			// direction 1 sorts newest first and any other value oldest first; maxRows is passed
			// as the LIMIT string.
			final Cursor cur = sb.query(readDB, null, null, null, null, null, 
					(direction == 1) ? "date_time DESC" : "date_time ASC", maxRows);
			
			if (cur.moveToFirst()) {
				do {
					final Reading data = new Reading();
					
					data.setId(cur.getInt(cur.getColumnIndex("_id")));
					data.setPersonId(cur.getInt(cur.getColumnIndex("person_id")));
					data.setMonitorId(cur.getInt(cur.getColumnIndex("monitor_id")));
					data.setSensorId(cur.getInt(cur.getColumnIndex("sensor_id")));
					
					data.setExternalId(cur.getString(cur.getColumnIndex("external_id")));
					data.setManual(cur.getInt(cur.getColumnIndex("is_manual")) == 1);
					data.setReading1(cur.getString(cur.getColumnIndex("reading1")));
					data.setReading2(cur.getString(cur.getColumnIndex("reading2")));
					data.setReading3(cur.getString(cur.getColumnIndex("reading3")));
					data.setReading4(cur.getString(cur.getColumnIndex("reading4")));				
					data.setReading5(cur.getString(cur.getColumnIndex("reading5")));
					data.setReading6(cur.getString(cur.getColumnIndex("reading6")));
					data.setReading7(cur.getString(cur.getColumnIndex("reading7")));
					data.setReading8(cur.getString(cur.getColumnIndex("reading8")));
					data.setReading9(cur.getString(cur.getColumnIndex("reading9")));
					data.setReading10(cur.getString(cur.getColumnIndex("reading10")));
					data.setReading11(cur.getString(cur.getColumnIndex("reading11")));
					data.setReading12(cur.getString(cur.getColumnIndex("reading12")));
					data.setReading13(cur.getString(cur.getColumnIndex("reading13")));
					data.setReading14(cur.getString(cur.getColumnIndex("reading14")));
					data.setReading15(cur.getString(cur.getColumnIndex("reading15")));
					data.setReading16(cur.getString(cur.getColumnIndex("reading16")));
					data.setReading17(cur.getString(cur.getColumnIndex("reading17")));
					data.setReading18(cur.getString(cur.getColumnIndex("reading18")));
					data.setReading19(cur.getString(cur.getColumnIndex("reading19")));
					data.setReading20(cur.getString(cur.getColumnIndex("reading20")));
					
					data.setUnit1(cur.getInt(cur.getColumnIndex("unit1")));							
					data.setUnit2(cur.getInt(cur.getColumnIndex("unit2")));							
					data.setUnit3(cur.getInt(cur.getColumnIndex("unit3")));							
					data.setUnit4(cur.getInt(cur.getColumnIndex("unit4")));							
					data.setUnit5(cur.getInt(cur.getColumnIndex("unit5")));							
					data.setUnit6(cur.getInt(cur.getColumnIndex("unit6")));							
					data.setUnit7(cur.getInt(cur.getColumnIndex("unit7")));							
					data.setUnit8(cur.getInt(cur.getColumnIndex("unit8")));							
					data.setUnit9(cur.getInt(cur.getColumnIndex("unit9")));	
					data.setUnit10(cur.getInt(cur.getColumnIndex("unit10")));	
					
					data.setServerFatsecret(cur.getInt(cur.getColumnIndex("server_fatsecret")) == 1);									
					data.setServerFitbit(cur.getInt(cur.getColumnIndex("server_fitbit")) == 1);
					data.setServerWithings(cur.getInt(cur.getColumnIndex("server_withings")) == 1);									
					data.setServerHealthVault(cur.getInt(cur.getColumnIndex("server_healthvault")) == 1);
					data.setServerTmed(cur.getInt(cur.getColumnIndex("server_tmed")) == 1);	
					data.setDateTime(AppUtil.calendarFromMillis(cur
							.getLong(cur.getColumnIndex("date_time"))));
					data.setCategory(cur.getInt(cur.getColumnIndex("category")));
					data.setRemark(cur.getInt(cur.getColumnIndex("remark")));
					data.setNote(cur.getString(cur.getColumnIndex("note")));
					data.setAssessment(cur.getString(cur.getColumnIndex("assesment")));			
					data.setQuestion1(cur.getString(cur.getColumnIndex("question1")));									
					data.setQuestion2(cur.getString(cur.getColumnIndex("question2")));									
					data.setQuestion3(cur.getString(cur.getColumnIndex("question3")));									
					data.setQuestion4(cur.getString(cur.getColumnIndex("question4")));									
					data.setQuestion5(cur.getString(cur.getColumnIndex("question5")));									
					data.setQuestion6(cur.getString(cur.getColumnIndex("question6")));	
					data.setQuestion7(cur.getString(cur.getColumnIndex("question7")));	
					data.setQuestion8(cur.getString(cur.getColumnIndex("question8")));	
					data.setQuestion9(cur.getString(cur.getColumnIndex("question9")));	
					data.setQuestion10(cur.getString(cur.getColumnIndex("question10")));		
					data.setQuestion11(cur.getString(cur.getColumnIndex("question11")));
					data.setQuestion12(cur.getString(cur.getColumnIndex("question12")));									
					data.setQuestion13(cur.getString(cur.getColumnIndex("question13")));									
					data.setQuestion14(cur.getString(cur.getColumnIndex("question14")));									
					data.setQuestion15(cur.getString(cur.getColumnIndex("question15")));									
					
					data.setAnswer1(cur.getString(cur.getColumnIndex("answer1")));									
					data.setAnswer2(cur.getString(cur.getColumnIndex("answer2")));									
					data.setAnswer3(cur.getString(cur.getColumnIndex("answer3")));									
					data.setAnswer4(cur.getString(cur.getColumnIndex("answer4")));									
					data.setAnswer5(cur.getString(cur.getColumnIndex("answer5")));									
					data.setAnswer6(cur.getString(cur.getColumnIndex("answer6")));	
					data.setAnswer7(cur.getString(cur.getColumnIndex("answer7")));	
					data.setAnswer8(cur.getString(cur.getColumnIndex("answer8")));	
					data.setAnswer9(cur.getString(cur.getColumnIndex("answer9")));	
					data.setAnswer10(cur.getString(cur.getColumnIndex("answer10")));	
					data.setAnswer11(cur.getString(cur.getColumnIndex("answer11")));		
					data.setAnswer12(cur.getString(cur.getColumnIndex("answer12")));
					data.setAnswer13(cur.getString(cur.getColumnIndex("answer13")));									
					data.setAnswer14(cur.getString(cur.getColumnIndex("answer14")));									
					data.setAnswer15(cur.getString(cur.getColumnIndex("answer15")));
					
					data.setBioDataFile(cur.getString(cur.getColumnIndex("bio_data_file")));									
					data.setBioDataSize((long) cur.getInt(cur.getColumnIndex("bio_data_size")));									
					data.setBioDataFirstReading(cur.getLong(cur.getColumnIndex("bio_data_first_reading")));									
					data.setBioDataLastReading(cur.getLong(cur.getColumnIndex("bio_data_last_reading")));									
										
					// The time-of-day filter runs after the SQL limit, so with both maxRows and
					// getTimeRange set, fewer than maxRows readings may come back. Each reading's
					// local time is formatted as HH:mm with Locale.US, e.g. "07:30", and
					// AppUtil.isTimeInRange decides against startTime and endTime.
					if (getTimeRange) {
						String ts = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).format(data.getDateTime().getTime());
						if (AppUtil.isTimeInRange(ts, startTime, endTime) ) {
							R.add(data);
						}	
					} else {
						R.add(data);
					}
				} while (cur.moveToNext());
			}
			cur.close();
			// The Formatters are closed only on the success path; after an exception they are
			// simply left for garbage collection.
			qb.close();
			sqb.close();
		} catch (final Exception e) {
			// Besides logging, a failure here is sent to analytics through EasyTracker as a
			// non-fatal exception, the false argument marking it non-fatal; the readings gathered
			// so far are still returned.
			EasyTracker.getInstance(context_).send(MapBuilder.createException(new StandardExceptionParser(context_, null)
					.getDescription("MFCData: getReadings: " + e.getStackTrace(), e), false).build());
			Log.e("MFC", "MFCData:getReadings() ", e);
		}
		return R;
	}

	/**
	 * Readings between two timestamps, newest first, at most 500.
	 */
	public final List<Reading> getReadingsInRange(final int personId, final int monitorId,
			final long fromMillis, final long toMillis) {
		return getReadings2(personId, monitorId, 1, "500", fromMillis, toMillis, true, false, null, null, null, false);
	}

	/**
	 * Returns the distinct non-blank values of one readings column for a person and monitor,
	 * trimmed, for autocomplete. column is concatenated into the SQL, so it must name an existing
	 * column of table_readings, or the query fails and an empty list is returned.
	 */
	public final synchronized List<String> getAutoCompleteEntries(final int personId, final int monitorId, final String column) {
		final List<String> list = new ArrayList<String>();
		String sql = "";
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			// Aliasing the column as _id gives the cursor the _id column that Android cursor
			// adapters expect; the value itself is read from index 0.
			sql = "SELECT DISTINCT " + column + " as _id, " + column + " FROM table_readings WHERE (monitor_id = " + monitorId
					+ ") AND (person_id = " + personId + ")";
			final Cursor cur = readDB.rawQuery(sql, null);
			if (cur.moveToFirst()) {
				do {
					String entry = cur.getString(0);
					// Trimming happens after DISTINCT, so " walk" and "walk" both appear as "walk"
					// and the list can hold duplicates.
					if (entry != null && entry.trim().length() > 0) {
						list.add(entry.trim());
					}
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (final Exception e) {
			Log.e("MFC", "MFCData: getAutoCompleteEntries() ", e);
			Log.e("MFC", "MFCData: getAutoCompleteEntries() " + sql);
		}
		return list;
	}

	/**
	 * Writes a Reading: initial true inserts a new row and stores the new id in r, false updates
	 * the row with r's _id. Both paths write the full column set, so an update overwrites every
	 * column.
	 */
	private synchronized Reading addOrUpdateReading2(Reading r, boolean initial) {
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			final ContentValues values = new ContentValues();
			values.put("person_id", r.getPersonId());
			values.put("monitor_id", r.getMonitorId());
			values.put("sensor_id", r.getSensorId());
			
			values.put("external_id", r.getExternalId());
			values.put("is_manual", r.isManual() == false ? 0 : 1);
			
			// reading1 to reading15 are stored as numbers via AppUtil.stringToDouble, while
			// reading16 to reading20 are stored as the raw strings.
			values.put("reading1", AppUtil.stringToDouble(r.getReading1()));
			values.put("reading2", AppUtil.stringToDouble(r.getReading2()));
			values.put("reading3", AppUtil.stringToDouble(r.getReading3()));
			values.put("reading4", AppUtil.stringToDouble(r.getReading4()));
			values.put("reading5", AppUtil.stringToDouble(r.getReading5()));
			values.put("reading6", AppUtil.stringToDouble(r.getReading6()));
			values.put("reading7", AppUtil.stringToDouble(r.getReading7()));
			values.put("reading8", AppUtil.stringToDouble(r.getReading8()));
			values.put("reading9", AppUtil.stringToDouble(r.getReading9()));
			values.put("reading10", AppUtil.stringToDouble(r.getReading10()));
			values.put("reading11", AppUtil.stringToDouble(r.getReading11()));
			values.put("reading12", AppUtil.stringToDouble(r.getReading12()));
			values.put("reading13", AppUtil.stringToDouble(r.getReading13()));
			values.put("reading14", AppUtil.stringToDouble(r.getReading14()));
			values.put("reading15", AppUtil.stringToDouble(r.getReading15()));
			values.put("reading16", r.getReading16());
			values.put("reading17", r.getReading17());
			values.put("reading18", r.getReading18());
			values.put("reading19", r.getReading19());
			values.put("reading20", r.getReading20());
			
			values.put("unit1", r.getUnit1());
			values.put("unit2", r.getUnit2());
			values.put("unit3", r.getUnit3());
			values.put("unit4", r.getUnit4());
			values.put("unit5", r.getUnit5());
			values.put("unit6", r.getUnit6());
			values.put("unit7", r.getUnit7());
			values.put("unit8", r.getUnit8());
			values.put("unit9", r.getUnit9());
			values.put("unit10", r.getUnit10());
					
			values.put("server_fatsecret", r.isServerFatsecret() == false ? 0 : 1);
			values.put("server_fitbit", r.isServerFitbit() == false ? 0 : 1);
			values.put("server_withings", r.isServerWithings() == false ? 0 : 1);
			values.put("server_healthvault", r.isServerHealthVault() == false ? 0 : 1);
			values.put("server_tmed", r.isServerTmed() == false ? 0 : 1);
			
			values.put("date_time", r.getDateTime().getTimeInMillis());
			values.put("category", r.getCategory());
			values.put("remark", r.getRemark());
			values.put("note", r.getNote());

			values.put("assesment", r.getAssessment());
					
			values.put("question1", r.getQuestion1());
			values.put("question2", r.getQuestion2());
			values.put("question3", r.getQuestion3());
			values.put("question4", r.getQuestion4());
			values.put("question5", r.getQuestion5());
			values.put("question6", r.getQuestion6());
			values.put("question7", r.getQuestion7());
			values.put("question8", r.getQuestion8());
			values.put("question9", r.getQuestion9());
			values.put("question10", r.getQuestion10());
			
			values.put("question11", r.getQuestion11());
			values.put("question12", r.getQuestion12());
			values.put("question13", r.getQuestion13());
			values.put("question14", r.getQuestion14());
			values.put("question15", r.getQuestion15());
	
			values.put("answer1", r.getAnswer1());
			values.put("answer2", r.getAnswer2());
			values.put("answer3", r.getAnswer3());
			values.put("answer4", r.getAnswer4());
			values.put("answer5", r.getAnswer5());
			values.put("answer6", r.getAnswer6());
			values.put("answer7", r.getAnswer7());
			values.put("answer8", r.getAnswer8());
			values.put("answer9", r.getAnswer9());
			values.put("answer10", r.getAnswer10());
			
			values.put("answer11", r.getAnswer11());
			values.put("answer12", r.getAnswer12());
			values.put("answer13", r.getAnswer13());
			values.put("answer14", r.getAnswer14());
			values.put("answer15", r.getAnswer15());
			
			// Raw bio data is written to a file and only its path, size and first and last reading
			// go into the row. With null or empty bio data these four columns are left out, so an
			// update keeps their previous values.
			if (r.getBioData()!=null && r.getBioData().size() > 0) {
				values.put("bio_data_file", AppUtil.writeBioDataToFile(context_, r.getPersonId(), r.getMonitorId(), r.getBioData()));
				values.put("bio_data_size", r.getBioData().size());
				values.put("bio_data_first_reading", r.getBioDataFirstReading());
				values.put("bio_data_last_reading", r.getBioDataLastReading());
			}
			
			// insert uses person_id as the null-column hack and returns -1 on a constraint
			// failure, which then becomes r's id just as the catch below would set it.
			if (initial) {
				final long readingId = readDB.insert("table_readings", "person_id",
						values);
				r.setId((int) readingId);
			} else {							 
				readDB.update("table_readings", values, "_id=?", new String[] {Integer.valueOf(r.getId()).toString()});												
			}	
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:saveReading(): ", e);
			// An update failure leaves r's id unchanged; only an insert failure marks r with -1,
			// which putReadingAndSave and putReading read as failure.
			if (initial) {
				r.setId(-1);
			}
		}
		return r;
	}

	/**
	 * Returns the newest reading of a person's monitor by date_time. With no rows the result is an
	 * empty Reading that still carries the given person and monitor ids, so callers always get a
	 * non-null object.
	 */
	private synchronized Reading getLatestReading2(final int personId, final int monitorId) {
		Reading reading = new Reading();
		reading.setPersonId(personId);
		reading.setMonitorId(monitorId);
		
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_readings");
			Formatter qb = new Formatter();
			qb.format("(%s = %d) AND (%s = %d)", "person_id", personId, "monitor_id", monitorId);
			sb.appendWhere(qb.toString());
			// Sorting descending and reading only the first row picks the latest; ties on
			// date_time resolve in whatever order SQLite returns.
			final Cursor cur = sb.query(readDB, null, null, null, null, null, "date_time DESC");
			if (cur.moveToFirst()) {
				reading.setId(cur.getInt(cur.getColumnIndex("_id")));
				
				reading.setPersonId(cur.getInt(cur.getColumnIndex("person_id")));
				reading.setMonitorId(cur.getInt(cur.getColumnIndex("monitor_id")));
				reading.setSensorId(cur.getInt(cur.getColumnIndex("sensor_id")));
				
				reading.setExternalId(cur.getString(cur.getColumnIndex("external_id")));
				reading.setManual(cur.getInt(cur.getColumnIndex("is_manual")) == 1);
				
				reading.setReading1(cur.getString(cur.getColumnIndex("reading1")));
				reading.setReading2(cur.getString(cur.getColumnIndex("reading2")));
				reading.setReading3(cur.getString(cur.getColumnIndex("reading3")));
				reading.setReading4(cur.getString(cur.getColumnIndex("reading4")));				
				reading.setReading5(cur.getString(cur.getColumnIndex("reading5")));
				reading.setReading6(cur.getString(cur.getColumnIndex("reading6")));
				reading.setReading7(cur.getString(cur.getColumnIndex("reading7")));
				reading.setReading8(cur.getString(cur.getColumnIndex("reading8")));
				reading.setReading9(cur.getString(cur.getColumnIndex("reading9")));
				reading.setReading10(cur.getString(cur.getColumnIndex("reading10")));
				reading.setReading11(cur.getString(cur.getColumnIndex("reading11")));
				reading.setReading12(cur.getString(cur.getColumnIndex("reading12")));
				reading.setReading13(cur.getString(cur.getColumnIndex("reading13")));
				reading.setReading14(cur.getString(cur.getColumnIndex("reading14")));
				reading.setReading15(cur.getString(cur.getColumnIndex("reading15")));
				reading.setReading16(cur.getString(cur.getColumnIndex("reading16")));
				reading.setReading17(cur.getString(cur.getColumnIndex("reading17")));
				reading.setReading18(cur.getString(cur.getColumnIndex("reading18")));
				reading.setReading19(cur.getString(cur.getColumnIndex("reading19")));
				reading.setReading20(cur.getString(cur.getColumnIndex("reading20")));
				
				reading.setUnit1(cur.getInt(cur.getColumnIndex("unit1")));							
				reading.setUnit2(cur.getInt(cur.getColumnIndex("unit2")));							
				reading.setUnit3(cur.getInt(cur.getColumnIndex("unit3")));							
				reading.setUnit4(cur.getInt(cur.getColumnIndex("unit4")));							
				reading.setUnit5(cur.getInt(cur.getColumnIndex("unit5")));							
				reading.setUnit6(cur.getInt(cur.getColumnIndex("unit6")));							
				reading.setUnit7(cur.getInt(cur.getColumnIndex("unit7")));							
				reading.setUnit8(cur.getInt(cur.getColumnIndex("unit8")));							
				reading.setUnit9(cur.getInt(cur.getColumnIndex("unit9")));	
				reading.setUnit10(cur.getInt(cur.getColumnIndex("unit10")));	
				
				reading.setServerFatsecret(cur.getInt(cur.getColumnIndex("server_fatsecret")) == 1);									
				reading.setServerFitbit(cur.getInt(cur.getColumnIndex("server_fitbit")) == 1);
				reading.setServerWithings(cur.getInt(cur.getColumnIndex("server_withings")) == 1);									
				reading.setServerHealthVault(cur.getInt(cur.getColumnIndex("server_healthvault")) == 1);
				reading.setServerTmed(cur.getInt(cur.getColumnIndex("server_tmed")) == 1);	
				
				reading.setDateTime(AppUtil.calendarFromMillis(cur
						.getLong(cur.getColumnIndex("date_time"))));
				
				reading.setCategory(cur.getInt(cur.getColumnIndex("category")));
				reading.setRemark(cur.getInt(cur.getColumnIndex("remark")));
				reading.setNote(cur.getString(cur.getColumnIndex("note")));
				reading.setAssessment(cur.getString(cur.getColumnIndex("assesment")));			

				reading.setQuestion1(cur.getString(cur.getColumnIndex("question1")));									
				reading.setQuestion2(cur.getString(cur.getColumnIndex("question2")));									
				reading.setQuestion3(cur.getString(cur.getColumnIndex("question3")));									
				reading.setQuestion4(cur.getString(cur.getColumnIndex("question4")));									
				reading.setQuestion5(cur.getString(cur.getColumnIndex("question5")));									
				reading.setQuestion6(cur.getString(cur.getColumnIndex("question6")));	
				reading.setQuestion7(cur.getString(cur.getColumnIndex("question7")));	
				reading.setQuestion8(cur.getString(cur.getColumnIndex("question8")));	
				reading.setQuestion9(cur.getString(cur.getColumnIndex("question9")));	
				reading.setQuestion10(cur.getString(cur.getColumnIndex("question10")));		
				reading.setQuestion11(cur.getString(cur.getColumnIndex("question11")));
				reading.setQuestion12(cur.getString(cur.getColumnIndex("question12")));									
				reading.setQuestion13(cur.getString(cur.getColumnIndex("question13")));									
				reading.setQuestion14(cur.getString(cur.getColumnIndex("question14")));									
				reading.setQuestion15(cur.getString(cur.getColumnIndex("question15")));									
						
				reading.setAnswer1(cur.getString(cur.getColumnIndex("answer1")));									
				reading.setAnswer2(cur.getString(cur.getColumnIndex("answer2")));									
				reading.setAnswer3(cur.getString(cur.getColumnIndex("answer3")));									
				reading.setAnswer4(cur.getString(cur.getColumnIndex("answer4")));									
				reading.setAnswer5(cur.getString(cur.getColumnIndex("answer5")));									
				reading.setAnswer6(cur.getString(cur.getColumnIndex("answer6")));	
				reading.setAnswer7(cur.getString(cur.getColumnIndex("answer7")));	
				reading.setAnswer8(cur.getString(cur.getColumnIndex("answer8")));	
				reading.setAnswer9(cur.getString(cur.getColumnIndex("answer9")));	
				reading.setAnswer10(cur.getString(cur.getColumnIndex("answer10")));	
				reading.setAnswer11(cur.getString(cur.getColumnIndex("answer11")));		
				reading.setAnswer12(cur.getString(cur.getColumnIndex("answer12")));
				reading.setAnswer13(cur.getString(cur.getColumnIndex("answer13")));									
				reading.setAnswer14(cur.getString(cur.getColumnIndex("answer14")));									
				reading.setAnswer15(cur.getString(cur.getColumnIndex("answer15")));
				
				reading.setBioDataFile(cur.getString(cur.getColumnIndex("bio_data_file")));									
				reading.setBioDataSize(cur.getLong(cur.getColumnIndex("bio_data_size")));									
				reading.setBioDataFirstReading(cur.getLong(cur.getColumnIndex("bio_data_first_reading")));									
				reading.setBioDataLastReading(cur.getLong(cur.getColumnIndex("bio_data_last_reading")));									
			}
			cur.close();
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:getLatestReading(): ", e);
		}
		return reading;
	}
	
	/**
	 * Persists every monitor field with INSERT OR REPLACE; which existing row it replaces depends
	 * on the table's unique keys. Any exception is logged, and the cached object is not rolled
	 * back.
	 */
	private synchronized void saveMonitor2(MeasurementType monitor) {	
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {		
			final ContentValues v = new ContentValues();	
						
			v.put("person_id", monitor.getPersonId());
			v.put("monitor_id", monitor.getMonitorId());
			
			v.put("isActive", monitor.isActive() == false ? 0 : 1);
			v.put("isOutputShown", monitor.isOutputShown() == false ? 0 : 1);
			v.put("isVoiceActivated", monitor.isVoiceActivated() == false ? 0 : 1);
			v.put("isContinuous", monitor.isContinuous() == false ? 0 : 1);
			v.put("isReminderActive", monitor.isReminderActive() == false ? 0 : 1);
			
			v.put("isGpsActive", monitor.isGpsActive() == false ? 0 : 1);
			v.put("isActionPlanActive", monitor.isActionPlanActive() == false ? 0 : 1);
			v.put("isScreenOn", monitor.isScreenOn() == false ? 0 : 1);
			v.put("isGoalsShown", monitor.isGoalsShown() == false ? 0 : 1);
			v.put("isAutoRecording", monitor.isAutoRecording() == false ? 0 : 1);
			v.put("setting3", monitor.getSetting3().booleanValue() ? 1 : 0);
			v.put("isFacebook", monitor.isFacebook() == false ? 0 : 1);
			
			// min_value, max_value and target_value call toString, so a null value throws, the
			// catch logs it and nothing is saved.
			v.put("min_value", monitor.getMinValue().toString());
			v.put("max_value", monitor.getMaxValue().toString());
			v.put("target_value", monitor.getTargetValue().toString());
			v.put("recordingInterval", monitor.getRecordingInterval());
			v.put("diabetesInterval", monitor.getDiabetesInterval());
			
			v.put("setting3", monitor.getSetting3().booleanValue() ? 1 : 0);
			v.put("setting4", monitor.getSetting4());		
			v.put("setting5", monitor.getSetting5());	
			v.put("setting6", monitor.getSetting6());
			v.put("setting7", monitor.getSetting7());
			v.put("setting8", monitor.getSetting8());	
			v.put("setting9", monitor.getSetting9());	
			v.put("setting10", monitor.getSetting10());
			v.put("setting11", monitor.getSetting11());		
			v.put("setting12", monitor.getSetting12());			
			v.put("setting13", monitor.getSetting13());	
			v.put("setting14", monitor.getSetting14());	
			v.put("setting15", monitor.getSetting15());
			v.put("setting16", monitor.getSetting16());	
			
			v.put("setting17", monitor.getSetting17());	
			v.put("setting18", monitor.getSetting18());				
			
			v.put("unit1", monitor.getUnit1());
			v.put("unit2", monitor.getUnit2());
			v.put("unit3", monitor.getUnit3());
			v.put("unit4", monitor.getUnit4());
			
			v.put("unit5", monitor.getUnit5());
			v.put("unit6", monitor.getUnit6());
			v.put("unit7", monitor.getUnit7());
			v.put("unit8", monitor.getUnit8());
	
			v.put("unit9", monitor.getUnit9());
			v.put("unit10", monitor.getUnit10());
		
			v.put("unit11", monitor.getUnit11());
			v.put("unit12", monitor.getUnit12());
			v.put("unit13", monitor.getUnit13());
			v.put("unit14", monitor.getUnit14());
			v.put("unit15", monitor.getUnit15());
			v.put("unit16", monitor.getUnit16());	
			
			v.put("unit17", monitor.getUnit17());
			v.put("unit18", monitor.getUnit18());

			v.put("status", monitor.getStatus());	
			v.put("person_type", monitor.getPersonType());	
			
			readDB.replaceOrThrow("table_monitors", "person_id", v);
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:saveMonitor(): ", e);
		}
	}

	/**
	 * Reads every stored monitor row of a person in ascending monitor_id order, with the same
	 * column mapping as loadMonitor. Monitor ids with no row are absent from the result, unlike
	 * the per-id loop in selectPerson.
	 */
	private synchronized List<MeasurementType> loadMonitors(final int personId) {
		final List<MeasurementType> list = new ArrayList<MeasurementType>();	
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_monitors");
			Formatter qb = new Formatter();
			qb.format("(%s = %d)", "person_id", personId);
			sb.appendWhere(qb.toString());
			final Cursor cur = sb.query(readDB, null, null, null, null, null, "monitor_id ASC");
			if (cur.moveToFirst()) {
				do {
					MeasurementType monitors = new MeasurementType();
					monitors.setPersonId(cur.getInt(cur.getColumnIndex("person_id")));
					monitors.setMonitorId(cur.getInt(cur.getColumnIndex("monitor_id")));
					monitors.setActive(cur.getInt(cur.getColumnIndex("isActive")) == 1);
					monitors.setOutputShown(cur.getInt(cur.getColumnIndex("isOutputShown")) == 1);	
					monitors.setVoiceActivated(cur.getInt(cur.getColumnIndex("isVoiceActivated")) == 1);				
					monitors.setContinuous(cur.getInt(cur.getColumnIndex("isContinuous")) == 1);
					monitors.setAutoRecording(cur.getInt(cur.getColumnIndex("isAutoRecording")) == 1);								
					monitors.setSetting3(Boolean.valueOf(cur.getInt(cur.getColumnIndex("setting3")) == 1));							
					monitors.setFacebook(cur.getInt(cur.getColumnIndex("isFacebook")) == 1);
					monitors.setGoalsShown(cur.getInt(cur.getColumnIndex("isGoalsShown")) == 1);			
					monitors.setGpsActive(cur.getInt(cur.getColumnIndex("isGpsActive")) == 1);
					monitors.setActionPlanActive(cur.getInt(cur.getColumnIndex("isActionPlanActive")) == 1);
					monitors.setScreenOn(cur.getInt(cur.getColumnIndex("isScreenOn")) == 1);
					monitors.setReminderActive(cur.getInt(cur.getColumnIndex("isReminderActive")) == 1);					
				
					monitors.setMinValue(cur.getString(cur.getColumnIndex("min_value")));
					monitors.setMaxValue(cur.getString(cur.getColumnIndex("max_value")));
					monitors.setTargetValue(cur.getString(cur.getColumnIndex("target_value")));
					monitors.setRecordingInterval(cur.getInt(cur.getColumnIndex("recordingInterval")));
					monitors.setDiabetesInterval(cur.getInt(cur.getColumnIndex("diabetesInterval")));
					monitors.setSetting4(cur.getString(cur.getColumnIndex("setting4")));				
					monitors.setSetting5(cur.getString(cur.getColumnIndex("setting5")));			
					monitors.setSetting6(cur.getString(cur.getColumnIndex("setting6")));			
					monitors.setSetting7(cur.getString(cur.getColumnIndex("setting7")));			
					monitors.setSetting8(cur.getString(cur.getColumnIndex("setting8")));		
					monitors.setSetting9(cur.getString(cur.getColumnIndex("setting9")));				
					monitors.setSetting10(cur.getString(cur.getColumnIndex("setting10")));			
					monitors.setSetting11(cur.getString(cur.getColumnIndex("setting11")));
					monitors.setSetting12(cur.getString(cur.getColumnIndex("setting12")));
					monitors.setSetting13(cur.getString(cur.getColumnIndex("setting13")));
					monitors.setSetting14(cur.getString(cur.getColumnIndex("setting14")));
					monitors.setSetting15(cur.getString(cur.getColumnIndex("setting15")));
					monitors.setSetting16(cur.getString(cur.getColumnIndex("setting16")));	
					monitors.setSetting17(cur.getString(cur.getColumnIndex("setting17")));	
					monitors.setSetting18(cur.getString(cur.getColumnIndex("setting18")));	
					
					monitors.setUnit1(cur.getInt(cur.getColumnIndex("unit1")));
					monitors.setUnit2(cur.getInt(cur.getColumnIndex("unit2")));
					monitors.setUnit3(cur.getInt(cur.getColumnIndex("unit3")));
					monitors.setUnit4(cur.getInt(cur.getColumnIndex("unit4")));		
					monitors.setUnit5(cur.getInt(cur.getColumnIndex("unit5")));
					monitors.setUnit6(cur.getInt(cur.getColumnIndex("unit6")));
					monitors.setUnit7(cur.getInt(cur.getColumnIndex("unit7")));
					monitors.setUnit8(cur.getInt(cur.getColumnIndex("unit8")));		
					monitors.setUnit9(cur.getInt(cur.getColumnIndex("unit9")));			
					monitors.setUnit10(cur.getInt(cur.getColumnIndex("unit10")));			
					monitors.setUnit11(cur.getInt(cur.getColumnIndex("unit11")));			
					monitors.setUnit12(cur.getInt(cur.getColumnIndex("unit12")));
					monitors.setUnit13(cur.getInt(cur.getColumnIndex("unit13")));			
					monitors.setUnit14(cur.getInt(cur.getColumnIndex("unit14")));			
					monitors.setUnit15(cur.getInt(cur.getColumnIndex("unit15")));			
					monitors.setUnit16(cur.getInt(cur.getColumnIndex("unit16")));			
					monitors.setUnit17(cur.getInt(cur.getColumnIndex("unit17")));	
					monitors.setUnit18(cur.getInt(cur.getColumnIndex("unit18")));	
									
					monitors.setStatus(cur.getInt(cur.getColumnIndex("status")));
					monitors.setPersonType(cur.getInt(cur.getColumnIndex("person_type")));				
					list.add(monitors);
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:getMonitors() ", e);
		}
		return list;
	}
	
	
	/**
	 * Uses the cached monitor when present, otherwise loads the stored one, then writes the value
	 * through setStatus, re-caches the object and saves it. The personId argument is used only on
	 * the load path; a cached monitor keeps its own person id.
	 */
	public final void setMonitorUnit(final int personId, final int monitorId,  int unit) {
		MeasurementType monitor = null;
		if (monitors.containsKey(monitorId)) {
			monitor = monitors.get(monitorId);	
			monitors.remove(Integer.valueOf(monitorId));
		} else {
			monitor = loadMonitorById(personId, monitorId);
		}
		monitor.setStatus(unit);
		monitors.put(monitorId, monitor);
		saveMonitor2(monitor);
	}

	/**
	 * Loads one sensor row by person and hardware id. With no row the result keeps the given ids
	 * and default settings, which is what selectPerson caches for hardware never configured.
	 */
	private synchronized BluetoothDevice2 loadSensor(int personId, int id) {
		BluetoothDevice2 device = new BluetoothDevice2(); 
		device.setPersonId(personId);
		device.setSensorId(id);
		
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_sensors");
			Formatter qb = new Formatter();
			qb.format("(%s = %d) AND (%s = %d)", "person_id", personId, "sensor_id", id);
			sb.appendWhere(qb.toString());
			final Cursor cur = sb.query(readDB, null, null, null, null, null, "sensor_id ASC");
			if (cur.moveToFirst()) {
				device.setPersonId(cur.getInt(cur.getColumnIndex("person_id")));
				device.setSensorId(cur.getInt(cur.getColumnIndex("sensor_id")));
				device.setCommunicationType(cur.getInt(cur.getColumnIndex("communication_type")));
				
				device.setActive(Boolean.valueOf(cur.getInt(cur.getColumnIndex("isActive")) == 1));
				device.setConnectAtStart(cur.getInt(cur.getColumnIndex("isConnectStart")) == 1);				
				device.setSetting1(cur.getInt(cur.getColumnIndex("isSetting1")) == 1);			
				device.setSetting2(cur.getInt(cur.getColumnIndex("isSetting2")) == 1);				
				device.setDeviceId(cur.getString(cur.getColumnIndex("device_name")));				
				device.setMacAddress(cur.getString(cur.getColumnIndex("mac_address")));			
				device.setPin(cur.getString(cur.getColumnIndex("pin")));	
				device.setProfileType(cur.getInt(cur.getColumnIndex("profile_type")));				
			}
			cur.close();
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:getSensor(): ", e);
		}
		return device;		
	}

	/**
	 * Saves through INSERT OR REPLACE with person_id as the null-column hack. device name, MAC and
	 * pin call toString, so any of them being null aborts the save with only a log entry.
	 */
	private synchronized void saveSensor2(BluetoothDevice2 device) {
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {		
			final ContentValues values = new ContentValues();
			values.put("person_id", device.getPersonId());
			values.put("sensor_id", device.getSensorId());
			values.put("isActive", device.isActive() == false ? 0 : 1);			
			values.put("isConnectStart", device.isConnectAtStart() == false ? 0 : 1);
			values.put("isSetting1", device.isSetting1() == false ? 0 : 1);
			values.put("isSetting2", device.isSetting2()== false  ? 0 : 1);
			
			values.put("communication_type", device.getCommunicationType());
			values.put("device_name", device.getDeviceId().toString());
			values.put("mac_address", device.getMacAddress().toString());
			values.put("pin", device.getPin().toString());
			values.put("profile_type", device.getProfileType());
			
			readDB.replaceOrThrow("table_sensors", "person_id", values);
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:saveSensor(): ", e);
		}
	}	
	
	/**
	 * Reminders for one person, monitor and prescription, oldest date_time first; an error returns
	 * what was read so far.
	 */
	public final synchronized List<MonitorEvent> getRemindersByPrescription(final int personId, final int monitorId, final int prescriptionId) {	
		final List<MonitorEvent> list = new ArrayList<MonitorEvent>();
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		
		try {
			Formatter qb = new Formatter();
			qb.format("(%s = %d) AND (%s = %d) AND (%s = %d)", "person_id", personId, "monitor_id",
					monitorId, "prescription_id", prescriptionId);
			
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_reminders");
			sb.appendWhere(qb.toString());
			
			final Cursor cur = sb.query(readDB, null, null, null, null, null, "date_time ASC");
			
			if (cur.moveToFirst()) {
			
				do {
					MonitorEvent event = new MonitorEvent();
					event.setPersonId(cur.getInt(cur.getColumnIndex("person_id")));
					event.setMonitorId(cur.getInt(cur.getColumnIndex("monitor_id")));		
					event.setRowId(cur.getInt(cur.getColumnIndex("_id")));
					event.setFrequencyId(cur.getInt(cur.getColumnIndex("frequency_id")));
					event.setEventId(cur.getLong(cur.getColumnIndex("alarm_id")));
					event.setDayId(cur.getInt(cur.getColumnIndex("day_id")));
					event.setTimeStamp(AppUtil.calendarFromMillis(cur.getLong(cur.getColumnIndex("date_time"))));
					event.setGoogleCalActive(cur.getInt(cur.getColumnIndex("external_cal")) == 1);
					event.setStatus(cur.getInt(cur.getColumnIndex("status")));
					event.setDescription(cur.getString(cur.getColumnIndex("description")));	
					event.setDetails(cur.getString(cur.getColumnIndex("details")));	
					event.setPrescriptionId(cur.getInt(cur.getColumnIndex("prescription_id")));		
					list.add(event);
				} while (cur.moveToNext());
			}
			cur.close();
			
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:getReminders(): ", e);
		}
		return list;
	}
	
	/**
	 * Same mapping as getRemindersByPrescription, without the prescription filter.
	 */
	public final synchronized List<MonitorEvent> getRemindersForMonitor(final int personId, final int monitorId) {	
		final List<MonitorEvent> list = new ArrayList<MonitorEvent>();
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			Formatter qb = new Formatter();
			qb.format("(%s = %d) AND (%s = %d)", "person_id", personId, "monitor_id",
					monitorId);
			
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_reminders");
			sb.appendWhere(qb.toString());
			
			final Cursor cur = sb.query(readDB, null, null, null, null, null, "date_time ASC");			
			if (cur.moveToFirst()) {
			
				do {
					MonitorEvent event = new MonitorEvent();
					event.setPersonId(cur.getInt(cur.getColumnIndex("person_id")));
					event.setMonitorId(cur.getInt(cur.getColumnIndex("monitor_id")));		
					event.setRowId(cur.getInt(cur.getColumnIndex("_id")));
					event.setFrequencyId(cur.getInt(cur.getColumnIndex("frequency_id")));
					event.setEventId(cur.getLong(cur.getColumnIndex("alarm_id")));
					event.setDayId(cur.getInt(cur.getColumnIndex("day_id")));
					event.setTimeStamp(AppUtil.calendarFromMillis(cur.getLong(cur.getColumnIndex("date_time"))));
					event.setGoogleCalActive(cur.getInt(cur.getColumnIndex("external_cal")) == 1);
					event.setStatus(cur.getInt(cur.getColumnIndex("status")));
					event.setDescription(cur.getString(cur.getColumnIndex("description")));	
					event.setDetails(cur.getString(cur.getColumnIndex("details")));	
					event.setPrescriptionId(cur.getInt(cur.getColumnIndex("prescription_id")));		
					list.add(event);
				} while (cur.moveToNext());
			}
			cur.close();
			
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:getReminders(): ", e);
		}
		return list;
	}
	
	public final synchronized List<MonitorEvent> getRemindersForPerson(final int personId) {	
		final List<MonitorEvent> list = new ArrayList<MonitorEvent>();
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_reminders");
			// personId is an int concatenated straight into the WHERE text.
			sb.appendWhere("person_id=" + personId);
			final Cursor cur = sb.query(readDB, null, null, null, null, null, "date_time ASC");
			if (cur.moveToFirst()) {
				do {
					MonitorEvent event = new MonitorEvent();
					event.setPersonId(cur.getInt(cur.getColumnIndex("person_id")));
					event.setMonitorId(cur.getInt(cur.getColumnIndex("monitor_id")));	
					
					event.setRowId(cur.getInt(cur.getColumnIndex("_id")));
					event.setFrequencyId(cur.getInt(cur.getColumnIndex("frequency_id")));
					event.setEventId(cur.getLong(cur.getColumnIndex("alarm_id")));
					event.setDayId(cur.getInt(cur.getColumnIndex("day_id")));
					event.setTimeStamp(AppUtil.calendarFromMillis(cur.getLong(cur.getColumnIndex("date_time"))));
					event.setGoogleCalActive(cur.getInt(cur.getColumnIndex("external_cal")) == 1);
					event.setStatus(cur.getInt(cur.getColumnIndex("status")));
					event.setDescription(cur.getString(cur.getColumnIndex("description")));	
					event.setDetails(cur.getString(cur.getColumnIndex("details")));	
					event.setPrescriptionId(cur.getInt(cur.getColumnIndex("prescription_id")));		
					list.add(event);
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:getReminders(): ", e);
		}
		return list;
	}

	/**
	 * Static and unsynchronized, and it reads every person's reminders, not only the current
	 * person's; all are sorted by date_time.
	 */
	public static List<MonitorEvent> getAllReminders2() {		
		List<MonitorEvent> list = new ArrayList<MonitorEvent>();
		SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_reminders");
			final Cursor cur = sb.query(readDB, null, null, null, null, null, "date_time ASC");
			if (cur.moveToFirst()) {
				do {
					MonitorEvent event = new MonitorEvent();					
					event.setPersonId(cur.getInt(cur.getColumnIndex("person_id")));
					event.setMonitorId(cur.getInt(cur.getColumnIndex("monitor_id")));
					
					event.setRowId(cur.getInt(cur.getColumnIndex("_id")));
					
					event.setFrequencyId(cur.getInt(cur.getColumnIndex("frequency_id")));
					event.setEventId(cur.getLong(cur.getColumnIndex("alarm_id")));
					event.setDayId(cur.getInt(cur.getColumnIndex("day_id")));
					
					event.setTimeStamp(AppUtil.calendarFromMillis(cur.getLong(cur.getColumnIndex("date_time"))));
					event.setStatus(cur.getInt(cur.getColumnIndex("status")));					
					event.setDescription(cur.getString(cur.getColumnIndex("description")));	
					event.setDetails(cur.getString(cur.getColumnIndex("details")));	
					
					event.setPrescriptionId(cur.getInt(cur.getColumnIndex("prescription_id")));		
					event.setGoogleCalActive(cur.getInt(cur.getColumnIndex("external_cal")) == 1);
				
					list.add(event);
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:getAllReminders(): ", e);
		}
		return list;
	}
	
	/**
	 * Inserts a reminder row and schedules its alarm inside one transaction, returning the new row
	 * id; the id is passed to AppUtil.scheduleReminder as the alarm identifier.
	 */
	public final synchronized long saveReminder2(final MonitorEvent e) {
		final SQLiteDatabase writeDB = dbHelper.getReadableDatabase();
		long r = 0;
		// Beginning the transaction before the try lets finally always end it. If scheduling
		// throws, setTransactionSuccessful is skipped and endTransaction rolls the insert back,
		// while r still holds the id returned by insert.
		writeDB.beginTransaction();
		try {		
			final ContentValues values = new ContentValues();
			values.put("person_id", e.getPersonId());
			values.put("monitor_id", e.getMonitorId());
			values.put("frequency_id", e.getFrequencyId());
			values.put("day_id", e.getDayId());
			
			values.put("date_time", e.getTimeStamp().getTimeInMillis());
			values.put("alarm_id", e.getEventId());
			
			values.put("external_cal", e.isGoogleCalActive() == false ? 0 : 1);
			values.put("status", e.getStatus());		
			values.put("description", e.getDescription());
			values.put("details", e.getDetails());
			
			values.put("prescription_id", e.getPrescriptionId());
			// person_id serves as the null-column hack; insert returns -1 on a constraint failure
			// instead of throwing.
			r = writeDB.insert("table_reminders", "person_id", values);

			AppUtil.scheduleReminder(context_, r, e.getFrequencyId(), e.getTimeStamp(), e.getDayId(), e.getMonitorId(), e.getPersonId(),
					e.getPrescriptionId(), e.getMonitorName(), e.getFullName(), e.getDescription(), e.getDetails(), "", e.isGoogleCalActive());
			
			writeDB.setTransactionSuccessful();
		} catch (final Exception ex) {
			Log.e("MFC", "MFCData:saveReminder(): ", ex);
		} finally {
			writeDB.endTransaction();
		}
		return r;
	}
	
	/**
	 * Stores an external calendar event id in alarm_id of reminder row row, so deleteReminder can
	 * later remove that event. A row id that matches nothing updates nothing.
	 */
	public final synchronized void saveCalendarEntry(final long row, final long eventId) {
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			final String where = "_id=" + row;
			final ContentValues values = new ContentValues();
			values.put("alarm_id", eventId);
			readDB.update("table_reminders", values, where, null);
	
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:saveCalendarEntry: ", e);
		}
	}

	/**
	 * Removes the reminder row, cancels its alarm with the same id, then deletes the calendar
	 * event. The inner try keeps a calendar failure from being reported as a failed reminder
	 * delete; the database row and alarm are already gone by then.
	 */
	public final synchronized void deleteReminder(final Integer id, long calendarEventId) {
		final SQLiteDatabase writeDB = dbHelper.getReadableDatabase();
		try {
			writeDB.delete("table_reminders", "_id=?", new String[] {id.toString()});
			AppUtil.removeAlarm(context_, id.intValue());
			
			// the calendar provider exists from API level 14 on
			if (Build.VERSION.SDK_INT >=14) {
				try {
					// The event URI is the calendar events URI with calendarEventId appended, the
					// value saveCalendarEntry stored in alarm_id.
					Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEventId);
					int deleted = context_.getContentResolver().delete(eventUri, null, null);	
					if (AppConfig.DEBUG_MODE)
						Log.d("MFC", "MFCData deleteCalendarEntry eventId = row: " + calendarEventId + "  " + deleted);
				} catch (Exception ex) {
					Log.e("MFC", "MFCData deleteCalendarEntry", ex);
				}
			}
		} catch (final Exception e) {
			Log.e("MFC", "MFCData deleteReminder", e);
		}
	}
	
	/**
	 * Deletes the profile's reminders, sensors and profile row, then its per-person folder under
	 * the external app directory. Other tables are not touched here, and the static caches are not
	 * reset even when id is the current person.
	 */
	public final synchronized void deleteProfile2(Context c, int id) {
		// loadProfile runs before the delete so the log can still show the name.
		Log.w("MFC", "Delete profile: " + loadProfile(id).getName());
		final SQLiteDatabase writeDB = dbHelper.getWritableDatabase();
		try {
			
			String[] arr = new String[] {Integer.valueOf(id).toString()};
			
			Log.w("MFC", "Deleted reminders: " + writeDB.delete("table_reminders", "person_id=?", arr));
			Log.w("MFC", "Deleted sensors: " + writeDB.delete("table_sensors", "person_id=?", arr));
			Log.w("MFC", "Deleted profile: " + (writeDB.delete("table_profile", "_id=?", arr) > 0 ? " deleted" : " not deleted"));
			
			File applicationFolder = AppUtil.getExternalAppDirectory(c);
			// The per-person folder is named by the decimal id, for example "3" for profile 3.
			AppUtil.deleteRecursively(new File(applicationFolder, Integer.toString(id)));
			Log.w("MFC", "Deleted profile successful!");
		} catch (final Exception e) {
			Log.e("MFC", "MFCData: deleteProfile() : ", e);
		}
	}
	
	/**
	 * PatientRecord fields carry the server row, each getter mapping to the column of its name.
	 * loadServer reads the same pairing back. getDateTime must be non-null, or nothing is written.
	 */
	private synchronized void saveServer2(PatientRecord server) {
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {	
			final ContentValues values = new ContentValues();		
					
			values.put("server_id", server.getServerId());
			values.put("person_id", server.getPersonId());
			values.put("active", server.isActive() == false ? 0 : 1);
			values.put("isAutoSync", server.isAutoSync() == false ? 0 : 1);
			values.put("message", server.getMessage());
			values.put("isValid", server.isValid() == false ? 0 : 1);	
			values.put("date_time", server.getDateTime().getTimeInMillis());	
			values.put("account_holder", server.getAccountHolder());	
			values.put("token", server.getToken());	
			values.put("token_secret", server.getTokenSecret());
			values.put("appid", server.getAppId());	
			values.put("service_url", server.getServiceUrl());
			
			values.put("shell_url", server.getShellUrl());
			values.put("server_pos", server.getServerPos());
			values.put("record_pos", server.getRecordPos());	
	
			values.put("record_name", server.getRecordName());	
			values.put("record_id", server.getRecordId());	
			
			// INSERT OR REPLACE with server_pos as the null-column hack; which row is replaced
			// depends on the table's keys.
			readDB.replaceOrThrow("table_servers", "server_pos", values);
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:saveServer(): ", e);
		}
	}
	
	/**
	 * Reads one server row by person and server id; with no match or on error the result is an
	 * empty PatientRecord.
	 */
	public final synchronized PatientRecord loadServer(int personId, int serverId) {
		PatientRecord server = new PatientRecord();
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_servers");
			Formatter qb = new Formatter();
			qb.format("(%s = %d) AND (%s = %d)", "person_id", personId, "server_id", serverId);
			sb.appendWhere(qb.toString());

			final Cursor cur = sb.query(readDB, null, null, null, null, null, "server_id ASC");
			if (cur.moveToFirst()) {		
				server.setPersonId(cur.getInt(cur.getColumnIndex("person_id")));
				server.setServerId(cur.getInt(cur.getColumnIndex("server_id")));
				server.setActive(cur.getInt(cur.getColumnIndex("active")) == 1);	
				server.setAutoSync(cur.getInt(cur.getColumnIndex("isAutoSync")) == 1);				
				server.setMessage(cur.getString(cur.getColumnIndex("message")));	
				server.setValid(cur.getInt(cur.getColumnIndex("isValid")) == 1);		

				server.setDateTime(AppUtil.calendarFromMillis(cur.getLong(cur.getColumnIndex("date_time"))));								
				server.setAccountHolder(cur.getString(cur.getColumnIndex("account_holder")));						
				server.setToken(cur.getString(cur.getColumnIndex("token")));
				server.setTokenSecret(cur.getString(cur.getColumnIndex("token_secret")));
				server.setAppId(cur.getString(cur.getColumnIndex("appid")));				
				server.setServiceUrl(cur.getString(cur.getColumnIndex("service_url")));	
				server.setShellUrl(cur.getString(cur.getColumnIndex("shell_url")));
				server.setServerPos(cur.getInt(cur.getColumnIndex("server_pos")));
				server.setRecordPos(cur.getInt(cur.getColumnIndex("record_pos")));
				
				server.setRecordName(cur.getString(cur.getColumnIndex("record_name")));
				server.setRecordId(cur.getString(cur.getColumnIndex("record_id")));
			}
			cur.close();
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:getServer(): ", e);
		}
		return server;
	}
	
	/**
	 * Lists a person's readings whose upload flag for serverId is 0, oldest first. Bio data
	 * columns are not read here.
	 */
	public final synchronized List<Reading> getNotUploadedReadings2(final int personId, final int serverId) {
		final List<Reading> list = new ArrayList<Reading>();
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_readings");
			Formatter qb = new Formatter();
			
			// Server ids 1, 2, 3, 4 and 6 each select their own flag column, e.g. 4 gives
			// "(person_id = 5) AND (server_tmed = 0)" for person 5.
			switch (serverId) {	
			 	case 1:
			 		qb.format("(%s = %d) AND (%s = %d)", "person_id", personId, "server_fatsecret", 0);
			 		break;
			 		
			 	case 2:
			 		qb.format("(%s = %d) AND (%s = %d)", "person_id", personId, "server_healthvault", 0);
			 		break;
			 		
			 	case 3: 
			 		qb.format("(%s = %d) AND (%s = %d)", "person_id", personId, "server_fitbit", 0);
			 		break;
			 		
			 	case 4: 	
			 		qb.format("(%s = %d) AND (%s = %d)", "person_id", personId, "server_tmed", 0);
			 		break;
			 		
			 	case 6: 
			 		qb.format("(%s = %d) AND (%s = %d)", "person_id", personId, "server_withings", 0);
			 		break;	
			}
				
			sb.appendWhere(qb.toString());
			final Cursor cur = sb.query(readDB, null, null, null, null, null, "date_time ASC");
			if (cur.moveToFirst()) {
				do {
					Reading reading = new Reading();
					reading.setId(cur.getInt(cur.getColumnIndex("_id")));					
					reading.setPersonId(cur.getInt(cur.getColumnIndex("person_id")));
					reading.setMonitorId(cur.getInt(cur.getColumnIndex("monitor_id")));
					reading.setSensorId(cur.getInt(cur.getColumnIndex("sensor_id")));
					
					reading.setExternalId(cur.getString(cur.getColumnIndex("external_id")));
					reading.setManual(cur.getInt(cur.getColumnIndex("is_manual")) == 1);
					
					reading.setReading1(cur.getString(cur.getColumnIndex("reading1")));
					reading.setReading2(cur.getString(cur.getColumnIndex("reading2")));
					reading.setReading3(cur.getString(cur.getColumnIndex("reading3")));
					reading.setReading4(cur.getString(cur.getColumnIndex("reading4")));				
					reading.setReading5(cur.getString(cur.getColumnIndex("reading5")));
					reading.setReading6(cur.getString(cur.getColumnIndex("reading6")));
					reading.setReading7(cur.getString(cur.getColumnIndex("reading7")));
					reading.setReading8(cur.getString(cur.getColumnIndex("reading8")));
					reading.setReading9(cur.getString(cur.getColumnIndex("reading9")));
					reading.setReading10(cur.getString(cur.getColumnIndex("reading10")));
					reading.setReading11(cur.getString(cur.getColumnIndex("reading11")));
					reading.setReading12(cur.getString(cur.getColumnIndex("reading12")));
					reading.setReading13(cur.getString(cur.getColumnIndex("reading13")));
					reading.setReading14(cur.getString(cur.getColumnIndex("reading14")));
					reading.setReading15(cur.getString(cur.getColumnIndex("reading15")));
					reading.setReading16(cur.getString(cur.getColumnIndex("reading16")));
					reading.setReading17(cur.getString(cur.getColumnIndex("reading17")));
					reading.setReading18(cur.getString(cur.getColumnIndex("reading18")));
					reading.setReading19(cur.getString(cur.getColumnIndex("reading19")));
					reading.setReading20(cur.getString(cur.getColumnIndex("reading20")));
					
					reading.setUnit1(cur.getInt(cur.getColumnIndex("unit1")));							
					reading.setUnit2(cur.getInt(cur.getColumnIndex("unit2")));							
					reading.setUnit3(cur.getInt(cur.getColumnIndex("unit3")));							
					reading.setUnit4(cur.getInt(cur.getColumnIndex("unit4")));							
					reading.setUnit5(cur.getInt(cur.getColumnIndex("unit5")));							
					reading.setUnit6(cur.getInt(cur.getColumnIndex("unit6")));							
					reading.setUnit7(cur.getInt(cur.getColumnIndex("unit7")));							
					reading.setUnit8(cur.getInt(cur.getColumnIndex("unit8")));							
					reading.setUnit9(cur.getInt(cur.getColumnIndex("unit9")));	
					reading.setUnit10(cur.getInt(cur.getColumnIndex("unit10")));	
					
					reading.setServerFatsecret(cur.getInt(cur.getColumnIndex("server_fatsecret")) == 1);									
					reading.setServerFitbit(cur.getInt(cur.getColumnIndex("server_fitbit")) == 1);
					reading.setServerWithings(cur.getInt(cur.getColumnIndex("server_withings")) == 1);									
					reading.setServerHealthVault(cur.getInt(cur.getColumnIndex("server_healthvault")) == 1);
					reading.setServerTmed(cur.getInt(cur.getColumnIndex("server_tmed")) == 1);	
					
					reading.setDateTime(AppUtil.calendarFromMillis(cur.getLong(cur.getColumnIndex("date_time"))));
					reading.setCategory(cur.getInt(cur.getColumnIndex("category")));
					reading.setRemark(cur.getInt(cur.getColumnIndex("remark")));
					reading.setNote(cur.getString(cur.getColumnIndex("note")));
					reading.setAssessment(cur.getString(cur.getColumnIndex("assesment")));			
					reading.setQuestion1(cur.getString(cur.getColumnIndex("question1")));									
					reading.setQuestion2(cur.getString(cur.getColumnIndex("question2")));									
					reading.setQuestion3(cur.getString(cur.getColumnIndex("question3")));									
					reading.setQuestion4(cur.getString(cur.getColumnIndex("question4")));									
					reading.setQuestion5(cur.getString(cur.getColumnIndex("question5")));									
					reading.setQuestion6(cur.getString(cur.getColumnIndex("question6")));	
					reading.setQuestion7(cur.getString(cur.getColumnIndex("question7")));	
					reading.setQuestion8(cur.getString(cur.getColumnIndex("question8")));	
					reading.setQuestion9(cur.getString(cur.getColumnIndex("question9")));	
					reading.setQuestion10(cur.getString(cur.getColumnIndex("question10")));		
					reading.setQuestion11(cur.getString(cur.getColumnIndex("question11")));
					reading.setQuestion12(cur.getString(cur.getColumnIndex("question12")));									
					reading.setQuestion13(cur.getString(cur.getColumnIndex("question13")));									
					reading.setQuestion14(cur.getString(cur.getColumnIndex("question14")));									
					reading.setQuestion15(cur.getString(cur.getColumnIndex("question15")));									
					reading.setAnswer1(cur.getString(cur.getColumnIndex("answer1")));									
					reading.setAnswer2(cur.getString(cur.getColumnIndex("answer2")));									
					reading.setAnswer3(cur.getString(cur.getColumnIndex("answer3")));									
					reading.setAnswer4(cur.getString(cur.getColumnIndex("answer4")));									
					reading.setAnswer5(cur.getString(cur.getColumnIndex("answer5")));									
					reading.setAnswer6(cur.getString(cur.getColumnIndex("answer6")));	
					reading.setAnswer7(cur.getString(cur.getColumnIndex("answer7")));	
					reading.setAnswer8(cur.getString(cur.getColumnIndex("answer8")));	
					reading.setAnswer9(cur.getString(cur.getColumnIndex("answer9")));	
					reading.setAnswer10(cur.getString(cur.getColumnIndex("answer10")));	
					reading.setAnswer11(cur.getString(cur.getColumnIndex("answer11")));		
					reading.setAnswer12(cur.getString(cur.getColumnIndex("answer12")));
					reading.setAnswer13(cur.getString(cur.getColumnIndex("answer13")));									
					reading.setAnswer14(cur.getString(cur.getColumnIndex("answer14")));									
					reading.setAnswer15(cur.getString(cur.getColumnIndex("answer15")));
					
					list.add(reading);
				} while (cur.moveToNext());
			}
			cur.close();										
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:getNotUploadedReadings() ", e);
		}
		return list;	
	}
	
	/**
	 * Deletes the row by id, then the bio data file if a path is set; the file is removed only
	 * when the row delete did not throw.
	 */
	public final synchronized void deleteReading2(Reading reading) {
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			readDB.delete("table_readings", "_id=?", new String[] {Integer.valueOf(reading.getId()).toString()});		
			if (reading.getBioDataFile()!=null) {
				new File(reading.getBioDataFile()).delete();
			}
		} catch (final Exception e) {
			Log.e("MFC", "MFCData: deleteReading(): ", e);
		}	
	}
	
	/**
	 * Writes only the five upload flags and external_id for the reading's row. Returns the number
	 * of rows updated (0 when the id matches nothing), -1 when the id is 0, and -1 when an
	 * exception occurs.
	 */
	public final synchronized int updateReadingServerFlags(final Reading reading) {
		int row = -1;
		// Id 0 is treated as never saved, so no update is attempted.
		if (reading.getId() == 0) {
			return row;
		}
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			final ContentValues values = new ContentValues();
			values.put("server_fatsecret", reading.isServerFatsecret() ? 1 : 0);
			values.put("server_fitbit", reading.isServerFitbit() ? 1 : 0);
			values.put("server_withings", reading.isServerWithings() ? 1 : 0);
			values.put("server_healthvault", reading.isServerHealthVault() ? 1 : 0);
			values.put("server_tmed", reading.isServerTmed() ? 1 : 0);
			values.put("external_id", reading.getExternalId());
			
			int updated = readDB.update("table_readings",  values, "_id= ?", new String[] {Integer.valueOf(reading.getId()).toString()});
			if (updated <= 0) {
				Log.e("MFC", "MFCData: updateReading() Cannot update table");
			}
			row = updated;
		} catch (final Exception e) {
			Log.e("MFC", "MFCData: deleteReading(): ", e);
		}
		return row;
	}
	
	/**
	 * Readings of monitors 2 and 14 for one profile, newest first, with the bio data columns left
	 * unread.
	 */
	public final synchronized List<Reading> getInsulinGlucoseReadings2(final int profileId) {
		final List<Reading> list = new ArrayList<Reading>();
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			
			sb.setTables("table_readings");
			
			Formatter qb = new Formatter();	
			qb.format("(%s = %d) AND ( (%s = %d) OR (%s = %d) )", "person_id", profileId, "monitor_id",
					2, "monitor_id", 14);
			sb.appendWhere(qb.toString());
				
			final Cursor cur = sb.query(readDB, null, null, null, null, null, "date_time DESC");
			if (cur.moveToFirst()) {
				do {
					Reading reading = new Reading();
					reading.setId(cur.getInt(cur.getColumnIndex("_id")));					
					reading.setPersonId(cur.getInt(cur.getColumnIndex("person_id")));
					reading.setMonitorId(cur.getInt(cur.getColumnIndex("monitor_id")));
					reading.setSensorId(cur.getInt(cur.getColumnIndex("sensor_id")));
					
					reading.setExternalId(cur.getString(cur.getColumnIndex("external_id")));
					reading.setManual(cur.getInt(cur.getColumnIndex("is_manual")) == 1);
					
					reading.setReading1(cur.getString(cur.getColumnIndex("reading1")));
					reading.setReading2(cur.getString(cur.getColumnIndex("reading2")));
					reading.setReading3(cur.getString(cur.getColumnIndex("reading3")));
					reading.setReading4(cur.getString(cur.getColumnIndex("reading4")));				
					reading.setReading5(cur.getString(cur.getColumnIndex("reading5")));
					reading.setReading6(cur.getString(cur.getColumnIndex("reading6")));
					reading.setReading7(cur.getString(cur.getColumnIndex("reading7")));
					reading.setReading8(cur.getString(cur.getColumnIndex("reading8")));
					reading.setReading9(cur.getString(cur.getColumnIndex("reading9")));
					reading.setReading10(cur.getString(cur.getColumnIndex("reading10")));
					reading.setReading11(cur.getString(cur.getColumnIndex("reading11")));
					reading.setReading12(cur.getString(cur.getColumnIndex("reading12")));
					reading.setReading13(cur.getString(cur.getColumnIndex("reading13")));
					reading.setReading14(cur.getString(cur.getColumnIndex("reading14")));
					reading.setReading15(cur.getString(cur.getColumnIndex("reading15")));
					reading.setReading16(cur.getString(cur.getColumnIndex("reading16")));
					reading.setReading17(cur.getString(cur.getColumnIndex("reading17")));
					reading.setReading18(cur.getString(cur.getColumnIndex("reading18")));
					reading.setReading19(cur.getString(cur.getColumnIndex("reading19")));
					reading.setReading20(cur.getString(cur.getColumnIndex("reading20")));
					
					reading.setUnit1(cur.getInt(cur.getColumnIndex("unit1")));							
					reading.setUnit2(cur.getInt(cur.getColumnIndex("unit2")));							
					reading.setUnit3(cur.getInt(cur.getColumnIndex("unit3")));							
					reading.setUnit4(cur.getInt(cur.getColumnIndex("unit4")));							
					reading.setUnit5(cur.getInt(cur.getColumnIndex("unit5")));							
					reading.setUnit6(cur.getInt(cur.getColumnIndex("unit6")));							
					reading.setUnit7(cur.getInt(cur.getColumnIndex("unit7")));							
					reading.setUnit8(cur.getInt(cur.getColumnIndex("unit8")));							
					reading.setUnit9(cur.getInt(cur.getColumnIndex("unit9")));	
					reading.setUnit10(cur.getInt(cur.getColumnIndex("unit10")));	
					
					reading.setServerFatsecret(cur.getInt(cur.getColumnIndex("server_fatsecret")) == 1);									
					reading.setServerFitbit(cur.getInt(cur.getColumnIndex("server_fitbit")) == 1);
					reading.setServerWithings(cur.getInt(cur.getColumnIndex("server_withings")) == 1);									
					reading.setServerHealthVault(cur.getInt(cur.getColumnIndex("server_healthvault")) == 1);
					reading.setServerTmed(cur.getInt(cur.getColumnIndex("server_tmed")) == 1);	
					
					reading.setDateTime(AppUtil.calendarFromMillis(cur.getLong(cur.getColumnIndex("date_time"))));
					reading.setCategory(cur.getInt(cur.getColumnIndex("category")));
					reading.setRemark(cur.getInt(cur.getColumnIndex("remark")));
					reading.setNote(cur.getString(cur.getColumnIndex("note")));
					reading.setAssessment(cur.getString(cur.getColumnIndex("assesment")));			
					reading.setQuestion1(cur.getString(cur.getColumnIndex("question1")));									
					reading.setQuestion2(cur.getString(cur.getColumnIndex("question2")));									
					reading.setQuestion3(cur.getString(cur.getColumnIndex("question3")));									
					reading.setQuestion4(cur.getString(cur.getColumnIndex("question4")));									
					reading.setQuestion5(cur.getString(cur.getColumnIndex("question5")));									
					reading.setQuestion6(cur.getString(cur.getColumnIndex("question6")));	
					reading.setQuestion7(cur.getString(cur.getColumnIndex("question7")));	
					reading.setQuestion8(cur.getString(cur.getColumnIndex("question8")));	
					reading.setQuestion9(cur.getString(cur.getColumnIndex("question9")));	
					reading.setQuestion10(cur.getString(cur.getColumnIndex("question10")));		
					reading.setQuestion11(cur.getString(cur.getColumnIndex("question11")));
					reading.setQuestion12(cur.getString(cur.getColumnIndex("question12")));									
					reading.setQuestion13(cur.getString(cur.getColumnIndex("question13")));									
					reading.setQuestion14(cur.getString(cur.getColumnIndex("question14")));									
					reading.setQuestion15(cur.getString(cur.getColumnIndex("question15")));									
					reading.setAnswer1(cur.getString(cur.getColumnIndex("answer1")));									
					reading.setAnswer2(cur.getString(cur.getColumnIndex("answer2")));									
					reading.setAnswer3(cur.getString(cur.getColumnIndex("answer3")));									
					reading.setAnswer4(cur.getString(cur.getColumnIndex("answer4")));									
					reading.setAnswer5(cur.getString(cur.getColumnIndex("answer5")));									
					reading.setAnswer6(cur.getString(cur.getColumnIndex("answer6")));	
					reading.setAnswer7(cur.getString(cur.getColumnIndex("answer7")));	
					reading.setAnswer8(cur.getString(cur.getColumnIndex("answer8")));	
					reading.setAnswer9(cur.getString(cur.getColumnIndex("answer9")));	
					reading.setAnswer10(cur.getString(cur.getColumnIndex("answer10")));	
					reading.setAnswer11(cur.getString(cur.getColumnIndex("answer11")));		
					reading.setAnswer12(cur.getString(cur.getColumnIndex("answer12")));
					reading.setAnswer13(cur.getString(cur.getColumnIndex("answer13")));									
					reading.setAnswer14(cur.getString(cur.getColumnIndex("answer14")));									
					reading.setAnswer15(cur.getString(cur.getColumnIndex("answer15")));
					
					list.add(reading);
				} while (cur.moveToNext());
			}
			cur.close();										
		} catch (final Exception e) {
			Log.e("MFC", "MFCData:getInsulinGlucoseReadings() ", e);
		}
		return list;	
	}
	
	/**
	 * Picks the first row of the unfiltered profile query as the current person and reruns
	 * selectPerson for it, which loads the profile a second time and refills all caches. With an
	 * empty table nothing changes.
	 */
	public final synchronized void reloadProfile() {	
		final SQLiteDatabase readDB = dbHelper.getReadableDatabase();
		try {
			SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
			sb.setTables("table_profile");
			final Cursor cur = sb.query(readDB, null, null, null, null, null, null);
			if (cur.moveToFirst()) {
				profile = loadProfile(cur.getInt(cur.getColumnIndex("_id")));
				personId = profile.getPersonId();
				cur.close();
				// The lock held by this synchronized method stays held through the whole
				// selectPerson reload.
				selectPerson(DataStore.personId);
			}
		} catch (Exception e) {
			Log.e("MFC", "MFCData:getProfileCount : " + e.getMessage());
		}
	}

	/**
	 * Always inserts a new row, then caches a copy of the saved reading under its monitor id.
	 * Returns false when the insert gave id -1.
	 */
	public final synchronized boolean putReadingAndSave(final Reading r) {
		Reading saveMe = addOrUpdateReading2(r, true);
		if (readings.containsKey(saveMe.getMonitorId())) {
			readings.remove(Integer.valueOf(saveMe.getMonitorId()));
		}
		// Caching a copy keeps later changes to r from altering the cached latest reading.
		readings.put(saveMe.getMonitorId(), Reading.copyOf(saveMe));
		return (saveMe.getId() == -1 ? false : true);
	}
	
	/**
	 * Caches a copy first and inserts only when save is true. The copy is taken before the insert,
	 * so it keeps r's earlier id while r itself receives the new row id.
	 */
	public final synchronized boolean putReading(final Reading r, final boolean save) {
		if (readings.containsKey(r.getMonitorId())) {
			readings.remove(Integer.valueOf(r.getMonitorId()));
		}
		readings.put(r.getMonitorId(), Reading.copyOf(r));
		if (save) {
			addOrUpdateReading2(r, true);
		}
		// When save is false the result reflects whatever id r already carried.
		return (r.getId() == -1 ? false : true);
	}
	
	/**
	 * Replaces the cached sensor for its hardware id with this object, not a copy, and persists it
	 * when store is true.
	 */
	public final synchronized void putSensor(BluetoothDevice2 sensor, boolean store) {
		if (sensors.containsKey(sensor.getSensorId()))
		{
			sensors.remove(Integer.valueOf(sensor.getSensorId()));
		}
		sensors.put(sensor.getSensorId(), sensor);		
		if (store) {
			saveSensor2(sensor);
		}
	}
	
	/**
	 * Replaces the cached monitor with this object, not a copy, and persists it when store is
	 * true. activateMonitorsForType uses this to save each monitor it enables.
	 */
	public final void putMonitor(final MeasurementType monitor, final boolean store) {
		if (monitors.containsKey(monitor.getMonitorId()))
		{
			monitors.remove(Integer.valueOf(monitor.getMonitorId()));
		}
		monitors.put(monitor.getMonitorId(), monitor);
		if (store) {
			saveMonitor2(monitor);
		}
	}
	
	/**
	 * Unlike putSensor and putMonitor, this always writes to the database after updating the
	 * cache.
	 */
	public final void putServer(final PatientRecord server) {
		
		if (servers.containsKey(server.getServerId()))
		{
			servers.remove(Integer.valueOf(server.getServerId()));
		}
		servers.put(server.getServerId(), server);
		saveServer2(server);
	}

	/**
	 * All readings of a person's monitor, newest first.
	 */
	public final List<Reading> getReadingsForMonitor(final int personId, final int monitorId) {
		return getReadings2(personId, monitorId, 1, null, 0, 0, false, false, null,
				null, null, false);
	}
	
	/**
	 * Newest-first readings of one monitor whose upload flag for serverId is 1, with no row limit
	 * and no time window.
	 */
	public final List<Reading> getReadingsByServer(final int personId, final int monitorId, final int serverId) {
		return getReadings2(personId, monitorId, 1, null, 0, 0, false, false, null,
				null, Integer.toString(serverId), true);
	}
	
	/**
	 * Caches r itself rather than a copy and updates the existing row by r's id. An update failure
	 * leaves the id as it was, so the return value reflects only whether r already had id -1.
	 */
	public final synchronized boolean storeReading(final Reading r) {
		if (readings.containsKey(r.getMonitorId())) {
			readings.remove(Integer.valueOf(r.getMonitorId()));
		}
		readings.put(r.getMonitorId(), r);
		addOrUpdateReading2(r, false);
		return (r.getId() == -1 ? false : true);
	}
	
	/**
	 * Makes id_ the current person and refills the static caches from the database: the profile,
	 * the latest reading and the settings per monitor id, the person's own monitor rows, five
	 * server records and one sensor entry per hardware id. The id is then written to shared
	 * preferences under "com.talmeria.personid". The speech language is taken from the loaded profile,
	 * so the profile has to be loaded before these last steps.
	 */
	public final void selectPerson(final int id_) {
		personId = id_;
		profile = loadProfile(id_);
		// cache the latest reading and the settings of every monitor
		for (int id = 0; id < monitorNames.length; id++) {
			// Every monitor id in range gets an entry, even with no stored data: getLatestReading2
			// and loadMonitor both return id-filled defaults.
			readings.put(id, getLatestReading2(id_, id));
			monitors.put(id, loadMonitorById(id_, id));
		}
		pendingMonitors.clear();
		List<MeasurementType> list =  loadMonitors(id_);
		personMonitors.clear();
		for (MeasurementType m : list) {
			personMonitors.put(m.getMonitorId(), m);
		}	

		// Exactly these five server ids are cached; server id 5 is not loaded.
		servers.put(1, loadServer(id_, 1));
		servers.put(2, loadServer(id_, 2));
		servers.put(4, loadServer(id_, 4));
		servers.put(3, loadServer(id_, 3));
		servers.put(6, loadServer(id_, 6));
		
		// Loads one sensor per hardwareNames key, so the sensors map ends up with all 24 hardware
		// ids, configured or not.
		for (int id : hardwareNames.keySet()) {
			id = Integer.parseInt(id + "");
			BluetoothDevice2 device = loadSensor(id_, id);
			sensors.put(id, device);
		}	
		
		// commit writes the selected id to preferences synchronously before this method goes on.
		SharedPreferences prefs = context_.getSharedPreferences("MyFitnessCompanionPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("com.talmeria.personid", personId);
		edit.commit();
		
		// Runs after the profile load above, since the speech language comes from that profile.
		Speaker.setLanguage(profile.getLanguage());	
		AppUtil.updateLocale2(context_);
	}
	
    /**
     * Throwing here keeps clone from producing a second DataStore beside the singleton.
     */
    @Override
	public final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

    /**
     * The single instance; null until getInstance runs and again after close().
     */
    private static DataStore instance;
    /**
     * Context from the latest getInstance call, used for resources, preferences, files, alarms and
     * analytics.
     */
    private static Context context_;
    /**
     * Static helper shared by both static and instance methods; each constructor run replaces it.
     */
    private static DatabaseHelper dbHelper = null;
}
