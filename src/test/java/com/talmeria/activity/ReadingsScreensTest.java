/*
 * Tests the readings screens under Robolectric. It covers the detail rows of a reading for each
 * monitor, the readings list's morning filter, the list's reload when a sensor reading arrives,
 * and where the options menu leads. It also covers the insulin-type list's add, edit and
 * swipe-with-undo flow, and the health-status selection when every monitor is active. Readings are
 * written straight into the DataStore through reflection on Reading's setters. Each screen is then
 * built from the intent its caller would send and waited on with looper idles and short sleeps.
 * Each test starts on a reopened DataStore with one person added, and uses helpers from
 * MeasurementTest and ListItemsTest.
 */
package com.talmeria.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.myfitnesscompanion.R;
import com.talmeria.TestSupport;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.activity.report.ReportChart;
import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.data.SessionSettings;
import com.talmeria.service.MonitorService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The reading detail of every monitor, the readings list's filter, reload and menu, insulin types, SelectionHealthStatus. */
@RunWith(RobolectricTestRunner.class)
public class ReadingsScreensTest {
	private Context context;
	private DataStore store;
	/**
	 * Person added in setUp; every reading and list item stored here belongs to them.
	 */
	private int personId;

	/**
	 * monitor id; the columns stored (Reading setter, value); the detail rows expected (row number,
	 * text the row's label and value hold; "@array:i" = item i of that string array).
	 */
	private static final Object[][] DETAILS = {
		{ 0, new String[] { "Reading1", "81.5", "Reading2", "24.3" }, new String[] { "2", "81.5", "3", "24.3" } },
		{ 1, new String[] { "Reading3", "121", "Reading4", "79", "Reading2", "66", "Reading1", "93" },
				new String[] { "2", "121", "3", "79", "4", "66", "5", "93" } },
		{ 2, new String[] { "Reading1", "5.6", "Reading16", "1" }, new String[] { "2", "5.6", "3", "@bloodglucose_type_array:1" } },
		{ 3, new String[] { "Reading1", "97", "Reading2", "64" }, new String[] { "2", "97", "3", "64" } },
		{ 4, new String[] { "Reading2", "72", "Question7", "relaxed" }, new String[] { "2", "72", "8", "relaxed" } },
		{ 5, new String[] { "Reading1", "37.2" }, new String[] { "2", "37.2" } },
		{ 6, new String[] { "Reading3", "16" }, new String[] { "2", "16" } },
		{ 7, new String[] { "Reading1", "5.1", "Reading2", "1.3", "Reading3", "3.2", "Reading4", "1.5" },
				new String[] { "2", "5.1", "3", "1.3", "4", "3.2", "5", "1.5" } },
		{ 8, new String[] { "Reading1", "450", "Reading2", "3.1", "Reading3", "3.8", "Reading7", "1", "Category", "1" },
				new String[] { "2", "450", "3", "3.1", "4", "3.8", "7", "@category_asthma_symptoms:1", "9", "@asthma_medication_array:1" } },
		{ 9, new String[] { "Note", "Rowing", "Reading17", "5", "Reading15", "6000", "Reading1", "300", "Reading2", "160" },
				new String[] { "0", "Rowing", "3", "5", "4", "6000", "5", "300", "7", "160" } },
		{ 10, new String[] { "Reading1", "15" }, new String[] { "2", "15" } },
		{ 12, new String[] { "Note", "soft", "Remark", "1" }, new String[] { "2", "soft", "5", "@stool_volume:1" } },
		{ 14, new String[] { "Reading1", "8", "Question1", "Rapid", "Reading2", "40" }, new String[] { "2", "8", "3", "Rapid", "4", "40" } },
		{ 15, new String[] { "Reading17", "Apple", "Reading2", "95" }, new String[] { "2", "Apple", "9", "95" } },
		{ 16, new String[] { "Note", "calm" }, new String[] { "3", "calm" } },
		{ 17, new String[] { "Reading1", "250" }, new String[] { "2", "250" } },
		{ 18, new String[] { "Reading1", "53", "Reading2", "7" }, new String[] { "2", "53" } },
		{ 19, new String[] { "Reading18", "Aspirin", "Reading1", "2", "Reading2", "500", "Reading19", "pain", "Reading20", "daily" },
				new String[] { "2", "Aspirin", "3", "2", "4", "500", "5", "pain", "6", "daily" } },
	};

	@Before
	public void setUp() {
		TestSupport.runAsyncTasksAtOnce();
		context = RuntimeEnvironment.getApplication();
		// Closed first so getInstance opens a new store for this test instead of the last test's
		// one.
		DataStore.close();
		store = DataStore.getInstance(context);
		personId = TestSupport.addPerson(store);
	}

