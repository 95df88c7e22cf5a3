/*
 * Robolectric tests that drive the reminder screens, the alarm receiver, the background service
 * and the reboot receiver through their own views and callbacks. Each test then checks the
 * DataStore rows and the alarms held by the shadow AlarmManager. setUp clears the DataStore
 * singleton and stores and selects a new person, Ann, whose id every test reads and writes under.
 * The helpers open activities with the extras the app's own screens put, and simulate menu picks,
 * row taps, dialog choices and swipes. After each action they idle the main looper so posted work
 * lands before the assertions. fire follows a scheduled alarm's PendingIntent through
 * IncomingReceiver into BackgroundService and keeps the service's SoundPool in lastSound for later
 * checks.
 */
package com.talmeria.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.myfitnesscompanion.R;
import com.talmeria.TestSupport;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.data.DataStore;
import com.talmeria.data.MonitorEvent;
import com.talmeria.data.PersonProfile;
import com.talmeria.data.SessionSettings;
import com.talmeria.receiver.IncomingReceiver;
import com.talmeria.service.BackgroundService;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	Application app;
	DataStore store;
	/**
	 * Id returned by saveProfile in setUp. Every reminder, reading and query in these tests is
	 * keyed by it.
	 */
	int personId;

	@Before
	public void setUp() throws Exception {
		// DataStore is a process-wide singleton: give each test its own database.
		TestSupport.clearInstance(DataStore.class);
		TestSupport.runAsyncTasksAtOnce();
		app = RuntimeEnvironment.getApplication();
		store = DataStore.getInstance(app);
		// as UserProfile.saveProfile does for a new person
		PersonProfile p = new PersonProfile();
		p.setName("Ann");
		p.setGender(1);
		// The returned id is the person's row id. With true, the profile is saved as a new person.
		personId = store.saveProfile(p, true);
		// The screens are built after this call, so they open with Ann as the selected person.
		store.selectPerson(personId);
	}

	@After
	public void tearDown() {
		// Resets Robolectric's AsyncTask shadow so task state from one test does not reach the
		// next.
		ShadowPausedAsyncTask.reset();
	}

	void idle() {
		// Runs the tasks already due on the paused main looper without moving its clock. Work
		// scheduled for later, such as the five-second stop in the measure test, still needs
		// idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Today's date with the given hour and minute and seconds zeroed; milliseconds keep the
	 * current value. Called at 14:23:45.678, at(8, 0) gives today 08:00:00.678, a time already
	 * past.
	 */
	Calendar at(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		return c;
	}

	// a daily blood pressure reminder, stored the way ReminderEntry stores it
	long storeReminder(int monitor, int hour) {
		// Saving the reminder also sets its alarm: right after one call, listDeletesSelectedRow...
		// finds exactly one scheduled alarm.
		return store.saveReminder2(new MonitorEvent(personId, monitor, 0, 1, at(hour, 0), "Blood pressure", "Ann", false));
	}

	ReminderList openList(int monitor) {
		Intent i = new Intent(app, ReminderList.class);
		i.putExtra("com.talmeria.activity.monitor", monitor);
		// setup() takes the activity through create, start, postCreate, resume and visible. The
		// idle that follows lets work posted on resume finish.
		ReminderList list = Robolectric.buildActivity(ReminderList.class, i).setup().get();
		idle();
		return list;
	}

	// the activity builds its options menu, then the item is selected as a tap on it does
	void clickMenu(android.app.Activity a, int id) {
		Menu menu = new RoboMenu(a);
		// The activity inflates its real options menu into the fake RoboMenu, so findItem below
		// finds the item by its resource id.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Dispatching through onMenuItemSelected reaches the activity's option handling the same
		// way a tap would.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}

	View row(ListView lv, int pos) {
		// Without populateItems the ListView has no laid-out children under Robolectric, and
		// getChildAt would return null.
		shadowOf(lv).populateItems();
		return lv.getChildAt(pos);
	}

	void clickControl(android.app.Activity a, int controlId) {
		// The tap goes to the inner text_control_relativelayout of the compound control, not to
		// the outer view found by controlId.
		a.findViewById(controlId).findViewById(R.id.text_control_relativelayout).performClick();
		idle();
	}

	void pick(int index) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the list item at index in the most recent AlertDialog, as a tap on that choice
		// would.
		shadowOf(d).clickOnItem(index);
		idle();
	}

	@Test
	public void listShowsRemindersAndSecondAddOpensPremium() {
		storeReminder(1, 8);
		// Opened with monitor -1, the list still shows the reminder stored for monitor 1.
		ReminderList list = openList(-1);
		ListView lv = (ListView) list.findViewById(R.id.reminder_listview);
		assertEquals(1, lv.getAdapter().getCount());
		TextView monitorName = (TextView) row(lv, 0).findViewById(R.id.reminder_monitor_textview);
		// The row's name is entry 1 of the monitors array, the same index as the stored monitor
		// id.
		assertEquals(app.getResources().getStringArray(R.array.monitors)[1], monitorName.getText().toString());
		clickMenu(list, R.id.reminder_add);
		// With one reminder already stored, add starts PremiumAdvantages instead of an entry
		// screen.
		assertEquals(PremiumAdvantages.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listRowTapOpensItsEntry() {
		storeReminder(1, 8);
		ReminderList list = openList(1);
		ListView lv = (ListView) list.findViewById(R.id.reminder_listview);
		row(lv, 0).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(ReminderEntry.class.getName(), next.getComponent().getClassName());
		// The default is true, so this passes only when the row tap put the extra and set it to
		// false.
		assertFalse(next.getBooleanExtra(Intent.ACTION_INSERT, true));
		assertEquals(1, ((MonitorEvent) next.getSerializableExtra("com.talmeria.action.reminder")).getMonitorId());
	}

	@Test
	public void listDeletesSelectedRowItsAlarmAndClosesWhenEmpty() {
		storeReminder(1, 8);
		assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
		ReminderList list = openList(1);
		ListView lv = (ListView) list.findViewById(R.id.reminder_listview);
		// Checking a row's box starts the list's action mode; the assertion below confirms it
		// exists before the callback uses it.
		row(lv, 0).findViewById(R.id.reminder_checkbox).performClick();
		assertNotNull(list.actionMode);
		// A fresh callback over the list is called directly with item 0 of the action-mode menu,
		// the delete item in this test.
		new ReminderListActionCallback(list).onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(0));
		idle();
		assertTrue(store.getRemindersForPerson(personId).isEmpty());
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
		// Deleting the only monitor 1 reminder leaves that monitor's status at 6.
		assertEquals(6, DataStore.getMonitor2(1).getStatus());
		// With its last row gone, the list finishes itself.
		assertTrue(list.isFinishing());
	}

	void swipe(View row) {
		// Down at x 5, a move to x 200 after 10 ms, and up at x 310 after 20 ms form one fast
		// horizontal drag across the row.
		row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 200, 5, 0));
		row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 310, 5, 0));
		idle();
	}

	/**
	 * Depth-first search for the first TextView whose text equals text, or null if there is none.
	 * Buttons are TextViews, so it also finds the undo button by its label.
	 */
	View findByText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = findByText(((android.view.ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void listSwipeDeletesWithUndo() {
		storeReminder(1, 8);
		ReminderList list = openList(1);
		ListView lv = (ListView) list.findViewById(R.id.reminder_listview);
		swipe(row(lv, 0));
		// The adapter drops the swiped row at once. The stored reminder stays until the undo bar
		// is dismissed or the screen pauses.
		assertEquals(0, list.adapter.getCount());
		// the undo bar's button puts the row back and nothing is deleted
		findByText(list.getWindow().getDecorView(), list.getString(R.string.undo)).performClick();
		idle();
		assertEquals(1, store.getRemindersForPerson(personId).size());
		// The ListView is looked up again instead of reusing lv, so the count comes from whatever
		// adapter is current after undo.
		assertEquals(1, ((ListView) list.findViewById(R.id.reminder_listview)).getAdapter().getCount());
		// swiped again and left: the removal is final when the screen pauses
		swipe(row((ListView) list.findViewById(R.id.reminder_listview), 0));
		// onPause is called directly; no idle is needed before the store and alarm checks.
		list.onPause();
		assertTrue(store.getRemindersForPerson(personId).isEmpty());
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
	}

	ReminderEntry openNewEntry(int monitor) {
		// the extras ReminderList's add puts
		MonitorEvent r = new MonitorEvent();
		// Frequency -1 is the unset value that entryWithoutFrequencyOnlyPrompts saves without
		// choosing a frequency.
		r.setMonitorId(monitor);
		r.setFrequencyId(-1);
		Intent i = new Intent(app, ReminderEntry.class);
		i.putExtra("com.talmeria.action.reminder", r);
		i.putExtra(Intent.ACTION_INSERT, true);
		// No idle after setup; callers act on the entry before any posted work has run.
		return Robolectric.buildActivity(ReminderEntry.class, i).setup().get();
	}

	void pickTime(ReminderEntry entry, int hour, int minute) {
		clickControl(entry, R.id.reminder_time_textcontrol);
		Dialog d = ShadowDialog.getLatestDialog();
		((com.talmeria.gui.DateTimePicker) d.findViewById(R.id.fragment_datetime_datetimepicker)).setDate(at(hour, minute));
		d.findViewById(R.id.fragment_datetime_ok_button).performClick();
		idle();
	}

	@Test
	public void entrySavesWeeklyReminderAndSetsItsAlarm() {
		ReminderEntry entry = openNewEntry(-1);
		clickControl(entry, R.id.reminder_monitor_textcontrol);
		pick(1); // weight, monitor 0
		clickControl(entry, R.id.reminder_mode_textcontrol);
		pick(1); // weekly
		clickControl(entry, R.id.reminder_day_textcontrol);
		// Index 2 in the day list maps to Calendar.TUESDAY, which is 3; the asserts below show the
		// day list is not indexed like Calendar.
		pick(2); // Tuesday
		pickTime(entry, 7, 30);
		clickMenu(entry, R.id.reminder_entry_save);

		List<MonitorEvent> rows = store.getRemindersForPerson(personId);
		assertEquals(1, rows.size());
		MonitorEvent r = rows.get(0);
		assertEquals(0, r.getMonitorId());
		assertEquals(1, r.getFrequencyId());
		assertEquals(Calendar.TUESDAY, r.getDayId());
		assertEquals(7, r.getTimeStamp().get(Calendar.HOUR_OF_DAY));
		assertEquals(30, r.getTimeStamp().get(Calendar.MINUTE));

		List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms()).getScheduledAlarms();
		assertEquals(1, set.size());
		// Weekly repeat: 7 × 86,400,000 ms = 604,800,000 ms.
		assertEquals(7L * 86400000L, set.get(0).getIntervalMs());
		Calendar when = Calendar.getInstance();
		when.setTimeInMillis(set.get(0).getTriggerAtMs());
		// The first trigger falls on the chosen weekday, whichever day the test runs.
		assertEquals(Calendar.TUESDAY, when.get(Calendar.DAY_OF_WEEK));
		// getSavedIntent returns the intent wrapped in the alarm's PendingIntent; that intent is
		// what reaches IncomingReceiver when the alarm fires.
		Intent fired = shadowOf(set.get(0).operation).getSavedIntent();
		assertEquals(IncomingReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals("com.talmeria.action.reminder.due", fired.getAction());
		assertEquals(0, fired.getIntExtra("com.talmeria.activity.monitor", -1));
		assertTrue(entry.isFinishing());
	}

	@Test
	public void entryCalendarSwitchWithoutCalendarProviderKeepsNoEvent() {
		ReminderEntry entry = openNewEntry(1);
		clickControl(entry, R.id.reminder_mode_textcontrol);
		pick(0); // daily
		// Takes the first switch_control_switch in the entry's layout; the test relies on it being
		// the calendar switch.
		entry.findViewById(R.id.switch_control_switch).performClick();
		clickMenu(entry, R.id.reminder_entry_save);
		// the calendar editor is asked to add the event; the screen waits for the focus to return
		Intent cal = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, cal.getAction());
		assertEquals("vnd.android.cursor.item/event", cal.getType());
		assertFalse(entry.isFinishing());
		// Regaining window focus stands for coming back from the calendar editor. Only then does
		// the entry finish and save.
		entry.onWindowFocusChanged(true);
		assertTrue(entry.isFinishing());
		MonitorEvent r = store.getRemindersForPerson(personId).get(0);
		assertTrue(r.isGoogleCalActive());
		// With no calendar provider in the test, no event id comes back and it stays 0. The
		// reminder's own alarm is still set.
		assertEquals(0L, r.getEventId());
		assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
	}

	// a medication as MedicationCabinet saves it: 100 mg, 2 tablets
	SessionSettings storeMedication() {
		SessionSettings m = new SessionSettings();
		m.setPersonId(personId);
		// The medication is saved under monitor 30. Its reminder times are read back with monitor
		// 19 and the prescription id.
		m.setMonitorId(30);
		m.setDescription("Aspirin");
		m.setStrength(100);
		m.setStrengthCode(0);
		m.setDose(2);
		m.setDoseCode(0);
		// addListItem2 returns the saved item; its getId is the prescription id the reminder
		// queries use.
		return store.addListItem2(m, true);
	}

	ReminderTimesMedication openTimes(SessionSettings medication) {
		Intent i = new Intent(app, ReminderTimesMedication.class);
		i.putExtra(Intent.ACTION_EDIT, medication);
		return Robolectric.buildActivity(ReminderTimesMedication.class, i).setup().get();
	}

	@Test
	public void medicationTimeAddedWithTimeDoseDialogThenDeletedBySelection() {
		SessionSettings med = storeMedication();
		ReminderTimesMedication times = openTimes(med);
		// The add button is found by its label in the decor view.
		findByText(times.getWindow().getDecorView(), times.getString(R.string.add)).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		android.widget.TimePicker picker = (android.widget.TimePicker) d.findViewById(R.id.fragment_timedose_timepicker);
		picker.setHour(21);
		picker.setMinute(15);
		d.findViewById(R.id.fragment_timedose_ok_button).performClick();
		idle();

		List<MonitorEvent> rows = store.getRemindersByPrescription(personId, 19, med.getId());
		assertEquals(1, rows.size());
		assertEquals("Aspirin", rows.get(0).getDescription());
		// Details are strength and dose joined by a newline: 100 with code 0 gives "100 mg", and 2
		// with code 0 gives "2 Tablet".
		assertEquals("100 mg\n2 Tablet", rows.get(0).getDetails());
		assertEquals(21, rows.get(0).getTimeStamp().get(Calendar.HOUR_OF_DAY));
		assertEquals(15, rows.get(0).getTimeStamp().get(Calendar.MINUTE));
		assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
		ListView lv = (ListView) times.findViewById(R.id.medication_reminder_listview);
		// The dose text view shows the same two lines; split takes the dose line.
		assertEquals("2 Tablet", ((TextView) row(lv, 0).findViewById(R.id.reminder_times_dose_textview)).getText().toString().split("\n")[1]);

		row(lv, 0).findViewById(R.id.reminder_times_checkbox).performClick();
		new ReminderTimesMedicationActionCallback(times).onActionItemClicked(times.actionMode, times.actionMode.getMenu().findItem(0));
		idle();
		assertTrue(store.getRemindersByPrescription(personId, 19, med.getId()).isEmpty());
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
		assertEquals(0, ((ListView) times.findViewById(R.id.medication_reminder_listview)).getAdapter().getCount());
	}

	@Test
	public void selectAllAfterTheFirstCheckedRowSelectsEveryReminder() {
		storeReminder(1, 8);
		storeReminder(1, 9);
		ReminderList list = openList(1);
		row((ListView) list.findViewById(R.id.reminder_listview), 0).findViewById(R.id.reminder_checkbox).performClick();
		ReminderListActionCallback callback = new ReminderListActionCallback(list);
		// Only row 0 was checked. Item 1 and then item 0 of the action menu select all and delete,
		// so both of Ann's reminders go.
		callback.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(1));
		callback.onActionItemClicked(list.actionMode, list.actionMode.getMenu().findItem(0));
		idle();
		assertTrue(store.getRemindersForPerson(personId).isEmpty());

		// a medication's reminder times
		SessionSettings med = storeMedication();
		// The five-argument constructor makes a medication reminder under the prescription id. It
		// sets an alarm the same way storeReminder does.
		store.saveReminder2(new MonitorEvent(personId, med.getId(), at(8, 0), "Aspirin", "100 mg\n2 Tablet"));
		store.saveReminder2(new MonitorEvent(personId, med.getId(), at(20, 0), "Aspirin", "100 mg\n2 Tablet"));
		ReminderTimesMedication times = openTimes(med);
		row((ListView) times.findViewById(R.id.medication_reminder_listview), 0).findViewById(R.id.reminder_times_checkbox).performClick();
		ReminderTimesMedicationActionCallback timesCallback = new ReminderTimesMedicationActionCallback(times);
		// The same select-all-then-delete order on the medication times screen.
		timesCallback.onActionItemClicked(times.actionMode, times.actionMode.getMenu().findItem(1));
		timesCallback.onActionItemClicked(times.actionMode, times.actionMode.getMenu().findItem(0));
		idle();
		assertTrue(store.getRemindersByPrescription(personId, 19, med.getId()).isEmpty());
	}

	// fires the alarm the way AlarmManager does: its intent reaches IncomingReceiver, which starts
	// BackgroundService; returns the activity the service opens
	Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		Intent due = shadowOf(alarm.operation).getSavedIntent();
		// The receiver is called directly with the alarm's saved intent, as the alarm firing would
		// do.
		new IncomingReceiver().onReceive(app, due);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
		// Creating the service and sending start id 1 runs its handling of the due reminder. The
		// idle lets it post the notification and start the popup.
		BackgroundService bs = Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1).get();
		idle();
		// soundPool is private, so reflection reads it. Renaming that field in BackgroundService
		// breaks this helper.
		Field f = BackgroundService.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		lastSound = (android.media.SoundPool) f.get(bs);
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Set by fire and null until fire has run in the test.
	 */
	android.media.SoundPool lastSound;

	Dialog openPopup(Intent popupIntent) {
		Robolectric.buildActivity(ReminderPopup.class, popupIntent).setup();
		idle();
		// ReminderPopup shows its content in a dialog, so the dialog is fetched instead of the
		// activity's own views.
		return ShadowDialog.getLatestDialog();
	}

	String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void medicationAlarmPlaysPillboxOpensPopupAndTakeStoresReading() throws Exception {
		SessionSettings med = storeMedication();
		// The time set is now, so the only scheduled alarm is this reminder's, and get(0) picks
		// it.
		store.saveReminder2(new MonitorEvent(personId, med.getId(), Calendar.getInstance(), "Aspirin", "100 mg\n2 Tablet"));
		Intent popup = fire(shadowOf(alarms()).getScheduledAlarms().get(0));

		assertEquals(ReminderPopup.class.getName(), popup.getComponent().getClassName());
		assertEquals(19, popup.getIntExtra("com.talmeria.activity.monitor", -1));
		assertEquals(personId, popup.getIntExtra("com.talmeria.personid", -1));
		assertEquals(med.getId(), popup.getIntExtra("com.talmeria.prescription.id", -1));
		// SoundPool loads asynchronously. The shadow is told the pillbox sound loaded; the
		// service's load callback then plays it.
		shadowOf(lastSound).notifyResourceLoaded(R.raw.pillbox, true);
		assertTrue(shadowOf(lastSound).wasResourcePlayed(R.raw.pillbox));
		// Exactly one notification is posted for the due medication.
		assertEquals(1, shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		Dialog d = openPopup(popup);
		assertEquals("Ann", text(d, R.id.reminder_line1_textview));
		assertEquals("Aspirin", text(d, R.id.reminder_line3_textview));
		assertEquals("100 mg\n2 Tablet", text(d, R.id.reminder_line4_textview));
		d.findViewById(R.id.reminder_take_button).performClick();
		idle();
		List<com.talmeria.data.Reading> taken = store.getReadingsForMonitor(personId, 19);
		assertEquals(1, taken.size());
		// Taking the dose stores the tablet count 2 as reading 1 and the medication name as
		// reading 18.
		assertEquals(2.0, Double.parseDouble(taken.get(0).getReading1()), 0.001);
		assertEquals("Aspirin", taken.get(0).getReading18());
		assertEquals(6, DataStore.getMonitor2(19).getStatus());
	}

	Dialog popupForBloodPressure() throws Exception {
		storeReminder(1, 8);
		return openPopup(fire(shadowOf(alarms()).getScheduledAlarms().get(0)));
	}

	// the alarms set under the popup's own id (monitor 1: 99999001)
	int popupAlarms() {
		// Counts the alarms whose saved intent data ends with the popup's marker; the daily
		// reminder's own alarm is not counted.
		int n = 0;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getData().toString().endsWith("alarm99999001"))
				n++;
		return n;
	}

	@Test
	public void popupMeasureResultFinishesAtOnceAndStopsTheServicesLater() throws Exception {
		storeReminder(1, 8);
		ReminderPopup popup = Robolectric.buildActivity(ReminderPopup.class, fire(shadowOf(alarms()).getScheduledAlarms().get(0))).setup().get();
		idle();
		// The image button starts Measurement for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.reminder_imagebutton).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult measure = shadowOf(popup).getNextStartedActivityForResult();
		assertEquals(Measurement.class.getName(), measure.intent.getComponent().getClassName());
		// An OK result from Measurement makes the popup finish at once.
		shadowOf(popup).receiveResult(measure.intent, android.app.Activity.RESULT_OK, null);
		assertTrue(popup.isFinishing());
		// No service has stopped yet; the stop waits on the looper clock.
		assertNull(shadowOf(app).getNextStoppedService());
		// After 5 s of looper time the delayed stop runs, and SensorService is the service
		// stopped.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertEquals(com.talmeria.service.SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void popupSkipSetsMonitorStatusAndDropsItsRepeat() throws Exception {
		Dialog d = popupForBloodPressure();
		assertEquals(1, popupAlarms());
		d.findViewById(R.id.reminder_skip_button).performClick();
		assertEquals(6, DataStore.getMonitor2(1).getStatus());
		// Skip cancels the popup's repeat alarm and leaves only the reminder's own daily alarm.
		assertEquals(0, popupAlarms());
		assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
	}

	@Test
	public void popupSnoozeRearmsInThirtyMinutes() throws Exception {
		Dialog d = popupForBloodPressure();
		long before = System.currentTimeMillis();
		d.findViewById(R.id.reminder_snooze_button).performClick();
		assertEquals(1, popupAlarms());
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getData().toString().endsWith("alarm99999001")) {
				long delay = a.getTriggerAtMs() - before;
				// Snooze is 30 min, or 1,800,000 ms. The check allows 29 to 31 minutes after the
				// time read just before the click.
				assertTrue(delay >= 29 * 60000L && delay <= 31 * 60000L);
				// The snooze alarm carries frequency 5 in its intent.
				assertEquals(5, shadowOf(a.operation).getSavedIntent().getIntExtra("com.talmeria.reminder.frequency", -1));
			}
	}

	@Test
	public void rebootReschedulesStoredReminders() {
		storeReminder(1, 8);
		storeReminder(0, 9);
		// a reboot clears every alarm
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms())
			alarms().cancel(a.operation);
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
		new com.talmeria.receiver.RebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// One alarm per stored reminder: two reminders give two alarms.
		assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());
	}

	@Test
	public void entryWithoutFrequencyOnlyPrompts() {
		ReminderEntry entry = openNewEntry(1);
		// Frequency is still -1 from openNewEntry, so save only shows the prompt.
		clickMenu(entry, R.id.reminder_entry_save);
		// The toast uses a custom layout, so its text is read from toast_text instead of the
		// toast's message.
		TextView toast = (TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
		assertEquals(entry.getString(R.string.reminder_entry_frequency_prompt), toast.getText().toString());
		assertTrue(store.getRemindersForPerson(personId).isEmpty());
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
		assertFalse(entry.isFinishing());
	}

	@Test
	public void entryEditReplacesTheRowAndItsAlarm() {
		storeReminder(1, 8);
		MonitorEvent old = store.getRemindersForPerson(personId).get(0);
		// the extras ReminderList's row tap puts
		Intent i = new Intent(app, ReminderEntry.class);
		i.putExtra("com.talmeria.action.reminder", old);
		i.putExtra(Intent.ACTION_INSERT, false);
		ReminderEntry entry = Robolectric.buildActivity(ReminderEntry.class, i).setup().get();
		pickTime(entry, 18, 45);
		clickMenu(entry, R.id.reminder_entry_save);
		List<MonitorEvent> rows = store.getRemindersForPerson(personId);
		assertEquals(1, rows.size());
		// Editing saves a new row in place of the old one, so the row id changes while the count
		// stays 1.
		assertNotEquals(old.getRowId(), rows.get(0).getRowId());
		assertEquals(18, rows.get(0).getTimeStamp().get(Calendar.HOUR_OF_DAY));
		List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms()).getScheduledAlarms();
		assertEquals(1, set.size());
		// The remaining alarm's data ends with "alarm" plus the new row id, so the old row's alarm
		// is gone.
		assertTrue(shadowOf(set.get(0).operation).getSavedIntent().getData().toString().endsWith("alarm" + rows.get(0).getRowId()));
	}

	@Test
	public void entryEditSavedWithoutPickingKeepsTheStoredTimeAndDay() {
		// An hour five hours ahead, wrapped at 24: at 21:10 this gives 2. Save would move the time
		// if the entry replaced it with a default.
		int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 5) % 24;
		store.saveReminder2(new MonitorEvent(personId, 1, 1, Calendar.TUESDAY, at(hour, 0), "Blood pressure", "Ann", false));
		Intent i = new Intent(app, ReminderEntry.class);
		i.putExtra("com.talmeria.action.reminder", store.getRemindersForPerson(personId).get(0));
		i.putExtra(Intent.ACTION_INSERT, false);
		// Saved straight away without touching the time or day controls.
		clickMenu(Robolectric.buildActivity(ReminderEntry.class, i).setup().get(), R.id.reminder_entry_save);
		MonitorEvent saved = store.getRemindersForPerson(personId).get(0);
		assertEquals(hour, saved.getTimeStamp().get(Calendar.HOUR_OF_DAY));
		assertEquals(Calendar.TUESDAY, saved.getDayId());
	}

	@Test
	public void entryWeekdayReminderSetsAnAlarmForEachDay() {
		ReminderEntry entry = openNewEntry(1);
		clickControl(entry, R.id.reminder_mode_textcontrol);
		// Index 2 of the mode list is weekdays.
		pick(2); // weekdays
		clickMenu(entry, R.id.reminder_entry_save);
		List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(alarms()).getScheduledAlarms();
		java.util.Set<Integer> days = new java.util.HashSet<Integer>();
		for (ShadowAlarmManager.ScheduledAlarm a : set) {
			Calendar when = Calendar.getInstance();
			when.setTimeInMillis(a.getTriggerAtMs());
			days.add(when.get(Calendar.DAY_OF_WEEK));
		}
		assertEquals(5, set.size());
		// Five alarms with five different DAY_OF_WEEK values, one for each weekday.
		assertEquals(5, days.size());
	}

	@Test
	public void listClosesItselfWhenThePersonHasNoReminders() {
		// With no reminders stored, the list finishes during setup.
		assertTrue(openList(-1).isFinishing());
	}
}
