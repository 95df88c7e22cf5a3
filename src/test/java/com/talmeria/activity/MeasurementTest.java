/*
 * Drives the manual-reading screens of one monitor end to end under Robolectric: the Measurement
 * entry form, the MonitorReadings list with its selection action mode and swipe-to-delete, the
 * MeasurementDetail screen with edit, delete and export, and the SettingMonitor and
 * AsthmaActionPlan settings. setUp opens a fresh DataStore, adds one person and activates monitor
 * 0, and tearDown closes the store, so each test starts from its own state. Helpers open each
 * activity with the intent extras its real caller uses, tap controls, type into the number picker,
 * and poll the main looper until background loading has filled a view. Tests then assert on
 * finishing state, result codes, started intents and what the store holds afterwards.
 */
package com.talmeria.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.myfitnesscompanion.R;
import com.talmeria.TestSupport;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.Reading;
import com.talmeria.gui.TextControl;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.service.MonitorService;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
	private Context context;
	private DataStore store;
	/**
	 * Id of the person added in setUp; every reading the tests store or look up belongs to this
	 * person.
	 */
	private int personId;

	@Before
	public void setUp() {
		// The Robolectric application backs both the store and the shared preferences that
		// monitorVisited writes.
		context = RuntimeEnvironment.getApplication();
		// Closes any store left open, so getInstance builds a new one instead of handing back the
		// previous test's singleton.
		DataStore.close();
		store = DataStore.getInstance(context);
		personId = TestSupport.addPerson(store);
		// as UserProfile activates monitors for a new profile
		MeasurementType monitor = store.getMonitor2(0);
		monitor.setActive(true);
		// The monitor is written back with its active flag set; the weight screens below rely on
		// monitor 0 being active.
		store.putMonitor(monitor, true);
	}

	@After
	public void tearDown() {
		// Pairs with the close in setUp, so the next test cannot see this test's store.
		DataStore.close();
	}

	/** As SettingMonitor writes it after the first visit of a monitor. */
	private void monitorVisited(int monitorId) {
		// The key is the monitor prefix with the monitor id and then the person id appended with
		// no separator, so monitor 0 for person 3 gives a key ending in monitor03. Writing false
		// marks the first visit as done, so Measurement shows its form instead of redirecting to
		// SettingMonitor. commit is synchronous, so the value is in place before the activity
		// reads it.
		context.getSharedPreferences("MyFitnessCompanionPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("com.talmeria.activity.monitor" + monitorId + personId, false).commit();
	}

	/** As MainOverview.startManualReading opens it. */
	static Measurement openMeasurement(int monitorId) {
		// Static so other tests in the package can reuse it. The manual extra 0 means a new entry;
		// the edit tests pass 1 with the reading attached.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Measurement.class);
		intent.putExtra("com.talmeria.activity.monitor", monitorId);
		intent.putExtra("com.talmeria.action.reading.manual", 0);
		// setup() runs create, start, resume and visible, so the returned activity has already
		// decided whether to finish.
		return Robolectric.buildActivity(Measurement.class, intent).setup().get();
	}

	static void tap(View control) {
		// The click is sent to the inner text_control_relativelayout of the control, not to the
		// control itself. Idling the main looper then runs posted work such as showing a dialog
		// fragment, so callers can find the dialog right away.
		control.findViewById(R.id.text_control_relativelayout).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps a number control and types the value into the picker, ending with Done. */
	private static void typeNumber(Measurement m, int controlId, String value) {
		tap(m.findViewById(controlId));
		// The picker is found by its fragment tag. It exists only after tap has idled the looper;
		// otherwise the lookup gives null and getView fails.
		DialogFragment dialog = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("fragment_one_numberpicker");
		EditText input = (EditText) dialog.getView().findViewById(R.id.fragment_item1_edittext);
		input.setText(value);
		// The Done editor action ends the edit as the keyboard's Done key would. The looper is
		// idled so that the result reaches the form before Save.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the form's Save button (android:onClick="onSave"). */
	private static void clickSave(Activity a) {
		// Searches the whole decor view, so the button is found wherever the layout puts it. If no
		// button is found the result is null and performClick throws a NullPointerException.
		saveButton(a.getWindow().getDecorView()).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static View saveButton(View v) {
		// Depth-first search. A Button whose text is exactly Save is returned; otherwise each
		// child of a ViewGroup is searched in order and the first match wins. contentEquals
		// compares against the CharSequence without converting it to a String.
		if (v instanceof android.widget.Button && "Save".contentEquals(((android.widget.Button) v).getText()))
			return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = saveButton(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		// Reached for leaf views that are not the Save button and for groups in which no child
		// matched.
		return null;
	}

	/** The text of the app's custom toast (AppUtil.showToast). */
	private static String toastText() {
		// Returns null when no toast has been shown. The app's toast uses a custom view, so the
		// text is read from its toast_text view rather than from the toast itself.
		android.widget.Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((android.widget.TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
	}

	/**
	 * Puts a manual reading for monitor 0 straight into the store, bypassing the form, with the
	 * time given in epoch milliseconds. Callers compare the returned object's id with stored rows,
	 * so putReadingAndSave must give it the stored id.
	 */
	private Reading storeWeight(String value, long time) {
		Reading r = new Reading();
		r.setPersonId(personId);
		r.setMonitorId(0);
		r.setReading1(value);
		r.setManual(true);
		Calendar c = Calendar.getInstance();
		// Only the instant matters here; the tests order readings by these millisecond values.
		c.setTimeInMillis(time);
		r.setDateTime(c);
		store.putReadingAndSave(r);
		return r;
	}

	@Test
	public void firstVisitOpensMonitorSettingsInstead() {
		// Monitor 0 is not marked visited here, so the activity finishes during setup and starts
		// SettingMonitor with the first-time flag instead of showing the form.
		Measurement m = openMeasurement(0);
		assertTrue(m.isFinishing());
		Intent next = shadowOf(m).getNextStartedActivity();
		assertEquals(SettingMonitor.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("com.talmeria.activity.monitor.firsttime", false));
		// Running SettingMonitor up to pause and idling the looper marks the visit, so the second
		// openMeasurement stays open.
		Robolectric.buildActivity(SettingMonitor.class, next).setup().pause();
		ShadowLooper.idleMainLooper();
		assertFalse(openMeasurement(0).isFinishing());
	}

	@Test
	public void manualWeightIsStoredByMonitorServiceAndListed() {
		// The service is created and started before Save, with flags 0 and start id 1, so the
		// reading can be stored through it.
		Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
		monitorVisited(0);
		Measurement m = openMeasurement(0);
		typeNumber(m, R.id.measurement_reading1_textcontrol, "81.5");
		clickSave(m);
		assertTrue(m.isFinishing());
		// RESULT_OK tells the opener that the reading was saved.
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		List<Reading> list = store.getReadingsForMonitor(personId, 0);
		assertEquals(1, list.size());
		// The value is kept as a string, so it is parsed and compared within 0.001.
		assertEquals(81.5, Double.parseDouble(list.get(0).getReading1()), 0.001);
		assertTrue(list.get(0).isManual());
	}

	@Test
	public void emptyRequiredFieldShowsInputDataMissing() throws Exception {
		monitorVisited(0);
		Measurement m = openMeasurement(0);
		ManualEntryTest.forgetLastToast();
		// Save is pressed with the weight still empty. The form shows the input-data-missing
		// toast, stays open, and writes nothing.
		clickSave(m);
		assertEquals(context.getString(R.string.input_data_missing), toastText());
		assertFalse(m.isFinishing());
		assertEquals(0, store.getReadingsForMonitor(personId, 0).size());
	}

	/** As MonitorClickHandler opens it from the overview tile; waits for LoadReadingsTask. */
	private MonitorReadings openReadings(int monitorId) {
		Intent intent = new Intent(context, MonitorReadings.class);
		intent.putExtra("com.talmeria.activity.monitor", monitorId);
		MonitorReadings list = Robolectric.buildActivity(MonitorReadings.class, intent).setup().get();
		waitForList(list);
		return list;
	}

	static void waitForList(MonitorReadings list) {
		// Polls until the adapter is set, for at most 500 rounds of idling and sleeping 10 ms,
		// which is about five seconds. If the adapter never appears the loop simply ends and the
		// later asserts fail. An interrupt is ignored.
		for (int i = 0; i < 500 && list.listView.getAdapter() == null; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		ShadowLooper.idleMainLooper();
		// The list is measured and laid out at 480 by 800 pixels so that the ListView creates its
		// row children. Before layout, getChildAt returns null.
		list.listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.listView.layout(0, 0, 480, 800);
	}

	static String line1(MonitorReadings list, int row) {
		// The row argument is a child index of the laid-out list, so it counts visible rows only,
		// not adapter positions.
		return ((android.widget.TextView) list.listView.getChildAt(row).findViewById(R.id.measurement_row_line1_textview)).getText().toString();
	}

	static void swipe(View row) {
		// One gesture on the row: down at x 5, a move to x 400 after 50 ms, and up at 100 ms, all
		// at y 10. This is a 395-pixel horizontal drag, which the list handles as a swipe.
		long t = android.os.SystemClock.uptimeMillis();
		row.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 10, 0));
		row.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 400, 10, 0));
		row.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 400, 10, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void readingsListShowsNewestFirstAndOpensDetail() {
		// The older reading, 1,000,000 ms, is stored before the newer one, 3,000,000 ms. Showing
		// 72 first therefore shows that the list sorts by time, newest first, rather than in
		// insertion order.
		storeWeight("70", 1000000L);
		storeWeight("72", 3000000L);
		MonitorReadings list = openReadings(0);
		assertEquals(2, list.listView.getAdapter().getCount());
		assertTrue(line1(list, 0), line1(list, 0).contains("72"));
		assertTrue(line1(list, 1), line1(list, 1).contains("70"));
		// Tapping row 0 opens MeasurementDetail with the whole Reading as a serializable extra;
		// its time identifies it as the newer reading.
		list.listView.getChildAt(0).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(MeasurementDetail.class.getName(), next.getComponent().getClassName());
		assertEquals(3000000L, ((Reading) next.getSerializableExtra("com.talmeria.action.reading")).getDateTime().getTimeInMillis());
	}

	@Test
	public void selectedReadingIsDeletedFromTheActionMode() {
		storeWeight("70", 1000000L);
		storeWeight("72", 3000000L);
		MonitorReadings list = openReadings(0);
		// Row 1 holds the older reading, 70; checking its box starts the action mode.
		list.listView.getChildAt(1).findViewById(R.id.measurement_row_checkbox).performClick();
		assertNotNull(list.actionMode);
		// Item 0 of the action-mode menu is used as delete, through a new callback on the same
		// list. Afterwards only the 72 reading remains, both in the store and in the adapter.
		new SelectDeleteActionCallback(list).onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(0));
		List<Reading> left = store.getReadingsForMonitor(personId, 0);
		assertEquals(1, left.size());
		assertEquals(72.0, Double.parseDouble(left.get(0).getReading1()), 0.001);
		assertEquals(1, list.listView.getAdapter().getCount());
	}

	@Test
	public void selectAllInALaterActionModeSelectsEveryReading() {
		storeWeight("70", 1000000L);
		storeWeight("72", 3000000L);
		MonitorReadings list = openReadings(0);
		list.listView.getChildAt(1).findViewById(R.id.measurement_row_checkbox).performClick();
		// The first action mode is finished and a second one is started, so the check covers
		// select all after the mode has been recreated.
		list.actionMode.finish();
		list.listView.getChildAt(1).findViewById(R.id.measurement_row_checkbox).performClick();
		SelectDeleteActionCallback callback = new SelectDeleteActionCallback(list);
		// Item 1 selects all and item 0 then deletes, so both readings go.
		callback.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(1));
		callback.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(0));
		assertTrue(store.getReadingsForMonitor(personId, 0).isEmpty());
	}

	@Test
	public void swipedReadingComesBackOnUndoAndIsDeletedOtherwise() {
		storeWeight("70", 1000000L);
		storeWeight("72", 3000000L);
		MonitorReadings list = openReadings(0);
		// Swiping row 0 removes the newer reading from the adapter at once.
		swipe(list.listView.getChildAt(0));
		assertEquals(1, list.listView.getAdapter().getCount());
		// The undo bar is found under the content view by its view tag, and its second child is
		// the button that restores the row.
		android.view.ViewGroup bar = (android.view.ViewGroup) list.findViewById(android.R.id.content).findViewWithTag("com.android.a.a_2");
		bar.getChildAt(1).performClick();
		assertEquals(2, list.listView.getAdapter().getCount());
		// After undo, both the adapter and the store hold two readings again.
		assertEquals(2, store.getReadingsForMonitor(personId, 0).size());

		// The list is laid out again, so row 0 is a current view before the second swipe.
		waitForList(list);
		swipe(list.listView.getChildAt(0));
		// Advancing the main looper's clock by six seconds lets the undo bar time out. The swiped
		// 72 reading is then deleted for good, leaving only the 70 reading.
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		List<Reading> left = store.getReadingsForMonitor(personId, 0);
		assertEquals(1, left.size());
		assertEquals(70.0, Double.parseDouble(left.get(0).getReading1()), 0.001);
	}

	/** As ReadingAdapter opens it from a row of the readings list; waits for LoadDataTask. */
	private MeasurementDetail openDetail(Reading reading) {
		Intent intent = new Intent(context, MeasurementDetail.class);
		intent.putExtra("com.talmeria.activity.monitor", reading.getMonitorId());
		intent.putExtra("com.talmeria.action.reading", reading);
		MeasurementDetail detail = Robolectric.buildActivity(MeasurementDetail.class, intent).setup().get();
		// Asking for the options menu makes the activity build it, so the later clickMenuItem
		// calls find their items.
		shadowOf(detail).getOptionsMenu();
		// Polls up to 500 rounds of 10 ms until row 2 has text, the sign that the detail load has
		// finished.
		for (int i = 0; i < 500 && "".contentEquals(((android.widget.TextView) detail.findViewById(R.id.measurement_detail_row2_middleitem)).getText()); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		return detail;
	}

	private static String row(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsRowsAndEditUpdatesTheStoredReading() {
		monitorVisited(0);
		// The stored weight is 80. Row 0 of the detail shows the monitor name and row 2 the value.
		Reading stored = storeWeight("80", 3000000L);
		MeasurementDetail detail = openDetail(store.getReadingsForMonitor(personId, 0).get(0));
		assertEquals(context.getString(R.string.monitor_weight), row(detail, R.id.measurement_detail_row0_middleitem));
		assertTrue(row(detail, R.id.measurement_detail_row2_middleitem), row(detail, R.id.measurement_detail_row2_middleitem).contains("80"));

		// Item 2 starts the edit. It opens Measurement for a result, with manual extra 1 and the
		// reading attached.
		shadowOf(detail).clickMenuItem(2);
		Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(1, edit.getIntExtra("com.talmeria.action.reading.manual", -1));
		Measurement m = Robolectric.buildActivity(Measurement.class, edit).setup().get();
		typeNumber(m, R.id.measurement_reading1_textcontrol, "78");
		clickSave(m);
		List<Reading> list = store.getReadingsForMonitor(personId, 0);
		assertEquals(1, list.size());
		// The id is unchanged, the value is now 78 and there is still one row, so the edit updated
		// the reading instead of adding one.
		assertEquals(stored.getId(), list.get(0).getId());
		assertEquals(78.0, Double.parseDouble(list.get(0).getReading1()), 0.001);
	}

	@Test
	public void editedExerciseKeepsItsSpeeds() {
		// Monitor 9 is marked visited so that the edit form opens directly.
		monitorVisited(9);
		Reading r = new Reading();
		r.setPersonId(personId);
		r.setMonitorId(9);
		r.setNote("Rowing");
		// Fields reading11 and reading13 and the note are set here and never touched in the form.
		// The asserts check that Save carries them through unchanged.
		r.setAnswer4("-1");
		r.setReading11("12.5");
		r.setReading13("8.0");
		r.setManual(true);
		r.setDateTime(Calendar.getInstance());
		store.putReadingAndSave(r);
		Intent edit = new Intent(context, Measurement.class);
		edit.putExtra("com.talmeria.activity.monitor", 9);
		edit.putExtra("com.talmeria.action.reading.manual", 1);
		edit.putExtra("com.talmeria.action.reading", store.getReadingsForMonitor(personId, 9).get(0));
		// Save is pressed without typing anything.
		clickSave(Robolectric.buildActivity(Measurement.class, edit).setup().get());
		Reading saved = store.getReadingsForMonitor(personId, 9).get(0);
		assertEquals(12.5, Double.parseDouble(saved.getReading11()), 0.001);
		assertEquals(8.0, Double.parseDouble(saved.getReading13()), 0.001);
		assertEquals("Rowing", saved.getNote());
	}

	@Test
	public void detailExportOnTheFreeLicenceOpensPremiumAdvantages() {
		storeWeight("80", 3000000L);
		MeasurementDetail detail = openDetail(store.getReadingsForMonitor(personId, 0).get(0));
		// Item 9 is export. With no premium licence set in this class, it opens PremiumAdvantages
		// instead of exporting.
		shadowOf(detail).clickMenuItem(9);
		assertEquals(PremiumAdvantages.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void detailDeleteRemovesTheRow() {
		storeWeight("80", 3000000L);
		MeasurementDetail detail = openDetail(store.getReadingsForMonitor(personId, 0).get(0));
		// Item 1 deletes the reading. The activity finishes with RESULT_OK and leaves no row for
		// monitor 0.
		shadowOf(detail).clickMenuItem(1);
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals(0, store.getReadingsForMonitor(personId, 0).size());
	}

	@Test
	public void monitorSettingsSaveTheRowAndConvertStoredReadingsToTheNewUnit() {
		Reading stored = storeWeight("80", 3000000L);
		// as MonitorReadings' settings menu opens it
		Intent intent = new Intent(context, SettingMonitor.class);
		intent.putExtra("com.talmeria.activity.monitor", 0);
		intent.putExtra("com.talmeria.activity.monitor.firsttime", false);
		SettingMonitor settings = Robolectric.buildActivity(SettingMonitor.class, intent).setup().get();
		// Tapping the units control opens a selection dialog tagged fragment_select. Clicking list
		// position 1 in it chooses unit 1.
		tap(settings.findViewById(R.id.monitor_configuration_units_textcontrol));
		DialogFragment choice = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("fragment_select");
		android.widget.ListView options = ((android.app.AlertDialog) choice.getDialog()).getListView();
		options.performItemClick(options, 1, 1);
		ShadowLooper.idleMainLooper();
		// After Save the stored readings are converted in the background, so the loop waits up to
		// 500 rounds of 10 ms until the stored reading reports unit 1.
		shadowOf(settings).clickMenuItem(R.id.configuration_save);
		for (int i = 0; i < 500 && store.getReadingsForMonitor(personId, 0).get(0).getUnit1() != 1; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		// Reopening the store reads the monitor and the reading back from storage rather than from
		// memory, so the asserts show that the change was persisted.
		DataStore.close();
		store = DataStore.getInstance(context);
		store.selectPerson(personId);
		assertEquals(1, DataStore.getMonitor2(0).getUnit1());
		Reading converted = store.getReadingsForMonitor(personId, 0).get(0);
		assertEquals(stored.getId(), converted.getId());
		assertEquals(1, converted.getUnit1());
		// The value 80 in unit 0 becomes 176.4 in unit 1, within 0.1, which is a factor of about
		// 2.205. The reading keeps its id.
		assertEquals(176.4, Double.parseDouble(converted.getReading1()), 0.1);
	}

	@Test
	public void asthmaActionPlanSavesTheZoneTexts() {
		// as MonitorReadings' action-plan menu opens it
		Intent intent = new Intent(context, AsthmaActionPlan.class);
		// The edit flag set to true opens the plan for editing.
		intent.putExtra("com.talmeria.action.report.edit", true);
		AsthmaActionPlan plan = Robolectric.buildActivity(AsthmaActionPlan.class, intent).setup().get();
		// A fresh plan shows the default green-zone text.
		assertEquals(context.getString(R.string.asthma_actionplan_green_zone),
				((EditText) plan.findViewById(R.id.asthma_actionplan_green_edittext)).getText().toString());
		// Next, next, then previous leaves the flipper on child 1 with the yellow-zone title, so
		// each step moves one page.
		shadowOf(plan).clickMenuItem(R.id.configuration_next);
		shadowOf(plan).clickMenuItem(R.id.configuration_next);
		shadowOf(plan).clickMenuItem(R.id.configuration_previous);
		assertEquals(1, ((android.widget.ViewFlipper) plan.findViewById(R.id.asthma_actionplan_viewFlipper)).getDisplayedChild());
		assertEquals(context.getString(R.string.asthma_yellow_zone), plan.getSupportActionBar().getTitle().toString());
		((EditText) plan.findViewById(R.id.asthma_actionplan_green_edittext)).setText("Two puffs");
		((EditText) plan.findViewById(R.id.asthma_actionplan_red_edittext)).setText("Call 112");
		// Save stores the green text as setting16 and the red text as setting18 of monitor 8, as
		// the asserts after reopening show.
		shadowOf(plan).clickMenuItem(R.id.configuration_save);
		DataStore.close();
		store = DataStore.getInstance(context);
		store.selectPerson(personId);
		assertEquals("Two puffs", DataStore.getMonitor2(8).getSetting16());
		assertEquals("Call 112", DataStore.getMonitor2(8).getSetting18());
		// A second plan opened with the same intent loads the saved green text back.
		AsthmaActionPlan again = Robolectric.buildActivity(AsthmaActionPlan.class, intent).setup().get();
		assertEquals("Two puffs", ((EditText) again.findViewById(R.id.asthma_actionplan_green_edittext)).getText().toString());
	}

	@Test
	public void detailExportTaskOffersTheReportInAMailChooser() throws Exception {
		storeWeight("80", 3000000L);
		MeasurementDetail detail = openDetail(store.getReadingsForMonitor(personId, 0).get(0));
		// what the export item runs past the licence gate
		new ReadingReportTask(detail).execute(detail.reading);
		Intent chooser = null;
		// Polls up to 500 rounds until the task starts the chooser. The chooser wraps an HTML mail
		// with the report attached as a file stream.
		for (int i = 0; i < 500 && (chooser = shadowOf(detail).getNextStartedActivity()) == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/html", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(context.getString(R.string.mail_subject_readings)));
		// The path of the attachment URI is read back from disk as UTF-8 and must contain the
		// stored 80.
		java.io.File report = new java.io.File(((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		String content = new String(java.nio.file.Files.readAllBytes(report.toPath()), "UTF-8");
		assertTrue(content, content.contains("80"));
	}
}
