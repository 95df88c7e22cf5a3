/*
 * Lets the user import readings from, or export them to, a linked Fitbit account for one chosen
 * monitor type and date range. onCreate reads the import/export flag from the intent and starts
 * authorization when no account holder is stored. onResume then builds the Fitbit client from the
 * stored token pair and resets the monitor choice and a window from 29 days ago to today on the
 * text controls. Taps on those controls come back through onSelectDialogClick and onDateSet, which
 * fill selectedMonitor, startDate and endDate. onImportExport checks these, shows a progress
 * dialog and starts one background task that reports through resultHandler.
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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.ui.DialogHelper;
import com.android.ui.ListenerInterface;
import com.talmeria.data.DataStore;
import com.talmeria.data.PatientRecord;
import com.talmeria.fitbit.FitBitBloodGlucoseImportTask;
import com.talmeria.fitbit.FitBitBloodPressureImportTask;
import com.talmeria.fitbit.FitbitClient;
import com.talmeria.fitbit.ImportBodyMeasurements;
import com.talmeria.fitbit.ImportHeartRate;
import com.talmeria.fitbit.ReadingUploadTask;
import com.talmeria.gui.OnTextControlClickListener;
import com.talmeria.gui.SingleChoiceListener;
import com.talmeria.gui.TextControl;
import com.talmeria.service.MFCService;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.Calendar;

 /**
  * Implements the date-set, dialog-listener and single-choice callbacks itself, so the pickers and
  * dialogs it opens report straight back to this activity.
  */
 public class ImportExportFitbit extends SherlockFragmentActivity implements DatePickerDialog.OnDateSetListener, ListenerInterface, SingleChoiceListener {
	 FragmentManager fragmentManager;
	 private ActionBar actionBar;
	 String[] monitorNames;
	 /**
	  * Parallel to monitorNames: the entry at a list position is the type code stored in
	  * selectedMonitor, e.g. position 2 (cardio) gives 4 and position 3 (blood glucose) gives 2.
	  */
	 private int[] monitorTypes;
	 /**
	  * Holds a monitorTypes value, not a list position; -1 means nothing is chosen and makes
	  * onImportExport stop with a toast.
	  */
	 int selectedMonitor;

	 private TextControl monitorControl;
	 TextControl userControl;
	 private TextControl titleControl;
	 private PatientRecord account;
	 private DataStore dataManager;
	 ProgressDialog progressDialog;
	 private FitbitClient fitbitClient;

	 Calendar startDate;
	 Calendar endDate;
	 private TextControl startDateControl;
	 private TextControl endDateControl;
	 /**
	  * Id of the date control whose picker is open; onDateSet compares it with the two control ids
	  * to decide which Calendar to replace, and ignores any other value.
	  */
	 int pendingDateField;
	 boolean isImport;

	 /**
	  * Given to every import and export task started by onImportExport.
	  */
	 private final Handler resultHandler = new FitbitProgressHandler(this);

	 
	 /**
	  * Shared by the monitor, start-date and end-date controls set up in onResume.
	  */
	 OnTextControlClickListener controlListener = new FitbitClickListener(this);

		// Shows the outcome of an import or export in a dialog
		static void showResultDialog(ImportExportFitbit fitbit, String message) {
			// The title follows isImport, and the OK button's FitbitCloseListener is given the
			// activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(fitbit);
			builder.setIcon(R.drawable.logo_fitbit);
			builder.setTitle(fitbit.isImport ? R.string.fitbit_import : R.string.fitbit_export);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.ok, new FitbitCloseListener(fitbit));
			builder.show();
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			super.onConfigurationChanged(newConfig);
			AppUtil.updateLocale2(this); 
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The theme is set before super.onCreate and setContentView so that the inflated
			// layout uses it.
			this.setTheme(R.style.MFC_Theme); 
			super.onCreate(savedInstanceState);
			setContentView(R.layout.import_export_data);
			dataManager = DataStore.getInstance(this);
	        fragmentManager = getSupportFragmentManager();

			Bundle extras = getIntent().getExtras();
	        // true selects import and false export; the flag also picks the action bar title,
	        // button label, description text and result dialog title.
	        isImport = extras.getBoolean("com.talmeria.importexport.isimport");
	        fragmentManager = getSupportFragmentManager();
			// Record 3 is the one this activity reads everywhere and passes as the server extra to
			// ServerOathAccount; it is read again in onResume and onImportExport.
			account = dataManager.getServer2(3);
			actionBar = getSherlock().getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(R.drawable.logo_fitbit);
			actionBar.setTitle(isImport ? R.string.menu_import_data : R.string.menu_export_data);

			// No Fitbit account linked yet: ask for authorization first
			if (account.getAccountHolder() == null || account.getAccountHolder().length() < 3) {
				// Uses the same request code 55 as the configuration_add menu item.
				Intent intent = new Intent(this, ServerOathAccount.class);
				intent.putExtra("com.talmeria.activity.server", 3);
				startActivityForResult(intent, 55);
			} 
			
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater menuInflater = getSupportMenuInflater();
			menuInflater.inflate(R.menu.menu_import_export, menu);
			return super.onCreateOptionsMenu(menu);
		}
		
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			switch(pendingDateField) {
			case R.id.import_server_startdate_textcontrol:
				startDate = Calendar.getInstance();
				// The picked day starts at 00:00:00; this call leaves the millisecond field as it
				// was.
				startDate.set(year, month, day, 0, 0, 0);
				startDateControl.setInput(AppUtil.formatDate(this, startDate));
				break;
			case R.id.import_server_enddate_textcontrol:
				endDate = Calendar.getInstance();
				endDate.set(year, month, day, 0, 0, 0);
				endDateControl.setInput(AppUtil.formatDate(this, endDate));
				break;
			default:
			}
		}

		public void onImportExport(View view) {
			// Checked first, so no other validation or dialog happens while offline.
			if (!AppUtil.isConnectedToInternet(this)) {
				DialogHelper.showError(this, getString(R.string.no_connection), this, DialogHelper.DIALOG_TYPE_ERROR);
				return;
			}
			account = dataManager.getServer2(3);
			int startDays = AppUtil.daysSinceEpoch(startDate);
			// endDays is one past the end day, so the difference is the inclusive day count: the
			// default window of today minus 29 through today gives 30 and passes, while a 31-day
			// range is rejected.
			int endDays = AppUtil.daysSinceEpoch(endDate) + 1;
			// At most 30 days can be transferred at once
			if (endDays - startDays > 30) {
				AppUtil.showToast(this, getString(R.string.fatsecret_more_30_days));
				return;
			}
			if (selectedMonitor == -1) {
				AppUtil.showToast(this, getString(R.string.select_monitor));
				return;
			}
			// Both token parts must be non-empty; an account that has a holder name but no tokens
			// still stops here.
			if (account.getToken().length() == 0 || account.getTokenSecret().length() == 0) {
				AppUtil.showToast(this, getString(R.string.no_user_authenticated));
				return;
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(isImport ? getString(R.string.importing_data) : getString(R.string.exporting_data));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(0);
			// Not cancelable, so the back key cannot dismiss it while a task runs; the maximum of
			// 30 equals the largest allowed day count.
			progressDialog.setMax(30);
			progressDialog.show();

			// An export includes the whole end day.
			Calendar exportEnd = (Calendar) endDate.clone();
			// Because exportEnd is a clone, endDate keeps its own time for the import tasks; only
			// the export bound is moved to 23:59:59.999 of the end day.
			exportEnd.set(Calendar.HOUR_OF_DAY, 23);
			exportEnd.set(Calendar.MINUTE, 59);
			exportEnd.set(Calendar.SECOND, 59);
			exportEnd.set(Calendar.MILLISECOND, 999);

			// Cases are monitorTypes values; types 2 and 18 both import through the glucose task,
			// and export passes the type on to ReadingUploadTask.
			switch(selectedMonitor) {
			case 0:
				if (isImport) {
					// Import tasks receive the Calendar objects and the client; export tasks
					// instead receive millisecond bounds and the type code.
					new ImportBodyMeasurements(this, fitbitClient, startDate, endDate, resultHandler).execute();
				} else {
					new ReadingUploadTask(this, startDate.getTimeInMillis(), exportEnd.getTimeInMillis(), resultHandler, 0).execute();
				}
				break;
			case 1:
				if (isImport) {
					new FitBitBloodPressureImportTask(this, fitbitClient, startDate, endDate, resultHandler).execute();
				} else {
					new ReadingUploadTask(this, startDate.getTimeInMillis(), exportEnd.getTimeInMillis(), resultHandler, 1).execute();
				}
				break;
			case 2:
				if (isImport) {
					new FitBitBloodGlucoseImportTask(this, fitbitClient, startDate, endDate, resultHandler).execute();
				} else {
					new ReadingUploadTask(this, startDate.getTimeInMillis(), exportEnd.getTimeInMillis(), resultHandler, 2).execute();
				}
				break;
			case 4:
				if (isImport) {
					new ImportHeartRate(this, fitbitClient, startDate, endDate, resultHandler).execute();
				} else {
					new ReadingUploadTask(this, startDate.getTimeInMillis(), exportEnd.getTimeInMillis(), resultHandler, 4).execute();
				}
				break;
			// Type 18 comes from the last monitor list entry.
			case 18:
				if (isImport) {
					new FitBitBloodGlucoseImportTask(this, fitbitClient, startDate, endDate, resultHandler).execute();
				} else {
					new ReadingUploadTask(this, startDate.getTimeInMillis(), exportEnd.getTimeInMillis(), resultHandler, 18).execute();
				}
				break;
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.configuration_add:
				if (AppUtil.isConnectedToInternet(this)) {
					Intent intent = new Intent(this, ServerOathAccount.class);
					intent.putExtra("com.talmeria.activity.server", 3);
					startActivityForResult(intent, 55);
				} else	{
					DialogHelper.showError(this, getString(R.string.no_connection), this, DialogHelper.DIALOG_TYPE_ERROR);
				}
				break;
			case R.id.configuration_import_export:
				// The menu entry runs the same checks as the button; onImportExport does not read
				// its view argument, so null is passed.
				onImportExport(null);
				break;
			}
			return super.onOptionsItemSelected(item);
		}

		@Override
		protected void onResume() {
			super.onResume();
			// Rebuilt on every resume from the account as currently stored.
			account = dataManager.getServer2(3);
			// Because the client is built here, a token pair stored while this activity was paused
			// is used by the next task.
			fitbitClient = new FitbitClient(this, "YOUR_FITBIT_CONSUMER_KEY", "YOUR_FITBIT_CONSUMER_SECRET",
					account.getToken(), account.getTokenSecret());

			monitorNames = new String[] {
					getString(R.string.monitor_weight),
					getString(R.string.monitor_blood_pressure),
					getString(R.string.monitor_cardio),
					getString(R.string.monitor_blood_glucose),
					getString(R.string.monitor_hba1c)
			};
			monitorTypes = new int[] {
					0,
					1,
					4,
					2,
					18,
			};
			
			// Resuming clears the monitor choice and any picked dates, so they must be chosen
			// again after leaving the screen.
			selectedMonitor = -1;
			startDate = Calendar.getInstance();
			// Subtracting 29 from DAY_OF_YEAR lets Calendar roll into the previous year when
			// needed, e.g. day 10 becomes day 346 of the prior year when that year has 365 days.
			startDate.set(Calendar.DAY_OF_YEAR, startDate.get(Calendar.DAY_OF_YEAR) - 29);
			endDate = Calendar.getInstance();

			monitorControl = (TextControl)findViewById(R.id.import_server_monitor_textcontrol);
			monitorControl.setHeader(getString(R.string.monitor));
			monitorControl.setInput(getString(R.string.select_monitor));
			monitorControl.setClickListener(controlListener);

			userControl = (TextControl)findViewById(R.id.import_server_user_textcontrol);
			userControl.setHeader(getString(R.string.fitbit_user));
			userControl.setInput(account.getRecordName());
			
			startDateControl = (TextControl)findViewById(R.id.import_server_startdate_textcontrol);
			startDateControl.setHeader(getString(R.string.start_date));
			// Formatted from milliseconds here, while onDateSet passes the Calendar to the other
			// formatDate overload.
			startDateControl.setInput(AppUtil.formatDate(this, startDate.getTimeInMillis()));
			startDateControl.setClickListener(controlListener);
			
			endDateControl = (TextControl)findViewById(R.id.import_server_enddate_textcontrol);
			endDateControl.setHeader(getString(R.string.end_date));
			endDateControl.setInput(AppUtil.formatDate(this, endDate.getTimeInMillis()));
			endDateControl.setClickListener(controlListener);
			
			titleControl = (TextControl)findViewById(R.id.import_server_title_textcontrol);
			titleControl.setHeader(getString(R.string.warning));
			titleControl.setInput(getString(R.string.import_fatsecret_description));
			titleControl.setInput(isImport ? getString(R.string.import_fitbit_description) : getString(R.string.export_fitbit_description));
			
			((Button)findViewById(R.id.import_server_button)).setText(isImport ? R.string.menu_import_data : R.string.menu_export_data);
			// These are the Calendar objects onImportExport reads unless the pickers replace them.
			startDate = Calendar.getInstance();
			startDate.set(Calendar.DAY_OF_YEAR, startDate.get(Calendar.DAY_OF_YEAR) - 29);
			endDate = Calendar.getInstance();
			
			// Records this activity as AppConfig.MAIN_ACTIVITY and then starts MFCService on each
			// resume.
			AppConfig.MAIN_ACTIVITY = ImportExportFitbit.class;
			startService(new Intent(this, MFCService.class));
		}
		
		@Override
		public void onSelectDialogClick(int controlId, int position) {
			switch(controlId) {
			case R.id.import_server_monitor_textcontrol:
				// position indexes both arrays, so monitorNames and monitorTypes must stay in the
				// same order and length.
				selectedMonitor = monitorTypes[position];
				monitorControl.setInput(monitorNames[position]);
				break;
			case R.id.import_server_user_textcontrol:
				// Posted to a new Handler, so FitbitTodoRunnable runs after this callback returns
				// rather than inside it.
				new Handler().post(new FitbitTodoRunnable(this));
				break;
			}
		}


		@Override
		public void onUndo(Parcelable token) {
			// The token argument is not read; an undo always starts FitbitConnectionCheckTask.
			new FitbitConnectionCheckTask(this).execute();
		}

}
