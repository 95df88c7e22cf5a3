/*
 * Lets the user pick a FatSecret data kind (food or exercise) and a date range, then runs the
 * matching import task behind a horizontal progress dialog. onCreate loads the account record for
 * server 1 and opens ServerOathAccount when its holder name is missing or too short. onResume runs
 * after it, builds the FatSecretApi client from that record and resets every control, the monitor
 * choice and the default range. The click listener and the dialogs report back through
 * onSelectDialogClick and onDateSet, and onImportExport reads the selectedMonitor, startDate and
 * endDate they leave behind. Tasks report through the shared handler, and a missing connection
 * shows an UndoBar whose action runs a connection check.
 */
package com.talmeria.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.undobar.UndoBar;
import com.android.undobar.UndoBarListener;
import com.talmeria.data.DataStore;
import com.talmeria.data.PatientRecord;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.gui.TextControl;
import com.talmeria.service.MFCService;
import com.talmeria.fatsecret.ExerciseImportTask;
import com.talmeria.fatsecret.FatSecretApi;
import com.talmeria.fatsecret.FoodImportTask;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.Calendar;

public class ImportFatSecret extends SherlockFragmentActivity implements DatePickerDialog.OnDateSetListener, UndoBarListener, SingleChoiceListener {
	private ActionBar actionBar;
	private DataStore database;
	private PatientRecord account;
	FragmentManager fragmentManager;
	TextControl userControl;
	private TextControl monitorControl;
	private TextControl startDateControl;
	private TextControl endDateControl;
	private TextControl titleControl;
	/**
	 * Parallel to monitorNames: a dialog row index picks the name and the type code at the same
	 * position, and 35 and 36 are the codes onImportExport switches on.
	 */
	private int[] monitorTypes;
	String[] monitorNames;
	/**
	 * -1 means nothing has been chosen; onResume resets it to -1, so a choice is lost when the
	 * user leaves and comes back.
	 */
	int selectedMonitor;
	Calendar startDate;
	private FatSecretApi syncClient;
	/**
	 * Must hold the id of the start or end date control before the picker reports, since onDateSet
	 * uses it to choose which date to replace.
	 */
	int focusedControlId;
	ProgressDialog progressDialog;
	Calendar endDate;

	private final Handler handler = new FatSecretProgressHandler(this);
	OnTextControlClickListener controlListener = new FatSecretClickListener(this);

