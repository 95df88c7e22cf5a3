/*
 * Shows the reminder times of one medication prescription and lets the user add or delete them.
 * onCreate reads the prescription, a serialized SessionSettings, from the Intent.ACTION_EDIT
 * extra. onResume builds the header and details text from it, finds the list view and calls
 * refreshList, which reloads the reminders from DataStore and installs a new adapter. Both adding
 * (onAdd, then the onTimeDoseDialogClick callback) and deleting (deleteSelected) end with
 * refreshList. The callback reuses the title and strength fields that onResume fills, so onResume
 * must have run before a dialog result arrives.
 */
package com.talmeria.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.talmeria.data.DataStore;
import com.talmeria.data.MeasurementType;
import com.talmeria.data.MonitorEvent;
import com.talmeria.data.SessionSettings;
import com.talmeria.gui.TimeDoseDialog;
import com.talmeria.gui.TimeDoseDialogListener;
import com.talmeria.service.MFCService;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReminderTimesMedication extends SherlockFragmentActivity implements com.android.a.d, TimeDoseDialogListener {
	private ActionBar actionBar;
	/**
	 * Replaced on every refreshList call; the adapter is built over this same list.
	 */
	private ArrayList<MonitorEvent> reminders;
	private DataStore database;
	/**
	 * The prescription being edited, set once in onCreate; every label, default dose and new
	 * reminder is derived from it.
	 */
	private SessionSettings reminder;
	private FragmentManager fragmentManager;
	ListView listView;
	EasyTracker tracker;
	ReminderTimesMedicationAdapter adapter;
	/**
	 * Tracks whether the last select-all checked every row; resetSelectAll clears it without
	 * touching the adapter.
	 */
	boolean inSelectionMode;
	ActionMode actionMode;

	// UI element
	private TextView headerView;
	private TextView detailsView;
	// Reminder data
	private String title;
	private String strength;
	private String dose;
	private String amount;

	/**
	 * Each call builds a fresh adapter, so any checked rows are dropped. The cast requires
	 * getRemindersByPrescription to return an ArrayList at runtime; otherwise it throws
	 * ClassCastException.
	 */
	private void refreshList() {
		reminders = (ArrayList<MonitorEvent>) database.getRemindersByPrescription(DataStore.getPersonId(), 19, reminder.getId());
		adapter = new ReminderTimesMedicationAdapter(this, this, reminders);
		listView.setAdapter(adapter);
	}

	/**
	 * Removes the reminder by row id and event id, then loads the monitor the event belongs to,
	 * sets its status to 6 and saves it with putMonitor(..., true).
	 */
	void deleteItem(MonitorEvent event) {
		database.deleteReminder(Integer.valueOf(event.getRowId()), event.getEventId());
		MeasurementType monitor = DataStore.getMonitor2(event.getMonitorId());
		monitor.setStatus(6);
		database.putMonitor(monitor, true);
	}

	/**
	 * Synchronized on the activity. An empty selection only shows a toast. Otherwise the adapter
	 * deletes the checked items and the list is reloaded. Any exception is only logged, so the
	 * screen may keep showing the old rows.
	 */
	final synchronized void deleteSelected() {
		try {
			List<MonitorEvent> selection = adapter.getCheckedItems();
			if (selection.size() == 0) {
				Toast.makeText(this, getString(R.string.delete_readings_nothing_selected), Toast.LENGTH_SHORT).show();
			} else {
				adapter.deleteItems(selection);
				this.refreshList();
			}
		} catch (Exception ex) {
			Log.e("MFC", "doDelete: " + ex.getMessage());
		}
	}

	/**
	 * The flag is flipped before it is passed, so the first call after a reset checks every row
	 * and the next call applies the opposite.
	 */
	void toggleSelectAll() {
		inSelectionMode = !inSelectionMode;
		adapter.setAllChecked(inSelectionMode);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only clears the flag, so the next toggleSelectAll checks every row again.
	 */
	void resetSelectAll() {
		inSelectionMode = false;
	}

	public void onAdd(View view) {
		// The view id goes to the dialog as its id. The starting time is now, and the default
		// amount is the prescription dose. The dose field is the unit label that onResume sets.
		TimeDoseDialog weightDialog = new TimeDoseDialog(view.getId(), getString(R.string.select), dose, Calendar.getInstance(), reminder.getDose());
		weightDialog.show(fragmentManager, "dose");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtil.updateLocale2(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.MFC_Theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder_medication);

		database = DataStore.getInstance(this);
		// Precondition: the launching intent must carry extras with a SessionSettings under
		// Intent.ACTION_EDIT. A missing bundle throws here, outside any try, so onCreate fails.
		reminder = (SessionSettings) getIntent().getExtras().getSerializable(Intent.ACTION_EDIT);
		fragmentManager = getSupportFragmentManager();

		actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.reminders);

		tracker = EasyTracker.getInstance(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		try {
			super.onPause();
			// The adapter is still null if onResume failed before refreshList. Exceptions are
			// reported to the tracker and not rethrown.
			if (adapter != null) {
				adapter.swipeList.b();
			}
		} catch (Exception ex) {
			tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null).getDescription("ReminderList-onPause: " + ex.getStackTrace(), ex), false).build());
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();

			title = reminder.getDescription();
			// A strength code of -1 means no unit and gives an empty string. Otherwise the
			// strength, rounded to 2 places, is followed by a space and entry [code] of
			// medication_strength. For example, code 0 uses the first entry.
			strength = reminder.getStrengthCode() == -1 ? "" : AppUtil.doubleToStringRounded(reminder.getStrength(), 2) + " " + getResources().getStringArray(R.array.medication_strength)[reminder.getStrengthCode()];
			dose = reminder.getDoseCode() == -1 ? "" : getResources().getStringArray(R.array.medication_dose)[reminder.getDoseCode()];
			amount = AppUtil.doubleToStringRounded(reminder.getDose(), 2);
			// With dose code -1 the whole amount line is blank, even though amount was computed
			// above.
			String amountText = reminder.getDoseCode() == -1 ? "" : amount + " " + dose;
			headerView = (TextView) findViewById(R.id.medication_reminder_header_textview);
			headerView.setText(title);
			detailsView = (TextView) findViewById(R.id.medication_reminder_details_textview);
			detailsView.setText(strength + "\n" + amountText);

			listView = (ListView) findViewById(R.id.medication_reminder_listview);
			// Written on every resume, so it holds whichever activity that sets it resumed most
			// recently.
			AppConfig.MAIN_ACTIVITY = ReminderTimesMedication.class;
			startService(new Intent(this, MFCService.class));
			refreshList();
		} catch (Exception ex) {
			// Any failure while building the screen is reported to the tracker and closes the
			// activity.
			tracker.send(MapBuilder.createException(new StandardExceptionParser(this, null).getDescription("ReminderList-onResume: " + ex.getStackTrace(), ex), false).build());
			finish();
		}
	}

	@Override
	public void onTimeDoseDialogClick(int id, double dose, Calendar time) {
		String amountText = "";
		if (reminder.getDoseCode() == -1) {
			amountText = "";
		} else {
			amountText = AppUtil.doubleToStringRounded(dose, 2) + " " + getResources().getStringArray(R.array.medication_dose)[reminder.getDoseCode()];
		}
		// Title and strength come from the fields set in onResume, so the saved details text
		// matches the header shown above the list.
		MonitorEvent newReminder = new MonitorEvent(DataStore.getPersonId(), reminder.getId(), time, title, strength + "\n" + amountText);
		database.saveReminder2(newReminder);
		refreshList();
	}

	@Override
	public void onUndo(Parcelable token) {
	}
}
