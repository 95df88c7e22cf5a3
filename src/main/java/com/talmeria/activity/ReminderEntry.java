/*
 * Edits the fields of one reminder and saves it. onCreate copies the passed MonitorEvent into the
 * monitor, mode, day and calendar fields, then fills four text controls and a calendar switch from
 * them. The dialogs behind those controls report back through onSelectDialogClick and
 * onDateTimeDialogClick, which update both the field and the shown text. save() checks the fields
 * and writes a new MonitorEvent; when editing, it first removes the old row. When the calendar
 * switch is on, the activity stays open after saving. onWindowFocusChanged then compares calendar
 * event ids read before and after the save, links a new event to the saved row and finishes.
 */
package com.talmeria.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.talmeria.data.DataStore;
import com.talmeria.data.MonitorEvent;
import com.talmeria.gui.DateTimeDialogListener;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.gui.SwitchControl;
import com.talmeria.gui.TextControl;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.Calendar;

/**
 * Creates or edits one reminder held in the "com.talmeria.action.reminder" extra as a MonitorEvent. The
 * Intent.ACTION_INSERT boolean extra picks insert or edit, and defaults to insert when absent.
 */
public class ReminderEntry extends SherlockFragmentActivity implements
		DateTimeDialogListener, SingleChoiceListener {

	private TextControl monitorControl;
	private TextControl timeControl;
	private SwitchControl calendarSwitch;
	
	/**
	 * mode is an index into reminderModes, and -1 means none is chosen yet. day is an index into
	 * both days and days_codes.
	 */
	int mode, day;
	private TextControl modeControl;
	private TextControl dayControl;
	String[] reminderModes;
	String[] days;
	private MonitorEvent reminder;
	private ActionBar actionBar;
	/**
	 * A monitor id, not a list index; -1 means no monitor is chosen, and save() refuses it.
	 */
	private int monitor;
	private boolean isInsert;
	Calendar calendar;
	private DataStore database;
	private int[] monitorCodes;
	String[] monitorNames;
	private int sdkVersion;
	/**
	 * The next calendar event id, read just before saving; onWindowFocusChanged compares it with a
	 * fresh reading to see whether an event was added in between.
	 */
	private long calendarTimestamp;
	private long savedRowId;
	/**
	 * Stays false until save() gets past its checks and writes the row; only then does
	 * onWindowFocusChanged act.
	 */
	private boolean saved;
	FragmentManager fragmentManager;
	/**
	 * One listener instance is shared by the monitor, mode, time and day controls.
	 */
	OnTextControlClickListener listener = new ReminderEntryClickListener(this);
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtil.updateLocale2(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.MFC_Theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder_entry);
		database = DataStore.getInstance(this);
		actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.activity_title_reminders);
		fragmentManager = getSupportFragmentManager();
		reminder = (MonitorEvent) getIntent().getExtras().getSerializable(
				"com.talmeria.action.reminder");
		isInsert = getIntent().getBooleanExtra(
				Intent.ACTION_INSERT, true);
		monitor = reminder.getMonitorId();
		mode = reminder.getFrequencyId();
		// On insert the time starts at now; on edit the stored timestamp is used until
		// onDateTimeDialogClick replaces it.
		calendar = isInsert ? Calendar.getInstance() : reminder.getTimeStamp();
		// Stored day ids start at 1 while days[] starts at 0: dayId 3 gives index 2, and a dayId
		// of 0 or less gives index 0.
		day = isInsert ? 0 : (reminder.getDayId() > 0 ? reminder.getDayId() - 1 : 0);
		sdkVersion = android.os.Build.VERSION.SDK_INT;
		monitorNames = new String[] {getString(R.string.monitor_blood_pressure), 
				   getString(R.string.monitor_weight), getString(R.string.monitor_blood_glucose),
				   getString(R.string.monitor_exercise), getString(R.string.monitor_food),
				   getString(R.string.monitor_insulin), getString(R.string.bloodglucose_hba1c),
				   getString(R.string.monitor_asthma), getString(R.string.monitor_cholesterol),
				   getString(R.string.monitor_cardio), getString(R.string.monitor_sp02),
				   getString(R.string.monitor_temperature), getString(R.string.monitor_respiration),
				   getString(R.string.monitor_iop), getString(R.string.monitor_stool), 
				   getString(R.string.monitor_ostomy)};
		// monitor ids, in the same order as monitorNames
		monitorCodes = new int[] {1, 0, 2,
				   9, 15, 14,
				   18, 8, 7,
				   4, 3, 5, 
				   6, 10, 12,
				   17};
		
		reminderModes = getResources().getStringArray(R.array.reminders);
		days = getResources().getStringArray(R.array.days);

		monitorControl = (TextControl) findViewById(R.id.reminder_monitor_textcontrol);
		monitorControl.setHeader(getString(R.string.monitor));
		// Finds the list index of the current monitor id. For monitor 9 the loop stops at i = 3,
		// so the control shows the fourth name.
		int i = 0;
		for (int mId : monitorCodes)
		{
			if (mId == monitor) break;
			i++;
		}
		
		// -1 means no monitor yet, so a prompt replaces the name.
		monitorControl.setInput(monitor==-1?getString(R.string.select_monitor):monitorNames[i]);
		monitorControl.setClickListener(listener);

		modeControl = (TextControl) findViewById(R.id.reminder_mode_textcontrol);
		modeControl.setHeader(getString(R.string.reminder_entry_mode));
		// When editing, the stored frequency id is used directly as the index into reminderModes.
		modeControl
			.setInput(isInsert?getString(R.string.reminder_entry_frequency_prompt):reminderModes[reminder
					.getFrequencyId()]);
		modeControl.setClickListener(listener);
		

		timeControl = (TextControl) findViewById(R.id.reminder_time_textcontrol);
		timeControl.setHeader(getString(R.string.time));
		timeControl.setInput(isInsert?
				AppUtil.formatTimeOfDay(this, calendar): 
				AppUtil.formatTimeOfDay(this, reminder.getTimeStamp()));
		timeControl.setClickListener(listener);

		dayControl = (TextControl) findViewById(R.id.reminder_day_textcontrol);
		dayControl.setHeader(getString(R.string.day));
		dayControl
				.setInput(isInsert?getString(R.string.weekday_prompt):days[reminder.getDayId() > 0 ? reminder.getDayId() - 1
						: 0]);
		dayControl.setClickListener(listener);
		// When editing, the day row shows only for frequency id 1; on insert it starts visible.
		dayControl.setVisibility(!isInsert
				&& reminder.getFrequencyId() != 1 ? View.GONE
				: View.VISIBLE);
		calendarSwitch = (SwitchControl) findViewById(R.id.reminder_calendar_switchcontrol);
		calendarSwitch.setHeader(getString(R.string.calendar));
		calendarSwitch.setInput(getString(R.string.reminder_add_calendar));
		calendarSwitch.setChecked(isInsert?false:reminder.isGoogleCalActive());
		// Below Ice Cream Sandwich the switch is hidden, and save() reads calendar event ids only
		// from that level up.
		calendarSwitch.setVisibility(sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? View.GONE
				: View.VISIBLE);
		saved = false;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.menu_reminder_entry, menu);
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public void onDateTimeDialogClick(int controlId, Calendar value) {
		// controlId is not checked; any date/time choice becomes the reminder time that save()
		// stores.
		calendar = value;
		timeControl.setInput(AppUtil.formatTimeOfDay(this, value));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		switch (item.getItemId()) {
		case R.id.reminder_entry_save:
			save();
			break;
		case android.R.id.home:
			// Up navigation only finishes, so choices that were not saved are dropped.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void save() {
		try {
			// A missing monitor is reported before a missing frequency, and nothing is written
			// until both are set.
			if (monitor == -1)
				AppUtil.showToast(this, 
						getString(R.string.activity_title_monitorSelection));
			else if (mode==-1)
				AppUtil.showToast(this, 
					getString(R.string.reminder_entry_frequency_prompt));
			else {
				//update reminder
				String[] dayValues = getResources().
						getStringArray(R.array.days_codes);
				int pid = DataStore.getPersonId();
				String description = monitorControl.getInput();
				// day holds the stored weekday on edit, and on insert stays 0 unless a day was picked.
				int dayId = AppUtil.stringToInt(dayValues[day]);
				String personName = database.loadProfile(pid).getName();
				boolean googleCal = calendarSwitch.isSwitchOn();
				// Editing is a delete followed by an insert: the old row and its event id go
				// first, so the saved reminder gets a new row id.
				if (!isInsert)
					database.deleteReminder(Integer.valueOf(reminder.getRowId()), 
							reminder.getEventId());

				reminder =
						new MonitorEvent(pid, monitor, mode,dayId,calendar, 
								description,personName, googleCal);
				// Baseline event id taken before the insert, for the comparison in
				// onWindowFocusChanged.
				if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					calendarTimestamp = AppUtil.nextEventId(this.getContentResolver(), 
							CalendarContract.Events.CONTENT_URI);
				EasyTracker.getInstance(this).
				send(MapBuilder.createEvent("Configuration", "Reminder", monitor+"-"+description, null)
					    .build());
				// savedRowId lets a calendar event found later be linked to this newly written
				// row.
				savedRowId = database.saveReminder2(reminder);
				saved = true;
				// With the switch off the form closes here; with it on, onWindowFocusChanged
				// closes it once focus returns.
				if (!googleCal) finish();	
			}
		} catch(Exception e){
			// Any failure is logged and closes the form without telling the user.
			Log.e("MFC", "ReminderEntry: OnSave", e);
			finish();
		}
	}

	@Override
	public void onSelectDialogClick(int controlId, int value) {
		
		// value is the list index picked in the dialog.
		switch (controlId) {
		case R.id.reminder_monitor_textcontrol:
			// Index to id: picking index 1 stores monitor id 0 and shows the weight name.
			monitor = monitorCodes[value];
			monitorControl.setInput(monitorNames[value]);
			break;

		case R.id.reminder_mode_textcontrol:
			mode=value;
			modeControl.setInput(reminderModes[mode]);
			// Modes 0, 2 and 3 hide the day row, and other modes show it. The day field keeps its
			// last value while the row is hidden, and save() still uses it.
			if (mode==0 || mode ==2 || mode==3)
				dayControl.setVisibility(View.GONE);
			else
				dayControl.setVisibility(View.VISIBLE);
			break;

		case R.id.reminder_day_textcontrol:
			day=value;
			dayControl.setInput(days[day]);
			break;
		}
	}
	/**
	 * Same save path as the save menu item, for a view click.
	 */
	public void onSave(View view)
	{
		save();
	}
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Acts only after a successful save, each time focus comes back to this window.
		if (hasFocus && saved)
		{
			long eventId = AppUtil.nextEventId(getContentResolver(), 
					CalendarContract.Events.CONTENT_URI);
			//if a calendar event was added since saving, record it
			if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && 
					reminder.isGoogleCalActive() && 
					 calendarTimestamp != eventId)
					database.saveCalendarEntry(savedRowId,eventId-1);
			// Finishes whether or not an event was found.
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On every resume this class is recorded as the main activity and MFCService is started.
		AppConfig.MAIN_ACTIVITY = ReminderEntry.class;
		Intent serviceIntent = new Intent(this, MFCService.class);
		startService(serviceIntent);
		
	}
}
