/*
 * Lets the user pick a Withings data kind (weight, blood pressure or activity tracker) and a date
 * range, then runs the matching import task behind a progress dialog that cannot be cancelled.
 * onCreate loads the account record for server 6 and opens ServerOathAccount when its holder name
 * is missing or too short. onResume reloads that record, builds a new WithingsApi client from it
 * and resets the controls, the monitor choice and the default range. The click listener and the
 * dialogs report through onSelectDialogClick and onDateSet, and onImportExport reads the fields
 * they set. Tasks report through the shared handler, and a missing connection shows an UndoBar
 * whose action runs WithingsImportTask.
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
import com.talmeria.withings.WithingsActivityImportTask;
import com.talmeria.withings.WithingsApi;
import com.talmeria.withings.WithingsBloodPressureImportTask;
import com.talmeria.withings.WithingsWeightImportTask;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.Calendar;

public class ImportWithings extends SherlockFragmentActivity implements DatePickerDialog.OnDateSetListener, UndoBarListener, SingleChoiceListener {
	private ActionBar actionBar;
	private PatientRecord account;
	FragmentManager fragmentManager;
	private TextControl userControl;
	private TextControl monitorControl;
	private TextControl startDateControl;
	private TextControl endDateControl;
	private TextControl titleControl;
	/**
	 * Parallel to monitorNames: 0 is weight, 1 is blood pressure and 9 is activity tracker, and
	 * onImportExport switches on these codes.
	 */
	private int[] monitorTypes;
	String[] monitorNames;
	/**
	 * -1 until a row is picked, and reset to -1 on every resume.
	 */
	int selectedMonitor;
	Calendar startDate;
	private WithingsApi syncClient;
	/**
	 * Holds the id of the date control whose value onDateSet replaces.
	 */
	int focusedControlId;
	ProgressDialog progressDialog;
	Calendar endDate;
	private DataStore database;

	private final Handler handler = new WithingsProgressHandler(this);
	OnTextControlClickListener controlListener = new WithingsListener(this);

	// Shows an alert with the Withings logo and the given message.
	static void access$700(ImportWithings activity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.logo_withings);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new WithingsDialogClickListener(activity));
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
		setTheme(R.style.MFC_Theme);
		super.onCreate(saved);
		setContentView(R.layout.import_export_data);
		database = DataStore.getInstance(this);
		fragmentManager = getSupportFragmentManager();
		// Server id 6 selects the Withings record, and the same id is used for ServerOathAccount,
		// onImportExport and onResume.
		account = database.getServer2(6);
		actionBar = getSherlock().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.logo_withings);
		actionBar.setTitle(R.string.menu_import_data);
		// A null holder, or one shorter than 3 characters, means no linked account, so the linking
		// screen opens with request code 55.
		if (account.getAccountHolder() == null || account.getAccountHolder().length() < 3) {
			Intent intent = new Intent(this, ServerOathAccount.class);
			intent.putExtra("com.talmeria.activity.server", 6);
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
		switch (focusedControlId) {
			case R.id.import_server_startdate_textcontrol:
				// Each pick assigns a new Calendar, so a Calendar already handed to a running task
				// is never changed from here; the time is set to midnight.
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

	public void onImportExport(View view) {
		if (AppUtil.isConnectedToInternet(this)) {
			account = database.getServer2(6); // get latest settings
			// Unlike the FatSecret screen there is no day limit: the chosen Calendars go to the
			// task as they are, and only a missing monitor choice is refused.
			if (selectedMonitor == -1)
				AppUtil.showToast(this, getString(R.string.select_monitor));
			else {
				progressDialog = new ProgressDialog(this);
				// Because the dialog is not cancelable, Back does not dismiss it while the import
				// runs.
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.importing_data));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgress(0);
				progressDialog.setMax(30);
				progressDialog.show();
				// Each task gets the application context rather than the activity, along with the
				// client from onResume, both dates and the shared handler.
				switch (selectedMonitor) {
					case 1:
						new WithingsBloodPressureImportTask(getApplicationContext(), syncClient, startDate, endDate, handler).execute();
						break;
					case 0:
						new WithingsWeightImportTask(getApplicationContext(), syncClient, startDate, endDate, handler).execute();
						break;
					case 9:
						new WithingsActivityImportTask(getApplicationContext(), syncClient, startDate, endDate, handler).execute();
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
			// Opens the linking screen for server 6 when online; otherwise shows the no-connection
			// UndoBar.
			case R.id.configuration_add:
				if (AppUtil.isConnectedToInternet(this)) {
					Intent intent = new Intent(this, ServerOathAccount.class);
					intent.putExtra("com.talmeria.activity.server", 6);
					startActivityForResult(intent, 55);
				}
				else
					UndoBar.show(this, getString(R.string.no_connection), this, UndoBar.DEFAULT_STYLE);
				break;
			case R.id.configuration_import_export:
				// onImportExport does not read its view, so null is passed.
				onImportExport(null);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Built on every resume from the record reloaded here, including its notes.
		account = database.getServer2(6);
		// The account holder is passed along with the consumer key pair and the record's token and
		// token secret.
		syncClient = new WithingsApi(this, "YOUR_WITHINGS_CONSUMER_KEY", "YOUR_WITHINGS_SHARED_SECRET", account.getToken(), account.getTokenSecret(), account.getAccountHolder());
		startDate = Calendar.getInstance();
		// Because Calendar is lenient, a day of year below 1 rolls into the previous year, so
		// early in January the start still lands 29 days before today.
		startDate.set(Calendar.DAY_OF_YEAR, startDate.get(Calendar.DAY_OF_YEAR) - 29);
		endDate = Calendar.getInstance();
		monitorNames = new String[] { getString(R.string.monitor_weight), getString(R.string.monitor_blood_pressure), getString(R.string.activity_tracker) };
		monitorTypes = new int[] { 0, 1, 9 };
		selectedMonitor = -1;
		monitorControl = (TextControl) findViewById(R.id.import_server_monitor_textcontrol);
		monitorControl.setHeader(getString(R.string.monitor));
		monitorControl.setInput(getString(R.string.select_monitor));
		monitorControl.setClickListener(controlListener);
		userControl = (TextControl) findViewById(R.id.import_server_user_textcontrol);
		userControl.setHeader(getString(R.string.withings_user));
		// Unlike the FatSecret screen, the user row stays visible here, while the warning row
		// below is hidden.
		userControl.setInput(account.getRecordName());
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
		titleControl.setVisibility(View.GONE);
		Button button = (Button) findViewById(R.id.import_server_button);
		button.setText(R.string.menu_import_data);
		AppConfig.MAIN_ACTIVITY = ImportWithings.class;
		startService(new Intent(this, MFCService.class));
	}

	@Override
	public void onSelectDialogClick(int controlId, int whichButton) {
		switch (controlId) {
			case R.id.import_server_monitor_textcontrol:
				// Row 0 maps to weight (0), row 1 to blood pressure (1) and row 2 to activity
				// tracker (9).
				selectedMonitor = monitorTypes[whichButton];
				monitorControl.setInput(monitorNames[whichButton]);
				break;
		}
	}

	@Override
	public void onUndo(Parcelable token) {
		// The UndoBar action starts WithingsImportTask with this activity.
		new WithingsImportTask(this).execute();
	}
}
