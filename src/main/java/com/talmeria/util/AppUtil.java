/*
 * Static helpers for a health-tracking app: unit conversion and rounding of readings, parsing and
 * formatting of numbers, dates and heights, CSV export of readings through CsvWriter, reminder
 * alarms, licence and subscription state, locale selection, and small UI pieces such as toasts,
 * dialogs and notifications. Many parse and format helpers catch their own exceptions and return a
 * fallback such as 0, -1, '' or the current time, so callers see no error. Licence, locale and
 * subscription methods write global AppConfig fields that other helpers read later: getAppLocale
 * uses the codes set by updateLocale2 or detectSystemLocale, and setLicenseVersion mirrors the
 * level into the shared preferences file. Alarms set by setReminderAlarm can only be cancelled by
 * removeAlarm rebuilding an equal intent, and bio data written by writeBioDataToFile is read back
 * by readBioDataFromFile.
 */
package com.talmeria.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.talmeria.activity.AsthmaActionPlan;
import com.talmeria.activity.SettingMonitor;
import com.talmeria.activity.Start;
import com.talmeria.data.BioReading;
import com.talmeria.data.DataStore;
import com.talmeria.data.DatabaseHelper;
import com.talmeria.data.PatientRecord;
import com.talmeria.data.PersonProfile;
import com.talmeria.data.Reading;
import com.talmeria.data.SessionSummary;
import com.talmeria.receiver.IncomingReceiver;
import com.myfitnesscompanion.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Final class holding only static members, so the toast fields and patternMap below are shared by
 * every caller in the process.
 */
public final class AppUtil {

	/**
	 * Text of the last toast that was actually shown; with lastToastTime it lets
	 * showToastWithOptions drop a repeat of the same text within 10 seconds.
	 */
	private static String lastToastMessage = "";
	/**
	 * Starts from System.nanoTime, while showToastWithOptions compares against and stores
	 * System.currentTimeMillis; once the first toast is shown, both values come from the same
	 * clock.
	 */
	private static long lastToastTime = System.nanoTime();
	/**
	 * Regular-expression keys mapped to result strings for findPatternValue, which lower-cases its
	 * input and returns the value of the first key that matches, in this map's iteration order.
	 */
	private final static Map<String, String> patternMap = new PatternMap();

	/**
	 * Scales by 10^decimalPlaces, rounds half up with Math.round and scales back, e.g., 3.14159
	 * with 2 places gives 314.159, then 314, then 3.14. Negative decimalPlaces round to tens,
	 * hundreds and so on. Binary floating point can push a value that looks like an exact half to
	 * either side. Returns 0 if anything in the calculation throws.
	 */
	public static double roundDecimals(double value, int decimalPlaces) {
		double p;
		try {

			p = Math.pow(10, decimalPlaces);
			value = Math.round(value * p) / p;

		} catch (Exception ex) {
			Log.e("MFC", "Util: round", ex);
			return 0;
		}
		return value;
	}

	/**
	 * Unit 0 treats length as centimetres and multiplies by 0.01; unit 1 multiplies the whole part
	 * by 0.3048 and the fractional part by 0.0254 and adds them. Any other unit returns 0.
	 */
	@Deprecated
	public static double lengthToMeters(int fromUnit, double length) {

		double meters = 0;

		switch (fromUnit) {

		case 0:
			meters = length * 0.01; // from cm to m
			break;

		case 1:

			meters = ((length - (long) length)) * 0.0254 + ((int) length * 0.3048);
			break;
		default:
			break;
		}
		return meters;
	}

	/**
	 * Heights of 1 or less give a BMI of 0, which also keeps the division below away from zero.
	 * Otherwise the weight is converted to unit 0 with convertWeight and divided by the squared
	 * height in metres. With heightUnit 0 heightOrig is used as metres; any other unit goes
	 * through feetInchesToMeters. Example: 70 in unit 0 with 1.75 m gives 70 / 3.0625, about
	 * 22.86.
	 */
	public static double calculateBmi(int weightUnit, double weight, double heightOrig, int heightUnit) {
		double bmi;
		double weightKG;
		double heightMeters;

		if (heightOrig <= 1) {
			bmi = 0;
		} else {
			weightKG = convertWeight(weightUnit, 0, weight);

			heightMeters = heightOrig;
			if (heightUnit != 0) {
				if (heightUnit == 0) {
					heightMeters = cmToFeetDecimal(heightOrig);
				} else {
					heightMeters = feetInchesToMeters(heightOrig);
				}
			}

			bmi = weightKG / (heightMeters * heightMeters);
		}

		return bmi;

	}

	/**
	 * From unit 0 multiplies by 0.621371192 (kilometres to miles), from any other unit by
	 * 1.609344; equal units leave the value as it is. The result is rounded to hundredths in every
	 * case, e.g., 10 from 0 to 1 gives 6.21371192, then 6.21.
	 */
	public static double convertDistance(int fromUnit, int toUnit, double distance) {
		if (fromUnit != toUnit) {
			if (fromUnit == 0) {
				distance = distance * 0.621371192;
			} else {
				distance = distance * 1.609344;
			}
		}

		return roundToHundredths(distance);
	}

	/**
	 * Here the monitorID parameter acts as the source unit (formatGlucose passes fromUnit into
	 * it). When it differs from unitIndex the value is multiplied by 18.0182 for source 0 and by
	 * 0.0555 otherwise. With doSave the value is replaced by its BigDecimal rounding: one decimal
	 * for unitIndex 0, none for 1. Example: 5.5 from 0 to 1 gives 99.1001, formatted '99', stored
	 * as 99.0.
	 */
	public static double convertGlucose(int monitorID, int unitIndex, double value, boolean doSave) {

		double result = 0.0;
		if (monitorID != unitIndex) {
			try {
				if (monitorID == 0) {
					value = 18.0182 * value;
				} else {
					value = 0.0555 * value;
				}
				// new BigDecimal(double) keeps the exact binary value, and setScale then rounds
				// that value half up. A NaN or infinite value makes the constructor throw
				// NumberFormatException, which the catch turns into 0.
				BigDecimal number = new BigDecimal(value);
				String formatted = "";
				switch (unitIndex) {

				case 0: // mmol/l
					formatted = number.setScale(1, BigDecimal.ROUND_HALF_UP).toString();
					break;
				case 1: // mg/dl
					formatted = number.setScale(0, BigDecimal.ROUND_HALF_UP).toString();
					break;
				default:
					break;
				}
				// For a unitIndex other than 0 or 1 formatted stays '', so with doSave
				// Double.valueOf throws NumberFormatException and the method returns 0.
				if (doSave)
					value = Double.valueOf(formatted);
			} catch (NumberFormatException ex) {
				Log.e("MFC", "Util: convertGlucose", ex);
				return result;
			}
		}

		// Results of zero or below come back as 0.0, so a conversion that produced a negative
		// number looks the same as no value.
		if (!(value <= 0))
			result = value;

		return result;
	}

	/**
	 * Strips every character other than digits, '.' and '-', then parses; an empty remainder gives
	 * 0. '72.5 kg' becomes '72.5' and 72.5, and '1,5' becomes '15' because the comma is removed.
	 * If parsing still fails, as with '1.2.3', the raw input is retried with BigDecimal; a failure
	 * there, or a null input, returns -1.
	 */
	public static double stringToDouble(String input) {
		double temp;

		try {

			try {

				// trim() runs after the filter, which has already removed every space, so it
				// changes nothing for the cleaned text.
				String cleaned = input.replaceAll("[^0-9.-]", "").trim();

				if (cleaned.length() == 0)
					temp = 0;
				else
					temp = Double.parseDouble(cleaned);
			} catch (Exception ex) {

				// The fallback parses the untouched input, so text that failed only because of
				// extra characters fails here as well and ends in -1.
				temp = new BigDecimal(input.toString()).doubleValue();

			}

		} catch (Exception ex) {

			if (AppConfig.debug)
				Log.e("MFC", "Util:stringToDouble: Input: " + input + "  ==> Error: " + ex.getMessage());

			temp = -1;
		}

		return temp;

	}

	/**
	 * For defaultUnit 2 a three-part input stones.pounds.fraction becomes stones plus pounds times
	 * 0.0714285714286 (one fourteenth), e.g., '10.7.0' gives 10 + 7.0 × 0.0714…, which is 10.5.
	 * Inputs with another number of parts, and every other unit, go through stringToDouble. A
	 * parse failure in the three-part branch leaves -1.
	 */
	public static double parseStoneOrNumber(String input, int defaultUnit) {

		double value;

		switch (defaultUnit) {

		case 2:
			// stones.pounds.fraction
			String[] st = input.split("\\.");
			value = -1;
			try {
				if (st.length == 3)
					value = Integer.parseInt(st[0]) + (Double.parseDouble(st[1] + "." + st[2]) * 0.0714285714286);
				else
					value = AppUtil.stringToDouble(input);
			} catch (Exception ex) {
			}

			break;
		default:
			value = AppUtil.stringToDouble(input);

			break;
		}

		return value;

	}

	/**
	 * Masks off sign extension, so the byte 0xF0 gives 240 rather than -16.
	 */
	public static int toUnsignedByte(byte x) {
		return 0xFF & x;
	}

	/**
	 * Big-endian: x is the high byte, so (0x01, 0x02) gives 258.
	 */
	public static int toUnsignedShort(byte x, byte y) {
		return (x & 0xFF) * 256 + (y & 0xFF);
	}

