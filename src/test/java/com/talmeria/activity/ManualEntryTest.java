/*
 * Enters one manual reading for each monitor that has a form, tapping each control and answering
 * the dialog it opens, then checks the stored Reading's columns and that the readings list shows
 * it. FORMS drives that test: fill turns each answer string into dialog input, and column with
 * assertColumn compares getters by reflection, as numbers within 0.05 when both sides parse. Other
 * tests check that open dialogs come back after a screen rotation, that a blood pressure entered
 * from the overview updates its tile, and that a food entry without a name is refused. setUp gives
 * each test a reopened store with one person, the fixed exercises and an insulin item, and a
 * started MonitorService.
 */
package com.talmeria.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.myfitnesscompanion.R;
import com.talmeria.TestSupport;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.data.SessionSettings;
import com.talmeria.service.MonitorService;
import com.talmeria.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** A manual reading of every monitor with a form, typed in as a person does. */
@RunWith(RobolectricTestRunner.class)
public class ManualEntryTest {
	/**
	 * Set anew in setUp for every test; the stored readings checked below are all read for
	 * personId.
	 */
	private Context context;
	private DataStore store;
	private int personId;

	/**
	 * monitor id; the controls to answer (measurement_X_textcontrol, answer); the stored columns
	 * (Reading getter, value). Answers: "a/b/c" fills the dialog's number fields, "n|i" a number and
	 * the unit spinner's item i, "#i" picks item i of a choice list, other text is typed.
	 */
	private static final Object[][] FORMS = {
		{ 0, new String[] { "reading1", "80", "reading2", "20", "reading3", "55", "reading4", "90" },
				new String[] { "Reading1", "80", "Reading11", "20", "Reading12", "55", "Reading19", "90" } },
		{ 1, new String[] { "sysdia", "120/80/70" },
				new String[] { "Reading3", "120", "Reading4", "80", "Reading2", "70", "Reading1", "0" } },
		{ 2, new String[] { "reading1", "5.5", "medication", "#1", "category", "#2" },
				new String[] { "Reading1", "5.5", "Reading16", "1", "Category", "2" } },
		{ 3, new String[] { "reading1", "97", "reading2", "65" },
				new String[] { "Reading1", "97", "Reading2", "65" } },
		{ 4, new String[] { "reading2", "72" },
				new String[] { "Reading2", "72" } },
		{ 5, new String[] { "reading1", "37.2" },
				new String[] { "Reading1", "37.2" } },
		{ 6, new String[] { "reading1", "16" },
				new String[] { "Reading1", "16", "Reading3", "16" } },
		{ 7, new String[] { "reading1", "5.1", "reading2", "1.3", "reading3", "3", "reading4", "1.5" },
				new String[] { "Reading1", "5.1", "Reading2", "1.3", "Reading3", "3", "Reading4", "1.5" } },
		{ 8, new String[] { "reading1", "450", "reading2", "3.1", "reading3", "3.8", "medication", "#1", "category", "#1", "remarks", "#2" },
				new String[] { "Reading1", "450", "Reading2", "3.1", "Reading3", "3.8", "Reading7", "1", "Category", "1", "Remark", "2" } },
		{ 9, new String[] { "exercise_description", "#1", "exercise_duration", "0/30/0", "reading2", "5", "reading3", "6000", "reading4", "300",
				"exercise_max_heartrate", "160", "exercise_min_heartrate", "90", "exercise_avg_heartrate", "130",
				"exercise_max_speed", "20", "exercise_avg_speed", "12", "notes", "easy" },
				new String[] { "Answer4", "1", "Reading16", "1800", "Reading15", "6000", "Reading1", "300", "Reading2", "160", "Reading3", "90",
						"Reading4", "130", "Reading11", "20", "Reading13", "12", "Answer3", "easy" } },
		{ 10, new String[] { "reading1", "15" },
				new String[] { "Reading1", "15" } },
		{ 12, new String[] { "imagecategory", "#3", "remarks", "#1" },
				new String[] { "Category", "3", "Remark", "1" } },
		{ 14, new String[] { "reading1", "8", "reading2", "40", "insulin", "#0" },
				new String[] { "Reading1", "8", "Reading2", "40", "Question1", "Rapid" } },
		{ 15, new String[] { "autocomplete", "Apple", "reading1", "2", "food_carbs", "25", "food_calories", "95", "food_totalfat", "3",
				"food_protein", "5", "imagecategory", "#1", "category", "#2" },
				new String[] { "Reading17", "Apple", "Answer6", "2", "Reading1", "0.025", "Reading2", "95", "Reading3", "0.003", "Reading4", "0.005",
						"Answer5", "1", "Category", "2" } },
		{ 17, new String[] { "reading1", "250", "imagecategory", "#2", "remarks", "#1" },
				new String[] { "Reading1", "250", "Category", "2", "Remark", "1" } },
		{ 18, new String[] { "reading1", "53", "medication", "#1" },
				new String[] { "Reading1", "53", "Reading2", "7", "Reading16", "1" } },
		{ 19, new String[] { "autocomplete", "Aspirin", "dose", "2|1", "strength", "500|2", "medication_reason", "pain",
				"medication_howoften", "daily", "remarks", "#0" },
				new String[] { "Reading18", "Aspirin", "Reading1", "2", "Unit1", "1", "Reading2", "500", "Unit2", "2", "Reading19", "pain",
						"Reading20", "daily", "Remark", "0" } },
	};

