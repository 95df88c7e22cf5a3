/*
 * Lists reminders for one monitor, or for the whole person when the monitor extra is -1, in a list
 * with undo. ReminderListLoadTask fills the shared reminders field on a worker thread and builds a
 * new adapter on the UI thread. ReminderListDeleteTask removes each checked reminder in the
 * background and then starts a load. A load that finds nothing closes the screen. Loads use the
 * person id read in onResume.
 */
package com.talmeria.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.data.DataStore;
import com.talmeria.data.MonitorEvent;
import com.talmeria.data.MeasurementType;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Lists the reminders of the monitor given in "com.talmeria.activity.monitor". It reloads on resume, on
 * pull-to-refresh, on undo, after deletes and when ReminderEntry returns RESULT_OK.
 */
public class ReminderList extends SherlockFragmentActivity  
	implements com.android.a.d, PullToRefreshAttacher.OnRefreshListener {

	private ActionBar actionBar;
	DataStore database;
	/**
	 * Written by the load task on its worker thread and read on the UI thread afterwards; null
	 * until the first load finishes.
	 */
	ArrayList<MonitorEvent> reminders;
	ListView listView;
	ReminderListAdapter adapter;
	/**
	 * Whether the last toggleSelection checked every row; each non-empty load and clearSelection
	 * set it back to false.
	 */
	boolean allSelected;
	/**
	 * Holds the person id, not a date code; it is set in onResume before each load.
	 */
	int todayCode;
	ActionMode actionMode;
	/**
	 * Created only when the SDK is above HONEYCOMB_MR2 and null otherwise, so later uses check the
	 * version or null.
	 */
	PullToRefreshAttacher pullToRefreshAttacher;
	EasyTracker tracker;
	/**
	 * Monitor id from the intent; -1 selects every reminder of the person.
	 */
	int monitor;
	
	private class ReminderListLoadTask extends
			AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;
		
		public ReminderListLoadTask() {
			dialog = new ProgressDialog(ReminderList.this);
		}

		@Override
		protected void onPreExecute(){
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.loading));
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A monitor of -1 loads all the person's reminders; any other id loads only that
			// monitor's reminders.
			reminders = (ArrayList<MonitorEvent>) (monitor == -1 ? database.getRemindersForPerson(todayCode) : database.getRemindersForMonitor(todayCode, monitor));

			return null;
		}
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void result) {
			
			// A non-empty result gets a fresh adapter with undo shown for 2000 ms. The selection
			// flag is reset because the old check marks are gone.
			if (reminders.size()> 0)
			{
				adapter = new ReminderListAdapter(ReminderList.this, ReminderList.this, reminders);
				adapter.setUndoOn(true);
				adapter.setUndoHideDelay(2000);
				adapter.setUndoListener(ReminderList.this);
				listView.setAdapter(adapter);
				allSelected=false;
				dialog.dismiss();
				// Where pull-to-refresh exists its indicator is stopped; on older versions there
				// is no attacher, and the adapter is set again instead.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
						pullToRefreshAttacher.setRefreshing(false);
				else
					listView.setAdapter(adapter);
					
			}
			else {
				if (pullToRefreshAttacher!=null)
						pullToRefreshAttacher.setRefreshing(false);
				dialog.dismiss();
				// An empty result closes the screen, which also happens after the last reminder is
				// deleted.
				finish();
			}
		}

	}

	

	
	private class ReminderListDeleteTask extends
		AsyncTask<List<MonitorEvent>, Void, Void> {
		private ProgressDialog dialog;
		
		public ReminderListDeleteTask() {
			
			dialog = new ProgressDialog(ReminderList.this);
		}

		@Override
		protected void onPreExecute(){
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.deleting_reminders));
			dialog.show();
		}

		@Override
		protected Void doInBackground(List<MonitorEvent>... data) {
			// Only the first list argument is used; each reminder is deleted off the UI thread.
			for (MonitorEvent t: data[0])
				deleteReminder(t);
			return null;
		}
		@Override
		protected void onProgressUpdate(Void... result) {
		}
		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// Reload after deleting; if nothing remains, the load task closes the screen.
			new ReminderListLoadTask().execute();
			}

	}

	/**
	 * Synchronized on the activity. An empty selection only shows a toast; otherwise the delete
	 * task receives the checked reminders. Exceptions are logged but not shown.
	 */
	final synchronized void deleteSelected() {
		try {
		List<MonitorEvent> toDelete = adapter.getCheckedItems();
		
		if (toDelete.size()==0)
			Toast.makeText(this,
				getString(R.string.delete_readings_nothing_selected), 
				Toast.LENGTH_SHORT).show();
		else {
				ReminderListDeleteTask delete = new ReminderListDeleteTask();
				delete.execute(toDelete);
			}
		}
		catch (Exception e)
		{
			Log.e("MFC","doDelete: " + e.getMessage());
		}
	}

	// deletes the reminder and updates the setting of its monitor
	void deleteReminder(MonitorEvent reminder) {
		database.deleteReminder(Integer.valueOf(reminder.getRowId()), reminder.getEventId());
		MeasurementType setting = DataStore.getMonitor2(reminder.getMonitorId());
		// Every deletion sets status 6 on the monitor's setting. ReminderPopup writes the same
		// status for monitor 19 after storing a reading.
		setting.setStatus(6);
		database.putMonitor(setting, true);
	}

	void toggleSelection() {
		// The flag flips first, so the first call after a load or a reset checks every row and
		// successive calls alternate.
		allSelected = !allSelected;
		adapter.setAllChecked(allSelected);
		// Redraws the rows so the new check state shows.
		adapter.notifyDataSetChanged();
	}

	void clearSelection() {
		// Resets only the flag; the adapter's check marks stay as they are.
		allSelected = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// See which child activity is calling us back.
		switch (requestCode) {
		// Request code 1 is the code used when ReminderEntry is started.
		case 1:
			switch (resultCode) {
			case Activity.RESULT_OK:
				
				// Use AsyncTask to perform refresh in background
				new ReminderListLoadTask().execute();
			// RESULT_OK starts a load and falls through to default, so every result code returns
			// here.
			default:
				return;
			}
		default:
			break;
		}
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

		setContentView(R.layout.reminder_list);
		actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.activity_title_reminders);
		
		tracker = EasyTracker.getInstance(this);
		database = DataStore.getInstance(this);
		
		listView=(ListView) findViewById(R.id.reminder_listview);
		// The intent must carry an extras bundle holding the monitor id.
		monitor = getIntent().getExtras().getInt("com.talmeria.activity.monitor");
		// Pull-to-refresh is set up only above HONEYCOMB_MR2; otherwise pullToRefreshAttacher
		// stays null.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			pullToRefreshAttacher = PullToRefreshAttacher.a(this);
			pullToRefreshAttacher.a(listView, this);
			PullToRefreshLayout ptrLayout = 
				(PullToRefreshLayout) findViewById(R.id.reminder_ptr_layout);
			ptrLayout.a(pullToRefreshAttacher, this);
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try
		{
			// Obtain MenuItem's menu inflater
		MenuInflater menuInflater = getSupportMenuInflater();

		// Inflate the menu
		menuInflater.inflate(R.menu.menu_reminder_list, menu);
		}
		catch (Exception e) {
			// An inflation failure is reported to analytics and closes the screen.
			tracker.send(MapBuilder.createException(
						new StandardExceptionParser(this, null).
						getDescription("ReminderList-onCreateOptionsMenu: " + e.getStackTrace(), e), 
						false).build());
			finish();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.reminder_add:
			// On a free license, once the list holds a reminder, the add button opens
			// PremiumAdvantages instead of the form.
			if (AppConfig.freeLicense && reminders.size() > 0)
				startActivity (new Intent(this, PremiumAdvantages.class));
			else{
				// The new reminder carries this monitor id and frequency -1. ReminderEntry
				// therefore opens in insert mode and asks for a frequency, and for a monitor when
				// it is -1, before saving.
				MonitorEvent newReminder = new MonitorEvent();
				newReminder.setMonitorId(monitor);
				newReminder.setFrequencyId(-1);
				Intent intent = new Intent(this, ReminderEntry.class);
				intent.putExtra("com.talmeria.action.reminder", newReminder);
				intent.putExtra(Intent.ACTION_INSERT, true);
				// Request code 1 lets onActivityResult reload on RESULT_OK.
				startActivityForResult(intent, 1);
			}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		try {
			super.onPause();
			// adapter stays null until a non-empty load has run.
			if (adapter!=null) 
				adapter.swipeList.b();
		}
		catch (Exception e) {
			tracker.send(MapBuilder.createException(
						new StandardExceptionParser(this, null).
						getDescription("ReminderList-onPause: " + e.getStackTrace(), e), 
						false).build());
		}		
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onRefreshStarted(View view) {
		 // Every pull starts a full reload.
		 new ReminderListLoadTask().execute();
	}
	
	@Override
	public void onResume()
	{
		try {
			super.onResume();
			AppConfig.MAIN_ACTIVITY = ReminderList.class;
			Intent serviceIntent = new Intent(this, MFCService.class);
			startService(serviceIntent);
			// The person id is read again on every resume, before the load that uses it.
			todayCode = DataStore.getPersonId();
			new ReminderListLoadTask().execute();
		}
		catch (Exception e) {
			tracker.send(MapBuilder.createException(
						new StandardExceptionParser(this, null).
						getDescription("ReminderList-onResume: " + e.getStackTrace(), e), 
						false).build());
			finish();
		}
	}

	@Override
	public void onUndo(Parcelable parcel) {
		// At or below HONEYCOMB_MR2 there is no attacher, and undo starts no reload.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			 pullToRefreshAttacher.b();
			 onRefreshStarted(listView);
		}
	}

}