	/**
	 * val0 is the least significant byte, so (0x01, 0, 0, 0) gives 1; a set top bit in val3 makes
	 * the result negative.
	 */
	public static int bytesToIntLittleEndian(byte val0, byte val1, byte val2, byte val3) {
		return ByteBuffer.wrap(new byte[] { val0, val1, val2, val3 }).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/**
	 * Math.round(double) returns a long and the cast keeps only its low 32 bits; NaN rounds to 0.
	 */
	public static int roundToInt(double value) {
		int result = 0;
		try {
			result = (int) Math.round(value);
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Case-insensitive linear search of a string-array resource that returns the index of the
	 * first equal entry. No match, null or empty text, or a failing resource lookup all return 0,
	 * so callers cannot tell a miss from a match at index 0.
	 */
	public static int indexOfInArray(Context context, int arrayID, String text) {
		String[] array;
		int position = 0;
		try {

			if (text == null || text.length() == 0)
				Log.e("MFC", "Util:getPositionInArray: text is empty or null");
			else {
				array = context.getResources().getStringArray(arrayID);
				for (String element : array)
					if (!element.equalsIgnoreCase(text))
						position++;
					else
						break;
				// Running past the end without a break leaves position equal to the array length,
				// which is mapped back to 0.
				if (position == array.length)
					position = 0;
			}
		} catch (Exception ex) {
			Log.e("MFC", "Util: getPositionInArray" + ex.getMessage());
			position = 0;
		}

		return position;
	}

	/**
	 * Whole days between the epoch day and selectedDate in the default time zone. set(1970, 0, 1)
	 * changes only year, month and day, so the reference keeps the current time of day; a date two
	 * days after the epoch at the same clock time as now gives 172800000 ms and 2. Division
	 * truncates toward zero, so dates before the epoch count toward 0.
	 */
	public static int daysSinceEpoch(Calendar selectedDate) {

		Calendar calendar = Calendar.getInstance();
		calendar.set(1970, 0, 1);
		long epoch = calendar.getTimeInMillis();
		long selectedTime = selectedDate.getTimeInMillis();

		return (int) ((selectedTime - epoch) / 86400000L);

	}

	/**
	 * Positive when end is after start; the fraction of a second is cut off, so 2500 ms gives 2.
	 * The cast from double to int clamps spans beyond about 68 years to the int limits.
	 */
	public static int secondsBetween(Calendar start, Calendar end) {
		long epoch = start.getTimeInMillis();
		long selectedTime = end.getTimeInMillis();

		return (int) ((selectedTime - epoch) / 1000.0);

	}

	/**
	 * Asks the provider for MAX(_id) over the events table and returns one more than that, so the
	 * result is the id the next inserted event is expected to get if ids keep rising by one.
	 */
	public static long nextEventId(ContentResolver cr, Uri eventsUri) {

		final String[] event_id_projection = { "MAX(_id) as max_id" };

		Cursor cursorId = cr.query(eventsUri == null ? Uri.parse(eventsUri + "events") : eventsUri,
				event_id_projection, null, null, "_id");

		// no calendar provider answers: 0 both before and after, so no event id is recorded
		if (cursorId == null)
			return 0L;
		// The aggregate query yields a single row, and the cursor must be moved onto it before
		// getLong can read the column.
		cursorId.moveToFirst();

		int maxCalendarId = cursorId.getColumnIndex("max_id");

		return cursorId.getLong(maxCalendarId) + 1L;

	}

	/**
	 * One pass over the list keeps, for each of the six value channels, a running sum, the largest
	 * and smallest value, and the time of the reading where each extreme was first reached; strict
	 * comparisons keep the earliest reading on ties. Maxima start at 0, so a channel whose values
	 * never rise above 0 reports max '0' with time 0. All values are written as strings with one
	 * decimal through doubleToStringRounded. A null list throws.
	 */
	public static SessionSummary summarizeBioReadings(List<BioReading> bioReadings) {
		long minTime6 = 0L;
		long minTime5 = 0L;
		long minTime4 = 0L;
		long minTime3 = 0L;
		long minTime2 = 0L;
		long minTime1 = 0L;
		long maxTime6 = 0L;
		long maxTime5 = 0L;
		long maxTime4 = 0L;
		long maxTime3 = 0L;
		long maxTime2 = 0L;
		long maxTime1 = 0L;
		double min6 = Double.MAX_VALUE;
		double min5 = Double.MAX_VALUE;
		double min4 = Double.MAX_VALUE;
		double min3 = Double.MAX_VALUE;
		double min2 = Double.MAX_VALUE;
		double min1 = Double.MAX_VALUE;
		double max6 = 0.0;
		double max5 = 0.0;
		double max4 = 0.0;
		double max3 = 0.0;
		double max2 = 0.0;
		double max1 = 0.0;
		double sum6 = 0.0;
		double sum5 = 0.0;
		double sum4 = 0.0;
		double sum3 = 0.0;
		double sum1 = 0.0;
		double sum2 = 0.0;
		for (BioReading bioReading : bioReadings) {
			sum1 += bioReading.getValue1();
			sum2 += bioReading.getValue2();
			sum3 += bioReading.getValue3();
			sum4 += bioReading.getValue4();
			sum5 += bioReading.getValue5();
			sum6 += bioReading.getValue6();
			// Each time is stored before its extreme because both tests compare against the old
			// extreme; swapping the two lines would make the time test compare against the new
			// value and never fire.
			if (bioReading.getValue1() > max1)
				maxTime1 = bioReading.getTime();
			if (bioReading.getValue1() > max1)
				max1 = bioReading.getValue1();
			if (bioReading.getValue2() > max2)
				maxTime2 = bioReading.getTime();
			if (bioReading.getValue2() > max2)
				max2 = bioReading.getValue2();
			if (bioReading.getValue3() > max3)
				maxTime3 = bioReading.getTime();
			if (bioReading.getValue3() > max3)
				max3 = bioReading.getValue3();
			if (bioReading.getValue4() > max4)
				maxTime4 = bioReading.getTime();
			if (bioReading.getValue4() > max4)
				max4 = bioReading.getValue4();
			if (bioReading.getValue5() > max5)
				maxTime5 = bioReading.getTime();
			if (bioReading.getValue5() > max5)
				max5 = bioReading.getValue5();
			if (bioReading.getValue6() > max6)
				maxTime6 = bioReading.getTime();
			if (bioReading.getValue6() > max6)
				max6 = bioReading.getValue6();
			if (bioReading.getValue1() < min1)
				minTime1 = bioReading.getTime();
			if (bioReading.getValue1() < min1)
				min1 = bioReading.getValue1();
			if (bioReading.getValue2() < min2)
				minTime2 = bioReading.getTime();
			if (bioReading.getValue2() < min2)
				min2 = bioReading.getValue2();
			if (bioReading.getValue3() < min3)
				minTime3 = bioReading.getTime();
			if (bioReading.getValue3() < min3)
				min3 = bioReading.getValue3();
			if (bioReading.getValue4() < min4)
				minTime4 = bioReading.getTime();
			if (bioReading.getValue4() < min4)
				min4 = bioReading.getValue4();
			if (bioReading.getValue5() < min5)
				minTime5 = bioReading.getTime();
			if (bioReading.getValue5() < min5)
				min5 = bioReading.getValue5();
			if (bioReading.getValue6() < min6)
				minTime6 = bioReading.getTime();
			if (bioReading.getValue6() < min6)
				min6 = bioReading.getValue6();
		}
		// An empty list gives 0.0 / 0, which is NaN; doubleToStringRounded turns NaN into '0'
		// because (int) NaN is 0 and every comparison with NaN is false.
		double average1 = sum1 / bioReadings.size();
		double average2 = sum2 / bioReadings.size();
		double average3 = sum3 / bioReadings.size();
		double average4 = sum4 / bioReadings.size();
		double average5 = sum5 / bioReadings.size();
		double average6 = sum6 / bioReadings.size();
		SessionSummary summary = new SessionSummary();
		summary.setAverage1(doubleToStringRounded(average1, 1));
		summary.setMax1(doubleToStringRounded(max1, 1));
		// The Double.MAX_VALUE starting value survives only when no reading supplied a smaller
		// value, such as with an empty list, and is then written as '0'.
		summary.setMin1(min1 == Double.MAX_VALUE ? "0" : doubleToStringRounded(min1, 1));
		summary.setMaxTime1(maxTime1);
		summary.setMinTime1(minTime1);
		summary.setAverage2(doubleToStringRounded(average2, 1));
		summary.setMax2(doubleToStringRounded(max2, 1));
		summary.setMin2(min2 == Double.MAX_VALUE ? "0" : doubleToStringRounded(min2, 1));
		summary.setMaxTime2(maxTime2);
		summary.setMinTime2(minTime2);
		summary.setAverage3(doubleToStringRounded(average3, 1));
		summary.setMax3(doubleToStringRounded(max3, 1));
		summary.setMin3(min3 == Double.MAX_VALUE ? "0" : doubleToStringRounded(min3, 1));
		summary.setMaxTime3(maxTime3);
		summary.setMinTime3(minTime3);
		summary.setAverage4(doubleToStringRounded(average4, 1));
		summary.setMax4(doubleToStringRounded(max4, 1));
		summary.setMin4(min4 == Double.MAX_VALUE ? "0" : doubleToStringRounded(min4, 1));
		summary.setMaxTime4(maxTime4);
		summary.setMinTime4(minTime4);
		summary.setAverage5(doubleToStringRounded(average5, 1));
		summary.setMax5(doubleToStringRounded(max5, 1));
		summary.setMin5(min5 == Double.MAX_VALUE ? "0" : doubleToStringRounded(min5, 1));
		summary.setMaxTime5(maxTime5);
		summary.setMinTime5(minTime5);
		summary.setAverage6(doubleToStringRounded(average6, 1));
		summary.setMax6(doubleToStringRounded(max6, 1));
		summary.setMin6(min6 == Double.MAX_VALUE ? "0" : doubleToStringRounded(min6, 1));
		summary.setMaxTime6(maxTime6);
		summary.setMinTime6(minTime6);
		return summary;
	}

	public static String safeIntToString(int value) {
		String result = "0";
		try {
			result = Integer.toString(value);
		} catch (Exception ex) {
		}
		return result;
	}

	public static String safeLongToString(long value) {
		String result = "0";
		try {
			result = Long.toString(value);
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Formats end − start as HH:mm:ss with hours wrapped at 24, e.g., 90184000 ms (25 h 3 min 4 s)
	 * gives '01:03:04'. A negative difference yields negative fields.
	 */
	public static String diffBetweenTwoDates(long end, long start) {
		long difference = end - start;
		String result;
		try {
			int seconds = (int) (difference / 1000L) % 60;
			int minutes = (int) (difference / 60000L % 60L);
			// Days are discarded by the % 24 on the hours; only the time within the last day is
			// shown.
			result = String.format("%02d:%02d:%02d", Integer.valueOf((int) (difference / 3600000L % 24L)),
					Integer.valueOf(minutes), Integer.valueOf(seconds));
		} catch (Exception ex) {
			Log.e("MFC", "Util: diffBetweenTwoDates: ", ex);
			result = "";
		}
		return result;
	}

	/**
	 * Reads input as feet with the inches in the first two decimals, converts to metres and
	 * formats them: 5.11 gives 5 × 30.48 + 0.11 × 100 × 2.54 = 180.34 cm, then 1.8034 m, shown as
	 * '1' with the metre label and '80' with the centimetre label.
	 */
	public static String formatFeetInchesAsMeters(Context context, double input) {
		double feet = Math.floor(input);

		return AppUtil.formatHeightMetric(context, (feet * 30.48 + (input - feet) * 100.0 * 2.54) / 100.0);

	}

	/**
	 * Unit 0 formats heightOrig as metres; every other unit reads it in the feet.inches form
	 * handled by formatFeetAndInches.
	 */
	public static String formatHeight(Context context, int toUnit, double heightOrig) {

		String heightFormatted;

		switch (toUnit) {

		case 0:

			heightFormatted = formatHeightMetric(context, heightOrig);
			break;

		default:
			heightFormatted = formatFeetAndInches(heightOrig);

			break;
		}

		return heightFormatted;

	}

	/**
	 * Picks the unit-name array by monitor id, with 2 and 7 sharing the glucose array, and returns
	 * the entry at unitIndex. Unknown monitors and any exception give ''.
	 */
	public static String getUnitName(Context context, int monitorID, int unitIndex) {
		String name = "";

		try {

			switch (monitorID) {

			case 0:
				name = getArrayItem(context, R.array.units_weight, unitIndex);
				break;
			case 1:
				name = getArrayItem(context, R.array.units_bloodpressure, unitIndex);
				break;
			case 2:
			case 7:
				name = getArrayItem(context, R.array.units_bloodglucose, unitIndex);
				break;
			case 5:
				name = getArrayItem(context, R.array.units_temperature, unitIndex);
				break;
			case 17:
				name = getArrayItem(context, R.array.units_ostomy, unitIndex);
				break;
			default:
				name = "";
				break;
			}

		} catch (Exception ex) {

		}
		return name;

	}

	/**
	 * 0 is taken as no reading and gives ''. Otherwise the value is converted, rounded to one
	 * decimal and followed by the Celsius or Fahrenheit label for toUnit 0 or 1, e.g., 37 from 0
	 * to 1 gives 98.6. Other toUnit values get no label.
	 */
	public static String formatTemperature(Context context, int fromUnit, int toUnit, double temperature) {

		String temperatureFormatted;

		if (temperature == 0) {
			temperatureFormatted = "";
		} else {
			temperatureFormatted = doubleToStringRounded(convertTemperature(fromUnit, toUnit, temperature), 1);
			switch (toUnit) {
			case 0:
				temperatureFormatted = temperatureFormatted + " " + context.getString(R.string.unit_celcius);
				break;
			case 1:
				temperatureFormatted = temperatureFormatted + " " + context.getString(R.string.unit_fahrenheit);
				break;
			default:
				break;
			}
		}

		return temperatureFormatted;
	}

	/**
	 * Java-serialises the whole list into readings/r_<current millis>_<readingId>.dat under the
	 * person's folder in the app directory and returns that path; readBioDataFromFile reads it
	 * back. Errors are logged rather than thrown: a failure after the path is built still returns
	 * the path, and a failure before that returns ''.
	 */
	public static String writeBioDataToFile(Context context, int personId, int readingId, List<BioReading> bioReadings) {
		String fileName = "/r_" + System.currentTimeMillis() + "_" + readingId + ".dat";
		String filePath = "";
		FileOutputStream fileStream = null;
		ObjectOutputStream objectStream = null;
		try {
			File directory = new File(getExternalAppDirectory(context), personId + "/readings");
			if (!directory.exists())
				directory.mkdirs();
			// directory + fileName relies on File.toString and on the leading '/' that fileName
			// carries.
			filePath = directory + fileName;
			fileStream = new FileOutputStream(filePath);
			objectStream = new ObjectOutputStream(fileStream);
			objectStream.writeObject(bioReadings);
			if (AppConfig.debug)
				Log.d("MFC", "Util: writeBioDataToFile:" + bioReadings.size());
		} catch (Exception ex) {
			Log.e("MFC", "Util: writeBioDataToFile: " + ex);
		} finally {
			// The object stream is closed first so its buffered bytes are flushed into the file
			// stream before that stream is closed.
			try {
				if (objectStream != null)
					objectStream.close();
				if (fileStream != null)
					fileStream.close();
			} catch (IOException ex) {
			}
		}
		if (AppConfig.debug)
			Log.d("MFC", "Util: writeBioDataToFile: " + filePath);
		return filePath;
	}

	/**
	 * Uses the device's short date pattern from DateFormat.getDateFormat but renders it with
	 * getAppLocale, so month names follow the app language. Any exception, including a date format
	 * that is not a SimpleDateFormat, yields ''.
	 */
	public static String formatDate(Context context, long milis) {
		String dateformat = "";
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(milis);
			SimpleDateFormat sdf;

			// toPattern only exists on SimpleDateFormat, which is why the platform's DateFormat is
			// cast.
			String pattern = ((SimpleDateFormat) DateFormat.getDateFormat(context)).toPattern();
			sdf = new SimpleDateFormat(pattern, AppUtil.getAppLocale());
			dateformat = sdf.format(cal.getTime());

		} catch (Exception ex) {
		}

		return dateformat;
	}

	/**
	 * Wraps the millis in a Calendar and hands it to the private Calendar overload.
	 */
	public static String formatTime(Context context, long milis, boolean withSeconds) {

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(milis);

		return formatTime(context, cal, withSeconds);
	}

	/**
	 * Writes one reading's bio samples to <app
	 * folder>/<getPersonId()>/reports/report_<MMM-dd-yyyy>.csv and returns the path. Returns
	 * null when the directory can't be set up. Progress goes to readingsHandler as
	 * records_processed/records_max messages, one per row plus a final one.
	 */
	public static String exportSingleReport(Context context, Handler readingsHandler, int monitorID, Reading reading) {

		// Name and age come from the profile DataStore holds statically and go into the first row
		// of the file.
		String firstName = DataStore.getProfile2().getName();
		int age = DataStore.getProfile2().getAge();

		// The file name carries only today's date, so every export on the same day uses the same
		// name.
		String fileName = "report_"
				+ new SimpleDateFormat("MMM-dd-yyyy", AppUtil.getAppLocale()).format(Calendar.getInstance().getTime())
				+ ".csv";

		String[] data;
		// Column headers per monitor id. The same array is later refilled for every sample row, so
		// its length fixes how many columns each row has; ids not listed leave data null.
		switch (monitorID) {

		case 3:
			data = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.sp02), context.getString(R.string.unit_pulse) };
			break;
		case 4:
			data = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.unit_pulse), context.getString(R.string.cardio_hrv),
					context.getString(R.string.cardio_rr) };
			break;
		case 5:
			data = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.temperature) };
			break;
		case 6:
			data = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.monitor_respiration) };
			break;
		case 9:
			data = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.heartrate), context.getString(R.string.cardio_hrv),
					context.getString(R.string.monitor_respiration), context.getString(R.string.temperature),
					context.getString(R.string.workout_speed), context.getString(R.string.cardio_rr) };
			break;
		case 31:
			data = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.unit_pulse), context.getString(R.string.cardio_hrv),
					context.getString(R.string.workout_zone), context.getString(R.string.stress),
					context.getString(R.string.unit_respiration) };
			break;
		default:
			data = null;
			break;
		}

		// Get the external directory
		File directory;
		// If the directory cannot be set up the method returns null before any file is opened or
		// any progress message is sent.
		try {
			File container = AppUtil.getExternalAppDirectory(context);
			directory = new File(container, DataStore.getProfile2().getPersonId() + "/reports");
			if (!directory.exists())
				directory.mkdirs();
		} catch (Exception e) {
			return null;
		}

		File myFile = null;
		CsvWriter writer = null;
		String exerciseDescription = "";
		try {

			myFile = new File(directory, fileName);
			// The separator is the cvsseparators entry at the index from getSeparator(); only its
			// first character is used.
			String separator = AppUtil.getArrayItem(context, R.array.cvsseparators,
					DataStore.getProfile2().getSeparator());
			char cvsSeparator = separator.charAt(0);

			// CsvWriter receives the File and the separator character; it is closed in the finally
			// block even when a row fails.
			writer = new CsvWriter(myFile, cvsSeparator);
			writer.writeRow(new String[] { (context.getString(R.string.name) + ": " + firstName + " (" + age + ")") });
			writer.writeRow(new String[] { "" });

			// Monitor 9 adds a block of summary rows. For most of them a value that does not parse
			// above 0 through stringToDouble is written as an empty field.
			switch (monitorID) {
			case 9:
				writer.writeRow(new String[] { (context.getString(R.string.workout_exercise)) + ": " + reading.getNote() });
				writer.writeRow(new String[] { (context.getString(R.string.workout_duration)) + ": "
						+ AppUtil.formatSeconds(stringToLong(reading.getReading16())) });
				writer.writeRow(new String[] { (context.getString(R.string.workout_distance)) + ": "
						+ ((stringToDouble(reading.getReading17()) > 0) ? reading.getReading17() : "") });
				writer.writeRow(new String[] { (context.getString(R.string.workout_steps)) + ": "
						+ ((stringToDouble(reading.getReading15()) > 0) ? reading.getReading15() : "") });
				writer.writeRow(new String[] { (context.getString(R.string.calories)) + ": "
						+ ((stringToDouble(reading.getReading1()) > 0) ? reading.getReading1() : "") });
				writer.writeRow(new String[] { (context.getString(R.string.heartrate_max)) + ": "
						+ ((stringToDouble(reading.getReading2()) > 0) ? reading.getReading2() : "") });
				writer.writeRow(new String[] { (context.getString(R.string.heartrate_min)) + ": "
						+ ((stringToDouble(reading.getReading3()) > 0) ? reading.getReading3() : "") });
				writer.writeRow(new String[] { (context.getString(R.string.heartrate_avg)) + ": "
						+ ((stringToDouble(reading.getReading4()) > 0) ? reading.getReading4() : "") });
				writer.writeRow(new String[] { (context.getString(R.string.respiration_max)) + ": "
						+ ((stringToDouble(reading.getReading5()) > 0) ? reading.getReading5() : "") });
				writer.writeRow(new String[] { (context.getString(R.string.respiration_min)) + ": "
						+ ((stringToDouble(reading.getReading6()) > 0) ? reading.getReading6() : "") });
				writer.writeRow(new String[] { (context.getString(R.string.respiration_avg)) + ": "
						+ ((stringToDouble(reading.getReading7()) > 0) ? reading.getReading7() : "") });
				String unitName, unitSpeed;

				// unit1 picks the temperature label and unit2 the speed label, with 0 meaning the
				// first of each pair.
				if (reading.getUnit1() == 0)
					unitName = context.getString(R.string.unit_celcius);
				else
					unitName = context.getString(R.string.unit_fahrenheit);

				writer.writeRow(new String[] { (context.getString(R.string.temperature_max)) + ": "
						+ ((stringToDouble(reading.getReading8()) > 0) ? reading.getReading8() + " " + unitName : "") });
				writer.writeRow(new String[] { (context.getString(R.string.temperature_min)) + ": "
						+ ((stringToDouble(reading.getReading9()) > 0) ? reading.getReading9() + " " + unitName : "") });
				writer.writeRow(new String[] { (context.getString(R.string.temperature_avg)) + ": "
						+ ((stringToDouble(reading.getReading10()) > 0) ? reading.getReading10() + " " + unitName : "") });

				if (reading.getUnit2() == 0)
					unitSpeed = context.getString(R.string.unit_kmh);
				else
					unitSpeed = context.getString(R.string.unit_mph);

				writer.writeRow(new String[] { (context.getString(R.string.speed_max)) + ": "
						+ ((stringToDouble(reading.getReading11()) > 0) ? reading.getReading11() + " " + unitSpeed : "") });

				writer.writeRow(new String[] { (context.getString(R.string.speed_min)) + ": "
						+ ((stringToDouble(reading.getReading12()) > 0) ? reading.getReading12() + " " + unitSpeed : "") });

				writer.writeRow(new String[] { (context.getString(R.string.speed_avg)) + ": "
						+ ((stringToDouble(reading.getReading13()) > 0) ? reading.getReading13() + " " + unitSpeed : "") });

				writer.writeRow(new String[] { (context.getString(R.string.goal_duration)) + ": "
						+ ((stringToDouble(reading.getReading18()) > 0) ? reading.getReading18() : "") });

				writer.writeRow(new String[] { (context.getString(R.string.goal_distance)) + ": "
						+ ((stringToDouble(reading.getReading19()) > 0) ? reading.getReading19() : "") });

				writer.writeRow(new String[] { (context.getString(R.string.goal_steps)) + ": "
						+ ((stringToDouble(reading.getReading20()) > 0) ? reading.getReading20() : "") });

				writer.writeRow(new String[] { (context.getString(R.string.notes)) + ": " + reading.getAnswer3() });
				writer.writeRow(new String[] { (context.getString(R.string.source)) + ": " + reading.getAnswer1() });

				break;
			default:
				break;
			}

			writer.writeRow(new String[] { "" });

			// The sample count and the reading's note follow the summary block; the note is
			// written under the workout_duration label.
			writer.writeRow(new String[] { (context.getString(R.string.readings)) + ": " + reading.getBioData().size() });
			writer.writeRow(new String[] { (context.getString(R.string.workout_duration)) + ": " + reading.getNote() });

			// The header row is written first; data is then overwritten in place for each sample,
			// so the header text is gone after this write.
			writer.writeRow(data);
			int progress = 0;

			// Only the fields for the monitor's columns are set. Values of 0 or less become empty
			// cells and the rest are rounded to one decimal, e.g., 97.25 becomes '97.2' under the
			// HALF_EVEN rounding of doubleToStringRounded.
			for (BioReading bReading : reading.getBioData()) {
				switch (monitorID) {

				case 3:
					data[0] = AppUtil.formatDate(context, bReading.getTime());
					data[1] = AppUtil.formatTime(context, bReading.getTime(), true);
					data[2] = (bReading.getValue1() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue1(), 1) : "";
					data[3] = (bReading.getValue2() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue2(), 1) : "";
					break;
				case 4:
					data[0] = AppUtil.formatDate(context, bReading.getTime());
					data[1] = AppUtil.formatTime(context, bReading.getTime(), true);
					data[2] = (bReading.getValue1() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue1(), 1) : "";
					data[3] = (bReading.getValue2() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue2(), 1) : "";
					data[4] = (bReading.getValue3() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue3(), 1) : "";
					break;
				case 5:
					data[0] = AppUtil.formatDate(context, bReading.getTime());
					data[1] = AppUtil.formatTime(context, bReading.getTime(), true);
					data[2] = (bReading.getValue1() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue1(), 1) : "";
					break;
				case 6:
					data[0] = AppUtil.formatDate(context, bReading.getTime());
					data[1] = AppUtil.formatTime(context, bReading.getTime(), true);
					data[2] = (bReading.getValue1() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue1(), 1) : "";
					break;
				case 9:
					data[0] = AppUtil.formatDate(context, bReading.getTime());
					data[1] = AppUtil.formatTime(context, bReading.getTime(), true);
					data[2] = (bReading.getValue1() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue1(), 1) : "";
					data[3] = (bReading.getValue2() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue2(), 1) : "";
					data[4] = (bReading.getValue3() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue3(), 1) : "";
					data[5] = (bReading.getValue4() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue4(), 1) : "";
					data[6] = (bReading.getValue5() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue5(), 1) : "";
					data[7] = (bReading.getValue6() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue6(), 1) : "";
					break;
				case 31:
					exerciseDescription = context.getString(R.string.monitor_exercise);

					data[0] = AppUtil.formatDate(context, bReading.getTime());
					data[1] = AppUtil.formatTime(context, bReading.getTime(), true);
					data[2] = (bReading.getValue1() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue1(), 1) : "";
					data[3] = (bReading.getValue2() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue2(), 1) : "";
					data[4] = (bReading.getValue3() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue3(), 1) : "";
					data[5] = (bReading.getValue4() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue4(), 1) : "";
					data[6] = (bReading.getValue5() > 0) ? AppUtil.doubleToStringRounded(bReading.getValue5(), 1) : "";
					break;
				default:
					break;
				}

				writer.writeRow(data);
				// One progress message follows each row; records_processed carries the zero-based
				// index of the row just written, so it runs from 0 to size − 1.
				Message msg = readingsHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("records_max", reading.getBioData().size());
				b.putInt("records_processed", progress);

				msg.setData(b);
				readingsHandler.sendMessage(msg);
				progress++;
			}

		} catch (Exception e) {
			Log.e("MFC", "Util:exportReadings():" + e.getMessage());
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (Exception e) {
				Log.e("MFC", "Util:exportReadings1(): ", e);

			}
		}

		// The final message reports processed equal to max and is sent even if the loop stopped
		// early on an exception.
		Message msg = readingsHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("records_max", reading.getBioData().size());
		b.putInt("records_processed", reading.getBioData().size());
		msg.setData(b);
		readingsHandler.sendMessage(msg);

		// The analytics event records the monitor id, the exercise label (set only for monitor 31)
		// and the sample count.
		EasyTracker.getInstance(context).send(MapBuilder.createEvent("Export", "Excel",
				monitorID + "-" + exerciseDescription, Long.valueOf(reading.getBioData().size())).build());

		// The path is returned even when writing failed after the File object was created.
		return myFile.getPath();

	}

	/**
	 * Exports a monitor's readings to <app folder>/<getPersonId()>/reports/<monitor
	 * name>_<date>.csv and returns the path, or null when the directory can't be set up. Monitors
	 * 2, 7, 8, 10, 12, 14 and 15–19 replace the passed list with a dataStore query; 31 queries
	 * only when the list is null; the rest use the caller's list.
	 */
	@SuppressWarnings("unchecked")
	public static String exportMonitorReport(Context context, Handler readingsHandler, DataStore dataStore,
			int monitorIndex, ArrayList<Reading> readings) {

		// personNumber selects whose readings the dataStore queries below return.
		int personNumber = DataStore.getProfile2().getPersonId();
		String firstName = DataStore.getProfile2().getName();
		int age = DataStore.getProfile2().getAge();
		String monitor = "";

		String today = new SimpleDateFormat("MMM-dd-yyyy", AppUtil.getAppLocale())
				.format(Calendar.getInstance().getTime());
		String reportName = "report_" + today + ".csv";

		String fileName;
		String[] monitorRecord;

		// Each case sets the header row and a file name made from a localized monitor name and
		// today's date. The header array doubles as the row buffer, so its length must cover the
		// highest index written by the matching case in the row loop, e.g., 20 columns for monitor
		// 0 with indexes 0 to 19.
		switch (monitorIndex) {
		case 0:
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.weight_weight), context.getString(R.string.weight_bmi),
					context.getString(R.string.weight_circumference),
					context.getString(R.string.weight_difference_from_goal),
					context.getString(R.string.weight_change_from_prev_measurement),
					context.getString(R.string.weight_total_body_fat),
					context.getString(R.string.weight_total_body_water),
					context.getString(R.string.weight_muscle_mass), context.getString(R.string.weight_dci),
					context.getString(R.string.weight_metabolic_age), context.getString(R.string.weight_bone_mass),
					context.getString(R.string.weight_visceral_fat_rating), context.getString(R.string.category),
					context.getString(R.string.remarks), context.getString(R.string.assessment),
					context.getString(R.string.notes), context.getString(R.string.reading),
					context.getString(R.string.source) };

			fileName = context.getString(R.string.monitor_weight) + "_" + today + ".csv";
			break;
		case 1:
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.bloodpressure_systolic),
					context.getString(R.string.bloodpressure_diastolic),
					context.getString(R.string.bloodpressure_pulse), context.getString(R.string.bloodpressure_map),
					context.getString(R.string.category), context.getString(R.string.remarks),
					context.getString(R.string.assessment), context.getString(R.string.notes),
					context.getString(R.string.reading), context.getString(R.string.source) };

			fileName = context.getString(R.string.monitor_blood_pressure) + "_" + today + ".csv";
			break;
		case 2:
		case 14:
			// Monitors 2 and 14 both load from getInsulinGlucoseReadings2; each row is then
			// formatted by the case for monitorIndex, not by the reading's own monitor id.
			readings = (ArrayList<Reading>) dataStore.getInsulinGlucoseReadings2(personNumber);
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.monitor), context.getString(R.string.measurement),
					context.getString(R.string.type), context.getString(R.string.assessment),
					context.getString(R.string.category), context.getString(R.string.remarks),
					context.getString(R.string.notes), context.getString(R.string.reading),
					context.getString(R.string.source) };

			fileName = context.getString(R.string.monitor_blood_glucose) + "_" + today + ".csv";
			break;
		case 3:
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.sp02), context.getString(R.string.unit_pulse),
					context.getString(R.string.category), context.getString(R.string.remarks),
					context.getString(R.string.assessment), context.getString(R.string.notes),
					context.getString(R.string.reading), context.getString(R.string.source) };
			fileName = context.getString(R.string.monitor_sp02) + "_" + today + ".csv";
			break;
		case 4:
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.unit_pulse), context.getString(R.string.cardio_hrv),
					context.getString(R.string.workout_zone), context.getString(R.string.stress),
					context.getString(R.string.category), context.getString(R.string.remarks),
					context.getString(R.string.assessment), context.getString(R.string.notes),
					context.getString(R.string.reading), context.getString(R.string.source) };
			fileName = context.getString(R.string.monitor_cardio) + "_" + today + ".csv";
			break;
		case 5:
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.temperature), context.getString(R.string.category),
					context.getString(R.string.remarks), context.getString(R.string.assessment),
					context.getString(R.string.notes), context.getString(R.string.reading),
					context.getString(R.string.source) };
			fileName = context.getString(R.string.monitor_temperature) + "_" + today + ".csv";
			break;
		case 6:
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.monitor_respiration), context.getString(R.string.category),
					context.getString(R.string.remarks), context.getString(R.string.assessment),
					context.getString(R.string.notes), context.getString(R.string.reading),
					context.getString(R.string.source) };
			fileName = context.getString(R.string.monitor_respiration) + "_" + today + ".csv";
			break;
		case 7:
			readings = (ArrayList<Reading>) dataStore.getReadingsForMonitor(personNumber, monitorIndex);
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.cholesterol_total), context.getString(R.string.cholesterol_hdl),
					context.getString(R.string.cholesterol_ldl), context.getString(R.string.cholesterol_trigs),
					context.getString(R.string.assessment), context.getString(R.string.notes),
					context.getString(R.string.reading), context.getString(R.string.source) };

			fileName = context.getString(R.string.monitor_cholesterol) + "_" + today + ".csv";
			break;
		case 8:
			readings = (ArrayList<Reading>) dataStore.getReadingsForMonitor(personNumber, monitorIndex);
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.asthma_pef), context.getString(R.string.asthma_fev1),
					context.getString(R.string.symptoms), context.getString(R.string.trigger),
					context.getString(R.string.medication), context.getString(R.string.assessment),
					context.getString(R.string.notes), context.getString(R.string.reading),
					context.getString(R.string.source) };
			fileName = context.getString(R.string.monitor_asthma) + "_" + today + ".csv";
			break;
		case 9:
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.workout_exercise), context.getString(R.string.workout_duration),
					context.getString(R.string.workout_distance), context.getString(R.string.workout_steps),
					context.getString(R.string.workout_calories), context.getString(R.string.workout_exercise_paused),
					context.getString(R.string.heartrate_max), context.getString(R.string.heartrate_min),
					context.getString(R.string.heartrate_avg), context.getString(R.string.respiration_max),
					context.getString(R.string.respiration_min), context.getString(R.string.respiration_avg),
					context.getString(R.string.temperature_max), context.getString(R.string.temperature_min),
					context.getString(R.string.temperature_avg), context.getString(R.string.speed_max),
					context.getString(R.string.speed_min), context.getString(R.string.speed_avg),
					context.getString(R.string.goal_duration), context.getString(R.string.goal_distance),
					context.getString(R.string.goal_steps), context.getString(R.string.notes),
					context.getString(R.string.source) };
			fileName = context.getString(R.string.monitor_exercise) + "_" + today + ".csv";
			break;
		case 10:
			readings = (ArrayList<Reading>) dataStore.getReadingsForMonitor(personNumber, monitorIndex);
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.monitor_iop), context.getString(R.string.category),
					context.getString(R.string.remarks), context.getString(R.string.assessment),
					context.getString(R.string.notes), context.getString(R.string.reading),
					context.getString(R.string.source) };
			fileName = context.getString(R.string.monitor_iop) + "_" + today + ".csv";
			break;
		case 12:
			readings = (ArrayList<Reading>) dataStore.getReadingsForMonitor(personNumber, monitorIndex);
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.stool_consistency), context.getString(R.string.stool_volume),
					context.getString(R.string.notes), context.getString(R.string.source) };
			fileName = context.getString(R.string.monitor_stool) + "_" + today + ".csv";
			break;
		case 15:
			readings = (ArrayList<Reading>) dataStore.getReadingsForMonitor(personNumber, monitorIndex);
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.food_description), context.getString(R.string.food_meal),
					context.getString(R.string.food_servingsize), context.getString(R.string.food_servings_consumed),
					context.getString(R.string.food_calories), context.getString(R.string.food_total_fat),
					context.getString(R.string.food_saturatedfat), context.getString(R.string.food_transfat),
					context.getString(R.string.food_monounsaturatedfat),
					context.getString(R.string.food_polyunsaturatedfat), context.getString(R.string.food_protein),
					context.getString(R.string.food_carbohydrate), context.getString(R.string.food_fiber),
					context.getString(R.string.food_sugars), context.getString(R.string.food_sodium),
					context.getString(R.string.food_cholesterol), context.getString(R.string.food_calcium),
					context.getString(R.string.food_magnesium), context.getString(R.string.food_phosphorus),
					context.getString(R.string.food_iron), context.getString(R.string.food_potassium),
					context.getString(R.string.food_zinc), context.getString(R.string.food_vitamin_a),
					context.getString(R.string.food_vitamin_e), context.getString(R.string.food_vitamin_d),
					context.getString(R.string.food_vitamin_c), context.getString(R.string.food_thiamin),
					context.getString(R.string.food_riboflavin), context.getString(R.string.food_niacin),
					context.getString(R.string.food_vitamin_b6), context.getString(R.string.food_folate_dfe),
					context.getString(R.string.food_vitamin_b12), context.getString(R.string.food_vitamin_k),
					context.getString(R.string.notes), context.getString(R.string.source) };
			fileName = context.getString(R.string.monitor_food) + "_" + today + ".csv";
			break;
		case 16:
			readings = (ArrayList<Reading>) dataStore.getReadingsForMonitor(personNumber, monitorIndex);
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.monitor_arousal), context.getString(R.string.category),
					context.getString(R.string.remarks), context.getString(R.string.assessment),
					context.getString(R.string.notes), context.getString(R.string.reading),
					context.getString(R.string.source) };
			fileName = context.getString(R.string.monitor_arousal) + "_" + today + ".csv";
			break;
		case 17:
			readings = (ArrayList<Reading>) dataStore.getReadingsForMonitor(personNumber, monitorIndex);
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.reading), context.getString(R.string.stool_consistency),
					context.getString(R.string.stool_volume), context.getString(R.string.notes),
					context.getString(R.string.source) };
			fileName = context.getString(R.string.monitor_ostomy) + "_" + today + ".csv";
			break;
		case 18:
			readings = (ArrayList<Reading>) dataStore.getReadingsForMonitor(personNumber, monitorIndex);
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.monitor), context.getString(R.string.bloodglucose_hba1c),
					context.getString(R.string.bloodglucose_eag), context.getString(R.string.type),
					context.getString(R.string.assessment), context.getString(R.string.notes),
					context.getString(R.string.source) };
			fileName = context.getString(R.string.monitor_hba1c) + "_" + today + ".csv";
			break;
		case 19:
			readings = (ArrayList<Reading>) dataStore.getReadingsForMonitor(personNumber, monitorIndex);
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.medication_name), context.getString(R.string.medication_strength),
					context.getString(R.string.medication_dose), context.getString(R.string.medication_reason),
					context.getString(R.string.medication_how_often),
					context.getString(R.string.medication_how_taken), context.getString(R.string.notes),
					context.getString(R.string.source) };
			fileName = context.getString(R.string.monitor_medication) + "_" + today + ".csv";
			break;
		// Monitor 31 keeps the caller's list when one is given and queries only when it is null.
		case 31:
			if (readings == null)
				readings = (ArrayList<Reading>) dataStore.getReadingsForMonitor(personNumber, monitorIndex);
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.unit_pulse), context.getString(R.string.cardio_hrv),
					context.getString(R.string.workout_zone), context.getString(R.string.stress),
					context.getString(R.string.unit_respiration), context.getString(R.string.category),
					context.getString(R.string.remarks), context.getString(R.string.assessment),
					context.getString(R.string.notes), context.getString(R.string.reading),
					context.getString(R.string.source) };
			fileName = context.getString(R.string.monitor_exercise) + "_" + today + ".csv";
			break;
		// 800 and 801 are combined reports built only from the caller's list; each row fills just
		// the columns that belong to its own monitor id.
		case 800:
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.weight_weight), context.getString(R.string.weight_bmi),
					context.getString(R.string.medication_name), context.getString(R.string.medication_strength),
					context.getString(R.string.medication_dose), context.getString(R.string.notes) };
			fileName = context.getString(R.string.combined_report) + "_" + today + ".csv";
			break;
		case 801:
			monitorRecord = new String[] { context.getString(R.string.date), context.getString(R.string.time),
					context.getString(R.string.bloodpressure_systolic),
					context.getString(R.string.bloodpressure_diastolic),
					context.getString(R.string.bloodpressure_pulse), context.getString(R.string.medication_name),
					context.getString(R.string.medication_strength), context.getString(R.string.medication_dose),
					context.getString(R.string.notes) };
			fileName = context.getString(R.string.combined_report) + "_" + today + ".csv";
			break;
		// Unknown ids get a generic file name and a null header array.
		default:
			fileName = "readings_" + today + ".csv";
			monitorRecord = null;
			break;
		}

		// Get the external directory
		File directory;
		try {
			File reportsDir = AppUtil.getExternalAppDirectory(context);

			directory = new File(reportsDir, DataStore.getProfile2().getPersonId() + "/reports");

			if (!directory.exists())
				directory.mkdirs();
		} catch (Exception e) {
			return null;
		}

		File myFile = null;
		CsvWriter writer = null;

		try {
			// The monitor name is only used as the analytics label at the end; monitor 31 replaces
			// it inside the loop.
			monitor = AppUtil.getArrayItem(context, R.array.monitors, monitorIndex);

			myFile = new File(directory, fileName);
			String separator = AppUtil.getArrayItem(context, R.array.cvsseparators,
					DataStore.getProfile2().getSeparator());
			char cvsSeparator = separator.charAt(0);

			writer = new CsvWriter(myFile, cvsSeparator);

			writer.writeRow(new String[] { context.getString(R.string.name) + ": " + firstName + " (" + age + ")" });
			writer.writeRow(new String[] { "" });
			// The header row is written before the array starts serving as the row buffer.
			writer.writeRow(monitorRecord);

			int progress = 0;
			// Every row overwrites the same array in place. Each case sets every column its header
			// declared, so no value from the previous row leaks into the next; a new case must
			// keep to that.
			for (Reading reading : readings) {
				switch (monitorIndex) {

				// The weight unit from unit1 also decides whether circumference is labelled in
				// centimetres (0) or inches (any other value).
				case 0: {
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime());
					String weightUnit = AppUtil.getArrayItem(context, R.array.units_weight, reading.getUnit1());
					monitorRecord[2] = reading.getReading1() + " " + weightUnit;
					monitorRecord[3] = (AppUtil.stringToDouble(reading.getReading2()) > 0) ? reading.getReading2() : "";
					String lengthUnit = reading.getUnit1() == 0
							? context.getString(R.string.unit_centimeters)
							: context.getString(R.string.unit_inches);
					monitorRecord[4] = (AppUtil.stringToDouble(reading.getReading19()) > 0)
							? reading.getReading19() + " " + lengthUnit : "";
					monitorRecord[5] = (AppUtil.stringToDouble(reading.getReading3()) > 0)
							? reading.getReading3() + " " + weightUnit : "";
					monitorRecord[6] = (AppUtil.stringToDouble(reading.getReading4()) > 0)
							? reading.getReading4() + " " + weightUnit : "";
					monitorRecord[7] = (AppUtil.stringToDouble(reading.getReading11()) > 0) ? reading.getReading11() + "%" : "";
					monitorRecord[8] = (AppUtil.stringToDouble(reading.getReading12()) > 0) ? reading.getReading12() + "%" : "";
					monitorRecord[9] = (AppUtil.stringToDouble(reading.getReading13()) > 0) ? reading.getReading13() + "%" : "";
					monitorRecord[10] = (AppUtil.stringToDouble(reading.getReading15()) > 0) ? reading.getReading15() : "";
					monitorRecord[11] = reading.getReading16();
					monitorRecord[12] = (AppUtil.stringToDouble(reading.getReading17()) > 0)
							? reading.getReading17() + " " + weightUnit : "";
					monitorRecord[13] = reading.getReading18();
					monitorRecord[14] = AppUtil.getArrayItem(context, R.array.category_general, reading.getCategory());
					monitorRecord[15] = AppUtil.getArrayItem(context, R.array.remarks_general, reading.getRemark());
					// Assessment text of length 0 or 1 is left out of the row.
					monitorRecord[16] = (reading.getAssessment().length() > 1) ? reading.getAssessment() : "";
					monitorRecord[17] = reading.getNote();
					monitorRecord[18] = reading.getAnswer2();
					monitorRecord[19] = reading.getAnswer1();
					break;
				}
				case 1:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime());
					monitorRecord[2] = reading.getReading3();
					monitorRecord[3] = reading.getReading4();
					monitorRecord[4] = (AppUtil.stringToDouble(reading.getReading2()) > 0) ? reading.getReading2() : "";
					monitorRecord[5] = (AppUtil.stringToDouble(reading.getReading1()) > 0) ? reading.getReading1() : "";
					monitorRecord[6] = AppUtil.getArrayItem(context, R.array.category_general, reading.getCategory());
					monitorRecord[7] = AppUtil.getArrayItem(context, R.array.remarks_general, reading.getRemark());
					monitorRecord[8] = (reading.getAssessment().length() > 1) ? reading.getAssessment() : "";
					monitorRecord[9] = reading.getNote();
					monitorRecord[10] = reading.getAnswer2();
					monitorRecord[11] = reading.getAnswer1();
					break;
				case 2:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime());
					monitorRecord[2] = context.getString(R.string.monitor_blood_glucose);
					monitorRecord[3] = reading.getReading1() + " "
							+ AppUtil.getUnitName(context, monitorIndex, reading.getUnit1());
					// reading16 holds a type flag: 0 gives the plasma label and any other number
					// the whole-blood label; text that stringToInt cannot read becomes 0 and so
					// plasma.
					monitorRecord[4] = AppUtil.stringToInt(reading.getReading16()) == 0
							? context.getString(R.string.bloodglucose_type_plasma)
							: context.getString(R.string.bloodglucose_type_wholeblood);
					monitorRecord[5] = (reading.getAssessment().length() > 1) ? reading.getAssessment() : "";
					monitorRecord[6] = reading.getReading20();
					monitorRecord[7] = AppUtil.getArrayItem(context, R.array.remarks_general, reading.getRemark());
					monitorRecord[8] = reading.getNote();
					monitorRecord[9] = reading.getAnswer2();
					monitorRecord[10] = reading.getAnswer1();
					break;
				case 3:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTime(context, reading.getDateTime(), true);
					monitorRecord[2] = (AppUtil.stringToDouble(reading.getReading1()) > 0) ? reading.getReading1() : "";
					monitorRecord[3] = (AppUtil.stringToDouble(reading.getReading2()) > 0) ? reading.getReading2() : "";
					monitorRecord[4] = AppUtil.getArrayItem(context, R.array.category_general, reading.getCategory());
					monitorRecord[5] = AppUtil.getArrayItem(context, R.array.remarks_general, reading.getRemark());
					monitorRecord[6] = (reading.getAssessment().length() > 1) ? reading.getAssessment() : "";
					monitorRecord[7] = reading.getNote();
					monitorRecord[8] = reading.getAnswer2();
					monitorRecord[9] = reading.getAnswer1();
					break;
				case 4:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTime(context, reading.getDateTime(), true);
					monitorRecord[2] = (AppUtil.stringToDouble(reading.getReading2()) > 0) ? reading.getReading2() : "";
					monitorRecord[3] = (AppUtil.stringToDouble(reading.getReading5()) > 0) ? reading.getReading5() : "";
					monitorRecord[4] = (reading.getQuestion8().length() > 0) ? reading.getQuestion8() : "";
					monitorRecord[5] = (reading.getQuestion7().length() > 0) ? reading.getQuestion7() : "";
					monitorRecord[6] = AppUtil.getArrayItem(context, R.array.category_general, reading.getCategory());
					monitorRecord[7] = AppUtil.getArrayItem(context, R.array.remarks_general, reading.getRemark());
					monitorRecord[8] = (reading.getAssessment().length() > 1) ? reading.getAssessment() : "";
					monitorRecord[9] = reading.getNote();
					monitorRecord[10] = reading.getAnswer2();
					monitorRecord[11] = reading.getAnswer1();
					break;
				case 5:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTime(context, reading.getDateTime(), true);
					monitorRecord[2] = reading.getReading1() + " "
							+ AppUtil.getUnitName(context, monitorIndex, reading.getUnit1());
					monitorRecord[3] = AppUtil.getArrayItem(context, R.array.category_general, reading.getCategory());
					monitorRecord[4] = AppUtil.getArrayItem(context, R.array.remarks_general, reading.getRemark());
					monitorRecord[5] = (reading.getAssessment().length() > 1) ? reading.getAssessment() : "";
					monitorRecord[6] = reading.getNote();
					monitorRecord[7] = reading.getAnswer2();
					monitorRecord[8] = reading.getAnswer1();
					break;
				case 6:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTime(context, reading.getDateTime(), true);
					monitorRecord[2] = reading.getReading3();
					monitorRecord[3] = AppUtil.getArrayItem(context, R.array.category_general, reading.getCategory());
					monitorRecord[4] = AppUtil.getArrayItem(context, R.array.remarks_general, reading.getRemark());
					monitorRecord[5] = (reading.getAssessment().length() > 1) ? reading.getAssessment() : "";
					monitorRecord[6] = reading.getNote();
					monitorRecord[7] = reading.getAnswer2();
					monitorRecord[8] = reading.getAnswer1();
					break;
				case 7:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime());
					monitorRecord[2] = reading.getReading1() + " "
							+ AppUtil.getUnitName(context, monitorIndex, reading.getUnit1());
					monitorRecord[3] = reading.getReading2() + " "
							+ AppUtil.getUnitName(context, monitorIndex, reading.getUnit1());
					monitorRecord[4] = reading.getReading3() + " "
							+ AppUtil.getUnitName(context, monitorIndex, reading.getUnit1());
					monitorRecord[5] = reading.getReading4() + " "
							+ AppUtil.getUnitName(context, monitorIndex, reading.getUnit1());
					// In privacy mode the assessment column is blank; otherwise its line breaks
					// become '; '.
					monitorRecord[6] = AppConfig.privacyMode ? "" : reading.getAssessment().replace("\n", "; ");
					monitorRecord[7] = reading.getNote();
					monitorRecord[8] = reading.getAnswer2();
					monitorRecord[9] = reading.getAnswer1();
					break;
				case 8:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime());
					monitorRecord[2] = reading.getReading1() + " " + context.getString(R.string.unit_pef);
					// No space is added before the percentage label, unlike the PEF column before
					// it.
					monitorRecord[3] = reading.getReading2() + context.getString(R.string.unit_percentage);
					monitorRecord[4] = AppUtil.getArrayItem(context, R.array.category_asthma_symptoms,
							reading.getCategory());
					monitorRecord[5] = AppUtil.getArrayItem(context, R.array.asthma_trigger_array, reading.getRemark());
					// reading7 holds the medication index as text, converted with stringToInt;
					// non-numeric text selects index 0.
					monitorRecord[6] = AppUtil.getArrayItem(context, R.array.asthma_medication_array,
							AppUtil.stringToInt(reading.getReading7()));
					monitorRecord[7] = AppConfig.privacyMode ? "" : reading.getAssessment();
					monitorRecord[8] = reading.getNote();
					monitorRecord[9] = reading.getAnswer2();
					monitorRecord[10] = reading.getAnswer1();
					break;
				case 9: {
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime());
					monitorRecord[2] = reading.getNote();
					// reading16 holds whole seconds, shown as HH:MM:SS, e.g., '3725' gives
					// '01:02:05'; text that stringToLong cannot read gives '00:00:00'.
					monitorRecord[3] = AppUtil.formatSeconds(AppUtil.stringToLong(reading.getReading16()));
					monitorRecord[4] = (AppUtil.stringToDouble(reading.getReading17()) > 0) ? reading.getReading17() : "";
					monitorRecord[5] = (AppUtil.stringToDouble(reading.getReading15()) > 0) ? reading.getReading15() : "";
					monitorRecord[6] = (AppUtil.stringToDouble(reading.getReading1()) > 0) ? reading.getReading1() : "";
					monitorRecord[7] = (AppUtil.stringToDouble(reading.getReading14()) > 0) ? reading.getReading14() : "";
					monitorRecord[8] = (AppUtil.stringToDouble(reading.getReading2()) > 0) ? reading.getReading2() : "";
					monitorRecord[9] = (AppUtil.stringToDouble(reading.getReading3()) > 0) ? reading.getReading3() : "";
					monitorRecord[10] = (AppUtil.stringToDouble(reading.getReading4()) > 0) ? reading.getReading4() : "";
					monitorRecord[11] = (AppUtil.stringToDouble(reading.getReading5()) > 0) ? reading.getReading5() : "";
					monitorRecord[12] = (AppUtil.stringToDouble(reading.getReading6()) > 0) ? reading.getReading6() : "";
					monitorRecord[13] = (AppUtil.stringToDouble(reading.getReading7()) > 0) ? reading.getReading7() : "";

					String tempUnit;
					if (reading.getUnit1() == 0)
						tempUnit = context.getString(R.string.unit_celcius);
					else
						tempUnit = context.getString(R.string.unit_fahrenheit);

					monitorRecord[14] = (AppUtil.stringToDouble(reading.getReading8()) > 0)
							? reading.getReading8() + " " + tempUnit : "";
					monitorRecord[15] = (AppUtil.stringToDouble(reading.getReading9()) > 0)
							? reading.getReading9() + " " + tempUnit : "";
					monitorRecord[16] = (AppUtil.stringToDouble(reading.getReading10()) > 0)
							? reading.getReading10() + " " + tempUnit : "";

					String speedUnit;
					if (reading.getUnit2() == 0)
						speedUnit = context.getString(R.string.unit_kmh);
					else
						speedUnit = context.getString(R.string.unit_mph);

					monitorRecord[17] = (AppUtil.stringToDouble(reading.getReading11()) > 0)
							? reading.getReading11() + " " + speedUnit : "";
					monitorRecord[18] = (AppUtil.stringToDouble(reading.getReading12()) > 0)
							? reading.getReading12() + " " + speedUnit : "";
					monitorRecord[19] = (AppUtil.stringToDouble(reading.getReading13()) > 0)
							? reading.getReading13() + " " + speedUnit : "";

					monitorRecord[20] = (AppUtil.stringToDouble(reading.getReading18()) > 0) ? reading.getReading18() : "";
					monitorRecord[21] = (AppUtil.stringToDouble(reading.getReading19()) > 0) ? reading.getReading19() : "";
					monitorRecord[22] = (AppUtil.stringToDouble(reading.getReading20()) > 0) ? reading.getReading20() : "";

					monitorRecord[23] = reading.getAnswer3();
					monitorRecord[24] = reading.getAnswer1();
					break;
				}
				case 10:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime());
					monitorRecord[2] = reading.getReading1() + " " + context.getString(R.string.unit_iop);
					monitorRecord[3] = AppUtil.getArrayItem(context, R.array.category_general, reading.getCategory());
					monitorRecord[4] = AppUtil.getArrayItem(context, R.array.remarks_general, reading.getRemark());
					monitorRecord[5] = (reading.getAssessment().length() > 1) ? reading.getAssessment() : "";
					monitorRecord[6] = reading.getNote();
					monitorRecord[7] = reading.getAnswer2();
					monitorRecord[8] = reading.getAnswer1();
					break;
				case 12:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime());
					monitorRecord[2] = AppUtil.getArrayItem(context, R.array.category_stool_consistency,
							reading.getCategory());
					monitorRecord[3] = AppUtil.getArrayItem(context, R.array.stool_volume, reading.getRemark());
					monitorRecord[4] = reading.getNote();
					monitorRecord[5] = reading.getAnswer1();
					break;
				case 14:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime());
					monitorRecord[2] = context.getString(R.string.monitor_insulin);
					monitorRecord[3] = reading.getReading1() + " " + context.getString(R.string.units);
					monitorRecord[4] = reading.getAssessment();
					monitorRecord[5] = (AppUtil.stringToDouble(reading.getReading2()) > 0)
							? reading.getReading2() + " " + context.getString(R.string.carbs) : "";
					monitorRecord[6] = AppUtil.getArrayItem(context, R.array.category_general, reading.getCategory());
					monitorRecord[7] = AppUtil.getArrayItem(context, R.array.remarks_general, reading.getRemark());
					monitorRecord[8] = reading.getNote();
					monitorRecord[9] = reading.getAnswer2();
					monitorRecord[10] = reading.getAnswer1();
					break;
				case 15: {
					// nutrient unit index depends on the server the food entry came from
					int serverType;
					// answer1 holds the source name; sources matching none of the three server
					// strings are handled as type 2.
					if (reading.getAnswer1().equalsIgnoreCase(context.getString(R.string.server_fatsecret)))
						serverType = 1;
					else if (reading.getAnswer1()
							.equalsIgnoreCase(context.getString(R.string.server_microsoft_healthvault)))
						serverType = 2;
					else if (reading.getAnswer1().equalsIgnoreCase(context.getString(R.string.server_fitbit)))
						serverType = 3;
					else
						serverType = 2;
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					// Any formatted time containing '0:00', such as '00:00' or '10:00', leaves the
					// time column empty.
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime()).contains("0:00") ? ""
							: AppUtil.formatTimeOfDay(context, reading.getDateTime());
					monitorRecord[2] = reading.getReading17();
					monitorRecord[3] = AppUtil.getArrayItem(context, R.array.category_food_type, reading.getCategory());
					monitorRecord[4] = reading.getAnswer4();
					monitorRecord[5] = (AppUtil.stringToDouble(reading.getAnswer6()) > 0)
							? reading.getAnswer6() : "";
					monitorRecord[6] = (AppUtil.stringToDouble(reading.getReading2()) > 0)
							? reading.getReading2() + " " + context.getString(R.string.food_cal) : "";
					// formatNutrient scales the stored value: unit 0 multiplies by 1000 with the
					// gram label, 1 by 10^6 with the milligram label, and values that read as 0
					// give an empty cell.
					monitorRecord[7] = AppUtil.formatNutrient(context, reading.getReading3(), 0);
					monitorRecord[8] = AppUtil.formatNutrient(context, reading.getReading5(), 0);
					monitorRecord[9] = AppUtil.formatNutrient(context, reading.getQuestion4(), 0);
					monitorRecord[10] = AppUtil.formatNutrient(context, reading.getReading7(), 0);
					monitorRecord[11] = AppUtil.formatNutrient(context, reading.getReading6(), 0);
					monitorRecord[12] = AppUtil.formatNutrient(context, reading.getReading4(), 0);
					monitorRecord[13] = AppUtil.formatNutrient(context, reading.getReading1(), 0);
					monitorRecord[14] = AppUtil.formatNutrient(context, reading.getReading11(), 0);
					monitorRecord[15] = AppUtil.formatNutrient(context, reading.getReading12(), 0);
					monitorRecord[16] = AppUtil.formatNutrient(context, reading.getReading9(), 1);
					monitorRecord[17] = AppUtil.formatNutrient(context, reading.getReading8(), 1);
					// For server type 1 these four columns use unit 4, the value rounded to a
					// whole number with a percent sign; other sources use unit 1.
					monitorRecord[18] = AppUtil.formatNutrient(context, reading.getReading15(), serverType == 1 ? 4 : 1);
					monitorRecord[19] = AppUtil.formatNutrient(context, reading.getQuestion12(), 1);
					monitorRecord[20] = AppUtil.formatNutrient(context, reading.getQuestion13(), 1);
					monitorRecord[21] = AppUtil.formatNutrient(context, reading.getReading16(), serverType == 1 ? 4 : 1);
					monitorRecord[22] = AppUtil.formatNutrient(context, reading.getReading10(), 1);
					monitorRecord[23] = AppUtil.formatNutrient(context, reading.getQuestion14(), 1);
					monitorRecord[24] = AppUtil.formatNutrient(context, reading.getReading13(), serverType == 1 ? 4 : 1);
					monitorRecord[25] = AppUtil.formatNutrient(context, reading.getQuestion5(), 1);
					monitorRecord[26] = AppUtil.formatNutrient(context, reading.getQuestion7(), 1);
					monitorRecord[27] = AppUtil.formatNutrient(context, reading.getReading14(), serverType == 1 ? 4 : 1);
					monitorRecord[28] = AppUtil.formatNutrient(context, reading.getQuestion8(), 1);
					monitorRecord[29] = AppUtil.formatNutrient(context, reading.getQuestion9(), 1);
					monitorRecord[30] = AppUtil.formatNutrient(context, reading.getQuestion10(), 1);
					monitorRecord[31] = AppUtil.formatNutrient(context, reading.getQuestion11(), 1);
					monitorRecord[32] = AppUtil.formatNutrient(context, reading.getQuestion1(), 1);
					monitorRecord[33] = AppUtil.formatNutrient(context, reading.getQuestion2(), 1);
					monitorRecord[34] = AppUtil.formatNutrient(context, reading.getQuestion3(), 1);
					monitorRecord[35] = reading.getNote();
					monitorRecord[36] = reading.getAnswer1();
					break;
				}
				case 16:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime());
					monitorRecord[2] = reading.getReading2();
					monitorRecord[3] = AppUtil.getArrayItem(context, R.array.category_general, reading.getCategory());
					monitorRecord[4] = AppUtil.getArrayItem(context, R.array.remarks_general, reading.getRemark());
					monitorRecord[5] = (reading.getAssessment().length() > 1) ? reading.getAssessment() : "";
					monitorRecord[6] = reading.getNote();
					monitorRecord[7] = reading.getAnswer2();
					monitorRecord[8] = reading.getAnswer1();
					break;
				case 17:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime());
					monitorRecord[2] = reading.getReading1() + " "
							+ AppUtil.getUnitName(context, monitorIndex, reading.getUnit1());
					monitorRecord[3] = AppUtil.getArrayItem(context, R.array.category_stool_consistency,
							reading.getCategory());
					monitorRecord[4] = AppUtil.getArrayItem(context, R.array.stool_volume, reading.getRemark());
					monitorRecord[5] = reading.getNote();
					monitorRecord[6] = reading.getAnswer1();
					break;
				case 18:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime());
					monitorRecord[2] = context.getString(R.string.bloodglucose_hba1c);
					monitorRecord[3] = (AppUtil.stringToDouble(reading.getReading2()) > 0)
							? reading.getReading2() + " " + context.getString(R.string.unit_percentage) : "";
					monitorRecord[4] = (AppUtil.stringToDouble(reading.getReading1()) > 0)
							? reading.getReading1() + " "
									+ AppUtil.getUnitName(context, monitorIndex, reading.getUnit1())
							: "";
					monitorRecord[5] = AppUtil.stringToInt(reading.getReading16()) == 0
							? context.getString(R.string.bloodglucose_type_plasma)
							: context.getString(R.string.bloodglucose_type_wholeblood);
					monitorRecord[6] = reading.getAssessment();
					monitorRecord[7] = reading.getNote();
					monitorRecord[8] = reading.getAnswer1();
					break;
				case 19:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime());
					monitorRecord[2] = reading.getReading18();
					// Strength needs a positive amount and a unit index other than -1; the index
					// then picks the unit name straight from the resource array, so an index
					// beyond its end throws and the catch below logs it and ends the loop.
					monitorRecord[3] = ((AppUtil.stringToDouble(reading.getReading2()) > 0)
							&& reading.getUnit2() != -1)
									? reading.getReading2() + " " + context.getResources()
											.getStringArray(R.array.medication_strength)[reading.getUnit2()]
									: "";
					monitorRecord[4] = ((AppUtil.stringToDouble(reading.getReading1()) > 0) && reading.getUnit1() != -1)
							? reading.getReading1() + " "
									+ context.getResources().getStringArray(R.array.medication_dose)[reading.getUnit1()]
							: "";
					monitorRecord[5] = reading.getReading19();
					monitorRecord[6] = reading.getReading20();
					// A remark of -1 means no route; any other remark indexes medication_route
					// directly.
					monitorRecord[7] = (reading.getRemark() == -1) ? ""
							: context.getResources().getStringArray(R.array.medication_route)[reading.getRemark()];
					monitorRecord[8] = reading.getNote();
					monitorRecord[9] = reading.getAnswer1();
					break;
				case 31:
					// For monitor 31 the analytics label becomes the exercise name.
					monitor = context.getString(R.string.monitor_exercise);

					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTime(context, reading.getDateTime(), true);
					monitorRecord[2] = (AppUtil.stringToDouble(reading.getReading2()) > 0) ? reading.getReading2() : "";
					monitorRecord[3] = (AppUtil.stringToDouble(reading.getReading5()) > 0) ? reading.getReading5() : "";
					monitorRecord[4] = (reading.getQuestion8().length() > 0) ? reading.getQuestion8() : "";
					monitorRecord[5] = (reading.getQuestion7().length() > 0) ? reading.getQuestion7() : "";
					monitorRecord[6] = (AppUtil.stringToDouble(reading.getReading3()) > 0) ? reading.getReading3() : "";
					monitorRecord[7] = AppUtil.getArrayItem(context, R.array.category_general, reading.getCategory());
					monitorRecord[8] = AppUtil.getArrayItem(context, R.array.remarks_general, reading.getRemark());
					monitorRecord[9] = (reading.getAssessment().length() > 1) ? reading.getAssessment() : "";
					monitorRecord[10] = reading.getNote();
					monitorRecord[11] = reading.getAnswer2();
					monitorRecord[12] = reading.getAnswer1();
					break;
				case 800:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime());
					// Combined rows clear columns 2 to 6 first, because the shared buffer still
					// holds the previous reading's values; weight readings (monitor 0) fill weight
					// and BMI, medication readings (19) fill only the name.
					monitorRecord[6] = "";
					monitorRecord[5] = "";
					monitorRecord[4] = "";
					monitorRecord[3] = "";
					monitorRecord[2] = "";
					if (reading.getMonitorId() == 0) {
						monitorRecord[2] = reading.getReading1() + " "
								+ AppUtil.getArrayItem(context, R.array.units_weight, reading.getUnit1());
						monitorRecord[3] = (AppUtil.stringToDouble(reading.getReading2()) > 0) ? reading.getReading2() : "";
					} else if (reading.getMonitorId() == 19) {
						monitorRecord[4] = reading.getReading18();
					}
					monitorRecord[7] = reading.getNote();
					break;
				case 801:
					monitorRecord[0] = AppUtil.formatDate(context, reading.getDateTime());
					monitorRecord[1] = AppUtil.formatTimeOfDay(context, reading.getDateTime());
					// Same pattern for 801: columns 2 to 7 are cleared, blood pressure readings
					// (monitor 1) fill systolic, diastolic and pulse, and medication readings (19)
					// fill name, strength and dose.
					monitorRecord[7] = "";
					monitorRecord[6] = "";
					monitorRecord[5] = "";
					monitorRecord[4] = "";
					monitorRecord[3] = "";
					monitorRecord[2] = "";
					if (reading.getMonitorId() == 1) {
						monitorRecord[2] = reading.getReading3();
						monitorRecord[3] = reading.getReading4();
						monitorRecord[4] = (AppUtil.stringToDouble(reading.getReading2()) > 0) ? reading.getReading2() : "";
					} else if (reading.getMonitorId() == 19) {
						monitorRecord[5] = reading.getReading18();
						monitorRecord[6] = ((AppUtil.stringToDouble(reading.getReading2()) > 0)
								&& reading.getUnit2() != -1)
										? reading.getReading2() + " " + context.getResources()
												.getStringArray(R.array.medication_strength)[reading.getUnit2()]
										: "";
						monitorRecord[7] = ((AppUtil.stringToDouble(reading.getReading1()) > 0)
								&& reading.getUnit1() != -1)
										? reading.getReading1() + " " + context.getResources()
												.getStringArray(R.array.medication_dose)[reading.getUnit1()]
										: "";
					}
					monitorRecord[8] = reading.getNote();
					break;
				default:
					break;
				}

				// One progress message per row, with records_processed set to the row's zero-based
				// index.
				writer.writeRow(monitorRecord);

				Message msg = readingsHandler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("records_max", readings.size());
				b.putInt("records_processed", progress);
				msg.setData(b);
				readingsHandler.sendMessage(msg);

				progress++;
			}

		} catch (Exception e) {
			Log.e("MFC", "Util:exportReadings():", e);
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (Exception e) {
				Log.e("MFC", "Util:exportReadings1(): ", e);
			}
		}

		// The final full-progress message is sent after the writer closes, whether or not the loop
		// completed.
		Message msg = readingsHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("records_max", readings.size());
		b.putInt("records_processed", readings.size());
		msg.setData(b);
		readingsHandler.sendMessage(msg);

		EasyTracker.getInstance(context).send(MapBuilder.createEvent("Export", "Excel",
				monitorIndex + "-" + monitor, Long.valueOf(readings.size())).build());
		return myFile.getPath();

	}

	/**
	 * Text that reads as 0 returns ''; unreadable text becomes -1 through stringToDouble and is
	 * still formatted. Unit 0 multiplies by 1000 and keeps up to two decimals with the gram label,
	 * 1 and 2 scale by 10^6 and 10^9 to whole numbers, 4 rounds the value itself with a percent
	 * sign, and unit 3 or others give ''. Example: '0.5' at unit 0 gives 500 and '500' plus the
	 * gram label.
	 */
	public static String formatNutrient(Context context, String value, int unitIndex) {

		String formattedDouble = "";
		double number = stringToDouble(value);
		if (number == 0) {
			return formattedDouble;
		}

		switch (unitIndex) {
		case 0:
			formattedDouble = doubleToStringRounded(number * 1000.00, 2) + context.getString(R.string.food_gram);
			break;
		case 1:
			formattedDouble = doubleToStringRounded(number * 1000000.00, 0) + context.getString(R.string.food_mg);
			break;
		case 2:
			formattedDouble = doubleToStringRounded(number * 1000000000.00, 0) + context.getString(R.string.food_mcg);
			break;
		case 4:
			formattedDouble = doubleToStringRounded(number, 0) + context.getString(R.string.unit_percentage);
			break;
		default:
			break;
		}

		return formattedDouble;
	}

	/**
	 * Goes through the Date overload, which formats in the default locale rather than getAppLocale
	 * as the long overload does.
	 */
	public static String formatDate(Context context, Calendar cal) {

		return formatDate(context, cal.getTime());

	}

	/**
	 * Opens the calendar editor (ACTION_EDIT on the event item type) pre-filled with a 10-minute
	 * event starting at cal, the recurrence rule and a title of the reminder word plus eventTitle;
	 * the user confirms the event there. Exceptions, such as no app handling the intent, are
	 * logged, and the method returns '' in every case.
	 */
	private static String setCalendar(Context context, Calendar cal, String rrule, String eventTitle,
			String eventText) {

		try {

			TimeZone.getDefault();

			Calendar endCal = Calendar.getInstance();
			endCal.setTime(cal.getTime());
			endCal.add(Calendar.MINUTE, 10);

			String title = context.getString(R.string.reminder) + " " + eventTitle;

			eventText = context.getString(R.string.reminder) + " " + eventText + ": " + eventTitle;

			// add event to calendar
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("beginTime", cal.getTimeInMillis());
			intent.putExtra("endTime", endCal.getTimeInMillis());
			intent.putExtra("allDay", false);
			// rrule is the recurrence string built by scheduleReminder; it is '' for one-off
			// reminders.
			intent.putExtra("rrule", rrule);
			intent.putExtra("accessLevel", 2);
			intent.putExtra("availability", 0);
			intent.putExtra("title", title);

			context.startActivity(intent);

		} catch (Exception ex) {
			Log.e("MFC", "Util: setCalendar : ", ex);
		}
		return "";

	}

	/**
	 * Chooses HH or hh with am/pm from the device's 24-hour setting, with or without seconds, and
	 * formats in the default locale; any exception gives ''.
	 */
	private static String formatTime(Context context, Calendar cal, boolean withSeconds) {
		String formatedTime = "";
		try {
			SimpleDateFormat sdf;
			if (DateFormat.is24HourFormat(context)) {
				sdf = new SimpleDateFormat(withSeconds ? "HH:mm:ss" : "HH:mm");
			} else {
				sdf = new SimpleDateFormat(withSeconds ? "hh:mm:ss a" : "hh:mm a");
			}

			formatedTime = sdf.format(cal.getTime());
		} catch (Exception ex) {

		}

		return formatedTime;
	}

	/**
	 * Device short date pattern in the default locale; a null date throws inside the try and gives
	 * ''.
	 */
	public static String formatDate(Context context, Date date) {
		String dateformat = "";
		try {
			SimpleDateFormat sdf;

			String pattern = ((SimpleDateFormat) DateFormat.getDateFormat(context)).toPattern();

			sdf = new SimpleDateFormat(pattern);

			dateformat = sdf.format(date.getTime());
		} catch (Exception ex) {
		}

		return dateformat;

	}

	/**
	 * An invalid pattern makes the SimpleDateFormat constructor throw IllegalArgumentException,
	 * which is turned into ''. Same behaviour as formatWithPattern.
	 */
	public static String formatWithPatternSafe(Calendar calendar, String pattern) {
		String dateformat = "";
		try {

			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			dateformat = sdf.format(calendar.getTime());
		} catch (Exception ex) {
		}

		return dateformat;

	}

	/**
	 * Default time zone and locale; parseIsoDateTime reads this format back.
	 */
	public static String formatIsoDateTime(Date d) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return sdf.format(d);

	}

	/**
	 * Two lower-case hex digits per byte; %x prints a negative Byte in its unsigned form, so the
	 * byte -1 gives 'ff'.
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			builder.append(String.format("%02x", Byte.valueOf(bytes[i])));
		}
		return builder.toString();
	}

	/**
	 * ROUND_UP rounds away from zero: 1.231 gives 1.24 and -1.231 gives -1.24.
	 */
	public static BigDecimal roundUpToCents(BigDecimal value) {
		return value.setScale(2, BigDecimal.ROUND_UP);
	}

	/**
	 * Walks readings in list order, collecting non-insulin readings in pending until an insulin
	 * reading (monitor 14) arrives. Each pending reading taken 0 to 24 hours after that insulin
	 * reading is appended to its reading3 as 'value (time) category', one per line. pending is
	 * then cleared, so each non-insulin reading is only considered for the next insulin reading in
	 * the list. Only insulin readings are returned, changed in place.
	 */
	public static ArrayList<Reading> groupReadingsByInsulin(Context context, ArrayList<Reading> readings) {
		ArrayList<Reading> pending = new ArrayList<Reading>();
		ArrayList<Reading> insulinReadings = new ArrayList<Reading>();
		for (int i = 0; i < readings.size(); i++) {
			Reading reading = readings.get(i);
			if (reading.getMonitorId() == 14) {
				// collect the readings taken within one day after this insulin reading
				StringBuilder builder = new StringBuilder();
				for (Reading other : pending) {
					long insulinTime = reading.getDateTime().getTimeInMillis();
					long difference = other.getDateTime().getTimeInMillis() - insulinTime;
					if (difference <= 86400000L && difference >= 0L) {
						builder.append(String.format("%1$s (%2$s) %3$s\n", other.getReading1(),
								formatTime(context, other.getDateTime(), false),
								getCategoryName(context, other.getMonitorId(), other.getCategory())));
					}
				}
				// substring drops the line break after the last entry; with no entries reading3
				// becomes ''.
				reading.setReading3(builder.length() > 0 ? builder.toString().substring(0, builder.length() - 1) : "");
				insulinReadings.add(reading);
				pending.clear();
			} else {
				pending.add(reading);
			}
		}
		return insulinReadings;
	}

	/**
	 * On a parse failure the error is logged and the current date and time are returned, so
	 * callers cannot tell a failure from the present moment.
	 */
	public static Calendar parseCalendar(String text, String pattern) {
		Calendar calendar = Calendar.getInstance();
		java.text.DateFormat format = new SimpleDateFormat(pattern, getAppLocale());
		try {
			calendar.setTime(format.parse(text));
		} catch (ParseException ex) {
			Log.e("MFC", "Util:convertStringToCalendar error: " + text + "  - " + pattern);
		}
		return calendar;
	}

	/**
	 * Keeps each reading whose timestamp, to the second, matches no non-deleted reading in
	 * existing; the cost is the product of both list sizes. isSameDateTimeWithSeconds clears the
	 * milliseconds of both Calendars, so readings in both lists are changed in place. Being static
	 * synchronized, it shares the AppUtil class lock with getArrayItem and killApp.
	 */
	public static synchronized List<Reading> removeExistingReadings(List<Reading> readings, List<Reading> existing) {
		List<Reading> result = new ArrayList<Reading>();
		for (Reading reading : readings) {
			boolean found = false;
			for (Reading other : existing) {
				if (!other.isDeleted() && isSameDateTimeWithSeconds(other.getDateTime(), reading.getDateTime(), false)) {
					found = true;
					break;
				}
			}
			if (!found)
				result.add(reading);
		}
		return result;
	}

	/**
	 * Reads AppConfig.languageCode and countryCode on every call, so it follows whatever
	 * updateLocale2 or detectSystemLocale last wrote.
	 */
	public static Locale getAppLocale() {
		return new Locale(AppConfig.languageCode.toLowerCase(), AppConfig.countryCode.toUpperCase());
	}

	/**
	 * Maps frequencyIndex to alarms through setReminderAlarm and to a recurrence rule: 0 daily, 1
	 * weekly on day (1 for Sunday to 7 for Saturday, indexing rrule_day), 2 five weekday alarms, 3
	 * Saturday and Sunday, 4 a one-off alarm, 5 a 5-minute repeat. Every alarm carries the same id
	 * in its data URI and weekly ones differ by request code, so removeAlarm can cancel them
	 * together. With addToCalendar the calendar editor is opened with the rule.
	 */
	public static void scheduleReminder(Context context, long id, int frequencyIndex, Calendar cal, int day,
			int monitorID, int personID, int prescriptionID, String title, String text, String description,
			String details, String schedule, boolean addToCalendar) {

		String[] rrule_day = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
		String frequency;

		switch (frequencyIndex) {
		case 0:
			setReminderAlarm(context, cal, cal.get(Calendar.DATE), 1, id, monitorID, personID, prescriptionID,
					description, details, schedule);
			frequency = "FREQ=DAILY;";
			break;
		case 1:
			setReminderAlarm(context, cal, day, 7, id, monitorID, personID, prescriptionID, description, details,
					schedule);
			frequency = "FREQ=WEEKLY;BYDAY=" + rrule_day[day - 1] + ";";
			break;
		case 2:
			// Calendar.MONDAY to FRIDAY are 2 to 6, used both as weekday and as request code. Each
			// call moves cal in place, so the next weekday is set within the week the previous
			// call left it in, and setCalendar later uses that final cal.
			setReminderAlarm(context, cal, Calendar.MONDAY, 7, id, monitorID, personID, prescriptionID, description,
					details, schedule);
			setReminderAlarm(context, cal, Calendar.TUESDAY, 7, id, monitorID, personID, prescriptionID, description,
					details, schedule);
			setReminderAlarm(context, cal, Calendar.WEDNESDAY, 7, id, monitorID, personID, prescriptionID,
					description, details, schedule);
			setReminderAlarm(context, cal, Calendar.THURSDAY, 7, id, monitorID, personID, prescriptionID, description,
					details, schedule);
			setReminderAlarm(context, cal, Calendar.FRIDAY, 7, id, monitorID, personID, prescriptionID, description,
					details, schedule);
			frequency = "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;";
			break;
		case 3:
			setReminderAlarm(context, cal, Calendar.SATURDAY, 7, id, monitorID, personID, prescriptionID, description,
					details, schedule);
			setReminderAlarm(context, cal, Calendar.SUNDAY, 7, id, monitorID, personID, prescriptionID, description,
					details, schedule);
			frequency = "FREQ=WEEKLY;BYDAY=SU,SA;";
			break;
		case 4:
			setReminderAlarm(context, cal, cal.get(Calendar.DATE), 0, id, monitorID, personID, prescriptionID,
					description, details, schedule);
			frequency = "";
			break;
		// Falls through into default, so this repeat gets an empty recurrence rule.
		case 5:
			setReminderAlarm(context, cal, cal.get(Calendar.DATE), 5, id, monitorID, personID, prescriptionID,
					description, details, schedule);
		default:
			frequency = "";
			break;
		}

		if (addToCalendar)
			AppUtil.setCalendar(context, cal, frequency, title, text);

	}

	/**
	 * Restores the saved person id (default 1) into DataStore and re-applies the saved licence
	 * level through setLicenseVersion, which writes it back to the preferences. updateLocale2
	 * reads DataStore.getProfile2, so it runs after the person is selected.
	 */
	public static void reloadUser(Context context, DataStore dataStore) {
		int personID = context.getSharedPreferences("MyFitnessCompanionPrefs", 0).getInt("com.talmeria.personid", 1);

		DataStore.setPersonId(personID);
		dataStore.selectPerson(personID);

		AppUtil.setLicenseVersion(context,
				context.getSharedPreferences("MyFitnessCompanionPrefs", 0).getInt("license_version", 0));

		updateLocale2(context);

		if (AppConfig.debug) {
			Log.w("MFC", "Util:reloadUser. License version: " + AppConfig.licenseVersion);
			Log.w("MFC", "Util:reloadUser. Loaded last known profile: " + DataStore.getProfile2().getName());
		}

	}

	/**
	 * Normal priority and short duration, so a repeat of the same text within 10 seconds is
	 * dropped.
	 */
	public static void showToast(Context context, String message) {

		showToastWithOptions(context, message, false, false);

	}

	/**
	 * Acts only on a purchase in state 0 whose developer payload equals this device's Android id,
	 * ignoring case; a mismatch or a missing purchase is only logged and reported to analytics. On
	 * a match it sets licence version 11, records which subscription it is, computes an end date
	 * and broadcasts the customer, licence and validate-device intents in that order.
	 */
	public static void addPurchase(Context context, String callerName, Purchase purchaseBundle) {

		if (purchaseBundle != null && purchaseBundle.getPurchaseState() == 0) {

			if (!purchaseBundle.getDeveloperPayload().equalsIgnoreCase(AppUtil.getAndroidId(context))) {

				EasyTracker.getInstance(context)
						.send(MapBuilder.createEvent("Subscription", "Payload", callerName, Long.valueOf(0)).build());
				Log.e("MFC", "addPurchase: payload is not equal");

			} else {
				setLicenseVersion(context, 11);

				Calendar cal = Calendar.getInstance();
				// At most one of the two flags can be true; another SKU leaves both false and no
				// period is added.
				AppConfig.monthlySubscribed = purchaseBundle.getSku().equalsIgnoreCase("mfc.subscription.monthly.p2");
				AppConfig.yearlySubscribed = purchaseBundle.getSku().equalsIgnoreCase("mfc.subscription.yearly.p1");
				long start = purchaseBundle.getPurchaseTime();
				cal.setTimeInMillis(start);

				if (AppConfig.yearlySubscribed) {
					cal.add(Calendar.YEAR, 1);
				} else if (AppConfig.monthlySubscribed) {
					cal.add(Calendar.MONTH, 1);
				}
				// Two days are added after the period in every case, so an unknown SKU gives
				// purchase time plus 2 days. Calendar.add clamps the day, so a month added to the
				// 31st lands on the last day of a shorter month before these 2 days.
				cal.add(Calendar.DATE, 2);
				long newExpiry = cal.getTimeInMillis();

				context.sendBroadcast(new Intent("com.talmeria.action.add.customer"));
				Intent addLicIntent = new Intent("com.talmeria.add.licenses");
				// stripAfterDoubleDot keeps the order id only up to its first '..'.
				addLicIntent.putExtra("com.talmeria.license.orderid", AppUtil.stripAfterDoubleDot(purchaseBundle.getOrderId()));
				addLicIntent.putExtra("com.talmeria.license.status", "Paid");
				addLicIntent.putExtra("com.talmeria.license.origin", "GooglePlay");
				addLicIntent.putExtra("com.talmeria.license.startdate", AppUtil.safeLongToString(start));
				addLicIntent.putExtra("com.talmeria.license.enddate", AppUtil.safeLongToString(newExpiry));
				addLicIntent.putExtra("com.talmeria.license.amount", AppUtil.safeIntToString(5));
				context.sendBroadcast(addLicIntent);
				// The sleep blocks the calling thread for 3 seconds between the licence broadcast
				// and the validation broadcast; an interrupt just cuts the wait short.
				try {
					Thread.sleep(3000);
				} catch (InterruptedException ex) {
				}
				context.sendBroadcast(new Intent("com.talmeria.action.validate.device"));
			}

		} else {

			Log.e("MFC", "addPurchase: Inv is null");
			EasyTracker.getInstance(context)
					.send(MapBuilder.createEvent("Subscription", "Inventory", callerName, Long.valueOf(0)).build());

		}

	}

	/**
	 * A normal toast with the same text as the last shown toast is dropped if it comes within 10
	 * seconds; high-priority toasts always show and also restart that window. The custom layout
	 * gets the logo and the message, centred vertically, and the extended flag picks LENGTH_LONG.
	 * As with any Toast, it must be created on a thread with a Looper.
	 */
	public static void showToastWithOptions(Context context, String message, boolean isExtendedDisplay,
			boolean highPriorityToast) {

		long currentTime = System.currentTimeMillis();
		if (!highPriorityToast && message.contentEquals(lastToastMessage) && currentTime - lastToastTime < 10000L) {
			if (AppConfig.debug)
				Log.d("MFC", "Util.showToast: Too many same toasts: " + message);
		} else {
			// Time and text are recorded only when a toast is actually shown, so a steady stream
			// of the same text still shows one toast every 10 seconds.
			lastToastTime = currentTime;
			lastToastMessage = message;
			View view = LayoutInflater.from(context).inflate(R.layout.toast_custom, null);
			ImageView img = (ImageView) view.findViewById(R.id.toast_image);
			img.setImageResource(R.drawable.logo_mfc);
			TextView text = (TextView) (view.findViewById(R.id.toast_text));
			text.setText(message);
			Toast toast = new Toast(context);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(isExtendedDisplay ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			toast.setView(view);
			toast.show();
		}

	}

	/**
	 * frequency is the repeat in days: 0 a one-off alarm, 1 daily, 7 weekly on dayOfWeek, 5 a
	 * repeat every 5 minutes (interval replaced by 300000 ms), and any other value a repeat every
	 * frequency days. Daily and weekly alarms whose start is already past move one day or one week
	 * ahead; one-off and 5-minute alarms keep the given start. The caller's calendar is changed in
	 * place.
	 */
	private static void setReminderAlarm(Context context, Calendar calendar, int dayOfWeek, int frequency, long id,
			int monitorID, int personID, int prescriptionID, String description, String details, String schedule) {

		Calendar now = Calendar.getInstance();
		long interval = frequency * 86400000L;
		boolean repeating;

		switch (frequency) {
		case 0:
			interval = 300000L;
			repeating = false;
			break;
		case 1:
			if (calendar.before(now))
				calendar.add(Calendar.DATE, 1);
			repeating = true;
			break;
		case 5:
			interval = 300000L;
			repeating = true;
			break;
		case 7:
			// Setting DAY_OF_WEEK stays within the calendar's current week, so the day can land
			// before now; the check below then moves it to next week. On a Wednesday, asking for
			// Monday gives this week's Monday, which is past, so 7 days are added.
			calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
			if (calendar.before(now))
				calendar.add(Calendar.DATE, 7);
			repeating = true;
			break;
		default:
			repeating = true;
			break;
		}

		long firstTimeMillis = calendar.getTime().getTime();

		// Action, explicit receiver class and data URI must stay equal to those built in
		// removeAlarm, because PendingIntent matching compares them and ignores extras.
		Intent intent = new Intent(context, IncomingReceiver.class);
		intent.setAction("com.talmeria.action.reminder.due");
		intent.putExtra("com.talmeria.activity.monitor", monitorID);
		intent.putExtra("com.talmeria.personid", personID);
		intent.putExtra("com.talmeria.prescription.id", prescriptionID);
		intent.putExtra("com.talmeria.versionid", AppConfig.licenseVersion);
		intent.putExtra("com.talmeria.reminder.description", description);
		intent.putExtra("com.talmeria.reminder.details", details);
		intent.putExtra("com.talmeria.reminder.schedule", schedule);
		intent.putExtra("com.talmeria.reminder.frequency", frequency);

		// create pending intent
		intent.setData(Uri.parse("com.talmeria.action.reminder.alarm" + id));
		// FLAG_CANCEL_CURRENT discards an existing pending intent with the same request code,
		// action, target and data. This way rescheduling an id uses the new extras. Weekly alarms
		// use the day of week as request code, so each day keeps its own alarm.
		PendingIntent scheduledIntent = PendingIntent.getBroadcast(context, frequency == 7 ? dayOfWeek : 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// RTC_WAKEUP fires at wall-clock times and wakes the device; on newer Android versions
		// setRepeating is inexact, so firings may drift.
		AlarmManager scheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (repeating) {
			scheduler.setRepeating(AlarmManager.RTC_WAKEUP, firstTimeMillis, interval, scheduledIntent);
			if (AppConfig.debug)
				Log.d("MFC", "setAlarmManager: repeating: firstTime: "
						+ AppUtil.formatDayAndTimeMillis(context, firstTimeMillis) + "  interval (hrs): "
						+ (interval / 3600000.0));
		} else {
			scheduler.set(AlarmManager.RTC_WAKEUP, firstTimeMillis, scheduledIntent);
			if (AppConfig.debug)
				Log.d("MFC", "setAlarmManager: one time: " + AppUtil.formatDayAndTimeMillis(context, firstTimeMillis));
		}

	}

	/**
	 * True when the active network is connected or connecting, which says nothing about whether it
	 * reaches the internet; any exception gives false.
	 */
	public static boolean isConnectedToInternet(Context context) {
		boolean result = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isConnectedOrConnecting()) {
				result = true;
			}
		} catch (Exception ex) {
			Log.e("MFC", "Util: isConnectedToInternet: " + ex.getMessage());
		}
		return result;

	}

	/**
	 * With a null inventory it restores the saved licence level and returns false. Otherwise the
	 * licence is chosen in this order: yearly subscription, monthly subscription, installed unlock
	 * packages, else free at level 0. Subscriptions set level 11 with an end of purchase time plus
	 * one year or month plus one day; package-based levels 2 and 1 use the fixed far-future date
	 * in cal. The order id is always saved, and a non-free licence that is not flagged first-time
	 * is registered by broadcast and its expiry stored. Returns true whenever inv was non-null.
	 */
	public static boolean checkPurchasedItems(Context context, Inventory inv, boolean syncing) {

		boolean result;

		if (inv == null) {
			Log.e("MFC", "Util: checkPurchasedItems: Inv is null!");
			SharedPreferences setting = context.getSharedPreferences("MyFitnessCompanionPrefs", 0);
			AppUtil.setLicenseVersion(context, setting.getInt("license_version", 0));
			result = false;
		} else {
			AppConfig.inventory = inv;

			SharedPreferences settings = context.getSharedPreferences("MyFitnessCompanionPrefs", 0);
			// The stored 'once' flag seeds isFirstTimeCustomer; a missing licence holder outside a
			// sync also sets it, and either way the server registration below is skipped.
			boolean isFirstTimeCustomer = settings.getBoolean("com.talmeria.action.add.new.customer.once", false);
			long oldExpiry = settings.getLong("com.talmeria.action.license.expires", 0);
			long newExpiry;
			long start;
			String status;
			String orderID;

			Calendar cal = Calendar.getInstance();

			// Calendar months are zero-based, so month 1 here is February; this fixed far-future
			// moment is the end date for package-based licences.
			cal.set(2036, 1, 1, 0, 0, 0);

			AppConfig.monthlySubscribed = (inv != null && (inv.getPurchase("mfc.subscription.monthly.p2") != null)
					&& inv.getPurchase("mfc.subscription.monthly.p2").getPurchaseState() == 0);
			if (AppConfig.debug)
				Log.w("MFC", "Monthly subscription bought: " + AppConfig.monthlySubscribed);

			AppConfig.yearlySubscribed = (inv != null && (inv.getPurchase("mfc.subscription.yearly.p1") != null)
					&& inv.getPurchase("mfc.subscription.yearly.p1").getPurchaseState() == 0);
			if (AppConfig.debug)
				Log.w("MFC", "Yearly subscription bought: " + AppConfig.yearlySubscribed);

			if (AppConfig.yearlySubscribed) {
				orderID = AppUtil.stripAfterDoubleDot((inv.getPurchase("mfc.subscription.yearly.p1").getOrderId()));
				start = inv.getPurchase("mfc.subscription.yearly.p1").getPurchaseTime();
				String holder = settings.getString("com.talmeria.license.holder", null);
				if (holder == null || holder.length() == 0) {
					// Request for this data
					Intent getHolder = new Intent("com.talmeria.retrieve.license.holder");
					getHolder.putExtra("com.talmeria.license.orderid", orderID);
					context.sendBroadcast(getHolder);
					if (!syncing)
						isFirstTimeCustomer = true;
				}

				// A result of 0 or more means the stored expiry is today, in the past, or 0 when
				// none was stored, so the server is asked to update the expiry; truncation also
				// counts an expiry less than a day ahead as 0. Recurrence is 1 here and 0 for the
				// monthly branch.
				int daysBetween = AppUtil.daysBetweenMillis(oldExpiry, Calendar.getInstance().getTimeInMillis());

				if (daysBetween >= 0) {

					Intent updateExpiry = new Intent("com.talmeria.update.expiry.date");

					updateExpiry.putExtra("com.talmeria.license.orderid", orderID);
					updateExpiry.putExtra("com.talmeria.license.recurrence", 1);
					updateExpiry.putExtra("com.talmeria.license.startdate", AppUtil.safeLongToString(start));
					context.sendBroadcast(updateExpiry);
				}
				// End date is purchase time plus one year plus one day; Calendar.set is lenient,
				// so day 31 + 1 rolls into the 1st of the next month.
				Calendar nc = Calendar.getInstance();
				nc.setTimeInMillis(start);
				nc.set(Calendar.YEAR, nc.get(Calendar.YEAR) + 1);
				nc.set(Calendar.DAY_OF_MONTH, nc.get(Calendar.DAY_OF_MONTH) + 1);
				newExpiry = nc.getTimeInMillis();

				setLicenseVersion(context, 11);
				status = "Paid";
			} else if (AppConfig.monthlySubscribed) {
				orderID = AppUtil.stripAfterDoubleDot((inv.getPurchase("mfc.subscription.monthly.p2").getOrderId()));
				status = "Paid";
				start = inv.getPurchase("mfc.subscription.monthly.p2").getPurchaseTime();

				String holder = settings.getString("com.talmeria.license.holder", null);
				if (holder == null || holder.length() == 0) {
					// Request for this data
					Intent getHolder = new Intent("com.talmeria.retrieve.license.holder");
					getHolder.putExtra("com.talmeria.license.orderid", AppUtil.stripAfterDoubleDot((orderID)));
					context.sendBroadcast(getHolder);
					if (!syncing)
						isFirstTimeCustomer = true;
				}
				int daysBetween = AppUtil.daysBetweenMillis(oldExpiry, Calendar.getInstance().getTimeInMillis());

				if (daysBetween >= 0) {

					Intent updateExpiry = new Intent("com.talmeria.update.expiry.date");

					updateExpiry.putExtra("com.talmeria.license.orderid", orderID);
					updateExpiry.putExtra("com.talmeria.license.recurrence", 0);
					updateExpiry.putExtra("com.talmeria.license.startdate", AppUtil.safeLongToString(start));
					context.sendBroadcast(updateExpiry);

				}

				Calendar nc = Calendar.getInstance();
				nc.setTimeInMillis(start);

				// set() is lenient: a start on the 31st moved into a 30-day month overflows into
				// the following month instead of clamping as add() would, and December rolls into
				// January of the next year.
				nc.set(Calendar.MONTH, nc.get(Calendar.MONTH) + 1);
				nc.set(Calendar.DAY_OF_MONTH, nc.get(Calendar.DAY_OF_MONTH) + 1);
				newExpiry = nc.getTimeInMillis();
				setLicenseVersion(context, 11);
			} else if (AppUtil.hasInstalledPackage(context, "com.myfitnesscompanion.unlock1")) {
				orderID = "Gold";
				status = "Paid";
				start = Calendar.getInstance().getTimeInMillis();
				newExpiry = cal.getTimeInMillis();
				setLicenseVersion(context, 2);

			} else if (AppUtil.hasInstalledPackage(context, "com.myfitnesscompanion.silver")
					&& AppUtil.hasInstalledPackage(context, "com.myfitnesscompanion.upgradetogold")) {

				orderID = "Gold";
				status = "Paid";
				start = Calendar.getInstance().getTimeInMillis();
				newExpiry = cal.getTimeInMillis();
				setLicenseVersion(context, 2);
			} else if (AppUtil.hasInstalledPackage(context, "com.myfitnesscompanion.silver")) {

				orderID = "Silver";
				status = "Paid";
				start = Calendar.getInstance().getTimeInMillis();
				newExpiry = cal.getTimeInMillis();
				setLicenseVersion(context, 1);

			} else {
				setLicenseVersion(context, 0);
				newExpiry = 0;
				start = 0;
				status = "";
				orderID = "Free";
			}

			// The order id is saved for every outcome, including 'Free'.
			SharedPreferences.Editor editor = context.getSharedPreferences("MyFitnessCompanionPrefs", 0).edit();
			editor.putString("com.talmeria.license.orderid", orderID);
			editor.commit();
			// freeLicense was set by the setLicenseVersion call in the chosen branch, so free
			// users skip the server registration.
			if (!AppConfig.freeLicense && !isFirstTimeCustomer) {

				context.sendBroadcast(new Intent("com.talmeria.action.add.customer"));

				Intent addLicIntent = new Intent("com.talmeria.add.licenses");
				addLicIntent.putExtra("com.talmeria.license.orderid", orderID);
				addLicIntent.putExtra("com.talmeria.license.status", status);
				addLicIntent.putExtra("com.talmeria.license.origin", "GooglePlay");
				addLicIntent.putExtra("com.talmeria.license.startdate", AppUtil.safeLongToString(start));
				addLicIntent.putExtra("com.talmeria.license.enddate", AppUtil.safeLongToString(newExpiry));
				addLicIntent.putExtra("com.talmeria.license.amount", AppUtil.safeIntToString(5));
				context.sendBroadcast(addLicIntent);

				context.sendBroadcast(new Intent("com.talmeria.action.validate.device"));

				// Stores the computed expiry that the next call compares through
				// daysBetweenMillis.
				SharedPreferences.Editor expiryEditor = context.getSharedPreferences("MyFitnessCompanionPrefs", 0).edit();
				expiryEditor.putLong("com.talmeria.action.license.expires", newExpiry);
				expiryEditor.putInt("com.talmeria.action.license.code", 303);
				expiryEditor.commit();

				if (AppConfig.debug)
					Log.d("MFC", "Util: Update license on server and locally. Expiry date: "
							+ AppUtil.formatDate(context, newExpiry));

			}

			// Only free licences send the trial-check broadcast.
			if (AppConfig.freeLicense) {
				context.sendBroadcast(new Intent("com.talmeria.trial.check"));
			}
			result = true;
		}

		return result;

	}

	/**
	 * Depth-first: files are deleted, subdirectories recursed into, then the element itself; the
	 * result reports only that last delete. A missing element goes straight to delete, which
	 * returns false.
	 */
	public static boolean deleteRecursively(File element) {
		if (element.exists()) {
			File[] contents = element.listFiles();
			for (int i = 0; i < contents.length; i++) {
				if (contents[i].isDirectory()) {
					deleteRecursively(contents[i]);
				} else {
					contents[i].delete();
				}
			}
		}
		return element.delete();
	}

	/**
	 * NameNotFoundException is the only sign of absence; other exceptions propagate. The argument
	 * order is package name then context, the reverse of hasInstalledPackage.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		boolean installed = true;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Both bounds are reduced to digits and letters and read as HHMM numbers, so '22:00' gives
	 * 2200 and '06:30' gives 630; the time is parsed as HH:mm and turned into the same form. If
	 * end > start it checks start ≤ time ≤ end; if end < start the range crosses midnight and time
	 * ≥ start or time ≤ end passes, so 23:15 lies in 22:00–06:30. Equal bounds give false, and a
	 * parse failure is rethrown unchecked through sneakyThrow.
	 */
	@SuppressLint("SimpleDateFormat")
	public static boolean isTimeInRange(String timeToCompare, String startTime, String endTime) {

		try {

			int start = AppUtil.stringToInt(startTime.replaceAll("[^A-Za-z0-9]", ""));
			int end = AppUtil.stringToInt(endTime.replaceAll("[^A-Za-z0-9]", ""));

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

			Date inTime = simpleDateFormat.parse(timeToCompare);
			Calendar calendar1 = Calendar.getInstance();

			calendar1.setTime(inTime);

			int time = (calendar1.get(Calendar.HOUR_OF_DAY) * 100) + calendar1.get(Calendar.MINUTE);

			if (end > start) {

				// Check for normal time range not ending at midnight

				if (time >= start && time <= end)
					return true;

			} else if (end < start) {
				// Check with time range ending at midnight
				if (time >= start || time <= end)
					return true;
			}

			return false;

		} catch (ParseException ex) {
			throw AppUtil.<RuntimeException> sneakyThrow(ex);
		}

	}

	/**
	 * Clears milliseconds, and seconds when ignoreSeconds is set, on both arguments in place, then
	 * compares instants, so Calendars in different zones for the same moment are equal.
	 */
	public static boolean isSameDateTimeWithSeconds(Calendar first, Calendar second, boolean ignoreSeconds) {

		boolean identical = false;

		first.set(Calendar.MILLISECOND, 0);
		second.set(Calendar.MILLISECOND, 0);
		if (ignoreSeconds) {
			first.set(Calendar.SECOND, 0);
			second.set(Calendar.SECOND, 0);
		}
		if (first.compareTo(second) == 0)
			identical = true;

		return identical;
	}

	/**
	 * Java-serialises the Reading into a byte array; the stream is closed before toByteArray so
	 * all buffered bytes have reached bos. Any failure, such as a field that is not serializable,
	 * gives null. deserializeReading reads the bytes back.
	 */
	public static byte[] serializeReading(Reading selectedReading) {

		byte[] readingBytes;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(selectedReading);
			out.close();

			readingBytes = bos.toByteArray();

			if (AppConfig.debug) {
				Log.d("MFC", "Util: serializeReading:" + readingBytes.length + "     bytes MB: "
						+ doubleToStringRounded(readingBytes.length / (1024.0 * 1024.0), 1));
			}

		} catch (Exception ex) {
			Log.e("MFC", "Util: serializeReading:" + ex);
			readingBytes = null;
		}
		return readingBytes;

	}

	/**
	 * Monitor ids 2, 8, 12 and 17, and 15 have their own category arrays; every other id gets the
	 * general one. getCategoryName follows the same mapping but returns '' for 9 and 11.
	 */
	public static String[] getCategoryArray(Context context, int monitorID) {

		String[] array;

		switch (monitorID) {

		case 2:
			array = context.getResources().getStringArray(R.array.category_bloodglucose);
			break;
		case 8:
			array = context.getResources().getStringArray(R.array.category_asthma_symptoms);
			break;
		case 12:
		case 17:
			array = context.getResources().getStringArray(R.array.category_stool_consistency);
			break;
		case 15:
			array = context.getResources().getStringArray(R.array.category_food_type);
			break;
		default:
			array = context.getResources().getStringArray(R.array.category_general);
			break;

		}

		return array;

	}

	/**
	 * Reads feet.inches form, where the first two decimals hold the inches, so 5.05 is 5 ft 5 in.
	 * Example: 5.11 gives 5 × 30.48 + 0.11 × 254 = 180.34 cm, then 1.8034 m, rounded to 1.8.
	 */
	public static double feetInchesToMeters(double feetInches) {

		double feet = Math.floor(feetInches);
		double inchesToCm = (feetInches - feet) * 100 * 2.54;
		double feetToCM = feet * 30.48;
		double totalCm = feetToCM + inchesToCm;

		return roundTwoDecimals(totalCm / 100);

	}

	/**
	 * Delegates to convertDistance, so it applies the 0.621371192 and 1.609344 factors and rounds
	 * to hundredths.
	 */
	public static double convertWeightAlt(int fromUnit, int toUnit, double value) {

		return convertDistance(fromUnit, toUnit, value);

	}

	/**
	 * Unreadable text becomes -1 in stringToDouble and stays -1 after rounding.
	 */
	public static double formatRounded(String value, int decimalPlaces) {

		return roundDecimals(stringToDouble(value), decimalPlaces);

	}

	/**
	 * val0 is the low byte and the short is sign-extended: (0x34, 0x12) gives 4660 and (0xFF,
	 * 0xFF) gives -1.
	 */
	public static int bytesToShortLittleEndian(byte val0, byte val1) {
		return ByteBuffer.wrap(new byte[] { val0, val1 }).order(ByteOrder.LITTLE_ENDIAN).getShort();
	}

	/**
	 * Unit 0 is kilometres (× 1000) and any other unit miles (× 1609.344); the fraction of a metre
	 * is cut off, so 1.5 miles gives 2414.016 and then 2414.
	 */
	public static int distanceToMeters(int fromUnit, double distance) {
		return fromUnit == 0 ? (int) (1000.0 * distance) : (int) (1609.344 * distance);
	}

	/**
	 * Whole days from validFrom to currentTime, truncated toward zero, so anything from just under
	 * a day before to just under a day after gives 0.
	 */
	private static int daysBetweenMillis(long validFrom, long currentTime) {

		return (int) ((currentTime - validFrom) / 86400000L);

	}

	/**
	 * Letters are removed, the rest is parsed as a double and truncated toward zero: '72.9 bpm'
	 * gives '72.9 ' and then 72. Empty text, null, or leftover symbols that block parsing give 0.
	 */
	public static int stringToInt(String value) {

		int result = 0;
		try {

			value = value.replaceAll("[a-zA-Z]", "");
			if (value.length() != 0)
				result = (int) Double.parseDouble(value);

		} catch (Exception ex) {
			if (AppConfig.debug)
				Log.e("MFC", "Util: stringToInt: Input: " + value + "  ==> Error: " + ex.getMessage());
		}

		return result;

	}

	/**
	 * Truncates toward zero and counts 24-hour blocks, so two midnights across a spring-forward
	 * change are 47 hours apart and give 1.
	 */
	public static int daysBetween(Calendar start, Calendar end) {
		return (int) ((end.getTimeInMillis() - start.getTimeInMillis()) / 86400000L);
	}

	/**
	 * Big-endian: the last byte is least significant, so {0x01, 0x00} gives 256. With more than
	 * four bytes the shift reaches 32, which Java reduces modulo 32, so the fifth byte from the
	 * end is added at the lowest position.
	 */
	public static int bytesToInt(byte[] bytes) {
		int shift = 0;
		int result = 0;
		for (int i = bytes.length - 1; i >= 0; i--) {
			result += (bytes[i] & 0xFF) << shift * 8;
			shift++;
		}
		return result;
	}

	/**
	 * Whole numbers print without a decimal point ('2'); anything with a fraction is rounded
	 * HALF_EVEN to scale decimals from its shortest decimal text, keeping trailing zeros.
	 * Examples: 2.25 at scale 1 gives '2.2', 2.35 gives '2.4', 2.5 at scale 2 gives '2.50', and
	 * 2.00001 at scale 1 gives '2.0'. NaN gives '0'; only an exception gives ''.
	 */
	public static String doubleToStringRounded(double input, int scale) {

		String temp;
		try {
			int wholeNumber = (int) Math.floor(input);

			if (((input - wholeNumber) * 100) > 0)
				temp = new BigDecimal(Double.toString(input)).setScale(scale, BigDecimal.ROUND_HALF_EVEN).toString();
			else
				temp = Integer.toString(wholeNumber);
		} catch (Exception ex) {
			Log.e("MFC", "Util: doubleToStringRounded: ", ex);
			temp = "";
		}

		return temp;
	}

	/**
	 * Hours are not wrapped at 24: 90061 seconds give '25:01:01'.
	 */
	public static String formatSeconds(long time) {
		int hours = (int) (time / 3600);
		int minutes = (int) (time % 3600 / 60);
		int seconds = (int) (time % 60);
		String format = padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
		return format;
	}

	/**
	 * Splits the value into whole metres and centimetres from the fraction, both through
	 * doubleToStringRounded at scale 0: 1.75 gives '1' with the metre label and '75' with the
	 * centimetre label, and a height below 1 m still shows '0' metres.
	 */
	private static String formatHeightMetric(Context context, double heightOrig) {

		String heightFormatted;

		String meters = AppUtil.doubleToStringRounded(Math.floor(heightOrig), 0);

		String cm = AppUtil.doubleToStringRounded((heightOrig - (Math.floor(heightOrig))) * 100, 0);

		if (meters.length() == 0) {
			heightFormatted = String.format("%1$s%2$s", cm, context.getString(R.string.unit_centimeters));
		} else if (cm.length() == 0) {
			heightFormatted = String.format("%1$s%2$s", meters, context.getString(R.string.unit_meter));
		} else {
			heightFormatted = String.format("%1$s%2$s %3$s%4$s", meters, context.getString(R.string.unit_meter), cm,
					context.getString(R.string.unit_centimeters));
		}
		return heightFormatted;
	}

	/**
	 * Same array choice as getCategoryArray, but monitors 9 and 11 have no category and give '';
	 * any exception also gives ''.
	 */
	public static String getCategoryName(Context context, int monitorID, int index) {
		try {
			String name;

			switch (monitorID) {

			case 2:
				name = getArrayItem(context, R.array.category_bloodglucose, index);
				break;
			case 8:
				name = getArrayItem(context, R.array.category_asthma_symptoms, index);
				break;
			case 9:
				name = "";
				break;
			case 11:
				name = "";
				break;
			case 12:
			case 17:
				name = getArrayItem(context, R.array.category_stool_consistency, index);
				break;
			case 15:
				name = getArrayItem(context, R.array.category_food_type, index);
				break;
			default:
				name = getArrayItem(context, R.array.category_general, index);
				break;

			}
			return name;
		} catch (Exception ex) {
			Log.e("MFC", "Util: getStringFromCategoryPos() Error: " + ex.getMessage() + "    Monitor: " + monitorID
					+ "    Category: " + index);
			return "";
		}

	}

	/**
	 * This overload formats a pressure: 0 gives '', otherwise convertPressure from monitorID to
	 * unitIndex, one decimal, then the mmHg or kPa label. Example: 120 from 0 to 1 gives
	 * 15.998688, shown as '16.0'.
	 */
	public static String getUnitName(Context context, int monitorID, int unitIndex, double value) {

		String unitName;

		if (value == 0) {
			unitName = "";
		} else {

			unitName = doubleToStringRounded(convertPressure(monitorID, unitIndex, value), 1);
			switch (unitIndex) {

			case 0: // mmHg
				unitName = unitName + " " + context.getString(R.string.unit_mmhg);
				break;
			case 1: // kPa
				unitName = unitName + " " + context.getString(R.string.unit_kpa);
				break;
			default:
				break;
			}

		}
		return unitName;

	}

	/**
	 * Time without seconds, following the device's 12- or 24-hour setting.
	 */
	public static String formatTimeOfDay(Context context, long milis) {

		return formatTime(context, milis, false);
	}

	public static String formatTimeOfDay(Context context, Calendar cal) {

		return formatTime(context, cal, false);
	}

	/**
	 * Same behaviour as formatWithPatternSafe: default locale, and '' for an invalid pattern.
	 */
	public static String formatWithPattern(Calendar calendar, String pattern) {
		String dateformat = "";
		try {

			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			dateformat = sdf.format(calendar.getTime());
		} catch (Exception ex) {
		}

		return dateformat;

	}

	/**
	 * Returns the later of cal and this moment one month ago, as a new Calendar when cal is older.
	 * set(MONTH, month − 1) is lenient, so in January it moves to December of the previous year,
	 * and from the 31st it can spill a few days forward.
	 */
	public static Calendar atLeastOneMonthAgo(Calendar cal) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.MONTH, (today.get(Calendar.MONTH) - 1));

		if (cal.getTime().before(today.getTime()))
			return today;
		else
			return cal;

	}

	/**
	 * Ends the process at once; activities and services get no lifecycle callbacks. Being static
	 * synchronized, it waits for any running getArrayItem or removeExistingReadings call.
	 */
	public static synchronized void killApp() {

		if (AppConfig.debug)
			Log.e("MFC", "Util: Kill the application");

		android.os.Process.killProcess(android.os.Process.myPid());

	}

	/**
	 * Reads the language index from the profile's getLanguage() and applies it to AppConfig and
	 * the resource configuration. Unknown indexes reset to 0 and English. Does nothing when no
	 * profile is loaded.
	 */
	public static void updateLocale2(Context context) {

		try {

			// The returned instance is discarded; only the call's side effects matter before the
			// static profile is read.
			DataStore.getInstance(context);
			PersonProfile pp = DataStore.getProfile2();
			if (pp != null) {
				AppConfig.languageIndex = pp.getLanguage();

				switch (AppConfig.languageIndex) {
				case 1:
					AppConfig.countryCode = "FR";
					AppConfig.languageCode = "fr";
					break;
				case 2:
					AppConfig.countryCode = "DE";
					AppConfig.languageCode = "de";
					break;
				case 3:
					AppConfig.countryCode = "IT";
					AppConfig.languageCode = "it";
					break;

				case 4:
					AppConfig.countryCode = "ES";
					AppConfig.languageCode = "es";
					break;
				case 5:
					AppConfig.countryCode = "NL";
					AppConfig.languageCode = "nl";
					break;

				case 6:
					AppConfig.countryCode = "CN";
					AppConfig.languageCode = "zh";
					break;
				case 7:
					AppConfig.countryCode = "RU";
					AppConfig.languageCode = "ru";
					break;

				case 8:
					AppConfig.countryCode = "BR";
					AppConfig.languageCode = "pt";
					break;
				case 9:
					AppConfig.countryCode = "PT";
					AppConfig.languageCode = "pt";
					break;

				case 10:
					AppConfig.countryCode = "KO";
					AppConfig.languageCode = "ko";
					break;

				case 11:
					AppConfig.countryCode = "JA";
					AppConfig.languageCode = "ja";
					break;

				case 12:
					AppConfig.countryCode = "SE";
					AppConfig.languageCode = "se";
					break;

				case 13:
					AppConfig.countryCode = "IN";
					AppConfig.languageCode = "hi";
					break;
				case 14:
					AppConfig.countryCode = "TW";
					AppConfig.languageCode = "zh";
					break;
				default:
					AppConfig.languageIndex = 0;
					AppConfig.countryCode = "EN";
					AppConfig.languageCode = "en";
					break;
				}

				// updateConfiguration applies the locale to this context's Resources, so later
				// getString calls on it use the chosen language.
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				Configuration conf = context.getResources().getConfiguration();
				conf.locale = new Locale(AppConfig.languageCode, AppConfig.countryCode);
				context.getResources().updateConfiguration(conf, dm);
			}
		} catch (Exception ex) {
			Log.e("MFC", "Util:updateLocale() ", ex);

		}

	}

	/**
	 * Cancels an alarm set by setReminderAlarm. The action, target class and data must equal the
	 * ones built there; extras play no part, so the id in the URI and the request code pick the
	 * alarm.
	 */
	public static void removeAlarm(Context context, int _id) {
		final AlarmManager scheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent mIntent = new Intent(context, IncomingReceiver.class);
		mIntent.setAction("com.talmeria.action.reminder.due");

		Uri myUri = Uri.parse("com.talmeria.action.reminder.alarm" + _id);
		mIntent.setData(myUri);
		// Weekly alarms use the day of week as request code, so every code up to Saturday is
		// cancelled.
		for (int requestCode = 0; requestCode <= Calendar.SATURDAY; requestCode++) {
			// With flags 0 this returns a matching PendingIntent, creating one if none exists, and
			// cancel removes any alarm registered with it.
			PendingIntent scheduledIntent = PendingIntent.getBroadcast(context, requestCode, mIntent, 0);
			scheduler.cancel(scheduledIntent);
		}
		if (AppConfig.debug)
			Log.d("MFC", "Util: removeAlarm id: " + _id);
	}

	/**
	 * Broadcasts com.talmeria.action.add.customer again after delayMillis, so the licence server
	 * is asked once more to register the customer. wakeUp lets the alarm wake the device.
	 */
	public static void scheduleAddCustomer(Context context, long delayMillis, boolean wakeUp) {
		AlarmManager scheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// With request code 0 and FLAG_UPDATE_CURRENT every call yields an equal PendingIntent,
		// and AlarmManager.set replaces an earlier alarm for it, so only the latest delay stays
		// scheduled.
		PendingIntent retryIntent = PendingIntent.getBroadcast(context, 0,
				new Intent("com.talmeria.action.add.customer"), PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_IMMUTABLE);
		scheduler.set(wakeUp ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, System.currentTimeMillis() + delayMillis,
				retryIntent);
	}

	/**
	 * The extra key is the same string as the action; receivers of this broadcast read the message
	 * under it.
	 */
	public static void broadcastToast(Context context, String message) {
		Intent toast = new Intent("com.talmeria.action.show.toast");
		toast.putExtra("com.talmeria.action.show.toast", message);
		context.sendBroadcast(toast);
	}

	/**
	 * OR with 0x10000 forces at least five hex digits, so substring(1) leaves four zero-padded
	 * digits for values up to 0xFFFF; these become two big-endian bytes, e.g., 300 gives '012C'
	 * and then {0x01, 0x2C}.
	 */
	public static byte[] intToHexBytes(int value) {
		String hex;
		hex = Integer.toHexString(value | 0x10000).substring(1).toUpperCase();
		char[] hexChars = hex.toCharArray();

		byte result[] = new byte[hexChars.length / 2];
		for (int n = 0; n < result.length; n++) {
			int val = Character.digit(hexChars[n * 2], 16) << 4 | Character.digit(hexChars[n * 2 + 1], 16);
			if (val > 127)
				val -= 256;
			result[n] = (byte) (val);
		}
		return result;
	}

	/**
	 * Reverses distanceToMeters and rounds to hundredths: 2414 m in unit 1 gives 1.49999… and then
	 * 1.5.
	 */
	public static double metersToDistance(int toUnit, double meters) {
		return roundToHundredths(toUnit == 0 ? meters / 1000.0 : meters / 1609.344);
	}

	/**
	 * Gives decimal feet, not the feet.inches form: 180 cm gives 5.90551 and then 5.91.
	 */
	public static double convertHeight(int fromUnit, int toUnit, double height) {
		if (fromUnit != toUnit) {
			if (fromUnit == 0) {
				height = height * 0.032808399; // cm to ft
			} else {
				height = height * 30.48; // ft to cm
			}
		}

		return roundToHundredths(height);

	}

	/**
	 * Maps the default locale's language, and for pt and zh also its country, to the app's
	 * language index and codes in AppConfig, and applies the default locale to this context's
	 * resources. Brazilian Portuguese and Chinese in TW, HK or MO get their own indexes, the
	 * latter keeping the actual country code. Unlisted languages fall back to index 0 and English;
	 * an exception returns 0.
	 */
	public static int detectSystemLocale(Context context) {
		int result = 0;

		try {

			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			Configuration conf = context.getResources().getConfiguration();
			conf.locale = Locale.getDefault();
			context.getResources().updateConfiguration(conf, dm);
			String language = Locale.getDefault().getLanguage();
			String country = Locale.getDefault().getCountry();

			if (language.equalsIgnoreCase("fr")) {
				AppConfig.languageIndex = 1;
				AppConfig.countryCode = "FR";
				AppConfig.languageCode = "fr";
			} else if (language.equalsIgnoreCase("nl")) {
				AppConfig.languageIndex = 5;
				AppConfig.countryCode = "NL";
				AppConfig.languageCode = "nl";
			} else if (language.equalsIgnoreCase("es")) {
				AppConfig.languageIndex = 4;
				AppConfig.countryCode = "ES";
				AppConfig.languageCode = "es";
			} else if (language.equalsIgnoreCase("de")) {
				AppConfig.languageIndex = 2;
				AppConfig.countryCode = "DE";
				AppConfig.languageCode = "de";
			} else if (language.equalsIgnoreCase("it")) {
				AppConfig.languageIndex = 3;
				AppConfig.countryCode = "IT";
				AppConfig.languageCode = "it";
			} else if (language.equalsIgnoreCase("ru")) {
				AppConfig.languageIndex = 7;
				AppConfig.countryCode = "RU";
				AppConfig.languageCode = "ru";
			}

			else if (language.equalsIgnoreCase("pt") && country.equalsIgnoreCase("BR")) {
				AppConfig.languageIndex = 8;
				AppConfig.countryCode = "BR";
				AppConfig.languageCode = "pt";
			} else if (language.equalsIgnoreCase("pt")) {
				AppConfig.languageIndex = 9;
				AppConfig.countryCode = "PT";
				AppConfig.languageCode = "pt";
			} else if (language.equalsIgnoreCase("se")) {
				AppConfig.languageIndex = 12;
				AppConfig.countryCode = "SE";
				AppConfig.languageCode = "se";
			} else if (language.equalsIgnoreCase("zh") && (country.equalsIgnoreCase("TW")
					|| country.equalsIgnoreCase("HK") || country.equalsIgnoreCase("MO"))) {
				AppConfig.languageIndex = 14;
				AppConfig.countryCode = country;
				AppConfig.languageCode = "zh";
			} else if (language.equalsIgnoreCase("zh")) {
				AppConfig.languageIndex = 6;
				AppConfig.countryCode = "CN";
				AppConfig.languageCode = "zh";
			} else if (language.equalsIgnoreCase("ko")) {
				AppConfig.languageIndex = 10;
				AppConfig.countryCode = "KO";
				AppConfig.languageCode = "ko";
			} else if (language.equalsIgnoreCase("ja")) {
				AppConfig.languageIndex = 11;
				AppConfig.countryCode = "JA";
				AppConfig.languageCode = "ja";
			} else if (language.equalsIgnoreCase("hi")) {
				AppConfig.languageIndex = 13;
				AppConfig.countryCode = "IN";
				AppConfig.languageCode = "hi";
			} else {
				AppConfig.languageIndex = 0;
				AppConfig.countryCode = "EN";
				AppConfig.languageCode = "en";
			}
			result = AppConfig.languageIndex;

		} catch (Exception ex) {
			Log.e("MFC", "Util:updateToSystemLocale() ", ex);

		}
		return result;

	}

	/**
	 * Like indexOfInArray for the food-type array, but matches when an entry contains text
	 * (case-sensitive), so a short text can match a longer entry. No match, null or empty text
	 * give 0.
	 */
	public static int indexOfFoodType(Context context, String text) {
		String[] array;
		int position = 0;
		try {

			if (text == null || text.length() == 0)
				Log.e("MFC", "Util:getPositionInArray: text is empty or null");
			else {
				array = context.getResources().getStringArray(R.array.category_food_type);
				for (String element : array)

					if (!(element.contains(text)))
						position++;
					else
						break;
				if (position == array.length)
					position = 0;
			}
		} catch (Exception ex) {
			Log.e("MFC", "Util:getPositionInArray" + ex.getMessage());
			position = 0;
		}

		return position;
	}

	/**
	 * Null input, or any failure while reading, returns a newly created empty Reading. An object
	 * of another type fails the cast with ClassCastException, which is caught the same way.
	 */
	public static Reading deserializeReading(byte[] readingBytes) {
		Reading reading = new Reading();
		if (readingBytes != null) {
			try {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(readingBytes));
				Object object = in.readObject();
				in.close();
				reading = (Reading) object;
				if (AppConfig.debug)
					Log.d("MFC", "Util: deserializeReading: monitor: " + reading.getMonitorId());
			} catch (Exception ex) {
				Log.e("MFC", "Util: deserializeReading:" + ex);
			}
		}
		return reading;
	}

	/**
	 * Converts to whole feet and remaining inches, packs them as feet + inches / 100 and formats
	 * that: 180 cm gives 70.866 in, 5 ft 10.866 in, 5.10866, shown as 5' 11".
	 */
	public static String formatFeetInchesFromCm(double cm) {
		double totalInches = cm / 2.54;
		double feet = Math.floor(totalInches / 12.0);

		return AppUtil.formatFeetAndInches((totalInches - 12.0 * feet) / 100.0 + feet);
	}

	/**
	 * Divides by 1000, 10^6 or 10^9 for unit 0, 1 or 2, the reverse of formatNutrient's scaling,
	 * and returns Double.toString without rounding, e.g., 500 at unit 0 gives '0.5'. Other units
	 * return the value unchanged.
	 */
	public static String scaleAndformatSingleDecimalPoint(double input, int unitIndex) {

		switch (unitIndex) {
		case 0:
			input = input / 1000.0;
			break;
		case 1:
			input = input / 1000000.0;
			break;

		case 2:
			input = input / 1000000000.0;
			break;
		default:
			break;
		}

		return Double.toString(input);
	}

	/**
	 * Indexes 0, 1 and 2 give the kg, lbs and stone labels; any other index gives ''.
	 */
	public static String getWeightUnitName(Context context, int unitIndex) {

		String units = "";

		switch (unitIndex) {
		case 0:
			units = context.getString(R.string.unit_kg);
			break;
		case 1:
			units = context.getString(R.string.unit_lbs);
			break;
		case 2:
			units = context.getString(R.string.unit_st);
			break;
		default:
			break;
		}

		return units;

	}

	/**
	 * An index from 0 to length − 1 returns the entry and a negative index returns ''; an index
	 * equal to the length passes the bounds test, throws inside the try, and also gives '' after
	 * logging. Static synchronized, so it holds the AppUtil class lock.
	 */
	public static synchronized String getArrayItem(Context context, int resource_id, int position) {
		String name;
		try {

			String[] array = context.getResources().getStringArray(resource_id);
			name = (position <= array.length && position >= 0) ? array[position] : "";

		} catch (Exception ex) {
			Log.e("MFC", "Util: getNameFromArray() Error: " + ex.getMessage() + "    ArrayID: " + resource_id
					+ "    Pos: " + position);
			name = "";
		}
		return name;
	}

	/**
	 * Calls convertGlucose with doSave, so the value is already rounded for the target unit before
	 * doubleToStringRounded; 0 gives ''. Example: 99 from 1 to 0 gives 5.4945, rounded to 5.5,
	 * shown as '5.5' with the mmol/l label.
	 */
	public static String formatGlucose(Context context, int fromUnit, int toUnit, double value) {

		String glucoseFormatted;

		if (value == 0) {
			glucoseFormatted = "";
		} else {
			glucoseFormatted = doubleToStringRounded(convertGlucose(fromUnit, toUnit, value, true), 1);
			switch (toUnit) {

			case 0: // mmol/l
				glucoseFormatted = glucoseFormatted + " " + context.getString(R.string.unit_mmoll);
				break;
			case 1: // mg/dl
				glucoseFormatted = glucoseFormatted + " " + context.getString(R.string.unit_mgdl);
				break;
			default:
				break;
			}

		}

		return glucoseFormatted;

	}

	/**
	 * Two lines: day and short month, then the time in 12- or 24-hour form, in getAppLocale.
	 */
	public static String formatDayAndTime(Context context, long milis) {
		String pattern = "dd MMM\n";

		if (DateFormat.is24HourFormat(context)) {
			pattern += "HH:mm";
		} else {
			pattern += "hh:mm a";
		}

		SimpleDateFormat sdf = new SimpleDateFormat(pattern, AppUtil.getAppLocale());
		return sdf.format(Long.valueOf(milis));

	}

	/**
	 * Single-line variant of formatDayAndTime for a Calendar.
	 */
	public static String formatDayAndTimeOf(Context context, Calendar cal) {
		SimpleDateFormat sdf;

		if (DateFormat.is24HourFormat(context)) {
			sdf = new SimpleDateFormat("dd MMM HH:mm", AppUtil.getAppLocale());
		} else {
			sdf = new SimpleDateFormat("dd MMM hh:mm a", AppUtil.getAppLocale());
		}

		return sdf.format(cal.getTime());
	}

	/**
	 * Like stringToInt but rounds half up: '72.5 bpm' gives '73'. Null or unreadable text gives
	 * '0'.
	 */
	public static String stringToRoundedInt(String value) {

		String temp_value = "0";
		try {

			String newValue = value.replaceAll("[a-zA-Z]", "");
			if (newValue.length() == 0)
				temp_value = "0";
			else
				temp_value = Integer.toString((int) Math.round(Double.parseDouble(newValue)));

		} catch (Exception ex) {

		}

		return temp_value;

	}

	public static Calendar calendarFromMillis(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return cal;
	}

	/**
	 * Uses the same index numbering as updateLocale2; index 13 has no case and falls back to
	 * English.
	 */
	public static Locale getLocaleForIndex(int index) {

		Locale locale;
		switch (index) {

		case 0:
			locale = Locale.ENGLISH;
			break;
		case 1:
			locale = Locale.FRANCE;
			break;
		case 2:
			locale = Locale.GERMANY;
			break;
		case 3:
			locale = Locale.ITALIAN;
			break;
		case 4:
			locale = new Locale("es", "ES");
			break;
		case 5:
			locale = new Locale("nl", "NL");
			break;
		case 6:
			locale = Locale.SIMPLIFIED_CHINESE;
			break;
		case 7:
			locale = new Locale("ru-RU");
			break;
		case 8:
			locale = new Locale("pt-BR");
			break;
		case 9:
			locale = new Locale("pt-PT");
			break;
		case 10:
			locale = Locale.KOREAN;
			break;
		case 11:
			locale = Locale.JAPANESE;
			break;
		case 12:
			locale = new Locale("sv-SE");
			break;
		case 14:
			locale = Locale.TRADITIONAL_CHINESE;
			break;
		default:
			locale = Locale.ENGLISH;
			break;
		}

		return locale;
	}

	/**
	 * disable() starts an asynchronous shutdown, so the adapter can still report enabled right
	 * after this returns.
	 */
	public static void disableBluetooth() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter.isEnabled())
			bluetoothAdapter.disable();
	}

	/**
	 * Compares to the second and, like the method it calls, clears the milliseconds of both
	 * arguments.
	 */
	public static boolean isSameDateTime(Calendar first, Calendar second) {

		return isSameDateTimeWithSeconds(first, second, false);

	}

	/**
	 * Returns the feet.inches form, not decimal feet: 180 cm gives 5 ft 10.866 in and then
	 * 5.10866.
	 */
	public static double cmToFeetDecimal(double cm) {

		double totalInches = cm / 2.54;
		double feet = Math.floor(totalInches / 12.0);

		return (totalInches - 12.0 * feet) / 100.0 + feet;

	}

	/**
	 * fromUnit 0 is returned rounded; any other unit is multiplied by 3.2808399, so 2 gives
	 * 6.5616798 and then 6.56.
	 */
	public static double convertToFeet(int fromUnit, double value) {

		double newValue;
		if (fromUnit != 0)
			newValue = value * 3.2808399; // m to ft
		else
			newValue = value;

		return roundToHundredths(newValue);

	}

	/**
	 * Source 0 is Celsius and any other source Fahrenheit, matching formatTemperature's labels:
	 * 100 gives 212 and 212 back gives 100. No rounding is applied.
	 */
	public static double convertTemperature(int monitorID, int unitIndex, double value) {
		if (monitorID != unitIndex) {
			if (monitorID == 0) {
				value = value * 9.0 / 5.0 + 32;
			} else {
				value = (value - 32) * 5.0 / 9.0;
			}
		}
		return value;

	}

	/**
	 * Strict Long.parseLong: '3725' parses, while '3725.0', ' 5' or null give 0.
	 */
	public static long stringToLong(String value) {

		long temp = 0;

		try {

			temp = Long.parseLong(value);
		} catch (Exception ex) {

		}

		return temp;

	}

	/**
	 * Returns the app's folder on external storage, creating it if needed. When storage is not
	 * writable it shows a toast and returns null without throwing; only an exception in this code,
	 * such as a toast made off a Looper thread, is rethrown as a checked Exception with a fixed
	 * message.
	 */
	public static File getExternalAppDirectory(Context context) throws Exception {
		try {
			File externalStorage = Environment.getExternalStorageDirectory();
			File directory;
			if (!externalStorage.canWrite()) {
				Toast.makeText(context, context.getString(R.string.error_no_write_permission), Toast.LENGTH_SHORT).show();
				directory = null;
			} else {
				directory = new File(externalStorage + "/MyFitnessCompanion/");
				directory.mkdirs();
			}
			return directory;
		} catch (Exception ex) {
			Log.e("MFC", "Util: externalDirectory()", ex);
			throw new Exception("No access to SD card");
		}
	}

	/**
	 * Stool monitors 12 and 17 use the volume array, 15 the food-type array, and every other
	 * monitor the general remarks.
	 */
	public static String getRemarkName(Context context, int monitorID, int remarkIndex) {

		String name;

		switch (monitorID) {

		case 12:
		case 17:
			name = getArrayItem(context, R.array.stool_volume, remarkIndex);
			break;
		case 15:
			name = getArrayItem(context, R.array.category_food_type, remarkIndex);
			break;
		default:
			name = getArrayItem(context, R.array.remarks_general, remarkIndex);
			break;

		}
		return name;

	}

	/**
	 * convertCholesterol multiplies by 38.6598 from unit 0 and divides otherwise; one decimal and
	 * a unit label follow, so 5 from 0 to 1 gives 193.299, shown as '193.3'. 0 gives ''.
	 */
	public static String formatCholesterol(Context context, int fromUnit, int toUnit, double value) {

		String cholFormatted;

		if (value == 0) {
			cholFormatted = "";
		} else {
			cholFormatted = doubleToStringRounded(convertCholesterol(fromUnit, toUnit, value), 1);
			switch (toUnit) {

			case 0: // mmol/l
				cholFormatted = cholFormatted + " " + context.getString(R.string.unit_mmoll);
				break;
			case 1: // mg/dl
				cholFormatted = cholFormatted + " " + context.getString(R.string.unit_mgdl);
				break;
			default:
				break;
			}

		}

		return cholFormatted;

	}

	public static String formatDayAndTimeMillis(Context context, long milis) {

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(milis);
		return formatDayAndTimeOf(context, cal);

	}

	/**
	 * Within the last 24 hours, or for any future time where the difference is negative, only the
	 * time of day is shown; older moments show day and month.
	 */
	public static String formatRelativeDateTime(Context context, Calendar cal) {

		long difference = Calendar.getInstance().getTimeInMillis() - cal.getTimeInMillis();
		String pattern;

		if (difference <= 86400000L) {
			if (DateFormat.is24HourFormat(context)) {
				pattern = "HH:mm";
			} else {
				pattern = "hh:mm a";
			}
		} else {

			pattern = "dd MMM";

		}

		return new SimpleDateFormat(pattern, AppUtil.getAppLocale()).format(cal.getTime());
	}

	/**
	 * Reverses daysSinceEpoch: the epoch day plus daysOffset days, keeping the current time of day
	 * because set only changes the date fields.
	 */
	public static Calendar dayOffsetToCalendar(int daysOffset) {

		Calendar calendar = Calendar.getInstance();
		calendar.set(1970, 0, 1);
		calendar.add(Calendar.DAY_OF_YEAR, daysOffset);

		return calendar;
	}

	/**
	 * Rewinds the stored last-sync times for one server id: ids 1, 3 and 6 go back one month from
	 * now, id 2 goes back to AppConfig.noDate, and other ids commit no change.
	 */
	public static void resetLastSyncTimes(Context context, int serverID) {

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(AppConfig.noDate);
		SharedPreferences.Editor editor = context.getSharedPreferences("MyFitnessCompanionPrefs", 0).edit();

		switch (serverID) {

		case 1: {
			Calendar monthAgo = Calendar.getInstance();
			monthAgo.set(Calendar.MONTH, monthAgo.get(Calendar.MONTH) - 1);
			editor.putLong("com.talmeria.food.fatsecret.last.sync", monthAgo.getTimeInMillis());
			editor.putLong("com.talmeria.exercise.fatsecret.last.sync", monthAgo.getTimeInMillis());
			break;
		}
		case 2:
			editor.putLong("com.talmeria.bloodpressure.hv.last.sync", c.getTimeInMillis());
			editor.putLong("com.talmeria.bloodglucose.hv.last.sync", c.getTimeInMillis());
			editor.putLong("com.talmeria.weight.hv.last.sync", c.getTimeInMillis());
			editor.putLong("com.talmeria.stool.hv.last.sync", c.getTimeInMillis());
			editor.putLong("com.talmeria.peakflow.hv.last.sync", c.getTimeInMillis());
			editor.putLong("com.talmeria.oximeter.hv.last.sync", c.getTimeInMillis());
			editor.putLong("com.talmeria.exercise.hv.last.sync", c.getTimeInMillis());
			editor.putLong("com.talmeria.cardio.hv.last.sync", c.getTimeInMillis());
			editor.putLong("com.talmeria.temperature.hv.last.sync", c.getTimeInMillis());
			editor.putLong("com.talmeria.respiration.hv.last.sync", c.getTimeInMillis());
			editor.putLong("com.talmeria.iop.hv.last.sync", c.getTimeInMillis());
			editor.putLong("com.talmeria.cholesterol.hv.last.sync", c.getTimeInMillis());
			editor.putLong("com.talmeria.insulin.hv.last.sync", c.getTimeInMillis());
			editor.putLong("com.talmeria.food.hv.last.sync", c.getTimeInMillis());
			editor.putLong("com.talmeria.prescriptions.hv.last.sync", c.getTimeInMillis());
			editor.putLong("com.talmeria.medications.hv.last.sync", c.getTimeInMillis());
			break;
		case 3: {
			Calendar monthAgo = Calendar.getInstance();
			monthAgo.set(Calendar.MONTH, monthAgo.get(Calendar.MONTH) - 1);
			editor.putLong("com.talmeria.bloodpressure.fitbit.last.sync", monthAgo.getTimeInMillis());
			editor.putLong("com.talmeria.bloodglucose.fitbit.last.sync", monthAgo.getTimeInMillis());
			editor.putLong("com.talmeria.weight.fitbit.last.sync", monthAgo.getTimeInMillis());
			editor.putLong("com.talmeria.cardio.fitbit.last.sync", monthAgo.getTimeInMillis());
			break;
		}
		case 6: {
			Calendar monthAgo = Calendar.getInstance();
			monthAgo.set(Calendar.MONTH, monthAgo.get(Calendar.MONTH) - 1);
			editor.putLong("com.talmeria.weight.withings.last.sync", monthAgo.getTimeInMillis());
			editor.putLong("com.talmeria.exercise.withings.last.sync", monthAgo.getTimeInMillis());
			editor.putLong("com.talmeria.bloodpressure.withings.last.sync", monthAgo.getTimeInMillis());
			break;
		}
		default:
			break;
		}

		editor.commit();

	}

	/**
	 * Posts under the fixed id also used by showConfiguredNotification, so each call replaces the
	 * previous one; the empty content intent is attached with auto-cancel, so tapping dismisses
	 * it.
	 */
	public static void showNotification(Context context, String text) {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);

		notificationManager.notify(1008195,
				new Notification.Builder(context).setSmallIcon(R.drawable.notification_mfc).setDefaults(20)
						.setContentTitle("myFitnessCompanion")
						.setStyle(new Notification.BigTextStyle().bigText(text)).setAutoCancel(true)
						.setContentIntent(contentIntent).setContentText(text).build());

	}

	/**
	 * Offers the text to the apps that can send plain text.
	 */
	public static void share(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * Shows an indeterminate progress dialog with the message.
	 */
	public static void showProgress(Context context, String message) {
		ProgressDialog.show(context, "", message, true, true);
	}

	/**
	 * Detaches the background drawables of the activity's views from them, so a finished screen
	 * keeps none of its images.
	 */
	public static void cleanup(Activity activity) {
		releaseBackgrounds(activity.getWindow().getDecorView());
	}

	private static void releaseBackgrounds(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				releaseBackgrounds(group.getChildAt(i));
			}
		}
	}

	public static boolean isBluetoothEnabled() {
		return BluetoothAdapter.getDefaultAdapter().isEnabled();
	}

	/**
	 * Half-up to two decimals through Math.round: 6.2137 gives 621.37, 621 and 6.21; negative
	 * halves round toward positive infinity, so -0.125 gives -12.5, -12 and -0.12.
	 */
	public static double roundToHundredths(double value) {

		try {

			value = value * 100.0;
			value = Math.round(value);
			value = value / 100.0;
		} catch (Exception ex) {
			Log.e("MFC", "Util: roundOneDecimal", ex);
		}
		return value;
	}

	/**
	 * No rounding, unlike convertDistance: 100 ml gives 3.38140227 oz.
	 */
	public static double convertFluidVolume(int fromUnit, int toUnit, double volume) {

		if (fromUnit != toUnit) {
			if (fromUnit == 0) {
				volume = volume * 0.0338140227; // ml to oz
			} else {
				volume = volume * 29.5735296; // oz to ml
			}
		}

		return volume;

	}

	/**
	 * Age bands lower every zone boundary by an offset: 0 up to 20 years, rising through 2, 5, 7 …
	 * to 25 for 66–120, and 0 for other ages. Zone 1 is 0 to 99 − offset, then 20-beat zones
	 * follow up to zone 6, which ends at 240. A rate in no zone, such as a fraction between two
	 * boundaries or above 240, returns 1. Example: age 40 gives offset 10, so zone 4 is 131–150
	 * and 135 bpm is zone 4.
	 */
	public static int heartRateZone(int ageInYears, double heartRateinBpm) {

		int minusHR = 0;

		if (ageInYears <= 20) {
			minusHR = 0;
		} else if (ageInYears > 20 && ageInYears <= 25) {
			minusHR = 2;
		} else if (ageInYears > 25 && ageInYears <= 30) {
			minusHR = 5;
		} else if (ageInYears > 30 && ageInYears <= 35) {
			minusHR = 7;
		} else if (ageInYears > 35 && ageInYears <= 40) {
			minusHR = 10;
		} else if (ageInYears > 40 && ageInYears <= 45) {
			minusHR = 12;
		} else if (ageInYears > 45 && ageInYears <= 50) {
			minusHR = 15;
		} else if (ageInYears > 50 && ageInYears <= 55) {
			minusHR = 17;
		} else if (ageInYears > 55 && ageInYears <= 60) {
			minusHR = 20;
		} else if (ageInYears > 60 && ageInYears <= 65) {
			minusHR = 22;
		} else if (ageInYears > 65 && ageInYears <= 120) {
			minusHR = 25;
		}

		int low_end_zone_1 = 0;
		int high_end_zone_1 = 99 - minusHR;

		int low_end_zone_2 = 100 - minusHR;
		int high_end_zone_2 = 120 - minusHR;

		int low_end_zone_3 = 121 - minusHR;
		int high_end_zone_3 = 140 - minusHR;

		int low_end_zone_4 = 141 - minusHR;
		int high_end_zone_4 = 160 - minusHR;

		int low_end_zone_5 = 161 - minusHR;
		int high_end_zone_5 = 180 - minusHR;

		int low_end_zone_6 = 181 - minusHR;
		int high_end_zone_6 = 240;

		int zone = 1;

		if (heartRateinBpm >= low_end_zone_1 && heartRateinBpm <= high_end_zone_1) {
			zone = 1;
		} else if (heartRateinBpm >= low_end_zone_2 && heartRateinBpm <= high_end_zone_2) {
			zone = 2;
		} else if (heartRateinBpm >= low_end_zone_3 && heartRateinBpm <= high_end_zone_3) {
			zone = 3;
		} else if (heartRateinBpm >= low_end_zone_4 && heartRateinBpm <= high_end_zone_4) {
			zone = 4;
		} else if (heartRateinBpm >= low_end_zone_5 && heartRateinBpm <= high_end_zone_5) {
			zone = 5;
		} else if (heartRateinBpm >= low_end_zone_6 && heartRateinBpm <= high_end_zone_6) {
			zone = 6;
		}

		return zone;
	}

	/**
	 * Model name followed by ' SDK: ' and the API level; 'unknown' only if reading them throws.
	 */
	public static String getDeviceInfo() {

		String result = "unknown";
		try {
			result = Build.MODEL + " SDK: " + Build.VERSION.SDK_INT;

		} catch (Exception ex) {

		}
		return result;
	}

	/**
	 * Single digits get a leading zero: 5 gives '05', while 12 and 123 pass through unchanged.
	 */
	private static String padTwoDigits(int number) {
		return (number == 0 ? "00" : (number / 10 == 0 ? "0" + number : String.valueOf(number)));
	}

	/**
	 * Builds the same boundaries as heartRateZone and returns the range for zone, preceded by a
	 * line break: age 40 and zone 4 give '131 - 150' plus the pulse label. A zone outside 1 to 6
	 * returns only the line break.
	 */
	public static String formatHeartRateZone(Context context, int ageInYears, int zone) {

		String formatted = "";
		int minusHR = 20;

		if (ageInYears <= 20) {
			minusHR = 0;
		} else if (ageInYears > 20 && ageInYears <= 25) {
			minusHR = 2;
		} else if (ageInYears > 25 && ageInYears <= 30) {
			minusHR = 5;
		} else if (ageInYears > 30 && ageInYears <= 35) {
			minusHR = 7;
		} else if (ageInYears > 35 && ageInYears <= 40) {
			minusHR = 10;
		} else if (ageInYears > 40 && ageInYears <= 45) {
			minusHR = 12;
		} else if (ageInYears > 45 && ageInYears <= 50) {
			minusHR = 15;
		} else if (ageInYears > 50 && ageInYears <= 55) {
			minusHR = 17;
		} else if (ageInYears > 55 && ageInYears <= 60) {
			minusHR = 20;
		} else if (ageInYears > 60 && ageInYears <= 65) {
			minusHR = 22;
		} else if (ageInYears > 65 && ageInYears <= 120) {
			minusHR = 25;
		} else {
			minusHR = 0;
		}

		int low_end_zone_1 = 0;
		int high_end_zone_1 = 99 - minusHR;

		int low_end_zone_2 = 100 - minusHR;
		int high_end_zone_2 = 120 - minusHR;

		int low_end_zone_3 = 121 - minusHR;
		int high_end_zone_3 = 140 - minusHR;

		int low_end_zone_4 = 141 - minusHR;
		int high_end_zone_4 = 160 - minusHR;

		int low_end_zone_5 = 161 - minusHR;
		int high_end_zone_5 = 180 - minusHR;

		int low_end_zone_6 = 181 - minusHR;

		switch (zone) {
		case 1:
			formatted = low_end_zone_1 + " - " + high_end_zone_1 + " " + context.getString(R.string.unit_pulse);
			break;
		case 2:
			formatted = low_end_zone_2 + " - " + high_end_zone_2 + " " + context.getString(R.string.unit_pulse);
			break;
		case 3:
			formatted = low_end_zone_3 + " - " + high_end_zone_3 + " " + context.getString(R.string.unit_pulse);
			break;
		case 4:
			formatted = low_end_zone_4 + " - " + high_end_zone_4 + " " + context.getString(R.string.unit_pulse);
			break;
		case 5:
			formatted = low_end_zone_5 + " - " + high_end_zone_5 + " " + context.getString(R.string.unit_pulse);
			break;
		case 6:
			formatted = low_end_zone_6 + " - 240 " + context.getString(R.string.unit_pulse);
			break;
		default:
			break;
		}

		return "\n" + formatted;

	}

	/**
	 * 0 gives ''; otherwise convertWeight, one decimal and the target label, so 70 from kg to lbs
	 * gives 154.3235834, shown as '154.3'.
	 */
	public static String formatWeight(Context context, int fromUnit, int toUnit, double weight) {

		String weightFormatted;

		if (weight == 0) {
			weightFormatted = "";
		} else {
			weightFormatted = doubleToStringRounded(convertWeight(fromUnit, toUnit, weight), 1);
			switch (toUnit) {

			case 0:
				weightFormatted = weightFormatted + " " + context.getString(R.string.unit_kg);
				break;
			case 1:
				weightFormatted = weightFormatted + " " + context.getString(R.string.unit_lbs);
				break;
			case 2:
				weightFormatted = weightFormatted + " " + context.getString(R.string.unit_st);
				break;
			default:
				break;
			}

		}

		return weightFormatted;
	}

	public static String formatLocalDayAndTime(Context context, Calendar cal) {
		return formatDayAndTime(context, cal.getTimeInMillis());
	}

	/**
	 * Lower-cases the input and returns the value for the first key whose regular expression
	 * matches the whole string, or null when none does.
	 */
	public static String findPatternValue(String input) {
		for (String pattern : patternMap.keySet()) {
			if (input.toLowerCase().matches(pattern)) {
				return patternMap.get(pattern);
			}
		}
		return null;
	}

	/**
	 * Resets AppConfig.startActivityClass to Start before launching it. CLEAR_TOP with SINGLE_TOP
	 * reuses an existing Start instance and finishes the activities above it, and NEW_TASK allows
	 * the call from a non-activity context.
	 */
	public static void restartApplication(Context context) {
		Log.w("MFC", "Util: restartApplication()");
		AppConfig.startActivityClass = Start.class;
		Intent intent = new Intent(context, AppConfig.startActivityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Inserts two non-deletable exercise list items for the person under monitor 9, with custom
	 * ids 108 and 101; a repeated call issues the same two inserts again. insert returns -1 rather
	 * than throwing on a constraint failure, and the database is closed in finally.
	 */
	public static void addFixedExercises(Context context, int personID) {
		SQLiteDatabase database = new DatabaseHelper(context).getReadableDatabase();
		try {
			if (AppConfig.debug)
				Log.d("MFC", "Util: addFixedExercises for person id: " + personID);

			ContentValues tracker = new ContentValues();
			tracker.put("person_id", Integer.valueOf(personID));
			tracker.put("description", context.getString(R.string.activity_tracker));
			tracker.put("monitor_id", Integer.valueOf(9));
			tracker.put("custom_id", Integer.valueOf(108));
			tracker.put("deletable", Boolean.valueOf(false));
			database.insert("table_listitems", "person_id", tracker);

			ContentValues running = new ContentValues();
			running.put("person_id", Integer.valueOf(personID));
			running.put("description", context.getString(R.string.workout_running));
			running.put("monitor_id", Integer.valueOf(9));
			running.put("custom_id", Integer.valueOf(101));
			running.put("deletable", Boolean.valueOf(false));
			database.insert("table_listitems", "person_id", running);
		} catch (Exception ex) {
			Log.e("MFC", "Util: addFixedExercises(): ", ex);
		} finally {
			database.close();
		}
	}

	/**
	 * The profile's getNotification() selects the notification defaults: 1 is sound and vibration, 2
	 * sound, 3 vibration, 4 lights. Any other value posts nothing.
	 */
	public static void showConfiguredNotification(Context context, String text) {
		try {

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			int defaults;
			DataStore.getInstance(context);
			switch (DataStore.getProfile2().getNotification()) {
			case 1:
				defaults = 3;
				break;
			case 2:
				defaults = 1;
				break;
			case 3:
				defaults = 2;
				break;
			case 4:
				defaults = 4;
				break;
			default:
				return;
			}

			// Tapping opens AppConfig.startActivityClass. The id is shared with showNotification,
			// so either replaces the other, and no auto-cancel is set.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
					new Intent(context, AppConfig.startActivityClass), 0);

			Notification.Builder builder = new Notification.Builder(context)
					.setSmallIcon(R.drawable.notification_mfc).setDefaults(defaults)
					.setContentTitle("myFitnessCompanion").setStyle(new Notification.BigTextStyle().bigText(text))
					.setContentText(text);
			builder.setContentIntent(resultPendingIntent);

			notificationManager.notify(1008195, builder.build());
		} catch (Exception ex) {
			Log.e("MFC", "Util:notification(): " + ex.getMessage());
		}

	}

	/**
	 * Two-place wrapper over roundDecimals: 1.8034 gives 1.8.
	 */
	public static double roundTwoDecimals(double value) {
		try {
			value = roundDecimals(value, 2);
		} catch (Exception ex) {
			Log.e("MFC", "Util: roundTwoDecimal", ex);
		}
		return value;
	}

	/**
	 * From unit 0 it subtracts 2.15, truncates toward zero, then multiplies by 10.929; otherwise
	 * it divides by 10.929 and adds 2.15. Example: 7.5 from 0 gives (int) 5.35 = 5 and then
	 * 54.645, and 54.645 back gives 5.0 + 2.15 = 7.15.
	 */
	public static double convertUnitsWithOffset(int monitorID, int unitIndex, double value) {

		if (monitorID != unitIndex) {
			if (monitorID == 0) {
				value = (int) (value - 2.15) * 10.929;
			} else {
				value = (value / 10.929) + 2.15;
			}
		}
		return value;

	}

	/**
	 * Device date pattern with 'yyyy' shortened to 'yy'; the time in parentheses is added unless
	 * it is exactly 00:00:00, in which case the date is printed alone.
	 */
	public static String formatDateWithTime(Context context, Calendar cal) {

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);

		SimpleDateFormat sdf;

		String pattern = ((SimpleDateFormat) DateFormat.getDateFormat(context)).toPattern().replace("yyyy", "yy");
		if (DateFormat.is24HourFormat(context)) {
			if (hour == 0 && minute == 0 && seconds == 0)
				sdf = new SimpleDateFormat(pattern, AppUtil.getAppLocale());
			else
				sdf = new SimpleDateFormat(pattern + " (HH:mm:ss)", AppUtil.getAppLocale());
		} else {
			if (hour == 0 && minute == 0 && seconds == 0)
				sdf = new SimpleDateFormat(pattern, AppUtil.getAppLocale());
			else
				sdf = new SimpleDateFormat(pattern + " (hh:mm:ss a)", AppUtil.getAppLocale());
		}
		return sdf.format(cal.getTime());

	}

	/**
	 * Reads the format written by formatIsoDateTime; a parse failure is logged and returns null.
	 */
	public static Date parseIsoDateTime(String d) {

		Date date = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			date = format.parse(d);
		} catch (ParseException ex) {
			Log.e("MFC", "Util:convertStringToDate()", ex);
		}

		return date;
	}

	/**
	 * Clears every notification this app has posted, including those from showNotification and
	 * showConfiguredNotification.
	 */
	public static void cancelNotifications(Context context) {

		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

	}

	/**
	 * If monitor 8's setting16 is shorter than 2 characters, the plan editor opens instead of a
	 * dialog. Otherwise buttons 2, 3 and 4 show the green, red and yellow zone text from settings
	 * 16, 18 and 17; any other value shows a dialog with empty title and message.
	 */
	public static void showAsthmaZoneDialog(Context context, int whichButton) {

		String title = "";
		String message = "";

		if (DataStore.getMonitor2(8).getSetting16().length() < 2) {
			Intent intent = new Intent(context, AsthmaActionPlan.class);
			intent.putExtra("com.talmeria.action.report.edit", true);
			context.startActivity(intent);
		} else {

			AlertDialog.Builder ab = new AlertDialog.Builder(context);

			switch (whichButton) {

			case 2:
				ab.setIcon(R.drawable.dialog_asthma_green);
				title = context.getString(R.string.asthma_green_zone);
				message = DataStore.getMonitor2(8).getSetting16();
				break;
			case 3:
				ab.setIcon(R.drawable.dialog_asthma_red);
				title = context.getString(R.string.asthma_red_zone);
				message = DataStore.getMonitor2(8).getSetting18();
				break;
			case 4:
				ab.setIcon(R.drawable.dialog_asthma_yellow);
				title = context.getString(R.string.asthma_yellow_zone);
				message = DataStore.getMonitor2(8).getSetting17();
				break;
			default:
				break;
			}

			ab.setTitle(title);
			ab.setMessage(message);
			ab.setPositiveButton(R.string.ok, new DismissListener());

			ab.show();
		}

	}

	/**
	 * The key joins monitor and person numbers without a separator, so monitor 1 with person 23
	 * shares the key of monitor 12 with person 3. putBoolean stores true, the same as the default,
	 * so this method alone never turns the flag off and the settings screen opens on every call
	 * until something else stores false.
	 */
	public static boolean checkFirstTimeMonitor(Context context, int monitorID, int personNumber) {
		String setting = "com.talmeria.activity.monitor" + monitorID + personNumber;
		boolean firstTime = context.getSharedPreferences("MyFitnessCompanionPrefs", 0).getBoolean(setting, true);

		if (firstTime) {

			SharedPreferences.Editor editor = context.getSharedPreferences("MyFitnessCompanionPrefs", 0).edit();

			editor.putBoolean(setting, true);
			editor.commit();
			Intent intent = new Intent(context, SettingMonitor.class);
			intent.putExtra("com.talmeria.activity.monitor", monitorID);
			intent.putExtra("com.talmeria.activity.monitor.firsttime", true);
			context.startActivity(intent);
		}

		return firstTime;

	}

	/**
	 * Lists every installed package, loading each label, and searches the package names for an
	 * exact match; only packages with a version name are considered. This does more work than
	 * isPackageInstalled, which asks for one package directly.
	 */
	public static boolean hasInstalledPackage(Context context, String packageName) {
		boolean found = false;

		// Collect all installed packages that have a version name
		ArrayList<ConnectionInfo> connectionData = new ArrayList<ConnectionInfo>();
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if (p.versionName != null) {
				ConnectionInfo newInfo = new ConnectionInfo();
				newInfo.name = p.applicationInfo.loadLabel(context.getPackageManager()).toString();
				newInfo.address = p.packageName;
				newInfo.type = p.versionName;
				newInfo.state = p.versionCode;
				connectionData.add(newInfo);
			}
		}

		int size = connectionData.size();
		for (int i = 0; i < size; i++) {
			if (connectionData.get(i).address.contentEquals(packageName)) {
				String name = connectionData.get(i).name;
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * From unit 0 multiplies by 0.1333224, from any other unit by 7.50062; getUnitName labels
	 * these units mmHg and kPa. No rounding is applied.
	 */
	public static double convertPressure(int monitorID, int unitIndex, double value) {

		if (monitorID != unitIndex) {
			if (monitorID == 0) {
				value = value * 0.1333224;
			} else {
				value = value * 7.50062;
			}
		}
		return value;

	}

	public static String formatOneDecimal(double value) {

		return doubleToStringRounded(value, 1);
	}

	/**
	 * Parses yyyy-MM-dd'T'HH:mm:ss in the default time zone; parse stops once the pattern is
	 * matched, so any offset or fraction after the seconds is ignored. A failure returns the
	 * current time.
	 */
	public static Calendar parseHealthVaultDate(String healthVaultDate) {
		Calendar timestamp = Calendar.getInstance();
		try {
			timestamp.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", getAppLocale()).parse(healthVaultDate));
		} catch (ParseException ex) {
			Log.e("MFC", "Util:parseHealthVaultDate: error date: " + ex.getMessage());
		}

		return timestamp;
	}

	/**
	 * Sets the private ViewConfiguration field sHasPermanentMenuKey to false through reflection,
	 * so the framework treats the device as having no hardware menu key. A missing field or
	 * blocked access is silently ignored.
	 */
	public static void disablePermanentMenuKey(Context ctx) {

		try {

			ViewConfiguration config = ViewConfiguration.get(ctx);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}

		} catch (Exception ex) {

		}
	}

	/**
	 * One Intent is reused: each active server, checked in the order 2, 3, 6, 1, replaces the
	 * record extra and triggers its own broadcast, so up to four broadcasts go out.
	 */
	public static void importPendingData(Context context, int mID) {
		Intent importIntent = new Intent("com.talmeria.action.import");
		importIntent.putExtra("com.talmeria.activity.monitor", mID);

		PatientRecord server2 = DataStore.getServer2(2);
		if (server2.isActive()) {
			importIntent.putExtra("com.talmeria.action.import", server2);
			context.sendBroadcast(importIntent);
		}

		PatientRecord server3 = DataStore.getServer2(3);
		if (server3.isActive()) {
			importIntent.putExtra("com.talmeria.action.import", server3);
			context.sendBroadcast(importIntent);
		}

		PatientRecord server6 = DataStore.getServer2(6);
		if (server6.isActive()) {
			importIntent.putExtra("com.talmeria.action.import", server6);
			context.sendBroadcast(importIntent);
		}

		PatientRecord server1 = DataStore.getServer2(1);
		if (server1.isActive()) {
			importIntent.putExtra("com.talmeria.action.import", server1);
			context.sendBroadcast(importIntent);
		}

	}

	/**
	 * Warning dialog whose positive button hands the language package name and context to
	 * LanguageInstallListener; the negative button uses CancelListener.
	 */
	public static void showLanguageNotSupportedDialog(Context context, String svoxLanguagePackage_lang) {

		AlertDialog.Builder ab = new AlertDialog.Builder(context);

		ab.setIcon(R.drawable.dialog_warning);
		ab.setTitle(R.string.svox_title_language_not_supported);
		ab.setMessage(R.string.svox_message_language);
		ab.setPositiveButton(context.getString(R.string.dlg_button_get_language),
				new LanguageInstallListener(svoxLanguagePackage_lang, context));

		ab.setNegativeButton(R.string.cancel, new CancelListener());

		ab.show();

	}

	/**
	 * From unit 0 multiplies by 38.6598, otherwise divides by it; no rounding.
	 */
	public static double convertCholesterol(int monitorID, int unitIndex, double value) {

		if (monitorID != unitIndex) {
			if (monitorID == 0) {
				value = (value * 38.6598);
			} else {
				value = (value / 38.6598);
			}
		}
		return value;

	}

	/**
	 * Reads the feet.inches form: the whole part is feet and the fraction times 100 is inches, so
	 * 5.11 gives 5' 11". Zero feet prints the inches alone and exactly zero inches prints the feet
	 * alone.
	 */
	private static String formatFeetAndInches(double heightOrig) {

		String heightFormatted;
		double feet = Math.floor(heightOrig);

		double inches = (heightOrig - feet) * 100;

		if (feet == 0) {
			heightFormatted = String.format("%1$s%2$s", AppUtil.doubleToStringRounded(inches, 0), "\"");
		} else if (inches == 0) {
			heightFormatted = String.format("%1$s%2$s", AppUtil.doubleToStringRounded(feet, 0), "'");
		} else {
			heightFormatted = String.format("%1$s%2$s %3$s%4$s", AppUtil.doubleToStringRounded(feet, 0), "'",
					AppUtil.doubleToStringRounded(inches, 0), "\"");
		}
		return heightFormatted;
	}

	/**
	 * Prefers the stored licence holder; when that is empty or unreadable it takes the first
	 * account of type com.google, and with no such account get(0) throws IndexOutOfBoundsException
	 * to the caller.
	 */
	public static String getAccountEmail(Context context) {
		String am;
		try {
			am = context.getSharedPreferences("MyFitnessCompanionPrefs", 0).getString("com.talmeria.license.holder", null);
			if (am == null || am.length() == 0)
				am = getGoogleAccounts(context).get(0);

		} catch (Exception ex) {
			am = getGoogleAccounts(context).get(0);
		}
		return am;
	}

	/**
	 * '&' becomes 'and' and angle brackets become spaces, so 'a<b & c' gives 'a b and c'; null
	 * gives ''.
	 */
	public static String sanitizeText(String text) {
		if (text == null)
			return "";
		else
			return text.replace("&", "and").replace("<", " ").replace(">", " ");
	}

	/**
	 * Clears all four licence flags and sets exactly one: 1 silver, 2 gold, 11 premium, any other
	 * value free. The given number is still stored as is in AppConfig and the preferences, so 5
	 * leaves freeLicense true but saves 5.
	 */
	public static void setLicenseVersion(Context context, int licenseVersion) {
		AppConfig.licenseVersion = licenseVersion;

		AppConfig.premiumLicense = false;
		AppConfig.goldLicense = false;
		AppConfig.silverLicense = false;
		AppConfig.freeLicense = false;

		switch (licenseVersion) {
		case 1:
			AppConfig.silverLicense = true;
			if (AppConfig.debug)
				Log.e("MFC", "License: Silver");
			break;
		case 2:
			AppConfig.goldLicense = true;
			if (AppConfig.debug)
				Log.e("MFC", "License: Gold");
			break;
		case 11:
			AppConfig.premiumLicense = true;
			if (AppConfig.debug)
				Log.e("MFC", "License: Premium");
			break;
		default:
			AppConfig.freeLicense = true;
			if (AppConfig.debug)
				Log.e("MFC", "License: Free");
			break;

		}

		SharedPreferences.Editor prefs = context.getSharedPreferences("MyFitnessCompanionPrefs", 0).edit();

		prefs.putInt("license_version", AppConfig.licenseVersion);
		prefs.commit();
	}

	/**
	 * The connection is stored in the client before connect() is called, so the field is set by
	 * the time any callback from that connection runs.
	 */
	public static void scanMediaFile(Context context, String path) {
		MediaScanClient client = new MediaScanClient(path);
		(client.connection = new MediaScannerConnection(context, client)).connect();
	}

	/**
	 * Three units: 0 kg, 1 lbs, 2 stone, per the inline comments. Equal units return the value
	 * unchanged and an unknown source unit gives 0. No rounding: 10 stone gives 63.50293159484863
	 * kg.
	 */
	public static double convertWeight(int fromUnit, int toUnit, double weight) {

		double newWeight = 0.0;
		if (fromUnit != toUnit) {
			switch (fromUnit) {

			case 0:
				if (toUnit == 2)
					newWeight = weight * 0.15747304260730743; // kg to st
				else
					newWeight = weight * 2.20462262; // kg to lbs
				break;
			case 1:
				if (toUnit == 2)
					newWeight = weight * 0.0714285746216774; // lbs to st
				else
					newWeight = weight * 0.45359237; // lbs to kg
				break;
			case 2:
				if (toUnit == 0)
					newWeight = weight * 6.350293159484863; // st to kg
				else
					newWeight = weight * 14; // st to lbs
				break;
			default:
				newWeight = 0.0;
				break;
			}
		} else {
			newWeight = weight;
		}

		return newWeight;

	}

	/**
	 * Formats the stored millis, or AppConfig.defaultStoredTime when the key is missing, as ISO
	 * 8601 with a colon in the zone offset: '+0100' becomes '+01:00'. Index 22 is where the
	 * offset's minutes start, because the pattern gives 19 characters before a 5-character offset.
	 */
	public static String getStoredIsoDate(Context context, String keyString) {
		Long stored = context.getSharedPreferences("MyFitnessCompanionPrefs", 0).getLong(keyString,
				AppConfig.defaultStoredTime);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(stored);

		Date date = calendar.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		String output = sdf.format(date);
		// insert a colon into the time zone offset
		output = output.substring(0, 22) + ":" + output.substring(22);

		return output;

	}

	/**
	 * Names of all accounts of type com.google in AccountManager order; empty when none are
	 * visible to the app.
	 */
	public static List<String> getGoogleAccounts(Context context) {
		List<String> accounts = new ArrayList<String>();
		Account[] googleAccounts = AccountManager.get(context).getAccountsByType("com.google");
		for (Account account : googleAccounts) {

			accounts.add(account.name);
		}
		return accounts;
	}

	/**
	 * Reads the list written by writeBioDataToFile. Null or empty paths and any failure return an
	 * empty list, which callers cannot tell from a file holding no readings.
	 */
	@SuppressWarnings("unchecked")
	public static List<BioReading> readBioDataFromFile(String filePath) {
		List<BioReading> bioReadings = new ArrayList<BioReading>();
		if (filePath != null && filePath.length() != 0) {
			FileInputStream fileStream = null;
			ObjectInputStream objectStream = null;
			try {
				fileStream = new FileInputStream(filePath);
				// resolveClass runs for every class descriptor in the stream before any object of
				// it is built, so a class refused by isBioDataClass, or any dynamic proxy, fails
				// the read with InvalidClassException.
				objectStream = new ObjectInputStream(fileStream) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!isBioDataClass(desc.getName()))
							throw new InvalidClassException(desc.getName(), "Unexpected class in bio data file");
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("Unexpected proxy class in bio data file");
					}
				};
				bioReadings = (List<BioReading>) objectStream.readObject();
				if (AppConfig.debug)
					Log.d("MFC", "Util: readBioDataFromFile:" + bioReadings.size());
			} catch (Exception ex) {
				Log.e("MFC", "Util: readBioDataFromFile: " + ex);
			} finally {
				try {
					if (objectStream != null)
						objectStream.close();
					if (fileStream != null)
						fileStream.close();
				} catch (IOException ex) {
				}
			}
		}
		return bioReadings;
	}

	/**
	 * Strips array prefixes and the L…; wrapper from the descriptor name, so
	 * '[Ljava.util.ArrayList;' is checked as java.util.ArrayList and '[I', one letter after
	 * stripping, is accepted as a primitive array. Accepts java.lang, java.util and BioReading's
	 * own package.
	 */
	private static boolean isBioDataClass(String className) {
		String element = className;
		while (element.startsWith("["))
			element = element.substring(1);
		if (element.length() == 1)
			return true; // primitive array
		if (element.startsWith("L") && element.endsWith(";"))
			element = element.substring(1, element.length() - 1);
		String dataPackage = BioReading.class.getName().substring(0, BioReading.class.getName().lastIndexOf('.') + 1);
		return element.startsWith("java.lang.") || element.startsWith("java.util.") || element.startsWith(dataPackage);
	}

	/**
	 * A missing key falls back to AppConfig.noDate before the day count.
	 */
	public static int getStoredDaysSinceEpoch(Context context, String keyString) {
		Long stored = context.getSharedPreferences("MyFitnessCompanionPrefs", 0).getLong(keyString, AppConfig.noDate);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(stored);
		return daysSinceEpoch(calendar);
	}

	/**
	 * addPurchase compares this value with a purchase's developer payload.
	 */
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Upper-cases only the first character; an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String capitalize(String str) {
		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	/**
	 * Plain whole seconds parse directly. Anything else, such as '1:02:05' or '90 s', goes through
	 * parseDurationMinutes and back to seconds: '1:02:05' gives 62.08 minutes and then 3724 s,
	 * because the minutes were rounded to hundredths. A true '0' also takes the second path and
	 * stays 0.
	 */
	public static long parseDurationSeconds(String time) {
		long value = AppUtil.stringToLong(time);
		if (value == 0)
			value = (long) (parseDurationMinutes(time) * 60.0);

		return value;

	}

	/**
	 * Returns 'unknown' only when the lookup throws; versionName itself can be null.
	 */
	public static String getAppVersionName(Context context) {

		String result = "unknown";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			result = pInfo.versionName;

		} catch (Exception ex) {

		}
		return result;
	}

	public static Calendar getStoredCalendar(Context context, String keyString) {
		Long stored = context.getSharedPreferences("MyFitnessCompanionPrefs", 0).getLong(keyString, AppConfig.noDate);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(stored);
		return calendar;
	}

	/**
	 * Returns '' when no id is stored or when it was stored under another app version code;
	 * storeGcmRegistrationId saves both together.
	 */
	public static String getGcmRegistrationId(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("MyFitnessCompanionPrefs", 0);
		String registrationId = prefs.getString("mfc.gcm.registration.id", "");

		if (registrationId.length() == 0) {
			if (AppConfig.debug)
				Log.e("MFC", "Util: GCM Registration not found.");

			registrationId = "";
		} else if (prefs.getInt("mfc.gcm.app.version", Integer.MIN_VALUE) != AppUtil.getAppVersionCode(context)) {
			// registration belongs to another app version
			registrationId = "";
		}
		return registrationId;
	}

	/**
	 * Keeps the text before the first '..', so 'A1..0' gives 'A1'; without '..' the string is
	 * returned whole.
	 */
	public static String stripAfterDoubleDot(String str) {
		if (str == null)
			return null;
		else
			return (str.indexOf("..") >= 0) ? str.substring(0, str.indexOf("..")) : str;
	}

	public static void saveCurrentTime(Context context, String defaultKey) {
		Calendar current = Calendar.getInstance();
		SharedPreferences.Editor ed = context.getSharedPreferences("MyFitnessCompanionPrefs", 0).edit();
		ed.putLong(defaultKey, current.getTimeInMillis());
		ed.commit();
	}

	public static String trimOrNull(String str) {
		if (str != null)
			return str.trim();
		else
			return str;
	}

	/**
	 * Saves the id with the current version code; getGcmRegistrationId treats a different code as
	 * no id.
	 */
	public static void storeGcmRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = context.getSharedPreferences("MyFitnessCompanionPrefs", 0);
		int appVersion = getAppVersionCode(context);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("mfc.gcm.registration.id", regId);
		editor.putInt("mfc.gcm.app.version", appVersion);
		editor.commit();
	}

	/**
	 * Defaults to false when the flag was never stored.
	 */
	public static boolean isTrialValid(Context context) {

		return context.getSharedPreferences("MyFitnessCompanionPrefs", 0).getBoolean("com.talmeria.trial.valid", false);

	}

	/**
	 * NameNotFoundException for the app's own package is turned into an unchecked exception.
	 */
	private static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Drops every character for which Character.isLetter is true, then trims: '5 min' gives '5'.
	 * null stays null.
	 */
	private static String removeLetters(String input) {
		if (input != null) {
			StringBuffer noLetters = new StringBuffer();
			for (int i = 0; i < input.length(); i++) {
				char charAtPos = input.charAt(i);
				if (!Character.isLetter(charAtPos))
					noLetters.append(charAtPos);
			}
			return noLetters.toString().trim();
		} else
			return null;
	}

	/**
	 * Splits on ':' into seconds, min:sec or hr:min:sec, strips letters from each part and returns
	 * minutes rounded to hundredths, with seconds multiplied by 0.016666667: '90' gives 1.5,
	 * '2:30' gives 2.5, '1:02:05' gives 62.08. Fractions within a part are cut off by stringToInt,
	 * and more than three parts give 0.
	 */
	private static double parseDurationMinutes(String text) {

		double timeMinutes = 0;

		try {

			String[] items = text.split(":");
			if (items.length == 1) {
				// seconds
				timeMinutes = roundTwoDecimals(AppUtil.stringToInt(AppUtil.removeLetters(items[0])) * 0.016666667);

			} else if (items.length == 2) {
				// min:sec
				timeMinutes = roundTwoDecimals(AppUtil.stringToInt(AppUtil.removeLetters(items[0]))
						+ AppUtil.stringToInt(AppUtil.removeLetters(items[1])) * 0.016666667);

			} else if (items.length == 3) {
				// hr:min:sec
				timeMinutes = roundTwoDecimals(AppUtil.stringToInt(AppUtil.removeLetters(items[0])) * 60
						+ AppUtil.stringToInt(AppUtil.removeLetters(items[1]))
						+ AppUtil.stringToInt(AppUtil.removeLetters(items[2])) * 0.016666667);
			} else {
				timeMinutes = roundTwoDecimals(0.0);
			}

		} catch (Exception ex) {
			Log.e("MFC", "convertExerciseTimeToMinutes: " + ex.getMessage());
		}

		return timeMinutes;

	}

	/**
	 * Throws any Throwable without declaring it: the cast to T is erased, so a checked
	 * ParseException leaves isTimeInRange without a throws clause. The RuntimeException return
	 * type only lets callers write throw sneakyThrow(...); the method never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