	@Before
	public void setUp() {
		TestSupport.runAsyncTasksAtOnce();
		context = RuntimeEnvironment.getApplication();
		DataStore.close();
		store = DataStore.getInstance(context);
		// The person comes from TestSupport.addPerson, and the fixed exercises that a new profile
		// gets are added next by hand.
		personId = TestSupport.addPerson(store);
		// as UserProfile does for a new profile
		AppUtil.addFixedExercises(context, personId);
		// Storing an insulin item named Rapid gives the insulin choice of monitor 14 an item 0,
		// which FORMS expects in Question1.
		SessionSettings insulin = new SessionSettings(personId, 14);
		insulin.setDescription("Rapid");
		store.addListItem2(insulin, true);
		Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
	}

	@After
	public void tearDown() {
		// Clears the paused AsyncTask shadow's state, then closes the store so the next setUp
		// opens a new one.
		ShadowPausedAsyncTask.reset();
		DataStore.close();
	}

	/**
	 * Marks the monitor active in the store and writes the preference SettingMonitor leaves after
	 * a first visit.
	 */
	private void activate(int monitorId) {
		MeasurementType monitor = store.getMonitor2(monitorId);
		monitor.setActive(true);
		store.putMonitor(monitor, true);
		// as SettingMonitor writes it after the first visit of a monitor
		context.getSharedPreferences("MyFitnessCompanionPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("com.talmeria.activity.monitor" + monitorId + personId, false).commit();
	}

	/**
	 * Resolves an R.id field by name through reflection so controls can be given as strings; an
	 * unknown name throws NoSuchFieldException.
	 */
	private static int id(String name) throws Exception {
		return R.id.class.getField(name).getInt(null);
	}

	/** The tag MeasurementTextClickListener shows the control's dialog under. */
	private static String tag(String control) {
		// The checks run in order, so exact names win over the prefix and the pattern:
		// medication_reason gets fragment_edit_name by the prefix, medication alone matches the
		// pattern and gets fragment_select, and anything else, such as reading1, falls to the
		// one-number picker.
		if (control.equals("sysdia"))
			return "sysdia";
		if (control.equals("exercise_duration"))
			return "fragment_three_numberpicker";
		if (control.equals("notes") || control.startsWith("medication_"))
			return "fragment_edit_name";
		if (control.equals("dose") || control.equals("strength"))
			return "fragment_one_number_one_select";
		if (control.matches("autocomplete|medication|category|remarks|insulin|imagecategory|exercise_description"))
			return "fragment_select";
		return "fragment_one_numberpicker";
	}

	/** Taps the control and answers the dialog it opens (the newest one shown). */
	private static void fill(Measurement m, String control, String answer) throws Exception {
		// The control id is measurement_ plus the name plus _textcontrol; it must be visible, so a
		// FORMS step for a field the form hides fails here.
		View c = m.findViewById(id("measurement_" + control + "_textcontrol"));
		assertTrue(control + " shown", c.isShown());
		c.findViewById(R.id.text_control_relativelayout).performClick();
		ShadowLooper.idleMainLooper();
		// Looks the dialog up under tag(control); if the control used another tag, dialog is null
		// and the next use throws.
		DialogFragment dialog = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag(tag(control));
		// A '#i' answer clicks item i of the AlertDialog's list, with i as both position and id,
		// e.g. '#2' clicks the third item; no Done is sent.
		if (answer.startsWith("#")) {
			ListView list = ((AlertDialog) dialog.getDialog()).getListView();
			int i = Integer.parseInt(answer.substring(1));
			list.performItemClick(list, i, i);
		} else {
			View v = dialog.getView();
			TextView last;
			// An autocomplete field takes the whole answer as its text.
			if (v.findViewById(R.id.fragment_edit_autocomplete_textview) != null) {
				last = (TextView) v.findViewById(R.id.fragment_edit_autocomplete_textview);
				last.setText(answer);
			} else {
				// Otherwise a '|' splits off the spinner item, e.g. '500|2' selects item 2 and
				// keeps '500', and '/' splits the numbers, e.g. '120/80/70' fills fields 1 to 3.
				String[] parts = answer.split("\\|");
				if (parts.length > 1)
					((Spinner) v.findViewById(R.id.fragment_item1_spinner)).setSelection(Integer.parseInt(parts[1]));
				String[] numbers = parts[0].split("/");
				int[] fields = { R.id.fragment_item1_edittext, R.id.fragment_item2_edittext, R.id.fragment_item3_edittext };
				last = null;
				// At most three numbers fit the fields array; last ends as the last field filled,
				// so Done is sent from it.
				for (int i = 0; i < numbers.length; i++) {
					last = (EditText) v.findViewById(fields[i]);
					last.setText(numbers[i]);
				}
			}
			// Done on the last field submits the dialog, as the keyboard does.
			last.onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
		// Lets the dialog's result reach the form before the next control is tapped.
		ShadowLooper.idleMainLooper();
	}

	/** Rotates the screen: the activity is re-created with the fragments it showed. */
	private static <T extends android.support.v4.app.FragmentActivity> T rotated(org.robolectric.android.controller.ActivityController<T> screen) {
		// recreate destroys and rebuilds the activity from its saved state, so restored fragments
		// must be looked up on the new instance that get returns.
		screen.recreate();
		ShadowLooper.idleMainLooper();
		return screen.get();
	}

	/** Taps the control, rotates the screen and tells whether the dialog it opened shows again. */
	private static boolean shownAfterARotation(org.robolectric.android.controller.ActivityController<? extends android.support.v4.app.FragmentActivity> screen, int control, String tag) {
		// The dialog is opened on the current instance, before the rotation.
		MeasurementTest.tap(screen.get().findViewById(control));
		android.support.v4.app.FragmentActivity a = rotated(screen);
		DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		// Counts as shown only if a fragment under the tag was restored and its dialog is showing;
		// dismissing it lets the next check on the same controller start with no dialog open.
		boolean shown = dialog != null && dialog.getDialog().isShowing();
		if (dialog != null)
			dialog.dismiss();
		ShadowLooper.idleMainLooper();
		return shown;
	}

	@Test
	public void openDialogsComeBackAfterARotation() throws Exception {
		// monitor and control of each kind of dialog in the manual entry
		Object[][] controls = { { 1, "sysdia" }, { 1, "notes" }, { 1, "datetime" }, { 0, "reading1" }, { 9, "exercise_duration" },
				{ 12, "imagecategory" }, { 12, "remarks" }, { 19, "dose" } };
		// Each pair is a monitor id and a control; datetime opens a date picker under datePicker,
		// the others under tag(control), and each pair gets its own activated monitor and new
		// Measurement.
		for (Object[] c : controls) {
			activate((Integer) c[0]);
			Intent intent = new Intent(context, Measurement.class);
			intent.putExtra("com.talmeria.activity.monitor", (Integer) c[0]);
			intent.putExtra("com.talmeria.action.reading.manual", 0);
			String control = (String) c[1];
			assertTrue(control, shownAfterARotation(Robolectric.buildActivity(Measurement.class, intent).setup(), id("measurement_" + control + "_textcontrol"),
					control.equals("datetime") ? "datePicker" : tag(control)));
		}
		// the profile's name, height and birthday
		Intent profile = new Intent(context, UserProfile.class);
		profile.putExtra("com.talmeria.personid", personId);
		// One controller serves all three checks; each rotation leaves it on a new instance, and
		// each dialog is dismissed before the next tap.
		org.robolectric.android.controller.ActivityController<UserProfile> user = Robolectric.buildActivity(UserProfile.class, profile).setup();
		assertTrue(shownAfterARotation(user, R.id.user_profile_username_editcontrol, "fragment_edit_name"));
		assertTrue(shownAfterARotation(user, R.id.user_profile_height_editcontrol, "fragment_two_numberpicker"));
		assertTrue(shownAfterARotation(user, R.id.user_profile_birthday_editcontrol, "datePicker"));
	}

	private static Object column(Reading r, String name) throws Exception {
		// Calls the Reading getter named get plus the column, e.g. Reading3 calls getReading3; an
		// unknown name throws NoSuchMethodException.
		return Reading.class.getMethod("get" + name).invoke(r);
	}

	private static void assertColumn(String what, String expected, Object actual) {
		// Compares as doubles within 0.05 when both sides parse, so a stored 120 matches "120"; if
		// either fails, e.g. "Apple", "Rapid" or a null shown as "null", the texts must match
		// exactly.
		String text = String.valueOf(actual);
		try {
			assertEquals(what + " = " + text, Double.parseDouble(expected), Double.parseDouble(text), 0.05);
		} catch (NumberFormatException e) {
			assertEquals(what, expected, text);
		}
	}

	/** As MonitorClickHandler opens the readings list from the overview tile; waits for LoadReadingsTask. */
	private MonitorReadings openReadings(int monitorId) {
		Intent intent = new Intent(context, MonitorReadings.class);
		intent.putExtra("com.talmeria.activity.monitor", monitorId);
		MonitorReadings list = Robolectric.buildActivity(MonitorReadings.class, intent).setup().get();
		// Polls at most 500 times, idling and sleeping 10 ms each, so roughly 5 s, until the load
		// task sets the adapter; if it never does, the caller's later getCount fails.
		for (int i = 0; i < 500 && list.listView.getAdapter() == null; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		ShadowLooper.idleMainLooper();
		// Measuring and laying out at 480 by 800 gives the ListView a size, so it creates the
		// child rows that getChildAt reads.
		list.listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.listView.layout(0, 0, 480, 800);
		return list;
	}

	@Test
	public void everyMonitorFormStoresItsColumnsAndIsListed() throws Exception {
		// Failures are collected per monitor instead of stopping at the first, so one run reports
		// every failing form in the final assertion.
		List<String> failures = new ArrayList<String>();
		for (Object[] form : FORMS) {
			// Each monitor appears once in FORMS and all run in this one test, so exactly one
			// stored reading per monitor is expected.
			int monitorId = (Integer) form[0];
			String[] steps = (String[]) form[1];
			String[] columns = (String[]) form[2];
			try {
				activate(monitorId);
				Measurement m = MeasurementTest.openMeasurement(monitorId);
				assertFalse("form open", m.isFinishing());
				// Steps come in pairs of control name and answer, applied in order, since some
				// controls show only after earlier answers.
				for (int i = 0; i < steps.length; i += 2)
					fill(m, steps[i], steps[i + 1]);
				// onSave is called directly with a null view; once the looper is idled, a valid
				// form finishes.
				m.onSave(null);
				ShadowLooper.idleMainLooper();
				assertTrue("saved", m.isFinishing());
				List<Reading> stored = store.getReadingsForMonitor(personId, monitorId);
				assertEquals("stored rows", 1, stored.size());
				Reading r = stored.get(0);
				assertTrue(r.isManual());
				// Columns come in pairs of getter suffix and expected value.
				for (int i = 0; i < columns.length; i += 2)
					assertColumn(columns[i], columns[i + 1], column(r, columns[i]));
				MonitorReadings list = openReadings(monitorId);
				assertEquals("listed", 1, list.listView.getAdapter().getCount());
				String line1 = ((TextView) list.listView.getChildAt(0).findViewById(R.id.measurement_row_line1_textview)).getText().toString();
				// The first row's top line must hold some text.
				assertFalse("list line 1", line1.length() == 0);
			} catch (Throwable e) {
				e.printStackTrace();
				failures.add("monitor " + monitorId + ": " + e);
			}
		}
		assertTrue(failures.toString(), failures.isEmpty());
	}

	@Test
	public void bloodPressureFromTheOverviewTileShowsOnTheTile() throws Exception {
		// Both settings are written before MainOverview is built, so its setup reads them.
		AppUtil.setLicenseVersion(context, 0);
		context.getSharedPreferences("MyFitnessCompanionPrefs", Context.MODE_PRIVATE).edit().putBoolean("FirstTimeHelp", false).commit();
		activate(1);
		MainOverview o = Robolectric.buildActivity(MainOverview.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The manual-entry button on monitor 1's tile starts Measurement for result; that recorded
		// intent builds the form by hand.
		o.monitorViews.get(1).findViewById(R.id.monitor_control_measurement_manual_imagebutton).performClick();
		Intent next = shadowOf(o).getNextStartedActivityForResult().intent;
		Measurement m = Robolectric.buildActivity(Measurement.class, next).setup().get();
		fill(m, "sysdia", "120/80/70");
		m.onSave(null);
		ShadowLooper.idleMainLooper();
		// The stored reading supplies the values the tile is expected to format.
		Reading r = store.getReadingsForMonitor(personId, 1).get(0);
		// the recorder's reading.processed broadcast updates the tile
		shadowOf(Looper.getMainLooper()).idle();
		TextView tile = (TextView) o.monitorViews.get(1).findViewById(R.id.monitor_control_measurement_textview);
		// With 120/80/70 entered, the format gets Reading3 120, Reading4 80, the unit name of
		// Unit1, Reading2 70 and the pulse unit, following the column mapping in FORMS.
		assertEquals(String.format(o.getString(R.string.format_bloodpressure_bpm), r.getReading3(), r.getReading4(),
				AppUtil.getUnitName(o, 1, r.getUnit1()), r.getReading2(), o.getString(R.string.unit_pulse)), tile.getText().toString());
	}

	@Test
	public void foodWithoutANameGivesInputDataMissing() throws Exception {
		// food with servings but no food name
		activate(15);
		Measurement m = MeasurementTest.openMeasurement(15);
		fill(m, "reading1", "2");
		// Cleared so the same toast text from an earlier test cannot suppress this one.
		forgetLastToast();
		m.onSave(null);
		ShadowLooper.idleMainLooper();
		android.widget.Toast toast = ShadowToast.getLatestToast();
		assertEquals(context.getString(R.string.input_data_missing), ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
		// The refused save keeps the form open and stores nothing for the monitor.
		assertFalse(m.isFinishing());
		assertEquals(0, store.getReadingsForMonitor(personId, 15).size());
	}

	/** AppUtil shows the same toast text only once in 10 s; an earlier test may have shown it. */
	static void forgetLastToast() throws Exception {
		// The private static field is reached by reflection; null is the target object because the
		// field is static.
		java.lang.reflect.Field f = com.talmeria.util.AppUtil.class.getDeclaredField("lastToastMessage");
		f.setAccessible(true);
		f.set(null, "");
	}
}
