/*
 * Creates and migrates the app's SQLite database through Android's SQLiteOpenHelper, which calls
 * onCreate for a new file and onUpgrade when the stored version is below 15. onCreate and the
 * catch-all upgrade path build the same seven tables from shared create helpers: reminders,
 * monitors, sensors, readings, profile, servers and list items. An upgrade from version 10 first
 * copies the database file aside. It then rebuilds profile, reminders, monitors and readings by
 * reading the old rows, dropping each table, recreating it and inserting converted rows, and
 * afterwards continues into the version 14 statements. Order matters in that path: upgradeProfile
 * runs before upgradeReminders because it returns the id-to-name map used to reschedule alarms. A
 * version 14 database only gets ALTER statements, and every other version loses its tables and
 * preferences; the static appContext set by the constructor supplies paths, strings, preferences
 * and alarm scheduling to all the static helpers.
 */
package com.talmeria.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Environment;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Subclasses SQLiteOpenHelper, so opening the database through getWritableDatabase or
 * getReadableDatabase is what triggers onCreate, onUpgrade and onOpen below.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * One file name shared by the helper, backupDatabase and deleteDatabase, so changing it moves
	 * all three to a different file.
	 */
	private static final String DB_NAME = "myfitnesscompanion.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion;
	 * the switch there handles 10 and 14 specially and treats every other old version as a full
	 * reset.
	 */
	private static final int DATABASE_VERSION = 15;
	/**
	 * Static, so it holds the context of the most recently constructed helper; every static helper
	 * here reads it, which means a helper must have been constructed before any of them runs.
	 */
	private static Context appContext;

	/**
	 * Nothing is opened here; the file is created, upgraded or opened only on the first
	 * getWritableDatabase or getReadableDatabase call, when the stored version is compared with
	 * DATABASE_VERSION.
	 */
	public DatabaseHelper(final Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		appContext = context;
	}

	// ----------------------------------------------------------------
	// Create all DB tables on initial creation
	// ----------------------------------------------------------------
	@SuppressWarnings("nls")
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// None of the create statements refers to another table, so the order carries no
		// dependency. The sensors table is defined inline here and again in the reset branch of
		// onUpgrade, so both copies must change together.
		createReminderTable(db);
		createMonitorTable(db);
		String sql;
		// One row per (person_id, sensor_id): a second row for the same sensor of the same person
		// violates the primary key.
		sql = "CREATE TABLE table_sensors"
				+ " ("
				+ "person_id INTEGER,"
				+ "sensor_id INTEGER,"
				+ "isActive INTEGER,"
				+ "communication_type INTEGER,"
				+ "device_name TEXT,"
				+ "mac_address TEXT,"
				+ "pin TEXT,"
				+ "profile_type INTEGER,"
				+ "isConnectStart INTEGER,"
				+ "isSetting1 INTEGER,"
				+ "isSetting2 INTEGER,"
				+ "PRIMARY KEY (person_id,sensor_id)"
				+ ");";
		db.execSQL(sql);
		createReadingTable(db);
		createProfileTable(db);
		createServerTable(db);
		createListItemTable(db);
	}

	// ----------------------------------------------------------------
	// Upgrade DB versions
	// ----------------------------------------------------------------
	@SuppressWarnings("nls")
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Dispatches on the version found on disk, not on newVersion. Every exception is caught by
		// the outer try and only logged, so this method returns normally, and SQLiteOpenHelper
		// then stores the new version as it does after any normal return.
		Log.e("MFC", "onUpgrade : oldVersion,  newVersion: " + oldVersion + "  " + newVersion);
		try {
			String sql;
			switch (oldVersion) {
			case 10:
				Log.w("MFC", "MFC upgrade database from version 10");
				// The version 10 migration runs under this instance's monitor, excluding other
				// blocks synchronized on the same helper. createListItemTable must come before
				// upgradeProfile, which seeds rows into table_listitems, and upgradeProfile must
				// come before upgradeReminders, which needs its person map.
				synchronized (this) {
					// A failed copy is only logged inside backupDatabase, so the migration goes on
					// whether or not a backup was written.
					backupDatabase();
					createListItemTable(db);
					final HashMap<Integer, String> users = upgradeProfile(db);
					upgradeReminders(db, users);
					// Server accounts are not carried over: the old table is dropped and an empty
					// one in the current layout takes its place.
					sql = "DROP TABLE table_servers";
					db.execSQL(sql);
					createServerTable(db);
					upgradeMonitors(db);
					// The old exercise table is dropped without copying any of its rows;
					// upgradeProfile has already seeded a fixed list of entries for each person
					// into table_listitems.
					sql = "DROP TABLE table_exercise";
					db.execSQL(sql);
					upgradeReadings(db);
					// Mode 0 is Context.MODE_PRIVATE; clear followed by commit removes every key
					// in this preferences file and writes the change synchronously before the
					// branch continues.
					final SharedPreferences settings = appContext.getSharedPreferences("MyFitnessCompanionPrefs", 0);
					final SharedPreferences.Editor editor = settings.edit();
					editor.clear();
					editor.commit();
				}
				//$FALL-THROUGH$
			case 14:
				// Reached directly from version 14 and by fall-through from version 10. SQLite's
				// ALTER TABLE adds a single column per statement, hence one execSQL per column;
				// existing rows read NULL in each added column until written.
				Log.w("MFC", "MFC onUpgrade: START database update to: 14");
				sql = "ALTER TABLE table_listitems ADD COLUMN medication_startdate INTEGER;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN medication_enddate INTEGER;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN prescription_expiration INTEGER;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN date_prescribed INTEGER;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN prescribed_amount TEXT;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN prescription_code INTEGER;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN refills INTEGER;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN dose REAL;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN dose_code INTEGER;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN strength REAL;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN strength_code INTEGER;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN medication_routecode INTEGER;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN instructions TEXT;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN medication_indication TEXT;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN prescribed_by TEXT;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN generic_name TEXT;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN frequency TEXT;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN days_supply INTEGER;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN substitution_code INTEGER;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN externalid TEXT;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_listitems ADD COLUMN versionstamp TEXT;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_reminders ADD COLUMN status INTEGER;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_reminders ADD COLUMN description TEXT;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_reminders ADD COLUMN details TEXT;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_reminders ADD COLUMN prescription_id INTEGER;";
				db.execSQL(sql);
				sql = "ALTER TABLE table_reminders ADD COLUMN external_cal INTEGER;";
				db.execSQL(sql);
				Log.w("MFC", "MFC onUpgrade: END database update to: 14");
				// Stops here so a version 14 database is not also dropped by the default branch
				// below.
				break;
			default:
				// Any version other than 10 or 14 has no migration: after a backup attempt, eight
				// tables are dropped, the seven current tables are recreated empty and preferences
				// are cleared. table_exercise is dropped but not recreated, matching what onCreate
				// builds.
				synchronized (this) {
					Log.w("MFC", "MFC onUpgrade: Removing all existing tables and recreating them!");
					backupDatabase();

					// IF EXISTS lets this branch run on a database lacking some of these tables
					// instead of throwing into the outer catch at the first missing one.
					sql = "DROP TABLE IF EXISTS table_listitems";
					db.execSQL(sql);
					sql = "DROP TABLE IF EXISTS table_reminders";
					db.execSQL(sql);
					sql = "DROP TABLE IF EXISTS table_monitors";
					db.execSQL(sql);
					sql = "DROP TABLE IF EXISTS table_sensors";
					db.execSQL(sql);
					sql = "DROP TABLE IF EXISTS table_readings";
					db.execSQL(sql);
					sql = "DROP TABLE IF EXISTS table_profile";
					db.execSQL(sql);
					sql = "DROP TABLE IF EXISTS table_servers";
					db.execSQL(sql);
					sql = "DROP TABLE IF EXISTS table_exercise";
					db.execSQL(sql);
					createListItemTable(db);
					createReminderTable(db);
					createMonitorTable(db);
					// Same definition as the sensors table in onCreate; keep both in step.
					sql = "CREATE TABLE table_sensors"
							+ " ("
							+ "person_id INTEGER,"
							+ "sensor_id INTEGER,"
							+ "isActive INTEGER,"
							+ "communication_type INTEGER,"
							+ "device_name TEXT,"
							+ "mac_address TEXT,"
							+ "pin TEXT,"
							+ "profile_type INTEGER,"
							+ "isConnectStart INTEGER,"
							+ "isSetting1 INTEGER,"
							+ "isSetting2 INTEGER,"
							+ "PRIMARY KEY (person_id,sensor_id)"
							+ ");";
					db.execSQL(sql);
					createReadingTable(db);
					createProfileTable(db);
					createServerTable(db);
					// Same preference wipe as in the version 10 branch, so a reset database never
					// starts with old settings.
					final SharedPreferences settings_new = appContext.getSharedPreferences("MyFitnessCompanionPrefs", 0);
					final SharedPreferences.Editor editor = settings_new.edit();
					editor.clear();
					editor.commit();
					Log.e("MFC", "MFC onUpgrade: Created new database!");
					Log.e("MFC", "END =============================================");
				}
			}
		} catch (final Exception e) {
			Log.e("MFC", "MFCDatabaseHelper:onUpgrade:", e);
		}
	}

	/**
	 * Copies the database file into the directory returned by AppUtil.getExternalAppDirectory
	 * under the same file name. Every exception is caught and logged, so callers cannot tell
	 * whether a copy was made.
	 */
	@SuppressWarnings("nls")
	private static void backupDatabase() {
		try {
			// Built by hand as the data directory plus /data/<package>/databases/ plus DB_NAME,
			// the default location of an app's databases.
			final File file = new File(Environment.getDataDirectory() + "/data/" + appContext.getPackageName() + "/databases/" + DB_NAME);
			// A null directory means no backup is written and nothing is logged.
			final File exportDir = AppUtil.getExternalAppDirectory(appContext);
			if (exportDir != null) {
				final File backupFile = new File(exportDir, file.getName());
				// createNewFile returns false without error when the backup already exists; the
				// FileOutputStream below truncates it either way, so an earlier backup is
				// overwritten.
				backupFile.createNewFile();
				final FileChannel src = new FileInputStream(file).getChannel();
				final FileChannel dst = new FileOutputStream(backupFile).getChannel();
				try {
					// Copies the whole source length starting at offset 0; the finally block
					// closes both channels even when the copy throws.
					src.transferTo(0, src.size(), dst);
				} finally {
					if (src != null) {
						src.close();
					}
					if (dst != null) {
						dst.close();
					}
				}
				Log.e("MFC", "MFCDatabaseHelper copy database SUCCESFUL");
			}
		} catch (final Exception e) {
			Log.e("MFC", "MFCDatabaseHelper copy database UNSUCCESFUL", e);
		}
	}

	/**
	 * Static and uses the passed context rather than appContext, so it works without a helper
	 * instance; Context.deleteDatabase removes the file by name.
	 */
	public static void deleteDatabase(final Context context) {
		context.deleteDatabase(DB_NAME);
	}

	/**
	 * Current reminder layout: the event time is one date_time column in epoch milliseconds, which
	 * upgradeReminders computes from the old split date columns. _id autoincrements, but
	 * upgradeReminders inserts the old _id values explicitly, so migrated reminders keep their
	 * ids.
	 */
	@SuppressWarnings("nls")
	private static void createReminderTable(final SQLiteDatabase db) {
		if (AppConfig.DEBUG) {
			Log.d("MFC", "MFCDatabaseHelper: createReminderTable");
		}
		final String sql = "CREATE TABLE table_reminders"
				+ " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ "person_id INTEGER,"
				+ "monitor_id INTEGER,"
				+ "prescription_id INTEGER,"
				+ "alarm_id INTEGER,"
				+ "day_id INTEGER,"
				+ "frequency_id INTEGER,"
				+ "date_time INTEGER,"
				+ "status INTEGER,"
				+ "external_cal INTEGER,"
				+ "description TEXT,"
				+ "details TEXT"
				+ ");";

		db.execSQL(sql);
		if (AppConfig.DEBUG) {
			Log.d("MFC", "MFCDatabaseHelper: createReminderTable: created");
		}
	}

	// ---------------------------------------------------------------------------------------------------
	// database Upgrade
	// ---------------------------------------------------------------------------------------------------
	@SuppressWarnings("nls")
	private static boolean upgradeReminders(final SQLiteDatabase db, final HashMap<Integer, String> users) {
		// Rebuilds table_reminders from the version 10 layout inside its own transaction: it
		// queries every old row, drops and recreates the table, then reinserts each row with the
		// date fields merged into date_time and schedules an alarm for reminders whose person
		// appears in users. An exception outside the row loop is reported to analytics and logged,
		// and the method returns true on every path.
		Log.d("MFC", "MFCDatabaseHelper: START upgradeReminders");
		Cursor cursor = null;
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final String tableName = "table_reminders";
		qb.setTables(tableName);
		try {
			db.beginTransaction();
			// All columns of all rows, unordered; the getCount call in the next log line makes the
			// cursor run this query before the DROP below removes the table.
			cursor = qb.query(db, null, null, null, null, null, null);
			Log.d("MFC", "MFCDatabaseHelper: upgradeReminders: size: " + cursor.getCount());
			String sql;
			sql = "DROP TABLE " + tableName;
			db.execSQL(sql);
			// After this, year, month, day, hour and minutes exist only in the cursor's rows, not
			// in the recreated table.
			createReminderTable(db);

			// One Calendar is reused for all rows; every field from YEAR down to MILLISECOND is
			// set per row, so nothing carries over from the previous reminder.
			final Calendar cal = Calendar.getInstance();
			if (cursor.moveToFirst()) {
				do {
					try {
						final ContentValues values = new ContentValues();

						// Columns are looked up by name in the old row, so the cursor's layout,
						// not the new table's, decides which names exist.
						final int frequency_id = cursor.getInt(cursor.getColumnIndex("frequency_id"));
						final int day_id = cursor.getInt(cursor.getColumnIndex("day_id"));
						final int monitor_id = cursor.getInt(cursor.getColumnIndex("monitor_id"));
						final int person_id = cursor.getInt(cursor.getColumnIndex("person_id"));
						final int prescription_id = cursor.getInt(cursor.getColumnIndex("prescription_id"));
						final String description = cursor.getString(cursor.getColumnIndex("description"));
						final String details = cursor.getString(cursor.getColumnIndex("details"));
						// With _id given explicitly, db.insert returns that same id when the
						// insert succeeds, or -1 when it fails, and that value is what
						// scheduleReminder receives.
						values.put("_id", cursor.getInt(cursor.getColumnIndex("_id")));
						values.put("person_id", person_id);
						values.put("monitor_id", monitor_id);
						values.put("frequency_id", frequency_id);
						values.put("alarm_id", cursor.getLong(cursor.getColumnIndex("alarm_id")));
						values.put("day_id", day_id);
						// The stored month goes straight into Calendar.MONTH, which counts from 0,
						// so an old value of 0 yields January. Calendar is lenient by default, so
						// out-of-range values such as day 31 in a 30-day month roll into the next
						// month instead of failing.
						cal.set(Calendar.YEAR, cursor.getInt(cursor.getColumnIndex("year")));
						cal.set(Calendar.MONTH, cursor.getInt(cursor.getColumnIndex("month")));
						cal.set(Calendar.DAY_OF_MONTH, cursor.getInt(cursor.getColumnIndex("day")));
						cal.set(Calendar.HOUR_OF_DAY, cursor.getInt(cursor.getColumnIndex("hour")));
						cal.set(Calendar.MINUTE, cursor.getInt(cursor.getColumnIndex("minutes")));
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						// Example: year, month, day, hour 8 and minutes 30 give the epoch
						// milliseconds of 08:30:00.000 on that day in the device's default time
						// zone, which Calendar.getInstance uses.
						values.put("date_time", cal.getTimeInMillis());
						final long id = db.insert(tableName, null, values);

						// Only people returned by upgradeProfile get an alarm; a reminder whose
						// person was missing from the old profile table, or whose profile row
						// failed to copy, is still kept in the table but not scheduled.
						if (users.containsKey(person_id)) {
							final String name = users.get(person_id);
							// The display name comes from the R.array.monitors resource at
							// position monitor_id, so that array's order must follow the monitor
							// ids.
							final String monitorName = AppUtil.getArrayItem(appContext, R.array.monitors, monitor_id);
							AppUtil.scheduleReminder(appContext, id, frequency_id, cal, day_id, monitor_id, person_id, prescription_id,
									monitorName, name, description, details, "", false);
							Log.d("MFC", "MFCDatabaseHelper: CreateAlarm: " + monitorName + ": " + name);
						}
					} catch (final Exception e) {
						// A bad row is logged and skipped; the rows before and after it are still
						// written and the transaction can still be marked successful.
						Log.e("MFC", "MFCDatabaseHelper: upgradeReminders error in one row, igone: " + e.getMessage());
					}

				} while (cursor.moveToNext());
			}
			// Reached after the loop no matter how many rows the per-row catch skipped.
			db.setTransactionSuccessful();
			Log.w("MFC", "MFCDatabaseHelper: upgradeReminders: SUCESSFULL");
		} catch (final Exception e) {
			// Errors outside the row loop, such as a failed query or DROP, are sent as non-fatal
			// exceptions through the Google Analytics EasyTracker and logged;
			// setTransactionSuccessful is then skipped, so the transaction ends unmarked.
			EasyTracker.getInstance(appContext).send(MapBuilder.createException(new StandardExceptionParser(appContext, null).getDescription("upgradeReminders", e), false).build());
			Log.e("MFC", "MFCDatabaseHelper: upgradeReminders: NOT SUCESSFULL\n" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Runs on every path after the cursor is closed, pairing the beginTransaction above.
			db.endTransaction();
		}
		return true;
	}

	/**
	 * One settings row per (person_id, monitor_id). Thresholds such as min_value, max_value and
	 * target_value are TEXT while unit1 to unit18 are INTEGER; upgradeMonitors fills only part of
	 * these columns and leaves the rest NULL.
	 */
	@SuppressWarnings("nls")
	private static void createMonitorTable(final SQLiteDatabase db) {
		if (AppConfig.DEBUG) {
			Log.d("MFC", "MFCDatabaseHelper: createMonitorTable");
		}
		final String sql = "CREATE TABLE table_monitors"
				+ " ("
				+ "person_id INTEGER,"
				+ "monitor_id INTEGER,"
				+ "isActive INTEGER,"
				+ "isOutputShown INTEGER,"
				+ "isVoiceActivated INTEGER,"
				+ "isAutoRecording INTEGER,"
				+ "isContinuous INTEGER,"
				+ "min_value TEXT,"
				+ "max_value TEXT,"
				+ "target_value TEXT,"
				+ "setting2 TEXT,"
				+ "setting3 INTEGER,"
				+ "setting4 TEXT,"
				+ "setting5 TEXT,"
				+ "setting6 TEXT,"
				+ "setting7 TEXT,"
				+ "setting8 TEXT,"
				+ "setting9 TEXT,"
				+ "setting10 TEXT,"
				+ "diabetesInterval INTEGER,"
				+ "setting11 TEXT,"
				+ "setting12 TEXT,"
				+ "setting13 TEXT,"
				+ "setting14 TEXT,"
				+ "setting15 TEXT,"
				+ "setting16 TEXT,"
				+ "setting17 TEXT,"
				+ "setting18 TEXT,"
				+ "unit1 INTEGER,"
				+ "unit2 INTEGER,"
				+ "unit3 INTEGER,"
				+ "unit4 INTEGER,"
				+ "unit5 INTEGER,"
				+ "unit6 INTEGER,"
				+ "unit7 INTEGER,"
				+ "unit8 INTEGER,"
				+ "unit9 INTEGER,"
				+ "unit10 INTEGER,"
				+ "unit11 INTEGER,"
				+ "unit12 INTEGER,"
				+ "unit13 INTEGER,"
				+ "unit14 INTEGER,"
				+ "unit15 INTEGER,"
				+ "unit16 INTEGER,"
				+ "unit17 INTEGER,"
				+ "unit18 INTEGER,"
				+ "status INTEGER,"
				+ "person_type INTEGER,"
				+ "isReminderActive INTEGER,"
				+ "isGpsActive INTEGER,"
				+ "isScreenOn INTEGER,"
				+ "isGoalsShown INTEGER,"
				+ "isActionPlanActive INTEGER,"
				+ "recordingInterval INTEGER,"
				+ "isFacebook INTEGER,"
				+ "PRIMARY KEY (person_id,monitor_id)"
				+ ");";
		db.execSQL(sql);
		if (AppConfig.DEBUG) {
			Log.d("MFC", "MFCDatabaseHelper: createMonitorTable: created");
		}
	}

	// ---------------------------------------------------------------------------------------------------
	// database Upgrade
	// ---------------------------------------------------------------------------------------------------
	@SuppressWarnings({ "nls", "boxing" })
	private static boolean upgradeMonitors(final SQLiteDatabase db) {
		// Same read, drop, recreate and reinsert pattern as upgradeReminders, within one
		// transaction, for table_monitors. Most columns are copied under the same name;
		// isAutoRecording is reset to 0 for every row instead of being read.
		Log.d("MFC", "MFCDatabaseHelper: START upgradeMonitors");
		Cursor cursor = null;
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final String tableName = "table_monitors";
		qb.setTables(tableName);
		try {
			db.beginTransaction();
			// getCount in the next log line runs this query before the DROP, as in
			// upgradeReminders.
			cursor = qb.query(db, null, null, null, null, null, null);
			Log.d("MFC", "MFCDatabaseHelper: upgradeMonitors: size: " + cursor.getCount());
			String sql;
			sql = "DROP TABLE " + tableName;
			db.execSQL(sql);
			createMonitorTable(db);

			if (cursor.moveToFirst()) {
				do {
					try {
						final ContentValues values = new ContentValues();
						Log.d("MFC", "MFCDatabaseHelper: Monitor:  " + cursor.getInt(cursor.getColumnIndex("monitor_id")));
						Log.d("MFC", "MFCDatabaseHelper: Active:  " + cursor.getInt(cursor.getColumnIndex("isActive")));
						// Person and monitor ids are copied unchanged, so each old row's composite
						// key carries over.
						values.put("person_id", cursor.getInt(cursor.getColumnIndex("person_id")));
						values.put("monitor_id", cursor.getInt(cursor.getColumnIndex("monitor_id")));
						values.put("isActive", cursor.getInt(cursor.getColumnIndex("isActive")));
						values.put("isOutputShown", cursor.getInt(cursor.getColumnIndex("isOutputShown")));
						values.put("isVoiceActivated", cursor.getInt(cursor.getColumnIndex("isVoiceActivated")));
						values.put("isContinuous", cursor.getInt(cursor.getColumnIndex("isContinuous")));
						values.put("isAutoRecording", 0);
						values.put("min_value", cursor.getString(cursor.getColumnIndex("min_value")));
						values.put("max_value", cursor.getString(cursor.getColumnIndex("max_value")));
						// The settings shift: old setting1 feeds target_value, setting2 keeps its
						// name, and each new settingN from 3 to 18 takes old setting(N+2), so old
						// setting7 lands in setting5. Old setting3 and setting4 are never read and
						// are lost.
						values.put("target_value", cursor.getString(cursor.getColumnIndex("setting1")));
						values.put("setting2", cursor.getString(cursor.getColumnIndex("setting2")));
						values.put("setting3", cursor.getString(cursor.getColumnIndex("setting5")));
						values.put("setting4", cursor.getString(cursor.getColumnIndex("setting6")));
						values.put("setting5", cursor.getString(cursor.getColumnIndex("setting7")));
						values.put("setting6", cursor.getString(cursor.getColumnIndex("setting8")));
						values.put("setting7", cursor.getString(cursor.getColumnIndex("setting9")));
						values.put("setting8", cursor.getString(cursor.getColumnIndex("setting10")));
						values.put("setting9", cursor.getString(cursor.getColumnIndex("setting11")));
						values.put("setting10", cursor.getString(cursor.getColumnIndex("setting12")));
						values.put("setting11", cursor.getString(cursor.getColumnIndex("setting13")));
						values.put("setting12", cursor.getString(cursor.getColumnIndex("setting14")));
						values.put("setting13", cursor.getString(cursor.getColumnIndex("setting15")));
						values.put("setting14", cursor.getString(cursor.getColumnIndex("setting16")));
						values.put("setting15", cursor.getString(cursor.getColumnIndex("setting17")));
						values.put("setting16", cursor.getString(cursor.getColumnIndex("setting18")));
						values.put("setting17", cursor.getString(cursor.getColumnIndex("setting19")));
						values.put("setting18", cursor.getString(cursor.getColumnIndex("setting20")));
						values.put("unit1", cursor.getInt(cursor.getColumnIndex("unit1")));
						values.put("unit2", cursor.getInt(cursor.getColumnIndex("unit2")));
						values.put("unit3", cursor.getInt(cursor.getColumnIndex("unit3")));
						values.put("unit4", cursor.getInt(cursor.getColumnIndex("unit4")));
						values.put("unit5", cursor.getInt(cursor.getColumnIndex("unit5")));
						values.put("unit6", cursor.getInt(cursor.getColumnIndex("unit6")));
						values.put("unit7", cursor.getInt(cursor.getColumnIndex("unit7")));
						values.put("unit8", cursor.getInt(cursor.getColumnIndex("unit8")));
						values.put("unit9", cursor.getInt(cursor.getColumnIndex("unit9")));
						values.put("unit10", cursor.getInt(cursor.getColumnIndex("unit10")));
						values.put("unit11", cursor.getInt(cursor.getColumnIndex("unit11")));
						values.put("unit12", cursor.getInt(cursor.getColumnIndex("unit12")));
						values.put("unit13", cursor.getInt(cursor.getColumnIndex("unit13")));
						values.put("unit14", cursor.getInt(cursor.getColumnIndex("unit14")));
						values.put("unit15", cursor.getInt(cursor.getColumnIndex("unit15")));
						values.put("unit16", cursor.getInt(cursor.getColumnIndex("unit16")));
						values.put("unit17", cursor.getInt(cursor.getColumnIndex("unit17")));
						values.put("unit18", cursor.getInt(cursor.getColumnIndex("unit18")));
						// New columns not named here, such as diabetesInterval, isReminderActive,
						// isGpsActive and recordingInterval, stay NULL in migrated rows.
						values.put("status", cursor.getInt(cursor.getColumnIndex("status")));
						values.put("person_type", cursor.getInt(cursor.getColumnIndex("person_type")));

						// insert logs and returns -1 on a constraint error rather than throwing,
						// so a duplicate (person_id, monitor_id) row is dropped without reaching
						// the catch below.
						db.insert(tableName, null, values);
					} catch (final Exception e) {
						Log.w("MFC", "MFCDatabaseHelper: upgradeMonitors: error in one row, ignore: " + e.getMessage());
					}

				} while (cursor.moveToNext());
			}
			db.setTransactionSuccessful();
			Log.w("MFC", "MFCDatabaseHelper: upgradeMonitors: SUCESSFULL");
		} catch (final Exception e) {
			EasyTracker.getInstance(appContext).send(MapBuilder.createException(new StandardExceptionParser(appContext, null).getDescription("upgradeMonitors", e), false).build());
			Log.e("MFC", "MFCDatabaseHelper: upgradeMonitors: NOT SUCESSFULL\n", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return true;
	}

	/**
	 * One row per measurement: reading1 to reading15 are REAL, reading16 to reading20 TEXT, and
	 * date_time holds epoch milliseconds; upgradeReadings sets the five named server columns to 1
	 * for migrated rows and leaves server6 to server8 NULL.
	 */
	@SuppressWarnings("nls")
	private static void createReadingTable(final SQLiteDatabase db) {

		if (AppConfig.DEBUG) {
			Log.d("MFC", "MFCDatabaseHelper: createReadingTable");
		}
		final String sql = "CREATE TABLE table_readings"
				+ " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "person_id INTEGER,"
				+ "monitor_id INTEGER,"
				+ "sensor_id INTEGER,"
				+ "is_manual INTEGER,"
				+ "reading1 REAL,"
				+ "reading2 REAL,"
				+ "reading3 REAL,"
				+ "reading4 REAL,"
				+ "reading5 REAL,"
				+ "reading6 REAL,"
				+ "reading7 REAL,"
				+ "reading8 REAL,"
				+ "reading9 REAL,"
				+ "reading10 REAL,"
				+ "reading11 REAL,"
				+ "reading12 REAL,"
				+ "reading13 REAL,"
				+ "reading14 REAL,"
				+ "reading15 REAL,"
				+ "reading16 TEXT," // String
				+ "reading17 TEXT," // String
				+ "reading18 TEXT," // String
				+ "reading19 TEXT," // String
				+ "reading20 TEXT," // String
				+ "unit1 INTEGER,"
				+ "unit2 INTEGER,"
				+ "unit3 INTEGER,"
				+ "unit4 INTEGER,"
				+ "unit5 INTEGER,"
				+ "unit6 INTEGER,"
				+ "unit7 INTEGER,"
				+ "unit8 INTEGER,"
				+ "unit9 INTEGER,"
				+ "unit10 INTEGER,"
				+ "server_fatsecret INTEGER,"
				+ "server_fitbit INTEGER,"
				+ "server_healthvault INTEGER,"
				+ "server_tmed INTEGER,"
				+ "server_withings INTEGER,"
				+ "server6 INTEGER,"
				+ "server7 INTEGER,"
				+ "server8 INTEGER,"
				+ "date_time INTEGER,"
				+ "category INTEGER,"
				+ "remark INTEGER,"
				+ "note TEXT,"
				+ "assesment TEXT,"
				+ "question1 TEXT,"
				+ "question2 TEXT,"
				+ "question3 TEXT,"
				+ "question4 TEXT,"
				+ "question5 TEXT,"
				+ "question6 TEXT,"
				+ "question7 TEXT,"
				+ "question8 TEXT,"
				+ "question9 TEXT,"
				+ "question10 TEXT,"
				+ "question11 TEXT,"
				+ "question12 TEXT,"
				+ "question13 TEXT,"
				+ "question14 TEXT,"
				+ "question15 TEXT,"
				+ "answer1 TEXT,"
				+ "answer2 TEXT,"
				+ "answer3 TEXT,"
				+ "answer4 TEXT,"
				+ "answer5 TEXT,"
				+ "answer6 TEXT,"
				+ "answer7 TEXT,"
				+ "answer8 TEXT,"
				+ "answer9 TEXT,"
				+ "answer10 TEXT,"
				+ "answer11 TEXT,"
				+ "answer12 TEXT,"
				+ "answer13 TEXT,"
				+ "answer14 TEXT,"
				+ "answer15 TEXT,"
				+ "bio_data_file TEXT,"
				+ "bio_data_size INTEGER,"
				+ "bio_data_first_reading INTEGER,"
				+ "bio_data_last_reading INTEGER,"
				+ "external_id TEXT"
				+ ");";
		db.execSQL(sql);

		if (AppConfig.DEBUG) {
			Log.w("MFC", "MFCDatabaseHelper: createReadingTable: created");
		}
	}

	// ---------------------------------------------------------------------------------------------------
	// Upgrade readings
	// ---------------------------------------------------------------------------------------------------
	@SuppressWarnings("nls")
	private static boolean upgradeReadings(final SQLiteDatabase db) {
		// Rebuilds table_readings without opening a transaction of its own. It pages through every
		// old row 200 at a time into an in-memory list, and only after all pages are read drops
		// and recreates the table, since the source rows are gone once the DROP runs. Each
		// buffered reading is then converted and inserted; there is no per-row catch, so any
		// exception ends the method, is reported to analytics and logged, and true is returned on
		// every path.
		Log.d("MFC", "MFCDatabaseHelper: START upgradeReadings");
		Cursor cursor = null;
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final String tableName = "table_readings";
		qb.setTables(tableName);
		try {
			// Used only for its row count; the pages below are read with separate raw queries.
			cursor = qb.query(db, null, null, null, null, null, null);
			Log.d("MFC", "MFCDatabaseHelper: upgradeReadings: size: " + cursor.getCount());

			final int total = cursor.getCount();
			final int memoryReadingsCount = 200;

			// Initial capacity only; the list grows past 20000 when needed and holds every reading
			// at once, so memory use grows with the size of the old table.
			final ArrayList<Reading> readings = new ArrayList<Reading>(20000);

			for (int i = 0; i < total;) {
				// ------------- read ----------------
				cursor = db.rawQuery("SELECT * FROM " + tableName + " ORDER BY _id LIMIT + " + i + ", " + memoryReadingsCount, null);
				if (cursor.moveToFirst()) {
					do {
						final Reading weight = new Reading();
						weight.setPersonId(cursor.getInt(cursor.getColumnIndex("person_id")));
						weight.setSensorId(cursor.getInt(cursor.getColumnIndex("sensor_id")));
						weight.setMonitorId(cursor.getInt(cursor.getColumnIndex("monitor_id")));
						weight.setIsManual(cursor.getInt(cursor.getColumnIndex("is_manual")));
						// Old values are taken as strings, numeric ones included; the write loop
						// below converts reading1 to reading15 with AppUtil.stringToDouble.
						weight.setReading1(cursor.getString(cursor.getColumnIndex("reading1")));
						weight.setReading2(cursor.getString(cursor.getColumnIndex("reading2")));
						weight.setReading3(cursor.getString(cursor.getColumnIndex("reading3")));
						weight.setReading4(cursor.getString(cursor.getColumnIndex("reading4")));
						weight.setReading5(cursor.getString(cursor.getColumnIndex("reading5")));
						weight.setReading6(cursor.getString(cursor.getColumnIndex("reading6")));
						weight.setReading7(cursor.getString(cursor.getColumnIndex("reading7")));
						weight.setReading8(cursor.getString(cursor.getColumnIndex("reading8")));
						weight.setReading9(cursor.getString(cursor.getColumnIndex("reading9")));
						weight.setReading10(cursor.getString(cursor.getColumnIndex("reading10")));
						weight.setReading11(cursor.getString(cursor.getColumnIndex("reading11")));
						weight.setReading12(cursor.getString(cursor.getColumnIndex("reading12")));
						weight.setReading13(cursor.getString(cursor.getColumnIndex("reading13")));
						weight.setReading14(cursor.getString(cursor.getColumnIndex("reading14")));
						weight.setReading15(cursor.getString(cursor.getColumnIndex("reading15")));
						weight.setReading16(cursor.getString(cursor.getColumnIndex("reading16")));
						weight.setReading17(cursor.getString(cursor.getColumnIndex("reading17")));
						weight.setReading18(cursor.getString(cursor.getColumnIndex("reading18")));
						weight.setReading19(cursor.getString(cursor.getColumnIndex("reading19")));
						weight.setReading20(cursor.getString(cursor.getColumnIndex("reading20")));
						weight.setUnit1(cursor.getInt(cursor.getColumnIndex("unit1")));
						weight.setUnit2(cursor.getInt(cursor.getColumnIndex("unit2")));
						weight.setUnit3(cursor.getInt(cursor.getColumnIndex("unit3")));
						weight.setUnit4(cursor.getInt(cursor.getColumnIndex("unit4")));
						weight.setUnit5(cursor.getInt(cursor.getColumnIndex("unit5")));
						weight.setUnit6(cursor.getInt(cursor.getColumnIndex("unit6")));
						weight.setUnit7(cursor.getInt(cursor.getColumnIndex("unit7")));
						weight.setUnit8(cursor.getInt(cursor.getColumnIndex("unit8")));
						weight.setUnit9(cursor.getInt(cursor.getColumnIndex("unit9")));
						weight.setUnit10(cursor.getInt(cursor.getColumnIndex("unit10")));
						// The old layout splits the time into year, month, day, hour, minutes and
						// seconds; the write loop merges them into date_time.
						weight.setYear(cursor.getInt(cursor.getColumnIndex("year")));
						weight.setMonth(cursor.getInt(cursor.getColumnIndex("month")));
						weight.setDay(cursor.getInt(cursor.getColumnIndex("day")));
						weight.setHour(cursor.getInt(cursor.getColumnIndex("hour")));
						weight.setMinutes(cursor.getInt(cursor.getColumnIndex("minutes")));
						weight.setSeconds(cursor.getInt(cursor.getColumnIndex("seconds")));
						weight.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
						weight.setRemark(cursor.getInt(cursor.getColumnIndex("remark")));
						weight.setNote(cursor.getString(cursor.getColumnIndex("note")));
						weight.setAssesment(cursor.getString(cursor.getColumnIndex("assesment")));
						weight.setQuestion1(cursor.getString(cursor.getColumnIndex("question1")));
						weight.setQuestion2(cursor.getString(cursor.getColumnIndex("question2")));
						weight.setQuestion3(cursor.getString(cursor.getColumnIndex("question3")));
						weight.setQuestion4(cursor.getString(cursor.getColumnIndex("question4")));
						weight.setQuestion5(cursor.getString(cursor.getColumnIndex("question5")));
						weight.setQuestion6(cursor.getString(cursor.getColumnIndex("question6")));
						weight.setQuestion7(cursor.getString(cursor.getColumnIndex("question7")));
						weight.setQuestion8(cursor.getString(cursor.getColumnIndex("question8")));
						weight.setQuestion9(cursor.getString(cursor.getColumnIndex("question9")));
						weight.setQuestion10(cursor.getString(cursor.getColumnIndex("question10")));
						weight.setQuestion11(cursor.getString(cursor.getColumnIndex("question11")));
						weight.setQuestion12(cursor.getString(cursor.getColumnIndex("question12")));
						weight.setQuestion13(cursor.getString(cursor.getColumnIndex("question13")));
						weight.setQuestion14(cursor.getString(cursor.getColumnIndex("question14")));
						weight.setQuestion15(cursor.getString(cursor.getColumnIndex("question15")));
						weight.setAnswer1(cursor.getString(cursor.getColumnIndex("answer1")));
						weight.setAnswer2(cursor.getString(cursor.getColumnIndex("answer2")));
						weight.setAnswer3(cursor.getString(cursor.getColumnIndex("answer3")));
						weight.setAnswer4(cursor.getString(cursor.getColumnIndex("answer4")));
						weight.setAnswer5(cursor.getString(cursor.getColumnIndex("answer5")));
						weight.setAnswer6(cursor.getString(cursor.getColumnIndex("answer6")));
						weight.setAnswer7(cursor.getString(cursor.getColumnIndex("answer7")));
						weight.setAnswer8(cursor.getString(cursor.getColumnIndex("answer8")));
						weight.setAnswer9(cursor.getString(cursor.getColumnIndex("answer9")));
						weight.setAnswer10(cursor.getString(cursor.getColumnIndex("answer10")));
						weight.setAnswer11(cursor.getString(cursor.getColumnIndex("answer11")));
						weight.setAnswer12(cursor.getString(cursor.getColumnIndex("answer12")));
						weight.setAnswer13(cursor.getString(cursor.getColumnIndex("answer13")));
						weight.setAnswer14(cursor.getString(cursor.getColumnIndex("answer14")));
						weight.setAnswer15(cursor.getString(cursor.getColumnIndex("answer15")));

						readings.add(weight);
					} while (cursor.moveToNext());
				}
				// ------------ INCREASE indexer ---------------
				if (total - i > memoryReadingsCount) {
					i += memoryReadingsCount;
				} else {
					i += total - i;
				}
			}

			String sql;
			// The DROP comes only after every page has been buffered, since the paging queries
			// above read from this table.
			sql = "DROP TABLE " + tableName;
			db.execSQL(sql);
			createReadingTable(db);

			final Calendar cal = Calendar.getInstance();
			for (final Iterator<Reading> node = readings.iterator(); node.hasNext();) {
				final Reading weight = node.next();
				// Working copies: the monitor id, reading1, reading2, reading16 and unit1 may be
				// rewritten below, while every other value is written as read.
				int weightMonitorId = weight.getMonitorId();

				String reading_1 = weight.getReading1();
				String reading_2 = weight.getReading2();
				String reading_16 = weight.getReading16();
				int unit1 = weight.getUnit1();
				int unit3 = weight.getUnit3();

				if (weightMonitorId == 1) { // monitor 1 takes its first unit from unit3
					unit1 = unit3;
				}
				if ((weightMonitorId == 2) && ("-1".equalsIgnoreCase(reading_1))) { // moves to monitor 18, reading1 derived from reading5
					weightMonitorId = 18;
					reading_2 = weight.getReading5();
					// Example: reading5 "12.15" gives d = (12.15 - 2.15) * 10.929 = 109.29 before
					// formatOneDecimal turns it back into text for reading1. Only a reading1 of
					// exactly "-1" takes this path, and reading5 itself is still written unchanged
					// below.
					double d = AppUtil.stringToDouble(reading_2);
					d = (d - 2.15) * 10.929;
					reading_1 = AppUtil.formatOneDecimal(d);
				}
				if (weightMonitorId == 9) {
					/* -------------------------------- */
					/* Convert exercise time to seconds */
					/* -------------------------------- */
					if (AppConfig.DEBUG) {
						Log.d("MFC", "MFCDatabaseHelper: Exercise time: " + reading_16);
					}

					// Only rows of monitor 9 have reading16 replaced by the number of seconds that
					// AppUtil.parseDurationSeconds returns, written back as text because reading16
					// is a TEXT column.
					reading_16 = Long.toString(AppUtil.parseDurationSeconds(reading_16));
					if (AppConfig.DEBUG) {
						Log.d("MFC", "MFCDatabaseHelper: Converted Exercise time: " + reading_16);
					}
				}

				final ContentValues values = new ContentValues();
				values.put("person_id", weight.getPersonId());
				values.put("monitor_id", weightMonitorId);
				values.put("sensor_id", weight.getSensorId());
				values.put("is_manual", weight.getIsManual());

				// The same stringToDouble conversion feeds each REAL column from reading1 to
				// reading15, including the possibly rewritten reading1 and reading2, while
				// reading16 to reading20 stay text.
				values.put("reading1", AppUtil.stringToDouble(reading_1));
				values.put("reading2", AppUtil.stringToDouble(reading_2));
				values.put("reading3", AppUtil.stringToDouble(weight.getReading3()));
				values.put("reading4", AppUtil.stringToDouble(weight.getReading4()));
				values.put("reading5", AppUtil.stringToDouble(weight.getReading5()));
				values.put("reading6", AppUtil.stringToDouble(weight.getReading6()));
				values.put("reading7", AppUtil.stringToDouble(weight.getReading7()));
				values.put("reading8", AppUtil.stringToDouble(weight.getReading8()));
				values.put("reading9", AppUtil.stringToDouble(weight.getReading9()));
				values.put("reading10", AppUtil.stringToDouble(weight.getReading10()));
				values.put("reading11", AppUtil.stringToDouble(weight.getReading11()));
				values.put("reading12", AppUtil.stringToDouble(weight.getReading12()));
				values.put("reading13", AppUtil.stringToDouble(weight.getReading13()));
				values.put("reading14", AppUtil.stringToDouble(weight.getReading14()));
				values.put("reading15", AppUtil.stringToDouble(weight.getReading15()));
				values.put("reading16", reading_16);
				values.put("reading17", weight.getReading17());
				values.put("reading18", weight.getReading18());
				values.put("reading19", weight.getReading19());
				values.put("reading20", weight.getReading20());
				values.put("unit1", unit1);
				values.put("unit2", weight.getUnit2());
				values.put("unit3", unit3);
				values.put("unit4", weight.getUnit4());
				values.put("unit5", weight.getUnit5());
				values.put("unit6", weight.getUnit6());
				values.put("unit7", weight.getUnit7());
				values.put("unit8", weight.getUnit8());
				values.put("unit9", weight.getUnit9());
				values.put("unit10", weight.getUnit10());
				// Every migrated reading gets 1 in all five named server columns; server6 to
				// server8 are not set.
				values.put("server_fatsecret", 1);
				values.put("server_fitbit", 1);
				values.put("server_withings", 1);
				values.put("server_healthvault", 1);
				values.put("server_tmed", 1);
				// ------------ DATE AND TIME ----------
				cal.set(Calendar.YEAR, weight.getYear());
				cal.set(Calendar.MONTH, weight.getMonth());
				cal.set(Calendar.DAY_OF_MONTH, weight.getDay());
				cal.set(Calendar.HOUR_OF_DAY, weight.getHour());
				cal.set(Calendar.MINUTE, weight.getMinutes());
				cal.set(Calendar.SECOND, weight.getSeconds());
				cal.set(Calendar.MILLISECOND, 0);
				values.put("date_time", cal.getTimeInMillis());

				values.put("category", weight.getCategory());
				values.put("remark", weight.getRemark());
				values.put("note", weight.getNote());

				values.put("assesment", weight.getAssesment());
				values.put("question1", weight.getQuestion1());
				values.put("question2", weight.getQuestion2());
				values.put("question3", weight.getQuestion3());
				values.put("question4", weight.getQuestion4());
				values.put("question5", weight.getQuestion5());
				values.put("question6", weight.getQuestion6());
				values.put("question7", weight.getQuestion7());
				values.put("question8", weight.getQuestion8());
				values.put("question9", weight.getQuestion9());
				values.put("question10", weight.getQuestion10());
				values.put("question11", weight.getQuestion11());
				values.put("question12", weight.getQuestion12());
				values.put("question13", weight.getQuestion13());
				values.put("question14", weight.getQuestion14());
				values.put("question15", weight.getQuestion15());
				values.put("answer1", weight.getAnswer1());
				values.put("answer2", weight.getAnswer2());
				values.put("answer3", weight.getAnswer3());
				values.put("answer4", weight.getAnswer4());
				values.put("answer5", weight.getAnswer5());
				values.put("answer6", weight.getAnswer6());
				values.put("answer7", weight.getAnswer7());
				values.put("answer8", weight.getAnswer8());
				values.put("answer9", weight.getAnswer9());
				values.put("answer10", weight.getAnswer10());
				values.put("answer11", weight.getAnswer11());
				values.put("answer12", weight.getAnswer12());
				values.put("answer13", weight.getAnswer13());
				values.put("answer14", weight.getAnswer14());
				values.put("answer15", weight.getAnswer15());

				// The person_id null-column hack only matters for an empty ContentValues, which
				// never occurs here; a constraint error makes insert return -1 instead of
				// throwing, so the loop goes on to the next reading.
				db.insert(tableName, "person_id", values);
			}

			Log.d("MFC", "MFCDatabaseHelper: upgradeReadings: SUCESSFULL");
			// Releases the buffered readings once all of them have been inserted.
			readings.clear();

		} catch (final Exception e) {
			// Sent through EasyTracker as a non-fatal exception and logged; the method still
			// returns true.
			EasyTracker.getInstance(appContext).send(MapBuilder.createException(new StandardExceptionParser(appContext, null).getDescription("MFCDatabaseHelper: upgradeReadings: " + e.getStackTrace(), e),
					false).build());
			Log.e("MFC", "MFCDatabaseHelper: upgradeReadings: NOT SUCESSFULL\n" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return true;
	}

	/**
	 * One table for per-person list entries: upgradeProfile seeds its fixed entries here with
	 * monitor_id 9, a custom_id and deletable false, and the later columns hold the medication and
	 * prescription fields.
	 */
	@SuppressWarnings("nls")
	private static void createListItemTable(final SQLiteDatabase db) {
		if (AppConfig.DEBUG) {
			Log.d("MFC", "MFCDatabaseHelper: createListItemTable");
		}
		final String sql = "CREATE TABLE table_listitems"
				+ " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "person_id INTEGER,"
				+ "monitor_id INTEGER,"
				+ "custom_id INTEGER,"
				+ "externalid TEXT,"
				+ "versionstamp TEXT,"
				+ "description TEXT,"
				+ "details TEXT,"
				+ "heartrate_max INTEGER,"
				+ "heartrate_target INTEGER,"
				+ "distance INTEGER,"
				+ "duration INTEGER,"
				+ "deletable INTEGER,"
				+ "calories INTEGER,"
				+ "steps INTEGER,"
				+ "active INTEGER,"
				+ "dose REAL,"
				+ "dose_code INTEGER,"
				+ "strength REAL,"
				+ "strength_code INTEGER,"
				+ "medication_routecode INTEGER,"
				+ "instructions TEXT,"
				+ "medication_indication TEXT,"
				+ "medication_startdate INTEGER,"
				+ "medication_enddate INTEGER,"
				+ "date_prescribed INTEGER,"
				+ "prescription_expiration INTEGER,"
				+ "prescription_code INTEGER,"
				+ "prescribed_amount TEXT,"
				+ "prescribed_by TEXT,"
				+ "refills INTEGER,"
				+ "generic_name TEXT,"
				+ "frequency TEXT,"
				+ "days_supply INTEGER,"
				+ "substitution_code INTEGER"
				+ ");";
		db.execSQL(sql);
		if (AppConfig.DEBUG) {
			Log.d("MFC", "MFCDatabaseHelper: createListItemTable: created");
		}
	}

	// ************************************************************************************************
	// Profile Table
	// ************************************************************************************************
	@SuppressWarnings("nls")
	private static void createProfileTable(final SQLiteDatabase db) {
		// One row per person; _id is the id that other tables store in person_id. upgradeProfile
		// fills only _id, username, gender and height, so the other columns start NULL for
		// migrated people.
		if (AppConfig.DEBUG) {
			Log.d("MFC", "MFCDatabaseHelper: createProfileTable");
		}
		final String sql = "CREATE TABLE table_profile"
				+ " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "firstName TEXT,"
				+ "lastName TEXT,"
				+ "username TEXT,"
				+ "gender INTEGER,"
				+ "birthdate INTEGER,"
				+ "units INTEGER,"
				+ "height TEXT,"
				+ "active INTEGER,"
				+ "facebookActive INTEGER,"
				+ "weight INTEGER,"
				+ "audioActive INTEGER,"
				+ "bluetoothPermission INTEGER,"
				+ "autostartActive INTEGER,"
				+ "language INTEGER,"
				+ "notification INTEGER,"
				+ "separator INTEGER,"
				+ "heightUnit INTEGER,"
				+ "weightUnit INTEGER,"
				+ "glucoseUnit INTEGER"
				+ ");";
		db.execSQL(sql);
		if (AppConfig.DEBUG) {
			Log.d("MFC", "MFCDatabaseHelper: createProfileTable: created");
		}
	}

	// ****************************************************************************************
	// Upgrade Profile
	// ****************************************************************************************
	@SuppressWarnings({ "boxing", "nls" })
	private static HashMap<Integer, String> upgradeProfile(final SQLiteDatabase db) {
		// Rebuilds table_profile within one transaction and, for each old person, seeds nine
		// entries into table_listitems, which must already exist. It returns a map from person id
		// to first and last name for the rows that copied without an exception, and
		// upgradeReminders uses it to pick the reminders to schedule and the name to show. After a
		// failure outside the row loop, the map holds only what was added before it.
		Log.d("MFC", "MFCDatabaseHelper: START upgradeProfile");
		final HashMap<Integer, String> users = new HashMap<Integer, String>();
		Cursor cursor = null;
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final String tableName = "table_profile";
		qb.setTables(tableName);
		try {
			db.beginTransaction();
			// getCount in the next log line runs this query before the DROP, as in the other
			// upgrade steps.
			cursor = qb.query(db, null, null, null, null, null, null);
			Log.d("MFC", "MFCDatabaseHelper: upgradeProfile: size: " + cursor.getCount());
			String sql;
			sql = "DROP TABLE " + tableName;
			db.execSQL(sql);
			createProfileTable(db);

			if (cursor.moveToFirst()) {
				do {
					try {
						// ---------------- person -----------
						final ContentValues values = new ContentValues();
						// The old _id is reused as the new _id, keeping person ids stable for the
						// reminders, readings and list entries that refer to them.
						final int id = cursor.getInt(cursor.getColumnIndex("_id"));
						values.put("_id", id);
						final String firstname = cursor.getString(cursor.getColumnIndex("firstName"));
						final String lastname = cursor.getString(cursor.getColumnIndex("lastName"));
						// First and last name are merged into username with a space; Java
						// concatenation turns a null part into the text "null". The new firstName
						// and lastName columns are left NULL.
						values.put("username", firstname + " " + lastname);
						values.put("gender", cursor.getInt(cursor.getColumnIndex("gender")));
						// Height starts as the text "0"; the old height is not read.
						values.put("height", "0");
						db.insert(tableName, null, values);

						// -------------- exercise ---------
						Log.d("MFC", "upgradeExercises for person id: " + id);
						// Each person gets nine entries, all with monitor_id 9 and deletable
						// false, with custom_id 108, 100, 102, 107, 103, 101, 106, 104 and 105 in
						// that insert order; descriptions come from string resources, so their
						// text follows the device language at upgrade time.
						ContentValues valuesExercise = new ContentValues();
						valuesExercise.put("person_id", id);
						valuesExercise.put("description", appContext.getString(R.string.activity_tracker));
						valuesExercise.put("monitor_id", 9);
						valuesExercise.put("custom_id", 108);
						valuesExercise.put("deletable", false);
						db.insert("table_listitems", "person_id", valuesExercise);

						valuesExercise = new ContentValues();
						valuesExercise.put("person_id", id);
						valuesExercise.put("description", appContext.getString(R.string.workout_walking));
						valuesExercise.put("monitor_id", 9);
						valuesExercise.put("custom_id", 100);
						valuesExercise.put("deletable", false);
						db.insert("table_listitems", "person_id", valuesExercise);

						valuesExercise = new ContentValues();
						valuesExercise.put("person_id", id);
						valuesExercise.put("description", appContext.getString(R.string.workout_cycling));
						valuesExercise.put("monitor_id", 9);
						valuesExercise.put("custom_id", 102);
						valuesExercise.put("deletable", false);
						db.insert("table_listitems", "person_id", valuesExercise);

						valuesExercise = new ContentValues();
						valuesExercise.put("person_id", id);
						valuesExercise.put("description", appContext.getString(R.string.workout_elliptical));
						valuesExercise.put("monitor_id", 9);
						valuesExercise.put("custom_id", 107);
						valuesExercise.put("deletable", false);
						db.insert("table_listitems", "person_id", valuesExercise);

						valuesExercise = new ContentValues();
						valuesExercise.put("person_id", id);
						valuesExercise.put("description", appContext.getString(R.string.workout_rowing));
						valuesExercise.put("monitor_id", 9);
						valuesExercise.put("custom_id", 103);
						valuesExercise.put("deletable", false);
						db.insert("table_listitems", "person_id", valuesExercise);

						valuesExercise = new ContentValues();
						valuesExercise.put("person_id", id);
						valuesExercise.put("description", appContext.getString(R.string.workout_running));
						valuesExercise.put("monitor_id", 9);
						valuesExercise.put("custom_id", 101);
						valuesExercise.put("deletable", false);
						db.insert("table_listitems", "person_id", valuesExercise);

						valuesExercise = new ContentValues();
						valuesExercise.put("person_id", id);
						valuesExercise.put("description", appContext.getString(R.string.workout_swimming));
						valuesExercise.put("monitor_id", 9);
						valuesExercise.put("custom_id", 106);
						valuesExercise.put("deletable", false);
						db.insert("table_listitems", "person_id", valuesExercise);

						valuesExercise = new ContentValues();
						valuesExercise.put("person_id", id);
						valuesExercise.put("description", appContext.getString(R.string.workout_treadmill));
						valuesExercise.put("monitor_id", 9);
						valuesExercise.put("custom_id", 104);
						valuesExercise.put("deletable", false);
						db.insert("table_listitems", "person_id", valuesExercise);

						valuesExercise = new ContentValues();
						valuesExercise.put("person_id", id);
						valuesExercise.put("description", appContext.getString(R.string.workout_weights));
						valuesExercise.put("monitor_id", 9);
						valuesExercise.put("custom_id", 105);
						valuesExercise.put("deletable", false);
						db.insert("table_listitems", "person_id", valuesExercise);

						// Added last, so a person whose row threw before this point is left out of
						// the map and gets no rescheduled reminders.
						users.put(id, firstname + " " + lastname);

					} catch (final Exception e) {
						Log.w("MFC", "MFCDatabaseHelper: upgradeProfile: error in one row, ignore: " + e.getMessage());
					}

				} while (cursor.moveToNext());
			}
			// Reached even when the per-row catch skipped some people, so the rebuilt table can
			// hold fewer rows than the old one.
			db.setTransactionSuccessful();
			Log.w("MFC", "MFCDatabaseHelper: upgradeProfile: SUCESSFULL");
		} catch (final Exception e) {
			EasyTracker.getInstance(appContext).send(MapBuilder.createException(new StandardExceptionParser(appContext, null).getDescription("upgradeProfile", e), false).build());
			// Unlike the other upgrade steps, the log line is written only when AppConfig.DEBUG is
			// set; the analytics report is sent either way.
			if (AppConfig.DEBUG) {
				Log.e("MFC", "MFCDatabaseHelper: upgradeProfile: NOT SUCESSFULL\n" + e.getMessage());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.endTransaction();
		}
		return users;
	}

	// ---------------------------------------------------------------------------------------------------
	// serverTable
	// ---------------------------------------------------------------------------------------------------
	@SuppressWarnings("nls")
	private static void createServerTable(final SQLiteDatabase db) {
		// One row per (server_pos, server_id); person_id is not part of the key, so two people
		// cannot both hold a row with the same pair. Account, token, secret and app id values sit
		// in TEXT columns next to the service and record fields.
		if (AppConfig.DEBUG) {
			Log.d("MFC", "MFCDatabaseHelper: createServerTable");
		}
		final String sql = "CREATE TABLE table_servers"
				+ " ("
				+ "server_pos INTEGER,"
				+ "server_id INTEGER,"
				+ "person_id INTEGER,"
				+ "active INTEGER,"
				+ "isAutoSync INTEGER,"
				+ "isValid INTEGER,"
				+ "message TEXT,"
				+ "date_time INTEGER,"

				+ "account_holder TEXT,"
				+ "token TEXT,"
				+ "token_secret TEXT,"
				+ "appid TEXT,"

				+ "service_url TEXT,"
				+ "shell_url TEXT,"

				+ "record_name TEXT,"
				+ "record_id TEXT,"
				+ "record_pos INTEGER,"
				+ "  PRIMARY KEY (server_pos,server_id)"
				+ ");";
		db.execSQL(sql);
		if (AppConfig.DEBUG) {
			Log.d("MFC", "MFCDatabaseHelper: createServerTable: created");
		}

	}

	/**
	 * Any exception from SQLiteOpenHelper.onOpen is logged and not rethrown, so opening the
	 * database goes on.
	 */
	@Override
	public void onOpen(final SQLiteDatabase db) {
		try {
			super.onOpen(db);
		} catch (final Exception e) {
			Log.e("MFC", "MFCDatabaseHelper:onOpen(): ", e);
		}
	}
}
