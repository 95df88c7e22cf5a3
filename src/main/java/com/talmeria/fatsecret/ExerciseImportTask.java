/*
 * Imports exercise entries from a FatSecret source into the local DataStore as background work.
 * doInBackground runs importRecords, which fetches entries one day at a time over a range capped
 * at 31 days and reports per-day progress to an optional Handler. It then hands the collected list
 * to addNewExercises. That pass skips entries already stored under the same external id, saves the
 * rest as readings under monitor 9, keeps running counters and reports progress per entry. It
 * broadcasts completion once every entry has been processed, and onPostExecute warns the user when
 * the requested range was trimmed.
 */
package com.talmeria.fatsecret;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.talmeria.data.DataStore;
import com.talmeria.data.Reading;
import com.talmeria.util.AppConfig;
import com.talmeria.util.AppUtil;
import com.myfitnesscompanion.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Raw AsyncTask: the execute arguments are ignored and the result is always null, so callers learn
 * about progress and completion through the Handler messages and the completion broadcast.
 */
public final class ExerciseImportTask extends AsyncTask {

	/**
	 * Used for string resources, the last-sync timestamp, the completion broadcast and the toast,
	 * and held for the task's lifetime.
	 */
	private Context context;

	private DataStore dataStore;

	private FatSecretApi source;

	private int rangeStart;

	private int rangeEnd;

	/**
	 * Optional; every progress message is skipped when it is null.
	 */
	private Handler handler;

	/**
	 * totalCount is set from the fetched list before addNewExercises starts, and the three
	 * counters below only advance inside that pass, so they describe this one execution of the
	 * task.
	 */
	private int totalCount;

	private int addedCount;

	private int processedCount;

	private int duplicateCount;

	/**
	 * Starts empty and is replaced by the fetched list in importRecords; addNewExercises reverses
	 * a copy, so this keeps fetch order.
	 */
	private List<ExerciseEntry> records;

	public ExerciseImportTask(Context context, FatSecretApi source,
			int rangeStart, int rangeEnd, Handler handler) {

		this.context = context;
		dataStore = DataStore.getInstance(context);
		this.source = source;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.handler = handler;

		records = new ArrayList<ExerciseEntry>();
	}

	/**
	 * Fetch phase, run on the worker thread. An exception thrown while fetching is logged in the
	 * catch below and still reported as a finished import, so listeners are not left waiting.
	 */
	private Void importRecords() {

		try {

			Context context = this.context;
			FatSecretApi source = this.source;
			int rangeStart = this.rangeStart;
			int rangeEnd = this.rangeEnd;
			Handler handler = this.handler;

			if (AppConfig.DEBUG) {

				Log.d("MFC", "FatSecret: START Exercise: getRecords");
			}

			List<ExerciseEntry> allEntries = new ArrayList<ExerciseEntry>();

			// Limit the max range of days for importing
			int fromDay = rangeStart;
			// Caps the span at 31 days ending at rangeEnd. For rangeStart 0 and rangeEnd 45 the
			// span is 45, so fromDay becomes 15 and days 15 through 45 are fetched; a span of
			// exactly 30 is kept whole. onPostExecute tests the same condition to show its
			// warning.
			if (rangeEnd - rangeStart > 30) {

				fromDay = rangeEnd - 30;
			}
			for (int i = fromDay; i <= rangeEnd; i++) {

				List<ExerciseEntry> entries = source.getExerciseEntries(i);

				// Fetch-phase progress counts days, not entries. max is rangeEnd - fromDay and
				// processed is the offset of the day just fetched, so in the example above max is
				// 30 and the last day reports 30 of 30 while completed stays false.
				if (handler != null) {

					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();

					b.putInt("records_max", rangeEnd - fromDay);
					b.putInt("records_processed", i - fromDay);
					b.putInt("records_new", 0);
					b.putInt("records_duplicate", 0);
					b.putBoolean("records_completed", false);

					msg.setData(b);
					handler.sendMessage(msg);
				}

				// An empty day is skipped only after its progress message has gone out.
				if (entries.size() <= 0) {

					continue;
				}

				for (int j = 0; j < entries.size(); j++) {

					ExerciseEntry entry = entries.get(j);
					allEntries.add(entry);
				}
			}

			// The sync time is stored once every day has been fetched, before any entry is saved.
			AppUtil.saveCurrentTime(context,
					"com.talmeria.exercise.fatsecret.last.sync");

			if (AppConfig.DEBUG) {

				Log.d("MFC", "FatSecret: END Exercise: imported: "
						+ allEntries.size());
			}

			// totalCount must be set before addNewExercises runs, because that pass compares
			// processedCount with it to decide completion.
			records = allEntries;
			totalCount = records.size();
			addNewExercises(records);
		} catch (Exception e) {

			// Reports the counters as they stand with completed set, then sends the same
			// completion action that addNewExercises broadcasts on success.
			Log.e("MFC", "ImportExercise: importRecords: ", e);

			// Let the UI and listeners know the import has ended
			sendProgress(totalCount, processedCount, addedCount, duplicateCount, true);

			Intent i = new Intent();
			i.setAction("com.talmeria.action.import.completed");

			context.sendBroadcast(i);
		}

		return null;
	}

