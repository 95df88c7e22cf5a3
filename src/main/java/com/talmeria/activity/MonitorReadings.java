/*
 * Lists one person's readings for a single monitor type, with filtering by date range and time of
 * day, bulk selection and delete, syncing, and menu shortcuts to settings, graphs, export,
 * reminders and sensor measurement. onCreate reads the monitor type from the launching Intent and
 * sets up views, pull to refresh and ads. onResume registers the broadcast receiver and calls
 * loadReadings. The load runs queryReadings against DataStore in a LoadReadingsTask using the
 * filter fields that the date, time and criteria dialogs fill in. The static helpers take the
 * activity as an argument and work on its package-visible fields. onPause and onDestroy undo the
 * registration, and onDestroy writes back any reading still waiting on the undo bar.
 */
package com.talmeria.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.undobar.UndoBarController;
import com.android.undobar.UndoListener;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.gui.DateTimeDialogListener;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.activity.report.ReportChart;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class MonitorReadings extends SherlockFragmentActivity implements
		UndoListener, AdListener,
		DateTimeDialogListener, SingleChoiceListener,
		uk.co.senab.actionbarpulltorefresh.library.j {

	/**
	 * monitorType comes from the launching Intent and drives the monitor-specific branches below.
	 * accountId comes from DataStore.getPersonId in onCreate and is passed to every reading query.
	 */
	int monitorType, accountId;
	/**
	 * queryReadings replaces the whole list on each load. onDestroy reads its first element when a
	 * pending delete is written back.
	 */
	ArrayList<Reading> readings;
	ReadingAdapter readingsAdapter;
	DataStore database;
	ListView listView;
	boolean selecting;
	Menu optionsMenu;
	ActionMode actionMode;
	private ActionMode selectActionMode;
	/**
	 * Holds the spinner shown by the sensor menu item, which replaces it each time that item is
	 * chosen. clearProgressDialog only drops the reference and does not close the dialog.
	 */
	ProgressDialog progressDialog;
	TextView filterTextView;
	FragmentManager fragmentManager;
	EasyTracker tracker;
	/**
	 * Built in onCreate as the monitor number, a dash and the monitors array entry, for example
	 * "4-" plus that entry. onSelectDialogClick sends it as the analytics event label.
	 */
	private String monitorLabel;

	// receiver
	private BroadcastReceiver receiver = new MonitorReadingsReceiver(this);
	/**
	 * Set after onResume registers the receiver and cleared by onPause, so onDestroy only
	 * unregisters a receiver that is still registered.
	 */
	private boolean receiverRegistered;

	// launch background task
	@SuppressLint("NewApi")
	final void loadReadings() {
		// From API 11 the task goes to the thread pool executor, so it runs alongside other tasks
		// such as SyncTask instead of queuing behind them on the serial default.
		if (Build.VERSION.SDK_INT >= 11) {
			new LoadReadingsTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			new LoadReadingsTask(this).execute(new Void[0]);
		}
	}

	// ads
	private boolean adLoaded;
	/**
	 * adView is created only when AppConfig.freeLicense is set and stays null otherwise, which is
	 * why onDestroy checks it before use.
	 */
	private AdView adView;
	private ImageView adImageView;
	private AnimationDrawable adAnimation;
	// ptr
	PullToRefreshAttacher pullToRefreshAttacher;
	// action bar
	private ActionBar actionBar;
	// filter
	long savedStartTime, savedEndTime, startTime, endTime;
	/**
	 * filterByTime limits the query to the startTime to endTime days, and filterByTimeOfDay to the
	 * startTimeOfDay to endTimeOfDay clock range. With both false neither limit is passed to
	 * getReadings2.
	 */
	boolean filterByTime, filterByTimeOfDay;
	/**
	 * Clock times are "HH:mm" strings, either taken from the picker in onDateTimeDialogClick or
	 * set by the presets in onSelectDialogClick. They start empty.
	 */
	String startTimeOfDay, endTimeOfDay;
	String[] graphOptions;

	// display filter option
	private void updateFilterLabel(long startTime, long endTime) {
		// The date line is shown when filterByTime is set and also when neither filter is set, so
		// only the time-of-day-only case (criterion 7) drops it. For example, with both flags set
		// the label has two lines: the date range, then the time range after a newline.
		String label = "";
		if (filterByTime || (!filterByTime && !filterByTimeOfDay)) {
			label = getString(R.string.date) + ": "
					+ AppUtil.formatDate(this, startTime) + " - "
					+ AppUtil.formatDate(this, endTime);
		}
		if (filterByTimeOfDay) {
			String prefix = (label.length() > 0) ? label + "\n" : "";
			label = prefix + getString(R.string.time) + ": " + startTimeOfDay
					+ " - " + endTimeOfDay;
		}
		filterTextView.setVisibility(View.VISIBLE);
		filterTextView.setText(label);
	}

	// delete the selected readings, asking first when there are five or more
	final synchronized void doDelete() {
		// The method is synchronized on the activity, so two delete requests cannot read the
		// checked items at the same time. Any exception is logged and reported to analytics
		// instead of reaching the caller.
		try {
			List<Reading> selected = readingsAdapter.getAllCheckedItems();
			// An empty selection only shows a toast, and nothing is deleted.
			if (selected.size() == 0) {
				Toast.makeText(this,
						getString(R.string.delete_readings_nothing_selected),
						Toast.LENGTH_SHORT).show();
			} else if (selected.size() < 5) {
				// One to four readings are deleted straight away without asking.
				readingsAdapter.deleteReadings(selected);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.menu_discard);
				builder.setTitle(getString(R.string.delete_readings_title));
				// The string resource carries the token "991", which is replaced by the count.
				// With 12 checked items, the message shows 12 where the token stood.
				builder.setMessage(getString(R.string.delete_readings_msg)
						.replace("991", AppUtil.safeIntToString(selected.size())));
				builder.setPositiveButton(R.string.yes,
						new DeleteClickListener(this, selected));
				builder.setNegativeButton(R.string.no, null);
				builder.show();
			}
			// This runs in every branch, including right after the dialog is shown and before the
			// user answers it. The deletion itself then happens in DeleteClickListener.
			readingsAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e("MFC", "MonitorReadings: doDelete: " + e.getMessage());
			tracker.send(MapBuilder.createException(
					new StandardExceptionParser(this,
							null).getDescription("MonitorReadings-doDelete: "
							+ e.getStackTrace(), e), false)
					.build());
		}
	}

	/**
	 * Only drops the field's reference. A dialog that is still showing is left to whoever holds
	 * it.
	 */
	static void clearProgressDialog(MonitorReadings activity) {
		activity.progressDialog = null;
	}

	// widen the range to whole days and load the readings
	static void queryReadings(MonitorReadings activity) {
		// startTime is written back to the activity as the start of its day, with hour, minute and
		// millisecond zeroed. The end of the range is only a local value, so the endTime field
		// keeps the time the user picked.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(activity.startTime);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		activity.startTime = calendar.getTimeInMillis();
		calendar.setTimeInMillis(activity.endTime);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		// A lenient Calendar carries minute 60 into the next hour. So 23:60 on 5 March becomes
		// 00:00 on 6 March, and the whole of 5 March falls inside the range.
		calendar.set(Calendar.MINUTE, 60);
		calendar.set(Calendar.MILLISECOND, 0);
		long end = calendar.getTimeInMillis();
		// Monitor type 14 takes a separate path that ignores every date and time filter.
		switch (activity.monitorType) {
		case 14:
			// Loads that account's insulin and glucose readings, then replaces the list with
			// AppUtil.groupReadingsByInsulin's grouping of it.
			activity.readings = (ArrayList<Reading>) activity.database
					.getInsulinGlucoseReadings2(activity.accountId);
			activity.readings = AppUtil.groupReadingsByInsulin(activity,
					activity.readings);
			break;
		default:
			// All other monitors pass the account, monitor type, the widened start and end, and
			// both filter flags with their clock strings, so the filter fields must be set before
			// loadReadings runs.
			activity.readings = (ArrayList<Reading>) activity.database
					.getReadings2(activity.accountId, activity.monitorType, 1,
							"5000", activity.startTime, end,
							activity.filterByTime, activity.filterByTimeOfDay,
							activity.startTimeOfDay, activity.endTimeOfDay,
							null, false);
			break;
		}
	}

	static void toggleSelectAll(MonitorReadings activity) {
		// The flag is flipped before it is passed. Because onCreate and the reset leave it false,
		// the first toggle selects everything and the next one clears the selection.
		activity.selecting = !activity.selecting;
		activity.readingsAdapter.setAllChecked(activity.selecting);
		activity.readingsAdapter.notifyDataSetChanged();
	}

	static void resetSelecting(MonitorReadings activity) {
		// After this, the next toggle passes true.
		activity.selecting = false;
	}

	/**
	 * Shows the no-connection message in the undo bar's retry style with this activity as
	 * listener, so pressing retry lands in onUndo. The attacher call is made only above API 13,
	 * matching where onCreate created the attacher.
	 */
	static void showNoConnection(MonitorReadings activity) {
		UndoBarController.show(activity,
				activity.getString(R.string.no_connection), activity,
				UndoBarController.RETRY_STYLE);
		if (Build.VERSION.SDK_INT > 13) {
			activity.pullToRefreshAttacher.c();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 2 is the Measurement screen from the add item and request 4 is SettingMonitor.
		// Any other request code, including 9 and 3859 started from the menu, is ignored here.
		switch (requestCode) {
		case 2:
		case 3:
			switch (resultCode) {
			case RESULT_OK:
				loadReadings();
				// For monitor 8, when its isFacebook flag is set, the latest reading's first value
				// is rounded to an int and shared after a new reading is saved.
				if (monitorType == 8) {
					if (database.getMonitor2(monitorType).isFacebook()) {
						AppUtil.share(this, AppUtil.stringToRoundedInt(database
								.getReading(monitorType).getReading1()));
					}
				}
				break;
			default:
				break;
			}
			break;
		// Cancelling settings closes this screen as well, while result code 2 from settings
		// triggers a reload.
		case 4:
			switch (resultCode) {
			case RESULT_CANCELED:
				finish();
				break;
			case 2:
				loadReadings();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// apply theme and call parent
			this.setTheme(R.style.MFC_Theme);
			// setTheme is called before super.onCreate so the theme applies to the views inflated
			// by setContentView.
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.monitor_readings);
			AppUtil.updateLocale2(this);
			// monitor type
			monitorType = this.getIntent().getExtras()
					.getInt("com.talmeria.activity.monitor");
			monitorLabel = "" + monitorType + "-"
					+ AppUtil.getArrayItem(this, R.array.monitors, monitorType);
			// action bar
			actionBar = getSherlock().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			// database and tracker
			database = DataStore.getInstance(this);
			tracker = EasyTracker.getInstance(this);
			// Starting at false makes the first select-all toggle select every reading.
			selecting = false;
			accountId = database.getPersonId();
			fragmentManager = getSupportFragmentManager();
			graphOptions = getResources().getStringArray(
					R.array.graph_selection_options);
			// list view
			listView = (ListView) findViewById(R.id.monitor_readings_listview);
			// filter text view
			filterTextView = (TextView) findViewById(R.id.monitor_readings_filter_textview);
			// ptr
			if (Build.VERSION.SDK_INT > 13) {
				// Pull to refresh exists only above API 13, and every later use of
				// pullToRefreshAttacher in this class checks the same condition.
				pullToRefreshAttacher = PullToRefreshAttacher.get(this);
				pullToRefreshAttacher.addRefreshableView(listView, this);
				PullToRefreshLayout ptrLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
				ptrLayout.setPullToRefreshAttacher(pullToRefreshAttacher, this);
			}
			// ad
			RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
			// On a paid license the ad area is hidden and no ad objects are created, so adView,
			// adImageView and adAnimation stay null.
			if (!AppConfig.freeLicense) {
				adLayout.setVisibility(View.GONE);
			} else {
				adLoaded = false;
				adView = new AdView(this, AdSize.a, "YOUR_AD_UNIT_ID");
				adView.setAdListener(this);
				AdRequest request = new AdRequest();
				adView.loadAd(request);
				adLayout.addView(adView);
				// ad image view
				adImageView = (ImageView) findViewById(R.id.ad_imageview);
				// The animated image plays until an ad arrives. onReceiveAd stops it, and
				// onFailedToReceiveAd shows it in place of the ad view.
				adImageView.setImageResource(R.anim.mfc_ad);
				adAnimation = (AnimationDrawable) adImageView.getDrawable();
				adAnimation.start();
				adImageView.setOnClickListener(new MonitorReadingsPremiumClickListener(
						this));
			}
			// filter
			filterByTime = false;
			filterByTimeOfDay = false;
			startTimeOfDay = "";
			endTimeOfDay = "";
		} catch (Exception e) {
			tracker.send(MapBuilder.createException(
					new StandardExceptionParser(this,
							null).getDescription("MonitorReadings-onCreate: "
							+ e.getStackTrace(), e), false)
					.build());
			// Any failure during setup reports to analytics and closes the screen instead of
			// leaving it half built.
			finish();
		}
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			if (adView != null) {
				adView.a();
			}
			// receiver is set to null after unregistering so a later call cannot unregister it
			// again.
			if (receiver != null && receiverRegistered) {
				unregisterReceiver(receiver);
				receiver = null;
			}
			// A reading still waiting on the undo bar is deleted from the store for good when the
			// activity is destroyed.
			Reading reading = readingsAdapter.getPendingItem();
			if (reading != null) {
				database.deleteReading2(reading);
				// After that delete, the first reading in the current list is written back with
				// putReading. When the list is empty, a blank Reading carrying only this person
				// and monitor is written instead.
				if (readings.size() > 0) {
					database.putReading(readings.get(0), false);
				} else {
					Reading reading2 = new Reading();
					reading2.setPersonId(accountId);
					reading2.setMonitorId(monitorType);
					database.putReading(reading2, false);
				}
			}
		} catch (Exception e) {
			tracker.send(MapBuilder.createException(
					new StandardExceptionParser(this,
							null).getDescription("MonitorReadings-onDestroy: "
							+ e.getStackTrace(), e), false)
					.build());
		}
	}

	@Override
	public void onPause() {
		try {
			super.onPause();
			// Unregistering here and registering again in onResume means broadcasts only reach the
			// activity while it is in the foreground.
			if (receiverRegistered) {
				unregisterReceiver(receiver);
				receiverRegistered = false;
			}
			if (readingsAdapter != null) {
				// The undo bar is hidden on pause and resume, and readingsAdapter is null-checked
				// because it is assigned only after a load finishes.
				readingsAdapter.undoBar.hide();
			}
		} catch (Exception e) {
			tracker.send(MapBuilder.createException(
					new StandardExceptionParser(this,
							null).getDescription("MonitorReadings-onPause: "
							+ e.getStackTrace(), e), false)
					.build());
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			// set current activity
			AppConfig.MAIN_ACTIVITY = MonitorReadings.class;
			// Starts MFCService on every resume. AppConfig.MAIN_ACTIVITY records this class as the
			// current screen.
			startService(new Intent(this, MFCService.class));
			// register for receivers
			registerReceiver(receiver, new IntentFilter(
					"com.talmeria.action.downloaded.readings"));
			registerReceiver(receiver, new IntentFilter(
					"com.talmeria.action.validated.account"));
			registerReceiver(receiver, new IntentFilter(
					"com.talmeria.action.reading.processed"));
			registerReceiver(receiver, new IntentFilter(
					"com.talmeria.action.import.completed"));
			registerReceiver(receiver, new IntentFilter(
					"com.talmeria.action.reading.notuploaded"));
			registerReceiver(receiver, new IntentFilter(
					"com.talmeria.action.reading.uploaded"));
			registerReceiver(receiver, new IntentFilter(
					"com.talmeria.server.user.not.authenticated"));
			registerReceiver(receiver, new IntentFilter(
					"com.talmeria.action.show.toast"));
			// The same receiver is registered under eight actions, and this single flag covers all
			// of them.
			receiverRegistered = true;
			if (readingsAdapter != null) {
				readingsAdapter.undoBar.hide();
			}
			// refresh listview
			loadReadings();
		} catch (Exception e) {
			tracker.send(MapBuilder.createException(
					new StandardExceptionParser(this,
							null).getDescription("MonitorReadings-onResume: "
							+ e.getStackTrace(), e), false)
					.build());
			finish();
		}
	}

	// configuration change
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The app locale is applied again after a configuration change so strings keep the app's
		// chosen language.
		AppUtil.updateLocale2(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean visible = true;
		try {
			// inflate
			getSupportMenuInflater()
					.inflate(R.menu.menu_monitor_readings, menu);
			optionsMenu = menu;
			// control menu visibility
			MenuItem syncItem = menu.getItem(1);
			// Menu items are addressed by position, so these indexes depend on the order in
			// menu_monitor_readings. Item 1 shows only when a device is active for this monitor.
			syncItem.setVisible(database.isDeviceActive(monitorType));
			// item 10 and pull to refresh depend on the active services
			switch (monitorType) {
			// Each case checks a different set of server ids from getServer2. Item 10 and pull to
			// refresh are enabled when any one of them is active; for monitor 0, for example, that
			// is server 6, 2 or 3.
			case 0:
			case 1:
				visible = database.getServer2(6).isActive()
						|| database.getServer2(2).isActive()
						|| database.getServer2(3).isActive();
				break;
			case 2:
			case 4:
			case 18:
				visible = database.getServer2(2).isActive()
						|| database.getServer2(3).isActive();
				break;
			case 9:
				visible = database.getServer2(6).isActive()
						|| database.getServer2(2).isActive()
						|| database.getServer2(1).isActive();
				break;
			case 15:
				visible = database.getServer2(2).isActive()
						|| database.getServer2(1).isActive();
				break;
			default:
				visible = database.getServer2(2).isActive();
				break;
			}
			menu.getItem(10).setVisible(visible);
			// pull to refresh
			if (Build.VERSION.SDK_INT > 13) {
				pullToRefreshAttacher.a(visible);
			}
			// remove menu items
			switch (monitorType) {
			case 8:
				MenuItem webmditem = menu.getItem(7);
				webmditem.setVisible(true);
				break;
			// For monitor 9 this hides item 1 again, overriding the device check above.
			case 9:
				MenuItem readingItem = menu.getItem(1);
				MenuItem tutItem = menu.getItem(3);
				MenuItem settingMenu = menu.getItem(2);
				readingItem.setVisible(false);
				tutItem.setVisible(false);
				settingMenu.setVisible(true);
				break;
			case 12:
			case 15:
			case 17:
				tutItem = menu.getItem(3);
				tutItem.setVisible(false);
				break;
			// Monitor 19 hides items 3 and 5, shows item 8, and forces item 9 to show as an action
			// always.
			case 19:
				tutItem = menu.getItem(3);
				tutItem.setVisible(false);
				tutItem = menu.getItem(5);
				tutItem.setVisible(false);
				tutItem = menu.getItem(8);
				tutItem.setVisible(true);
				tutItem = menu.getItem(9);
				tutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			tracker.send(MapBuilder.createException(
					new StandardExceptionParser(this,
							null)
							.getDescription("MonitorReadings-onCreateOptionsMenu: "
									+ e.getStackTrace(), e),
							false).build());
			// A failure here reports the exception and closes the activity. The inflated menu is
			// still returned through super.
			finish();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// readingsAdapter is used without a null check, so a load must have completed before
			// the up button is pressed.
			readingsAdapter.undoBar.hide();
			finish();
			break;
		case R.id.monitor_readings_settings:
			String settingSemaphore;
			boolean settingFirstTime;
			SharedPreferences prefs = this.getSharedPreferences(
					"MyFitnessCompanionPrefs",
					Context.MODE_PRIVATE);
			// The first-time key joins the prefix, the monitor type and the profile's person id.
			// For monitor 4 and person 7 the key is "...monitor47", which defaults to true until
			// something stores false under it.
			settingSemaphore = "com.talmeria.activity.monitor" + monitorType
					+ database.getProfile2().getPersonId();
			settingFirstTime = prefs.getBoolean(settingSemaphore, true);
			Intent intent = new Intent(MonitorReadings.this,
					SettingMonitor.class);
			intent.putExtra("com.talmeria.activity.monitor", monitorType); // passing
																		// monitor
																		// type to
																		// settings
																		// activity
			intent.putExtra(
					"com.talmeria.activity.monitor.firsttime",
					settingFirstTime);
			// Request code 4 routes the settings result back to onActivityResult.
			startActivityForResult(intent, 4);
			break;
		case R.id.monitor_readings_help:
			final RelativeLayout helpLayout = (RelativeLayout) findViewById(R.id.monitor_readings_help_relativelayout);
			helpLayout.setVisibility(View.VISIBLE);
			ImageView helpImage = (ImageView) findViewById(R.id.monitor_readings_help_imageview);
			helpImage
					.setBackgroundResource(R.drawable.help_monitor_readings);
			// The help overlay stays visible until its image is tapped, and
			// MonitorReadingsHideClickListener gets the layout to hide.
			helpImage.setOnClickListener(new MonitorReadingsHideClickListener(
					this, helpLayout));
			break;
		case R.id.monitor_readings_add:
			Intent readingIntent = new Intent(MonitorReadings.this,
					Measurement.class);
			readingIntent.putExtra("com.talmeria.activity.monitor",
					monitorType);
			readingIntent.putExtra("com.talmeria.action.reading.manual", 0);
			// Manual entry opens Measurement with the manual extra 0 and request code 2, so saving
			// reloads the list.
			startActivityForResult(readingIntent, 2);
			break;
		case R.id.monitor_readings_sync:
			// Above API 13, syncing goes through the same onRefreshStarted path as a pull gesture.
			// Below that, a progress dialog is shown and SyncTask uses the default execute.
			if (Build.VERSION.SDK_INT > 13) {
				pullToRefreshAttacher.b();
				onRefreshStarted(listView);
			} else {
				// show progress
				AppUtil.showProgress(this, getString(R.string.synchronising));
				// launch background task
				new SyncTask(this).execute(new Void[0]);
			}
			break;
		case R.id.monitor_readings_select:
			// The select action mode is kept in selectActionMode. FilterActionCallback gets the
			// activity.
			selectActionMode = startActionMode(new FilterActionCallback(this));
			break;
		case R.id.monitor_readings_graph:
			Calendar lastMonth = Calendar.getInstance();
			// A lenient Calendar handles month underflow, so in January this moves to December of
			// the previous year. The chart covers from that point until now.
			lastMonth.set(Calendar.MONTH, lastMonth.get(Calendar.MONTH) - 1);
			Intent graphIntent = new Intent(this,
					ReportChart.class);
			graphIntent.putExtra("com.talmeria.report.starttime",
					lastMonth.getTimeInMillis());
			graphIntent.putExtra("com.talmeria.report.endtime", Calendar
					.getInstance().getTimeInMillis());
			graphIntent.putExtra("com.talmeria.activity.monitor", monitorType);
			graphIntent.putExtra("com.talmeria.activity.report.type", 0);
			graphIntent.putExtra("com.talmeria.graph.summary",
					AppUtil.getArrayItem(this, R.array.monitors, monitorType));
			startActivity(graphIntent);
			break;
		case R.id.monitor_readings_exercise:
			Intent exerciseIntent = new Intent(MonitorReadings.this,
					Exercise.class);
			exerciseIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(exerciseIntent);
			break;
		case R.id.monitor_readings_export:
			// License versions 1 and 2 export every monitor except 19, which opens
			// PremiumAdvantages instead. Version 11 exports every monitor, and any other version
			// opens PremiumAdvantages.
			switch (AppConfig.licenseVersion) {
			case 1:
			case 2:
				if (monitorType == 19) {
					startActivity(new Intent(this,
							PremiumAdvantages.class));
				} else {
					new MonitorReportTask(this).execute(monitorType);
				}
				break;
			case 11:
				new MonitorReportTask(this).execute(monitorType);
				break;
			default:
				startActivity(new Intent(this, PremiumAdvantages.class));
				break;
			}
			break;
		case R.id.monitor_readings_reminders:
			switch (monitorType) {
			case 19:
				Intent remIntent2 = new Intent(MonitorReadings.this,
						SelectionListItems.class);
				remIntent2.putExtra("com.talmeria.activity.monitor", 30);
				remIntent2.putExtra("com.talmeria.action.reminder", true);
				MonitorReadings.this.startActivityForResult(remIntent2, 9);
				break;
			default:
				Intent reminderIntent = new Intent(MonitorReadings.this,
						ReminderList.class);
				reminderIntent.putExtra("com.talmeria.activity.monitor", monitorType);
				startActivity(reminderIntent);
				break;
			}

			break;
		case R.id.monitor_readings_prescriptions:
			Intent remIntent = new Intent(MonitorReadings.this,
					SelectionListItems.class);
			remIntent.putExtra("com.talmeria.activity.monitor", 30);
			remIntent.putExtra("com.talmeria.action.reminder", false);
			MonitorReadings.this.startActivityForResult(remIntent, 9);
			break;
		case R.id.monitor_readings_asthmaplan:
			Intent asthmaplanIntent = new Intent(MonitorReadings.this,
					AsthmaActionPlan.class);
			asthmaplanIntent.putExtra(
					"com.talmeria.action.report.edit", true);
			startActivity(asthmaplanIntent);
			break;
		case R.id.monitor_readings_sensor:
			String message;
			switch (monitorType) {
			case 3:
				AppConfig.sp02 = false;
				break;
			case 4:
				AppConfig.oneTimeReadingDone = false;
				// For monitor 4 with sensor 27 active, a discovery screen is started instead of a
				// measurement.
				if (database.getSensor2(27).isActive()) {
					int sensorId = database.getSensor2(27).getSensorId();
					// bluetooth le devices use the default discovery, some
					// samsung models their own
					PackageManager pm = this.getPackageManager();
					// The standard discovery screen is used when the device reports Bluetooth LE.
					// Otherwise only the two listed model strings get the alternative screen, and
					// other devices start no discovery.
					if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
						Intent discoverIntent = new Intent(
								this,
								BleDiscoverDevices.class);
						startActivityForResult(
								discoverIntent,
								3859);
					} else if (Build.MODEL.toUpperCase().contains("I9500") || Build.MODEL.toUpperCase().contains("I9505")) {
						Intent intent2 = new Intent(this, BleDiscoverDevicesSamsung.class);
						startActivityForResult(intent2, 3859);
					}
					// The disconnect broadcast carries sensor 27's id and is sent whether or not a
					// discovery screen was started.
					Intent disconnectIntent = new Intent(
							"com.talmeria.action.bluetooth.device.disconnect");
					disconnectIntent.putExtra("com.talmeria.activity.sensor.id", sensorId);
					sendBroadcast(disconnectIntent);
					// Returning here skips the progress dialog and the measure broadcast below.
					return super.onOptionsItemSelected(item);
				}
				break;
			case 5:
				AppConfig.temperature = false;
				break;
			case 6:
				AppConfig.oneTimeReadingDone = false;
				break;
			default:
				break;
			}
			message = getString(R.string.take_measurement);
			// Any earlier spinner is cancelled before a new one is made, so only one is kept.
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(true);
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					getString(R.string.cancel),
					new MonitorReadingsDismissListener(this));
			progressDialog.show();
			// ask the sensors to measure, or ask to turn bluetooth on
			if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				// With Bluetooth on, the measure request is broadcast with the monitor type. With
				// it off, the user is only asked to enable Bluetooth, no request is sent, and the
				// spinner stays until cancelled.
				Intent monitorIntent = new Intent(
						"com.talmeria.action.bluetooth.monitor.sensors");
				monitorIntent.putExtra("com.talmeria.activity.monitor", monitorType);
				sendBroadcast(monitorIntent);
			} else {
				startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// time duration picker listener
	@Override
	public void onDateTimeDialogClick(int dialogId, Calendar calendar) {
		// Dialog 2 sets the start and dialog 3 the end. Each takes both the date and its clock
		// time, so picking 08:05 sets startTimeOfDay to "08:05".
		String date = "";
		switch (dialogId) {
		case 2:
			startTime = calendar.getTimeInMillis();
			startTimeOfDay = String.format("%02d:%02d",
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE));
			// The saved copy lets the time-of-day presets in onSelectDialogClick restore the
			// picked range.
			savedStartTime = startTime;
			updateFilterLabel(startTime, endTime);
			date = getString(R.string.select_enddate);
			Toast.makeText(this, date, Toast.LENGTH_SHORT).show();
			break;
		case 3:
			endTime = calendar.getTimeInMillis();
			endTimeOfDay = String.format("%02d:%02d",
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE));
			savedEndTime = endTime;
			updateFilterLabel(startTime, endTime);
			date = getString(R.string.select_criteria);
			Toast.makeText(this, date, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	// select criteria
	@Override
	public void onSelectDialogClick(int dialogId, int id) {
		String event = "";
		// Only dialog 4, the criteria list, is handled here. Every accepted choice sends an
		// analytics event, updates the label and reloads.
		switch (dialogId) {
		case 4:
			switch (id) {
			case 0: // ALL
				filterByTime = false;
				filterByTimeOfDay = false;
				break;
			// Presets 1 to 4 turn both filters on, set fixed clock ranges and restore the saved
			// start and end dates.
			case 1: // MORNING
				filterByTimeOfDay = true;
				filterByTime = true;
				startTimeOfDay = "05:00";
				endTimeOfDay = "11:59";
				startTime = savedStartTime;
				endTime = savedEndTime;
				event = "Show Morning";
				break;
			case 2: // AFTERNOON
				filterByTimeOfDay = true;
				filterByTime = true;
				startTimeOfDay = "12:00";
				endTimeOfDay = "16:59";
				startTime = savedStartTime;
				endTime = savedEndTime;
				event = "Show Afternoon";
				break;
			case 3: // EVENING
				filterByTimeOfDay = true;
				filterByTime = true;
				startTimeOfDay = "17:00";
				endTimeOfDay = "20:59";
				startTime = savedStartTime;
				endTime = savedEndTime;
				event = "Show Evening";
				break;
			// The night preset's range runs from 21:00 to 04:59, so its start is later in the day
			// than its end.
			case 4: // NIGHT
				startTimeOfDay = "21:00";
				endTimeOfDay = "04:59";
				filterByTimeOfDay = true;
				filterByTime = true;
				startTime = savedStartTime;
				endTime = savedEndTime;
				event = "Show Night";
				break;
			// Choices 5, 6 and 7 change only the flags and keep whatever dates and clock times are
			// already set.
			case 5: // DATE RANGE
				filterByTime = true;
				filterByTimeOfDay = false;
				break;
			case 6: // DATE RANGE AND TIME OF DAY RANGE
				filterByTime = true;
				filterByTimeOfDay = true;
				break;
			case 7: // ALL DATES IN TIME OF DAY RANGE
				filterByTime = false;
				filterByTimeOfDay = true;
				break;
			default:
				break;
			}
			// For choices 0, 5, 6 and 7 the event action stays the empty string.
			tracker.send(MapBuilder.createEvent("Graph",
					monitorLabel, event, null).build());
			updateFilterLabel(startTime, endTime);
			loadReadings();
			break;
		default:
			break;
		}
	}

	// ptr interface
	@SuppressLint("NewApi")
	@Override
	public void onRefreshStarted(View view) {
		// This uses the same executor choice as loadReadings, so a sync does not wait behind a
		// running load task.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			new SyncTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			new SyncTask(this).execute(new Void[0]);
		}
	}

	// undo bar interface
	@Override
	public void onUndo(Parcelable arg0) {
		// Pressing retry on the no-connection bar starts a new sync through onRefreshStarted.
		// Below API 14 nothing happens.
		if (Build.VERSION.SDK_INT > 13) {
			pullToRefreshAttacher.b();
			onRefreshStarted(listView);
		}
	}

	// ad interface
	@Override
	public void onDismissScreen(Ad arg0) {
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, com.google.ads.e arg1) {
		// adLoaded stays true once any ad has arrived, so a later failure keeps the existing ad on
		// screen instead of switching back to the image.
		if (!adLoaded) {
			adView.setVisibility(View.GONE);
			adImageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
	}

	@Override
	public void onPresentScreen(Ad arg0) {
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		// Marking the ad as loaded stops a later failure from swapping the ad back out. The
		// placeholder animation is stopped and hidden in favour of the ad.
		adLoaded = true;
		adAnimation.stop();
		adImageView.setVisibility(View.GONE);
		adView.setVisibility(View.VISIBLE);
	}

}