	@After
	public void tearDown() {
		// Drops tasks the paused async-task shadow still holds, so none of them run in the next
		// test.
		ShadowPausedAsyncTask.reset();
		DataStore.close();
	}

	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	private Reading storeReading(int monitorId, String[] columns, long time) throws Exception {
		Reading r = new Reading();
		r.setPersonId(personId);
		r.setMonitorId(monitorId);
		r.setManual(true);
		r.setAnswer2(context.getString(R.string.measurement_is_manual));
		// The columns come in name/value pairs, and each name selects a setter: {"Reading1",
		// "81.5"} calls setReading1("81.5"). Category and Remark take an int, so their value is
		// parsed first. Every reading is also marked manual, with the manual text in Answer2.
		for (int i = 0; i < columns.length; i += 2) {
			if (columns[i].matches("Category|Remark"))
				Reading.class.getMethod("set" + columns[i], int.class).invoke(r, Integer.parseInt(columns[i + 1]));
			else
				Reading.class.getMethod("set" + columns[i], String.class).invoke(r, columns[i + 1]);
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		r.setDateTime(c);
		store.putReadingAndSave(r);
		return r;
	}

	/** As MonitorClickHandler opens it from the overview tile; waits for LoadReadingsTask. */
	private MonitorReadings openReadings(int monitorId) {
		// The intent matches the one the overview tile sends. MeasurementTest.waitForList makes
		// sure the list has loaded before it is returned.
		Intent intent = new Intent(context, MonitorReadings.class);
		intent.putExtra("com.talmeria.activity.monitor", monitorId);
		MonitorReadings list = Robolectric.buildActivity(MonitorReadings.class, intent).setup().get();
		MeasurementTest.waitForList(list);
		return list;
	}

	private static void sleep() {
		try {
			// Interruption is ignored; callers only use this as a short pause between polls.
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}

	/** Taps the list's first row, as a person opens a reading; waits for LoadDataTask. */
	private MeasurementDetail openFirstDetail(MonitorReadings list) {
		// Clicking row 0 must start MeasurementDetail, and that intent builds the screen.
		// getOptionsMenu makes it create its menu. Then up to 500 rounds of idle and 10 ms run
		// until row 0's value text is no longer empty.
		list.listView.getChildAt(0).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(MeasurementDetail.class.getName(), next.getComponent().getClassName());
		MeasurementDetail detail = Robolectric.buildActivity(MeasurementDetail.class, next).setup().get();
		shadowOf(detail).getOptionsMenu();
		for (int i = 0; i < 500 && "".contentEquals(((TextView) detail.findViewById(R.id.measurement_detail_row0_middleitem)).getText()); i++) {
			idle();
			sleep();
		}
		return detail;
	}

	private static String detailRow(Activity a, int row) throws Exception {
		// Finds R.id fields by name, so row 2 reads measurement_detail_row2_leftitem and
		// measurement_detail_row2_middleitem. A row whose value view is hidden returns "(hidden)",
		// which fails any contains check; otherwise it returns label and value joined by a space.
		TextView left = (TextView) a.findViewById(R.id.class.getField("measurement_detail_row" + row + "_leftitem").getInt(null));
		TextView middle = (TextView) a.findViewById(R.id.class.getField("measurement_detail_row" + row + "_middleitem").getInt(null));
		if (!middle.isShown())
			return "(hidden)";
		return left.getText() + " " + middle.getText();
	}

	private String expected(String text) throws Exception {
		// "@name:i" gives item i of the string array name, so "@stool_volume:1" becomes the second
		// entry of R.array.stool_volume; other text is returned as it is.
		if (!text.startsWith("@"))
			return text;
		String[] parts = text.substring(1).split(":");
		return context.getResources().getStringArray(R.array.class.getField(parts[0]).getInt(null))[Integer.parseInt(parts[1])];
	}

	@Test
	public void detailShowsTheRowsOfAReadingOfEveryMonitor() throws Exception {
		// Failures are collected per monitor instead of stopping at the first, so one run lists
		// every monitor whose detail is wrong.
		List<String> failures = new ArrayList<String>();
		for (Object[] d : DETAILS) {
			int monitorId = (Integer) d[0];
			String[] rows = (String[]) d[2];
			try {
				// Each monitor gets one reading at 3000000 ms after the epoch, opened from that
				// monitor's own list.
				storeReading(monitorId, (String[]) d[1], 3000000L);
				MeasurementDetail detail = openFirstDetail(openReadings(monitorId));
				assertFalse("detail open", detail.isFinishing());
				// arousal puts the date last
				assertTrue("date row", detailRow(detail, monitorId == 16 ? 5 : 1).startsWith(context.getString(R.string.dateTime)));
				for (int i = 0; i < rows.length; i += 2) {
					String row = detailRow(detail, Integer.parseInt(rows[i]));
					// For example, monitor 2 stores Reading16 = 1, so its row 3 must contain item
					// 1 of bloodglucose_type_array.
					assertTrue("row " + rows[i] + " = " + row, row.contains(expected(rows[i + 1])));
				}
			} catch (Throwable e) {
				// The catch takes Throwable, so failed asserts are recorded along with exceptions.
				e.printStackTrace();
				failures.add("monitor " + monitorId + ": " + e);
			}
		}
		assertTrue(failures.toString(), failures.isEmpty());
	}

	/** The activity builds its options menu; the item is selected as a tap on it does. */
	private static MenuItem menuItem(Activity a, int id) {
		// Only builds the menu and selects nothing, so an item's visibility can be read as the
		// screen sets it.
		Menu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu.findItem(id);
	}

	private static Calendar at(int daysAgo, int hour) {
		// daysAgo days back, at exactly hour:00 local time.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	@Test
	public void filterByMorningNarrowsTheList() throws Exception {
		// Readings at 08:00 and 09:00 are in the morning and the 19:00 one is not, so only 70 and
		// 74 fall inside the 05:00 - 11:59 window.
		storeReading(0, new String[] { "Reading1", "70" }, at(2, 8).getTimeInMillis());
		storeReading(0, new String[] { "Reading1", "72" }, at(2, 19).getTimeInMillis());
		storeReading(0, new String[] { "Reading1", "74" }, at(1, 9).getTimeInMillis());
		MonitorReadings list = openReadings(0);
		assertEquals(3, list.listView.getAdapter().getCount());
		ListItemsTest.clickMenu(list, R.id.monitor_readings_select);
		// selectActionMode is private, so it is read by reflection; the select menu entry must
		// have opened it.
		java.lang.reflect.Field f = MonitorReadings.class.getDeclaredField("selectActionMode");
		f.setAccessible(true);
		com.actionbarsherlock.view.ActionMode mode = (com.actionbarsherlock.view.ActionMode) f.get(list);
		assertNotNull("filter mode", mode);
		// Item 4 of the action mode's menu opens the fragment_select choice dialog.
		new FilterActionCallback(list).onActionItemClicked(mode, mode.getMenu().findItem(4));
		idle();
		DialogFragment choice = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("fragment_select");
		ListView options = ((AlertDialog) choice.getDialog()).getListView();
		// Row 1 of the choice list must be item 1 of graph_selection_options, the same row that is
		// clicked next.
		assertEquals(context.getResources().getStringArray(R.array.graph_selection_options)[1], options.getAdapter().getItem(1));
		options.performItemClick(options, 1, 1);
		// The old adapter is dropped, so the wait below only passes once the list has been filled
		// again after the choice.
		list.listView.setAdapter(null);
		MeasurementTest.waitForList(list);
		assertEquals(2, list.listView.getAdapter().getCount());
		// Newest first: 74 from one day back, then 70 from two days back.
		assertTrue(MeasurementTest.line1(list, 0), MeasurementTest.line1(list, 0).contains("74"));
		assertTrue(MeasurementTest.line1(list, 1), MeasurementTest.line1(list, 1).contains("70"));
		assertTrue(list.filterTextView.getText().toString(), list.filterTextView.getText().toString().contains("05:00 - 11:59"));
	}

	@Test
	public void sensorReadingProcessedMeanwhileReloadsTheList() throws Exception {
		// MonitorService is started so the manual-reading broadcast below reaches a running
		// service.
		Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
		// Monitor 0 is made active and saved before the list opens.
		com.talmeria.data.MeasurementType weight = store.getMonitor2(0);
		weight.setActive(true);
		store.putMonitor(weight, true);
		storeReading(0, new String[] { "Reading1", "70" }, 1000000L);
		// With Bluetooth on, the sensor menu entry starts a measurement and sets progressDialog.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MonitorReadings list = openReadings(0);
		assertEquals(1, list.listView.getAdapter().getCount());
		ListItemsTest.clickMenu(list, R.id.monitor_readings_sensor);
		assertNotNull("measuring dialog", list.progressDialog);
		// the reading the sensor gives, handed to MonitorService as the device handlers do
		Reading r = new Reading();
		r.setPersonId(personId);
		r.setMonitorId(0);
		r.setReading1("73");
		r.setDateTime(Calendar.getInstance());
		Intent in = new Intent("com.talmeria.action.reading.manual");
		in.putExtra("com.talmeria.action.reading", r);
		context.sendBroadcast(in);
		idle();
		MeasurementTest.waitForList(list);
		// The reload can finish after one wait, so up to 300 more rounds of idle, 10 ms and
		// waitForList run until the list has two rows.
		for (int i = 0; i < 300 && list.listView.getAdapter().getCount() < 2; i++) {
			idle();
			sleep();
			MeasurementTest.waitForList(list);
		}
		// Once the reading has arrived the dialog field is cleared, and 73, dated now, is the top
		// row.
		assertNull(list.progressDialog);
		assertEquals(2, list.listView.getAdapter().getCount());
		assertTrue(MeasurementTest.line1(list, 0), MeasurementTest.line1(list, 0).contains("73"));
	}

	private static Intent nextStarted(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	@Test
	public void readingsMenuOpensWhatItsCodeOpens() {
		context.getSharedPreferences("MyFitnessCompanionPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("com.talmeria.activity.monitor0" + personId, false).commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MonitorReadings list = openReadings(0);

		ListItemsTest.clickMenu(list, R.id.monitor_readings_settings);
		ShadowActivity.IntentForResult settings = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(SettingMonitor.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals(4, settings.requestCode);
		assertEquals(0, settings.intent.getIntExtra("com.talmeria.activity.monitor", -1));
		assertFalse(settings.intent.getBooleanExtra("com.talmeria.activity.monitor.firsttime", true));

		ListItemsTest.clickMenu(list, R.id.monitor_readings_graph);
		Intent graph = nextStarted(list);
		assertEquals(ReportChart.class.getName(), graph.getComponent().getClassName());
		assertEquals(0, graph.getIntExtra("com.talmeria.activity.monitor", -1));
		assertTrue(graph.getLongExtra("com.talmeria.report.starttime", 0) < graph.getLongExtra("com.talmeria.report.endtime", 0));

		// No licence is bought in this class, so export opens PremiumAdvantages instead of a
		// chooser.
		ListItemsTest.clickMenu(list, R.id.monitor_readings_export);
		assertEquals(PremiumAdvantages.class.getName(), nextStarted(list).getComponent().getClassName());

		// Broadcasts are cleared, so the search below only sees what this sensor click sent.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		ListItemsTest.clickMenu(list, R.id.monitor_readings_sensor);
		Intent sensors = null;
		for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.talmeria.action.bluetooth.monitor.sensors".equals(b.getAction()))
				sensors = b;
		assertNotNull(sensors);
		assertEquals(0, sensors.getIntExtra("com.talmeria.activity.monitor", -1));
		assertTrue(list.progressDialog.isShowing());

		// the workout monitor shows the exercise entry and hides the sensor one
		MonitorReadings workouts = openReadings(9);
		// Monitor 9's menu shows the exercise entry and hides the sensor entry. The exercise entry
		// starts Exercise with FLAG_ACTIVITY_REORDER_TO_FRONT.
		assertTrue(menuItem(workouts, R.id.monitor_readings_exercise).isVisible());
		assertFalse(menuItem(workouts, R.id.monitor_readings_sensor).isVisible());
		ListItemsTest.clickMenu(workouts, R.id.monitor_readings_exercise);
		Intent exercise = nextStarted(workouts);
		assertEquals(Exercise.class.getName(), exercise.getComponent().getClassName());
		assertTrue((exercise.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
	}

	/** As SelectionMonitor's insulin entry opens it; waits for LoadItemsTask. */
	private SelectionListItems openInsulinTypes() {
		// Opens monitor 14 with reminder false, as the insulin entry does; idle() lets the list's
		// load finish.
		Intent intent = new Intent(context, SelectionListItems.class);
		intent.putExtra("com.talmeria.activity.monitor", 14);
		intent.putExtra("com.talmeria.action.reminder", false);
		SelectionListItems list = Robolectric.buildActivity(SelectionListItems.class, intent).setup().get();
		idle();
		return list;
	}

	private List<SessionSettings> insulinTypes() {
		// Insulin types stored for this person under monitor 14, read straight from the store.
		return store.getListItems2(personId, 14);
	}

	@Test
	public void insulinTypeAddedInListItemDetailIsListedAndOpensAgain() {
		SelectionListItems list = openInsulinTypes();
		assertEquals(0, list.listView.getAdapter().getCount());
		ListItemsTest.clickMenu(list, R.id.listitems_add);
		ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(ListItemDetail.class.getName(), add.intent.getComponent().getClassName());
		// The exercise flag is false, so the detail must hide its duration field.
		assertFalse(add.intent.getBooleanExtra("com.talmeria.listitem.exercise", true));

		ListItemDetail detail = Robolectric.buildActivity(ListItemDetail.class, add.intent).setup().get();
		assertFalse(detail.findViewById(R.id.listitem_entry_duration_editcontrol).isShown());
		// Each field is typed into the fragment_edit_name dialog and confirmed before the next one
		// is tapped.
		ListItemsTest.tap(detail, R.id.listitem_entry_description_editcontrol);
		ListItemsTest.done(ListItemsTest.typeInDialog(detail, "fragment_edit_name", R.id.fragment_edittext, "Lantus"), R.id.fragment_edittext);
		ListItemsTest.tap(detail, R.id.listitem_entry_detail_editcontrol);
		ListItemsTest.done(ListItemsTest.typeInDialog(detail, "fragment_edit_name", R.id.fragment_edittext, "long acting"), R.id.fragment_edittext);
		ListItemsTest.clickMenu(detail, R.id.configuration_save);
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals(1, insulinTypes().size());
		assertEquals("Lantus", insulinTypes().get(0).getDescription());
		assertEquals("long acting", insulinTypes().get(0).getDetails());

		shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals("[Lantus]", ListItemsTest.rows(list).toString());
		assertEquals("long acting", ((TextView) list.listView.getChildAt(0).findViewById(R.id.measurement_row_line2_textview)).getText().toString());

		// open it again from its row and change the details
		list.listView.getChildAt(0).performClick();
		ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
		// Opening an existing row passes add false, so the save below updates the one item instead
		// of adding a second.
		assertFalse(open.intent.getBooleanExtra("com.talmeria.listitem.add", true));
		ListItemDetail again = Robolectric.buildActivity(ListItemDetail.class, open.intent).setup().get();
		assertEquals("Lantus", ((TextView) again.findViewById(R.id.listitem_entry_description_editcontrol).findViewById(R.id.text_control_input_textview)).getText().toString());
		ListItemsTest.tap(again, R.id.listitem_entry_detail_editcontrol);
		ListItemsTest.done(ListItemsTest.typeInDialog(again, "fragment_edit_name", R.id.fragment_edittext, "basal"), R.id.fragment_edittext);
		ListItemsTest.clickMenu(again, R.id.configuration_save);
		assertEquals(1, insulinTypes().size());
		assertEquals("basal", insulinTypes().get(0).getDetails());
		// loading the insulin list twice adds no built-in workouts to the exercise list
		assertEquals(0, store.getListItems2(personId, 9).size());
	}

	@Test
	public void swipedInsulinTypeComesBackOnUndoAndIsDeletedOnTimeout() {
		// Both items are stored directly. The assertions use the list's own row order in before
		// rather than this insertion order.
		for (String label : new String[] { "Lantus", "Novorapid" }) {
			SessionSettings item = new SessionSettings(personId, 14);
			item.setDescription(label);
			store.addListItem2(item, true);
		}
		SelectionListItems list = openInsulinTypes();
		List<String> before = ListItemsTest.rows(list);
		assertEquals(2, before.size());
		// A swipe removes the row from the list at once, while the store still holds both items.
		MeasurementTest.swipe(list.listView.getChildAt(0));
		assertEquals(1, list.listView.getAdapter().getCount());
		// Clicking child 1 of the view with this tag brings the row back; the list matches before
		// and the store still has two items.
		ViewGroup bar = (ViewGroup) list.findViewById(android.R.id.content).findViewWithTag("com.android.a.a_2");
		bar.getChildAt(1).performClick();
		assertEquals(before, ListItemsTest.rows(list));
		assertEquals(2, insulinTypes().size());

		MeasurementTest.swipe(list.listView.getChildAt(0));
		// Moving the looper clock six seconds lets the pending delete run; only the other row is
		// left, in the store and in the list.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		List<SessionSettings> left = insulinTypes();
		assertEquals(1, left.size());
		assertEquals(before.get(1), left.get(0).getDescription());
		assertEquals("[" + before.get(1) + "]", ListItemsTest.rows(list).toString());
	}

	@Test
	public void healthStatusSelectionSaysEveryMonitorIsActiveAndCloses() {
		// With no inactive monitor the list is empty and a dialog says every monitor is activated;
		// its positive button finishes the screen.
		SelectionHealthStatus s = Robolectric.buildActivity(SelectionHealthStatus.class).setup().get();
		assertEquals(0, s.getListView().getAdapter().getCount());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(context.getString(R.string.monitor_configuration_all_activated), shadowOf(dialog).getMessage().toString());
		assertFalse(s.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(s.isFinishing());
	}
}
