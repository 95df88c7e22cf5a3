/*
 * Robolectric tests drive the workout screen and two services beside it: WorkoutService for the
 * running workout and SpeechService for spoken entry of readings. setUp resets the app's
 * singletons, makes AsyncTasks run at once, saves and selects a profile with its fixed exercises,
 * and stores preference flags, so each test opens the screen with a known person. A test starts
 * the workout through the screen's button handlers and feeds it seconds with second(). Each second
 * broadcasts a heart-rate reading, simulates a GPS fix, advances the main looper by one second and
 * runs the timer task by hand. The outcome is then read from Robolectric shadows (spoken text,
 * toasts, dialogs, started services and activities) and from the readings in DataStore.
 */
package com.talmeria.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.myfitnesscompanion.R;
import com.talmeria.TestSupport;
import com.talmeria.data.BluetoothDevice2;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.service.MonitorService;
import com.talmeria.service.SpeechService;
import com.talmeria.service.WorkoutService;
import com.talmeria.util.AppUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {
	/**
	 * Set afresh in setUp for each test; personId is the profile whose readings the queries below
	 * look up.
	 */
	Application app;
	DataStore store;
	int personId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// singletons of the app keep the context of an earlier test: start them afresh
		DataStore.close();
		// TestSupport clears the Speaker singleton, with the class looked up by name at run time,
		// so setUp fails with ClassNotFoundException if it cannot be loaded.
		TestSupport.clearInstance(Class.forName("com.talmeria.util.Speaker"));
		TestSupport.runAsyncTasksAtOnce();
		// Opened only after DataStore.close() above, so the store binds to this test's
		// application.
		store = DataStore.getInstance(app);
		// a person, as UserProfile saves a new one (with its fixed workouts) and selects it
		personId = store.saveProfile(TestSupport.adult("Ann"), true);
		AppUtil.addFixedExercises(app, personId);
		store.selectPerson(personId);
		// past the first visit: Exercise and SettingMonitor have left their flags
		app.getSharedPreferences("MyFitnessCompanionPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("com.talmeria.show.exercise.settings.once", true)
				.putBoolean("com.talmeria.activity.monitor9" + personId, false).commit();
	}

	@After
	public void tearDown() {
		// Clears Robolectric's static AsyncTask shadow state so the next test does not inherit
		// this one's.
		ShadowPausedAsyncTask.reset();
		DataStore.close();
	}

	static void idle() {
		// Runs every task already due on the paused main looper without moving its clock; delayed
		// tasks wait for idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Audio coach settings as SettingAudioCoach saves them: time, distance and pulse every tick; GPS on. */
	static void coachSettings(DataStore store) {
		// Monitor 9 is the workout type: the review screen's reading carries that id and the
		// stored workout is read back under it.
		MeasurementType m = DataStore.getMonitor2(9);
		m.setSetting5("true");
		m.setUnit2(1);
		m.setSetting6("true");
		m.setUnit3(1);
		m.setSetting10("true");
		m.setUnit7(1);
		m.setGpsActive(true);
		// Each setting flag is paired with unit 1; tests call this before openExercise, so the
		// monitor is in the store when the screen opens.
		store.putMonitor(m, true);
		// a heart-rate belt, as SensorConfiguration stores it
		BluetoothDevice2 s = DataStore.getSensor2(27);
		s.setActive(true);
		store.putSensor(s, true);
	}

	/** As MonitorReadings' exercise menu entry opens it. */
	ActivityController<Exercise> openExercise() {
		Intent i = new Intent(app, Exercise.class);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return Robolectric.buildActivity(Exercise.class, i).setup();
	}

	/** One second of workout: a heart-rate reading as the sensors broadcast it, a GPS fix, the timer's tick. */
	void second(Exercise e, int k) {
		Reading r = new Reading();
		// Monitor 4 carries the pulse; reading2 is 120 + k, so the sixth second (k = 5) sends 125,
		// the value the first test expects as the current heart rate.
		r.setMonitorId(4);
		r.setReading2("" + (120 + k));
		// One RR interval of 500 + k ms each second; the workout's beat intervals, read back
		// through getQuestion5, must not be empty.
		r.setRrIntervals(new java.util.ArrayList<Integer>(java.util.Arrays.asList(500 + k)));	// as a BLE belt sends them
		Intent i = new Intent("com.talmeria.action.reading.processed");
		i.putExtra("com.talmeria.action.reading.processed", r);
		app.sendBroadcast(i);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		// Each second moves the fix 0.0005 degrees north, about 55.6 m; six fixes (k = 0 to 5)
		// span five steps, about 278 m, inside the 250 to 300 m window the first test asserts.
		loc.setLatitude(52.0 + k * 0.0005);
		loc.setLongitude(4.0);
		loc.setAccuracy(5f);
		loc.setSpeed(3f);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		// The shadow LocationManager hands the fix to listeners registered for the GPS provider.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		// Moves the looper's clock one second and runs the delayed tasks due in it, which also
		// delivers the broadcast sent above.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// the java.util.Timer's tick (WorkoutTimerTask), without waiting for the wall clock
		new WorkoutTimerTask(e).run();
		// Runs what the tick posted to the main thread.
		idle();
	}

	List<String> spoken() {
		// Only the latest TextToSpeech instance is read, so the list holds what that instance
		// spoke.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	static String toastText() {
		android.widget.Toast toast = ShadowToast.getLatestToast();
		// Toasts use a custom view with a toast_text field; null means no toast has been shown.
		return toast == null ? null : ((android.widget.TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
	}

	Intent nextStarted(Activity a, Class<?> c) {
		// Drains the started-activity queue, dropping intents for other classes, until one for c
		// turns up; returns null once the queue is empty, so a later call cannot see what an
		// earlier one skipped.
		while (true) {
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next == null || c.getName().equals(next.getComponent().getClassName()))
				return next;
		}
	}

	List<String> startedServices() {
		List<String> names = new ArrayList<String>();
		// Each call drains the started-service queue, so it lists only services started since the
		// previous drain.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
			names.add(i.getComponent().getClassName());
		return names;
	}

	/** The lock dialog that Pause and Stop ask through: OK. */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void workoutWithSensorsAndGpsIsReviewedAndStored() {
		coachSettings(store);
		Exercise e = openExercise().get();
		// onStart and onStop are the buttons' click handlers, called here with the button views
		// directly.
		e.onStart(e.findViewById(R.id.exercise_start));
		idle();
		assertTrue(startedServices().contains(WorkoutService.class.getName()));
		for (int k = 0; k < 6; k++)
			second(e, k);
		assertEquals(125.0, e.heartRate, 0.01);
		assertTrue("distance " + e.distance, e.distance > 250 && e.distance < 300);

		// confirm() answers OK; WorkoutService must then be the next stopped service.
		e.onStop(e.findViewById(R.id.exercise_stop));
		confirm();
		assertEquals(WorkoutService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// the review screen with the workout's reading; its Save returns it
		Intent review = nextStarted(e, Measurement.class);
		Reading w = (Reading) review.getSerializableExtra("com.talmeria.action.reading");
		assertEquals(9, w.getMonitorId());
		// The maximum may lag behind the last reading of 125, so only the range 120 to 125 is
		// required.
		double maxPulse = Double.parseDouble(w.getReading2());	// sampled once a second by MonitorRunnable
		assertTrue(maxPulse >= 120 && maxPulse <= 125);
		assertEquals(app.getString(R.string.workout_speak_stop), spoken().get(spoken().size() - 1));
		// Six calls to second() each advance one second and run one tick, giving 6.
		assertEquals("6", w.getReading16());	// seconds
		assertTrue(w.getBioData().size() > 0);
		assertTrue("beat intervals " + w.getQuestion5(), w.getQuestion5().length() > 0);
		Intent result = new Intent();
		result.putExtra("com.talmeria.action.reading", w);
		// Plays the review screen's Save: the same reading comes back with RESULT_OK, which must
		// store it and show the success toast.
		shadowOf(e).receiveResult(review, Activity.RESULT_OK, result);
		idle();

		Reading stored = DataStore.getReading(9);
		assertTrue(stored.getId() > 0);
		assertEquals(app.getString(R.string.measurement_succesfully_recorded), toastText());
		// Readings of monitor 9 for personId over all times (0 to Long.MAX_VALUE); the remaining
		// arguments are passed as they stand. Exactly one row holding 6 seconds means the workout
		// was stored once.
		List<Reading> list = store.getReadings2(personId, 9, 2, "5000", 0, Long.MAX_VALUE, false, false, null, null, null, false);
		assertEquals(1, list.size());
		assertEquals("6", list.get(0).getReading16());
	}

	@Test
	public void coachSpeaksStateChangesButPeriodicItemsStayBehindTheLicence() {
		coachSettings(store);
		Exercise e = openExercise().get();
		e.onStart(e.findViewById(R.id.exercise_start));
		idle();
		second(e, 0);
		second(e, 1);
		// The same start button pauses and resumes; only the pause asks through the lock dialog.
		e.onStart(e.findViewById(R.id.exercise_start));	// pause
		confirm();
		e.onStart(e.findViewById(R.id.exercise_start));	// resume
		idle();
		// free licence: elapsed time, distance and pulse are not spoken
		List<String> said = spoken();
		assertEquals(app.getString(R.string.workout_speak_start), said.get(0));
		assertTrue(said.contains(app.getString(R.string.workout_speak_paused)));
		assertEquals(app.getString(R.string.workout_speak_resumed), said.get(said.size() - 1));
		// A count of three leaves no room for a periodic item between the state announcements.
		assertEquals(3, said.size());
	}

	/** The workout screen mutes the shared voice when it closes; the next workout speaks again. */
	@Test
	public void nextWorkoutSpeaksAfterTheLastScreenClosed() {
		coachSettings(store);
		// A first screen goes through pause, stop and destroy before a second opens; the check is
		// that closing one leaves the voice usable for the next.
		openExercise().pause().stop().destroy();
		Exercise e = openExercise().get();
		e.onStart(e.findViewById(R.id.exercise_start));
		idle();
		assertEquals(app.getString(R.string.workout_speak_start), spoken().get(0));
	}

	@Test
	public void workoutUnderFiveSecondsIsNotSaved() {
		Exercise e = openExercise().get();
		e.onStart(e.findViewById(R.id.exercise_start));
		// Three seconds of looper time and no timer tick; stopping then shows the not-saved toast
		// and opens no review screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		e.onStop(e.findViewById(R.id.exercise_stop));
		confirm();
		assertEquals(app.getString(R.string.workout_exercise_not_saved), toastText());
		assertNull(nextStarted(e, Measurement.class));
		assertEquals(app.getString(R.string.workout_speak_stop), spoken().get(spoken().size() - 1));
	}

	@Test
	public void backWhileRunningAsksToAbort() {
		Exercise e = openExercise().get();
		e.onStart(e.findViewById(R.id.exercise_start));
		// Seven seconds pass before Back; OK in the abort dialog finishes the screen without a
		// review, and the stop phrase is still spoken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		e.onBackPressed();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.workout_abort), shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(e.isFinishing());
		assertNull(nextStarted(e, Measurement.class));
		assertEquals(app.getString(R.string.workout_speak_stop), spoken().get(spoken().size() - 1));
	}

	@Test
	public void workoutServiceKeepsAForegroundNotificationThatOpensTheWorkout() {
		// Started with flags 0 and start id 1; the service must go to the foreground with
		// notification id 1337.
		WorkoutService s = Robolectric.buildService(WorkoutService.class).create().startCommand(0, 1).get();
		assertEquals(1337, shadowOf(s).getLastForegroundNotificationId());
		Notification n = shadowOf(s).getLastForegroundNotification();
		assertEquals(app.getString(R.string.open_application), shadowOf(n).getContentText().toString());
		// The notification's PendingIntent wraps an intent for the workout screen.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Exercise.class.getName(), open.getComponent().getClassName());
	}

	static Bundle heard(String text) {
		// Builds the shape SpeechRecognizer results take: a one-item list under
		// RESULTS_RECOGNITION.
		Bundle b = new Bundle();
		ArrayList<String> l = new ArrayList<String>();
		l.add(text);
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, l);
		return b;
	}

	@Test
	public void voiceEntryStoresTheWeight() {
		MeasurementType weight = DataStore.getMonitor2(0);
		weight.setActive(true);
		store.putMonitor(weight, true);
		Robolectric.buildService(MonitorService.class).create();
		SpeechService s = Robolectric.buildService(SpeechService.class).create().startCommand(0, 1).get();
		// Three turns of the spoken dialogue: the opening phrase naming the monitor, the value,
		// then the confirmation.
		for (String t : new String[] {"hi, my weight", "72.5 kilos", "yes"}) {
			long start = System.nanoTime();
			s.onResults(heard(t));
			// the recognizer's result comes on the main thread, which must not wait for the prompt
			assertTrue(System.nanoTime() - start < 2000000000L);
			// Runs the prompt and storage work that onResults posted.
			idle();
		}
		assertTrue(spoken().contains("Is your weight: 72.5"));
		List<Reading> list = store.getReadingsForMonitor(personId, 0);
		assertEquals(1, list.size());
		assertEquals("72.5", list.get(0).getReading1());
	}

	@Test
	public void voiceEntryStoresTheBloodPressure() {
		MeasurementType bp = DataStore.getMonitor2(1);
		bp.setActive(true);
		store.putMonitor(bp, true);
		Robolectric.buildService(MonitorService.class).create();
		SpeechService s = Robolectric.buildService(SpeechService.class).create().startCommand(0, 1).get();
		for (String t : new String[] {"hi, my blood pressure", "120 over 80", "yes"}) {
			s.onResults(heard(t));
			idle();
		}
		// The phrase puts systolic 120 into reading3 and diastolic 80 into reading4, compared as
		// numbers.
		assertTrue(spoken().contains("Is your bloodpressure: 120 over 80"));
		List<Reading> list = store.getReadingsForMonitor(personId, 1);
		assertEquals(1, list.size());
		assertEquals(120.0, Double.parseDouble(list.get(0).getReading3()), 0.01);
		assertEquals(80.0, Double.parseDouble(list.get(0).getReading4()), 0.01);
	}
}
