/*
 * Runs a live workout screen. Choosing an exercise in the action-bar list loads its session
 * settings, sensor switches, spoken-feedback choices and goals, and the start and stop buttons
 * then drive a small state machine over a chronometer, a repeating Timer task and WorkoutService.
 * Sensor readings come through the broadcast receiver into processReading, and GPS fixes come
 * through onGPSUpdate. Both update the shared distance, speed, steps and calorie fields, where
 * distance is the larger of the pedometer and GPS totals. When a workout of five seconds or more
 * stops, saveExercise summarizes the sample lists into one Reading and sends it to the Measurement
 * screen, and onActivityResult saves what comes back. onResume calls loadExercise, which fills
 * workoutMonitor, the units and the enabled flags that the other methods read.
 */
package com.talmeria.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.talmeria.data.BioReading;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.data.SessionSettings;
import com.talmeria.sensors.zephyr.ZephyrHxMParser;
import com.talmeria.service.MFCService;
import com.talmeria.service.WorkoutService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.util.GpsListener;
import com.talmeria.util.LocationTracker;
import com.talmeria.util.Speaker;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

/**
 * Implements the sound-toggle, action-bar navigation, ad and GPS listener interfaces itself, so
 * each of those callbacks reads and writes the same workout fields declared in this class.
 */
