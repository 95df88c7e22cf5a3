/*
 * Holds app-wide settings as static fields: debug and display flags, feature switches, run-time
 * state, licence level, language, preference keys, Bluetooth UUIDs, colours and drawable ids. No
 * field is final, so any class can reassign a value at run time, and every later reader sees the
 * new value. The private constructor prevents instances, so all access goes through the class.
 */
package com.talmeria.util;

import java.util.UUID;

import com.android.vending.billing.util.Inventory;
import com.myfitnesscompanion.R;

/**
 * Settings and run-time state shared by the whole app as static fields. The licence flags start in
 * the free state and change only through AppUtil.setLicenseVersion, checkPurchasedItems and
 * addPurchase.
 */
public final class AppConfig {

	// Debug and logging switches, all off.
	public static boolean DEBUG = false;
	/**
	 * These debug flags are separate fields, and each class tests its own. ImportHeartRate tests
	 * DEBUG and BleConnectThread tests debug, so setting one does not turn on the logging guarded
	 * by another.
	 */
	public static boolean DATA_DEBUG = false;
	public static boolean DEBUG_LOGGING = false;
	public static boolean DEBUG_MEASUREMENT = false;
	public static boolean DEBUG_MODE = false;
	public static boolean debug = false;
	public static boolean debugEnabled = false;
	public static boolean debugLogging = false;
	public static boolean isDebug = false;

	// What readings show and what imports keep.
	public static boolean HIDE_MEASUREMENT_DETAILS = false;
	/**
	 * All display and privacy flags start false, so every detail is shown until something sets
	 * them.
	 */
	public static boolean hideAssessment = false;
	public static boolean hideComments = false;
	public static boolean hideDetails = false;
	public static boolean hideNotes = false;
	public static boolean hideReadingValues = false;
	public static boolean privacyMode = false;
	public static boolean compactView = false;
	public static boolean unfiledRemarks = false;

	// Features that are switched on in this build.
	public static boolean autoMeasure = true;
	public static boolean IAP_ENABLED = true;
	/**
	 * Feature switches: autoMeasure, IAP_ENABLED, medicationEnabled and showTrialMessage start
	 * true; syncRestricted and uploadPaused start false.
	 */
	public static boolean medicationEnabled = true;
	public static boolean syncRestricted = false;
	public static boolean showTrialMessage = true;
	public static boolean uploadPaused = false;

	// Run-time state.
	public static boolean isExit = false;
	public static boolean enableBluetoothOnResume = false;
	public static boolean bluetoothTurningOff = false;
	/** The next SpO2 (monitor 3) sensor reading is stored while this is false. */
	public static boolean sp02 = false;
	/** The next temperature (monitor 5) sensor reading is stored while this is false. */
	public static boolean temperature = false;
	/** The next cardio (4) or respiration (6) sensor reading is stored while this is false. */
	public static boolean oneTimeReadingDone = false;
	/**
	 * sequenceReset starts true and lastSequence starts at 0.
	 */
	public static boolean sequenceReset = true;
	public static int lastSequence = 0;
	/** The screen that the foreground notification of MFCService opens. */
	public static Class<?> MAIN_ACTIVITY;
	public static Class<?> startActivityClass;

	// Licence: free until AppUtil.setLicenseVersion says otherwise.
	public static boolean unlockAllFeatures = false;
	/** 0 free, 1 silver, 2 gold, 11 premium. */
	public static int licenseVersion = 0;
	/**
	 * The starting values agree with licenseVersion 0: only freeLicense is true.
	 */
	public static boolean freeLicense = true;
	public static boolean silverLicense = false;
	public static boolean goldLicense = false;
	public static boolean premiumLicense = false;
	/**
	 * Both subscription flags start false.
	 */
	public static boolean monthlySubscribed = false;
	public static boolean yearlySubscribed = false;
	/** The licence version that a valid licence from the licence server gives. */
	public static int fullLicenseVersion = 11;
	/** 11 is the PayPal build, any other value the Google Play build. */
	public static int version = 0;
	/** Default of the stored licence expiry when none is stored. */
	public static long defaultLicenseExpiry = 0L;
	/** Delay in milliseconds before a refused customer registration is sent again. */
	public static long CUSTOMER_RETRY = 60L * 60L * 1000L;
	/**
	 * Starts null, so code that reads it before billing data has been loaded must check for null.
	 */
	public static Inventory inventory;
	public static String androidId = "";