	// Send feedback to the UI indicating the progress or completion status
	private void sendProgress(int toImport, int processed, int added,
			int duplicate, boolean completed) {

		// Builds a fresh Bundle with the same five keys the per-day messages use, so a receiver
		// reads every progress message the same way.
		if (handler != null) {

			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();

			b.putInt("records_max", toImport);
			b.putInt("records_processed", processed);
			b.putInt("records_new", added);
			b.putInt("records_duplicate", duplicate);
			b.putBoolean("records_completed", completed);

			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	// Add new exercise readings and check for duplicates
	private void addNewExercises(List<ExerciseEntry> records) {

		// The stored readings for monitor 9 are read once, before the loop, so each entry is
		// compared only with readings that existed when this pass began.
		try {

			// Get existing data for comparison
			List<Reading> existingReadings = dataStore.getReadingsForMonitor(DataStore.getPersonId(),
					9);

			// Process the records in reverse order
			ArrayList<ExerciseEntry> reversedRecords = new ArrayList<ExerciseEntry>(
					records);
			// Reverses a copy, leaving the records field in fetch order.
			Collections.reverse(reversedRecords);

			// Iterate through the records to add and save them
			for (ExerciseEntry exercise : reversedRecords) {

				boolean duplicateFound = false;

				for (Reading existingReading : existingReadings) {

					// An entry is a duplicate only when a stored reading both carries the
					// FatSecret server label in answer1 and has the entry's id as its external id,
					// compared ignoring case; the same id from another source does not match.
					if (existingReading.getAnswer1().equalsIgnoreCase(
							context.getString(R.string.server_fatsecret))
							&& existingReading.getExternalId().equalsIgnoreCase(
									exercise.getId())) {

						duplicateFound = true;

						if (AppConfig.DEBUG) {

							Log.d("MFC", "Duplicate Exercise: " + exercise.getId());
						}

						break;
					}
				}

				// Add the record if it's not a duplicate
				if (!duplicateFound) {

					if (AppConfig.DEBUG) {

						Log.d("MFC", "New Exercise: " + exercise.getId());
					}

					try {

						// Calories go to reading1 with 2 passed as the rounding argument, the
						// duration goes to reading16 as seconds (45 minutes is stored as 2700),
						// and the exercise name becomes the note.
						Reading exerciseRecord = new Reading();

						// Must match the monitor id queried above for the duplicate check, or
						// saved entries would never be found as duplicates.
						exerciseRecord.setMonitorId(9);
						exerciseRecord.setPersonId(DataStore.getPersonId());
						exerciseRecord.setExternalId(exercise.getId());
						exerciseRecord.setReading1(AppUtil.doubleToStringRounded(exercise.getCalories(), 2));
						// Duration in seconds
						exerciseRecord.setReading16(Long.toString(exercise
								.getMinutes() * 60));
						exerciseRecord.setNote(exercise.getName());
						exerciseRecord.setDateTime(AppUtil.dayOffsetToCalendar(exercise.getDate()));
						exerciseRecord.setServerFatsecret(true);
						exerciseRecord.setAnswer2(context.getString(R.string.measurement_is_imported));
						exerciseRecord.setServerFatsecret(true);
						exerciseRecord.setServerFatsecret(true);
						// answer1 gets the same FatSecret label the duplicate check looks for, and
						// answer2 holds the imported marker.
						exerciseRecord.setAnswer1(context.getString(R.string.server_fatsecret));

						dataStore.putReadingAndSave(exerciseRecord);

					} catch (Exception e) {

						// A save failure is logged and does not stop the loop over the remaining
						// entries.
						Log.e("MFC", "ImportExercise: addExerciseReading", e);
					}

					addedCount += 1;
				}

				// Record duplicates
				else {

					duplicateCount += 1;
				}

				// Both added and duplicate entries advance processedCount, so after the last entry
				// it equals totalCount and that message carries completed true.
				processedCount += 1;

				// Send feedback to the UI indicating the progress
				sendProgress(totalCount, processedCount, addedCount,
						duplicateCount, (processedCount >= totalCount));
			}

			// Broadcast an intent indicating that the import has finished
			if (processedCount >= totalCount) {

				// With no fetched entries the loop sent nothing, so this sends the single
				// completed message before the broadcast; otherwise the last loop message already
				// marked completion.
				if (totalCount == 0) {

					sendProgress(0, 0, 0, 0, true);
				}

				Intent i = new Intent();
				i.setAction("com.talmeria.action.import.completed");

				context.sendBroadcast(i);
			}

		} catch (Exception e) {

			// Catches failures anywhere in this pass, including reading the stored readings, and
			// logs them; no final message or broadcast is sent from here.
			Log.e("MFC", "ImportExercise: addNewExercises: ", e);
		}
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		// Runs the whole import on the worker thread.
		return importRecords();
	}

	@Override
	protected void onPostExecute(Object result) {

		// Runs on the main thread after doInBackground. The test matches the cap in importRecords,
		// so the toast appears exactly when days were dropped.
		if (rangeEnd - rangeStart > 30) {

			Toast.makeText(context,
					context.getString(R.string.fatsecret_days_exceeded),
					Toast.LENGTH_LONG).show();
		}
	}
}