public class Exercise extends SherlockActivity implements CompoundButton.OnCheckedChangeListener,
		ActionBar.OnNavigationListener, AdListener, GpsListener
{
	/**
	 * Used twice: onStart delays the first timer tick by this long, and stopExercise saves a
	 * workout only if at least this much time has passed since startTime.
	 */
	protected static final long FIVESECONDS = 5000;

	//km, mile per meter
	private static final double[] distanceFactors = { 0.001, 0.000621371192 };

	private TextView distanceLabel;
	private TextView altitudeLabel;
	private TextView stepsLabel;
	private TextView caloriesLabel;
	TextView caloriesView;
	TextView temperatureView;
	TextView respirationView;
	TextView speedView;
	TextView distanceView;
	private TextView altitudeView;
	TextView stepsView;
	private TextView goalDurationView;
	private TextView goalDistanceView;
	private TextView goalStepsView;
	private TextView goalCaloriesView;

	DataStore dataStore;
	Reading reading;
	private SessionSettings sessionSettings;

	/**
	 * loadExercise copies the single profile units value into temperatureUnit, distanceUnit and
	 * speedUnit. A value of 0 selects km, km/h, meters and Celsius, and 1 selects miles, mph, feet
	 * and Fahrenheit; the same value indexes distanceFactors.
	 */
	private int temperatureUnit;
	int distanceUnit;
	int speedUnit;
	/**
	 * Heart-rate bounds from the session settings. speakProgress announces a pulse above
	 * maxHeartRate or below minHeartRate with the matching warning text, and a bound of 0 turns
	 * that check off.
	 */
	int maxHeartRate;
	int minHeartRate;

	boolean heartRateEnabled;
	boolean stressEnabled;
	boolean temperatureEnabled;

	private int personId;
	private int sex;
	private double weightKg;
	private double weightPounds;
	private double stepLength;
	private int stepLengthUnit;

	/**
	 * Sample lists for one workout. resetWorkoutData clears them and saveExercise reduces each to
	 * max, min and average; speeds gets one entry for each accurate GPS fix that has a positive
	 * speed.
	 */
	ArrayList<Double> heartRates;
	ArrayList<Double> respirationRates;
	ArrayList<Double> temperatures;
	ArrayList<Double> stressValues;
	ArrayList<Double> speeds;
	ArrayList<Integer> beatIntervals;
	ArrayList<Integer> intervalSamples;
	List<BioReading> bioReadings;

	private LocationTracker locationTracker;
	private Location lastLocation;
	/**
	 * Latest speed, already in the display unit (km/h or mph). It is set either from a pedometer
	 * reading or from a GPS fix, and updateSpeed shows it.
	 */
	double currentSpeed;

	//goals not yet announced
	boolean distanceGoalPending;
	/**
	 * These pending flags are set true by resetWorkoutData and cleared by checkGoals the first
	 * time each goal is met, so each goal is spoken at most once per workout.
	 */
	boolean stepsGoalPending;
	boolean durationGoalPending;

	/**
	 * elapsedRealtime value taken when the workout starts. A value of 0 means nothing is running:
	 * updateCalories then returns zero heart-rate calories, and stopExercise sets it back to 0
	 * after every stop.
	 */
	long startTime;
	private Timer timer;
	/**
	 * Call counter that makes updateCalories recompute only on every 25th unforced call.
	 */
	private long calorieUpdateCounter;

	/**
	 * All three are in meters. gpsDistance sums the distances between accurate fixes,
	 * pedometerDistance is derived from the step total, and updateDistance sets distance to the
	 * larger of the two.
	 */
	double distance;
	double gpsDistance;
	double pedometerDistance;

	boolean respirationEnabled;
	boolean distanceEnabled;
	private boolean altitudeEnabled;
	boolean speedEnabled;
	boolean pedometerEnabled;
	boolean sensorsEnabled;
	private boolean gpsEnabled;
	/**
	 * Passed to the speaker as its enabled flag, so true lets announcements play. onCreate starts
	 * it as true, matching the unchecked toggle.
	 */
	boolean soundToggleOff;

	boolean speakTime;
	boolean speakSpeed;
	boolean speakHeartRate;
	boolean speakSteps;
	boolean speakDistance;
	boolean speakCalories;
	/**
	 * Set by setReadingPending and cleared by processReading once the next reading has been
	 * applied.
	 */
	boolean readingPending;
	private boolean buttonsLocked;

	String workoutName;
	private int exerciseId;
	int steps;
	private double altitude;
	double strideLength;
	int stepsGoal;
	double distanceGoal;
	int durationGoal;
	private int height;

	int speakCaloriesInterval;
	int speakHeartRateInterval;
	int speakRespirationInterval;
	/**
	 * Tick counter that speakProgress tests against each speak*Interval; onStart resets it to 0.
	 * With an interval of 60, an item is due whenever the tick is a multiple of 60, including tick
	 * 0.
	 */
	int speakTick;

	private TextView exerciseDetailView;
	private String exerciseNote;
	AudioManager audioManager;
	/**
	 * Sum of the speaker.speak return values within one speakProgress call; a positive sum
	 * triggers the music mute.
	 */
	int spokenCount;
	private AnimationDrawable adAnimation;
	int units;
	private boolean promptLocationSettings;
	BluetoothHeadset bluetoothHeadset;
	boolean headsetConnected;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothProfile.ServiceListener profileListener;

	LinearLayout batteryLayout;
	private LinearLayout altitudeLayout;
	LinearLayout stepsLayout;
	private int caloriesGoal;

	private MeasurementType respirationMonitor;
	private MeasurementType heartRateMonitor;
	private MeasurementType temperatureMonitor;

	/**
	 * Created at most once by startBackgroundThread, and started only while workoutActive is true.
	 * onDestroy sets workoutActive back to false.
	 */
	Thread backgroundThread;
	boolean workoutActive;

	double hrv;
	double heartRate;
	double temperature;
	double respiration;
	int calories;

	ArrayAdapter<String> exerciseAdapter;
	private MeasurementType workoutMonitor;
	private int distanceGoalUnits;

	private AdView adView;
	private boolean adReceived;
	private ImageView adImage;

	boolean speakRespiration;
	boolean muteMusic;
	int speakTimeInterval;
	int speakDistanceInterval;
	int speakSpeedInterval;
	int speakStepsInterval;

	private EasyTracker tracker;

	ActionBar actionBar;
	Button startButton;
	private Button stopButton;
	private ToggleButton soundToggle;
	Chronometer chronometer;
	private ImageButton gpsStatusButton;
	ImageButton batteryStatusButton;
	TextView batteryView;
	long pausedElapsed;
	Speaker speaker;

	TextView heartRateView;
	private TextView heartRateLabel;
	TextView hrvView;
	private TextView hrvLabel;
	TextView stressView;
	TextView stressLabel;
	private TextView respirationLabel;
	private TextView temperatureLabel;
	private TextView speedLabel;

	/**
	 * States for onStart's switch. The first press moves from idle to running, later presses
	 * toggle between running and paused, stopExercise moves to stop, and the next press resets the
	 * data and returns to idle.
	 */
	private final int stopState = 3;
	private final int idleState = 0;
	private final int runningState = 1;
	final int pausedState = 2;

	int workoutState;
	int pauseCount;
	Runnable uiUpdateRunnable;
	private BroadcastReceiver readingReceiver;

	/**
	 * Creates the UI-update runnable and the reading receiver when the activity is constructed, so
	 * refreshUi and the registerReceiver calls in onCreate and onResume always have an instance
	 * bound to this activity.
	 */
	public Exercise()
	{
		workoutState = idleState;
		pauseCount = 0;
		uiUpdateRunnable = new UiUpdateRunnable(this);
		readingReceiver = new ReadingReceiver(this);
	}

	/**
	 * Changes only the state field. Button text, chronometer and pause count stay as they are,
	 * unlike in the pause branch of onStart.
	 */
	void setPausedState()
	{
		workoutState = pausedState;
	}

	/**
	 * Posts the shared runnable to the UI thread, so code running on other threads can request a
	 * view update without touching the views itself.
	 */
	void refreshUi()
	{
		runOnUiThread(uiUpdateRunnable);
	}

	/**
	 * Recomputes calories with the distance formula (type 27, heart rate off) or the heart-rate
	 * formula (type 4, heart rate on) and writes them to caloriesView. Any other combination
	 * returns the current value unchanged. Unforced calls are throttled: the counter starts at 0,
	 * so the first call computes and sets it to 1. The next 24 calls only raise it to 25 and
	 * return the cached value, and the 26th finds 25 % 25 == 0 and computes again. A forced call
	 * between those points computes without changing the counter.
	 */
	private int updateCalories(final int measurementType, boolean force)
	{
		try
		{
			//only recalculate every 25th call unless forced
			if (calorieUpdateCounter % 25 == 0)
			{
				calorieUpdateCounter = 1;
			}
			else
			{
				if (!force)
				{
					calorieUpdateCounter = calorieUpdateCounter + 1;
					return calories;
				}
			}

			// Example: with weightPounds 150 and distance 3200 m, distancemiles is 1.988. Exercise
			// 101 then gives (int)(150 × 0.76 × 1.988) = 226.
			if (!heartRateEnabled && measurementType == 27)
			{
				int result = 0;

				final double distancemiles = distance * distanceFactors[1];

				// With no distance yet the result is 0, and the speeds list, which may still be
				// empty, is not read.
				if (distancemiles == 0)
				{
					result = 0;
				}
				else
				{
					/* Calculate calories burnt (per mile)
					 * 	walking 	0.57 per kg per mile
					 * 	running 	0.76 per kg per mile
					 *  going faster 	0.49 per kg per mile
					 */
					ExerciseInfo ei;
					double speed;

					switch (exerciseId)
					{
					case 101: //running
						result = (int) ((double) ((weightPounds * 0.76) * distancemiles));
						break;
					default:
						// Other exercises choose the factor from the average of the speeds list,
						// converted by AppUtil.convertDistance from speedUnit to unit 1. At or
						// below 2.5 the walking factor applies: for example, 150 lb over 1 mile
						// gives (int)85.5 = 85. Above 2.5 the faster factor applies.
						ei = summarizeDoubles(speeds);
						speed = AppUtil.stringToDouble(ei.getTitle());	//speed is stored in spec. unit
						speed = AppUtil.convertDistance(speedUnit, 1, speed);
						if (speed <= 2.5)
						{
							result = (int) ((double) ((weightPounds * 0.57) * distancemiles));
						}
						else
						if (speed > 2.5)
						{
							result = (int) ((double) ((weightPounds * 0.49) * distancemiles));
						}
						break;
					}

					if (AppConfig.debug)
					{
						Log.d("MFC", "caloriesBasedOnDistance: formula: " + (exerciseId == 101 ? "Running: " : "Walking: ") + result);
					}
				}

				calories = result;
				caloriesView.setText(AppUtil.safeIntToString(calories));
			}
			else
			if (heartRateEnabled && measurementType == 4)
			{
				int result;
				// A started workout is required, because with startTime 0 the elapsed time would
				// be counted from boot. In that case the result is 0.
				if (startTime != 0)
				{
					final ExerciseInfo ei = summarizeDoubles(heartRates);
					final double averagePulse = AppUtil.stringToDouble(ei.getTitle());
					// 2.77777777777778e-7 is 1 / 3,600,000, which turns milliseconds into hours;
					// for example, 1,800,000 ms gives 0.5.
					final double duration = (double) ((SystemClock.elapsedRealtime() - startTime) * 2.77777777777778e-7);	//ms to hours
					double caloriesBasedOnHeartRate;

					// Dividing by 4.184 turns kilojoules into kilocalories, and × 60 scales the
					// per-minute rate to an hour. Example for sex 0, average pulse 150, weightKg
					// 70, height 180: -55.0969 + 94.635 + 13.916 + 36.306 = 89.76, divided by
					// 4.184 gives 21.45, times 60 gives about 1287, and times 0.5 hours gives
					// about 644.
					if (sex == 0)
					{
						//male
						caloriesBasedOnHeartRate = (((-55.0969 + (0.6309 * averagePulse) + (0.1988 * weightKg) + (0.2017 * height)) / 4.184) * 60 * duration);
					}
					else
					{
						caloriesBasedOnHeartRate = (((-20.4022 + (0.4472 * averagePulse) - (0.1263 * weightKg) + (0.074 * height)) / 4.184) * 60 * duration);
					}

					if (AppConfig.debug)
					{
						Log.d("MFC", "caloriesBasedOnHeartRate: " + AppUtil.roundToInt(caloriesBasedOnHeartRate));
					}
					// A negative estimate, which a low average pulse can produce, is clamped to 0.
					result = caloriesBasedOnHeartRate > 0 ? AppUtil.roundToInt(caloriesBasedOnHeartRate) : 0;
				}
				else
				{
					result = 0;
				}

				calories = result;
				caloriesView.setText(AppUtil.safeIntToString(calories));
			}
		}
		catch (Exception ex)
		{
			// Any exception here sets calories to 0 instead of propagating, so a failed update
			// shows up in the next call's return value.
			Log.e("MFC", "Exercise: updateCalories", ex);
			calories = 0;
		}

		return calories;
	}

	/**
	 * Returns the average as the title, the minimum as the value and the maximum as the unit, each
	 * rounded to one decimal. saveExercise copies unit, value and title into three consecutive
	 * reading fields. The method is synchronized on the activity, like summarizeIntegers, so two
	 * summaries never run at the same time. For an empty list the minimum stays Double.MAX_VALUE,
	 * so the value becomes an empty string while the maximum stays 0. Example: [120, 140, 130]
	 * gives title 130.0, value 120.0 and unit 140.0.
	 */
	private synchronized ExerciseInfo summarizeDoubles(ArrayList<Double> list)
	{
		double total = 0;
		double measurementMax = 0;
		double measurementMin = Double.MAX_VALUE;
		double measurementAverage = 0;

		for (double x: list)
		{
			total = total + x;
			measurementMax = Math.max(measurementMax, x);
			measurementMin = Math.min(measurementMin, x);
		}

		measurementAverage = total / list.size();

		final ExerciseInfo result = new ExerciseInfo(this, (byte) 0);
		result.setTitle(AppUtil.doubleToStringRounded(measurementAverage, 1));
		if (measurementMin == Double.MAX_VALUE)	//filter junk
		{
			result.setValue("");
		}
		else
		{
			result.setValue(AppUtil.doubleToStringRounded(measurementMin, 1));
		}
		result.setUnit(AppUtil.doubleToStringRounded(measurementMax, 1));

		return result;
	}

	/**
	 * Same summary as summarizeDoubles for integer samples. The loop variable unboxes and widens
	 * each Integer to double, so the average keeps its fraction: [800, 851] gives 825.5.
	 */
	private synchronized ExerciseInfo summarizeIntegers(final ArrayList<Integer> list)
	{
		double total = 0;
		double measurementMax = 0;
		double measurementMin = Double.MAX_VALUE;
		double measurementAverage = 0;

		for (double x: list)
		{
			total = total + x;
			measurementMax = Math.max(measurementMax, x);
			measurementMin = Math.min(measurementMin, x);
		}

		measurementAverage = total / list.size();

		final ExerciseInfo result = new ExerciseInfo(this, (byte) 0);
		result.setTitle(AppUtil.doubleToStringRounded(measurementAverage, 1));

		if (measurementMin == Double.MAX_VALUE)	//filter junk
		{
			result.setValue("");
		}
		else
		{
			result.setValue(AppUtil.doubleToStringRounded(measurementMin, 1));
		}
		result.setUnit(AppUtil.doubleToStringRounded(measurementMax, 1));

		return result;
	}

	/**
	 * @param distance always in meter
	 * @param unit 0=km, 1=mile
	 */
	private static String formatDistance(final double distance, final int unit)
	{
		// Example: 5000 m becomes about 5 km for unit 0 (5000 × 0.001) and 3.11 miles for unit 1
		// (5000 × 0.000621371192 = 3.107), rounded to two decimals by AppUtil.
		return AppUtil.doubleToStringRounded((unit == 0 ? (0.001 * distance) : (0.000621371192 * distance)), 2);
	}

	/**
	 * Fills the action-bar list navigation with the person's exercise names from getListItemNames,
	 * passing max (9), then restores the last chosen position from shared preferences. A stored
	 * position greater than the item count falls back to 0; for example, 7 with only 4 items
	 * selects the first entry. On any failure the first item is selected. onActivityResult calls
	 * this again after the exercise list screen returns (request 9).
	 */
	private void initExerciseSpinner()
	{
		final int max = 9;

		try
		{
			exerciseAdapter = new ArrayAdapter<String>(this,
					R.layout.sherlock_spinner_dropdown_item,
					dataStore.getListItemNames(personId, max));

			final String sharedPrefsName = "MyFitnessCompanionPrefs";
			final SharedPreferences prefs = getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
			int exercise = prefs.getInt("mfc.exercise.lastexercise", 0);

			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionBar.setListNavigationCallbacks(exerciseAdapter, this);

			//in case of n<pos => default to first
			if (exercise > actionBar.getNavigationItemCount())
			{
				exercise = 0;
			}

			actionBar.setSelectedNavigationItem(exercise);
		}
		catch (Exception ex)
		{
			Log.e("MFC", "Exercise: initialiseExercises", ex);
			actionBar.setSelectedNavigationItem(0);
		}
	}

	/**
	 * only executed on exercise spinner change
	 * @param workoutPosition selects the session settings of this exercise
	 */
	private void loadExercise(final int workoutPosition)
	{
		// Reloads everything that depends on the chosen exercise and current settings. It picks
		// the matching SessionSettings, derives the enabled flags from sensor states and the
		// workout monitor, and makes monitors 4, 6 and 5 active and continuous. It then requests
		// Bluetooth or GPS, reads the spoken-feedback and goal settings, and sets view visibility
		// to match. It is called from onResume, from the navigation callback and after the
		// settings screen returns (request 3), and it sets buttonsLocked to true on every call.
		workoutMonitor = dataStore.getMonitor2(9);

		goalDurationView.setText("");
		goalStepsView.setText("");
		goalDistanceView.setText("");
		goalCaloriesView.setText("");

		// Starts from the first stored settings, or from a new SessionSettings when none exist,
		// then switches to the entry whose id equals workoutPosition. If several entries share
		// that id, the last one wins.
		final List<SessionSettings> list_ss = dataStore.getListItems2(personId, 9);
		if (list_ss.size() > 0)
		{
			sessionSettings = list_ss.get(0);
		}
		else
		{
			sessionSettings = new SessionSettings(personId, 9);
		}
		for (SessionSettings ss : list_ss)
		{
			if (ss.getId() == workoutPosition)
			{
				sessionSettings = ss;
			}
		}

		exerciseNote = sessionSettings.getDetails();

		// Temperature, distance and speed all follow the one profile units value read in onResume,
		// so the three can never differ.
		final int units = this.units;
		temperatureUnit = units;
		distanceUnit = units;
		speedUnit = units;

		// Each sensor number is passed to DataStore.getSensor2 as it stands. Heart rate is enabled
		// when any of the seven listed sensors is active, and sensorsEnabled mirrors
		// heartRateEnabled.
		final boolean sensorEnabled = DataStore.getSensor2(0).isActive();
		distanceEnabled = sensorEnabled;
		speedEnabled = sensorEnabled;
		pedometerEnabled = sensorEnabled;
		stressEnabled = DataStore.getSensor2(19).isActive();
		temperatureEnabled = DataStore.getSensor2(1).isActive() || DataStore.getSensor2(19).isActive();
		respirationEnabled = temperatureEnabled;
		heartRateEnabled = DataStore.getSensor2(27).isActive() || DataStore.getSensor2(1).isActive() || DataStore.getSensor2(19).isActive() || DataStore.getSensor2(0).isActive() || DataStore.getSensor2(22).isActive() || DataStore.getSensor2(3).isActive() || DataStore.getSensor2(17).isActive();
		sensorsEnabled = heartRateEnabled;

		// Monitors 4, 6 and 5 are made active and continuous, with reminders off, while this
		// screen is used. onResume keeps copies taken before this change, and onPause writes those
		// copies back.
		MeasurementType _DataFlags = dataStore.getMonitor2(4);
		_DataFlags.setActive(true);
		_DataFlags.setContinuous(true);
		_DataFlags.setReminderActive(false);
		dataStore.putMonitor(_DataFlags, false);

		_DataFlags = dataStore.getMonitor2(6);
		_DataFlags.setActive(true);
		_DataFlags.setContinuous(true);
		_DataFlags.setReminderActive(false);
		dataStore.putMonitor(_DataFlags, false);

		_DataFlags = dataStore.getMonitor2(5);
		_DataFlags.setActive(true);
		_DataFlags.setContinuous(true);
		_DataFlags.setReminderActive(false);
		dataStore.putMonitor(_DataFlags, false);

		// If any sensor is enabled, it either broadcasts the sensor-monitoring action with monitor
		// 4, or asks the user to turn Bluetooth on through the system request screen when the
		// adapter is off.
		if (sensorsEnabled)
		{
			final boolean enabled = bluetoothAdapter.isEnabled();
			if (enabled)
			{
				final Intent intent = new Intent("com.talmeria.action.bluetooth.monitor.sensors");
				intent.putExtra("com.talmeria.activity.monitor", 4);
				sendBroadcast(intent);
			}
			else
			{
				startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
			}
		}

		// GPS has three outcomes. With location on, LocationTracker starts and speed, distance and
		// altitude are enabled. With location off, the location settings screen is opened once
		// (request 5, guarded by promptLocationSettings), and later calls turn gpsEnabled off.
		// With the GPS preference off, the tracker is stopped and altitude is disabled.
		gpsEnabled = workoutMonitor.isGpsActive();
		if (gpsEnabled)	//step 1 check enabled
		{
			if (isLocationEnabled() == true)
			{
				//system and user preference are enabled => enable distance, speed & altitude
				speedEnabled = true;
				distanceEnabled = true;
				altitudeEnabled = true;

				LocationTracker.start(getApplicationContext());
				LocationTracker.setListener(this);
			}
			else	//GPS is not enabled but should be => prompt
			{
				if (gpsEnabled)
				{
					if (promptLocationSettings)
					{
						promptLocationSettings = false;
						final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(intent, 5);
					}
					else	//returned from prompt
					{
						gpsEnabled = false;
					}
				}
			}
		}
		else	//gps preference is not enabled
		{
			LocationTracker.stop();
			LocationTracker.setListener(null);
			altitudeEnabled = false;
		}

		buttonsLocked = true;

		maxHeartRate = sessionSettings.getHeartRateMax();
		minHeartRate = sessionSettings.getHeartRateTarget();

		speedLabel.setText(speedUnit == 0 ? getString(R.string.unit_kmh).toUpperCase() : getString(R.string.unit_mph).toUpperCase());

		// The status icon starts as the pedometer icon when the pedometer is enabled and as GPS
		// off otherwise; updateDistance and the GPS callbacks replace it as data arrives.
		gpsStatusButton.setBackgroundResource(pedometerEnabled ? R.drawable.screen_pedometer_active : R.drawable.screen_gps_off);

		temperatureLabel.setText(temperatureUnit == 0 ? getString(R.string.unit_celcius).toUpperCase() : getString(R.string.unit_fahrenheit).toUpperCase());

		//spoken feedback settings
		speakTime = workoutMonitor.getSetting5().equalsIgnoreCase("true");
		speakTimeInterval = workoutMonitor.getUnit2();

		// Each spoken item pairs a flag, stored as a string and compared case-insensitively with
		// "true", with a tick interval. speakProgress speaks an item only if its flag is true and
		// its interval is above 0.
		speakDistance = workoutMonitor.getSetting6().equalsIgnoreCase("true");
		speakDistanceInterval = workoutMonitor.getUnit3();

		speakSpeed = workoutMonitor.getSetting7().equalsIgnoreCase("true");
		speakSpeedInterval = workoutMonitor.getUnit4();

		speakSteps = workoutMonitor.getSetting8().equalsIgnoreCase("true");
		speakStepsInterval = workoutMonitor.getUnit5();

		speakCalories = workoutMonitor.getSetting9().equalsIgnoreCase("true");
		speakCaloriesInterval = workoutMonitor.getUnit6();

		speakHeartRate = workoutMonitor.getSetting10().equalsIgnoreCase("true");
		speakHeartRateInterval = workoutMonitor.getUnit7();

		speakRespiration = workoutMonitor.getSetting11().equalsIgnoreCase("true");
		speakRespirationInterval = workoutMonitor.getUnit8();

		// When true, speakProgress mutes the music stream whenever at least one announcement was
		// spoken.
		muteMusic = workoutMonitor.getSetting12().equalsIgnoreCase("true");

		heartRateView.setVisibility(heartRateEnabled ? View.VISIBLE : View.INVISIBLE);		//hr
		heartRateLabel.setVisibility(heartRateEnabled ? View.VISIBLE : View.INVISIBLE);		//hr
		hrvView.setVisibility(stressEnabled ? View.VISIBLE : View.INVISIBLE);		//stress
		hrvLabel.setVisibility(stressEnabled ? View.VISIBLE : View.INVISIBLE);		//stress

		//stress or zone
		stressView.setVisibility((stressEnabled || heartRateEnabled) ? View.VISIBLE : View.INVISIBLE);
		stressLabel.setVisibility((stressEnabled || heartRateEnabled) ? View.VISIBLE : View.INVISIBLE);
		// The shared stress view is labeled stress when the stress sensor is enabled and workout
		// zone when only heart rate is; processReading rewrites this label for each reading.
		stressLabel.setText(stressEnabled ? getString(R.string.stress) : getString(R.string.workout_zone));

		temperatureView.setVisibility(temperatureEnabled ? View.VISIBLE : View.INVISIBLE);	//temp
		temperatureLabel.setVisibility(temperatureEnabled ? View.VISIBLE : View.INVISIBLE);	//temp

		respirationView.setVisibility(respirationEnabled ? View.VISIBLE : View.INVISIBLE);	//resp
		respirationLabel.setVisibility(respirationEnabled ? View.VISIBLE : View.INVISIBLE);	//resp

		speedView.setVisibility((pedometerEnabled || speedEnabled) ? View.VISIBLE : View.INVISIBLE);	//speed
		speedLabel.setVisibility((pedometerEnabled || speedEnabled) ? View.VISIBLE : View.INVISIBLE);	//speed label

		distanceView.setVisibility((pedometerEnabled || distanceEnabled) ? View.VISIBLE : View.INVISIBLE);	//distance
		distanceLabel.setVisibility((pedometerEnabled || distanceEnabled) ? View.VISIBLE : View.INVISIBLE);	//distance label
		// format_goals receives the measure name and a unit word chosen by distanceUnit: km or
		// mile for distance here, and meter or feet for altitude below.
		String distanceGoalText = String.format(getString(R.string.format_goals), getString(R.string.workout_distance), distanceUnit == 0 ? getString(R.string.unit_km) : getString(R.string.unit_mile));
		distanceLabel.setText(distanceGoalText);

		altitudeView.setVisibility(altitudeEnabled ? View.VISIBLE : View.INVISIBLE);	//altitude
		altitudeLabel.setVisibility(altitudeEnabled ? View.VISIBLE : View.INVISIBLE);	//altitude label

		String altitudeGoalText = String.format(getString(R.string.format_goals), getString(R.string.workout_altitude), distanceUnit == 0 ? getString(R.string.unit_meter) : getString(R.string.unit_feet));
		altitudeLabel.setText(altitudeGoalText);

		stepsLayout.setVisibility(pedometerEnabled ? View.VISIBLE : View.INVISIBLE); //steps

		// The GPS status icon stays visible while either GPS or the pedometer can supply distance.
		gpsStatusButton.setVisibility((!gpsEnabled && !pedometerEnabled) ? View.INVISIBLE : View.VISIBLE);	//gps status

		// The battery row stays hidden until processReading sees a battery level above 0.
		batteryLayout.setVisibility(View.GONE);

		// The note row appears only for a non-empty exercise note, the sensor row only when
		// sensors are enabled, and the movement row only when distance, speed or the pedometer is
		// on.
		final RelativeLayout llRow0 = (RelativeLayout) findViewById(R.id.exercise_row0_relativelayout);
		llRow0.setVisibility(exerciseNote != null && exerciseNote.length() > 0 ? View.VISIBLE : View.GONE);
		exerciseDetailView.setText(exerciseNote != null ? exerciseNote : "");

		final RelativeLayout llRow2 = (RelativeLayout) findViewById(R.id.exercise_row2_relativelayout);
		llRow2.setVisibility(sensorsEnabled ? View.VISIBLE : View.GONE);

		RelativeLayout userLL = (RelativeLayout) findViewById(R.id.exercise_row3_relativelayout);
		userLL.setVisibility((distanceEnabled || speedEnabled || pedometerEnabled) ? View.VISIBLE : View.GONE);

		//Display
		if (workoutMonitor.isScreenOn())
		{
			// onDestroy clears this flag again when the screen is destroyed.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		//=== profile data
		try
		{
			height = (int) dataStore.getProfile2().getHeight();
			sex = dataStore.getProfile2().getGender();

			// Weight is taken from the latest weight reading and converted to both kg and pounds,
			// so each formula in updateCalories can use its own unit. If that gives 0, the profile
			// weight in profile units is used instead, and a toast warns when that is also 0.
			final Reading weightReading = dataStore.getReading(0);	//weight
			weightKg = AppUtil.convertWeight(weightReading.getUnit1(), 0, AppUtil.stringToDouble(weightReading.getReading1())); //use latest value
			weightPounds = AppUtil.convertWeight(weightReading.getUnit1(), 1, AppUtil.stringToDouble(weightReading.getReading1())); //use latest value

			if (weightKg == 0)	//fall back to the profile weight
			{
				weightKg = AppUtil.convertWeight(this.units, 0, dataStore.getProfile2().getWeight());
				weightPounds = AppUtil.convertWeight(this.units, 1, dataStore.getProfile2().getWeight());
				if (weightKg == 0)
				{
					final String text = getString(R.string.calories_no_data);
					AppUtil.showToast(this, text);
				}
			}

			// Step length is read in profile units and turned into meters as strideLength;
			// processReading multiplies it by the step total and by 2.
			stepLength = AppUtil.stringToDouble(workoutMonitor.getSetting4());
			stepLengthUnit = this.units;
			strideLength = AppUtil.lengthToMeters(stepLengthUnit, (double) stepLength);
		}
		catch (Exception ex)
		{
			// After a failure here, height, weight and stride keep whatever values they had
			// before.
			Log.e("MFC", "Workout: initialiseCalories", ex);
		}

		// The duration goal is shown as minutes.
		durationGoal = sessionSettings.getDuration();
		stepsGoal = sessionSettings.getSteps();
		caloriesGoal = sessionSettings.getCalories();
		distanceGoalUnits = sessionSettings.getDistance();

		final RelativeLayout notifyLayout = (RelativeLayout) findViewById(R.id.exercise_row5_relativelayout);
		notifyLayout.setVisibility(sessionSettings.isActive() ? View.VISIBLE : View.GONE);

		final LinearLayout goalDurationLayout = (LinearLayout) findViewById(R.id.exercise_row5_goal_duration_linearlayout);
		goalDurationLayout.setVisibility(durationGoal > 0 ? View.VISIBLE : View.INVISIBLE);
		goalDurationView.setText(durationGoal + " " + getString(R.string.unit_minutes));

		final LinearLayout goalStepsLayout = (LinearLayout) findViewById(R.id.exercise_row5_goal_steps_linearlayout);
		goalStepsLayout.setVisibility(stepsGoal > 0 ? View.VISIBLE : View.INVISIBLE);
		goalStepsView.setText(AppUtil.safeIntToString(stepsGoal));

		final LinearLayout goalCaloriesLayout = (LinearLayout) findViewById(R.id.exercise_row5_goal_calories_linearlayout);
		goalCaloriesLayout.setVisibility(caloriesGoal > 0 ? View.VISIBLE : View.INVISIBLE);
		goalCaloriesView.setText(AppUtil.safeIntToString(caloriesGoal));

		final LinearLayout goalDistanceLayout = (LinearLayout) findViewById(R.id.exercise_row5_goal_distance_linearlayout);
		goalDistanceLayout.setVisibility(distanceGoalUnits > 0 ? View.VISIBLE : View.INVISIBLE);
		// distanceGoal is stored in meters so checkGoals can compare it with distance: 5 km
		// becomes 5000, and 3 miles become 3 × 1609.344 = 4828.032.
		if (distanceUnit == 0)
		{
			distanceGoal = distanceGoalUnits * 1000;
			goalDistanceView.setText(distanceGoalUnits + " " + getString(R.string.unit_km));
		}
		else
		{
			distanceGoal = distanceGoalUnits * 1609.344;
			goalDistanceView.setText(distanceGoalUnits + " " + getString(R.string.unit_mile));
		}

		//==== just once (on the first occurrence of this screen)
		final String sharedPrefsName = "MyFitnessCompanionPrefs";
		// The once-flag is committed before either screen opens, so the settings and profile
		// screens only appear on the very first load. The settings screen also needs the
		// per-person monitor key to be missing or true, and it returns through request 3, which
		// reloads this exercise.
		final SharedPreferences prefs = getSharedPreferences(sharedPrefsName, MODE_PRIVATE);
		final String key = "com.talmeria.show.exercise.settings.once";
		boolean _key = prefs.getBoolean(key, false);
		if (!_key)
		{
			final SharedPreferences.Editor editor = getSharedPreferences(sharedPrefsName, MODE_PRIVATE).edit();
			editor.putBoolean(key, true);
			editor.commit();

			//first time with default values => prompt settings
			final int monitor = 9;
			final String monitorKey = "com.talmeria.activity.monitor" + monitor + dataStore.getProfile2().getPersonId();
			boolean firstTime = getSharedPreferences(sharedPrefsName, MODE_PRIVATE).getBoolean(monitorKey, true);
			if (firstTime)
			{
				final Intent intent = new Intent(this, SettingMonitor.class);
				intent.putExtra("com.talmeria.activity.monitor", monitor);
				intent.putExtra("com.talmeria.exercise.configuration", true);
				intent.putExtra("com.talmeria.activity.monitor.firsttime", firstTime);
				startActivityForResult(intent, 3);
			}

			final Intent intent = new Intent(this, UserProfile.class);
			intent.putExtra("com.talmeria.personid", dataStore.getProfile2().getPersonId());
			intent.putExtra(Intent.ACTION_EDIT, true);
			startActivity(intent);
		}
	}

	void setReadingPending()
	{
		readingPending = true;
	}

	/**
	 * @param skipReview true = finish right away, false = show the measurement screen
	 */
	final void saveExercise(final String workoutDescription, final long iDuration, final int pauses, final boolean skipReview)
	{
		// Builds one Reading for the finished workout from the summaries of each enabled sample
		// list, the pause, step, calorie and duration totals, the formatted distance and the
		// session goals. It then stores the workout monitor and sends an analytics event. With
		// skipReview the activity finishes without passing the reading on. Otherwise the reading
		// goes to the Measurement screen under request 1, and it is saved only when
		// onActivityResult receives it back. Any exception is logged, and then neither of those
		// happens.
		try
		{
			Reading reading = new Reading();
			reading.setPersonId(personId);
			reading.setMonitorId(5);

			reading.setDateTime(Calendar.getInstance());
			reading.setManual(false);

			reading.setAnswer2(getString(R.string.measurement_is_automatic));
			reading.setAnswer1(getString(R.string.server_mfc));
			reading.setUnit1(units);
			// Answer4 stores the description's position in the exercise adapter, which is -1 when
			// the adapter does not contain it.
			reading.setAnswer4(AppUtil.safeIntToString(exerciseAdapter.getPosition(workoutDescription)));	//workout description
			reading.setMonitorId(9);
			reading.setNote(workoutDescription);

			reading.setBioData(bioReadings);

			if (heartRateEnabled)
			{
				// Each summary's unit, value and title are its max, min and average. Heart rate,
				// intervals and stress write getDisplayTitle, while respiration, temperature and
				// speed write getTitle.
				ExerciseInfo ei = summarizeDoubles(heartRates);
				reading.setReading2(ei.getUnit());
				reading.setReading3(ei.getValue());
				reading.setReading4(ei.getDisplayTitle());

				ei = summarizeIntegers(intervalSamples);
				reading.setQuestion4(ei.getUnit());
				reading.setQuestion5(ei.getValue());
				reading.setQuestion6(ei.getDisplayTitle());
			}

			if (stressEnabled)
			{
				final ExerciseInfo ei = summarizeDoubles(stressValues);
				reading.setQuestion1(ei.getUnit());
				reading.setQuestion2(ei.getValue());
				reading.setQuestion3(ei.getDisplayTitle());
			}

			if (respirationEnabled)
			{
				final ExerciseInfo ei = summarizeDoubles(respirationRates);
				reading.setReading5(ei.getUnit());
				reading.setReading6(ei.getValue());
				reading.setReading7(ei.getDisplayTitle());
			}

			if (temperatureEnabled)
			{
				ExerciseInfo ei = summarizeDoubles(temperatures);
				reading.setReading8(ei.getUnit());
				reading.setReading9(ei.getValue());
				reading.setReading10(ei.getTitle());
			}

			if (speedEnabled)
			{
				ExerciseInfo ei = summarizeDoubles(speeds);
				reading.setReading11(ei.getUnit());
				reading.setReading12(ei.getValue());
				reading.setReading13(ei.getTitle());	//average

				reading.setUnit2(speedUnit);	//spec. unit
			}

			reading.setReading14(AppUtil.safeIntToString(pauses));
			reading.setReading15(AppUtil.safeIntToString(steps));
			// Calories are recomputed with force so the stored value reflects the end of the
			// workout, not a throttled cached value. The type passed is the one whose formula the
			// current heart-rate state allows.
			reading.setReading1(AppUtil.safeIntToString(updateCalories(!heartRateEnabled ? 27 : 4, true)));
			reading.setReading16(Long.toString(iDuration));

			String _unit;
			if (distanceUnit == 0)
			{
				_unit = getString(R.string.unit_km);
			}
			else
			{
				_unit = getString(R.string.unit_mile);
			}
			// The distance text is built even when distance is disabled, because the distance goal
			// below reuses the unit word _unit.
			final String distanceText = formatDistance(distance, distanceUnit) + " " + _unit;

			if (distanceEnabled)
			{
				reading.setUnit3(distanceUnit);	//spec. unit
				reading.setReading17(distanceText);	//display unit
			}

			if (sessionSettings.getDuration() > 0)
			{
				reading.setReading18("" + sessionSettings.getDuration() + " " + getString(R.string.unit_minutes));
			}
			if (sessionSettings.getDistance() > 0)
			{
				reading.setReading19("" + sessionSettings.getDistance() + " " + _unit);
			}
			if (sessionSettings.getSteps() > 0)
			{
				reading.setReading20("" + sessionSettings.getSteps() + " " + getString(R.string.steps));
			}

			workoutMonitor.setUnit1(units);
			workoutMonitor.setActive(true);
			dataStore.putMonitor(workoutMonitor, true);

			// The analytics value is the number of whole minutes since startTime, parsed back from
			// the string that elapsedMinutes returns.
			tracker.send(
					MapBuilder.createEvent("Reading", "Exercise", workoutDescription, Long.valueOf(AppUtil.stringToInt(elapsedMinutes()))).build()
					);

			if (skipReview)
			{
				finish();
			}
			else
			{
				final Intent mintent = new Intent(this, Measurement.class);
				mintent.putExtra("com.talmeria.activity.monitor", reading.getMonitorId());
				mintent.putExtra("com.talmeria.action.reading.manual", 1);
				mintent.putExtra("com.talmeria.action.reading", reading);
				startActivityForResult(mintent, 1);
			}
		}
		catch (Exception ex)
		{
			Log.e("MFC", "Exercise: exercisemarker(): ", ex);
		}
	}

	int forceCalorieUpdate(final int measurementType)
	{
		return updateCalories(measurementType, true);
	}

	/**
	 * Takes the larger of the pedometer and GPS meters. For example, 1400 m from steps against
	 * 1250 m from GPS shows about 1.4 km, switches the icon to the pedometer and hides the
	 * altitude row. A distance of 0 leaves the view and the icon unchanged.
	 */
	final void updateDistance()
	{
		if (distanceEnabled)
		{
			distance = pedometerDistance > gpsDistance ? pedometerDistance : gpsDistance;	//use the larger of pedometer and gps

			if (distance > 0)
			{
				distanceView.setText(formatDistance(distance, distanceUnit));

				if (pedometerDistance > gpsDistance)	//update pedometer icon
				{
					gpsStatusButton.setBackgroundResource(R.drawable.screen_pedometer_active);
					altitudeLayout.setVisibility(View.GONE);
				}
				else
				{
					gpsStatusButton.setBackgroundResource(R.drawable.screen_gps_found);
				}
			}
		}
	}

	/**
	 * Applies one sensor reading to the views and the running totals: battery, temperature, heart
	 * rate with HRV and zone or stress text, respiration and pedometer steps, followed by distance
	 * and a throttled calorie update. The temperature, heart-rate and respiration blocks also run
	 * for monitor ids 5, 4 and 6 respectively, even when their feature is off.
	 */
	void processReading(final Reading newReading)
	{
		if (sensorsEnabled)
		{
			final int battery = AppUtil.stringToInt(newReading.getBatteryLevel());
			batteryLayout.setVisibility(battery > 0 ? View.VISIBLE : View.GONE);
			// Level buckets: below 5, up to 10, 25, 50 and 75, and above 75. For example, 30
			// selects screen_battery_3 and 80 selects screen_battery_5. A level of 0 hides the row
			// but still selects the lowest icon.
			if (battery < 5)
			{
				batteryStatusButton.setBackgroundResource(R.drawable.screen_battery_0);
			}
			else if (battery <= 10)
			{
				batteryStatusButton.setBackgroundResource(R.drawable.screen_battery_1);
			}
			else if (battery <= 25)
			{
				batteryStatusButton.setBackgroundResource(R.drawable.screen_battery_2);
			}
			else if (battery <= 50)
			{
				batteryStatusButton.setBackgroundResource(R.drawable.screen_battery_3);
			}
			else if (battery <= 75)
			{
				batteryStatusButton.setBackgroundResource(R.drawable.screen_battery_4);
			}
			else
			{
				batteryStatusButton.setBackgroundResource(R.drawable.screen_battery_5);
			}
			batteryView.setText(battery + "%");
		}

		if (temperatureEnabled || newReading.getMonitorId() == 5)
		{
			// Reading1 is converted from the reading's own unit into the profile units, and the
			// view is left blank unless the result is positive.
			temperature = AppUtil.stringToDouble(newReading.getReading1());
			temperature = AppUtil.convertTemperature(newReading.getUnit1(), units, temperature);
			temperatureView.setText(temperature > 0 ? AppUtil.doubleToStringRounded(temperature, 1) : "");
		}

		if (heartRateEnabled || newReading.getMonitorId() == 4)
		{
			heartRate = AppUtil.stringToInt(newReading.getReading2());
			hrv = AppUtil.stringToInt(newReading.getReading5());
			beatIntervals = newReading.getRrIntervals();
			heartRateView.setText(heartRate > 0 ? newReading.getReading2() : "");
			hrvView.setText(newReading.getReading5());

			// With stress data (reading5 positive), the view shows stress. When a pulse is also
			// present, it shows zone and stress on two lines and hides the steps row.
			if (stressEnabled && AppUtil.stringToDouble(newReading.getReading5()) > 0)
			{
				stressLabel.setText(getString(R.string.stress));
				stressView.setText(newReading.getQuestion7());

				if (heartRate > 0)
				{
					stepsLayout.setVisibility(View.GONE);
					stressLabel.setText(getString(R.string.workout_zone) + " / " + getString(R.string.stress));
					stressView.setText(newReading.getQuestion8() + "\n" + newReading.getQuestion7());
				}
			}
			else if (heartRateEnabled && heartRate > 0)
			{
				stressLabel.setText(getString(R.string.workout_zone));
				stressView.setText(newReading.getQuestion8());
			}
		}

		if (respirationEnabled || newReading.getMonitorId() == 6)
		{
			respiration = AppUtil.stringToDouble(newReading.getReading3());
			respirationView.setText(respiration > 0 ? newReading.getReading3() : "");
		}

		if (pedometerEnabled)
		{
			// Reading15 is added to the running step total. Example: strideLength 0.7 m and 1000
			// total steps give pedometerDistance 0.7 × 1000 × 2 = 1400 m.
			steps += AppUtil.stringToInt(newReading.getReading15());
			pedometerDistance = strideLength * steps * 2.0;
			updateDistance();
			// Reading1 is converted from unit 0 to speedUnit, but it is shown only while the
			// pedometer distance leads, so the GPS speed stays on screen while GPS is ahead.
			currentSpeed = AppUtil.convertDistance(0, speedUnit, AppUtil.stringToDouble(newReading.getReading1()));
			if (pedometerDistance > gpsDistance)
			{
				updateSpeed();
			}
			stepsView.setText(AppUtil.safeIntToString(steps));
		}

		// The reading's monitor id is used as the calorie type, so only id 27 or id 4, combined
		// with the matching heart-rate state, can change the calories.
		updateDistance();
		updateCalories(newReading.getMonitorId(), false);

		if (readingPending)
		{
			readingPending = false;
		}
	}

	final void updateSpeed()
	{
		if (speedEnabled)
		{
			speedView.setText(AppUtil.formatOneDecimal(currentSpeed));
		}
	}

	/**
	 * Outside the running and paused states, it passes an empty text to the speaker with the
	 * interrupt flag set and then finishes. During a workout it asks for confirmation first, and
	 * only the yes button's AbortDialogListener acts on the answer.
	 */
	private void confirmAbort()
	{
		if (workoutState != runningState && workoutState != pausedState)
		{
			speaker.speak("", soundToggleOff, true);
			finish();
		}
		else
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.menu_exercise);
			builder.setTitle(R.string.workout_abort);
			builder.setMessage(R.string.workout_stop_msg);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.yes, new AbortDialogListener(this));
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		}
	}

	/**
	 * timer is set to null after cancel, so a second call, such as from onDestroy after
	 * stopExercise, skips it. A cancelled Timer cannot be scheduled again, which is why onStart
	 * always creates a new one.
	 */
	private void stopTimers()
	{
		chronometer.stop();
		stopService(new Intent(this, WorkoutService.class));
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Sets workoutActive, clears every sample list and the step and distance totals, re-arms the
	 * three goal announcements, resets the Zephyr parser's time base and puts dashes into the live
	 * views. lastLocation is set to null so the first fix of the new workout adds no distance from
	 * the previous position.
	 */
	private void resetWorkoutData()
	{
		workoutActive = true;

		heartRates.clear();
		stressValues.clear();
		intervalSamples.clear();
		respirationRates.clear();
		temperatures.clear();
		speeds.clear();
		bioReadings.clear();

		steps = 0;

		ZephyrHxMParser.resetTimeBase();

		distance = 0;
		gpsDistance = 0;
		pedometerDistance = 0;
		lastLocation = null;
		distanceGoalPending = true;
		stepsGoalPending = true;
		durationGoalPending = true;

		caloriesView.setText("--");
		speedView.setText("--");
		distanceView.setText("--");
		altitudeView.setText("--");
		stepsView.setText("--");

		stressView.setText("--");
	}

	/**
	 * Only for paid licenses, and only when sound is on or the workout is running, this speaks
	 * each enabled item whose interval divides speakTick. If muteMusic is set and something was
	 * spoken, the music stream is muted and a thread running UnmuteRunnable is started.
	 */
	void speakProgress()
	{
		if (!AppConfig.freeLicense && (soundToggleOff || workoutState == runningState))
		{
			spokenCount = 0;
			if (speakTime && speakTimeInterval > 0 && speakTick % speakTimeInterval == 0)
			{
				spokenCount += speaker.speak(getElapsedTimeText(), true, false);
			}
			if (speakCalories && speakCaloriesInterval > 0 && speakTick % speakCaloriesInterval == 0)
			{
				spokenCount += speaker.speak(calories + " " + getString(R.string.audio_calories), true, false);
			}
			if (distanceEnabled && speakDistance && speakDistanceInterval > 0 && speakTick % speakDistanceInterval == 0)
			{
				String text = "";
				switch (distanceUnit)
				{
				// Metric: 2345 m is spoken as 2 km, 345 meters, and 850 m as 850 meters. The
				// kilometer form needs more than 1000 m, so exactly 1000 m is spoken as meters.
				case 0:
					{
						final int meters = (int) Math.round(distance);
						if (distance > 1000.0)
						{
							final int kilometers = (int) (meters / 1000.0);
							text = kilometers + " " + getString(R.string.unit_speak_km) + ", " + (meters - kilometers * 1000) + "  " + getString(R.string.unit_speak_meters);
							break;
						}
						text = meters + "  " + getString(R.string.unit_speak_meters);
						break;
					}
				case 1:
					{
						// Imperial: meters are converted to yards (× 1.0936133), so 3000 m gives
						// 3281 yards, which is spoken as 1 mile, 1521 yards.
						final int yards = (int) Math.round(distance * 1.0936133);
						if (yards > 1760)
						{
							final int miles = (int) (yards / 1760.0);
							text = miles + " " + getString(R.string.unit_speak_miles) + ", " + (yards - miles * 1760) + "  " + getString(R.string.unit_speak_yards);
							break;
						}
						text = yards + "  " + getString(R.string.unit_speak_yards);
						break;
					}
				default:
					break;
				}
				spokenCount += speaker.speak(text, true, false);
			}
			if (pedometerEnabled && speakSteps && speakStepsInterval > 0 && speakTick % speakStepsInterval == 0)
			{
				spokenCount += speaker.speak(steps + " " + getString(R.string.workout_steps), true, false);
			}
			if (speedEnabled && speakSpeed && speakSpeedInterval > 0 && speakTick % speakSpeedInterval == 0)
			{
				final String unit = speedUnit == 0 ? getString(R.string.unit_speak_kmh) : getString(R.string.unit_speak_mph);
				final String speed = AppUtil.doubleToStringRounded(currentSpeed, 1);
				spokenCount += speaker.speak(speed + " " + unit, true, false);
			}
			if (heartRateEnabled && speakHeartRate && speakHeartRateInterval > 0 && speakTick % speakHeartRateInterval == 0)
			{
				// The max warning needs a set maximum; the min warning needs a set minimum and a
				// pulse above 0. Any other pulse, including 0, is spoken as a plain pulse value.
				if (heartRate > maxHeartRate && maxHeartRate > 0)
				{
					spokenCount += speaker.speak((int) heartRate + " " + getString(R.string.workout_max_heartrate), true, false);
				}
				else if (heartRate > 0 && heartRate < minHeartRate && minHeartRate > 0)
				{
					spokenCount += speaker.speak((int) heartRate + " " + getString(R.string.workout_min_heartrate), true, false);
				}
				else
				{
					spokenCount += speaker.speak((int) heartRate + " " + getString(R.string.unit_speak_pulse), true, false);
				}
			}
			if (respirationEnabled && speakRespiration && speakRespirationInterval > 0 && speakTick % speakRespirationInterval == 0)
			{
				speaker.speak((int) respiration + " " + getString(R.string.unit_speak_respiration), true, false);
			}
			if (muteMusic && spokenCount > 0)
			{
				//mute the music stream while speaking
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
				new Thread(new UnmuteRunnable(this)).start();
			}
		}
	}

	/**
	 * Whole minutes since startTime, truncated. Example: 754,000 ms gives 754 s × 0.0166666667 =
	 * 12.57, which is returned as "12".
	 */
	private String elapsedMinutes()
	{
		String minutes;
		try
		{
			minutes = AppUtil.safeIntToString((int) ((SystemClock.elapsedRealtime() - startTime) / 1000.0 * 0.0166666667));
		}
		catch (Exception ex)
		{
			Log.e("MFC", "convertToMinutes: ", ex);
			minutes = "0";
		}

		return minutes;
	}

	/**
	 * Each goal needs a meaningful target before it can fire: at least 100 m for distance, at
	 * least 10 for steps and above 0 minutes for duration. For example, a 30-minute goal fires
	 * once 1800 elapsed seconds give 30.0 minutes. Elapsed time is measured from startTime, so
	 * paused time counts toward it. Failures are logged with their message only.
	 */
	void checkGoals()
	{
		try
		{
			//"991" in the messages is replaced by the user's name
			if (distance >= distanceGoal && distanceGoal >= 100.0 && distanceGoalPending)
			{
				distanceGoalPending = false;
				final String text = getString(R.string.workout_reached_distance_goal);
				speaker.speak(text.replace("991", dataStore.getProfile2().getName()), soundToggleOff);
			}
			if (steps >= stepsGoal && stepsGoal >= 10 && stepsGoalPending)
			{
				stepsGoalPending = false;
				final String text = getString(R.string.workout_reached_steps_goal);
				speaker.speak(text.replace("991", dataStore.getProfile2().getName()), soundToggleOff);
			}
			if ((SystemClock.elapsedRealtime() - startTime) / 1000L * 0.0166666667 >= durationGoal && durationGoal > 0
					&& durationGoalPending)
			{
				durationGoalPending = false;
				final String text = getString(R.string.workout_reached_duration_goal);
				speaker.speak(text.replace("991", dataStore.getProfile2().getName()), soundToggleOff);
			}
		}
		catch (Exception ex)
		{
			Log.e("MFC", "Workout: achievedGoals: " + ex.getMessage());
		}
	}

	/**
	 * Reads the chronometer's displayed text rather than startTime, so paused time is excluded.
	 * "12:05" becomes 12 minutes and 5 seconds, and "1:00:00" becomes 1 hour 0 minutes. Singular
	 * words are used only for exactly 1, and seconds are left out when they are 0. On any failure
	 * a fixed English message is returned.
	 */
	final String getElapsedTimeText()
	{
		try
		{
			Chronometer chronometer = (Chronometer) findViewById(R.id.exercise_chronometer);
			String elapsedTime = chronometer.getText().toString();

			final String[] elapsedArray = elapsedTime.split(":");

			int h = 0;
			int m = 0;
			int s = 0;

			if (elapsedArray.length == 1)
			{
				m = AppUtil.stringToInt(elapsedArray[0]);
			}
			else
			if (elapsedArray.length == 2)
			{
				m = AppUtil.stringToInt(elapsedArray[0]);
				s = AppUtil.stringToInt(elapsedArray[1]);
			}
			else
			if (elapsedArray.length == 3)
			{
				h = AppUtil.stringToInt(elapsedArray[0]);
				m = AppUtil.stringToInt(elapsedArray[1]);
				s = AppUtil.stringToInt(elapsedArray[2]);
			}

			String hText, mText, sText;
			if (h == 1)
			{
				hText = getString(R.string.hour);
			}
			else
			{
				hText = getString(R.string.hours);
			}

			if (m == 1)
			{
				mText = getString(R.string.minute);
			}
			else
			{
				mText = getString(R.string.minutes);
			}
			if (s == 1)
			{
				sText = getString(R.string.second);
			}
			else
			{
				sText = getString(R.string.seconds);
			}

			if (h == 0)
			{
				if (s == 0)
				{
					return "" + m + " " + mText;
				}
				return "" + m + " " + mText + " " + s + sText;
			}

			if (s == 0)
			{
				return "" + h + " " + hText + " " + m + " " + mText;
			}
			return "" + h + " " + hText + " " + m + " " + mText + " " + s + "  " + sText;
		}
		catch (Exception ex)
		{
			Log.e("MFC", "speakTimeElapsed(): ", ex);
		}
		return "can not determine time";
	}

	/**
	 * Creates the thread only once. It is started only when it is not alive and workoutActive is
	 * true, which resetWorkoutData sets.
	 */
	void startBackgroundThread()
	{
		if (backgroundThread == null)
		{
			backgroundThread = new Thread(new MonitorRunnable(this));
		}
		if (!backgroundThread.isAlive() && workoutActive)
		{
			backgroundThread.start();
		}
	}

	/**
	 * Each provider query has its own try block, so an exception from one leaves that flag false.
	 * The returned value follows the GPS provider alone.
	 */
	private boolean isLocationEnabled()
	{
		boolean gpsEnabled = false;
		boolean networkEnabled = false;

		final LocationManager loc_mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		try {
			gpsEnabled = loc_mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {}

		try {
			networkEnabled = loc_mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {}

		return (gpsEnabled || (gpsEnabled && networkEnabled));
	}

	/**
	 * Dispatches on request codes. 5 is the location settings screen and is handled only for a
	 * cancelled result. 3 reloads the current exercise after the settings screen, and 9 rebuilds
	 * the exercise list. 1 is the Measurement review: returned data is saved, broadcast as
	 * processed and confirmed with a toast, while no data reopens the review with a newly built
	 * reading.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 5 && resultCode == RESULT_CANCELED)	//returned from location settings
		{
			final String s = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

			// Any non-empty list of allowed providers counts here, so turning on only network
			// location also starts the tracker.
			if (!s.equalsIgnoreCase(""))	//a provider was enabled in the prompt
			{
				LocationTracker.start(this);
				LocationTracker.setListener(this);
				gpsEnabled = true;
			}
			else
			{
				gpsEnabled = false;
				LocationTracker.stop();
				LocationTracker.setListener(null);
				altitudeEnabled = false;
			}
		}
		else
		if (requestCode == 3)
		{
			loadExercise(exerciseId);
		}
		else
		if (requestCode == 9)
		{
			initExerciseSpinner();
		}
		else
		if (requestCode == 1)
		{
			if (data != null)
			{
				final Reading reading = (Reading) data.getSerializableExtra("com.talmeria.action.reading");
				final boolean saved = dataStore.putReadingAndSave(reading);

				final Intent aintent = new Intent();
				aintent.setAction("com.talmeria.action.reading.processed");
				aintent.putExtra("com.talmeria.action.reading.processed", reading);
				sendBroadcast(aintent);

				final String text = saved ? getString(R.string.measurement_succesfully_recorded) : getString(R.string.measurement_not_recorded);
				AppUtil.showToast(this, text);
			}
			else	//cancelled => nothing was saved, show the measurement screen again
			{
				Log.e("MFC", "Exercise: error on trying to save. redo");
				// The duration is recomputed from startTime at this moment, in whole seconds.
				long measurementTime = (long) ((SystemClock.elapsedRealtime() - startTime) / 1000.0);
				saveExercise(workoutName, measurementTime, this.pauseCount, false);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		confirmAbort();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// A checked toggle mutes the voice; unchecked (the start state) lets it speak.
		soundToggleOff = !buttonView.isChecked();
		speaker.setEnabled(soundToggleOff);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		AppUtil.updateLocale2(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			// The theme has to be set before super.onCreate and setContentView so that the
			// inflated views use it.
			setTheme(R.style.MFC_Theme);
			super.onCreate(savedInstanceState);

			dataStore = DataStore.getInstance(this);
			personId = dataStore.getProfile2().getPersonId();

			setContentView(R.layout.exercise);

			speaker = Speaker.getInstance(this);

			tracker = EasyTracker.getInstance(this);

			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			heartRates = new ArrayList<Double>();
			stressValues = new ArrayList<Double>();
			intervalSamples = new ArrayList<Integer>();
			respirationRates = new ArrayList<Double>();
			temperatures = new ArrayList<Double>();
			speeds = new ArrayList<Double>();
			bioReadings = new ArrayList<BioReading>();

			// 108 is the starting exercise id until onNavigationItemSelected replaces it with the
			// chosen item's id; onResume loads the exercise with whichever value is current.
			exerciseId = 108;

			locationTracker = new LocationTracker();
			// Allows the one location-settings prompt in loadExercise, which then sets this to
			// false.
			promptLocationSettings = true;
			gpsEnabled = true;
			soundToggleOff = true;
			readingPending = false;

			try
			{
				//actionbar
				actionBar = getSherlock().getActionBar();
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(false);

				//buttons
				startButton = (Button) findViewById(R.id.exercise_start);
				stopButton = (Button) findViewById(R.id.exercise_stop);
				soundToggle = (ToggleButton) findViewById(R.id.exercise_sound);
				gpsStatusButton = (ImageButton) findViewById(R.id.exercise_gps_status);
				batteryStatusButton = (ImageButton) findViewById(R.id.exercise_battery_status);
				batteryView = (TextView) findViewById(R.id.exercise_battery);
				chronometer = (Chronometer) findViewById(R.id.exercise_chronometer);

				exerciseDetailView = (TextView) findViewById(R.id.exercise_exercisedetail_textview);

				heartRateView = (TextView) findViewById(R.id.exercise_heartrate);
				heartRateLabel = (TextView) findViewById(R.id.exercise_bpmLbl);
				hrvView = (TextView) findViewById(R.id.exercise_hrv);
				hrvLabel = (TextView) findViewById(R.id.exercise_hrvLbl);
				stressView = (TextView) findViewById(R.id.exercise_stress);
				stressLabel = (TextView) findViewById(R.id.exercise_stressLbl);
				respirationLabel = (TextView) findViewById(R.id.exercise_respLbl);
				respirationView = (TextView) findViewById(R.id.exercise_respiration);
				temperatureLabel = (TextView) findViewById(R.id.exercise_tempLbl);
				speedLabel = (TextView) findViewById(R.id.exercise_speedLbl);
				distanceLabel = (TextView) findViewById(R.id.exercise_distanceLbl);
				altitudeLabel = (TextView) findViewById(R.id.exercise_altitudeLbl);
				stepsLabel = (TextView) findViewById(R.id.exercise_stepsLbl);

				temperatureView = (TextView) findViewById(R.id.exercise_temperature);
				speedView = (TextView) findViewById(R.id.exercise_speed);

				distanceView = (TextView) findViewById(R.id.exercise_distance);
				altitudeView = (TextView) findViewById(R.id.exercise_altitude);
				stepsView = (TextView) findViewById(R.id.exercise_steps);

				caloriesLabel = (TextView) findViewById(R.id.exercise_calLbl);
				caloriesView = (TextView) findViewById(R.id.exercise_calories);

				goalCaloriesView = (TextView) findViewById(R.id.exercise_goal_calories);
				goalDurationView = (TextView) findViewById(R.id.exercise_goal_duration);
				goalDistanceView = (TextView) findViewById(R.id.exercise_goal_distance);
				goalStepsView = (TextView) findViewById(R.id.exercise_goal_steps);

				batteryLayout = (LinearLayout) findViewById(R.id.exercise_row2_battery_linearlayout);
				altitudeLayout = (LinearLayout) findViewById(R.id.exercise_row3_altitude_linearlayout);
				stepsLayout = (LinearLayout) findViewById(R.id.exercise_row4_steps_linearlayout);

				//setup screen
				startButton.getBackground().setColorFilter(Color.parseColor("#00ff00"), PorterDuff.Mode.DARKEN);
				stopButton.getBackground().setColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.DARKEN);
				stopButton.setEnabled(false);

				//sound
				soundToggle.setOnCheckedChangeListener(this);

				// Runs inside the same try as the view lookups, so a failure here is logged and
				// the rest of onCreate continues.
				initExerciseSpinner();
			}
			catch (Exception ex)
			{
				Log.e("MFC", "Workout:setupScreen", ex);
			}

			// The speaker's audio mode is set to 0 here and to 3 in onDestroy; both values are
			// passed to Speaker unchanged.
			speaker.setAudioMode(0);

			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// The headset profile proxy needs API level 11 (0x0B), where
			// BluetoothAdapter.getProfileProxy exists; ProfileServiceListener receives the proxy
			// when it connects.
			if (Build.VERSION.SDK_INT >= 0x0B)
			{
				profileListener = new ProfileServiceListener(this);
				bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);
				headsetConnected = false;
			}

			// The same receiver is registered here for headset events and again in onResume for
			// reading events; the single unregisterReceiver call in onDestroy removes it from all
			// of its filters.
			registerReceiver(readingReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
			registerReceiver(readingReceiver, new IntentFilter("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED"));

			//ads - layout
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.ad_layout);

			// Free licenses show an AdView with an animated fallback image that can be clicked;
			// onReceiveAd and onFailedToReceiveAd switch between the two.
			if (AppConfig.freeLicense)
			{
				adReceived = false;

				adView = new AdView(this, AdSize.a, "YOUR_ADMOB_PUBLISHER_ID");
				adView.setAdListener(this);
				AdRequest adRequest = new AdRequest();
				adView.loadAd(adRequest);
				layout.addView(adView);

				adImage = (ImageView) findViewById(R.id.ad_imageview);
				adImage.setImageResource(R.anim.mfc_ad);
				adAnimation = (AnimationDrawable) adImage.getDrawable();
				adAnimation.start();
				adImage.setOnClickListener(new AdClickListener(this));
			}
			else
			{
				layout.setVisibility(View.GONE);
			}
		}
		catch (Exception ex)
		{
			Log.e("MFC", "WorkOut: onCreate()", ex);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Menu ids 99 (music), 1 (history), 2 (user profile), 4 (exercise list) and 3 (settings)
		// are the ones handled in onOptionsItemSelected.
		MenuItem mi = menu.add(0, 99, 0, R.string.music);
		mi.setIcon(R.drawable.menu_headphones);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu sub = menu.addSubMenu(R.string.workout_exercise);
		sub.add(0, 1, 0, R.string.history);

		sub.add(0, 2, 0, R.string.setting_user);
		sub.add(0, 4, 0, R.string.exercises);
		sub.add(0, 3, 0, R.string.settings);

		MenuItem subMenuItem = sub.getItem();
		subMenuItem.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_light);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		// All cleanup runs inside one try block, so an exception in an early step skips the later
		// ones. The speaker is disabled first so nothing is announced while tracking and timers
		// shut down.
		super.onDestroy();
		try
		{
			AppUtil.cleanup(this);

			speaker.setEnabled(false);		//don't speak if we stop this activity

			if (locationTracker != null)
			{
				LocationTracker.stop();
				LocationTracker.setListener(null);
				locationTracker = null;
			}

			stopTimers();

			workoutActive = false;

			unregisterReceiver(readingReceiver);

			if (adView != null)
			{
				adView.a();
			}

			speaker.setAudioMode(3);

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch (Exception ex)
		{
			Log.e("MFC", "WorkOut:onDestroy(): ", ex);
		}
	}

	@Override
	public void onDismissScreen(Ad ad)
	{
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, final AdRequest.ErrorCode error)
	{
		// Falls back to the image only while no ad has arrived, so a failure after a successful ad
		// keeps that ad on screen.
		if (!adReceived)
		{
			adView.setVisibility(View.GONE);
			adImage.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onGPSStatus(boolean status)
	{
		// The GPS icon changes only while GPS distance is at least the pedometer distance;
		// otherwise the pedometer icon stays.
		if (gpsDistance >= pedometerDistance)
		{
			gpsStatusButton.setBackgroundResource(status ? R.drawable.screen_gps_found : R.drawable.screen_gps_searching);
		}
	}

	@Override
	public void onGPSUpdate(Location loc)
	{
		// Fixes with an accuracy radius of 35 m or more add no distance. The first accurate fix of
		// a workout only sets lastLocation, so it contributes distanceTo of itself, which is 0 m.
		if (loc.getAccuracy() < 35.0f)
		{
			if (lastLocation == null)
			{
				lastLocation = loc;
			}

			gpsDistance = gpsDistance + lastLocation.distanceTo(loc);
			lastLocation = loc;

			updateDistance();

			//m/s => km/h or mph
			currentSpeed = loc.getSpeed() * 3600.0 * distanceFactors[speedUnit];
			// Speed is m/s × 3600 × the unit factor, so 3 m/s gives 10.8 km/h or about 6.71 mph.
			// Only positive speeds go into the list that the averages use.
			if (currentSpeed > 0)
			{
				speeds.add(currentSpeed);
			}

			updateCalories(27, false);
		}

		// The icon, speed and altitude are refreshed only while GPS leads the pedometer, and this
		// happens even for fixes too inaccurate to add distance.
		if (gpsDistance > pedometerDistance)
		{
			gpsStatusButton.setBackgroundResource(loc.getAccuracy() < 35.0f ? R.drawable.screen_gps_found : R.drawable.screen_gps_searching);

			updateSpeed();

			altitude = loc.getAltitude();
			if (altitudeEnabled)
			{
				// Altitude is shown as whole meters, or as feet for imperial units: 100 m becomes
				// 328 ft.
				altitudeView.setText(AppUtil.doubleToStringRounded(distanceUnit != 0 ? (altitude * 3.2808399) : altitude, 0));	//meters or feet
			}
		}
	}

	@Override
	public void onLeaveApplication(Ad ad)
	{
	}

	@Override
	public boolean onNavigationItemSelected(final int itemPosition, final long itemId)
	{
		// The id comes from looking up the selected item's text in the data store, not from
		// itemPosition. The position is what gets stored, so that initExerciseSpinner can restore
		// it.
		exerciseId = dataStore.getListItemIdByDescription(exerciseAdapter.getItem(actionBar.getSelectedNavigationIndex()));
		loadExercise(exerciseId);

		//save setting to retrieve it later
		final String sharedPrefsName = "MyFitnessCompanionPrefs";
		final SharedPreferences.Editor editor = getSharedPreferences(sharedPrefsName, MODE_PRIVATE).edit();
		editor.putInt("mfc.exercise.lastexercise", itemPosition);
		editor.commit();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			confirmAbort();
			break;
		case 1:
			final Intent hintent = new Intent(this, MonitorReadings.class);
			hintent.putExtra("com.talmeria.activity.monitor", 9);
			startActivity(hintent);
			break;
		case 2:
			final Intent intent = new Intent(this, UserProfile.class);
			intent.putExtra("com.talmeria.personid", dataStore.getProfile2().getPersonId());
			intent.putExtra(Intent.ACTION_EDIT, true);
			startActivity(intent);
			break;
		case 3:
			final Intent sintent = new Intent(this, SettingMonitor.class);
			sintent.putExtra("com.talmeria.activity.monitor", 9);
			sintent.putExtra("com.talmeria.exercise.configuration", true);
			startActivityForResult(sintent, 3);
			break;
		case 4:
			final Intent lintent = new Intent(this, SelectionListItems.class);
			lintent.putExtra("com.talmeria.activity.monitor", 9);
			startActivityForResult(lintent, 9);
			break;
		case 99:
			try
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				{
					startActivity(new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER));
				}
				else
				{
					final Intent mLaunchIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
					mLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(mLaunchIntent);
				}
			}
			catch (Exception ex)
			{
				String text = getString(R.string.no_music_player_installed);
				AppUtil.showToast(this, text);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		try
		{
			super.onPause();

			// Writes back the monitor copies taken in onResume, which undoes the active,
			// continuous and reminder changes that loadExercise made to monitors 4, 6 and 5.
			dataStore.putMonitor(heartRateMonitor, false);
			dataStore.putMonitor(respirationMonitor, false);
			dataStore.putMonitor(temperatureMonitor, false);
		}
		catch (Exception ex)
		{
			Log.e("MFC", "onPause(): ", ex);
		}
	}

	@Override
	public void onPresentScreen(Ad ad)
	{
	}

	@Override
	public void onReceiveAd(Ad ad)
	{
		adReceived = true;
		adAnimation.stop();
		adImage.setVisibility(View.GONE);
		adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Units and the monitor copies are read before loadExercise changes monitors 4, 6 and 5.
		// The reading receivers are registered only after loadExercise, so incoming readings find
		// the enabled flags already set.
		units = dataStore.getProfile2().getUnits();

		respirationMonitor = MeasurementType.copyOf(dataStore.getMonitor2(6));
		heartRateMonitor = MeasurementType.copyOf(dataStore.getMonitor2(4));
		temperatureMonitor = MeasurementType.copyOf(dataStore.getMonitor2(5));

		loadExercise(exerciseId);

		AppConfig.MAIN_ACTIVITY = Exercise.class;
		startService(new Intent(this, MFCService.class));

		registerReceiver(readingReceiver, new IntentFilter("com.talmeria.action.reading.processed"));
		registerReceiver(readingReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		registerReceiver(readingReceiver, new IntentFilter("com.talmeria.action.reading.uploaded"));
	}

	/**
	 * Handles the start button according to workoutState. Idle starts the workout, running pauses
	 * it (after a confirmation when the buttons are locked), paused resumes it, and stop resets to
	 * idle without starting. All exceptions are logged and the current state is kept.
	 */
	public void onStart(View view)
	{
		try
		{
			switch (workoutState)
			{
			case idleState:
				{
					workoutState = runningState;
					startButton.setText(getString(R.string.pause));
					stopButton.setEnabled(true);

					startTime = SystemClock.elapsedRealtime();
					chronometer.setBase(SystemClock.elapsedRealtime());
					chronometer.start();

					if (timer != null)
					{
						timer.cancel();
						timer = null;
					}

					speakTick = 0;
					timer = new Timer();
					// The first tick comes after five seconds, then one every second.
					timer.schedule(new WorkoutTimerTask(this), FIVESECONDS, 1000);
					startService(new Intent(this, WorkoutService.class));

					final String text = getString(R.string.workout_speak_start);
					speaker.speak(text, soundToggleOff);

					// The reset also sets workoutActive, which startBackgroundThread needs before
					// it starts its thread.
					resetWorkoutData();

					// A workout monitor with status 5 is moved to status 6 and stored on the first
					// start; any other status is left unchanged.
					if (workoutMonitor.getStatus() == 5)
					{
						workoutMonitor.setStatus(6);
						dataStore.putMonitor(workoutMonitor, true);
					}
				}
				break;

			case runningState:
				if (buttonsLocked)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.workout_lockbuttons_msg_pause));
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.ok, new ResumeDialogListener(this));
					builder.setNegativeButton(R.string.no, null);
					builder.show();
				}
				else
				{
					workoutState = pausedState;
					startButton.setText(getString(R.string.resume));
					chronometer.stop();

					// Example: pausing with 1:30 on the chronometer stores 90,000 ms, and resuming
					// sets the base 90,000 ms before now, so the display continues from 1:30.
					pausedElapsed = (SystemClock.elapsedRealtime() - chronometer.getBase());

					speaker.speak(getString(R.string.workout_speak_paused), soundToggleOff);

					pauseCount++;
				}
				break;

			case pausedState:
				workoutState = runningState;
				startButton.setText(getString(R.string.pause));

				chronometer.setBase(SystemClock.elapsedRealtime() - pausedElapsed);
				chronometer.start();

				final String text = getString(R.string.workout_speak_resumed);
				speaker.speak(text, soundToggleOff);

				break;

			// From the stop state a press only resets the data and the chronometer base and
			// returns to idle; a further press is needed to start a new workout.
			case stopState:
				workoutState = idleState;
				startButton.setText(getString(R.string.start));

				resetWorkoutData();
				chronometer.setBase(SystemClock.elapsedRealtime());
				break;
			}
		}
		catch (Exception ex)
		{
			Log.e("MFC", "Workout: onStart()", ex);
		}
	}

	/**
	 * With the buttons locked, stopping needs confirmation in a dialog, and StopDialogListener
	 * acts on it; otherwise stopExercise runs right away.
	 */
	public void onStop(View view)
	{
		if (buttonsLocked)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.workout_lockbuttons_msg_stop));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new StopDialogListener(this));
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		}
		else
		{
			stopExercise();
		}
	}

	public void onVolumeControl(View view)
	{
		// ADJUST_SAME with FLAG_SHOW_UI shows the volume panel for the speaker's stream without
		// changing its volume.
		audioManager.adjustStreamVolume(speaker.getStreamType(), AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
	}

	/**
	 * Stops the chronometer, timer and service and speaks the stop message with interrupt. It then
	 * saves only if at least five seconds have passed since startTime, a span that includes paused
	 * time. startTime is reset to 0 afterwards.
	 */
	protected void stopExercise()
	{
		workoutState = stopState;
		startButton.setText(getString(R.string.neww));

		stopTimers();

		final String speakExercise = getString(R.string.workout_speak_stop);
		final boolean interrupt = true;
		speaker.speak(speakExercise, soundToggleOff, interrupt);

		stopButton.setEnabled(false);

		if ((SystemClock.elapsedRealtime() - startTime) >= FIVESECONDS)
		{
			updateDistance();

			workoutName = exerciseAdapter.getItem(actionBar.getSelectedNavigationIndex());
			// The saved duration is in whole seconds, truncated; for example, 65,900 ms gives 65.
			long duration = (long) ((SystemClock.elapsedRealtime() - startTime) / 1000.0);
			saveExercise(workoutName, duration, pauseCount, false);
		}
		else
		{
			final String text = getString(R.string.workout_exercise_not_saved);
			AppUtil.showToast(this, text);
		}

		startTime = 0;		//reset
	}
}