	// Language.
	public static int languageIndex = 0;
	/**
	 * The language code is lower case and the country code upper case.
	 */
	public static String languageCode = "en";
	public static String countryCode = "EN";

	/** Default of stored sync times when none is stored (the epoch). */
	public static long noDate = 0L;
	/** Default of stored times read as ISO dates when none is stored (the epoch). */
	public static long defaultStoredTime = 0L;

	// Preference and extra keys.
	/** Whether Start checks for Google Play services. */
	public static String useGoogleServicesKey = "com.talmeria.use.google.services";
	public static String INTENT_BLUETOOTH_DEVICE_ADDRESS = "com.talmeria.bluetooth.device.address";

	/** Serial port profile. */
	public static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** Service record under which the app listens for devices that connect to it (serial port). */
	public static UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Colours (ARGB).
	public static int touchHighlightColor = 0xFF33B5E5;
	/**
	 * Like the colour above, this starts with the alpha byte FF, so it is fully opaque; the lower
	 * three bytes are red, green and blue.
	 */
	public static int alternateTextColor = 0xFFCC0000;
	public static int ROW_BACKGROUND_COLOR = 0xFFEEEEEE;

	// Monitor icons, by monitor id.
	public static int monitorIcon0 = R.drawable.monitor_weight;
	/**
	 * Each icon field is named by monitor id, and code picks the field for a given id.
	 */
	public static int monitorIcon1 = R.drawable.monitor_blood_pressure;
	public static int monitorIcon2 = R.drawable.monitor_glucose;
	public static int monitorIcon3 = R.drawable.monitor_spo2;
	public static int monitorIcon4 = R.drawable.monitor_cardio;
	public static int monitorIcon5 = R.drawable.monitor_temperature;
	public static int monitorIcon6 = R.drawable.monitor_respiration;
	public static int monitorIcon7 = R.drawable.monitor_cholesterol;
	public static int monitorIcon8 = R.drawable.monitor_asthma;
	public static int monitorIcon9 = R.drawable.monitor_exercise;
	public static int monitorIcon10 = R.drawable.monitor_iop;
	/**
	 * The ids jump from 10 to 12 and skip 13 and 16, so monitors 11, 13 and 16 have no icon field
	 * here.
	 */
	public static int monitorIcon12 = R.drawable.monitor_stool;
	public static int monitorIcon14 = R.drawable.monitor_insulin;
	public static int monitorIcon15 = R.drawable.monitor_food;
	public static int monitorIcon17 = R.drawable.monitor_ostomy;
	public static int monitorIcon18 = R.drawable.monitor_hba1c;
	public static int monitorIcon19 = R.drawable.monitor_medication;

	// Monitor animations (animation lists), by monitor id.
	public static int monitorAnim0 = R.drawable.monitor_weight_anim;
	/**
	 * The animation fields cover the same ids as the icons, with the same gaps at 11, 13 and 16.
	 */
	public static int monitorAnim1 = R.drawable.monitor_blood_pressure_anim;
	public static int monitorAnim2 = R.drawable.monitor_glucose_anim;
	public static int monitorAnim3 = R.drawable.monitor_spo2_anim;
	public static int monitorAnim4 = R.drawable.monitor_cardio_anim;
	public static int monitorAnim5 = R.drawable.monitor_temperature_anim;
	public static int monitorAnim6 = R.drawable.monitor_respiration_anim;
	public static int monitorAnim7 = R.drawable.monitor_cholesterol_anim;
	public static int monitorAnim8 = R.drawable.monitor_asthma_anim;
	public static int monitorAnim9 = R.drawable.monitor_exercise_anim;
	public static int monitorAnim10 = R.drawable.monitor_iop_anim;
	public static int monitorAnim12 = R.drawable.monitor_stool_anim;
	public static int monitorAnim14 = R.drawable.monitor_insulin_anim;
	public static int monitorAnim15 = R.drawable.monitor_food_anim;
	public static int monitorAnim17 = R.drawable.monitor_ostomy_anim;
	public static int monitorAnim18 = R.drawable.monitor_hba1c_anim;
	public static int monitorAnim19 = R.drawable.monitor_medication_anim;
	/**
	 * The recording and sync animations do not belong to any monitor.
	 */
	public static int recordingAnimation = R.drawable.recording_anim;
	public static int syncAnimation = R.drawable.sync_anim;