	// Shows an alert with the FatSecret logo and the given message.
	static void access$700(ImportFatSecret activity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.logo_fatsecret);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new FatSecretCloseListener(activity));
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtil.updateLocale2(this);
	}

	@Override
	public void onCreate(Bundle saved) {
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// use it.
		setTheme(R.style.MFC_Theme);
		super.onCreate(saved);
		setContentView(R.layout.import_export_data);
		database = DataStore.getInstance(this);
		fragmentManager = getSupportFragmentManager();
		// Server id 1 selects the FatSecret account record, and the same id goes into the
		// ServerOathAccount extra below and into onImportExport.
		account = database.getServer2(1);
		actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.logo_fatsecret);
		actionBar.setTitle(R.string.menu_import_data);
		// A null holder, or one shorter than 3 characters such as "ab", counts as not linked, so
		// the account screen opens with request code 55; onActivityResult is empty, so its result
		// is not read here.
		if (account.getAccountHolder() == null || account.getAccountHolder().length() < 3) {
			Intent intent = new Intent(this, ServerOathAccount.class);
			intent.putExtra("com.talmeria.activity.server", 1);
			startActivityForResult(intent, 55);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_import_export, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Any id other than the two date controls leaves both dates unchanged.
		switch (focusedControlId) {
			case R.id.import_server_startdate_textcontrol:
				// A new Calendar is assigned rather than the old one being changed. DatePicker
				// months are zero-based like Calendar's, so month passes straight through, and the
				// time is set to midnight.
				startDate = Calendar.getInstance();
				startDate.set(year, month, day, 0, 0, 0);
				startDateControl.setInput(AppUtil.formatDate(this, startDate));
				break;
			case R.id.import_server_enddate_textcontrol:
				endDate = Calendar.getInstance();
				endDate.set(year, month, day, 0, 0, 0);
				endDateControl.setInput(AppUtil.formatDate(this, endDate));
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onImportExport(View view) {
		if (AppUtil.isConnectedToInternet(this)) {
			account = database.getServer2(1); // get latest settings
			// toDay is one past the end day, so the end day itself counts: with onResume's
			// defaults (start 29 days before end) the span is 29 + 1 = 30, the largest accepted,
			// while a start 30 days back gives 31 and is refused with a toast.
			int fromDay = AppUtil.daysSinceEpoch(startDate);
			int toDay = AppUtil.daysSinceEpoch(endDate) + 1;
			if ((toDay - fromDay) > 30)
				AppUtil.showToast(this, getString(R.string.fatsecret_more_30_days));
			else if (selectedMonitor == -1)
				AppUtil.showToast(this, getString(R.string.select_monitor));
			else {
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(true);
				progressDialog.setMessage(getString(R.string.importing_data));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgress(0);
				// A maximum of 30 matches the 30-day limit checked above.
				progressDialog.setMax(30);
				progressDialog.show();
				// 35 starts the food import and 36 the exercise import; each task gets fromDay,
				// toDay, the client built in onResume and the shared handler.
				switch (selectedMonitor) {
					case 35:
						new FoodImportTask(this, syncClient, fromDay, toDay, handler).execute();
						break;
					case 36:
						new ExerciseImportTask(this, syncClient, fromDay, toDay, handler).execute();
						break;
				}
			}
		}
		else
			UndoBar.show(this, getString(R.string.no_connection), this, UndoBar.DEFAULT_STYLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			// The account is re-linked only when online; otherwise the same no-connection UndoBar
			// as a failed import appears.
			case R.id.configuration_add:
				if (AppUtil.isConnectedToInternet(this)) {
					Intent intent = new Intent(this, ServerOathAccount.class);
					intent.putExtra("com.talmeria.activity.server", 1);
					startActivityForResult(intent, 55);
				}
				else
					UndoBar.show(this, getString(R.string.no_connection), this, UndoBar.DEFAULT_STYLE);
				break;
			case R.id.configuration_import_export:
				// onImportExport does not read its view argument, so the menu passes null.
				onImportExport(null);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The client combines the app's consumer key pair with the token and token secret of the
		// account record held at this point.
		syncClient = FatSecretApi.getInstance("YOUR_FATSECRET_CONSUMER_KEY", "YOUR_FATSECRET_SHARED_SECRET", account.getToken(), account.getTokenSecret());
		startDate = Calendar.getInstance();
		// Calendar is lenient by default, so going below day 1 rolls into the previous year: on
		// day 10 the target -19 becomes a date in the prior December, still 29 days back.
		startDate.set(Calendar.DAY_OF_YEAR, startDate.get(Calendar.DAY_OF_YEAR) - 29);
		endDate = Calendar.getInstance();
		monitorNames = new String[] { getString(R.string.monitor_food), getString(R.string.monitor_exercise) };
		monitorTypes = new int[] { 35, 36 };
		selectedMonitor = -1;
		monitorControl = (TextControl) findViewById(R.id.import_server_monitor_textcontrol);
		monitorControl.setHeader(getString(R.string.monitor));
		monitorControl.setInput(getString(R.string.select_monitor));
		monitorControl.setClickListener(controlListener);
		userControl = (TextControl) findViewById(R.id.import_server_user_textcontrol);
		userControl.setHeader(getString(R.string.fatsecret_user));
		userControl.setInput(account.getRecordName());
		userControl.setVisibility(View.GONE);
		startDateControl = (TextControl) findViewById(R.id.import_server_startdate_textcontrol);
		startDateControl.setHeader(getString(R.string.start_date));
		startDateControl.setInput(AppUtil.formatDate(this, startDate.getTimeInMillis()));
		startDateControl.setClickListener(controlListener);
		endDateControl = (TextControl) findViewById(R.id.import_server_enddate_textcontrol);
		endDateControl.setHeader(getString(R.string.end_date));
		endDateControl.setInput(AppUtil.formatDate(this, endDate.getTimeInMillis()));
		endDateControl.setClickListener(controlListener);
		titleControl = (TextControl) findViewById(R.id.import_server_title_textcontrol);
		titleControl.setHeader(getString(R.string.warning));
		titleControl.setInput(getString(R.string.import_fatsecret_description));
		Button button = (Button) findViewById(R.id.import_server_button);
		button.setText(R.string.menu_import_data);
		startDate = Calendar.getInstance();
		startDate.set(Calendar.DAY_OF_YEAR, startDate.get(Calendar.DAY_OF_YEAR) - 29);
		endDate = Calendar.getInstance();
		// Records this class as MAIN_ACTIVITY in AppConfig before starting MFCService on every
		// resume.
		AppConfig.MAIN_ACTIVITY = ImportFatSecret.class;
		startService(new Intent(this, MFCService.class));
	}

	@Override
	public void onSelectDialogClick(int controlId, int whichButton) {
		switch (controlId) {
			case R.id.import_server_monitor_textcontrol:
				// whichButton is the chosen row: 0 gives code 35 with the food label, and 1 gives
				// 36 with the exercise label.
				selectedMonitor = monitorTypes[whichButton];
				monitorControl.setInput(monitorNames[whichButton]);
				break;
			case R.id.import_server_user_textcontrol:
				// Posting to a Handler created on this thread runs FatSecretTodoRunnable after the
				// dialog callback has returned, not inside it.
				new Handler().post(new FatSecretTodoRunnable(this));
				break;
		}
	}

	@Override
	public void onUndo(Parcelable token) {
		// The UndoBar action shown for a missing connection starts FatSecretConnectionCheckTask.
		new FatSecretConnectionCheckTask(this).execute();
	}
}
