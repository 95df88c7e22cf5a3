/*
 * Robolectric tests cover the import and export screens: the selection list with its premium
 * redirects, CSV import through the file chooser, backup and restore to a per-account folder, and
 * the CSV report shared through a chooser. setUp saves and selects an enabled profile, and test
 * files are written under Robolectric's external storage directory. For a CSV import a test opens
 * the screen with a server number and picks the monitor and the file. runImport then presses
 * Import and polls, with a bounded wait, until the status line is written. The status text and the
 * readings in DataStore are checked afterwards, and a second run over the same file shows the
 * duplicate count.
 */
package com.talmeria.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.myfitnesscompanion.R;
import com.talmeria.TestSupport;
import com.talmeria.activity.filechooser.FileChooser;
import com.talmeria.activity.filechooser.FileEntry;
import com.talmeria.activity.premium.PremiumAdvantages;
import com.talmeria.data.DataStore;
import com.talmeria.data.PersonProfile;
import com.talmeria.data.Reading;
import com.talmeria.gui.ListItem;
import com.talmeria.gui.TextControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
	/**
	 * The shared store and the id of the profile saved in setUp, which owns every reading stored
	 * or imported here.
	 */
	private DataStore store;
	private int personId;

	@Before
	public void setUp() {
		// AsyncTasks run at once on the calling thread; their results are posted to the main looper.
		TestSupport.runAsyncTasksAtOnce();
		store = DataStore.getInstance(RuntimeEnvironment.getApplication());
		PersonProfile person = new PersonProfile();
		person.setName("Anna");
		Calendar birth = Calendar.getInstance();
		birth.set(1980, Calendar.MAY, 4);
		person.setBirthDate(birth);
		person.setEnabled(true);
		// Enabled, saved with true, then selected, so the screens work on this profile.
		personId = store.saveProfile(person, true);
		store.selectPerson(personId);
	}

	@After
	public void tearDown() {
		DataStore.close();
	}

	// ---- helpers ----

	private static void clickControl(Activity activity, int controlId) {
		// Clicking the inner layout opens the control's dialog, or for the file name control
		// starts the chooser for a result; the looper then runs the posted work.
		activity.findViewById(controlId).findViewById(R.id.text_control_relativelayout).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String input(Activity activity, int controlId) {
		return ((TextControl) activity.findViewById(controlId)).getInput();
	}

	/** Picks a row of the single-choice dialog the last click opened. */
	private static void chooseInDialog(int row) {
		// Fails at once if the click opened no dialog; clickOnItem then picks the row, counted
		// from 0.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		shadowOf(dialog).clickOnItem(row);
		ShadowLooper.idleMainLooper();
	}

	private static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		// Toasts here use a custom view with a toast_text field; null when none was shown.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
	}

	private static Button findButton(View view, String text) {
		// Depth-first search of the view tree for the first Button whose text equals the label;
		// contentEquals compares with any CharSequence. Returns null when none matches, so a click
		// on the result then fails.
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static File writeFile(File file, String text) throws IOException {
		// Missing parent folders are made first; the text is written in the platform's default
		// charset.
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	private static String readFile(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		StringBuilder text = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			text.append(line).append('\n');
		}
		reader.close();
		return text.toString();
	}

	private Reading storeBloodPressure(String systolic, String diastolic, String pulse, Calendar when) {
		// Monitor 1 is blood pressure: reading3 holds systolic, reading4 diastolic and reading2
		// the pulse, as the argument names show.
		Reading reading = new Reading();
		reading.setMonitorId(1);
		reading.setPersonId(personId);
		reading.setReading3(systolic);
		reading.setReading4(diastolic);
		reading.setReading2(pulse);
		reading.setDateTime(when);
		assertTrue(store.putReadingAndSave(reading));
		// Returns the first reading the store lists for monitor 1; with one stored it is this
		// reading, now with its id, so it can be changed and stored again.
		return store.getReadingsForMonitor(personId, 1).get(0);
	}

	private static Calendar at(int year, int month, int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the fields that set() leaves alone, milliseconds included, so times
		// compare exactly with parsed ones; months are 0-based as in Calendar.
		cal.clear();
		cal.set(year, month, day, hour, minute, 0);
		return cal;
	}

	private static int rowOf(ListView list, String name) {
		// Only FileEntry items are matched by name; -1 when none has it.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			String itemName = item instanceof FileEntry ? ((FileEntry) item).getName() : null;
			if (name.equals(itemName)) {
				return i;
			}
		}
		return -1;
	}

	private static int rowOfListItem(ListView list, int id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every item must be a ListItem; its id is the server number the chosen row passes on.
			if (((ListItem) list.getAdapter().getItem(i)).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	/** Starts the import with the button and waits (bounded) until the status line is written. */
	private static void runImport(ImportCSV csv) throws InterruptedException {
		((TextControl) csv.findViewById(R.id.import_csv_status_textcontrol)).setInput("");
		// The status was emptied just above, so the wait below sees only this run's message.
		csv.findViewById(R.id.import_csv_import_button).performClick();
		// Polls every 10 ms, running the main looper each time, for at most 5000 ms; a timeout
		// does not fail here, the caller's status assertion does.
		long until = System.currentTimeMillis() + 5000;
		while (input(csv, R.id.import_csv_status_textcontrol).length() == 0 && System.currentTimeMillis() < until) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// A last 50 ms pause and idle let work posted after the status line run, such as the toast
		// the second import test reads right after an import.
		Thread.sleep(50);
		ShadowLooper.idleMainLooper();
	}

	private static ImportCSV openImportCsv(int server) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportCSV.class);
		intent.putExtra("com.talmeria.activity.server", server);
		ImportCSV csv = Robolectric.buildActivity(ImportCSV.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return csv;
	}

	/** Hands a chosen file back to ImportCSV the way FileChooser does. */
	private static void fileChosen(ImportCSV csv, String path) {
		// Takes the pending request the file name click started and answers it with result code 5,
		// the code the chooser sets (asserted in the first import test), with the path under the
		// chooser's extra.
		ShadowActivity.IntentForResult browse = shadowOf(csv).getNextStartedActivityForResult();
		Intent result = new Intent();
		result.putExtra("com.talmeria.action.importdata.file", path);
		shadowOf(csv).receiveResult(browse.intent, 5, result);
		ShadowLooper.idleMainLooper();
	}

	// ---- jobs ----

	@Test
	public void importAndExportMenusOpenTheirScreensOrThePremiumPage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectionImportExport.class);
		intent.putExtra("com.talmeria.importexport.isimport", true);
		SelectionImportExport imports = Robolectric.buildActivity(SelectionImportExport.class, intent).setup().get();
		ListView list = imports.getListView();
		// Six import rows; ids 5 and 8 open the CSV import screen and pass their id as the server
		// extra.
		assertEquals(6, list.getAdapter().getCount());

		list.performItemClick(null, rowOfListItem(list, 5), 0);
		Intent next = shadowOf(imports).getNextStartedActivity();
		assertEquals(ImportCSV.class.getName(), next.getComponent().getClassName());
		assertEquals(5, next.getIntExtra("com.talmeria.activity.server", -1));

		list.performItemClick(null, rowOfListItem(list, 8), 0);
		next = shadowOf(imports).getNextStartedActivity();
		assertEquals(ImportCSV.class.getName(), next.getComponent().getClassName());
		assertEquals(8, next.getIntExtra("com.talmeria.activity.server", -1));

		// on the free licence the server rows lead to the premium page
		for (int server : new int[] { 1, 2, 3, 6 }) {
			list.performItemClick(null, rowOfListItem(list, server), 0);
			assertEquals(PremiumAdvantages.class.getName(), shadowOf(imports).getNextStartedActivity().getComponent().getClassName());
		}

		intent.putExtra("com.talmeria.importexport.isimport", false);
		SelectionImportExport exports = Robolectric.buildActivity(SelectionImportExport.class, intent).setup().get();
		list = exports.getListView();
		// Three export rows; id 7 leads to the premium page.
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, rowOfListItem(list, 7), 0);
		assertEquals(PremiumAdvantages.class.getName(), shadowOf(exports).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bpWatchFileChosenInFileChooserImportsReadingsAndSkipsDuplicates() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		// A comma-separated file with quoted comments and 12-hour times; notes.txt sits beside it
		// so the chooser's filter can be checked.
		File csvFile = writeFile(new File(ext, "exports/bpwatch.csv"),
				"Systolic,Diastolic,Pulse,Date,Time,Irregular,Comment,Weight\n"
				+ "128,84,71,03/01/2026 8:15 pm,,0,\"after dinner\",0\n"
				+ "119,78,64,03/02/2026 7:05 am,,0,\"morning\",0\n");
		writeFile(new File(ext, "exports/notes.txt"), "not a csv");

		// Server 8 selects this comma-separated format.
		ImportCSV csv = openImportCsv(8);
		clickControl(csv, R.id.import_csv_monitor_textcontrol);
		chooseInDialog(0); // blood pressure
		assertEquals(csv.getString(R.string.monitor_blood_pressure), input(csv, R.id.import_csv_monitor_textcontrol));

		// browse: the chooser lists folders, matching files and ".."
		clickControl(csv, R.id.import_csv_filename_textcontrol);
		ShadowActivity.IntentForResult browse = shadowOf(csv).getNextStartedActivityForResult();
		assertEquals(FileChooser.class.getName(), browse.intent.getComponent().getClassName());
		FileChooser chooser = Robolectric.buildActivity(FileChooser.class, browse.intent).setup().get();
		ListView list = chooser.getListView();
		list.performItemClick(null, rowOf(list, "exports"), 0);
		// Inside the folder only ".." (row 0) and the csv file are listed; notes.txt is filtered
		// out.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(0, rowOf(list, ".."));
		assertEquals(-1, rowOf(list, "notes.txt"));
		// ".." goes back up, where the folder is listed again.
		list.performItemClick(null, rowOf(list, ".."), 0);
		assertTrue(rowOf(list, "exports") >= 0);
		list.performItemClick(null, rowOf(list, "exports"), 0);
		list.performItemClick(null, rowOf(list, "bpwatch.csv"), 0);
		assertTrue(chooser.isFinishing());
		// Choosing a file finishes the chooser with result code 5; its result is handed to the
		// import screen by hand.
		assertEquals(5, shadowOf(chooser).getResultCode());
		Intent chosen = shadowOf(chooser).getResultIntent();
		shadowOf(csv).receiveResult(browse.intent, 5, chosen);
		ShadowLooper.idleMainLooper();
		assertEquals(csvFile.getAbsolutePath(), input(csv, R.id.import_csv_filename_textcontrol));
		// Once a file is chosen, the Import button is shown.
		assertEquals(View.VISIBLE, csv.findViewById(R.id.import_csv_import_button).getVisibility());

		runImport(csv);
		assertEquals("2 new records imported, 0 duplicates skipped.", input(csv, R.id.import_csv_status_textcontrol));
		List<Reading> readings = store.getReadingsForMonitor(personId, 1);
		assertEquals(2, readings.size());
		// The store lists the later reading first, so index 1 is the evening one, whose "8:15 pm"
		// must become hour 20.
		Reading evening = readings.get(1);
		assertEquals(128.0, Double.parseDouble(evening.getReading3()), 0.01);
		assertEquals(84.0, Double.parseDouble(evening.getReading4()), 0.01);
		assertEquals("71", evening.getReading2());
		assertEquals("after dinner", evening.getNote());
		assertEquals(at(2026, Calendar.MARCH, 1, 20, 15).getTimeInMillis(), evening.getDateTime().getTimeInMillis());
		assertEquals(at(2026, Calendar.MARCH, 2, 7, 5).getTimeInMillis(), readings.get(0).getDateTime().getTimeInMillis());

		// the same file again: both lines are duplicates
		csv.findViewById(R.id.import_csv_import_button).setVisibility(View.VISIBLE);
		runImport(csv);
		// Both lines now match stored readings and are skipped; the count stays 2.
		assertEquals("0 new records imported, 2 duplicates skipped.", input(csv, R.id.import_csv_status_textcontrol));
		assertEquals(2, store.getReadingsForMonitor(personId, 1).size());
	}

	@Test
	public void iBodyFilesImportBloodPressureAndAWrongShapedFileGivesTheMessage() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		// Semicolon-separated with a day.month.year date; the second line's date cannot be read
		// and it has no comment, and the test expects it under the skipped count.
		File good = writeFile(new File(ext, "ibody_bp.csv"),
				"Date;Sys;Dia;Pulse;Comment\n"
				+ "14.02.2026 09:30;132;86;75;before coffee\n"
				+ "14 xyz 2026 10:00;120;80;70\n");
		// Same separator but step, distance and calorie columns, which the import rejects with the
		// wrong-file message.
		File wrong = writeFile(new File(ext, "ibody_other.csv"),
				"Date;Steps;Distance;Calories\n"
				+ "14.02.2026 09:30;5000;3,2;210\n");

		ImportCSV csv = openImportCsv(5);
		// without a monitor the import refuses to start
		clickControl(csv, R.id.import_csv_filename_textcontrol);
		fileChosen(csv, good.getAbsolutePath());
		// A file is chosen but no monitor yet, so Import only shows the select-monitor toast.
		csv.findViewById(R.id.import_csv_import_button).performClick();
		assertEquals(csv.getString(R.string.monitor_select), lastToast());

		clickControl(csv, R.id.import_csv_monitor_textcontrol);
		chooseInDialog(0); // blood pressure
		runImport(csv);
		assertEquals("1 new records imported, 1 duplicates skipped.", input(csv, R.id.import_csv_status_textcontrol));
		List<Reading> readings = store.getReadingsForMonitor(personId, 1);
		assertEquals(1, readings.size());
		assertEquals("132", readings.get(0).getReading3());
		assertEquals("86", readings.get(0).getReading4());
		assertEquals("before coffee", readings.get(0).getNote());
		assertEquals(at(2026, Calendar.FEBRUARY, 14, 9, 30).getTimeInMillis(), readings.get(0).getDateTime().getTimeInMillis());
		// free licence: the limit hint follows every import
		assertEquals(csv.getString(R.string.import_limit), lastToast());

		clickControl(csv, R.id.import_csv_filename_textcontrol);
		fileChosen(csv, wrong.getAbsolutePath());
		runImport(csv);
		// The rejected file leaves the one stored reading untouched.
		assertEquals(csv.getString(R.string.dataimport_wrongfile), input(csv, R.id.import_csv_status_textcontrol));
		assertEquals(1, store.getReadingsForMonitor(personId, 1).size());
	}

	@Test
	public void bpWatchWeightIsConvertedFromPoundsAndEmptyWeightsAreSkipped() throws Exception {
		// The first line has zero pressures and a weight of 154.3; the second has pressures and a
		// weight of 0.
		File file = writeFile(new File(Environment.getExternalStorageDirectory(), "bpwatch_weight.csv"),
				"Systolic,Diastolic,Pulse,Date,Time,Irregular,Comment,Weight\n"
				+ "0,0,0,2026-03-04 07:30,,0,\"scale\",154.3\n"
				+ "120,80,70,2026-03-05 07:30,,0,\"no weight\",0\n");
		ImportCSV csv = openImportCsv(8);
		clickControl(csv, R.id.import_csv_monitor_textcontrol);
		// Row 2 of the monitor dialog is weight.
		chooseInDialog(2); // weight
		clickControl(csv, R.id.import_csv_filename_textcontrol);
		fileChosen(csv, file.getAbsolutePath());
		runImport(csv);
		// The zero-weight line is counted as skipped, so one reading results.
		assertEquals("1 new records imported, 1 duplicates skipped.", input(csv, R.id.import_csv_status_textcontrol));
		List<Reading> weights = store.getReadingsForMonitor(personId, 0);
		assertEquals(1, weights.size());
		assertEquals(0, weights.get(0).getUnit1());
		// Stored in unit 0: 154.3 lb times 0.45359237 kg/lb is about 69.99 kg, within 0.05 of 70.
		assertEquals(70.0, Double.parseDouble(weights.get(0).getReading1()), 0.05);
		assertEquals(at(2026, Calendar.MARCH, 4, 7, 30).getTimeInMillis(), weights.get(0).getDateTime().getTimeInMillis());
	}

	@Test
	public void backupNeedsAnAccountAndRestoreWithoutABackupSaysSo() {
		// A reminder for the person, so the test can check that the restore leaves it.
		store.saveReminder2(new com.talmeria.data.MonitorEvent(personId, 1, 0, 1, Calendar.getInstance(), "Blood pressure", "Anna", false));
		BackupRestore screen = Robolectric.buildActivity(BackupRestore.class).setup().get();
		// The screen asks for an account as it opens; cancelling leaves none, so Backup shows the
		// select-account toast.
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		findButton(screen.getWindow().getDecorView(), "Backup").performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(screen.getString(R.string.select_account), lastToast());

		Intent account = new Intent();
		account.putExtra(AccountManager.KEY_ACCOUNT_NAME, "bob@example.com");
		// With an account but no backup made, Restore asks to confirm, and OK shows the
		// not-authenticated toast.
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, account);
		findButton(screen.getWindow().getDecorView(), "Restore").performClick();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(screen.getString(R.string.user_not_authenticated), lastToast());
		// the reminders stay when there is nothing to restore
		assertEquals(1, store.getRemindersForPerson(personId).size());
	}

	@Test
	public void backupToDriveThenRestoreBringsBackTheBackedUpReadings() throws Exception {
		Reading reading = storeBloodPressure("125", "82", "66", at(2026, Calendar.JANUARY, 10, 8, 0));

		BackupRestore screen = Robolectric.buildActivity(BackupRestore.class).setup().get();
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		// The account picker uses request code 1; the chosen name then fills the account field.
		assertEquals(1, picker.requestCode);
		Intent account = new Intent();
		account.putExtra(AccountManager.KEY_ACCOUNT_NAME, "anna@example.com");
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, account);
		assertEquals("anna@example.com", input(screen, R.id.backup_restore_google_account_textcontrol));

		findButton(screen.getWindow().getDecorView(), "Backup").performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(screen.getString(R.string.backup_success), lastToast());
		// The backup goes to a folder named after the account under the app's files directory, and
		// no zip is left on external storage.
		File drive = new File(new File(screen.getFilesDir(), "google-drive"), "anna@example.com");
		assertTrue(drive.isDirectory());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "mfc_backup.zip").exists());

		// change the reading after the backup
		reading.setReading3("150");
		// Stores the changed value so the restore has something to undo.
		store.storeReading(reading);
		assertEquals("150", store.getReadingsForMonitor(personId, 1).get(0).getReading3());

		findButton(screen.getWindow().getDecorView(), "Restore").performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(screen.getString(R.string.restore_success), lastToast());

		// The store is fetched again from the screen's context; after the restore the one reading
		// must hold the backed-up "125".
		List<Reading> readings = DataStore.getInstance(screen).getReadingsForMonitor(personId, 1);
		assertEquals(1, readings.size());
		assertEquals("125", readings.get(0).getReading3());
	}

	@Test
	public void exportExcelWritesTheCsvReportOfTheRangeAndOpensTheShareChooser() throws Exception {
		storeBloodPressure("131", "85", "70", at(2026, Calendar.APRIL, 2, 9, 10));
		storeBloodPressure("122", "79", "64", at(2026, Calendar.APRIL, 5, 18, 45));

		ExportExcel export = Robolectric.buildActivity(ExportExcel.class).setup().get();
		clickControl(export, R.id.import_server_monitor_textcontrol);
		// In this screen's dialog blood pressure is row 5; choosing it shows the count of the two
		// stored readings.
		chooseInDialog(5); // blood pressure
		assertEquals(export.getString(R.string.monitor_blood_pressure), input(export, R.id.import_server_monitor_textcontrol));
		assertEquals("The report holds 2 records.", input(export, R.id.import_status_textcontrol));
		// an end date on the day of the later reading keeps that reading in the report
		clickControl(export, R.id.import_server_enddate_textcontrol);
		android.app.DatePickerDialog end = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The end date is set to the later reading's day; the count stays 2, so that whole day
		// falls inside the range.
		end.updateDate(2026, Calendar.APRIL, 5);
		end.getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("The report holds 2 records.", input(export, R.id.import_status_textcontrol));

		export.findViewById(R.id.import_server_button).performClick();
		ShadowLooper.idleMainLooper();

		// Export must open a chooser wrapping a send intent whose stream is the report file.
		Intent chooser = shadowOf(export).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		File report = new File(stream.getPath());
		// The report sits in a reports folder under the person's id.
		assertTrue(report.getPath(), report.getParentFile().getPath().endsWith("MyFitnessCompanion/" + personId + "/reports"));
		String text = readFile(report);
		// The text starts with a byte-order mark and a quoted name line, and values are written in
		// double quotes.
		assertTrue(text, text.startsWith("\uFEFF\"Name: Anna"));
		assertTrue(text, text.contains("\"131\"") && text.contains("\"85\""));
		assertTrue(text, text.contains("\"122\"") && text.contains("\"79\""));
	}
}