	// Icons of the monitor list.
	public static int weightIcon = R.drawable.monitor_weight;
	/**
	 * These list icons use the same drawables as the monitorIcon fields, but they are separate
	 * fields, so reassigning one set does not change the other.
	 */
	public static int bloodPressureIcon = R.drawable.monitor_blood_pressure;
	public static int bloodGlucoseIcon = R.drawable.monitor_glucose;
	public static int spo2Icon = R.drawable.monitor_spo2;
	public static int cardioIcon = R.drawable.monitor_cardio;
	public static int temperatureIcon = R.drawable.monitor_temperature;
	public static int respirationIcon = R.drawable.monitor_respiration;
	public static int cholesterolIcon = R.drawable.monitor_cholesterol;
	public static int asthmaIcon = R.drawable.monitor_asthma;
	public static int exerciseIcon = R.drawable.monitor_exercise;
	public static int iopIcon = R.drawable.monitor_iop;
	public static int stoolIcon = R.drawable.monitor_stool;
	public static int insulinIcon = R.drawable.monitor_insulin;
	public static int foodIcon = R.drawable.monitor_food;
	public static int ostomyIcon = R.drawable.monitor_ostomy;
	public static int hba1cIcon = R.drawable.monitor_hba1c;
	public static int medicationIcon = R.drawable.monitor_medication;
	/**
	 * Reminders reuse the medication drawable.
	 */
	public static int reminderIcon = R.drawable.monitor_medication;

	// Reminder row images, in the order of MonitorEvent.getMonitorTypeResId (monitor ids 0 to 19).
	public static int RES_TEMPERATURE = R.drawable.monitor_weight;
	/**
	 * These take the monitorIcon drawables in the same order, weight first and medication last.
	 * Their position in that order, not their names, links them to a monitor.
	 */
	public static int RES_BLOOD_PRESSURE_SYSTOLE = R.drawable.monitor_blood_pressure;
	public static int RES_BLOOD_PRESSURE_DIASTOLE = R.drawable.monitor_glucose;
	public static int RES_PULSE = R.drawable.monitor_spo2;
	public static int RES_BLOOD_SUGAR = R.drawable.monitor_cardio;
	public static int RES_BLOOD_OXYGEN = R.drawable.monitor_temperature;
	public static int RES_BREATH_RATE = R.drawable.monitor_respiration;
	public static int RES_WEIGHT = R.drawable.monitor_cholesterol;
	public static int RES_PRESSURE = R.drawable.monitor_asthma;
	public static int RES_HUMIDITY = R.drawable.monitor_exercise;
	public static int RES_RESISTANCE = R.drawable.monitor_iop;
	public static int RES_AMPLITUDE = R.drawable.monitor_stool;
	public static int RES_URIC_ACID = R.drawable.monitor_insulin;
	public static int RES_CREATININE = R.drawable.monitor_food;
	public static int RES_FAT = R.drawable.monitor_ostomy;
	public static int RES_PEAK_FLOW = R.drawable.monitor_hba1c;
	public static int RES_MEDICINE = R.drawable.monitor_medication;

	/**
	 * Prevents instances; all fields are static.
	 */
	private AppConfig() {
	}
}
